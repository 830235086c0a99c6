/*
 * Lists the preset analysis column kinds. Each pairs a localized name and description with a fixed
 * number and four flags: whether the description is shown, whether the column can be calculated,
 * whether it can be a reference column in a control scheme, and whether permission is checked.
 * Private static helpers build the labels by wrapping a default text, a resource key and a module
 * id in a MultiLangEnumBridge, and getName and getDesc resolve them. getColByNumber maps a stored
 * number back to its constant.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The constructor takes the flags in the order showDesc, canCalculate, controlRefCol, checkPerm.
 * Among the constants here, canCalculate is true for budget, occupy, execute, initactual, actual
 * and budoccupy. checkPerm is true for the same set except actual, and controlRefCol is false for
 * all of them. BUD_OCCUPY is the only constant with showDesc true and a description of its own.
 */
public enum AnalysePreColType {

    /**
     * 预算编制数
     */
    BUDGET(getBudget(), "budget", getDefaultDesc(), false, true, false, true),

    /**
     * 占用数
     */
    OCCUPY(getOccupy(), "occupy", getDefaultDesc(), false, true, false, true),

    /**
     * 执行数
     */
    EXECUTE(getExecute(), "execute", getDefaultDesc(), false, true, false, true),

    /**
     * 初始化实际数
     */
    INIT_ACTUAL(getInitActual(), "initactual", getDefaultDesc(), false, true, false, true),

    /**
     * 实际数
     */
    ACTUAL(getActual(), "actual", getDefaultDesc(), false, true, false, false),

    /**
     * 预实比
     */
    BUD_ACT_RATE(getBudActRate(), "budactrate", getDefaultDesc(), false, false, false, false),


    /**
     * 调整在途占用数
     */
    BUD_OCCUPY(getBudOccupy(), "budoccupy", getBudOccupyDesc(), true, true, false, true),

    /**
     * 预算余额
     */
    BALANCE(getBalance(), "balance", getDefaultDesc(), false, false, false, false),

    /**
     * 累计数
     */
    AMOUNT_RANGE(getAmountRange(), "amountrange", getDefaultDesc(), false, false, false, false),

    /**
     * 累计数
     */
    AMOUNT_TOTAL(getAmountTotal(), "amount_total", getDefaultDesc(), false, false, false, false),

    /**
     * The semicolon closes the constant list and is required because fields and methods follow.
     * AMOUNT_TOTAL uses the same default text and resource key as AMOUNT_RANGE, so both show the
     * same name, and only their numbers, amountrange and amount_total, tell them apart.
     */
    ;


    /**
     * 名称
     */
    MultiLangEnumBridge name;

    /**
     * 编码
     */
    String number;

    /**
     * 描述
     */
    MultiLangEnumBridge desc;

    /**
     * 显示描述
     */
    Boolean showDesc;

    /**
     * 是否可以计算的字段
     */
    Boolean canCalculate;

    /**
     * 是否可以在控制方案中作为参考列
     */
    Boolean controlRefCol;

    /**
     * 是否需要权限控制
     */
    Boolean checkPerm;

    /**
     * The flags are boxed Boolean, but every constant passes a literal, so for the constants
     * declared here the getters never return null.
     */
    AnalysePreColType(MultiLangEnumBridge name, String number, MultiLangEnumBridge desc,
                      Boolean showDesc, Boolean canCalculate, Boolean controlRefCol, Boolean checkPerm) {
        this.name = name;
        this.number = number;
        this.desc = desc;
        this.showDesc = showDesc;
        this.canCalculate = canCalculate;
        this.controlRefCol = controlRefCol;
        this.checkPerm = checkPerm;
    }

    /**
     * The label is resolved anew through loadKDString on every call; nothing is cached in the
     * enum.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public Boolean getShowDesc() {
        return showDesc;
    }

    public Boolean getCanCalculate() {
        return canCalculate;
    }

    public Boolean getControlRefCol() {
        return controlRefCol;
    }

    public Boolean getCheckPerm() {
        return checkPerm;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans values() in declaration order with a case-sensitive equals on the number. For example,
     * "budget" gives BUDGET, while "Budget", an unknown number or null gives null, so callers must
     * handle a null result.
     */
    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType value : AnalysePreColType.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Each label helper creates a new bridge per call, pairing a default text with a key of the
     * form AnalysePreColType_n in the epm-eb-common module.
     */
    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算编制数", "AnalysePreColType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOccupy() {
        return new MultiLangEnumBridge("占用数", "AnalysePreColType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecute() {
        return new MultiLangEnumBridge("执行数", "AnalysePreColType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInitActual() {
        return new MultiLangEnumBridge("初始化实际数", "AnalysePreColType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getActual() {
        return new MultiLangEnumBridge("实际数", "AnalysePreColType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudActRate() {
        return new MultiLangEnumBridge("预实比", "AnalysePreColType_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudOccupy() {
        return new MultiLangEnumBridge("调整在途占用数", "AnalysePreColType_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBalance() {
        return new MultiLangEnumBridge("预算余额", "AnalysePreColType_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAmountRange() {
        return new MultiLangEnumBridge("累计数", "AnalysePreColType_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAmountTotal() {
        return new MultiLangEnumBridge("累计数", "AnalysePreColType_8", "epm-eb-common");
    }

    /**
     * Shared by every constant except BUD_OCCUPY, which matches the constants whose showDesc is
     * false.
     */
    private static MultiLangEnumBridge getDefaultDesc() {
        return new MultiLangEnumBridge("", "", "");
    }


    private static MultiLangEnumBridge getControlBalance() {
        return new MultiLangEnumBridge("可用预算余额", "AnalysePreColType_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlType() {
        return new MultiLangEnumBridge("预算控制方式", "AnalysePreColType_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlOccupy() {
        return new MultiLangEnumBridge("占用数*", "AnalysePreColType_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlExecute() {
        return new MultiLangEnumBridge("执行数*", "AnalysePreColType_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlActual() {
        return new MultiLangEnumBridge("实际数*", "AnalysePreColType_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlBudActRate() {
        return new MultiLangEnumBridge("预实比*", "AnalysePreColType_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTotalAdjust() {
        return new MultiLangEnumBridge("累计调整数", "AnalysePreColType_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudOccupyDesc() {
        return new MultiLangEnumBridge("通过调整调剂单对预算调减的在途数据会显示在这里，可以通过基础设置打开/关闭此功能。", "AnalysePreColType_22", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBalanceDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算的可用预算余额", "AnalysePreColType_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOccupyDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算得出的占用数", "AnalysePreColType_17", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecuteDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算得出的执行数", "AnalysePreColType_18", "epm-eb-common");
    }

    private static MultiLangEnumBridge getActualDesc() {
        return new MultiLangEnumBridge("考虑控制方式实际数合计", "AnalysePreColType_19", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudActRateDesc() {
        return new MultiLangEnumBridge("考虑控制方式实际数/预算编制数的比例", "AnalysePreColType_20", "epm-eb-common");
    }


    private static MultiLangEnumBridge getAdjustDesc() {
        return new MultiLangEnumBridge("累计零星调整的数据", "AnalysePreColType_21", "epm-eb-common");
    }

}
