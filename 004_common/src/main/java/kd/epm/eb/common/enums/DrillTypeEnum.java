/*
 * Gives drill modes int indexes; the octal literals 00 and 01 equal 0 and 1.
 */
package kd.epm.eb.common.enums;

/**
 * 钻取类型枚举
 */
public enum DrillTypeEnum {
    NONE(00),  //  0 - 无钻取
    DEFAULT(01);    //  1 - 默认

    private int index;

    private DrillTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
