/*
 * Names the three value types a data item can take: number, string or date.
 */
package kd.epm.eb.common.enums;

public enum RealDataType {

    /**
     * 数字类型
     */
    BigDecimal,
    /**
     * 字符串类型
     */
    String,
    /**
     * 时间
     */
    Date;
}
