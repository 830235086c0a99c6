/*
 * Shared constants for examine checks: a log tag, a cap on the reference range and a ratio formula
 * text.
 */
package kd.epm.eb.common.examine;

public class ExamineConstant {

    /**
     * 审核日志tag
     */
    public static final String BGEXAMINE_LOG_TAG = "budget-examine-log : ";

    /**
     * 设置参照范围的最大值为100万
     */
    public static final int MAX_VALUE_RANGE = 100_0000;

    /**
     * 追算数据的比率公式
     */
    public static final String RELSCRIPT = "(A-B)/B";

}
