/*
 * Defines the two kinds of dimension group, number ("1") and formula ("2"). Each has a localized
 * display name that a private factory creates while the constants initialize, and
 * getDimGroupEnumByIndex turns a stored index back into a constant.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DimGroupTypeEnum {

    NUMBER(getNumber(),"1"),
    FORMULA(getFormula(),"2");

    private MultiLangEnumBridge name;
    private String index;

    DimGroupTypeEnum(MultiLangEnumBridge name, String index){
        this.name = name;
        this.index = index;
    }

    /**
     * Loads the text from the bridge on each call.
     */
    public String getName(){
        return this.name.loadKDString();
    }

    public String getIndex(){
        return this.index;
    }

    private static MultiLangEnumBridge getNumber(){
        return new MultiLangEnumBridge("数值", "DimGroupTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFormula(){
        return new MultiLangEnumBridge("公式", "DimGroupTypeEnum_2", "epm-eb-common");
    }

    /**
     * The argument is the receiver of equals, so it must be non-null. An unmatched index like "3"
     * throws a KDBizException that carries the index in its message.
     */
    public static DimGroupTypeEnum getDimGroupEnumByIndex(String index){
        for(DimGroupTypeEnum dimGroupTypeEnum : DimGroupTypeEnum.values()){
            if(index.equals(dimGroupTypeEnum.getIndex())){
                return dimGroupTypeEnum;
            }
        }

        throw new KDBizException(ResManager.loadResFormat("错误的维度组合类型：%1","DimGroupTypeEnum_0","epm-eb-common",index));
    }

}
