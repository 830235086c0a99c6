/*
 * Carries one dimension member: its id, number and name, a long number path, range, variable and
 * property values used in member groups, and the member's dimension as a nested DimensionPojo. The
 * static factory builds one from a cached Member. It fills only the id, number, name and dimension
 * fields, leaving the long number, range and both flags null.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员 pojo
 */

public class MemberPojo implements Serializable {

    private DimensionPojo dimensionPojo;

    private Long memberIdLong;//成员Id

    private String memberNumberString;//成员编号

    private String longMemberNumberString;//类似:AA&BA&CA

    private String memberNameString;//成员名称

    private String rangeString;// 成员组中的 范围开始:结束

    /**
     * This flag and propBoolean are both boxed, so each can be null as well as true or false. The
     * factory method sets neither of them.
     */
    private Boolean variableBoolean;

    private Boolean propBoolean;// 成员组中的属性


    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getLongMemberNumberString() {
        return longMemberNumberString;
    }

    public void setLongMemberNumberString(String longMemberNumberString) {
        this.longMemberNumberString = longMemberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }

    public String getRangeString() {
        return rangeString;
    }

    public void setRangeString(String rangeString) {
        this.rangeString = rangeString;
    }

    public Boolean getVariableBoolean() {
        return variableBoolean;
    }

    public void setVariableBoolean(Boolean variableBoolean) {
        this.variableBoolean = variableBoolean;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    /**
     * A null member yields null rather than an exception, so callers must check the result before
     * using it.
     */
    public static MemberPojo of(Member member) {
        if (member == null) {
            return null;
        }
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setMemberNameString(member.getName());
        // The nested DimensionPojo has to exist before the next three lines write into it through
        // getDimensionPojo().
        memberPojo.setDimensionPojo(new DimensionPojo());


        // member.getDimension() is called once for each copied field. If it returns null, the
        // first of these calls throws NullPointerException. Only the dimension's id, number and
        // name are copied.
        memberPojo.getDimensionPojo().setDimensionIdLong(member.getDimension().getId());
        memberPojo.getDimensionPojo().setDimensionNumberString(member.getDimension().getNumber());
        memberPojo.getDimensionPojo().setDimensionNameString(member.getDimension().getName());
        return memberPojo;
    }
}
