/*
 * Defines the bill-type codes that separate adjustment bills ("1") from regulation bills ("2"),
 * and the field counts of two composite bill keys: six for EB adjustment bills and eight for
 * budget bills.
 */
package kd.epm.eb.common.constant;

public class AdjustConstant {
    public static final String ADJUST_TYPE = "1";		// 单据类型：调整单
    public static final String REGULATE_TYPE = "2";		// 单据类型：调节单

    /** EB调整单复合主键字段数 */
    public static final int EB_ADJUST_BILL_CUSTOM_SIZE = 6;
    /** 预算单据复合主键字段数 */
    public static final int BGM_ADJUST_BILL_CUSTOM_SIZE = 8;
}
