/*
 * String codes "0" to "3" for the outcome of checking issued targets, each described by its
 * trailing comment.
 */
package kd.epm.eb.common.decompose;

/**
 * 描述 指标下达情况提示
 */
public class TargetIssuedMessageConstant {
    public static final String CHECK_NO = "0";//数据需进行清除
    public static final String CHECK_YES_CONFIRM_START = "1";//指标已分解
    public static final String CHECK_YES_CONFIRM = "2";//指标已下达
    public static final String SCHEME_DONE = "3";//方案已执行
}
