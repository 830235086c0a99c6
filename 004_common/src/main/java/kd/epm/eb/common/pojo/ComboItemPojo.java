/*
 * Holds one drop-down item as a display name and a value. Both are strings that stay null until
 * set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 下拉项：显示名称与值。
 */
public class ComboItemPojo implements Serializable {

    /**
     * Explicit serial version for serialized drop-down items.
     */
    private static final long serialVersionUID = 1L;

    private String nameString;
    private String valueString;

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
