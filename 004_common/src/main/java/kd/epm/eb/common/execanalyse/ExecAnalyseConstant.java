/*
 * Collects string keys, numeric limits and fixed lists for the analysis code; nothing here holds
 * state beyond these constants. Only the list constants run code when the class loads, reading
 * AnalysePreColType and SysDimensionEnum values. canClickRows and NOT_REMOVE_PAGE_DIMS are
 * fixed-size Arrays.asList views, so add and remove throw UnsupportedOperationException. FIX_ROWS
 * is an immutable one-element list holding SPEC_LEVEL_COUNT.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class ExecAnalyseConstant {

    /**
     * 特殊成员标识
     */
    public static final String Special_Member_Map = "specialMemberMap";
    /**
     * 替换名称
     */
    public static final String Replace_Name_Map = "replaceNameMap";
    /**
     * 主分录实体标识
     */
    public static final String ENTITY_KEY = "entryentity1";

    /**
     * maxShowRow, 10000, is the default that AnalyseQueryParameter gives its maxQueryData field.
     */
    public static final int maxShowRow = 10000;
    public static final int threadExecute = 5000;
    public static final int maxShowEntry = 7000000;
    public static final int maxExportRow = 500000;
    public static final int maxWindowRow = 1000;

    public static final String BASE_QUERY_PARAM = "baseQueryParam";
    /**
     * MAX_MONTH_MAP and AMOUNT_PERIODS hold the same strings that
     * AnalyseQueryParameter.toMapValues and its Map constructor use as literal keys, so the two
     * must change together.
     */
    public static final String MAX_MONTH_MAP = "maxMonthMap";
    public static final String INIT_QUERY_PARAM = "initQueryParam";
    public static final String CUR_QUERY_PARAM = "curQueryParam";
    public static final String AMOUNT_PERIODS = "amountPeriods";
    /**
     * AMOUNT_RANGE and AMOUNT_RANGE_LOW differ only in letter case, so a value stored under one
     * key is not found under the other.
     */
    public static final String AMOUNT_RANGE = "amountRange";
    public static final String AMOUNT_RANGE_LOW = "amountrange";
    public static final String NEED_TOTAL = "needTotal";
    public static final String PERIOD_RANGE = "periodRange";
    /**
     * PERIOD_PRE and PERIOD_AFTER both start with PERIOD_RANGE_PRE, so a test for that prefix
     * matches either of them.
     */
    public static final String PERIOD_PRE = "range_pre";
    public static final String PERIOD_AFTER = "range_after";
    public static final String PERIOD_RANGE_PRE = "range_";
    /**
     * The main entry key entryentity1 does not start with ENTITY_PREFIX, because it lacks the
     * underscore.
     */
    public static final String ENTITY_PREFIX = "entryentity_";
    public static final String PANEL_PREFIX = "panel_";
    public static final String DIM_KEY_MAP = "dimKeyMap";
    public static final String COL_KEY_MAP = "curColKeyMap";

    public static final String IS_LOAD_SCHEME = "loadScheme";
    public static final String FILTER_AP_KEY = "reportfilterap";
    public static final String QUERY_PANEL_KEY = "querypanel";
    public static final String TOTAL_PANEL_KEY = "totalpanel";
    public static final String SCHEME_FILTER_TAG = "schemefilter_tag";

    /**
     * path字段名后缀
     */
    public static final String PATH_SUFFIX = "_path";
    /**
     * 行维度控件名前缀
     */
    public static final String ROW_DIM_PROP_PRE = "rowdimprop_";

    /**
     * 列维度变化标志
     */
    public static final String COL_MEMBER_CHANGE = "colMembers_change";
    /**
     * 当前列维度成员
     */
    public static final String COL_MEMBER = "colMembers";
    /**
     * 最小期间成员
     */
    public static final String MIN_PERIOD_MEMBER = "minPeriodMember";
    /**
     * 合计标记改变
     */
    public static final String NEED_TOTAL_CHANGE = "needTotal_change";
    /**
     * 是否重置之前的设置
     */
    public static final String IS_RESET = "isReset";

    public static final String SPLIT_QUERY = "splitquery";
    /**
     * 是否校验维度权限
     */
    public static final String CHECK_DIM_PERM = "checkdimperm";
    /**
     * 基础权限标识
     */
    public static final String BASE_PERM_KEY = "#";

    /**
     * 可以点击的行标识
     */
    public static final List<AnalysePreColType> canClickRows = Arrays.asList(
            AnalysePreColType.OCCUPY, AnalysePreColType.EXECUTE, AnalysePreColType.ACTUAL,
            AnalysePreColType.BUD_OCCUPY);
    /**
     * 不能移除的页面维度
     */
    public static final List<String> NOT_REMOVE_PAGE_DIMS = Arrays.asList(
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()
    );

    public static final String PRE_EXPAND_DIM = "preExpandDim";
    public static final String NEXT_PAGE_START_ROW = "nextPageStartRow";
    public static final String PAGE_INDEX = "pageIndex";
    public static final String CUR_EXPAND_KEY = "curExpandKey";
    public static final String EXPAND_KEYS = "expandKeys";
    public static final String PATH_PANEL = "pathpanel";
    public static final String EXPAND_ROWS = "expandRows";
    public static final String REL_EXPAND_ROWS = "relExpandRows";
    public static final String INSERT_MAX_LIMIT_ROW = "insertMaxLimitRow";

    /**
     * 行展示层级
     */
    public static final String SPEC_LEVEL_COUNT = "spec_level_count";
    /**
     * 特殊行
     */
    public static final List<String> FIX_ROWS = Collections.singletonList(SPEC_LEVEL_COUNT);
    /**
     * 层级Key
     */
    public static final String SHOW_LEVEL = "showlevel";
    /**
     * 基准行维度成员
     */
    public static final String BASE_ROW = "baseRow";
    /**
     * 关联行维度成员
     */
    public static final String REL_ROW = "relRow";
    /**
     * 当前展开、下钻的成员
     */
    public static final String EXPAND_MEMBER = "expandMember";
    /**
     * 展开后的焦点行
     */
    public static final String EXPAND_FOCUS_ROW = "expandFocusRow";

}
