/*
 * Classifies a dimension member entry as a plain member, a parameter or a function by string index
 * "1" to "3".
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DimMemberTypeEnum {

    MEMBER("1"),
    PARAM("2"),
    FUNCTION("3");

    private String index = null;

    DimMemberTypeEnum(String index){
        this.index = index;
    }

    public String getIndex(){
        return this.index;
    }

    /**
     * Requires a non-null index, since equals is invoked on it; an index outside "1" to "3" throws
     * a KDBizException naming it.
     */
    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String index){
        for(DimMemberTypeEnum dimMemberTypeEnum : DimMemberTypeEnum.values()){
            if(index.equals(dimMemberTypeEnum.getIndex())){
                return dimMemberTypeEnum;
            }
        }

        throw new KDBizException(ResManager.loadResFormat("错误的成员类型：%1","DimMemberTypeEnum_0","epm-eb-common",index));
    }
}
