/*
 * Describes one configurable search item as a serializable bean: a type string naming its field,
 * whether several values may be chosen, and whether input is required.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 自定义检索项配置
 */
public class CustomSelectItemSetting implements Serializable {

	private static final long serialVersionUID = -4767193601725195318L;

	/**
     * 数据库字段
     */
    private String type;

    /**
     * 是否多选
     */
    private Boolean multiply = true;

    /**
     * 是否必填
     */
    private Boolean mustInput = false;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Defaults to true while mustInput defaults to false; both are boxed, so a setter can store
     * null.
     */
    public Boolean getMultiply() {
        return multiply;
    }

    public void setMultiply(Boolean multiply) {
        this.multiply = multiply;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }
}
