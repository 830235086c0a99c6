/*
 * Names the three adjust bill types with integer numbers 1 to 3 and a label bridge; getByValue
 * maps a stored number back to its type.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单类型
 */
public enum AdjustDecomposeTypeEnum {


    ADJUST(1, new MultiLangEnumBridge("审批调整","AadType_0","epm-eb-common")),
    DECOMPOSE(2, new MultiLangEnumBridge("分解下达","AadType_1","epm-eb-common")),
    TARGET_DECOMPOSE(3, new MultiLangEnumBridge("目标分解","AadType_2","epm-eb-common"));
    private Integer number;
    private MultiLangEnumBridge bridge;


    AdjustDecomposeTypeEnum(Integer number, MultiLangEnumBridge name) {
        this.number = number;
        this.bridge = name;

    }

    public Integer getNumber() {
        return number;
    }

    public  String getCn(){
        return  bridge.loadKDString();
    }

    /**
     * Compares by intValue, so the boxed number is matched by value. For example, 2 returns
     * DECOMPOSE, and any number outside 1 to 3 returns null.
     */
    public static AdjustDecomposeTypeEnum getByValue(int type) {
        AdjustDecomposeTypeEnum[] values = AdjustDecomposeTypeEnum.values();

        for (AdjustDecomposeTypeEnum moduleEnum : values) {
            if (moduleEnum.number.intValue() == type) {
                return moduleEnum;
            }
        }
        return null;
    }

}
