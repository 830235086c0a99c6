/*
 * Holds one option as a display label and a value. Both are strings that stay null until set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 选项：显示文本与值。
 */
public class OptionPojo implements Serializable {

    /**
     * Explicit serial version for serialized options.
     */
    private static final long serialVersionUID = 1L;

    private String labelString;
    private String valueString;

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
