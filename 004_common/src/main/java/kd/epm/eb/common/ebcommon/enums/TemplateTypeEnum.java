/*
 * Defines the template kinds, each with an integer code and a multilingual name, looks a kind up
 * by its code, and lists the codes of the two workpaper kinds as strings.
 */
package kd.epm.eb.common.ebcommon.enums;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 模板类型
 */
public enum TemplateTypeEnum {

    FIX(getFIX(),                   0),
    DYNA(getDYNA(),                 1),
    MSN(getMSN(),                   2),
    OTHERWP(getOTHERWP(),   3);

    private int type;

    private MultiLangEnumBridge name;

    private static MultiLangEnumBridge getOTHERWP() {
         return new MultiLangEnumBridge("其余工作底稿模板","TemplateTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getMSN() {
         return new MultiLangEnumBridge("合并工作底稿模板","TemplateTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getDYNA() {
         return new MultiLangEnumBridge("动态模板","TemplateTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getFIX() {
         return new MultiLangEnumBridge("固定模板","TemplateTypeEnum_0","epm-eb-common");
    }

    TemplateTypeEnum(MultiLangEnumBridge name, int type) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getType() {
        return type;
    }

    /**
     * Scans all four constants in order. An unmatched code such as 4 throws a RuntimeException
     * instead of returning null. This overloads the name-based valueOf that Java generates.
     */
    public static TemplateTypeEnum valueOf(int type) {
        for (TemplateTypeEnum t : TemplateTypeEnum.values())
            if (t.getType() == type)
                return t;
        throw new RuntimeException("not found TemplateTypeEnum :" + type);
    }

    /**
     * 获取工作底稿模板的所有类型
     */
    public static List<String> getWPTypes() {
        // Returns a new list ["2", "3"] on each call, with the codes turned into strings, so a
        // caller may change it without affecting other callers.
        return Lists.newArrayList(MSN.type+"",OTHERWP.type+"");
    }

}
