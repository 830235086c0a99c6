/*
 * Names the two kinds of budget control prompt, insufficient balance and over-budget reminder,
 * each with a string code and a display-name bridge.
 */
package kd.epm.eb.common.enums;

/**
 * @description 预算控制提示类型
 */
public enum ControlMessageTypeEnum {

    /**
     * Codes "0" and "1" equal the ordinals, but compare by getNumber, since nothing here keeps the
     * two in step.
     */
    BUDGET_NOT_ENOUGH("0", getBudgetNotEnough()),

    BEYOND_BUDGET_TIP("1",getBeyondBudgetTip());

    private String number;

    private MultiLangEnumBridge description;

    private static MultiLangEnumBridge getBudgetNotEnough(){
        return new MultiLangEnumBridge("预算余额不足", "ControlMessageTypeEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBeyondBudgetTip(){
        return new MultiLangEnumBridge("超预算提醒", "ControlMessageTypeEnum_1", "epm-eb-common");

    }

    ControlMessageTypeEnum(String number, MultiLangEnumBridge description) {
        this.number = number;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description.loadKDString();
    }
}
