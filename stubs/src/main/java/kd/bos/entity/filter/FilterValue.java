/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;
    public void setValue(String val) {
        this.value = val;
    }

    public Object getValue() {
        return value;
    }
}
