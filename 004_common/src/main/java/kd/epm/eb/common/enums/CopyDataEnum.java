/*
 * Lists the states of a data copy job (success, failed, cancelled, executing), each with a
 * localized name and a numeric string index from 1 to 4.
 */
package kd.epm.eb.common.enums;

public enum CopyDataEnum {
    SUCCESS(getSUCCESS(), "1"),
    FAILED(getFAILED(), "2"),
    CANCEL(getCANCEL(), "3"),
    EXECUTING(getEXECUTING(), "4");

    private MultiLangEnumBridge name;
    private String index;

    CopyDataEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getSUCCESS(){
        return new MultiLangEnumBridge("成功","CopyDataEnum_0","epm-eb-common");
    }
    private static MultiLangEnumBridge getFAILED(){
        return new MultiLangEnumBridge("失败","CopyDataEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getCANCEL(){
        return new MultiLangEnumBridge("取消","CopyDataEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getEXECUTING(){
        return new MultiLangEnumBridge("执行中","CopyDataEnum_3","epm-eb-common");
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Adds an int lookup next to the built-in valueOf(String): the int is turned into a string and
     * compared with each index, so 3 gives CANCEL and 0 or 5 give null.
     */
    public static CopyDataEnum valueOf(int index) {
        for (CopyDataEnum e : CopyDataEnum.values()) {
            if (e.getIndex().equals(String.valueOf(index))) {
                return e;
            }
        }
        return null;
    }
}
