/*
 * Immutable record of where an insert starts on the page and in the cache, plus every insert
 * position in the cache.
 */
package kd.epm.eb.common.applybill;

public class RowIndexInfo {

    private int beginIndexOnPage;

    private int beginIndexOnCache;

    /**
     * The array is kept by reference, not copied, so the getter returns the caller's own array.
     */
    private int[] allInsertIndexOnCache;

    public int getBeginIndexOnPage() {
        return beginIndexOnPage;
    }

    public int getBeginIndexOnCache() {
        return beginIndexOnCache;
    }

    public int[] getAllInsertIndexOnCache() {
        return allInsertIndexOnCache;
    }

    public RowIndexInfo(
            int beginIndexOnPage, int beginIndexOnCache, int[] allInsertIndexOnCache) {

        this.beginIndexOnPage = beginIndexOnPage;
        this.beginIndexOnCache = beginIndexOnCache;
        this.allInsertIndexOnCache = allInsertIndexOnCache;
    }
}
