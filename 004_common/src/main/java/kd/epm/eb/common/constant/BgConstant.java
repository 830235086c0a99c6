/*
 * Holds the shared constants of the budgeting module as public static final fields, with no
 * methods and no mutable state. Most are string identifiers of forms and entities, matched exactly
 * and case-sensitively wherever they are compared. Others are keys for page parameters, cache and
 * session entries, separators, colour and font strings, and numeric limits. The only work done at
 * class load is building a few BigDecimal values, two Boolean.toString results, boxed Integers and
 * one String array. Some constants under different names hold the same string, so they select the
 * same identifier and compare equal with equals.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * No constructor is declared, so Java supplies an implicit public no-argument one. An instance
 * carries no fields of its own, so every member is meant to be read through the class name.
 */
public class BgConstant {
    /**
     * Holds the same string as EB_BGCONTROLBIZREG further down, so the two names are
     * interchangeable; editing only one of them would make them point at different identifiers.
     */
    public final static String BCONTROL_BIZUNIT_MODEL_ENTITY = "eb_bgcontrolbizreg";
    /**
     * Identifiers are plain strings matched exactly, so a changed character here points at another
     * form rather than failing at compile time.
     */
    public final static String   BGCONTROL_BIZUNIT_MODEL_DEFAULT = "eb_bgcontroldefault";
    //集合配置表单
    public final static String EB_COLLECTIONCONFIGLIST = "eb_collectionconfiglist";

    //集合执行表单
    public final static String EB_COLLECTIONEXECUTELIST = "eb_collectionexecutelist";

    /**
     * 自动下达设置白名单
     */
    public final static String BGCONTROL_SETCONTROLWHITE = "eb_setcontrolwhite";
    /**
     * 白名单设置
     */
    public final static String BGCONTROL_WHITELIST = "eb_whitelist";
    /**
     * Differs from the next constant only by the "_new" suffix; the two are separate identifiers,
     * and which one a caller picks decides which form key it uses.
     */
    public final static String BGCONTROL_WHITELIST_SETORG = "eb_whitelist_setorg";
    /**
     * Same stem as the previous line with "_new" appended; equals between the two is false.
     */
    public final static String BGCONTROL_WHITELIST_SETORG_NEW = "eb_whitelist_setorg_new";
    /**
     * 推算的表
     */
    public final static String EB_MNTSCHEME = "eb_mntscheme";
    /**
     * 公告新增
     */
    public final static String EB_ANNOUNCEMENT_ADD = "eb_announcement_add";
    /**
     * 公告主表
     */
    public final static String EB_ANNOUNCEMENT = "eb_announcement";
    /**
     * 公告明细列表
     */
    public final static String EB_ANNOUNCEMENT_CONTENT = "eb_announcement_content";
    /**
     * 执行方案
     */
    public final static String EB_MNT_EXECUTEPLAN = "eb_mnt_executeplan";
    /**
     * 封调类型
     */
    public final static String EB_CLOSEADMINMODE = "eb_closeadminmode";
    /**
     * 执行方案列表
     */
    public final static String EB_MNT_EXECUTEPLANLIST = "eb_mnt_executeplanlist";
    /**
     * 执行日志
     */
    public final static String EB_MNT_EXECUTELOG = "eb_mnt_executelog";
    /**
     * 执行日志列表
     */
    public final static String EB_MNT_EXECUTELOGLIST = "eb_mnt_executeloglist";
    /**
     * 执行操作确认
     */
    public final static String EB_MNT_SHOWCONFIRM ="eb_mnt_showconfirm";

    /**
     * 情景版本
     */
    public final static String BGCONTROL_SCENVERSION_MODEL_ENTITY = "eb_controlversion";
    /**
     * The "bas_" prefix is part of the stored value, not added later. Constants here also carry
     * other fixed prefixes such as bos_, epm_, bgm_, bgc_, bgmd_, isc_ and perm_, and each must be
     * kept whole.
     */
    public final static String BAS_DATAMAPPING = "bas_datamapping";
    /**
     * Lowercase identifier, matched exactly, like the rule list on the next line.
     */
    public final static String EB_CONTROLDIMLIST = "eb_controldimlist";//控制维度列表
    public final static String EB_RULECONTROLLIST = "eb_rulecontrollist";//控制规则列表
    /**
     * The value starts with "bcm_" although the constant name starts with BCM_EB; the name does
     * not change the stored prefix.
     */
    public final static String BCM_EB_MODEL = "bcm_eb_model";
    /**
     * Distinct from EB_MODELTRANSFER and the epm_model identifier held by MODEL_ENTITY and
     * EPM_MODEL.
     */
    public final static String EB_MODEL_LIST = "eb_model_list";
    public final static String BAS_DATATYPE = "bas_datatype";
    /**
     * Separate from BAS_DATATYPE above despite the similar role of the names; the values share no
     * prefix.
     */
    public final static String EB_COSTTYPE = "eb_costtype";
    /**审批流程*/
    public final static String EB_APPROVETEMPLATE = "eb_approvetemplate";

    /**
     * Holds "eb_controlprocessparasset", which is not the same string as the parameter-set list
     * identifier "eb_controlprocessparalist" defined below.
     */
    public final static String BGCONTROL_COURSE_MODEL_ENTITY = "eb_controlprocessparasset";
    /**
     * Pairs with the next constant, whose value adds only a "list" suffix; they are two different
     * identifiers.
     */
    public final static String EB_SHAREDIMENSIONDATA = "eb_sharedimensiondata";//共享维度信息管理-维度
    public final static String EB_SHAREDIMENSIONDATALIST = "eb_sharedimensiondatalist";//共享维度信息管理-成员
    /**
     * Differs from EB_DIM_MEMBERMAP near the integration constants only by the trailing "list".
     */
    public final static String EB_DIM_MEMBERMAPLIST = "eb_dim_membermaplist";//共享维度成员和业务维度成员的映射关系
    /**
     * Its value keeps the "eb_" prefix like most identifiers in this class.
     */
    public final static String EB_RECEIVEPARAMETERLIST = "eb_receiveparameterlist";//业务单据-参数设置

    /**
     * Holds the same value as BGCONTROL_CONPROCESS below, so either constant selects the same
     * identifier.
     */
    public final static String BGCONTROL_PROCESS = "eb_bgcontrolprocess";
    /**
     * Extends the previous value with "org"; the two are compared as separate keys.
     */
    public final static String BGCONTROL_PROCESS_ORG = "eb_bgcontrolprocessorg";
    //注册映射单据
    public final static String REGISTMAPPINGBILL = "eb_registmappingbill";

    //业务实体
    public final static String BOS_ENTITYOBJECT = "bos_entityobject";


    //控制流程
    public final static String BGCONTROL_CONPROCESS = "eb_bgcontrolprocess";
    //参数集
    public final static String BGCONTROL_CONTROLPROCESSLIST_MODEL_ENTITY= "eb_controlprocessparalist";
    //单据，记录
    public final static String BGCONTROL_RECORD_MODEL_ENTITY= "eb_bgcontrolrecord";
    /**结构设置*/
    public final static String EB_STRUCTOFBILL = "eb_structofbill";
    /**预算维度配置*/
    public final static String EB_BGCONTROLBIZREG = "eb_bgcontrolbizreg";
    /**业务注册数据列表*/
    public final static String EB_CONBIZREGDATA = "eb_conbizregdata";
    /**业务注册实体与映射字段*/
    public final static String T_EB_CONBIZREGENTITY = "t_eb_conbizregentity";

    /**
     * Import form identifier for dimension mappings; its value has no underscore between its
     * words.
     */
    public final static String EB_DIMMAPPINGIMPORT = "eb_dimmappingimport";

    /**
     * Its list counterpart to the centralized entity and add forms further down, which use
     * different suffixes.
     */
    public final static String EB_CENTRALIZED_LISTS = "eb_centralized_lists";

    /**
     * Separate import identifier; it shares only the "eb_rulecontrol" stem with
     * EB_RULECONTROLLIST.
     */
    public final static String EB_RULECONTROLIMPORT = "eb_rulecontrolimport";

    /**
     * 冲销配置表单
     */
    public final static String EB_WRITEOFF_INFO = "eb_writeoff_info";

    /**
     * 冲销方案
     */
    public final static String EB_WRITEOFFSCHEME_INFO_PRO = "eb_writeoffscheme_pro";

    /**
     * 分单执行方案制定 main主表与抬头组分录
     */
    public final static String EB_BGCONTROLRULE_MAIN = "eb_bgcontrolrulemain";

    /**
     * 规则分配组织
     */
    public final static String EB_BGCONTROLRULE_ORG = "eb_ocntrolrule_allotorg";

    /**
     *规则分配组织中间表
     */
    public final static String EB_RULE_ALLOT_ORG_INFO = "eb_ruleallotorginfo";
    /**
     * 规则分录
     */
    public final static String EB_BGCONTROLRULE_GROUP = "eb_bgcontrolrulegroup";
    /**
     * 自定义规则分组
     */
    public final static String EB_BGCONTROLRULE_USERDEFINEDS = "eb_bgcontrolruledefineds";
    /**
     * 预算表成员控制在分录的控制科目、控制对象和扩展维度中添加的数据
     */
    public final static String EB_BGCONTROLRULE_ACCOUNT = "eb_bgcontrolruleaccount";
    /**
     * 新增规则分组
     */
    public final static String EB_CONTROL_RULE_GROUP_ADD = "eb_controlrulegroupaddnew";
    /**
     * 维度选择（分录）
     */
    public final static String BGC_GROUP_DIM_SELECT = "bgc_groupdimselect";

    /**
     * 指标管理
     */
    public final static String EB_ANALYSIS_MANAGEMENT_LIST = "eb_analysismanagementlist";

    /**
     * 专题配置
     */
    public final static String EB_ANALYSIS_THEME_TYPE = "eb_analysisthemetype";
    /**
     * 图表编辑框
     */
    public final static String EB_ANALYSIS_CHART = "eb_analysischart";
    /**
     * 报表科目
     */
    public final static String EB_ANALYSIS_CHARTA_CCOUNT = "eb_analysischartaccount";

    /**
     * Lowercase identifier whose value repeats its constant name word for word.
     */
    public final static String EB_ANALYSIS_EDIT_IFRAME = "eb_analysiseditiframe";

    /** 考核管理 **/
    /**
     * 考核方案
     */
    public final static String EB_EXAMINE_LIST = "eb_examinelist";
    /**
     * 考核方案（通用）
     */
    public final static String EB_EXAMINE_LIST_NBG = "eb_examinelist_nbg";
    /**
     * 考核规则类别
     */
    public final static String EB_EXAMINE_CATEGORY = "eb_examinecategory";
    /**
     * 考核规则类别选择器
     */
    public final static String EB_EXAMINE_CATEGORY_LIST_F7 = "eb_examinecategory_f7";
    /**
     * 考核规则类别选择器(单选)
     */
    public final static String EB_EXAMINE_CATEGORY_LIST_F7_S = "eb_examinecategory_f7_s";
    /**
     * 考核结果
     */
    public final static String EB_EXAMINERESULT = "eb_examineresult";

    /**
     * 考核结果日志
     */
    public final static String EB_EXAMINECHECK_LOG = "eb_examinecheck";
    /**
     * 考核报表
     */
    public final static String EB_EXAMINE_REPORT_LIST = "eb_examinereportlist";
    /**
     * Differs from EB_EXAMINE_REPORT_LIST ("eb_examinereportlist") only by underscores, so the two
     * never match each other.
     */
    public final static String EB_EXAMINE_REPORT_LIST_V1 = "eb_examine_report_list";
    /**
     * 考核报表定义
     */
    public final static String OLD_EB_EXAMINE_REPORT = "eb_examinereport";
    /**废弃的考核报表明细*/
    public final static String EB_EXAMINE_REPORT_DETAIL = "eb_examinereportdetail";
    /**
     * Differs from OLD_EB_EXAMINE_REPORT ("eb_examinereport") only by the underscore, so the two
     * are separate identifiers.
     */
    public final static String EB_EXAMINE_REPORT = "eb_examine_report";
    /**
     * Built on the same "eb_examine_" stem as the previous line with "result_" inserted.
     */
    public final static String EB_EXAMINE_RESULT_REPORT = "eb_examine_result_report";
    /**
     * 考核计划
     */
    public final static String EB_EXAMINE = "eb_examine";
    /**
     * One of three examine identifiers in a row whose values use different underscore styles.
     */
    public final static String EB_EXAMINE_BASE_INFO = "eb_examine_base_info";
    /**
     * Its value has no underscore after "examine", unlike EB_EXAMINE_BASE_INFO above.
     */
    public final static String EB_EXAMINE_PLAN = "eb_examineplan";
    /**
     * Adds "list" to the previous value; a separate identifier.
     */
    public final static String EB_EXAMINE_PLAN_LIST = "eb_examineplanlist";
    /**
     * 考核成员编辑
     */
    public final static String EB_EXAMINE_MEMBER_EDIT = "eb_examinememberedit";

    /**
     *考核单据公式编辑
     */
    public final static String EB_EXAMINE_FORMULA_EDIT = "eb_examineformulaedit";

    /**参数审批板号*/
    public final static String EB_APPROVEBILL="eb_approvebill";

    /**方案集*/
    public final static String EB_SCHEMECATALOG="eb_schemecatalog";
    /**方案*/
    public final static String EB_SCHEMEENTITY="eb_schemeentity";

    /**
     * Although named as a catalog list, the value is "eb_schemelist", which differs from
     * EB_SCHEMECATALOG ("eb_schemecatalog").
     */
    public final static String EB_SCHEMECATALOG_LIST="eb_schemelist";
    /**
     * The value is spelled "sycn" and must be matched exactly as written.
     */
    public final static String EB_SCHEMESYCN="eb_schemesycn";

    /**项目模板*/
    public final static String BGM_PRJTEMPLATEENTITY = "bgm_protemplate";

    /**预算模板大纲*/
    public final static String BGM_PRJTEMPLATECATAENTITY= "bgm_protemplatecata";

    /**项目模板明细*/
    public final static String BGM_PRJTEMPDISTRIBUTEENTITY= "bgm_distributionentity";

    /**维度成员定制*/
    public final static String BGM_PRJDIMENSIONSETTING= "bgm_dimensionsetting";

    /**预算模板目录树*/
    public final static String BGM_PRJTEMCATATREE= "bgm_treecata";

    /**调整单*/
    public final static String EB_ADDADJUSTBILL_FORM = "eb_addadjustbill";

    /**
     * Named as an entry, yet the value is the bare form key "eb_adjustbill"; the list variant
     * below has "list" appended.
     */
    public final static String EB_ADJUSTBILL_ENTRY = "eb_adjustbill";

    /**
     * The "_nbg" suffix makes a separate identifier from the previous line; equals between them is
     * false.
     */
    public final static String EB_ADJUSTBILL_ENTRY_NBG = "eb_adjustbill_nbg";

    /**
     * The value uses "adjpst", not "adjust", and the trailing space before the semicolon is
     * outside the string, so it has no effect on the value.
     */
    public final static String EB_ADJPSTBILL_ENTRY = "eb_adjpstbill" ;

    /**
     * "_nbg" counterpart of the previous constant.
     */
    public final static String EB_ADJPSTBILL_ENTRY_NBG = "eb_adjpstbill_nbg" ;

    /**
     * Standalone identifier among the adjust-bill constants.
     */
    public final static String EB_VERSIONCONTROLLIST = "eb_versioncontrollist";

    /**
     * List counterpart of EB_ADJUSTBILL_ENTRY, formed by appending "list".
     */
    public final static String EB_ADJUSTBILLLIST_ENTRY = "eb_adjustbilllist";

    /**
     * List counterpart of EB_ADJPSTBILL_ENTRY; pairs with the bgm_ variant two lines below.
     */
    public final static  String EB_ADJPSTBILLLIST_ENTRY = "eb_adjpstbilllist" ;

    /**
     * Same suffix as the previous line under the "bgm_" prefix; a different identifier.
     */
    public final static  String BGM_ADJPSTBILLLIST_ENTRY = "bgm_adjpstbilllist" ;

    /**
     * bgm_ variant of EB_ADJUSTBILLLIST_ENTRY.
     */
    public final static  String BGM_ADJUSTBILLLIST_ENTRY = "bgm_adjustbilllist" ;

    /**
     * The "_bg" suffix is part of the value.
     */
    public final static String EB_TEMPLATELIST_BG = "eb_templatelist_bg";

    /**
     * Lowercase list identifier without underscores inside its words.
     */
    public final static String EB_DIMENSIONMANAGERLIST = "eb_dimensionmanagerlist";

    /**
     * Named as a select-template list, but the value is the shorter "bgm_selectlist".
     */
    public final static String BGM_SELECTTEMPLATE_LIST = "bgm_selectlist";

    /**项目申报预算*/
    public final static String BGM_PROJECTAPP_FORM = "bgm_projectappbill";

    /**预算模板预览*/
    public static final String BGM_PRJTEMPLATEPREVIEW = "bgm_tempreview";
    /**分摊预算方案列表*/
    public final static String eb_sharescheme_list ="eb_sharescheme_list";
    /**分摊分录*/
    public final static String eb_sharescheme_group ="eb_sharescheme_group";
    /**选择实体分录*/
    public final static String eb_sharescheme_entity ="eb_sharescheme_entity";

    /**分摊方案基础信息*/
    public final static String eb_sharescheme_basics="eb_sharescheme_basics";

    /**执行分摊日志分录*/
    public final static String eb_executeshare_log ="eb_executeshare_log";

    /**执行分摊日志列表*/
    public static final String eb_executesharecost_form = "eb_executesharecost";

    /**预算维度权限*/
    public final static String PERM_USERPERM ="perm_userperm";

    /**维度物化规则表*/
    public final static String EB_DIMMATERULELIST = "eb_dimmaterulelist";

    /**维度物化规则*/
    public final static String EB_DIMMATERULE = "eb_dimmaterule";

    /**维度物化规则组*/
    public final static String EB_DIMMATERULEGROUP = "eb_adddimmaterule";


    /**
     * The constant name begins with EB_ but the value begins with "bgc_", like the warning
     * constants that follow.
     */
    public final static String EB_WARNINGREPORT = "bgc_warningreport";

    /**预警规则单 */
    public final static String EB_WARNINGRULE = "bgc_controlwarningrule";
    /**预警条件单*/
    public final static String EB_WARNINGCONDTION = "bgc_warningrulecondition";
    /**预警接收人映射*/
    public final static String EB_WARNINGRECIEVER = "bgc_recipientmapping";
    /**预警方案单*/
    public final static String EB_WARNINGSCHEME  = "bgc_controlwarnningscheme";

    /**预算注册维度成员映射实体*/
    public final static String EB_MEMBER_MAPPING_ENTITY="eb_dimmembermapping";
    /**
     * Shares no stem with EB_MEMBER_MAPPING_ENTITY on the previous line; the two are unrelated
     * strings.
     */
    public final static String EB_MEMBER_MAPPING_HISTORY="eb_mappinghistory";
    /**单据索引实体*/
    public final static String EB_BILLLIST = "eb_billlist";

    //参数集列表
    public final static String EB_BGCONTROLPORCESSLIST = "eb_bgcontrolporcesslist";
    //参数设置的审批流程 分录
    public final static String EB_CONTROLPARAMETER = "eb_controlparameter";
    //参数设置的映射字段 分录
    public final static String EB_PARAMETEROCONTROLSET = "eb_parametercontrolset";

    /**组织*/
    public final static String BOS_ORG="bos_org";

    /**行政组织*/
    public final static String BOS_ADMINORG="bos_adminorg";

    /**组织结构*/
    public final static String BOS_ORG_STRUCTURE="bos_org_structure";

    /**行政组织结构*/
    public final static String BOS_ADMINORG_STRUCTURE="bos_adminorg_structure";
    /**行政组织结构*/
    public final static String ADMIN_ORGUNIT_STRUCTURE="bos_adminorg_structure";

    /**核算组织*/
    public final static String BOS_COSTCENTER="bos_costcenter";

    /**模型*/
    public final static String MODEL_ENTITY = "epm_model";
    /**维度*/
    public final static String DIMENSION_ENTITY = "epm_dimension";

    /**
     * 操作日志实体
     */
    public final static String BGCONTROL_LOG_OPERATION_ENTITY = "eb_bgcontroloperlog";

    /**
     * The value is spelled "dimsion", exactly as the constant name.
     */
    public final static String EB_DIMSIONSET = "eb_dimsionset";

    /**
     * One of the few values with the "isc_" prefix.
     */
    public final static String INTEGRATION_METADATA_MANAGE = "isc_metadata_schema";//数据集成元数据管理模型
    //业务自定义
    public final static String BOS_FORMMETA_ENTITY = "bos_formmeta";
    //业务应用
    public final static String BOS_BIZAPP_ENTITY = "bos_devportal_bizapp";

    /**任务包列表*/
    public final static String TASKPACK_ENTITY = "eb_tasklist";

    /**
     * Holds the same value as EB_RULE_VARIABLE below; the "varible" spelling is inside the value
     * itself, so it must stay as is to match.
     */
    public final static String EB_RULE_VARIBLE = "eb_rule_varible";
    /**任务包分组*/
    public final static String TASKLISTGROUPF7 = "eb_tasklistgroupf7";
    /**
     * Differs from TASKLISTGROUPF7 above only by the missing "f7" suffix.
     */
    public final static String TASKLISTGROUP = "eb_tasklistgroup";

    /**任务表*/
    public final static String TASK_ENTITY = "eb_task";

    /**
     * 任务推进列表
     */
    public final static String TASKPROCESS_ENTITY = "eb_taskprocess";

    /**任务分发，组织列表*/
    public final static String TASK_DIST_ORG_ENTITY = "eb_taskorg";
    /**任务分发，组织列表 分发*/
    public final static String TASK_ORG_SAVE = "eb_taskdispatchsave";
    /**任务分发，下达人员列表*/
    public final static String TASK_DIST_USER_ENTITY = "eb_taskuser";
    /**方案选择，列表*/
    public final static String TASKTEMPSELECT= "eb_tasktempselect";
    /**任务中心，列表*/
    public final static String TASK_HOEM = "eb_taskhome";

    /**任务单据分解*/
    public final static String EB_TASKDECOMPOSE = "eb_taskdecompose";
    /**
     * 任务报表查询最大行数
     */
    public final static int TASKINFO_MAX_EXPORT = 1000_000;
    /**
     * 任务报表展开最大行数
     */
    public final static int TASKINFO_MAX_EXPAND=1000_000;


    /**跨模型运算公式表*/
    public final static String ACCOUNT_RULE_FORMULA = "eb_accountruleformula";

    /**
     * Shares the "eb_accountrule" stem with ACCOUNT_RULE_FORMULA but is a separate identifier.
     */
    public final static String ACCOUNT_RULE_REL_QUERY = "eb_accountrulerelquery";

    /**业务规则表*/
    public final static String FORM_BIZRULE_ENTITY= "eb_bizruleentity";

    /**公式优化表*/
    public final static String EB_BIZRULEOPTIMIZE = "eb_bizruleoptimize";

    /**
     * Standalone rule configuration identifier.
     */
    public final static String EB_RULEPARAMCONFIG = "eb_ruleparamconfig";

    /**表单变量配置*/
    public final static String EB_RULE_VARIABLE = "eb_rule_varible";
    /**分摊规则实体*/
    public final static String FORM_BRALLOCATE_ENTITY= "eb_brallocateentity";

    /**盈透公有常量,所有端共用*/

    /**盈透模型ID字段名称*/
    public final static String FIELD_ID = "id";
    /**盈透维度,成员,模型等编码字段名称*/
    public final static String FIELD_NUMBER = "number";

    /**周期前缀*/
    public final static String PEIROD_YEAR_PERFIX = "YearTotal";
    /**
     * Year prefix "FY", not the "YearTotal" held by PEIROD_YEAR_PERFIX on the previous line. The
     * two year prefixes are not interchangeable.
     */
    public static final String PERIOD_YEAR_PREFIX = "FY";
    /**
     * Two-letter prefix; none of "FY", "HF", "Q" and "M" is a prefix of another, so a startsWith
     * test against them never matches more than one.
     */
    public static final String PERIOD_HALFYEAR_PREFIX = "HF";
    /**
     * Single-letter prefix, so a startsWith check against it holds for any string whose first
     * character is "Q".
     */
    public static final String PERIOD_QUARTER_PREFIX = "Q";
    /**
     * Single-letter prefix; "M" is case-sensitive, so a lowercase "m" does not match it.
     */
    public static final String PERIOD_MONTH_PREFIX = "M";
    /**
     * The field named None holds the four-letter string "None", not null, so a null value never
     * equals it.
     */
    public static final String None = "None";

    /**默认场景*/
    public static final String defaultScenNum = "Budget";
    /**
     * 精确位数
     */
    public static final int PRECISION = 8;
    /**
     * 最大值
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9223372036854775807");
    /**
     * 最小值
     */
    public static final BigDecimal MIN_VALUE = new BigDecimal("-9223372036854775808");

    /**OLAP数据类型可以保存的浮点数精度*/
    public static final int OLAP_DATA_SCALA = 15;

    public static final int MAX_STR_VALUE = 600;

    /**
     * Uppercase value; equals against it is case-sensitive.
     */
    public static final String MEASURE = "FMONEY";

    /**
     * Boolean.TRUE.toString() gives lowercase "true". equals with "TRUE" is false, while
     * equalsIgnoreCase or Boolean.parseBoolean accepts either.
     */
    public static final String TRUE_STR = Boolean.TRUE.toString();
    /**
     * Lowercase "false". Boolean.parseBoolean returns false for this and for any string other than
     * "true" in any case, including null, so it cannot tell them apart.
     */
    public static final String FALSE_STR = Boolean.FALSE.toString();
    /**
     * Boxed Integer. Autoboxing 0 goes through Integer.valueOf, which caches -128 to 127, but
     * equals is the comparison that does not depend on that cache. Unboxing a null Integer to
     * compare with it throws NullPointerException.
     */
    public static final Integer ZERO = 0;
    /**
     * Boxed like ZERO; ONE.equals(1) is true because the literal is boxed to an Integer first.
     */
    public static final Integer ONE = 1;

    //****************************页面参数传递公共字符**********************************

    //1.父页面标识
    public static final String PARENT_PAGEID = "parent.pageid";
    //2.页面标识
    public static final String PAGEID = "pageid";
    //2.1移动终端标识
    public static final String MOB_PAGEID = "mob_pageid";
    //3.表单数据标识
    //3.1 id
    public static final String ID = "ID";
    //3.2编码
    public static final String NUMBER = "number";
    //3.3名称
    public static final String NAME = "name";
    //3.4描述
    public static final String DESCRIPTION = "description";
    //4.动作
    //4.1 左移右
    public static final String MOVETO = "moveto";
    //4.2 左全部移右
    public static final String MOVETOALL = "movetoall";
    //4.3右移左
    public static final String MOVEBACK = "moveback";
    //4.4 右移全部
    public static final String MOVEBACKALL = "movebackall";

    //5.字符常量
    //5.1模型
    public static final String MODEL = "MODEL";
    /**
     * Separate key from MODEL on the previous line; uppercase keys here are compared exactly.
     */
    public static final String MODELID = "MODELID";
    //5.1.1数据集
    public static final String DATASETID = "DATASETID";
    //5.2维度
    public static final String DIMENSION = "DIMENSION";
    /**
     * Adds "_NAME" to DIMENSION, following the same pattern as the task keys below.
     */
    public static final String DIMENSION_NAME = "DIMENSION_NAME";
    //5.3成员
    public static final String MEMBER = "MEMBER";
    //5.4任务集
    public static final String TASKPACK = "TASKPACK";
    /**
     * TASKPACK followed by _ID, _NAME and _DESC forms a set of related keys with one stem.
     */
    public static final String TASKPACK_ID = "TASKPACK_ID";
    /**
     * Name key of the TASKPACK set.
     */
    public static final String TASKPACK_NAME = "TASKPACK_NAME";
    /**
     * Description key of the TASKPACK set.
     */
    public static final String TASKPACK_DESC = "TASKPACK_DESC";
    //5.5任务
    public static final String TASK = "TASK";
    /**
     * TASK_ID starts with "TASK" but not with "TASKPACK", so a prefix check for TASKPACK does not
     * match it.
     */
    public static final String TASK_ID = "TASK_ID";
    /**
     * Name key of the TASK set.
     */
    public static final String TASK_NAME = "TASK_NAME";

    /**
     * Uppercase parameter key with an "_ID" suffix like its neighbours.
     */
    public static final String MAPPING_ID = "MAPPING_ID";

    /**
     * Same "_ID" pattern; compared exactly.
     */
    public static final String WHITELIST_ID = "WHITELIST_ID";

    /**
     * First of three "_ID" keys in a row, each a separate string.
     */
    public static final String VERSION_ID = "VERSION_ID";
    /**
     * Uppercase key, distinct from BAS_DATATYPE, which is a lowercase identifier.
     */
    public static final String DATATYPE_ID = "DATATYPE_ID";
    /**
     * Last of the three "_ID" keys.
     */
    public static final String YEAR_ID = "YEAR_ID";

    /**
     * Uppercase key with no separator inside its words.
     */
    public static final String BUSINESSDATABASE = "BUSINESSDATABASE";
    /**
     * Built from a string, so it is exactly 100 with scale 0. BigDecimal.equals also compares
     * scale, so HUNDRED.equals(new BigDecimal("100.00")) is false while compareTo returns 0.
     */
    public static final BigDecimal HUNDRED = new BigDecimal("100");
    /**
     * Exact 1000 with scale 0; dividing by a power of ten always terminates, so new
     * BigDecimal("2500").divide(THOUSAND) returns 2.5 without a MathContext.
     */
    public static final BigDecimal THOUSAND = new BigDecimal("1000");
    /**
     * BigDecimal is immutable, so sharing it is harmless. For example, new
     * BigDecimal("3").multiply(TEN_THOUSAND) returns a new 30000 and leaves the constant
     * unchanged.
     */
    public static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");

    /** 动态模板（新版）*/
    public final static String EB_DYNAMICTEMPLATE = "eb_dynamictemplate";
    /**
     * Adds "_examine" to the dynamic-template stem; a separate identifier from EB_DYNAMICTEMPLATE.
     */
    public final static String EB_DYNAMICTEMP_EXAMINE = "eb_dynamictemp_examine";

    /**
     * Counterpart of the dynamic template; its value has no underscore between its words.
     */
    public final static String EB_FIXTEMPLATE = "eb_fixtemplate";
    /**
     * Separate identifier that shares the "eb_fix" stem with the previous line.
     */
    public final static String EB_FIXREPORTPASTE = "eb_fixreportpaste";

    /** 动态模板（老版本原来的）*/
    public final static String EB_DYNAMICREPORT = "eb_dynamicreport";
    /**
     * Adds "entity" to EB_DYNAMICREPORT's value.
     */
    public static final String EB_DYNAMICREPORT_ENTITY = "eb_dynamicreportentity";

    /** 表单模板目录实体 */
    public static final String FORM_TEMPLATE_CATALOG = "eb_templatecatalog";
    /** 表单模板实体 */
    public static final String FORM_TEMPLATE_ENTITY = "eb_templateentity";
    /** 动态表单模型和维度模板 */
    public static final String FORM_MULMEMBERF7_TEM = "eb_mulmemberf7base_tem";
    /** 打开动态表单维度模板时加的灰度控制 */
    public static final String FORM_MULMEMBERF7_TEM_IC = "eb_mulmemberf7_tem_ic";
    /** 表单视图参数模型KEY */
    public final static String KEY_MODEL_ID = "KEY_MODEL_ID";
    /** 表单视图参数目录KEY */
    public final static String KEY_TEMPLATE_CATALOG_ID = "KEY_TEMPLATE_CATALOG_ID";

    /**抵消规则目录*/
    public final static String EB_OFFSETRULECATALOG="eb_offsetrulecatalog";

    /**抵消规则*/
    public final static String EB_OFFSETRULE="eb_offsetrule";
    /**抵消分录*/
    public final static String EB_OFFSETENTRY="eb_offsetentry";
    /**抵消执行*/
    public final static String EB_OFFSETEXECUTE="eb_offsetexecute";
    /**抵消分录新增页*/
    public final static String EB_OFFSETENTRY_ADDNEW="eb_offsetentry_addnew";
    /**抵消规则报错信息*/
    public final static String EB_ERRORINFO="eb_errorinfo";
    /**抵消规则日志*/
    public final static String EB_OFFSETEXECUTELOG = "eb_offsetexecutelog";

    /**新增组织分录*/
    public final static String OFFSETORG_SUFFIX="offsetentry";

    /**规划单据*/
    public final static String BGMD_PLANRULE="bgmd_planrule";
    /**税务单据*/
    public final static String  BGMD_BIZRULETAXES="bgmd_bizruletaxes";



    /**维度映射关系*/
    public final static String EB_DIMMEMBERMAPPINGLIST="eb_dimmembermappinglist";

    /**预算任务跟踪*/
    public final static String EB_TASKMONITOR_JC = "eb_taskmonitor_jc";

    /**预算平台跟踪-总览*/
    public final static String EB_TASKMONITOR_PANDECT = "eb_taskmonitor_pandect";
    /** 执行任务列表*/
    public final static String EB_EXECUTETASK = "eb_executetask";
    /**报表汇总模板*/
    public static final String BGM_RPTPREPARATION = "bgm_rptpreparation";
    /**报表汇总模板*/
    public static final String BGM_RPTPREPARATION_NBG = "eb_rptpreparation_nbg";
    /**报表汇总方案*/
    public static final String EB_REPORTBYSCHEME = "eb_reportbyscheme";

    /**报表汇总,流程实体*/
    public static final String EB_REPORTQUERYPROCESS = "eb_reportqueryprocess";
    /**报表新查询*/
    public static final String EB_REPORTQUERYNEW = "eb_reportquery_new";

    /**广播数据*/
    public final static String EB_BROADCASELIST = "eb_broadcaselist";

    /**集中处理单据*/
    public static final String EB_CENTRALIZED_ENTITY = "eb_centralized_entity";
    /**集中处理新增单据*/
    public static final String EB_CENTRALIZED_ADD = "eb_centralized_add";
    /**集中处理编辑页面*/
    public static final String EB_CENTRALIZEDEDIT = "eb_centralizededit";

    /**系统变量管理单*/
    public static final String EB_VARMANAGEMENT = "eb_varmanagement";
    /**系统变量管理实体*/
    public static final String EB_VARMANAGEMENTENTITY = "eb_varmanagemententity";
    /** 内置期间变量 */
    public static final String EB_PERIODVARIABLE = "eb_periodvariable";

    /**数据集成列表*/
    public static final String EB_INTEGRATION = "eb_integration";
    /**
     * Adds "_out" to EB_INTEGRATION's value.
     */
    public static final String EB_INTEGRATION_OUT = "eb_integration_out";
    /**数据集成基础生成器*/
    public static final String EB_INTEGRATION_QUERY = "eb_integration_query";
    /**
     * Its value has no underscore between "integration" and "list", unlike EB_INTEGRATION_MAPLIST
     * below.
     */
    public static final String EB_INTEGRATIONLIST = "eb_integrationlist";
    /**
     * List of the outgoing integration; the "_nbg" variant follows.
     */
    public static final String EB_INTEGRATIONOUTLIST = "eb_integrationoutlist";
    /**
     * "_nbg" counterpart of the previous line.
     */
    public static final String EB_INTEGRATIONOUTLIST_NBG = "eb_integrationoutlist_nbg";
    /**
     * Uses underscores where the two lines above do not; matched as written.
     */
    public static final String EB_INTEGRATION_MAPLIST = "eb_integration_maplist";
    /**
     * Differs from EB_DIM_MEMBERMAPLIST only by the missing "list".
     */
    public static final String EB_DIM_MEMBERMAP = "eb_dim_membermap";
    //规则组页面
    public static final String EB_BIZRULEGROUPLIST = "eb_bizrulegrouplist2";
    //规则管理页面
    public static final String EB_RULEMANAGE = "eb_rulemanage5";
    /**
     * The underscore before "list" separates it from EB_OFFSETRULE ("eb_offsetrule").
     */
    public static final String EB_OFFSETRULE_LIST = "eb_offsetrule_list";
    /**
     * Lowercase list identifier; the log view below shares its "eb_currencyconvert" stem.
     */
    public static final String EB_CURRENCYCONVERTLIST ="eb_currencyconvertlist";
    /**货币折算日志*/
    public static final String EB_CURRENCYCONVERTLOGSHOW ="eb_currencyconvertlogshow" ;

    /**应用场景列表*/
    public static final String EB_APPSCENARIOLIST = "eb_appscenariolist";
    /**业务模型列表*/
    public static final String EB_BUSINESSMODELLIST = "eb_businessmodellist";

    /**数据集列表，自定义FORM*/
    public static final String EB_DATASETLIST = "eb_datasetlist";

    /**
     * Holds the same "epm_model" value as MODEL_ENTITY, so both names select the same entity.
     */
    public static final String EPM_MODEL = "epm_model";
    /**
     * Not the same string as DIMENSION_ENTITY ("epm_dimension"), because of the "manager" suffix.
     */
    public static final String EPM_DIMENSIONMANAGER = "epm_dimensionmanager";


    /**业务规则集*/
    public static final String EB_BIZRULESET = "eb_bizruleset";
    /**分配规则集*/
    public static final String EB_BIZRULESETACC = "eb_bizrulesetacc";

    /**规则函数配置表*/
    public static final String EB_RULEFUNCTIONENTITY = "eb_rulefunctionsentity";

    /**模型数据迁移日志*/
    public static final String EB_MODELTRANSFER = "eb_modeltransfer";

    /**
     * Differs from BGMD_DATALOCKLIST ("bgmd_datalocklist") by its prefix only.
     */
    public static final String EB_DATALOCKLIST = "eb_datalocklist";

    /**数据集*/
    public static final String EB_DATASET = "eb_dataset";
    /**数据集目录*/
    public static final String EB_DATASETCATALOG = "eb_datasetcatalog";

    /**数据集生成单据*/
    public static final String EB_DATASETCREATE = "eb_datasetcreate";

    /**报表业务规则显示*/
    public static final String EB_BIZRULESHOWFORREPORT = "eb_bizruleshowforreport";

    /**报表考核结果显示*/
    public static final String EB_EXAMINESHOWFORREPORT = "eb_examineshowforreport";

    /**版本管理平时细分表单*/
    public static final String EB_PERIODDISTRIBUTION = "eb_perioddistribution";
    /**调整方案申报*/
    public static final String EB_ADJUSTPROJECT = "eb_adjustproject";
    /**
     * Adds "_coll" to EB_ADJUSTPROJECT's value.
     */
    public static final String EB_ADJUSTPROJECT_COLL = "eb_adjustproject_coll";

    /**滚动机制*/
    public static final String EB_ROLLCONFIG = "eb_rollconfig";
    /**滚动初始化方案*/
    public static final String EB_ROLLINIT = "eb_rollinit";
    /**滚动初始化方案记录表*/
    public static final String EB_ROLLINITRECORD = "eb_rollinitrecord";
    /**滚动初始化方案记录表列表*/
    public static final String EB_ROLLINITRECORDLIST = "eb_rollinitrecordlist";
    /** 滚动预算方案 **/
    public static final String EB_ROLLBUDGET = "eb_rollbudget";
    /**滚动模板管理*/
    public static final String EB_ROLLTEMPLATELIST = "eb_rolltemplatelist";

    /**系统常量管理*/
    public static final String EPM_VARIABLEMANAGER = "epm_variablemanager";
    /**
     * "_nbg" counterpart of EPM_VARIABLEMANAGER.
     */
    public static final String EPM_VARIABLEMANAGER_NBG = "epm_variablemanager_nbg";
    /**批量数据上传*/
    public final static String EB_DATAMOREUPLOAD = "eb_datamoreupload";
    /**数据上传日志*/
    public final static String EB_DATAUPLOADLOG = "eb_datauploadlog";
    /**数据上传日志列表*/
    public final static String EB_DATAUPLOADLOGLIST = "eb_datauploadloglist";
    /**数据导入方案*/
    public final static String EB_DATAUPLOADSCHEME = "eb_datauploadscheme";
    /**数据导入方案列表*/
    public final static String EB_DATAUPLOADSCHEMELIST = "eb_datauploadschemelist";
    /**数据上传过程表单*/
    public final static String EB_DATAUPLOADPROCESS = "eb_datauploadprocess";
    /**模型重组方案*/
    public static final String EB_MODELUPLOAD = "eb_modelupload";
    /**模型重组方案映射表*/
    public static final String EB_MODELUPLOAD_MEMMAP = "eb_modelupload_memmap";
    /**模型重组日志*/
    public static final String EB_MODELUPLOAD_LOG = "eb_modelupload_log";

    /*规则定义*/
    public static final String EB_RULE_INSTANCE = "eb_rule_instance";
    /*规则定义明细*/
    public static final String EB_RULE_INSTANCE_DETAIL = "eb_rule_instance_detail";
    /*IC视图引用前缀*/
    public static final String REF_ICVIEW_PREKEY = "IC_";

    /**报表附件*/
    public static final String EB_REPORTATTACHMENT = "eb_reportattachment";
    /**
     * Adds "_copy" to EB_REPORTATTACHMENT's value.
     */
    public static final String EB_REPORTATTACHMENT_COPY = "eb_reportattachment_copy";
    /**维度关系*/
    public static final String EPM_DIMENSIONRELATION = "epm_dimensionrelation";
    /**
     * Differs from EPM_DIMENSIONRELATION by naming member relations, with the shorter "dimmember"
     * stem.
     */
    public static final String EPM_DIMMEMBERRELATION = "epm_dimmemberrelation";

    /**多维度分配*/
    public final static String EB_BIZRULEDISTEMPBYSELF = "eb_bizruledistempbyself";

    /**个人参数*/
    public final static String EB_USERPARAMETER = "eb_userparameter";

    /**共享维度配置*/
    public final static String EB_SHAREDIMENSION = "eb_sharedimension";
    /**
     * "_nbg" counterpart of EB_SHAREDIMENSION.
     */
    public final static String EB_SHAREDIMENSION_NBG = "eb_sharedimension_nbg";
    /**
     * Single-character separator; joining "a" and "b" with it gives "a_b".
     */
    public final static String UNDERSCORE = "_";
    /**
     * Single-character separator; as a plain string it has no special meaning, though inside a
     * regex character class a hyphen can form a range.
     */
    public final static String HYPHEN = "-";
    /**报表公有属性*/
    public static final String DEFAULT_SHEET_NAME = "Sheet1";
    /**
     * The three paging values are distinct ints, with -1 lying outside the 0 and 1 used for row
     * and column.
     */
    public static final int FLOW_ON_ROW = 0;//分页→分行
    public static final int FLOW_ON_COL = 1;//分页→分列
    public static final int FLOW_NOWHERE = -1;//不分页
    /**
     * Lowercase key, distinct from "DATA" or similar uppercase forms because matching is
     * case-sensitive.
     */
    public static final String VM_DATA = "data";
    /**
     * The next four keys name the four edges of a region in camelCase: topRow, bottomRow, leftCol
     * and rightCol.
     */
    public static final String VM_TOPROW = "topRow";
    /**
     * Bottom-edge key, paired with topRow.
     */
    public static final String VM_BOTTOMROW = "bottomRow";
    /**
     * Left-edge key, paired with rightCol.
     */
    public static final String VM_LEFTCOL = "leftCol";
    /**
     * Right-edge key, paired with leftCol.
     */
    public static final String VM_RIGHTCOL = "rightCol";
    /**固定视窗缓存, 将值发到前台*/
    public static final String FIXEDVIEWPORT = "fixedViewport";
    /**报表默认屏幕行数*/
    public static final int DEFAULT_SCREEN_ROWCOUNT = 100;
    /**报表中参数具体情况, 之间的标识*/
    public static final String EXCLAMATIONMARK = "!!";
    /**点分隔符*/
    public static final String POINT = ".";
    /**枚举类型的数据类型标识*/
    public static final String EB_ENUMVALUE = "eb_enumvalue";
    /**
     * camelCase key that must be read back with the same casing.
     */
    public static final String ISCONTAINSHARE = "isContainShare";//是否包含共享维度
    /**货币转换方案*/
    public static final String EB_CURRENCYCONVERTSCHEM = "eb_currencyconvertschem";

    /**
     * Form identifier; the scheme and execution identifiers on the next two lines use different
     * stems.
     */
    public static final String EB_DIFFANALYSIS = "eb_diffanalysis";//差异分析表单标识
    /**
     * The value is "eb_diffanalyzescheme", with "analyze" rather than "analysis".
     */
    public static final String EB_DIFFANALYZESCHEME = "eb_diffanalyzescheme";//差分分析方案
    /**
     * Although named EXECUTEANALYSESCHEME, the value is "eb_execschemeentity".
     */
    public static final String EB_EXECUTEANALYSESCHEME = "eb_execschemeentity";//执行差异分析方案

    /**
     * Plain int of 100; the unit is not stated here.
     */
    public static final int DIFF_COL_WIDTH = 100;
    /**
     * Font shorthand with the size first and the family after it; a replacement must keep that
     * order.
     */
    public static final String DIFF_SHEET_FONT = "10px Microsoft YaHei";
    /**
     * Same family as the sheet font, with 13px instead of 10px.
     */
    public static final String DIFF_DIM_CELL_FONT = "13px Microsoft YaHei";
    /**
     * Six hex digits after "#", the same format as the colour constants further down.
     */
    public static final String DIFF_BORDER_COLOR = "#D3D3D3";

    /**
     * "bgmd_" scheme identifier; the "_nbg" variant follows.
     */
    public static final String BGMD_DATALOCKLIST = "bgmd_datalocklist";//数据锁定方案
    /**
     * "_nbg" counterpart of the previous line.
     */
    public static final String BGMD_DATALOCKLIST_NBG = "bgmd_datalocklist_nbg";
    /**
     * Form identifier that shares the "bgmd_datalock" stem with the two lines above.
     */
    public static final String BGMD_DATALOCK = "bgmd_datalock";         //数据锁定表单

    /**跨模型公式　公式编辑框里面多了account标识*/
    public static final String MARK_ACCOUNT = "${account}";
    /** 跨模型动态条件公式 特殊标识 **/
    public static final String MARK_LINKVAL = "LinkValue";


    /**多个值拼接的公共分隔字符*/
    public final static String COMMON_SEPARATOR = "#####";

    /**报表汇总整合方案*/
    public final static String EB_RPTSCHEMELIST = "eb_rptschemelist";

    /**应用模板*/
    public final static String EB_APPLY_TEMPLATE_ENTITY = "eb_applytemplate";
    /**
     * Adds "log" to EB_APPLY_TEMPLATE_ENTITY's value.
     */
    public final static String EB_APPLY_TEMPLATELOG = "eb_applytemplatelog";	//应用模板日志
    /**
     * SCHEMELIST and the three keys below follow the same _ID, _NAME and _DESC pattern as the
     * TASKPACK keys.
     */
    public final static String SCHEMELIST="SCHEMELIST";//表单标识
    /**
     * ID key of the SCHEMELIST set.
     */
    public final static String SCHEMELIST_ID="SCHEMELIST_ID";
    /**
     * Name key of the SCHEMELIST set.
     */
    public final static String SCHEMELIST_NAME="SCHEMELIST_NAME";
    /**
     * Description key of the SCHEMELIST set.
     */
    public final static String SCHEMELIST_DESC="SCHEMELIST_DESC";
    /**
     * "SCHEME" is a prefix of "SCHEMELIST", so a startsWith check for SCHEME also holds for every
     * SCHEMELIST key.
     */
    public final static String SCHEME="SCHEME";//表单标识
    /**
     * ID key of the SCHEME set; SCHEME has no _DESC counterpart here.
     */
    public final static String SCHEME_ID="SCHEME_ID";
    /**
     * Name key of the SCHEME set.
     */
    public final static String SCHEME_NAME="SCHEME_NAME";

    /**
     * Relation table identifier; the next line differs by "mem".
     */
    public final static String EPM_MULTIDIMRELATION = "epm_multidimrelation";//多维度关系表
    /**
     * Member-level counterpart of the previous line.
     */
    public final static String EPM_MULTIDIMMEMRELATION = "epm_multidimmemrelation";

    /** 预算模板存储数据格式 */
    public final static String EB_APUSERTEMPLATEFORMAT = "eb_apusertemplateformat";
    /** 预算模板缺省数据格式配置*/
    public final static String EB_APTEMPLATEFORMATSET = "eb_aptemplateformatset";
    /** 报表互斥钥 */
    public final static String EB_RPT_MUTEXKEY = "eb_rpt_mutexkey";
    /**业务规则维度过滤*/
    public static final String EB_BIZRULEDIMFILTER = "eb_bizruledimfilter";

    /** 明细表标识，虚拟实体各端共用的*/
    public static final String EPM_DATADETAILS_DATA_KEY = "eb_datadetails_data_key";//明细数据
    /**
     * Second of three keys that share the "eb_datadetails_" stem and differ by the part before
     * "_key".
     */
    public static final String EPM_DATADETAILS_DIM_KEY = "eb_datadetails_dim_key";//明细维度顺序
    /**
     * Third key of the datadetails set.
     */
    public static final String EPM_DATADETAILS_CN_KEY = "eb_datadetails_cn_key";//维度展现字段列表

    /** 分流使用处理 */
    public static final String SPLIT_AND = "&";

    /** 是否有下级 */
    public static final String childIsFun = "childIsFun";

    /**
     * Three lowercase colour words at indexes 0, 1 and 2; index 3 or above throws
     * ArrayIndexOutOfBoundsException. These are names, not the hex strings used by the *_COLOR
     * constants.
     */
    public static final String[] COLOR = {"red","green","black"};

    /**
     * "bgm_" identifier among eb_ values.
     */
    public static final String BGM_ADJUST_RULE = "bgm_adjustrule";


    /** 升级线程锁 */
    public static final String UP_LOCK_KEY = "UpgradesService_Lock";

    /** 数据集成新模型标识 */
    public static final String NEW_DATAINTEGRATION = "DataIntegration_1";

    /** 参数前缀 */
    public final static String SCHEME_INFO = "schemeInfo!";
    /** 方案ID */
    public final static String REL_SCHEME_ID = "schemeId";
    /** 方案名称 */
    public final static String REL_SCHEME_NAME = "schemeName";
    /**维度成员权限缓存key*/
    public final static String CACHE_PERM_PATH_KEY ="CACHE_PERM_PATH_EPM_KEY";
    /**  主子模型处理标识，区分于是否有下级 **/
    public final static String SIGN_MAIN_SUB_MODEL = "!sign_main_sub_model";

    /** 维度转换缓存KEY */
    public static final String CACHEKEY_DIMMEMRELATIONMAP = "CacheKey_dimMemRelataionMap";
    /**
     * Pairs with CACHEKEY_DIMMEMRELATIONMAP. Both values spell "Relataion", which must be kept for
     * cache lookups to match.
     */
    public static final String CACHEKEY_DIMRELATIONMAP = "CacheKey_dimRelataionMap";

    /** 预算模板，应用模板*/
    public static final String EB_APPLY_TEMPLATE_LIST = "eb_applytemplatelist";
    /** 预算申报，待办列表*/
    public static final String EB_APPLY_HOME = "eb_bgapplyhome";
    /** 固定值定义表 */
    public static final String EB_FIXED_VALUE_LIST = "eb_fixedvaluelist";

    /** 分解方案 **/
    public final static String EB_DECOMPOSE_SCHEME = "eb_decomposescheme";
    /** 分解列表 **/
    public final static String EB_DECOMPOSE_LIST = "eb_bgdecomposelist";
    /** 查询执行进度列表 **/
    public final static String EB_APPLY_SCHEDULE_QUERY = "eb_applyschedulequery";
    /** 中央预算-申报计划表 **/
    public final static String EB_CENTRAL_PLAN_LIST = "eb_centralappplanlist";
    /** 中央预算-申报结果表 **/
    public final static String EB_CENTRAL_BILL_LIST = "eb_cenappbilllist";
    /** 拒绝单据 */
    public final static String EB_REJECT_BILL_LIST = "eb_bgrejectbilllist";
    /** 单据驳回配置 */
    public final static String EB_BILL_REJECT_CONFIG_LIST = "eb_billrejectconfiglist";

    /** 中央预算申报-申报方案 */
    public final static String EB_CENTRAL_SCHEME_LIST = "eb_centralschemelist";

    /**数据集成-分析画布*/
    public static final String EB_ANALYSIS_CANVAS_LIST = "eb_analysiscanvaslist";
   /** 分类标识*/
    public final static String KEY_CATE_ID = "key_cate_id";
    /**导出模型-导出信息*/
    public static final String EB_EXPORTINFO="eb_exportinfo";

    /** 考核规则校验过程保存 */
    public static final String CACHE_EXAMINE_CHECK_RESULT = "ExamineCheckResult";

    /**
     * camelCase key; "bizModelId" and "bizmodelid" are different keys.
     */
    public static final String BIZMODEL_KEY = "bizModelId";

    /**
     * Ends with an underscore, so a string appended to it is separated from "importprocess".
     */
    public static final String IMPORT_SUBFIX = "importprocess_";

    /** 预算公式维度*/
    public static final String BudFormulaNum = "VBud";
    /** 报表自定义报表排序*/
    public static final String EB_REPORT_CUSTOMSORT = "eb_report_customsort";
    //我需要分解的任务
    public static final String EB_MYDECOMPOSE_TASK = "eb_mydecompose_task";
    /** 任务包复制方案管理*/
    public static final String EB_VERSION_COPY_SCHEME_LIST="eb_versioncopyschemelist";
    /**数据校验管理*/
    public final static String EB_DATA_VALIDATION_LIST="eb_datavalidationlist";
    //规则批量执行
    public static final String eb_rulebatch = "eb_rulebatch";
    //预算管控消息
    public static final String BGC_CONTROL_MESSAGE = "bgc_controlmessage";
    //预算管控消息-设置
    public static final String BGC_CONTROL_MESSAGE_SET = "bgc_controlmessage_set";
    //页面维管理：序号，维度、成员、描述、修改按钮
    public static final String EB_RPT_PAGEDIM_FLOAT = "eb_rptpagedim_float";

    //数据锁定设置-方案
    public static final String BGMD_DATALOCKCASE = "bgmd_datalockcase";
    //数据锁定设置-方案明细
    public static final String BGMD_DATALOCKCASEDETAIL = "bgmd_datalockcasedetail";

    /**数据管理-指标展示*/
    public final static String EB_METRICDISPLAY="eb_metricdisplay";
    /**数据管理-指标展示-动态表单*/
    public final static String METRICDISPLAY="metricdisplay";

    /**模型迁移-模型迁移方案-模型范围*/
    public final static String BGMD_MODELEXPORTRANGE="bgmd_modelexportrange";
    /**模型迁移-模型迁移方案-数据重置*/
    public final static String BGMD_MODELTRANSPORTRESET="bgmd_modeltransportreset";
    /** 审批类型实体*/
    public static final String EB_APPROVAL_TYPE_ENTITY ="eb_approvaltypeentity";
    /** 驳回的流程-步骤执行人配置*/
    public final static String BGC_RECIPIENT_MAPPING ="bgc_recipientmapping";
    /**成员内部控制-标记不发展维度关系执行步骤*/
    public final static String BGMD_MEMBERBREAKINFO = "bgmd_memberbreakinfo";

    //预算审批方式设置
    public final static String EB_APPROVALTYPELIST = "eb_approvaltypelist_new";
    //预算主子模型管控(维度交叉停用)
    public final static String EB_MAINSUB_DIMCONTROL = "eb_mainsub_dimcontrol";
    //规则执行不再提醒
    public final static String EB_NOT_PROMPT_CONFIRM = "eb_notprompt_confirm";
    //用户规则执行不再提醒勾选
    public final static String EB_USER_SEL_NOT_PROMPT = "eb_userselnotprompt";

    /**报表渲染 - 用户自定单元格背景色*/
    public final static String REPORT_COLOR_TYPE_USERDEFINE = "1";
    /**报表渲染 - 系统默认单元格背景色*/
    public final static String REPORT_COLOR_TYPE_SYSDEFAULT = "2";
    /**
     * Six hex digits after "#", like the other colour strings below.
     */
    public final static String DARK_COLOR = "#E6E8EE";
    /**
     * Same "#RRGGBB" format.
     */
    public final static String YELLOW_COLOR = "#FFF8E1";
    /**
     * Same format, with every channel at FF.
     */
    public final static String WHITE_COLOR = "#FFFFFF";
    /**
     * Same format; the lowest value in every channel.
     */
    public final static String BLACK_COLOR = "#000000";
    /**蓝色,用于表示查询条件是变量*/
    public final static String BLUE_COLOR = "#0000FF";

    /**
     * Lowercase key with no separator inside its words.
     */
    public static final String ENTITY_VIEW = "entityview";
    /**对账方案 - 固定（期初）*/
    public final static String PENDING_TRIAL = "pendingtrial";
    /**调改差 - 建项或概算调整*/
    public final static String ADJUST_TRIAL = "adjusttrial";
    /**老调改差，单据不全，用于对账方案复制*/
    public final static String OLD_ADJUST_TRIAL = "oldadjusttrial";
    /**调改差 - 工程中固定（执行中）*/
    public final static String FIX_TRIAL = "fixtrial";


    /**中央申报 - 申报审批超时时间(单位:毫秒)**/
    public static final long TIME_OUT = 1000 * 60 * 30;

    /**
     * Form identifier; the reminder key below shares its "eb_task" stem.
     */
    public final static String EB_TASKMESSAGE_SEND = "eb_taskmessage_send";

    /**
     * Uses underscores between all its words, unlike the previous line's "taskmessage".
     */
    public final static String EB_TASK_MSG_REMINDER = "eb_task_msg_reminder";

    /**数据管理-导入数据*/
    public final static String BGM_IMPORTDATA="bgm_importdata";

    /** 规则运行分布式控制 */
    public final static String IS_NEED_MUTEX_LOCK = "isNeedMutexLock";
    /**系统管理-日志参数设置*/
    public final static String EB_LOG_PARAM_SETTING="eb_logparamsetting";

    /**私有云化-参数设置*/
    public final static String EB_PARAM_SETTING="eb_param_setting";
    /**分发模板分配-用户模板分配*/
    public final static String EB_TEMPLATE_USER_ALLOCATE="eb_templateuser_allocate";
    /**分发管理 - 用户模板分发 */
    public final static String EB_USER_TEMPLATE_REPORT="eb_usertemplatereport";
    /**分发管理 -用户模板分发-用户组相关*/
    public final static String EPM_PERM_ROLE = "epm_perm_role";
    /**
     * "epm_" identifier; the "_inh" suffix is part of the value.
     */
    public final static String EPM_USER_GROUP_USER_INH = "epm_usergroup_user_inh";
    /**数据管理-数据锁*/
    public final static String  BGMD_DATA_LOCK_CASE_LIST_NBG = "bgmd_datalockcaselist_nbg";

    /**
     * Ends with an underscore, so anything appended after it stays separated from
     * "openByHyperLink".
     */
    public static final String REPORT_OPEN_BY_HYPERLINK = "openByHyperLink_";   //从超链接打开的报表, session中的key
    //缓存打开报表时，原有隐藏行列信息
    public static final String HIDDEN_ROW_AND_COL_INFO = "hiddenRowAndColInfo";
    /**
     * Uppercase key that also ends with an underscore, like REPORT_OPEN_BY_HYPERLINK.
     */
    public static final String HYPERLINK_REPORTPROCESSQUOTE = "HYPERLINK_REPORTPROCESSQUOTE_";
    /**单元格维度和成员信息key*/
    public static final String CELL_DIMANDMEMBERS_INFO = "cellMemberInfo";
    /**动态表单外键条件缓存
     * key:cellMemberInfoOld 值为原始值*/
    public static final String CELL_DIMANDMEMBERS_INFO_OLD = "cellMemberInfoOld";

    /**存当前打开实体的number*/
    public static final String CURRENT_ENTITY_NUMBER = "current_entity_number";
    /**存当前打开实体的longnumber*/
    public static final String CURRENT_ENTITY_LONGNUMBER = "current_entity_longnumber";
    /**存当前打开实体的视图id*/
    public static final String CURRENT_ENTITY_VIEW_ID = "current_entity_view_id";
}
