/*
 * Builds the outcome of a judgement as parallel lists. Each top-level Condition added by
 * addCondition is expected to get its Result from addResult at the same position, and getResult
 * finds a result by the condition's position. A Condition wraps a DynamicObject row and links
 * further rows as an or-chain and an and-list, with a calcValue slot for a computed number. varId
 * records the linked variable, and clear resets all three fields to null.
 */
package kd.epm.eb.common.analysereport.constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 判断条件结果
 */
public class JudgeCondition {

    //最外层条件
    private List<Condition> conditions;
    //最终结果
    private List<Result> results;
    //条件关联变量
    private Long varId;

    /**
     * Creates the list lazily on first use and returns the new Condition so the caller can attach
     * rows and or/and branches to it.
     */
    public JudgeCondition.Condition addCondition(){
        if(conditions == null){
            conditions = new ArrayList(10);
        }
        JudgeCondition.Condition condition = new JudgeCondition.Condition();
        conditions.add(condition);
        return condition;
    }

    public void addResult(String word, boolean isNumDisp, String graph){
        if(results == null){
            this.results = new ArrayList(10);
        }
        this.results.add(new JudgeCondition.Result(word,isNumDisp,graph));
    }

    /**
     * indexOf compares by identity, because Condition does not override equals. The condition must
     * come from addCondition on this object and its result must already be added, otherwise the
     * lookup fails with an exception; for example, the second condition needs two results.
     */
    public JudgeCondition.Result getResult(JudgeCondition.Condition con){
        int i = this.conditions.indexOf(con);
        return results.get(i);
    }

    public void clear(){
        this.conditions = null;
        this.results = null;
        this.varId = null;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public static class Condition{
        private DynamicObject row;
        private JudgeCondition.Condition or;
        private List<JudgeCondition.Condition> and;
        private BigDecimal calcValue;

        public Condition(){
            this.and = new ArrayList(10);
        }

        //或条件
        public JudgeCondition.Condition orNext(DynamicObject row){
            // Replaces any earlier or-branch, so only one alternative hangs off each condition;
            // further alternatives are chained by calling orNext on the returned condition.
            this.or = new JudgeCondition.Condition();
            this.or.row = row;
            return this.or;
        }

        //与条件
        public void addNext(DynamicObject row){
            // Each and-branch is a fresh Condition holding only the row, appended in call order.
            JudgeCondition.Condition con = new JudgeCondition.Condition();
            con.row = row;
            this.and.add(con);
        }

        public DynamicObject getRow() {
            return row;
        }

        public void setRow(DynamicObject row) {
            this.row = row;
        }

        public JudgeCondition.Condition getOr() {
            return or;
        }

        public void setOr(JudgeCondition.Condition or) {
            this.or = or;
        }

        public List<JudgeCondition.Condition> getAnd() {
            return and;
        }

        public void setAnd(List<JudgeCondition.Condition> and) {
            this.and = and;
        }

        public BigDecimal getCalcValue() {
            return calcValue;
        }

        public void setCalcValue(BigDecimal calcValue) {
            this.calcValue = calcValue;
        }
    }

    public static class Result{
        private String word;
        private Boolean numberDisplay;
        private String number;
        private String graph;

        public Result(){}

        public Result(String word, Boolean numberDisplay, String graph) {
            this.word = word;
            this.numberDisplay = numberDisplay;
            this.graph = graph;
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public Boolean getNumberDisplay() {
            return numberDisplay;
        }

        public void setNumberDisplay(Boolean numberDisplay) {
            this.numberDisplay = numberDisplay;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getGraph() {
            return graph;
        }

        public void setGraph(String graph) {
            this.graph = graph;
        }
    }


}
