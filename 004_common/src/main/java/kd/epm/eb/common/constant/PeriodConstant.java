package kd.epm.eb.common.constant;

/**
 * 期间相关常量
 *
 */
public class PeriodConstant {
    /**
     * 期间 年常量
     */
    public static final String YEAR = "FY";

    /**
     * 期间 半年常量
     */
    public static final String HALF_YEAR = "HF";

    /**
     * 期间 季度常量
     */
    public static final String QUARTER = "Q";

    /**
     * 期间 月度常量
     */
    public static final String MONTH = "M";


    /**
     * 期间 月内周常量
     */
    public static final String MONTH_WEEK = "MW";

    /**
     * 期间 十日旬常量（月内三个十日旬）
     */
    public static final String TEN_DAYS = "TD";

    /**
     * 期间 周常量
     */
    public static final String WEEK = "W";

    /**
     * 期间 日常量
     */
    public static final String DAY = "D";
    /**
     * 期间 首次上线 的 年份常量
     */
    public static final String LEAD_YEAR = "Y";

    /**
     * 期间类型 年
     */
    public static final int TYPE_YEAR = 1;

    /**
     * 期间类型 半年
     */
    public static final int TYPE_HALF_YEAR = 2;


    /**
     * 期间类型 季度
     */
    public static final int TYPE_QUARTER = 3;

    /**
     * 期间类型 月度
     */
    public static final int TYPE_MONTH = 4;

    /**
     * 期间类型 月度周 4 ，5 ，4
     */
    public static final int TYPE_MONTH_WEEK = 5;


    /**
     * 期间类型 十日旬（月内三个十日旬）
     */
    public static final int TYPE_TEN_DAYS = 6;

    /**
     * 期间类型 周
     */
    public static final int TYPE_WEEK = 7;

    /**
     * 期间类型 日
     */
    public static final int TYPE_DAY = 8;


}
