/*
 * Serializable bean for one member entry in a rule range, with no logic beyond getters and
 * setters. It holds id, number, name and scope text, a range enum number and name, flags, a view
 * id, and an optional nested instance of its own class in propRuleRangMemberPojo. propBoolean and
 * isVariable start at false; every other field starts null. The nested reference can form a chain
 * of any length, and Java serialization writes the whole chain with the member.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class RuleRangMemberPojo implements Serializable {

    /**
     * Fixed UID, with the same compatibility rule as the other rule pojos: added fields read as
     * their defaults.
     */
    private static final long serialVersionUID = -1L;

    //成员id，若无则为msg_null
    private String idString;
    //成员编码，若无则为msg_null
    private String numberString;
    //成员名称，若无则为msg_null
    private String nameString;
    //范围,业务规则成员范围多选对话框中返回主键为msg_null，为业务规则公式成员范围
    private String scopeString;
    //成员范围枚举编码
    private String rangEnumNumberString;
    //成员范围枚举名称
    private String rangEnumNameString;
    //是否客户维度属性
    private Boolean propBoolean = false;
    //父成员属性实体
    private RuleRangMemberPojo propRuleRangMemberPojo;

    /**
     * Unlike propBoolean and isVariable, these two flags have no initializer and start null.
     */
    private Boolean hasAggBoolean;

    private Boolean leafBoolean;

    private String viewIdString;

    /**
     * 是否属于变量
     */
    private Boolean isVariable = false;

    /**
     * An explicit no-argument constructor that keeps the field initializers, so a new instance has
     * propBoolean and isVariable equal to false.
     */
    public RuleRangMemberPojo() {
    }

    /**
     * The accessors drop the "is" of isVariable, so JavaBeans introspection sees a property named
     * "variable".
     */
    public Boolean getVariable() {
        return isVariable;
    }

    /**
     * Accepts null, which replaces the false default, so a later unboxing of getVariable() can
     * fail.
     */
    public void setVariable(Boolean variable) {
        isVariable = variable;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    /**
     * Also accepts null, overwriting the false default.
     */
    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    /**
     * Storing this instance itself, or an ancestor in the chain, creates a cycle. Java
     * serialization writes such a cycle as a back-reference.
     */
    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public Boolean getLeafBoolean() {
        return leafBoolean;
    }

    public void setLeafBoolean(Boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }
}
