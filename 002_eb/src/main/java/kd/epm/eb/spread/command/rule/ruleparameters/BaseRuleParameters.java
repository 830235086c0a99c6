/*
 * Holds the cell style shared by the rule parameter classes. Subclasses add their own condition
 * fields and set the style through setStyle.
 */
package kd.epm.eb.spread.command.rule.ruleparameters;

import java.io.Serializable;

import kd.epm.eb.spread.command.style.CellStyleInfo;

public class BaseRuleParameters implements Serializable {
    private CellStyleInfo style;

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
    public BaseRuleParameters(CellStyleInfo style){
        this.style = style;
    }

    /**
     * Leaves the style null until setStyle is called.
     */
    public BaseRuleParameters() {

    }
}
