/*
 * Lists data source options. Each has a string number equal to its constant name, a
 * single-character code from '0' to '3' and a display name resolved on each getName call. Three
 * int constants are declared alongside the enum values but are not stored in any constant.
 */
package kd.epm.eb.common.ebcommon.common.enums.dimension;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DataFromEnum {

    NULL("NULL", '0', getNULL()),
    LSP_YTD("LSP_YTD", '1' ,getLSP_YTD()),
    LSP_CURRENTPERIOD("LSP_CURRENTPERIOD", '2', getLSP_CURRENTPERIOD()) ,
    LSP_ENDBALANCE("LSP_ENDBALANCE",'3',getLSP_ENDBALANCE());


    private String number;
    private char value;
    private MultiLangEnumBridge name;

    DataFromEnum(String number, char value, MultiLangEnumBridge name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    /**
     * The code is a char, not a String, so comparing it with a stored text code needs a conversion
     * such as String.valueOf.
     */
    public char getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
    private static MultiLangEnumBridge getNULL() {
        return new MultiLangEnumBridge("无", "DataFromEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getLSP_YTD() {
        return new MultiLangEnumBridge("上年同期的本年累计数", "DataFromEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getLSP_CURRENTPERIOD() {
        return new MultiLangEnumBridge("上年同期的本期发生数", "DataFromEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getLSP_ENDBALANCE() {
        return new MultiLangEnumBridge("上年同期的期末数", "DataFromEnum_3","epm-eb-common");
    }
    /**
     * These static int constants are separate from the char codes above and are read directly, not
     * through any constant.
     */
    public static final int EASGL2IERP_VAL = 1;
    public static final int EASCSL2IERP_VAL = 2;
    public static final int IERP2EASCSL_VAL = 9;

}
