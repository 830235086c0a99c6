/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class SimpleFilterRow {

    public String getFieldName() {
        return null;
    }

    public Object getBaseDataIds() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
