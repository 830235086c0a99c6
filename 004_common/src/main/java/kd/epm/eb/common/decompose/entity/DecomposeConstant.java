/*
 * Collects the string keys shared by the decompose forms: entity field names, control and button
 * identifiers, page cache keys, confirm-dialog callback ids, and form and table names, plus three
 * Integer limits. Every member is a public static final field with no logic, so changing a value
 * changes every form field, cache entry or callback that refers to it.
 */
package kd.epm.eb.common.decompose.entity;

public class DecomposeConstant {

    /**
     * Field keys run from ID through ENTIEY; most TAB_ values share their suffix with a plain key
     * here, such as TAB_RATIO and RATIO, so keep both in step when renaming.
     */
    public final static String ID="id";
    public final static String PID="pid";
    public final static String MODEL="model";
    public final static String BIZMODEL="bizmodel";
    public final static String SCHEME="scheme";
    public final static String TYPE="type";
    public final static String NAME="name";
    public final static String NUMBER="number";
    public final static String VALUE="value";
    public final static String CHANGE="change";
    public final static String RESULT="result";
    public final static String RATIO="ratio";
    public final static String DATATYPE = "datatype";
    public final static String VERSION = "version";
    public final static String STATUS="status";
    public final static String TASK = "task";
    public final static String HASH_CODE="hashcode";
    public final static String ACCOUNT = "account";
    public final static String BUDGETPERIOD="budgetperiod";
    public final static String BUDGETPERIODS="budgetperiods";//预算期间多选
    public final static String SRC_DIMENSIONJSON="srcdimensionjson";
    public final static String DEC_DIMENSIONJSON="decdimensionjson";
    public final static String VIEWJSON="viewjson";
    public final static String TAB_RESULT = "tab_result";
    public final static String TAB_RATIO = "tab_ratio";
    public final static String TAB_CHANGE = "tab_change";
    public final static String TAB_VALUE = "tab_value";
    public final static String TAB_PENDINGTRIAL = "tab_pendingtrial";
    public final static String PENDINGTRIAL = "pendingtrial";
    public final static String LAST_PERIOD = "last_period";
    public final static String TAB_AGGOPRT = "tab_aggoprt";
    public final static String ENTIEY = "entity";

    /**
     * Page control and button identifiers; some values differ from their constant names, such as
     * BIZMODEL_SWITH holding "bizmodelswitch", so reference the constant rather than retyping the
     * string.
     */
    public final static String LEFT_TREE="lefttree";
    public final static String LEFT_TREE_CACHE="lefttreecache";
    public final static String ENTITYID_CACHE="entityIdCache";
    public final static String SEARCH_AP="searchap";
    public final static String BIZMODEL_SWITH="bizmodelswitch";
    public final static String BTN_START="btn_start";
    public final static String BTN_CANCEL="btn_cancel";
    public final static String BTN_DONE="btn_done";
    public final static String BTN_ISSUE="btn_issue";
    public final static String BTN_UNIT="btn_unit";  //全局单位
    public final static String BTN_UNIT4="btn_unit4";
    public final static String DECOMPOSE_RESULT ="decompose_result";

    /**
     * Unit values are strings, so compare them with equals rather than ==.
     */
    public final static String UNIT_0="0";
    public final static String UNIT_4="4";
    public final static String UNIT_CACHE="unit";//缓存单位 value

    public final static String BTN_REFRESH="btn_refresh";

    public final static String BTN_DEC_SAVE="dec_save";
    public final static String BTN_DEC_SUBMIT="dec_submit";

    public final static String BTN_CLEAR_VALUE="clear_value";

    public final static String BTN_EXPORT="btn_export";
    public final static String BTN_IMPORT="btn_import";
    //业务模型回写控件标识
    public final static String BIZMODEL_CALLBACK="bizmodelclick";

    public final static String DECOMPOSE_LOG="eb_decompose_log";
    //自定义分解维度条目和分解维度条目
    public final static String DIMENPAGE = "dimenpage";
    public final static String TAB_DECDIM = "tab_decdim";
    public final static String TAB_DIMENSIONJSON = "tab_dimensionjson";

    //----各种弹出框confirm的标识----
    public final static String CONFIRM_COMPLETE="confirm_complete";
    /**
     * Confirm callback ids; keep every value distinct, because two equal strings could not be told
     * apart by comparison.
     */
    public final static String CONFIRM_REFRESH="confirm_refresh";
    public final static String CONFIRM_MODEL_CHANGE="confirm_model_change";
    public final static String CONFIRM_TAB_SELECT="confirm_tab_select";
    public final static String CONFIRM_BIZMODEL_CHANGE="confirm_bizmodel_change";
    public final static String CONFIRM_TREE_CLICK="confirm_tree_click";
    public final static String CONFIRM_AGENT_CHANGE="confirm_agent_change";
    public final static String CONFIRM_SELECT="confirm_select";
    public final static String CONFIRM_CELL_CLICK="confirm_cell_click";
    public final static String CONFIRM_ISSUE_CLICK="confirm_issue_click";
    public final static String CONFIRM_CANCEL_DECOMPOSE="confirm_cancel_decompose";

    //导出使用
    public final static String DIMENSION_ORDER="dimension_order";//前端页面设置的顺序，导出的时候用这个顺序导出
    public final static String CLOSE_IMPORT="close_import";
    public final static String TARGET_DECDIMENSION="target_decdimension";
    public final static String TARGET_STATUS="target_status";
    public final static String TASK_STATUS="task_status";
    public final static String TARGET_DECDIMENSIONJSON="target_decdimensionjson";
    /**
     * FALSE is the string "false", so compare it with equals against string values, not with a
     * Boolean.
     */
    public final static String FALSE="false";

    public final static String FLOATMENUAP="floatmenuap";  // 悬浮菜单
    public final static String FLOATMENUITEMAP="floatmenuitemap";  // 悬浮菜单
    public final static String FLEX_FLOAT="flex_float";  // flex悬浮标识


    /** 分解任务列表：发布状态 **/
    public final static String ISSUE_FLAG="issueflag";
    /** 分解任务列表：分解方案 **/
    public final static String DECOMPOSE_AGENT="decompose_agent";

    /** 分解方案--分录:分解方案条目 **/
    public final static String SCHEME_TASKPANEL="scheme_taskpanel";  // 分解方案条目 - 编制任务
    public final static String ENTITY_TASKPANEL="entity_taskpanel";
    public final static String DECOMPOSE_TARGETPANEL="decompose_targetpanel";  // 分解指标

    /** 分解方案--分录:分解方案条目 **/
    public final static String SCHEME_TASK_ENTRYENTITY="scheme_task_entryentity";  // 方案分解编制任务内-编制任务
    public final static String TASK_ENTRYENTITY="task_entryentity";  // 指标分解编制任务内-组织
    public final static String TARGET_ENTRYENTITY="target_entryentity";  // 指标分解主模块-+- 指标
    public final static String TREE_ENTRYENTITY="tree_entryentity";  // 指标分解主模块-组织-指标树形

    /**
     * These cache keys use camel case, as do ENTITYID_CACHE and CURRENT_TASKID, unlike most keys
     * here, so match case exactly when reading them back.
     */
    public final static String THIS_DECDIMENSION_CACHE="thisDecDimensionCache";
    public final static String THIS_DECDIMENSIONJSON_CACHE="thisDecdimensionjsonCache";

    /**
     * These three are boxed Integer and unbox on use; for example a loop from 0 while i <
     * CUSTOM_DIM_NUM runs 18 times.
     */
    public final static Integer CUSTOM_DIM_NUM = 18;//自定义维度数量
    public final static Integer DEC_DIM_NUM = 10;//自定义分解维度数量
    public final static Integer TREE_MAX_LEVEL = 3;//保留组织树级别

    //质量分解表（任务、明细）
    public final static String FORM_DECOMPOSE_TASK="eb_decompose_task";
    /**
     * The two TABLE_ values equal the matching FORM_ values with a t_ prefix, e.g.
     * eb_decomposeadjust and t_eb_decomposeadjust, so rename them together.
     */
    public final static String FORM_DECOMPOSE_ADJUST="eb_decomposeadjust";
    public final static String FORM_DECOMPOSE_ADJUST_SUB="eb_decomposeadjustsub";
    public final static String TABLE_DECOMPOSE_ADJUST="t_eb_decomposeadjust";
    public final static String TABLE_DECOMPOSE_ADJUST_SUB="t_eb_decomposeadjustsub";
    /**
     * ZERO and ONE are strings and are not interchangeable with the numbers 0 and 1.
     */
    public final static String ZERO="0";
    public final static String ONE="1";
    public final static String CHANGE_FLAG_CACHE="change_flag_cache";    //改变标记缓存
    public final static String TOOLBARAP="toolbarap";
    /**
     * DEC_TOOLBARAP holds "toolbarap1", a key distinct from TOOLBARAP's "toolbarap".
     */
    public final static String DEC_TOOLBARAP="toolbarap1";
    public final static String TABAP="tabap";
    public final static String DECOMPOSE_IMPORT="decompose_import";
    public final static String CURRENT_TASKID="currentTaskId";
}
