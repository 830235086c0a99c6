package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.io.Serializable;

/**
 * One piece of a rule formula as it is shown on the report: a member operand or a piece of text.
 * Pieces that belong to a function also keep the function key and their position in it.
 */
public class ExprPanel implements Serializable {

    private static final long serialVersionUID = 3520938021958375211L;

    private String key;

    private ExprPanelType type;

    private boolean canClick;

    private String showString;

    private String value;

    private String backStageKey;

    private int seq;

    public ExprPanel() {
    }

    public ExprPanel(String key, ExprPanelType type, boolean canClick) {
        this.key = key;
        this.type = type;
        this.canClick = canClick;
    }

    /**
     * Appends the text and the value to what the panel already shows; a null part adds nothing.
     */
    public void addShowStringAndValue(String showString, Object value) {
        if (showString != null) {
            this.showString = this.showString == null ? showString : this.showString + showString;
        }
        if (value != null) {
            this.value = this.value == null ? value.toString() : this.value + value;
        }
    }

    /**
     * The function the panel belongs to and the panel's position within it.
     */
    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        this.backStageKey = backStageKey;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public boolean isCanClick() {
        return canClick;
    }

    public String getShowString() {
        return showString;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return showString;
    }
}
