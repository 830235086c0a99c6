/*
 * Serializable bean for one dimension inside a rule range. It holds id, number and name text, a
 * necessity flag, and two RuleRangMemberPojo lists: members and removed members. All fields start
 * null. Nothing keeps the two lists non-null or disjoint, and the getters return the stored lists
 * themselves.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleRangePojo implements Serializable {

    private static final long serialVersionUID = -1L;

    //维度id，若无则为msg_null
    private String idString;
    //维度编码，若无则为msg_null
    private String numberString;
    //维度名称，若无则为msg_null
    private String nameString;
    /**
     * Wrapper flag that is null until set, so unboxing an unset value throws NullPointerException.
     */
    private Boolean necessaryBoolean;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    /**
     * Independent of ruleRangMemberPojoList: a member may sit in both lists, and nothing here
     * moves entries between them.
     */
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;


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

    public Boolean getNecessaryBoolean() {
        return necessaryBoolean;
    }

    public void setNecessaryBoolean(Boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }

    /**
     * Returns the stored list, so adding through it changes this dimension. The result is null
     * until set, so check it before iterating.
     */
    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public void setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
    }
}
