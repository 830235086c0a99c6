/*
 * Describes one row of a batch plan: order, string id, rule id, number, name, status, enable flag,
 * note, one left formula and a list of right formulas, each a RuleBatchPlanFormulaPojo.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 单据行对象
 *
 */
public class RuleBatchPlanRowPojo {

    /**
     * A Long wrapper, so an unset order is null, and nothing here checks order values for gaps or
     * duplicates between rows.
     */
    private Long orderLong;
    /**
     * Its value equals the name of the field below, so the two must be renamed together to stay in
     * step.
     */
    public final static String idString_STRING = "idString";
    private String idString;
    /**
     * Same pattern as idString_STRING: the text matches the ruleIdLong field name.
     */
    public final static String ruleIdLong_STRING = "ruleIdLong";
    private Long ruleIdLong;
    private String numberString;
    private String nameString;
    private String statusString;
    /**
     * A Boolean wrapper that is null until set, and unboxing it in a condition then throws
     * NullPointerException.
     */
    private Boolean enableBoolean; // 是否启用
    private String noteString;
    /**
     * The left side is a single formula while the right side holds a list, so one row has one left
     * formula and any number of right ones.
     */
    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;
    private List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList;


    public Long getOrderLong() {
        return orderLong;
    }

    public void setOrderLong(Long orderLong) {
        this.orderLong = orderLong;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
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

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public String getNoteString() {
        return noteString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    public void setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return rightRuleBatchPlanFormulaPojoList;
    }

    public void setRightRuleBatchPlanFormulaPojoList(List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList) {
        this.rightRuleBatchPlanFormulaPojoList = rightRuleBatchPlanFormulaPojoList;
    }
}
