/*
 * Describes the operators an aggregation rule can apply, pairing each operator symbol with a
 * numeric string code and a localized description. getAggOprtEnumBySign turns a stored code back
 * into its constant and throws on anything unknown.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**  
* @Description:  汇总规则中使用的算法符号、描述枚举类
*/
public enum AggOprtEnum {

    ADD("+", "1", getADD()),
    SUBSTRACT("-", "2", getSUBSTRACT()),
    MULTI("*", "3", getMULTI()),
    DIVIDE("/", "4", getDIVIDE()),
    SKIP("~", "5", getSKIP()),
    /**
     * NONE reuses the SKIP description, so both display the same text and differ only in symbol
     * ("^" versus "~") and code ("6" versus "5").
     */
    NONE("^", "6", getSKIP());
    
    /**
     * Holds the operator symbol, such as "+". The field sign holds the numeric code "1" to "6".
     */
    public final String name;
    public final String sign;
    public final  MultiLangEnumBridge description;
    AggOprtEnum(String name,String sign, MultiLangEnumBridge description){
        this.name = name;
        this.sign = sign;
        this.description = description;
    }

    public String getName(){
        return this.name;
    }

    public String getSign(){
        return this.sign;
    }

    public String getDescription(){
        return description.loadKDString();
    }
    
 /**
 * @Description:  获取对应算法符号的枚举类
 * @Param: [sign]
 * @Return: kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum
**/ 
    public static AggOprtEnum getAggOprtEnumBySign(String sign){
        // Matches the numeric code, not the symbol: "3" returns MULTI, while "*" or any unknown
        // value throws a RuntimeException whose localized message includes that value. A null
        // argument also ends in that exception, because every equals(null) is false.
        AggOprtEnum[] values = AggOprtEnum.values();
        for (AggOprtEnum aggOprtEnum : values){
            if (aggOprtEnum.getSign().equals(sign)){
                return aggOprtEnum;
            }
        }
        throw new RuntimeException(ResManager.loadResFormat("不存在的聚合算法符号 : %1","AggOprtEnum_0", "epm-eb-common", new Object[]{sign}));
    }

    private static MultiLangEnumBridge getADD() {
        return new MultiLangEnumBridge("加", "AggOprtEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSUBSTRACT() {
        return new MultiLangEnumBridge("减", "AggOprtEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMULTI() {
        return new MultiLangEnumBridge("乘", "AggOprtEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDIVIDE() {
        return new MultiLangEnumBridge("除", "AggOprtEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSKIP() {
        return new MultiLangEnumBridge("忽略", "AggOprtEnum_5", "epm-eb-common");
    }

}
