/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

public class FilterColumn {

    public String getFieldName() {
        return null;
    }

    public void setDefaultValue(String defaultValue) {
    }
}
