/*
 * Holds the results of evaluating variables, keyed by the id of each group, formula, condition,
 * function or parameter, plus a list of error messages. Most maps are created on first read, so
 * evaluators can put results directly; the formula map is not and stays null until set.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public class VarValues {

    /**
     * 维度成员组合运算结果
     */
    private Map<Long, DimGroupResult> memberGroupVals;

    /**
     * 含变量类型的表达式分析结果
     */
    private Map<Long, Object> formulaVals;
    /**
     * 条件运算结果
     */
    private Map<Long, String> conditionVals;

    /**
     * 函数运算结果
     */
    private Map<Long, FunctionResult> functionVals;
    /**
     * 固定参数运算结果
     */
    private Map<Long, String> paramVals;

    /**
     * Created eagerly, so addErrorInfo can append without a null check.
     */
    private List<String> errorInfo = new ArrayList<>(16);

    public Map<Long, DimGroupResult> getMemberGroupVals() {
        if(memberGroupVals == null){
            memberGroupVals = new HashMap<>(16);
        }
        return memberGroupVals;
    }

    public void setMemberGroupVals(Map<Long, DimGroupResult> memberGroupVals) {
        this.memberGroupVals = memberGroupVals;
    }

    /**
     * No lazy creation here; returns null until setFormulaVals is called.
     */
    public Map<Long, Object> getFormulaVals() {
        return formulaVals;
    }

    public void setFormulaVals(Map<Long, Object> formulaVals) {
        this.formulaVals = formulaVals;
    }

    public Map<Long, String> getConditionVals() {
        if(conditionVals == null){
            conditionVals = new HashMap<>(16);
        }
        return conditionVals;
    }

    public void setConditionVals(Map<Long, String> conditionVals) {
        this.conditionVals = conditionVals;
    }

    public Map<Long, FunctionResult> getFunctionVals() {
        if(functionVals == null){
            functionVals = new HashMap<>(16);
        }
        return functionVals;
    }

    public void setFunctionVals(Map<Long, FunctionResult> functionVals) {
        this.functionVals = functionVals;
    }

    /**
     * Parameter results are stored as strings, keyed by parameter id.
     */
    public Map<Long, String> getParamVals() {
        if(paramVals == null){
            paramVals = new HashMap<>(16);
        }
        return paramVals;
    }

    public void setParamVals(Map<Long, String> paramVals) {
        this.paramVals = paramVals;
    }

    /**
     * Appends in call order; duplicates are kept.
     */
    public void addErrorInfo(String errorInfo){
        this.errorInfo.add(errorInfo);
    }

    /**
     * Returns the live list, so changes made by a caller alter this object's errors.
     */
    public List<String> getErrorInfo(){
        return errorInfo;
    }
}
