/*
 * Lists the template catalog kinds, each pairing a one-character code with a multilingual display
 * name, and builds a query filter that keeps report template catalogs by excluding the other
 * kinds.
 */
package kd.epm.eb.common.ebcommon.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 模板分类类型枚举
 */
public enum TemplateCatalogTypeEnum {

    /**
     * Each constant gets a fresh bridge from its private factory, and its char code is the value
     * getTemplateCalcog compares against the catalogtype field.
     */
    TEMPLATECATALOG(getTEMPLATECATALOG(),     '0'),
    WPCATALOG(getWPCATALOG(),       '1'),
    INVCATALOG(getINVCATALOG(),    '2'),
    ADJCATALOG(getADJCATALOG(), '3');

    private char type;

    private MultiLangEnumBridge name;

    private static MultiLangEnumBridge getADJCATALOG() {
        return new MultiLangEnumBridge("调整抵销分录分类","TemplateCatalogTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getINVCATALOG() {
        return new MultiLangEnumBridge("权益抵销模板分类","TemplateCatalogTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getWPCATALOG() {
        return new MultiLangEnumBridge("工作底稿模板分类","TemplateCatalogTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getTEMPLATECATALOG() {
        return new MultiLangEnumBridge("报表模板分类","TemplateCatalogTypeEnum_0","epm-eb-common");
    }

    TemplateCatalogTypeEnum(MultiLangEnumBridge name, char type) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        // Resolves the localized text through the bridge on every call; nothing is cached in the
        // enum.
        return name.loadKDString();
    }

    public char getType() {
        return type;
    }

    /**
     * 报表模板分类过滤条件（排除其余分类类型，或根节点）
     */
    public static QFilter getTemplateCalcog() {
        // Excludes every code except TEMPLATECATALOG's, so with these constants the condition is
        // catalogtype not in ("1","2","3") or parent.id = 0. A row with code 0 passes, and so does
        // any root node whatever its code. A constant added later is excluded without changing
        // this method.
        return new QFilter("catalogtype","not in",Arrays.stream(values()).filter(p->p!=TEMPLATECATALOG)
                .map(p->p.getType()+"").collect(Collectors.toList())).or("parent.id","=", 0L);
    }

}
