/*
 * Holds one selected member inside a MemberRange: its member number, its range code within the
 * dimension, and a child level. MemberFilter.selectQuote looks the member up by membNum; the other
 * two fields are only carried here.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * 成员信息
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成员在当前维度中的范围编码
     */
    private String rangeVal;

    /**
     * 成员编码
     */
    private String membNum;

    /**
     * 层级（默认为0）
     */
    private int childLevel;

    /**
     * childLevel keeps its default of 0 with this constructor.
     */
    public MemberInfo(String membNum, String rangeVal) {
        this.membNum = membNum;
        this.rangeVal = rangeVal;
    }

    public MemberInfo() {

    }

    public String getRangeVal() {
        return rangeVal;
    }

    public void setRangeVal(String rangeVal) {
        this.rangeVal = rangeVal;
    }

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }

    public int getChildLevel() {
        return childLevel;
    }

    public void setChildLevel(int childLevel) {
        this.childLevel = childLevel;
    }


}
