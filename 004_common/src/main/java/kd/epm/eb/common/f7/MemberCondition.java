/*
 * Describes one selected dimension member: its number, name, longnumber, range code, id, view id
 * and parent number, plus an optional excluded member and flags for property, variable and
 * removal. The constructors fill growing subsets of these fields. toString shows the name with the
 * range name looked up in RangeEnum, and to() builds the dao.formula MemberCondition that
 * FormulaCondition.to() collects.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 4157630081233312380L;
    private String number;
    private String name;
    private String range;
    private String longnumber;

    private Long id;
    private Long viewIdLong;
    private String parentNum;

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(final String parentNum) {
        this.parentNum = parentNum;
    }

    /**
     * 保存排除成员信息
     */
    private MemberCondition excludeMember;

    /**
     * 是否为属性
     */
    private boolean isProp = false;
    /**
     * 是否为自定义变量
     */
    private boolean isVariable = false;

    /**
     * 是否移除
     */
    private Boolean removeBoolean;

    public MemberCondition() {
    }

    /**
     * Sets only number and range, and name stays null, so toString prints this member as
     * "null[...]".
     */
    public MemberCondition(String number, String range) {
        this.number = number;
        this.range = range;
    }

    public MemberCondition(String number, String name, String range, String longnumber) {
        this.number = number;
        this.name = name;
        this.range = range;
        this.longnumber = longnumber;
    }

    /**
     * Chains to the four-argument constructor, then sets id and the property flag; the variable
     * flag keeps its default of false.
     */
    public MemberCondition(String number, String name, String range, String longnumber, Long id, boolean isProp) {
        this(number, name, range, longnumber);
        this.isProp = isProp;
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public MemberCondition getExcludeMember() {
        return excludeMember;
    }

    public void setExcludeMember(MemberCondition excludeMember) {
        this.excludeMember = excludeMember;
    }

    @Override
    public String toString() {
        // range must hold a decimal integer string, because Integer.parseInt throws
        // NumberFormatException on null or on other text; a null name prints as "null".
        return this.name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(this.range)).getName() + "]";
    }

    /**
     * Copies only name, number, range and longnumber. The id, view id, parent number, exclude
     * member and the three flags are not passed on to the dao copy.
     */
    public kd.epm.eb.common.dao.formula.MemberCondition to() {

        kd.epm.eb.common.dao.formula.MemberCondition memberCondition = new kd.epm.eb.common.dao.formula.MemberCondition();
        memberCondition.setName(this.name);
        memberCondition.setNumber(this.number);
        memberCondition.setRange(this.range);
        memberCondition.setLongnumber(this.longnumber);
        return memberCondition;
    }

    public boolean isProp() {
        return isProp;
    }

    public void setProp(boolean prop) {
        isProp = prop;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public void setVariable(boolean variable) {
        isVariable = variable;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    /**
     * Boxed rather than primitive, so it starts as null and callers can tell "never set" apart
     * from false.
     */
    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }
}
