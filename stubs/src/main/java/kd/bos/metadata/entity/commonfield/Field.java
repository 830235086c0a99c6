/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    public void setKey(String memberEntityNumber) {
    }

    public void setMustInput(boolean mustInput) {
    }
}
