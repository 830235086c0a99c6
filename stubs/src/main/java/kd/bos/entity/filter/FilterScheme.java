/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class FilterScheme {

    public String getScheme() {
        return null;
    }

    public String getId() {
        return null;
    }

    public boolean isDefault() {
        return false;
    }
}
