/*
 * Maps the single-letter codes N, M and C to bill types.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * description: 集团流转单据类型
 */
public enum CentralBillType {
    /**
     * 普通单据
     */
    Normal("N"),
    /**
     * 集团母单据（只有个数据流转提交对应的单据，为母单据）
     */
    Main("M"),
    /**
     * 子单据（集团数据流转中，系统根据组织拉单后生成的单据，非母单据）
     */
    Child("C");
    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants in declaration order and compares codes exactly, so "M" gives Main,
     * while "m", an unknown code or null all give Normal.
     */
    public static CentralBillType getTypeByNumber(String number) {
        for (CentralBillType t : CentralBillType.values()) {
            if (t.number.equals(number)) {
                return t;
            }
        }
        return Normal;
    }
}
