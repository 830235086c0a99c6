/*
 * Codes for how a member was created, each pairing a localized label with a string index. Three
 * lookups use them: index string to constant, int index to label, and label back to index. The
 * index values follow no declaration order and skip 6, so ordinal() cannot stand in for them.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberSourceEnum {
    ADD(new MultiLangEnumBridge("新增", "MemberSourceEnum_0", "epm-eb-common"), "0"),
    PRESET(new MultiLangEnumBridge("预置", "MemberSourceEnum_1", "epm-eb-common"), "1"),
    SYSTEM_IMPORT(new MultiLangEnumBridge("系统引入", "MemberSourceEnum_2", "epm-eb-common"), "2"),
    FILE_IMPORT(new MultiLangEnumBridge("文件导入", "MemberSourceEnum_10", "epm-eb-common"), "3"),
    ENTITY_ADD(new MultiLangEnumBridge("组织新增", "MemberSourceEnum_9", "epm-eb-common"), "9"),
    ANALYZE_VIEW(new MultiLangEnumBridge("分析视图", "MemberSourceEnum_11", "epm-eb-common"), "5"),
    TEMPLATE_PASTE(new MultiLangEnumBridge("模板粘贴新增", "MemberSourceEnum_12", "epm-eb-common"), "4"),
    API_ADD(new MultiLangEnumBridge("API.ADD", "",""), "8"),
    COSMIC_INVISIBLE(new MultiLangEnumBridge("虚成员，用于存储上级非明细数据", "MemberSourceEnum_13", "epm-eb-common"), "7");


    private MultiLangEnumBridge bridge;

    private String index;

    MemberSourceEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns null rather than throwing when no index matches, including for a null argument,
     * since each comparison is getIndex().equals(index).
     */
    public static MemberSourceEnum getByIndex(String index){
        for (MemberSourceEnum e : MemberSourceEnum.values()) {
            if (e.getIndex().equals(index)){
                return e;
            }
        }
        return null;
    }


    /**
     * Converts the int with String.valueOf before comparing. For example, 4 becomes "4" and
     * returns TEMPLATE_PASTE's label, while 6 throws.
     */
    public static String getNameByIndex(int index){
        for (MemberSourceEnum e : MemberSourceEnum.values()) {
            if (e.getIndex().equals(String.valueOf(index))){
                return e.getName();
            }
        }
        throw new RuntimeException("MemberSourceEnum error index:"+index);
    }

    /**
     * Compares against getName(), the label loaded through the bridge on each call, so the
     * argument must be that exact text or a RuntimeException follows.
     */
    public static String getIndexByName(String name){
        for (MemberSourceEnum e : MemberSourceEnum.values()) {
            if (e.getName().equals(name)){
                return e.getIndex();
            }
        }
        throw new RuntimeException("MemberSourceEnum error name:"+name);
    }


}
