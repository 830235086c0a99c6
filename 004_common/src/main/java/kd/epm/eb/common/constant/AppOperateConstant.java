/*
 * Holds the string codes for three review outcomes of an approval operation: passed, rejected, and
 * ended by passing directly.
 */
package kd.epm.eb.common.constant;

public class AppOperateConstant {
    /**
     * 审核通过
     */
    public static final String AUDIT_PASS = "auditpass";
    /**
     * 审核驳回
     */
    public static final String AUDIT_BACK = "auditback";
    /**
     * 审核结束（直接审核通过）
     */
    public static final String AUDIT_END = "auditend";
}
