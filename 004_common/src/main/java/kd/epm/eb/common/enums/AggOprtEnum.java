/*
 * Defines the aggregation operators, each pairing an operator symbol in name, a digit code in sign
 * and a label bridge. There are three lookups: by sign throwing on a miss, by sign returning null,
 * and by symbol returning null. Callers pick between failing at once and checking for null.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AggOprtEnum {
    ADD("+", "1",getADD()),
    SUBSTRACT("-", "2",getSUBSTRACT()),
    MULTI("*", "3",getMULTI()),
    DIVIDE("/", "4",getDIVIDE()),
    SKIP("~", "5",getSKIP());

    /**
     * Holds the operator symbol such as "+", whatever the field name suggests;
     * getAggOprtEnumByName matches against it.
     */
    private String name;
    /**
     * Holds the digit code "1" to "5" that both sign lookups match against.
     */
    private String sign;
    private MultiLangEnumBridge description;
    public String getName() {
        return name;
    }
    public String getSign() {
        return sign;
    }
    public String getDescription() {
        return description.loadKDString();
    }
    AggOprtEnum(String op, String sign, MultiLangEnumBridge description) {
        this.name = op;
        this.sign = sign;
        this.description = description;
    }
    /**
     * A sign of "3" returns MULTI. An unmatched or null sign throws a RuntimeException whose
     * message is formatted with that sign.
     */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        AggOprtEnum[] values = AggOprtEnum.values();
        for (AggOprtEnum value : values) {
            if (value.getSign().equals(sign)) {
                return value;
            }
        }
        throw new RuntimeException(ResManager.loadResFormat("不存在的聚合算法符号 : %1","AggOprtEnum_0","epm-eb-common",sign));
    }

    /**
     * Runs the same scan as getAggOprtEnumBySign but yields null for an unknown or null sign.
     */
    public static AggOprtEnum getAggOprtEnumBySignNoException(String sign) {
        AggOprtEnum[] values = AggOprtEnum.values();
        for (AggOprtEnum value : values) {
            if (value.getSign().equals(sign)) {
                return value;
            }
        }
        return null;
    }
    /**
     * Matches the symbol, not the code, so "/" gives DIVIDE and "4" gives null.
     */
    public static AggOprtEnum getAggOprtEnumByName(String aggAlgorithm){
        AggOprtEnum[] values = AggOprtEnum.values();
        for(AggOprtEnum agg:values){
            if(agg.getName().equals(aggAlgorithm)){
                return agg;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getADD(){
        return new MultiLangEnumBridge("加","AggOprtEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getSUBSTRACT(){
        return new MultiLangEnumBridge("减","AggOprtEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getMULTI(){
        return new MultiLangEnumBridge("乘","AggOprtEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getDIVIDE(){
        return new MultiLangEnumBridge("除","AggOprtEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getSKIP(){
        return new MultiLangEnumBridge("忽略","AggOprtEnum_5","epm-eb-common");
    }
}
