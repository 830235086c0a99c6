/*
 * Lists the four form kinds a template configuration can belong to, each pairing a localizable
 * display name with a fixed integer code from 0 to 3. Each constant gets its name from a private
 * static factory that builds a MultiLangEnumBridge from default Chinese text, a resource key and
 * the project name. getName asks that bridge for the text on every call rather than storing a
 * String.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TemplateConfigFormEnum {
    /**
     * 申报单
     */
    Apply(TemplateConfigFormEnum.getApply(), 0),
    /**
     * 审核单
     */
    Audit(TemplateConfigFormEnum.getAudit(), 1),
    /**
     * 分解单
     */
    Decompose(TemplateConfigFormEnum.getDecompose(), 2),
    /**
     * 汇总单
     */
    Summary(TemplateConfigFormEnum.getSummary(), 3);




    /**
     * name
     */
    private final MultiLangEnumBridge name;
    /**
     * value
     */
    private final int value;

    /**
     * 构造
     *
     * @param name name
     * @param value value
     */
    TemplateConfigFormEnum(MultiLangEnumBridge name, int value) {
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
     * Static methods supply the bridges, not static fields, because enum constants are built
     * before any other static field of the enum is initialized.
     */
    private static MultiLangEnumBridge getApply(){
        return new MultiLangEnumBridge("申报单", "TemplateConfigFormEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getAudit(){
        return new MultiLangEnumBridge("审核单", "TemplateConfigFormEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getDecompose(){
        return new MultiLangEnumBridge("分解单", "TemplateConfigFormEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getSummary(){
        return new MultiLangEnumBridge("数据汇总单", "TemplateConfigFormEnum_4","epm-eb-common");
    }

}
