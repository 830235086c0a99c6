/*
 * Carries a ranked rule: a rank count, the condition stored as the integer code of a
 * Top10ConditionTypeEnum constant, and the inherited cell style.
 */
package kd.epm.eb.spread.command.rule.ruleparameters;

import kd.epm.eb.spread.command.rule.typeenum.Top10ConditionTypeEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;

public class Top10RuleParameters extends BaseRuleParameters {
    private Integer rank;

    private Integer type;

    public Integer getType() {
        return type;
    }

    public void setType(Top10ConditionTypeEnum type) {
        this.type = type.getValue();
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    /**
     * Rank is stored unchecked and may be null. The type must be non-null because its code is read
     * here; for example, top gives a stored type of 1.
     */
    public Top10RuleParameters(Integer rank, Top10ConditionTypeEnum type,CellStyleInfo style){
        this.rank = rank;
        this.type = type.getValue();
        setStyle(style);
    }
}
