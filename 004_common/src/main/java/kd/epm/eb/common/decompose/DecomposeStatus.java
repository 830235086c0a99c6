/*
 * Decomposition states with integer codes 0 to 3 and multilingual labels, which getByValue and
 * getTextByValue look up from a code.
 */
package kd.epm.eb.common.decompose;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 分解状态
 */
public enum  DecomposeStatus {

    WAIT(0, getWaitCn()),
    START(1, getStartCn()),
    DONE(2, getDoneCn()),//已分解
    /**
     * Uses the same label source as DONE, so getText shows identical text for codes 2 and 3.
     */
    NOT_NEED_DECOMPOSE(3, getDoneCn()),
    ;

    private final int value;
    private final MultiLangEnumBridge text;

    private static MultiLangEnumBridge getWaitCn() {
        return new MultiLangEnumBridge("待分解", "DecomposeStatus_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getStartCn() {
        return new MultiLangEnumBridge("分解中", "DecomposeStatus_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDoneCn() {
        return new MultiLangEnumBridge("已分解", "DecomposeStatus_3", "epm-eb-common");
    }


    DecomposeStatus(int value, MultiLangEnumBridge text) {
        this.value = value;
        this.text = text;
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * The text is resolved through loadKDString on every call.
     */
    public String getText() {
        return this.text.loadKDString();
    }

    // 根据value获取枚举
    public static DecomposeStatus getByValue(int value) {
        // Linear scan comparing the int codes; an unknown code such as 4 returns null, and
        // getTextByValue passes that on as a null text.
        for (DecomposeStatus effStatus : DecomposeStatus.values()) {
            if (effStatus.value == value) {
                return effStatus;
            }
        }
        return null;
    }

    // 根据value获取描述
    public static String getTextByValue(int value) {
        DecomposeStatus decomposeStatus = DecomposeStatus.getByValue(value);
        if (decomposeStatus != null) {
            return decomposeStatus.getText();
        }
        return null;
    }
}
