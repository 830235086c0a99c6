/*
 * Stores one rule number with lists of dimensions and members and an id and name under the
 * bizctrlrange prefix, kept for later reading through plain accessors.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

/**
 *
 * 规则执行时将一些异常信息暂存
 *
 */
public class RuleErrorPojo {

    private String ruleNumberString;
    /**
     * The dimension list and the member list below are separate, and nothing here pairs entries by
     * index or keeps their sizes equal.
     */
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;
    /**
     * The id and the name are set separately, so nothing keeps them in agreement, and either may
     * be null.
     */
    private Long bizctrlrangeIdLong;
    private String bizctrlrangeNameString;


    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public void setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public void setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }

    public void setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
    }
}
