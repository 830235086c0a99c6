package kd.epm.eb.common.DynamicCreate;

/**
 * Kinds of dynamically created items; each helper handles only some of them and returns null for
 * the rest.
 */
public enum FieldItemType {

    /**
     * 数字
     */
    NUMBER,
    /**
     * 文本
     */
    TEXT,

    /**
     * 下拉框
     */
    COMBO,

    /**
     * 基础资料
     */
    BASEDATA,

    /**
     * 日期
     */
    DATE,

    /**
     * checkBox
     */
    CHECKBO,

    BUTTON;

}
