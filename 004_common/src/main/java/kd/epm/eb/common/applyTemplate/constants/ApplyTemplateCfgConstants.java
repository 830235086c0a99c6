/*
 * Collects the string identifiers of the apply-template configuration page, grouped as left,
 * middle and right parts of the page: the page key, buttons, tabs, entry entities, checkboxes,
 * folding panels, cache keys and the form keys of the related configuration tables. Most constants
 * are literals. The two checkbox prefixes and the business-plan entry column prefix are built by
 * appending "_" to a panel or entry key, so renaming that base key also changes every key derived
 * from it. Enums in this package read from here; for example, FormTypeEnum takes its tab keys and
 * DimUseTypeEnum its panel keys.
 */
package kd.epm.eb.common.applyTemplate.constants;

/**
 * Holds only public static final String fields and no state, so it is used purely through static
 * access. The derived prefixes produce keys such as "entryentity_businessplan_" plus "status",
 * which is exactly the column key BussPlanEntryPresetFieldsEnum.STATUS stores, and
 * "flexpanel_statistics_" followed by a suffix for a statistics dimension checkbox.
 */
public class ApplyTemplateCfgConstants {

    /**
     * 页面标识
     */
    public static final String PAGE_KEY = "eb_applytemplatecfg";

    /**
     * 按钮标识：保存
     */
    public static final String BTN_SAVE = "btn_save";

    /**
     * 按钮标识：退出
     */
    public static final String BTN_EXIT = "btn_exit";


    /*
        左侧
     */
    /**
     * 标签页：行列配置
     */
    public static final String TAB_ROWCOLCFG = "tab_rowcolcfg";
    /**
     * 标签页：关联业务计划
     */
    public static final String TAB_BUSINESSPLAN = "tab_businessplan";
    /**
     * 标签页：申报单据
     */
    public static final String TAB_APPLYBILL = "tab_applybill";
    /**
     * 分录标识：申报单据
     */
    public static final String ENTRYENTITY_APPLY = "entryentity_apply";
    /**
     * 标签页：汇总单据
     */
    public static final String TAB_COLLECTBILL = "tab_collectbill";
    /**
     * 分录标识：汇总单据
     */
    public static final String ENTRYENTITY_COLLECT = "entryentity_collect";
    /**
     * 标签页：审批单据
     */
    public static final String TAB_APPROVEBILL = "tab_approvebill";
    /**
     * 分录标识：审批单据
     */
    public static final String ENTRYENTITY_APPROVE = "entryentity_approve";
    /**
     * 标签页：分解单据
     */
    public static final String TAB_SPLITBILL = "tab_splitbill";
    /**
     * 分录标识：分解单据
     */
    public static final String ENTRYENTITY_SPLIT = "entryentity_split";

    /**
     * 复选框标识：叶子节点审计迹线成员
     */
    public static final String LEAF_AUDITTRAIL = "leaf_audittrail";

    /**
     * 复选框标识：非明细节点审计迹线成员
     */
    public static final String NON_LEAF_AUDITTRAIL= "non_leaf_audittrail";


    /**
     * 复选框标识：拆分占比审计迹线成员
     */
    public static final String SPLIT_PROPORTION_AUDITTRAIL= "split_audittrail";

    /**
     * 标签标识：审计迹线成员
     */
    public static final String LABEL_AUDITTRAIL_VALUE="label_audittrail_value";

    /**
     * 隐藏字段：审计迹线成员id标识
     */
    public static final String CURRENT_COL_AUDITTRAIL_MEM_ID = "audittrailid";


    /*
        中间
     */

    /**
     * 分项统计维度折叠面板
     */
    public static final String FLEXPANEL_STATISTICS = "flexpanel_statistics";
    /**
     * 分项统计维度标签拼接复选框标识
     */
    public static final String STATISTICS_PANEL_DIM_CHECKBOX_PREFIX = FLEXPANEL_STATISTICS+"_";

    /**
     * 关联业务维度折叠面板
     */
    public static final String FLEXPANEL_BUSINESSPLAN = "flexpanel_businessplan";

    /**
     * 复选框标识前缀：维度标签-面板-关联维度机成员
     */
    public static final String BUSINESS_PANEL_DIM_CHECKBOX_PREFIX = FLEXPANEL_BUSINESSPLAN+"_";


    /**
     * 分录标识：关联业务维度
     */
    public static final String ENTRYENTITY_BUSINESSPLAN = "entryentity_businessplan";
    /**
     * 分录标识前缀：关联业务维度-单据类型（$以后标识多维度所在分录列的后缀）
     */
    public static final String BUSINESS_ENTRY_COL_PREFIX = ENTRYENTITY_BUSINESSPLAN+"_";
    /**
     * 选择单据类型下拉框标识
     */
    public static final String TAB_BILLTYPE = "tab_billtype";
    /**
     * 按钮标识：添加
     */
    public static final String BTN_ADDROW = "btn_addrow";
    /**
     * 按钮标识：删除
     */
    public static final String BTN_DELROW = "btn_delrow";
    /**
     * 按钮标识：导入
     */
    public static final String BTN_IMPORT = "btn_import";
    /**
     * 按钮标识：导出
     */
    public static final String BTN_EXPORT = "btn_export";
    /**
     * 按钮标识：启用
     */
    public static final String BTN_ENABLE = "btn_enable";
    /**
     * 按钮标识：停用
     */
    public static final String BTN_DISABLE = "btn_disable";
    /**
     * 缓存标识:面板列枚举列表
     */
    public static final String CACHE_COLUMN_LIST_KEY = "cache_column_list_key";

    /**
     * 缓存标识:维度
     */
    public static final String CACHE_DIM_CFG_KEY = "cache_dim_cfg_key";

    /**
     * 缓存标识:列
     */
    public static final String CACHE_COL_CFG_KEY = "cache_col_cfg_key";

    /**
     * 缓存标识:表
     */
    public static final String CACHE_TABLE_CFG_KEY = "cache_table_cfg_key";

    /**
     * 表单标识：申报模版行列配置表
     */
    public static final String EB_APPLYTEMPLATE_TABLECFG = "eb_applytemplate_tablecfg";

    /**
     * 表单标识：申报模板维度配置表
     */
    public static final String EB_APPLYTEMPLATE_DIMCFG = "eb_applytemplate_dimcfg";

    /**
     * 表单标识：申报模板列配置表
     */
    public static final String EB_APPLYTEMPLATE_COLCFG = "eb_applytemplate_colcfg";

    /**
     * 表单标识：申报模板行列配置导入
     */
    public static final String EB_APPTEMPLATE_CFGIMPORT = "eb_apptemplate_cfgimport";
    /*
        右侧
     */

    /**
     * 右侧-审计迹线
     */
    public static final String AUDITPANEL="audittrailpanel";
    public static final String AUDITTRAILPANEL="auditpanel";
    public static final String CURRENTAUDITTRAILPANEL="currentaudittrailpanel";



}
