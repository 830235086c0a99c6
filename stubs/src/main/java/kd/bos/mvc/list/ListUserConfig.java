/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

public class ListUserConfig {

    public static ListUserConfig retrieve(String value) {
        return null;
    }

    public Object getPageRows() {
        return null;
    }

    public void setPageRows(int storePageRow) {
    }

    public void store(String value) {
    }
}
