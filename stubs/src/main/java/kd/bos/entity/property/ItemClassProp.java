/** Stand-in for the host platform's class of this name: only the members the project calls. A base data field whose
 * base entity is the value of another field of its row (its type field), e.g. a user or a user group. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
