/*
 * Maps the string codes "1" to "8" to shareholding relation types, each holding a multi-language
 * bridge for its display label. A stored code becomes a constant through valueof, getType gives
 * the code back for storage, and getDesc loads the label text.
 */
package kd.epm.eb.common.ebcommon.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum InvRelaTypeEnum {

    INDirectRelaType("1", new MultiLangEnumBridge("等效持股(加法)", "InvRelaTypeEnum_0", "epm-eb-common")),

    DirectRelaType("2", new MultiLangEnumBridge("直接持股", "InvRelaTypeEnum_1", "epm-eb-common")),

    MultiRelaType("3", new MultiLangEnumBridge("等效持股(乘法)", "InvRelaTypeEnum_2", "epm-eb-common")),

    MinRelaType("4",new MultiLangEnumBridge("跨级联合持股","InvRelaTypeEnum_3","epm-eb-common")),

    SameLevelRelaType("5",new MultiLangEnumBridge("本级联合持股","InvRelaTypeEnum_4","epm-eb-common")),
            
    CustomRelaType1("6",new MultiLangEnumBridge("自定义持股类型C1","InvRelaTypeEnum_5","epm-eb-common")),
            
    CustomRelaType2("7",new MultiLangEnumBridge("自定义持股类型C2","InvRelaTypeEnum_6","epm-eb-common")),
            
    CustomRelaType3("8",new MultiLangEnumBridge("自定义持股类型C3","InvRelaTypeEnum_7","epm-eb-common"));

    /**
     * The code that valueof compares against with exact String equality.
     */
    private String type;
    private MultiLangEnumBridge bridge;

    InvRelaTypeEnum(String type, MultiLangEnumBridge bridge){
        this.type = type;
        this.bridge = bridge;
    }
    
    public String getType(){
        return type;
    }

    /**
     * Each case maps a code back to the constant that owns it, so the label returned is this
     * constant's own; for example, MultiRelaType ("3") loads the text under key InvRelaTypeEnum_2.
     */
    public String getDesc(){
        switch(type){
            case "1" : return INDirectRelaType.bridge.loadKDString();
            case "2" : return DirectRelaType.bridge.loadKDString();
            case "3" : return MultiRelaType.bridge.loadKDString();
            case "4" : return MinRelaType.bridge.loadKDString();
            case "5" : return SameLevelRelaType.bridge.loadKDString();
            case "6" : return CustomRelaType1.bridge.loadKDString();
            case "7" : return CustomRelaType2.bridge.loadKDString();
            case "8" : return CustomRelaType3.bridge.loadKDString();
        }
        return bridge.loadKDString();
    }

    /**
     * Scans values() in declaration order, and matching is case- and space-sensitive: "3" gives
     * MultiRelaType, while " 3" or "9" throws KDBizException with a localized message carrying the
     * code. A null code throws NullPointerException at type.equals.
     */
    public static InvRelaTypeEnum valueof(String type){
        for (InvRelaTypeEnum relaType : InvRelaTypeEnum.values()) {
        	if(type.equals(relaType.type)){ 
        		return relaType;
        	}
        }
        throw new KDBizException(ResManager.loadResFormat("不支持的投资类型:%1", "InvRelaTypeEnum_8", "epm-eb-common", new Object[]{type}));
    }
}
