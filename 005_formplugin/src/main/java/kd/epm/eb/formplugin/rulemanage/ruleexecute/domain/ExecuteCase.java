/*
 * Serializable value holder for a rule execution case. The id is a primitive, so the getter never
 * returns null.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;

/**
 * 规则执行方案：id（新方案为 0）、编码、名称和包含的规则数量。
 */
public class ExecuteCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    /**
     * Plain int count with no range check.
     */
    private int ruleAmount;

    public long getId() {
        return id;
    }

    /**
     * A null argument is stored as 0 instead of failing on unboxing.
     */
    public void setId(Long id) {
        this.id = id == null ? 0L : id;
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

    public int getRuleAmount() {
        return ruleAmount;
    }

    public void setRuleAmount(int ruleAmount) {
        this.ruleAmount = ruleAmount;
    }
}
