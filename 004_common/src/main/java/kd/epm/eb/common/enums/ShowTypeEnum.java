/*
 * Enumerates display modes (code, name, code plus name, all), each with a string value and a
 * localizable name resolved on read, plus a lookup that never returns null.
 */
package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    //编码、名称、编码名称、所有
    NUMBER("1",getNumberStr()),
    NAME("2",getNameStr()),
    NUMNAME("3",getNumNameStr()),
    ALL("4",getAllStr()),;

    private String           value;
    private MultiLangEnumBridge name;

    ShowTypeEnum(String value, MultiLangEnumBridge name){
        this.name = name;
        this.value = value;
    }
    private static MultiLangEnumBridge getNumberStr(){
        return new MultiLangEnumBridge("编码", "ShowTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNameStr(){
        return new MultiLangEnumBridge("名称", "ShowTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNumNameStr(){
        return new MultiLangEnumBridge("编码名称", "ShowTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAllStr(){
        return new MultiLangEnumBridge("所有", "ShowTypeEnum_6", "epm-eb-common");
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * An unknown or null showType falls back to NUMBER instead of null: "3" gives NUMNAME, and "9"
     * gives NUMBER.
     */
    public static ShowTypeEnum getShowTypeByValue(String showType){
        for(ShowTypeEnum typeEnum : ShowTypeEnum.values()){
            if(typeEnum.value.equals(showType)){
                return typeEnum;
            }
        }
        return NUMBER;//默认
    }
}
