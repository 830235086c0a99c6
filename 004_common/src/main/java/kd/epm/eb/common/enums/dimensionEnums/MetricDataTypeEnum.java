/*
 * Maps metric data-type codes "1" to "7" to a localized label and an algorithm type number (7 or
 * 9), and answers static questions about a code. Lookups scan values() and compare each constant's
 * code with equals. getAlgoDataType builds on getByIndex. isNumber, isString and isDate test the
 * code against fixed lists taken from the constants. Unknown codes fall through to defaults rather
 * than failing.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MetricDataTypeEnum {
    CURRENCY(new MultiLangEnumBridge(("货币"), "MetricDataTypeEnum_0", "epm-eb-common"),"1", 7),
    NONMONETARY(new MultiLangEnumBridge(("数值"), "MetricDataTypeEnum_1", "epm-eb-common"),"2",7),
    TEXT(new MultiLangEnumBridge(("文本"), "MetricDataTypeEnum_2", "epm-eb-common"),"3",9),
    DATE(new MultiLangEnumBridge(("日期"), "MetricDataTypeEnum_3", "epm-eb-common"),"4",9),
    RATE(new MultiLangEnumBridge(("百分比"), "MetricDataTypeEnum_4", "epm-eb-common"),"5",7),
    ENUM(new MultiLangEnumBridge(("枚举"), "MetricDataTypeEnum_5", "epm-eb-common"),"6",9),
    DIFF(new MultiLangEnumBridge(("同比差额"), "MetricDataTypeEnum_6", "epm-eb-common"),"7",7);

    private MultiLangEnumBridge bridge;
    private String index;
    private int algoType;

    MetricDataTypeEnum(MultiLangEnumBridge bridge, String index, int algoType) {
        this.bridge = bridge;
        this.index = index;
        this.algoType = algoType;
    }

    /**
     * Unknown or null codes resolve to 7, the same value CURRENCY, NONMONETARY, RATE and DIFF
     * carry. For example, "3" gives 9 and "99" gives 7.
     */
    public static int getAlgoDataType(String index){
        MetricDataTypeEnum typeEnum = getByIndex(index);
        if(typeEnum != null){
            return typeEnum.algoType;
        }
        return 7;
    }

    public String getAlias() {
        return bridge.loadKDString();
    }
    public String getIndex() {
        return index;
    }

    /**
     * Enum constants are initialized before these static lists, so TEXT.getIndex() already returns
     * "3" when the list is built.
     */
    private static final List<String> notNumber = Arrays.asList(TEXT.getIndex(), DATE.getIndex(), ENUM.getIndex());

    private static final List<String> isString = Arrays.asList(TEXT.getIndex(), ENUM.getIndex());

    /**
     * This is only a membership test, so any code outside TEXT, DATE and ENUM counts as numeric,
     * including null, "" or "42".
     */
    public static boolean isNumber(String dataType) {
        if (notNumber.contains(dataType)) {
            return false;
        }
        return true;
    }

    public static boolean isString(String dataType) {
        if (isString.contains(dataType)) {
            return true;
        }
        return false;
    }

    public static boolean isDate(String dataType) {
        if (DATE.getIndex().equals(dataType)) {
            return true;
        }
        return false;
    }

    /**
     * The comparison calls equals on the stored code, so a null argument matches nothing and the
     * method returns null.
     */
    public static MetricDataTypeEnum getByIndex(String index){
        MetricDataTypeEnum[] values = MetricDataTypeEnum.values();
        for (MetricDataTypeEnum val:values) {
            if(val.getIndex().equals(index)){
                return val;
            }
        }
        return null;
    }

    /**
     * Same scan as getByIndex, but it returns the localized label, or null when no code matches.
     */
    public static String getAliasByIndex(String index){
        MetricDataTypeEnum[] values = MetricDataTypeEnum.values();
        for (MetricDataTypeEnum val:values) {
            if(val.getIndex().equals(index)){
                return val.getAlias();
            }
        }
        return null;
    }
}
