/*
 * Holds shared key strings for the warning report entity, its entry rows and their nested
 * sub-collections, plus the keys of warning data maps. The comparator reads DATA_ITEM_NUMBER, and
 * the message helper reads EB_WARNINGREPORT, ENTRY and ENTRY_USERDEFINED.
 */
package kd.epm.eb.control.warning;

public class ControlWarningConstant {
    public static final String EB_WARNINGREPORT = "bgc_warningreport";
    public static final String ENTRY = "entryentity";
    public static final String ENTRY_VALUE = "subentryentity";

    public static final String ENTRY_USERDEFINED = "userdefineds";

    /**
     * Groups the two nested collection keys found under each entry row (value rows and
     * user-defined dimension rows) so they can be processed together.
     */
    public static final String[] ENTRY_COLL_FIELDS = {
            ENTRY_VALUE,
            ENTRY_USERDEFINED};
    public static final String DATA_ITEM = "item";
    public static final String DATA_ITEM_NUMBER = "itemnumber";
    public static final String DATA_ITEM_NAME = "itemnumber";
    public static final String DATA_NEED_UNIT = "need_unit";
    public static final String DATA_PERIOD_TOTAL = "total";
    public static final String WARNING_ID = "warningid"; //预警方案id
    //项目维度周期与费率周期关联的属性
    public static final String RATE_PROPERTY = "rate.time_plan";
    public static final Long TIME_PLAN_ID = 1672626688300977152L;
}
