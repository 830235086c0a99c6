/*
 * Collects the field keys and status texts used by budget tasks: model, org, version, data type
 * and year, each with dotted number and name forms. It also holds three fixed arrays of lookup
 * keys and filter-dimension keys. The arrays are reached only through instance getters on a lazily
 * created singleton, so callers first call getInstance() and then a getter. LEFT_BRACE_MARK_TURN
 * and RIGHT_BRACE_MARK_TURN hold a backslash before the brace, so they can be passed to regex
 * methods such as String.split, where a bare brace has special meaning. The status values "0" and
 * "1" are strings, so they are compared as text.
 */
package kd.epm.eb.common.constant;

public class BgTaskConstant {
    private BgTaskConstant() {
    }

    /**
     * Holds 19 keys: ten fixed dimensions from entity to datatype, followed by customize1 to
     * customize9.
     */
    private static final String[] F7KEYS = new String[]{
            "ebf7_entity",
            "ebf7_account",
            "ebf7_metric",
            "ebf7_budgetperiod",
            "ebf7_changetype",
            "ebf7_internalcompany",
            "ebf7_currency",
            "ebf7_audittrail",
            "ebf7_version",
            "ebf7_datatype",
            "ebf7_customize1",
            "ebf7_customize2",
            "ebf7_customize3",
            "ebf7_customize4",
            "ebf7_customize5",
            "ebf7_customize6",
            "ebf7_customize7",
            "ebf7_customize8",
            "ebf7_customize9"};

    /**
     * Holds 60 keys. The first 19 are the same as F7KEYS in the same order, so index 0 to 18 name
     * the same key in both arrays. These are followed by customize10 through customize50.
     */
    private static final String[] ALLF7KEYS = new String[]{
            "ebf7_entity",
            "ebf7_account",
            "ebf7_metric",
            "ebf7_budgetperiod",
            "ebf7_changetype",
            "ebf7_internalcompany",
            "ebf7_currency",
            "ebf7_audittrail",
            "ebf7_version",
            "ebf7_datatype",
            "ebf7_customize1",
            "ebf7_customize2",
            "ebf7_customize3",
            "ebf7_customize4",
            "ebf7_customize5",
            "ebf7_customize6",
            "ebf7_customize7",
            "ebf7_customize8",
            "ebf7_customize9",
            "ebf7_customize10",
            "ebf7_customize11",
            "ebf7_customize12",
            "ebf7_customize13",
            "ebf7_customize14",
            "ebf7_customize15",
            "ebf7_customize16",
            "ebf7_customize17",
            "ebf7_customize18",
            "ebf7_customize19",
            "ebf7_customize20",
            "ebf7_customize21",
            "ebf7_customize22",
            "ebf7_customize23",
            "ebf7_customize24",
            "ebf7_customize25",
            "ebf7_customize26",
            "ebf7_customize27",
            "ebf7_customize28",
            "ebf7_customize29",
            "ebf7_customize30",
            "ebf7_customize31",
            "ebf7_customize32",
            "ebf7_customize33",
            "ebf7_customize34",
            "ebf7_customize35",
            "ebf7_customize36",
            "ebf7_customize37",
            "ebf7_customize38",
            "ebf7_customize39",
            "ebf7_customize40",
            "ebf7_customize41",
            "ebf7_customize42",
            "ebf7_customize43",
            "ebf7_customize44",
            "ebf7_customize45",
            "ebf7_customize46",
            "ebf7_customize47",
            "ebf7_customize48",
            "ebf7_customize49",
            "ebf7_customize50"};


    /**
     * Reads the static array through this. It returns that one array instance itself, so every
     * caller sees the same instance.
     */
    public String[] getF7Keys() {
        return this.F7KEYS;
    }

    /**
     * Returns the static 60-key array instance in the same way as getF7Keys.
     */
    public String[] getAllF7Keys() {
        return this.ALLF7KEYS;
    }

    /**
     * Holds 19 entries, filter_dim1 to filter_dim19, which is the same count as F7KEYS.
     */
    private static final String[] FILTER_KEYS = new String[]{"filter_dim1",
            "filter_dim2",
            "filter_dim3",
            "filter_dim4",
            "filter_dim5",
            "filter_dim6",
            "filter_dim7",
            "filter_dim8",
            "filter_dim9",
            "filter_dim10",
            "filter_dim11",
            "filter_dim12",
            "filter_dim13",
            "filter_dim14",
            "filter_dim15",
            "filter_dim16",
            "filter_dim17",
            "filter_dim18",
            "filter_dim19"

    };

    /**
     * Returns the static filter array instance itself, so every caller sees the same one.
     */
    public String[] getFilterKeys() {
        return this.FILTER_KEYS;
    }

    /**
     * The field is volatile, so a thread that sees a non-null reference also sees the fully
     * constructed object.
     */
    private static volatile BgTaskConstant instance = null;

    /**
     * Uses double-checked locking. The first check skips the lock once the instance exists, and
     * the lock is taken only while the instance is still null.
     */
    public static BgTaskConstant getInstance(){
        // This check runs without the lock, so it is cheap on every call after the first.
        if(instance==null){
            synchronized (BgTaskConstant.class){
                // This is checked again inside the lock because two threads can both pass the
                // outer check. Without this check, each of them would create its own instance.
                if(instance==null){
                    instance = new BgTaskConstant();
                }
            }
        }
        // After the first successful call, this returns the same instance for the rest of the
        // process.
        return instance;
    }
    /**
     * 消息
     */
    public static final String MESSAGE = "message";
    /**
     * 体系
     */
    public static final String MODEL = "model";
    /**
     * 体系编码
     */
    public static final String MODEL_NUMBER = "model.number";
    /**
     * 体系名称
     */
    public static final String MODEL_NAME = "model.name";
    /**
     * 组织
     */
    public static final String ORG = "org";
    /**
     * 组织编码
     */
    public static final String ORG_NUMBER = "org.number";
    /**
     * 组织名称
     */
    public static final String ORG_NAME = "org.name";
    /**
     * 版本
     */
    public static final String VERSION = "version";
    /**
     * 版本编码
     */
    public static final String VERSION_NUMBER = "version.number";
    /**
     * 版本名称
     */
    public static final String VERSION_NAME = "version.name";
    /**
     * 版本类型
     */
    public static final String DATATYPE = "datatype";
    /**
     * 版本类型编码
     */
    public static final String DATATYPE_NUMBER = "datatype.number";
    /**
     * 版本类型名称
     */
    public static final String DATATYPE_NAME = "datatype.name";
    /**
     * 年
     */
    public static final String YEAR = "year";
    /**
     * 年编码
     */
    public static final String YEAR_NUMBER = "year.number";
    /**
     * 年名称
     */
    public static final String YEAR_NAME = "year.name";

    /**
     * 目录
     */
    public static final String CATALOG = "catalog";

    /**
     * 任务名称
     */
    public static final String TASKNAME = "taskname";

    /**
     * 已提交标识
     */
    public static final String SENDID = "sendid";

    /**
     * 待接收对象ID
     */
    public static final String RECEIVER = "receiver";

    /**
     * 左花括号匹配
     */
    public static final String LEFT_BRACE_MARK_TURN = "\\{";
    /**
     * 右花括号匹配
     */
    public static final String RIGHT_BRACE_MARK_TURN = "\\}";
    /**
     * Messagedata success,
     */
    public static final String SUCCESS = "success";
    /**
     * messagedata
     */
    public static final String MESSAGEDATA = "messagedata";
    /**
     * 无效状态 0
     */
    public static final String INVALID_STATUS = "0";
    /**
     * 有效状态 1
     */
    public static final String VALID_STATE = "1";

    /**
     * Holds the generic identifier key "id", which sits alongside the model and org keys above.
     */
    public static final String ID = "id";
}
