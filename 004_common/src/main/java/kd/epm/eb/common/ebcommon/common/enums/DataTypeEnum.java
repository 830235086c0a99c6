/*
 * Data types for values, each with a localized name, a string index from "0" to "6" and that same
 * index parsed to an int code. Two lookups map an index string to a constant:
 * getDataTypeEnumByIndex falls back to TXT, while valueOfBy throws.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  DataTypeEnum {
    DEFAULT(getDEFAULT(), "0")//默认
    ,CURRENCY(getCURRENCY(), "1")//货币
    ,UNCURRENCY(getUNCURRENCY(), "2")//数值
    ,TXT(getTXT(), "3")//文本
    ,DATETP(getDATETP(), "4")//日期
    ,PROPORTION(getPROPORTION(), "5")//比例
    ,ENUMTP(getENUMTP(), "6")//枚举
    ;

    public final MultiLangEnumBridge name;
    public final String index;
    /**
     * Set only by the constructor, so it always equals Integer.parseInt(index).
     */
    private int code;

    private static MultiLangEnumBridge getENUMTP() {
        return new MultiLangEnumBridge("枚举","DataTypeEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getPROPORTION() {
        return new MultiLangEnumBridge("比例","DataTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getDATETP() {
        return new MultiLangEnumBridge("日期","DataTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getTXT() {
        return new MultiLangEnumBridge("文本","DataTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getUNCURRENCY() {
        return new MultiLangEnumBridge("数值","DataTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getCURRENCY() {
        return new MultiLangEnumBridge("货币","DataTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getDEFAULT() {
        return new MultiLangEnumBridge("默认","DataTypeEnum_0","epm-eb-common");
    }

    public String getIndex() {
        return this.index;
    }

    DataTypeEnum(MultiLangEnumBridge name, String index){
        this.name =name;
        this.index = index;
        // Parsed once at construction; every shown index is numeric, and a non-numeric one would
        // make enum initialization fail.
        this.code = Integer.parseInt(index);
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the same string as getIndex.
     */
    public final String getOIndex(){
        return this.index;
    }

    public int getCode() {
        return code;
    }

    /**
     * Compares numerically, so "05" resolves to PROPORTION, while null, non-numeric text or an
     * unmatched number such as "9" all yield TXT.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String index){
        int indexInt;
        try {
            indexInt = Integer.parseInt(index);
        }catch (Exception e){
            return DataTypeEnum.TXT;
        }
        for(DataTypeEnum dt:DataTypeEnum.values()){
            if(dt.getCode() == indexInt)
                return dt;
        }
        return DataTypeEnum.TXT;
    }

    public static DataTypeEnum valueOfBy(String index){
        // Unlike the lenient lookup, a non-numeric index lets NumberFormatException propagate, and
        // an unmatched number such as "9" ends in KDBizException.
        int idx = Integer.parseInt(index);
        for(DataTypeEnum dt:DataTypeEnum.values()){
            if(dt.getCode() == idx)
                return dt;
        }
        throw new KDBizException(String.format("not fount dataType %s", index));
    }
}
