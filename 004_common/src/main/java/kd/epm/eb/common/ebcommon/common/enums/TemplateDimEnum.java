/*
 * Defines three template dimension kinds. Each constant holds a multi-language bridge that its own
 * private static factory builds, and getName turns that bridge into display text.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  TemplateDimEnum {
    /**
     * 视点维
     */
    View(getView()),
    /**
     * 页面维
     */
    Page(getPage()),
    /**
     * 行列维
     */
    Area(getArea());


    private MultiLangEnumBridge name;

    private static MultiLangEnumBridge getArea() {
        return new MultiLangEnumBridge("行列维", "TemplateDimEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getPage() {
        return new MultiLangEnumBridge("页面维", "TemplateDimEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getView() {
        return new MultiLangEnumBridge("视点维", "TemplateDimEnum_0","epm-eb-common");
    }

    /**
     * loadKDString runs on every call, because the enum stores only the bridge and never the
     * resolved string.
     */
    public String getName() {
        return name.loadKDString();
    }

    TemplateDimEnum(MultiLangEnumBridge name) {
        this.name = name;
    }
}
