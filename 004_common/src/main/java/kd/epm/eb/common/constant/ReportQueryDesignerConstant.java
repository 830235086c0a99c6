/*
 * Declares string keys for the report query designer as interface fields, which Java makes public,
 * static and final without saying so. They cover entity names, custom action names, cache keys,
 * panel, button and tab keys, field prefixes, drag directions and combination keys. The interface
 * has no methods, and its values are compile-time constants copied into every class that reads
 * them.
 */
package kd.epm.eb.common.constant;

/**
 * 字符串常量
 *
 */
public interface ReportQueryDesignerConstant {

    //实体属性
    String EB_RPT_QUERY_DESIGNER = "eb_rptquerydesigner";
    String EB_RPT_QUERY_DESIGNER_LIST = "eb_rptquerydesigner_list";
    String EB_QUERY_SETTING = "eb_querysetting";
    String EB_REPORT_QUERY_PROCESS = "eb_reportqueryprocess";

    String DIM_DESIGNER = "dimdesigner";
    String CLOSE_DESIGNER = "close_designer";
    String SHOW_DESIGNER = "show_designer";
    String DO_REFRESH_REPORT = "refreshReport";
    String DO_OPEN_FLOAT_DESIGNER = "openFloatDesigner";
    String DO_OPEN_FLOAT_DESIGNER_SHARE = "openFloatDesignerShare";
    String DO_CHECK_EXIST_RPT_TAR_SCHEME = "checkExistRptTarScheme";
    /**
     * The value is spelled "checkBeforeInterst", not after the constant name, so any handler
     * matching this action must use that exact text.
     */
    String DO_CHECK_BEFORE_INTEREST = "checkBeforeInterst";
    String DO_CHECK_BEFORE_SAVE_INTEREST = "checkBeforeSaveInterest";
    String DO_CHECK_BEFORE_SHARE = "checkBeforeShare";
    String DO_OPEN_DESIGNER_LIST_PAGE = "openDesignerListPage";
    String DO_LOAD_REPORT = "loadReport";
    String DO_LOAD_FIX_REPORT = "loadFixReport";
    String DO_UPDATE_DIM_PANEL_VISIBLE = "updateDimPanelVisible";

    //缓存
    String CACHE_F7KEY_DIM_MAP = "cache_f7key_dim_map";
    /**
     * Mixed-case value; string keys are case-sensitive, so "cache_bizmodel_dims" would be a
     * different key.
     */
    String CACHE_BIZMODLE_DIMS = "cache_BizModel_dims";
    String CACHE_TAB = "cache_tab";
    String CACHE_TAR_ = "cache_tar_";
    /**
     * Same text as ReportQueryConstant.TEMPLATE_MODEL, and CACHE_QUERY_SETTING below shares its
     * value with QUERY_SETTING.
     */
    String CACHE_TEMPLATE_MODEL = "TemplateModel";
    String CACHE_VARBASE = "varbaseforeb";
    String CACHE_QUERY_SETTING = "querysetting";
    String CACHE_ALL_ROW_PART_KEYS = "all_row_part_keys";
    String CACHE_ALL_COL_PART_KEYS = "all_col_part_keys";
    String CACHE_ALLDIMS = "cache_alldims";
    String CACHE_PAGE_POOL = "pagePool";
    String CACHE_CUR_NODE_ID = "cur_node_id";
    String CACHE_REPORTQUERY = "reportqueryid";
    String CACHE_TREE_NODE = "cache_tree_node";
    String CACHE_DESIGNER_NODE_ID = "cache_designer_node_id";
    String CACHE_NEED_LOCK_DIM = "needLockDim";
    String CACHE_NO_EXECUTE_SHOW_IN_DESIGNER = "isNoExecuteShowInDesigner";
    String CACHE_FLOAT_DESIGNER_PAGE_ID = "floatDesignerPageId";

    //panel
    String ROWPANEL_PARENT = "rowdimpanel1";
    String COLPANEL_PARENT = "coldimpanel1";
    String PAGEPANEL_PARENT = "pagedimpanel1";
    String ROWPANEL = "rowdimpanel";
    String COLPANEL = "coldimpanel";
    String PAGEPANEL = "pagedimpanel";
    String DESIGENR_PANEL = "designer";

    //按钮
    String BTN_QUERY_SETTING = "btn_querysetting";
    String BTN_OK = "btn_ok";
    String BTN_CANCEL = "btn_cancel";
    String DESIGNER_OK = "designer_ok";
    String DESIGNER_CANCEL = "designer_cancel";

    String BTN_FLOAT = "designer_float";
    String BTN_SWITCH_LIST = "designer_switchlist";
    String BTN_ADD_ROW_PART ="btn_addrowpart";
    String BTN_ADD_COL_PART ="btn_addcolpart";




    String DESIGNER_ROW_TAB = "rowtabap";
    String DESIGNER_COL_TAB = "coltabap";
    /**
     * PRE_ROWPART and PRE_COLPART are the leading part of ROW_PART_KEY and COL_PART_KEY, so
     * "rowpartkey" also starts with "rowpart" and a startsWith test cannot tell the two apart.
     */
    String PRE_ROWPART = "rowpart";
    String PRE_COLPART = "colpart";

    // F7 Key 和 Bole字段
    String KEY_EBF7_ = "ebf7_";
    String KEY_METRIGROUPFIELD = "metrigroupfield";
    String ROWPANEL_PREFIX = "rowdim";
    String COLPANEL_PREFIX = "coldim";
    String PAGEPANEL_PREFIX = "pagedim";
    String METRICPANEL_PREFIX = "metricdim";

    String ALL = "allPoint";
    String SCHEME = "scheme";
    String RECORD = "record";

    String KEY_METRIC = "metric";
    String KEY_USERDEFINED_F7_PREFIX = "customize";
    String MODEL = "model";
    String DATASET = "dataset";

    //只读共享节点标识
    String IS_MY_SHARE_NODE = "isMyShareNode";

    //子实体标识
    String QUERY_SETTING = "querysetting";
    String ROW_ENTRYENTITY = "rowentryentity";
    String COL_ENTRYENTITY = "colentryentity";

    //拖拽逻辑
    String ROW_TO_PAGE = "rowtopage";
    String ROW_TO_COL = "rowtocol";
    String COL_TO_PAGE = "coltopage";
    String COL_TO_ROW = "coltorow";

    //行列组合交换

    String ROW_PART_KEY = "rowpartkey";
    String COL_PART_KEY = "colpartkey";

    //切换组合事件
    String CUSTOM_DROP = "drop";
    String CUSTOM_CLOSE_TAB = "closeTab";
    String CUSTOM_CLOSE_TABS = "closeTabs";

}
