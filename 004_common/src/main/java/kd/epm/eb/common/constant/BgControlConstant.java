/*
 * Collects constants for budget control: String separators, property names and dotted paths,
 * version and snapshot type codes, control operation codes, control table and index names, bill
 * entity codes, voucher entry paths, warning-message placeholders, display-flag defaults and extra
 * columns for control records. isCheckRecord is read once, at class load, from the system property
 * budget_control_check_record. It is false unless that property equals "true", ignoring case. The
 * default warning text uses {key} placeholders whose keys equal ENTITY_NUMBER, ACCOUNT_NAME,
 * USER_DEFINED_DIM_ALL, PERIOD_NUMBER and similar fields, and the escaped-brace constants let a
 * regex match those braces literally.
 */
package kd.epm.eb.common.constant;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.ebcommon.common.Tuple;

public class BgControlConstant {

    /**启用后用于验证预算控制记录是否成功*/
    public final static boolean isCheckRecord = Boolean.parseBoolean(System.getProperty("budget_control_check_record","false"));
    /** 分隔符，感叹号 */
    public final static String SEP_EXCLAMATION_MARK = "!";
    /** 分隔符，小数点 */
    public final static String SEP_DECIMAL_MARK  = ".";
    /** 分隔符，下划线 */
    public final static String SEP_UNDERLINE_MARK = "_";
    /** 分隔符，逗号 */
    public final static String SEP_COMMA_MARK = ",";
    /** 分隔符，中文逗号 */
    public final static String SEP_COMMA_MARK_CHS = "，";
    /** 分隔符，百分号 */
    public final static String SEP_PERCENT_MARK = "%";
    /** 分隔符，@ */
    public final static String SEP_AT_MARK = "@";
    /** 分隔符，# */
    public final static String SEP_POUND_MARK = "#";
    /** 分隔符，单引号 */
    public final static String SEP_SINGLE_QUOTATION_MARK = "\'";
    /** 分隔符，符号` */
    public final static String SEP_OLAP_MARK = "`";
    /** 分隔符，& */
    public final static String SEP_AND_MARK = "&";
    /** 分隔符，全角& */
    public final static String SEP_AND_MARK_CHS = "＆";
    /** 分隔符，空格 */
    public final static String SEP_SPACE_MARK = " ";
    /** 专门用于出现在startWith语句中 */
    public final static char SEP_OLAP_MARKCHAR = '`';
    /** 专门用于出现在startWith语句中 */
    public final static char COLUMN_FIELD_STR = 'f';

    /** 正则用分割符，小数点 */
    public final static String SPL_DECIMAL_MARK = "\\.";
    /**
     * Carriage return followed by line feed, the same two chars as BgBaseConstant.ENTER and
     * LINE_FEED in that order.
     */
    public static final String NEW_LINE_MARK = "\r\n";

    public static final String EAS_BILLTYPE  = "bostype";
    /**
     * Bare field names; FIELD_NUMBER1 gives "billno" as an alternative name to FIELD_NUMBER.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_NUMBER1 = "billno";
    public static final String FIELD_SOURCE_ID = "sourceid";
    public static final String FIELD_SOURCE_AMOUNTS = "sourceamount";
    public static final String FIELD_LOWER_ID = "lowerid";
    /**
     * The dotted forms are appended to a reference property, e.g. "account" +
     * REGISTER_FIELD_LONGNUMBER gives "account.longnumber"; each "1" variant is the same name
     * without the dot.
     */
    public static final String REGISTER_FIELD_ID = ".id";
    public static final String REGISTER_FIELD_NUMBER = ".number";
    public static final String REGISTER_FIELD_NUMBER1 = "number";
    public static final String REGISTER_FIELD_NAME = ".name";
    public static final String REGISTER_FIELD_NAME1 = "name";
    public static final String REGISTER_FIELD_LONGNUMBER = ".longnumber";
    public static final String REGISTER_FIELD_LONGNUMBER1 = "longnumber";
    public static final String SCENARIO_NOSCENARIO = "NoScenario";

    /**默认实际版本*/
    public static final String V_ACTUAL = "ACTUAL";
    /**实际快照版本类型*/
    public static final String CT_ACTUAL = "EBChanges";
    /**占用快照版本类型*/
    public static final String CT_OCCUPATION = "Occupation";
    /**执行快照版本类型*/
    public static final String CT_EXECUTE = "Execute";

    /**实际变化快照版本类型*/
    public static final String CT_ACTUAL_CHANGES = "ActualChanges";

    /**集成快照数据类型标识*/
    public static final String CT_DATAINTEGRATION = "DataIntegration";

    /**报表、维表 自定义维度字段标识*/
    public static final String USERDEFINED_DIMENSION = "dim";
    /**预算自定义字段标识*/
    public static final String USERDEFINED_RECORD = "userdefined";

    /**
     * Equals USERDEFINED_RECORD + "id".
     */
    public static final String USERDEFINED_RECORDID = "userdefinedid";

    /**
     * Equals "userdefined" + USERDEFINED_DIMENSION + "id", that is, the record and dimension
     * markers joined with an id suffix.
     */
    public static final String USERDEFINED_DIMENSION_ID = "userdefineddimid";

    /**占用、减占用*/
    public static final String OPRULE_REQUEST = "requestBudget";
    /**释放*/
    public static final String OPRULE_RETURN = "returnBudget";
    /**结余*/
    public static final String OPRULE_CLOSE = "closeBudget";

    /**
     * Name of the control record table; the two constants that follow give the member index table
     * and its index name.
     */
    public static final String EB_CONTROL_RECORD_TABLE = "t_eb_bgcontrolrecord";
    /**预算控制成员索引表*/
    public static final String CONTROL_INDEX_TABLE = "t_eb_bgcontrolindex";
    public static final String CONTROL_INDEX_TABLE_INDEX = "ix_eb_bgcontrolindex";

    /**
     * Table-name prefixes; "t_eb_cr" begins with CONTROL_RECORD_TABLE_KEY_new ("t_eb_"), so a
     * startsWith check on the shorter prefix also matches names built on the longer one.
     */
    public static final String CONTROL_RECORD_TABLE_KEY = "t_eb_cr";
    public static final String CONTROL_RECORD_TABLE_KEY_new = "t_eb_";

    /**
     * Index-name prefixes for control record tables; the entity and "oa" forms add "e" and "oa" to
     * "ix_eb_cr", while "ix_eb_crr" adds "r".
     */
    public static final String CONTROL_RECORD_INDEX_KEY = "ix_eb_cr";
    public static final String CONTROL_RECORD_INDEX_REF_KEY = "ix_eb_crr";
    public static final String CONTROL_RECORD_INDEX_ENTITY_KEY = "ix_eb_cre";
    public static final String CONTROL_RECORD_INDEX_OA_KEY = "ix_eb_croa";

    /**
     * A second set of index prefixes built the same way on "ix_eb_cn", where "ix_eb_cne" and
     * "ix_eb_cnoa" line up with the entity and "oa" forms above.
     */
    public static final String CONTROL_RECORD_INDEX_KEY_NEW = "ix_eb_cn";
    public static final String CONTROL_RECORD_INDEX_ENTITY_KEY_NEW = "ix_eb_cne";
    public static final String CONTROL_RECORD_INDEX_OA_KEY_NEW = "ix_eb_cnoa";

    /**
     * All six expense bill codes below start with this prefix, so startsWith(EXPENSE) matches each
     * of them.
     */
    public static final String EXPENSE    = "er_";//费用单据前缀
    public static final String ER_DAILYAPPLYBILL = "er_dailyapplybill";
    public static final String ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";
    public static final String ER_TRIPREIMBURSEBILL = "er_tripreimbursebill";
    public static final String ER_DAILYOANBILL = "er_dailyloanbill";
    public static final String ER_TRIPREQBILL = "er_tripreqbill";
    public static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";

    public static final String EAS_BILL = "EAS_BILL";

    /** 核销 */
    public static final String WRITE_OFF_MONEY = "writeoffmoney";
    /** 核销申请 */
    public static final String WRITE_OFF_APPLY = "writeoffapply";
    /**清账单-分录 */
    public static final String CLEAR_LOAN_ENTRY = "clearloanentry";
    /**
     * These two entity codes do not start with EXPENSE, so a prefix check on "er_" does not catch
     * them.
     */
    public static final String PMAS_APPROVAL = "pmas_pro_approval";
    public static final String PMAS_PROJFUNDSOURCE = "pmas_projfundsource";
    /**预算占用*/
    public static final int MEMBER_BUDGET = 0;
    /**预算支出执行*/
    public static final int MEMBER_ACTUAL = 1;
    /**财务单据凭证*/
    public static final String GL_VOUCHER = "gl_voucher";

    /**
     * Entry-level property paths on gl_voucher all begin with "entries."; GL_ACCOUNT_DC goes one
     * step deeper, through the account reference.
     */
    public static final String GL_ASSGRP = "entries.assgrp";
    /**借贷方向*/
    public static final String GL_ENTRY_DC = "entries.entrydc";
    /**会计科目借贷方向*/
    public static final String GL_ACCOUNT_DC = "entries.account.dc";

    /** 借方本位币 */
    public static final String GL_BORROW_LOCAL = "entries.debitlocal";
    /** 贷方本位币 */
    public static final String GL_LEND_LOCAL = "entries.creditlocal";
    /** 借方原币 */
    public static final String GL_BORROW = "entries.debitori";
    /** 贷方原币 */
    public static final String GL_LEND = "entries.creditori";

    public static final String BD_ASSIST = "bd_asstacttype";
    public static final String GL_ASSIST = "gl_assist";

    public static final String GL_DAP = "ai_daptracker";

    /**
     * JSON object that maps each display column key to 0 or 1, e.g. "version":1 and "budget":0;
     * the "\n" inside the first literal falls between two members, where JSON allows whitespace,
     * so the joined text still parses.
     */
    public static final String CUSTOM_SHOW_PARAM_JSON = "{\"modelname\":1,\"rorgunit\":0,\"account\":0,\"version\":1,\"currency\":1,\"period\":0,\"changetype\":1,\"auditTrail\":1,\"allmember\":0,\"groupname\":0,\"controltype\":0,\"isgroup\":1,\"coefficient\":1,\"isbeyond\":0,\"budget\":0,\"realbudget\":1\n" +
            ",\"actual\":1,\"acturechanges\":0,\"budgetoccupation\":0,\"occupation\":0,\"execute\":0,\"balane\":0}";

    /**
     * 预算控制方案中，最多支持的自定义维度个数
     */
    public static final int MAX_CONTROL_TYPE_USER_DINED_DIM = 7;
    /**
     * 控制规则中，最多支持的自定义维度个数
     */
    public static final int MAX_DIMMATE_RULE_USER_DIFINED_DIM = 6;
    /**
     * 默认的告警内容
     */
    public static final String DEFAULT_MESSAGE_CONTENT = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
    /**
     * 实例编号
     */
    public static final String MODEL_NUMBER = "model.number";
    /**
     * 实例名称
     */
    public static final String MODEL_NAME = "model.name";
    /**
     * 组织单位编号
     */
    public static final String ENTITY_NUMBER = "entity.number";
    /**
     * 组织单位名称
     */
    public static final String ENTITY_NAME = "entity.name";
    /**
     * 会计科目编号
     */
    public static final String ACCOUNT_NUMBER = "account.number";
    /**
     * 会计科目名称
     */
    public static final String ACCOUNT_NAME = "account.name";
    /**
     * 版本编号
     */
    public static final String VERSION_NUMBER = "version.number";
    /**
     * 版本名称
     */
    public static final String VERSION_NAME = "version.name";
    /**
     * 币种编号
     */
    public static final String CURRENCY_NUMBER = "currency.number";
    /**
     * 币种名称
     */
    public static final String CURRENCY_NAME = "currency.name";
    /**
     * 期间编号
     */
    public static final String PERIOD_NUMBER = "period.number";
    /**
     * 期间名称
     */
    public static final String PERIOD_NAME = "period.name";
    /**
     * 变动类型编号
     */
    public static final String CHANGE_TYPE_NUMBER = "changetype.number";
    /**
     * 变动类型名称
     */
    public static final String CHANGE_TYPE_NAME = "changetype.name";
    /**
     * 审计线索编号
     */
    public static final String AUDIT_TRAIL_NUMBER = "audittrail.number";
    /**
     * 审计线索名称
     */
    public static final String AUDIT_TRAIL_NAME = "audittrail.name";
    /**
     * 自定义维度全称
     */
    public static final String USER_DEFINED_DIM_ALL = "userdefineddim.all";
    /**
     * 自定义维度全部编号
     */
    public static final String USER_DEFINED_DIM_ALL_NUMBER = "userdefineddim.all.number";
    /**
     * 自定义维度全部名称
     */
    public static final String USER_DEFINED_DIM_ALL_NAME = "userdefineddim.all.name";
    /**
     * 预算
     */
    public static final String BUDGET = "budget";
    /**
     * 实际支出
     */
    public static final String REAL_BUDGET = "realbudget";
    /**
     * 已占用
     */
    public static final String OCCUPATION = "actual.occupation";
    /**
     * 已执行
     */
    public static final String EXECUTE = "actual.execute";

    /**
     * 实际变化数
     */
    public static final String ACTUAL_CHANGES = "actual.actualchanges";

    /**
     * 预算占用
     */
    public static final String BUDGET_OCCUPATION = "actual.budgetoccupation";

    /**
     * 预算结余
     */
    public static final String BALANCE = "balance";
    /**
     * 预算超额
     */
    public static final String BEYOND_MESSAGE = "beyondmessage";

    /**
     * 格式化数据格式：千分位两位小数
     */
    public static final String DECIMAL_FORMAT = "#,##0.00";

    /**
     * @description 左大括号转义，因为正则里是用来表示量词
     */
    public static final String LEFT_BRACE_MARK_TURN = "\\{";
    /**
     * @description 右大括号转义，因为正则里是用来表示量词
     */
    public static final String RIGHT_BRACE_MARK_TURN = "\\}";

    /**
     * Plain result marker text.
     */
    public static final String SUCCESS = "success";

    /**
     * Holds "data"; the datatype paths below start with "datatype.", not with this value.
     */
    public static final String DATATYPE = "data";
    /**
     * 数据类型动态对象字段 数据类型编码
     */
    public static final String DATATYPE_NUMBER = "datatype.number";
    /**
     * 数据类型动态对象字段 数据类型名称
     */
    public static final String DATATYPE_NAME = "datatype.name";
    /**
     * @description 年维度编号
     */
    public static final String YEAR = "period.number";
    /**
     * @description 年编号
     */
    public static final String YEAR_NUMBER = "period.number";
    /**
     * @description 年名称
     */
    public static final String YEAR_NAME = "period.name";
    /**
     * @description 任务类型
     */
    public static final String TASKTYPE = "tasktype";

    /**
     * @description 任务名称
     */
    public static final String TASKNAME = "taskname";
    /**
     * @description 发送人
     */
    public static final String SENDID = "sendid";
    /**
     * @description 接收人
     */
    public static final String RECEIVER = "receiver";

    /**
     * Each Tuple holds a column name, a SQL type and a default literal, e.g. ("fstatus",
     * "char(1)", "'1'"); the string-type defaults already carry their SQL quotes, while the bigint
     * defaults are a bare 0.
     */
    public static List<Tuple<String, String, String>> addCRCols = Lists.newArrayList(
            Tuple.create("fentryid", "bigint", "0"), Tuple.create("foccperiodid", "bigint", "0"),
            Tuple.create("focctype", "nvarchar(80)", "' '"), Tuple.create("fbgmemberjson", "nvarchar(1000)", "' '"),
            Tuple.create("frequestid", "nvarchar(50)", "' '"), Tuple.create("fstatus", "char(1)", "'1'"));
}
