/*
 * Lists six shareholding-ratio kinds, each with a string index "0" to "5" and a multi-language
 * label built by a private factory method when the constant is created. getNumberTypeName turns an
 * index into a label through its own switch, without reading the constants' index field.
 */
package kd.epm.eb.common.ebcommon.common.enums.invest;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum NumberTypeEnum {
    equivalentAdd(getequivalentAdd(),"0"),
    littleAdd(getlittleAdd(),"1"),
    direct(getdirect(),"2"),
    equivalentMulti(getequivalentMulti(),"3"),
    littleMulti(getlittleMulti(),"4"),
    little(getlittle(),"5");

    public final MultiLangEnumBridge bridge;
    /**
     * getNumberTypeName does not read this field, so changing an index here alone does not change
     * what that method returns.
     */
    public final String index;
    NumberTypeEnum(MultiLangEnumBridge bridge, String index){
        this.bridge=bridge;
        this.index=index;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Codes "1" to "5" pick their constant. Any other non-null text, including "0", "" or "9",
     * falls back to equivalentAdd's label. A null index throws NullPointerException, as any switch
     * on a null String does.
     */
    public static String getNumberTypeName(String index){
        switch(index){
            case "1": return littleAdd.getName();
            case "2": return direct.getName();
            case "3": return equivalentMulti.getName();
            case "4": return littleMulti.getName();
            case "5": return little.getName();
            default: return equivalentAdd.getName();
        }
    }

    private static MultiLangEnumBridge getequivalentAdd(){
        return new MultiLangEnumBridge("确定等效持股比例（加法）", "NumberTypeEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getlittleAdd(){
        return new MultiLangEnumBridge("少数股东持股比例（加法）", "NumberTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getdirect(){
        return new MultiLangEnumBridge("直接持股比例", "NumberTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getequivalentMulti(){
        return new MultiLangEnumBridge("确定等效持股比例（乘法）", "NumberTypeEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getlittleMulti(){
        return new MultiLangEnumBridge("少数股东持股比例（乘法）", "NumberTypeEnum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getlittle(){
        return new MultiLangEnumBridge("少数股东持股比例", "NumberTypeEnum_5", "epm-eb-common");
    }

}
