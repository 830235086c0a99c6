/*
 * Packs one conditional-format rule request: the target cell areas, the si string, the rule
 * parameters and the rule method's name. The method is stored only as the string from
 * RuleMethodEnum.getValue, not as the enum. The no-argument constructor leaves every field null.
 */
package kd.epm.eb.spread.command.rule;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rule.ruleparameters.BaseRuleParameters;

public class ConditionFormatParameter implements Serializable   {

    private List<CellArea> ranges;
    private String si;
    private String methodName;
    private BaseRuleParameters parameters;

    public ConditionFormatParameter(){

    }

    /**
     * A null ruleMethodEnum throws NullPointerException, because its value is read at once.
     */
    public ConditionFormatParameter(List<CellArea> ranges, String si, BaseRuleParameters parameters,RuleMethodEnum ruleMethodEnum ){
        this.ranges = ranges;
        this.si = si;
        this.parameters = parameters;
        this.methodName = ruleMethodEnum.getValue();
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * This takes the enum but stores only its value string, so the getter and setter use different
     * types.
     */
    public void setMethodName(RuleMethodEnum ruleMethodEnum) {
        this.methodName = ruleMethodEnum.getValue();
    }

    public List<CellArea> getRanges() {
        return ranges;
    }

    public void setRanges(List<CellArea> ranges) {
        this.ranges = ranges;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public BaseRuleParameters getParameters() {
        return parameters;
    }

    public void setParameters(BaseRuleParameters parameters) {
        this.parameters = parameters;
    }
}
