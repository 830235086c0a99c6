/*
 * Maps an import source kind to the base data keys used for it. Each constant carries a label
 * bridge, a base data key, an optional type key and a string index, and getEnumByIndex turns a
 * stored index back into a constant.
 */
package kd.epm.eb.common.enums;

import kd.bos.exception.KDBizException;

public enum AccountSystemInportTypeEnum {

    COST_ITEMS(new MultiLangEnumBridge("费用项目","AccountSystemInportTypeEnum_1","epm-eb-common"),"er_expenseitemedit",null,"1"),

    ACCOUNT_SUBJECTS(new MultiLangEnumBridge("会计科目","AccountSystemInportTypeEnum_2","epm-eb-common"), "bd_accountview","bd_accounttype","2");


    private  MultiLangEnumBridge bridge;
    private  String baseDataKey;
    /**
     * Null for COST_ITEMS, so callers reading getTypeBaseDataKey must handle a missing type key.
     */
    private  String typeBaseDataKey;

    private String index;

    AccountSystemInportTypeEnum(MultiLangEnumBridge bridge, String baseDataKey, String typeBaseDataKey, String index){
        this.bridge=bridge;
        this.baseDataKey=baseDataKey;
        this.typeBaseDataKey=typeBaseDataKey;
        this.index=index;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getBaseDataKey(){
        return this.baseDataKey;
    }

    public String getTypeBaseDataKey(){
        return this.typeBaseDataKey;
    }

    public String getIndex(){
        return this.index;
    }

    /**
     * Matches by exact string equality, so "2" gives ACCOUNT_SUBJECTS; a null or unknown index
     * raises KDBizException instead of returning null.
     */
    public static AccountSystemInportTypeEnum getEnumByIndex(String index){
        if (index==null){
            throw new KDBizException("error AccountSystemInportTypeEnum index");
        }
        for(AccountSystemInportTypeEnum typeEnum:AccountSystemInportTypeEnum.values()){
            if (index.equals(typeEnum.index)) {
                return typeEnum;
            }
        }
        throw new KDBizException("error AccountSystemInportTypeEnum index : "+index);
    }
}
