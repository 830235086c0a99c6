/*
 * Carries an average-based rule: the chosen condition is kept as its integer code, and the cell
 * style is inherited.
 */
package kd.epm.eb.spread.command.rule.ruleparameters;

import kd.epm.eb.spread.command.rule.typeenum.AverageConditionTypeEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;

public class AverageRuleParameters extends BaseRuleParameters {
    private Integer type;

    public Integer getType() {
        return type;
    }

    public void setType(AverageConditionTypeEnum type) {
        this.type = type.getValue();
    }

    /**
     * The type must not be null because its code is read at once. The style may be null.
     */
    public AverageRuleParameters(AverageConditionTypeEnum type, CellStyleInfo style){
        this.type = type.getValue();
        setStyle(style);
    }
}
