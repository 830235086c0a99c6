/*
 * Distinguishes number and rate data formats by string index "1" or "2", each paired with a fixed
 * key string that getReferDigitKey returns.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DataFormatTypeEnum {


    NUMBER("1","digit_number"),
    RATE("2","digit_rate");

    private String index = null;
    private String referDigitKey = null;

    DataFormatTypeEnum(String index, String referDigitKey){
        this.index = index;
        this.referDigitKey = referDigitKey;
    }

    public String getIndex(){
        return this.index;
    }

    public String getReferDigitKey(){
        return this.referDigitKey;
    }

    /**
     * Calls equals on each constant's index, so a null argument matches nothing. Like any unknown
     * index such as "3", it raises a KDBizException whose localized message is formatted with the
     * offending index.
     */
    public static DataFormatTypeEnum getDataFormatTypeEnumByIndex(String index){
        for(DataFormatTypeEnum dataFormatTypeEnum : DataFormatTypeEnum.values()){
            if(dataFormatTypeEnum.getIndex().equals(index)){
                return dataFormatTypeEnum;
            }
        }

        throw new KDBizException(ResManager.loadResFormat("错误的数据类型: %1","DataFormatTypeEnum_0","epm-eb-common",index));
    }
}
