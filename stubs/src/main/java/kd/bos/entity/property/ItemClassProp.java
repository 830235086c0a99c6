/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    public String getTypePropName() {
        return null;
    }
}
