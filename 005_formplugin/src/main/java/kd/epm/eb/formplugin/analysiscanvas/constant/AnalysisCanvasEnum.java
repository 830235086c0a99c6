/*
 * Each constant names the field keys of one dimension-member configuration grid in a canvas
 * settings form, together with a localized prompt asking the user to configure the members of a
 * named dimension. Three key sets recur: unsuffixed keys with entryentity and _select, keys ending
 * in 1 with entryentity1 and _select_1, and keys ending in 2 with entryentity2 and _select_2. The
 * view key varies independently of these sets, so every key for a grid should be read from one
 * constant rather than mixed across constants.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AnalysisCanvasEnum {

    slider("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_0", "epm-eb-formplugin")),
    chart("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_1", "epm-eb-formplugin")),
    /**
     * leftChart uses the unsuffixed grid keys with the left-axis view key dimension_view_left.
     * rightChart below pairs the 1-suffixed keys with dimension_view_right.
     */
    leftChart("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view_left", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置左轴维度页签%s的维度成员。", "AnalysisCanvasEnum_2", "epm-eb-formplugin")),
    rightChart("dimname1", "dimnumber1", "dimselect1", "dimmember1", "dimension_view_right", "dimmemberismulti1", "entryentity1", "_select_1",
            new MultiLangEnumBridge("请配置右轴维度页签%s的维度成员。", "AnalysisCanvasEnum_3", "epm-eb-formplugin")),
    /**
     * targetChart reuses the 1-suffixed keys of rightChart but takes the left view key.
     * compareChart is the only constant that uses the 2-suffixed set, together with the right view
     * key.
     */
    targetChart("dimname1", "dimnumber1", "dimselect1", "dimmember1", "dimension_view_left", "dimmemberismulti1", "entryentity1", "_select_1",
            new MultiLangEnumBridge("请配置目标维度页签%s的维度成员。", "AnalysisCanvasEnum_4", "epm-eb-formplugin")),
    compareChart("dimname2", "dimnumber2", "dimselect2", "dimmember2", "dimension_view_right", "dimmemberismulti2", "entryentity2", "_select_2",
            new MultiLangEnumBridge("请配置对比维度页签%s的维度成员。", "AnalysisCanvasEnum_5", "epm-eb-formplugin")),
    mainBiz("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view_main", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置主指标页签%s的维度成员。", "AnalysisCanvasEnum_6", "epm-eb-formplugin")),
    subBiz("dimname1", "dimnumber1", "dimselect1", "dimmember1", "dimension_view_sub", "dimmemberismulti1", "entryentity1", "_select_1",
            new MultiLangEnumBridge("请配置副指标页签%s的维度成员。", "AnalysisCanvasEnum_7", "epm-eb-formplugin")),
    list("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_8", "epm-eb-formplugin")),
    /**
     * List column dimensions read from tab-prefixed name, number, member and entry keys, yet keep
     * the plain dimselect and _select keys. The multi-select key is empty, so getDimMultiple
     * returns an empty string for this constant.
     */
    listCol("tabdimname", "tabdimnumber", "dimselect", "tabdimmember", "dimension_view", "", "tabentryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_9", "epm-eb-formplugin")),

    /**
     * table shares the prompt key AnalysisCanvasEnum_8 with list, so both show the same localized
     * text. map and split likewise share AnalysisCanvasEnum_12.
     */
    table("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_8", "epm-eb-formplugin")),
    report("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_10", "epm-eb-formplugin")),
    dupont("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_11", "epm-eb-formplugin")),
    map("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_12", "epm-eb-formplugin")),
    split("dimname", "dimnumber", "dimselect", "dimmember", "dimension_view", "dimmemberismulti", "entryentity", "_select",
            new MultiLangEnumBridge("请配置%s的维度成员。", "AnalysisCanvasEnum_12", "epm-eb-formplugin"))
    ;

    private final String dimName;
    private final String dimNumber;

    private final String dimSelect;

    private final String dimMember;

    private final String dimView;

    private final String dimMultiple;

    private final String entity;

    /**
     * The three suffix values used here equal POSTFIX_SELECT, POSTFIX_SELECT_1 and
     * POSTFIX_SELECT_2 in AnalysisCanvasPluginConstants. The literals are repeated rather than
     * referenced, so a change must be made in both places.
     */
    private final String postfix;

    private final MultiLangEnumBridge bridge;

    AnalysisCanvasEnum(String dimName, String dimNumber, String dimSelect, String dimMember, String dimView, String dimMultiple, String entity, String postfix, MultiLangEnumBridge bridge) {
        this.dimName = dimName;
        this.dimNumber = dimNumber;
        this.dimSelect = dimSelect;
        this.dimMember = dimMember;
        this.dimView = dimView;
        this.dimMultiple = dimMultiple;
        this.entity = entity;
        this.postfix = postfix;
        this.bridge = bridge;
    }

    public String getDimName() {
        return dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimSelect() {
        return dimSelect;
    }

    public String getDimMember() {
        return dimMember;
    }

    public String getDimView() {
        return dimView;
    }

    public String getDimMultiple() {
        return dimMultiple;
    }

    public String getEntity() {
        return entity;
    }

    public String getPostfix() {
        return postfix;
    }

    /**
     * Returns the loaded localized prompt text rather than the bridge object. The %s placeholder
     * is left unfilled at this point.
     */
    public String getBridge() {
        return bridge.loadKDString();
    }
}
