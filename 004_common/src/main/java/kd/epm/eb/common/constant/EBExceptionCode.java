/*
 * Holds the error code strings raised by the budget module. Each code is "EB" followed by two
 * digits for an area and four for the case: 09 for budget occupation control, 03 for data checks,
 * 04 for advanced reporting, 05 for examine checks and 06 for out-of-range access.
 * OLAP_SERVICE_CODE, "EB04", is a prefix of every EB04 code below, so a startsWith test on it
 * matches that whole group.
 */
package kd.epm.eb.common.constant;

public final class EBExceptionCode {

    /****************** 预算占用控制 相关 *************************/
    public static final String BEYOND_BUDGET = "EB090001";
    /**
     * This is the second code of the EB09 group.
     */
    public static final String CONTROL_RULE_CUSTOM_PROPERTY_CHECK = "EB090002";
    /****************** 预算超预算检查 *************************/
    /**
     * 数据检查
     */
    public static final String DATA_CHECK = "EB030001";

    /****************** 高级编报相关 *************************/
    /**
     * 服务异常
     */
    public static final String OLAP_SERVICE_CODE = "EB04";
    // 服务异常：异常中包含“top 不能大于 xxx”
    public static final String OLAP_SERVICE_TOP = "EB040001";
    // 服务异常：异常中包含“找不到文件或名称”
    public static final String OLAP_SERVICE_CHECK = "EB040002";
    // 服务异常：未知的异常
    public static final String OLAP_SERVICE_ERROR = "EB040003";
    // 表达式：解析异常
    public static final String OLAP_EXPRESSION_PARSE_ERROR = "EB040050";
    // 表达式：执行异常
    public static final String OLAP_EXPRESSION_EXECUTE_ERROR = "EB040100";
    // 处理多维数据集相关异常
    public static final String SHREK_SERVICE_CUBE_ERROR = "EB040501";
    // 处理维度相关异常
    public static final String SHREK_SERVICE_DIMENSION_ERROR = "EB040511";
    // 处理成员相关异常
    public static final String SHREK_SERVICE_MEMBER_ERROR = "EB040521";
    // 处理query查询相关异常
    public static final String SHREK_SERVICE_QUERY_ERROR = "EB040551";
    // 处理save保存相关异常
    public static final String SHREK_SERVICE_SAVE_ERROR = "EB040561";

    /**
     * The EB05 codes number the examine failures from 0001 to 0006: missing check type, deviation,
     * behaviour or data range, a calculation error, and a range that is too large.
     */
    public static final String EXAMINE_CHECKTYPE_NULL = "EB050001";
    public static final String EXAMINE_DEVIATION_NULL = "EB050002";
    public static final String EXAMINE_CHECKBEHAVIOR_NULL = "EB050003";
    public static final String EXAMINE_CALCULA_ERROR = "EB050004";
    public static final String EXAMINE_DATA_RANGE_NULL = "EB050005";
    /**
     * This is the last code of the EB05 group. The next group begins at EB060001.
     */
    public static final String EXAMINE_DATA_RANGE_TOO_LARGE = "EB050006";

    // 越权异常
    public static final String OUT_OF_RANGE = "EB060001";
}
