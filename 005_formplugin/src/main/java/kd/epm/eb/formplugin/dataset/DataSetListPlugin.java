package kd.epm.eb.formplugin.dataset;

import kd.bos.list.BillList;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * List of the data sets of a model. Member operations started from this page (paste, delete) call
 * back refreshMembers, setTab and clearCache when they are done.
 */
public class DataSetListPlugin extends AbstractListPlugin {

    public static final String BILL_LIST = "billlistap";
    /** Page cache key: the member tab is the active tab of the page. */
    public static final String CACHE_MEMBER_TAB = "dataset_member_tab";
    private static final String CACHE_SEARCHRESULT = "searchResult";
    private static final String CACHE_CURRENTFOCUS = "currentFocus";
    private static final String CACHE_CUTMEMBERIDS = "cutMemberIds";

    /**
     * Reloads the list so that changed members show at once; the selection is kept.
     */
    public void refreshMembers() {
        BillList billList = this.getControl(BILL_LIST);
        if (billList != null) {
            billList.refresh();
        } else {
            this.getView().updateView();
        }
    }

    /**
     * Drops the cached search result, search focus and cut members of the page; they refer to
     * members that may have changed.
     */
    public void clearCache() {
        this.getPageCache().remove(CACHE_SEARCHRESULT);
        this.getPageCache().remove(CACHE_CURRENTFOCUS);
        this.getPageCache().remove(CACHE_CUTMEMBERIDS);
    }

    /**
     * Records whether the member tab is the active one, so that the next refresh keeps it.
     */
    public void setTab(boolean tab) {
        if (tab) {
            this.getPageCache().put(CACHE_MEMBER_TAB, Boolean.TRUE.toString());
        } else {
            this.getPageCache().remove(CACHE_MEMBER_TAB);
        }
    }

    public boolean isTab() {
        return Boolean.TRUE.toString().equals(this.getPageCache().get(CACHE_MEMBER_TAB));
    }
}
