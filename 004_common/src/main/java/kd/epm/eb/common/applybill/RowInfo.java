/*
 * Immutable record linking one row's index on the page, its index in the cache and its row id,
 * which may be null since it is a boxed Long.
 */
package kd.epm.eb.common.applybill;

public class RowInfo {

    private int indexOnPage;
    private int indexOnCache;
    private Long rowId;

    public RowInfo(int indexOnPage, int indexOnCache, Long rowId) {
        this.indexOnPage = indexOnPage;
        this.indexOnCache = indexOnCache;
        this.rowId = rowId;

    }

    public int getIndexOnPage() {
        return indexOnPage;
    }

    public int getIndexOnCache() {
        return indexOnCache;
    }

    public Long getRowId() {
        return rowId;
    }

}
