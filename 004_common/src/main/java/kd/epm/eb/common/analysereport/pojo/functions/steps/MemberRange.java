/*
 * Groups the members chosen for one dimension in a member filter, with a range type and an
 * optional view id. MemberFilter.check requires a dimension number and at least one member in each
 * range. MemberFilter.selectQuote resolves dimNum and records viewId when it is set.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员范围
 */
public class MemberRange implements Serializable {

    /**
     * 维度 memberFilter.member.range.dim
     */
    private String dimNum;

    /**
     * 范围类型 memberFilter.member.range.rangeType
     * RangeTypeEnum
     */
    private int rangeType;

    /**
     * 根据视图 memberFilter.member.range.viewname
     */
    private Long viewId;

    /**
     * 已选成员 memberFilter.member.range.membername
     */
    private List<MemberInfo> memberInfoList;

    private static final long serialVersionUID = 1L;

    public MemberRange() {

    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    /**
     * Boxed, so it may be null; MemberFilter tests it with IDUtils.isNotEmptyLong before recording
     * it.
     */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /**
     * An empty list is created and kept, so a range without members reads as empty, never null.
     */
    public List<MemberInfo> getMemberInfoList() {
        if (memberInfoList == null) {
            memberInfoList = new ArrayList<>(16);
        }
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }
}
