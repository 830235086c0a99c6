/*
 * Lists the approval states of a data-clear request, each pairing a stored number from "1" to "4"
 * with a multi-language display name.
 */
package kd.epm.eb.common.datadelete;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 数据清除审批状态
 */
public enum DataDeleteApproveStatusEnum {
    SUBMIT("1",new MultiLangEnumBridge("已提交","DataDeleteApproveStatusEnum_1","epm-eb-common")),
    APPROVE("2",new MultiLangEnumBridge("已同意","DataDeleteApproveStatusEnum_2","epm-eb-common")),
    REJECT("3",new MultiLangEnumBridge("已驳回","DataDeleteApproveStatusEnum_3","epm-eb-common")),
    RESUBMIT("4",new MultiLangEnumBridge("已撤销","DataDeleteApproveStatusEnum_4","epm-eb-common"));

    private String number;
    private MultiLangEnumBridge bridge;

    DataDeleteApproveStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the name through the bridge on each call.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Returns the name of the first constant whose number matches, or null when none does, so
     * callers must handle a null result.
     */
    public static String getNameByNumber(String number){
        DataDeleteApproveStatusEnum[] values = DataDeleteApproveStatusEnum.values();
        for (DataDeleteApproveStatusEnum value : values) {
            if (StringUtils.equals(value.number,number)){
                return value.bridge.loadKDString();
            }
        }
        return null;
    }
}
