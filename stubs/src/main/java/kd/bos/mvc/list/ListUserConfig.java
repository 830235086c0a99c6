/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

public class ListUserConfig {

    /** The configs stored, by user and list form. */
    private static final java.util.Map<String, ListUserConfig> STORED = new java.util.concurrent.ConcurrentHashMap<>();
    private Integer pageRows;
    public static ListUserConfig retrieve(String value) {
        return STORED.get(kd.bos.context.RequestContext.get().getCurrUserId() + ":" + value);
    }

    public Object getPageRows() {
        return pageRows;
    }

    public void setPageRows(int storePageRow) {
        this.pageRows = storePageRow;
    }

    public void store(String value) {
        STORED.put(kd.bos.context.RequestContext.get().getCurrUserId() + ":" + value, this);
    }
}
