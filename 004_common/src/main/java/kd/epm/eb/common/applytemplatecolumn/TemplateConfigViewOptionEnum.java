/*
 * Lists the three visibility levels of a configured template column: hidden (0), visible (1) and
 * editable (2), each with a localizable label. getEnumByValue turns a stored code string back into
 * a constant.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TemplateConfigViewOptionEnum {
    /**
     * 不可见
     */
    NoView(TemplateConfigViewOptionEnum.getNoView(), 0),
    /**
     * 可见
     */
    View(TemplateConfigViewOptionEnum.getView(), 1),
    /**
     * 可编辑
     */
    Edit(TemplateConfigViewOptionEnum.getEdit(), 2);



    /**
     * name
     */
    private MultiLangEnumBridge name;
    /**
     * value
     */
    private int value;

    /**
     * 构造
     *
     * @param name name
     * @param value value
     */
    TemplateConfigViewOptionEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * get name
     *
     * @return String
     */
    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * get value
     *
     * @return int
     */
    public int getValue() {
        return this.value;
    }


    /**
     * Compares the input with each code's decimal string, so "2" gives Edit. Unlike
     * TemplateConfigTypeEnum this enum has no sentinel: an unknown code such as "3" returns Java
     * null, so callers must null-check, and a null input throws NullPointerException.
     */
    public static TemplateConfigViewOptionEnum getEnumByValue(String value) {
        for (TemplateConfigViewOptionEnum se : TemplateConfigViewOptionEnum.values()) {
            if (value.equals(String.valueOf(se.getValue()))) {
                return se;
            }
        }
        return null;
    }




    private static MultiLangEnumBridge getNoView(){
        return new MultiLangEnumBridge("不可见", "TemplateConfigViewOptionEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getView(){
        return new MultiLangEnumBridge("可见", "TemplateConfigViewOptionEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getEdit(){
        return new MultiLangEnumBridge("可编辑", "TemplateConfigViewOptionEnum_3","epm-eb-common");
    }

}
