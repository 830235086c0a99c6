/*
 * Names the keys shared by the task execution pages: task progress codes, cache and callback ids,
 * form and table names, control keys, and default member numbers. As an interface it has no code,
 * and each field is implicitly public static final whether or not the modifiers are written. Every
 * value is a String, including the progress codes and the two colour texts, so comparisons are by
 * text. Some values are spelled as they stand, for example "attachement" and "attchement", and
 * they must be used exactly as written to match.
 */
package kd.epm.eb.common.constant;

public interface BgTaskExecuteConstant {

    //任务进度
    public static final String uncomplete = "1";
    /**
     * The progress codes are one-character strings with gaps between them: "1", "3", "5", "6",
     * "8", and "9" for all. A progress value is matched against these as text.
     */
    public static final String underway = "3";
    public static final String complete = "5";
    public static final String overdueing = "6";
    public static final String overdue = "8";
    public static final String all = "9";
    /**
     * 缓存key前缀
    **/
    String tasktree="tasktree";
    /**
     * This is the key of the description tab.
     */
    public static final String DESCRIPTION_TAB ="descriptiontab";

    /**
     * This is the cache key of the task tree, separate from the prefix "tasktree" declared just
     * above.
     */
    String TreeCache_KEY= "TaskTreeCache";
    String TaskProcessForm="eb_taskprocess";
    String TaskListForm="eb_tasklist";
    String TaskForm="eb_task";
    String TaskTable="t_eb_task";
    String PreTaskTable="t_eb_taskrely";
    /**
     * This key stores filter state in the cache.
     */
    String filterCache="filterCache";
    /**
     * This is the member number selected by default for the period.
     */
    String defaultPeriodNum="M_M01";//默认选择月份1月
    /**
     * This is the currency member number used by default.
     */
    String defaultCurrencyNum="EC"; //默认币种
    /**
     * basedata 中基础数据
     */
    String defaultScenario="NoScenario";    //默认情景

    /**
     * 当前进程
     */
    String CURRENT_TASKP = "current_taskp";
    /**
     * 当前组织
     */
    String CURRENT_ORG = "current_org";
    /**
     * 当前任务
     */
    String CURRENT_TASK = "current_task";
    /**
     * 当前报表
     */
    String CURRENT_RPT = "current_rpt";

    /**
     * 当前版本ID
     */
    String CURRENT_VERSION_ID="current_version_id";
    /**
     * 当前报表类型
     */
    String CURRENT_RPT_TYPE = "current_rpt_type";
    /**
     * 左侧树节点id
     */
    String CURRENT_NODE_ID = "current_node_id";
    /**
     * 当前进程id
     */
    String CURRENT_PROCESSID = "current_processid";
    /**
     * 当前进程类型，阶段1，阶段2，终报
     */
    String CURRENT_PROCESSTYPE = "current_processtype";
    /**
     * 组织追加查询条件，比如是数据过滤的查询方案id
     */
    String EXTRA_FILTERS="extraFilters";
    /**
     * 上次查询的数据
     */
    String LASTSELECT = "lastselect_";

    /**
     * 任务数
     */
    String TASKNUMS = "tasknums";
    /**
     * 报表数
     */
    String REPORTNUMS = "reportnums";

    /**
     * 树节点点击事件 的回调ID
     */
    String treeNodeClickCallback = "treeNodeClickCallback";

    /**
     * 关闭页签 的回调ID
     */
    String btncloseCallback = "btncloseCallback";
    /**
     * 保存tip  的回调ID
     */
    String saveTipCallBack = "saveTipCallback";
    /**
     * 已提交任务数
     */
    String SUBMITTEDNUM = "submittednum";
    /**
     * 未提交任务数
     */
    String NOTSUBMITTEDNUM = "notsubmittednum";
    /**
     * 全部任务数
     */
    String ALLNUM = "allnum";
    /**
     * 即将超时任务数
     */
    String OVERDUEINGNUM = "overdueingnum";
    /**
     * 超时任务数
     */
    String OVERDUENUM = "overduenum";
    /**
     * 已提交标签页
     */
    String SUBMITTEDPANEL = "submittedpanel";
    /**
     * 未提交标签页
     */
    String NOTSUBMITTEDPANEL = "notsubmittedpanel";
    /**
     * 全部标签页
     */
    String ALLPANEL = "allpanel";
    /**
     * 即将超时标签页
     */
    String OVERDUEINGPANEL = "overdueingpanel";
    /**
     * 超时标签页
     */
    String OVERDUEPANEL = "overduepanel";
    /**
     * 关闭模型切换, 模型进行切换，右侧的树列表也需要进行Reload
     */
    String MODELSWITCH = "modelswitch";
    /**
     * 右侧树面板切换Rpt，让工作台切换到Rpt页签
     */
    String TREEPANELSWITCHRPT = "treepanelswitchrpt";
    /**
     * 右侧树面板切换
     */
    String TREEPANELSWITCH = "treepanelswitch";
    /**
     * 锁定图标
     */
    String LOCKICON = "lockicon";
    /**
     * 解锁图标
     */
    String UNLOCKICON = "unlockicon";
    /**
     * 执行中的任务进程ID
     */
    String TASKPROCESSIDS = "taskprocessids";

    /**
     * 当前任务报表模板的类型：1-简单模式、3高级模式、4 网报模式
     */
    String CURRENT_RPT_TEMPLATE_TYPE = "CURRENT_RPT_TEMPLATE_TYPE";
    /**
     * 当前的报表id（bgtask_rpt.id）
     */
    String CURRENT_REPORT_ID = "current_report_id";


    /**
     * 报表模板(模型)-From参数，用于区分高级模式和简单模式
     */
    String TEMPLATE_MODEL = "TemplateModel";

    /**
     * 报表模板信息
     */
    String BGTEMPLATE_INFO = "bgtemplate_info";

    /**
     * 高级模式使用的缓存的值
     */
    String CACHE_VARBASE = "varbaseforeb";

    /**
     * 高级模式使用的替换维度缓存的值
     */
    String CACHE_DIMMAP = "replaceDimMap";

    /**
     * 子任务ID
     */
    String SUBTASKID = "subtaskid";

    /**
     * This key marks whether the report is opened read-only.
     */
    String ISREADONLY = "isreadonly";

    /**
     * 当前报表状态 21-未填报；22-已填报；23-填报中
     */
    String CURRENT_REPORT_STATUS = "current_report_status";

    /**
     * 进入维度页面的组织(补录维度的后缓存)
     */
    String TMPL_PAGEVIEW_ORGS = "tmplPageviewOrgs";

    /**
     * The "_inlist" variants are separate keys from EXAMINE_CHECK and EXAMINE_REPORT below, so the
     * two sets do not overwrite each other.
     */
    String EXAMINE_CHECK_INLIST = "examinecheck_inlist";
    String EXAMINE_REPORT_INLIST = "examinereport_inlist";

    String EXAMINE_CHECK ="examine_check";
    String EXAMINE_REPORT ="examine_report";
    String EXAMINE_REMARK ="examine_remark";

    /**
     * This is the currency conversion key.
     */
    String CURRENCY_CONVERT ="currency_convert";

    String DIM_FORM_CLOSE = "DIM_FORM_CLOSE";//维度维护表单关闭, 用于跳转预算组织页签使用
    /**
     * 灰色
     */
    String darkForeColor = "#999999";
    /**
     * 蓝色
     */
    String blueForeColor = "#5e80eb";


    /* GlobalParam 全局参数区 */

    // 组织部分
    String ENTRYENTITY_ORGLIST = "entryentity";

    /**
     * "flexpanelap2" is a prefix of "flexpanelap21". These panel keys therefore have to be matched
     * with equals and not with startsWith, or the task list would also match the report list.
     */
    String FLEXPANEL_REPORTLIST = "flexpanelap21";
    String FLEXPANEL_TASKLIST = "flexpanelap2";
    String FLEXPANEL_ORGLIST = "flexpanelap1";

    /**
     * This is the panel that holds the reports.
     */
    String FLEXPANEL_RPT = "multrptpanel";

    /**
     * This is the float menu key used to hide or show page dimensions.
     */
    String FLOATMENU_HIDESHOWPAGEDIMS = "floatmenuap";

    // 工具栏Toolbar
    String TOOLBAR_RPT = "toolbaraprpt";

    String TOOLBAR_TASK = "toolbaraptask1";
    String TOOLBAR_TEMPLATE = "toolbaraptemplate";

    String NAMEOFTASK = "nameoftask";

    String TASKORG = "taskorg";

    String TASKTAB_MANAGER_CACHEKEY = "TASKTAB_MANAGER_CACHEKEY"; // 在ListShowParameter 中储存任务页签模型的Key

    /**
     * The key and its value are the same upper-case text.
     */
    String CHECK_PRETASK_RESULT = "CHECK_PRETASK_RESULT"; // 不允许超越前置依赖任务录入

    /**
     * These two keys record whether the user has root permission and which orgs lack permission.
     */
    String IS_HAS_ROOTPERM = "isHasRootPerm";
    String NOPERM_ORGS = "noPermOrgs";


    /**
     * 导入/导出按钮标识
     */
    String BTN_IMPORT = "btn_import";
    /**
     * This is the export button, paired with BTN_IMPORT above.
     */
    String BTN_EXPORT = "btn_export";


    /**
     * 删除附件和删除单元格附件的标识
     */
    String CALLBACK_DELETE_CELL_ATTACHEMENT = "callback_delete_cell_attachement";
    /**
     * The report-level key differs from the cell-level key only by "cell_", and both are spelled
     * "attachement".
     */
    String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement";
    /**
     * This is a context menu item id in mixed case, so the comparison has to keep that case.
     */
    String CONTEXTMENUITEMS_DEL_CELLATTACHEMENT = "ContextMenuItems_Del_CellAttachement";

    /**
     * 上传报表附件和单元格附件的标识
     */
    String CALLBACK_UPLOAD_ATTCHEMENT = "callback_upload_attchement";
    /**
     * The value is spelled "attchement", as in CALLBACK_UPLOAD_ATTCHEMENT, which differs from the
     * delete keys, so each key must be copied exactly.
     */
    String CALLBACK_UPLOAD_CELL_ATTCHEMENT = "callback_upload_cell_attchement";

    /**
     * 批量删除附件标识
     */
    String CONTEXTMENUITEMS_DEL_CELLATTACHEMENT_RANGE = "ContextMenuItems_Del_CellAttachement_Range";

    /**
     * 浮动维面板
     */
    String CALLBACK_FLOAT_PAGEDIM = "callback_float_pagedim";

    /**
     * 附件按钮
     */
    String BTN_ATTACHEMENT = "btn_attachement";
    /**
     * 附件标识
     */
    String ATTACHEMENTICON = "attachementicon";
    /**
     * 是否有附件面板，用于附件更新后回调处理标识
     */
    String HASATTACHEMENTPANEL = "hasattachementpanel";
    /**
     * 是否有附件标识
     */
    String HASATTACHEMENTICON = "hasattachementicon";
    /**
     * 删除所有附件时候更新图标
     */
    String NOATTACHEMENTPANEL = "noattachementpanel";

    /**
     * This is the key "source".
     */
    String SOURCE = "source";

    /**
     * 导出/下载按钮
     */
    String BTN_EXPORTDOWNLOADLIST = "btn_exportdownloadlist";
    /**
     * This is a second export/download button id, differing only by the "_1" suffix.
     */
    String BTN_EXPORTDOWNLOADLIST_1 = "btn_exportdownloadlist_1";

    /**
     * 显示隐藏辅助维度
     */
    String BTN_SHOWHIDEDETAIL = "showhidedetail";

    /**
     * 预算表辅助维度页签
     */
    String BTN_BTN_PAGEDIM_FLOAT = "btn_pagedim_float";

    /**
     * 表示是否需要校验指标为空值
     */
    String NEEDCHECKMETRICNOTNULL = "needCheckMetricNotNull";

    /**
     * 预算任务转移标签，暂存及执行标志key
     */
    String LAB_TASKTRANSFER = "lab_tasktransfer";

    /**
     * 当前审批单据ID
     */
    String CURRENT_APPROVE_BILL = "currentApproveBillId";

    /**
     * This is the parameter key of the task approval bill, separate from the
     * "currentApproveBillId" key above.
     */
    String BILL_PARAM_KEY = "taskApproveBill";
}
