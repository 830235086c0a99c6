/*
 * Holds the settings for loading analysis rows: a data map, a member list, a dimension index and
 * four Boolean flags. clearAll defaults to true and the other flags to false, and canClearAll
 * combines two of them into one decision.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class LoadRowParameter {
    private Map<String, Object[]> analyseDataMap;
    private List<String> memberList;
    private int dimIndex = 0;

    /**
     * Boxed flags may be set to null, which the getters return unchanged.
     */
    private Boolean clearAll = true;
    private Boolean expand = false;
    private Boolean sameDim = false;
    private Boolean loadMore = false;

    /**
     * Leaves analyseDataMap and memberList null and dimIndex at 0.
     */
    public LoadRowParameter() {
    }

    public LoadRowParameter(Map<String, Object[]> analyseDataMap, List<String> memberList, int dimIndex) {
        this.analyseDataMap = analyseDataMap;
        this.memberList = memberList;
        this.dimIndex = dimIndex;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public void setDimIndex(int dimIndex) {
        this.dimIndex = dimIndex;
    }

    /**
     * True only when clearAll is true and sameDim is false; for example clearAll true with sameDim
     * true gives false. Setting either flag to null makes this throw NullPointerException on
     * unboxing.
     */
    public Boolean canClearAll() {
        return clearAll && !sameDim;
    }

    public Boolean getClearAll() {
        return clearAll;
    }

    public void setClearAll(Boolean clearAll) {
        this.clearAll = clearAll;
    }

    public Boolean getExpand() {
        return expand;
    }

    public void setExpand(Boolean expand) {
        this.expand = expand;
    }

    public Boolean getSameDim() {
        return sameDim;
    }

    public void setSameDim(Boolean sameDim) {
        this.sameDim = sameDim;
    }

    public Boolean getLoadMore() {
        return loadMore;
    }

    public void setLoadMore(Boolean loadMore) {
        this.loadMore = loadMore;
    }
}
