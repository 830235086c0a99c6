/*
 * Serializable holder for a rule's data used in linked queries. Its members are a list of maps
 * from dimension ID to member ID sets, and its index map has the same nested shape as oblIndex in
 * ControlRuleAllotOrgPojo. Every field starts null, and nothing here is derived: all values come
 * in through setters and go out unchanged through getters.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联查使用实体基础数据类
 */
public class ControlRuleAllotOrgPojoBack implements Serializable {
    private Long ruleId;
    private Integer userDefineDimCount;
    private String userDefineDimCompose;
    /**
     * Each list element is a separate dimension-to-members map, so one rule can carry several
     * member combinations.
     */
    private List<Map<Long, Set<Long>>> ruleMembers;
    private Date effectiveDate;
    private Date invalidDate;

    /**
     * Nested as dimension ID, then member ID, then a set of Integer positions. Callers must keep
     * those positions in step with the list they index.
     */
    private Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap;

    // 重数最多的重的维ID
    private Long maxCountControlDimId;

    /**
     * Unlike maxNoOblDimCount in ControlRuleAllotOrgPojo, this has no default. Unboxing it to int
     * before it is set throws a NullPointerException.
     */
    private Integer maxControlDimCount;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getUserDefineDimCount() {
        return userDefineDimCount;
    }

    public void setUserDefineDimCount(Integer userDefineDimCount) {
        this.userDefineDimCount = userDefineDimCount;
    }

    public String getUserDefineDimCompose() {
        return userDefineDimCompose;
    }

    public void setUserDefineDimCompose(String userDefineDimCompose) {
        this.userDefineDimCompose = userDefineDimCompose;
    }

    public List<Map<Long, Set<Long>>> getRuleMembers() {
        return ruleMembers;
    }

    public void setRuleMembers(List<Map<Long, Set<Long>>> ruleMembers) {
        this.ruleMembers = ruleMembers;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public Map<Long, Map<Long, Set<Integer>>> getRuleDimMembersIndexMap() {
        return ruleDimMembersIndexMap;
    }

    public void setRuleDimMembersIndexMap(Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap) {
        this.ruleDimMembersIndexMap = ruleDimMembersIndexMap;
    }

    public Long getMaxCountControlDimId() {
        return maxCountControlDimId;
    }

    public void setMaxCountControlDimId(Long maxCountControlDimId) {
        this.maxCountControlDimId = maxCountControlDimId;
    }

    public Integer getMaxControlDimCount() {
        return maxControlDimCount;
    }

    public void setMaxControlDimCount(Integer maxControlDimCount) {
        this.maxControlDimCount = maxControlDimCount;
    }
}
