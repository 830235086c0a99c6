/*
 * Lists the outcomes of a data-clear request, with SUCCESS stored as "1" and FAIL as "0", each
 * with a multi-language name loaded through the bridge when getName is called.
 */
package kd.epm.eb.common.datadelete;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数据清除请求状态
 */
public enum DataDeleteStatusEnum {

    SUCCESS("1",new MultiLangEnumBridge("成功","DataDeleteStatusEnum_1","epm-eb-common")),
    FAIL("0",new MultiLangEnumBridge("失败","DataDeleteStatusEnum_2","epm-eb-common"))
    ;

    private String number;
    private MultiLangEnumBridge bridge;

    DataDeleteStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }


    public String getNumber() {
        return number;
    }

    public String getName(){
        return bridge.loadKDString();
    }
}
