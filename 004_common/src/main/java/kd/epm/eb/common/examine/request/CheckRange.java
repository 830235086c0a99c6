/*
 * Serializable description of one check range: a numbered view, its fixed dimension members by ID,
 * the member numbers to check per dimension, and optional report relations. Fields are filled
 * through the constructors or setters, and the getters return the same references that were
 * stored.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckRange implements Serializable {
    private int seq;//视图ID
    /**
     * 视图维度设置
     * key:维度编码,value:成员ID
     */
    private Map<String,Long> viewMap;
    /**
     * 维度成员集合
     * key:维度编码,value:成员编码集合
     */
    private Map<String, Set<String>> checkRange;

    private List<ReportRelation> relationList; // 报表关系表

    /**
     * Leaves every field unset (seq 0, the rest null), so setters must fill checkRange before
     * toLogString is called.
     */
    public CheckRange() {}

    /**
     * Leaves relationList null; use the four-argument form when report relations are needed.
     */
    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
    }

    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange, List<ReportRelation> relationList) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
        this.relationList = relationList;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    public void setCheckRange(Map<String, Set<String>> checkRange) {
        this.checkRange = checkRange;
    }

    public List<ReportRelation> getRelationList() {
        return relationList;
    }

    public void setRelationList(List<ReportRelation> relationList) {
        this.relationList = relationList;
    }

    @Override
    public String toString() {
        return "{" +
                "seq=" + seq +
                ", viewMap=" + viewMap +
                ", checkRange=" + checkRange +
                '}';
    }

    /**
     * Logs only how many member numbers each dimension has, not the members themselves. For
     * example, seq 3 with {Account=[a,b]} gives "seq:3,,Account:2". checkRange must be non-null.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("seq:").append(seq).append(",");
        checkRange.forEach((k,v)->{
            sb.append(",").append(k).append(":").append(v.size());
        });
        return sb.toString();
    }
}
