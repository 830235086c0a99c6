/*
 * Steps and converts planning period numbers, which are a category prefix plus digits (M_M05,
 * Q_Q3, YD_D0315), and fiscal year numbers such as FY2018. Prefix matching and splitPeriod feed
 * getLastPeriod, which subtracts one within a period family or, at a first period, wraps to the
 * previous cycle's last period, either from a fixed table or by querying epm_periodmembertree for
 * the model. Year stepping shifts the FY number and keeps it only if epm_yearmembertree has it for
 * the model. Date helpers read a period row's eff/exp month and day and build Date or Timestamp
 * values with a year in the system default zone. The static dayofMonth array is shared by all
 * callers and refilled at each getLastPeriod call.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.SysMembConstant;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class PeriodUtils {
    private static final String[]  array = new String[] {
    		"M_","Q_","YD_","YW_","HF_"
    };

    // 标准期间类别前缀
    public static final String P_M_01_PREFIX = "M_M";
    public static final String P_YD_M_PREFIX = "YD_M";
    public static final String P_YD_D_PREFIX = "YD_D";
    public static final String P_M_Q1_PREFIX = "M_Q";
    public static final String P_M_HF1_PREFIX = "M_HF";
    public static final String P_Q_HF1_PREFIX = "Q_HF";
    public static final String P_Q_Q1_PREFIX = "Q_Q";
    public static final String P_HF_HF1_PREFIX = "HF_HF";

    /**
     * Sentinel that getPeriodType returns when no standard prefix matches.
     */
    public static final String NOT_STANDARD_PERIOD = "not_standard_period";
    /**
     * Stripped from a year number to read its digits, so FY2018 yields 2018 in getLastYear and
     * getNextYear.
     */
    public static final String FY_PREFIX = "FY";

    /**
     * Unmodifiable set of the category prefixes; none of them is a prefix of another, so a period
     * number matches at most one.
     */
    public static final Set<String> Standard_Period = Collections.unmodifiableSet(Sets.newHashSet(P_M_01_PREFIX, "M_Q", "M_HF", "Q_HF",
            "Q_Q", "HF_HF", "YD_M","YD_D"));
    /**
     * Shared static buffer sized to SysMembConstant.dayofMonth; getLastPeriod copies the values
     * into it on every call before reading it.
     */
    private static final int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");


    /**
     * 日期Date转字符串
     * @param date
     * @param df
     * @return
     */
    public static String formatDate(Date date, DateTimeFormatter df) {
        // The Date instant is read in the system default zone before formatting, so the same Date
        // can give different strings on servers in different zones.
        LocalDateTime datetime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return datetime.format(df);
    }

    /**
     * 判断是否是标准的月度、季度、半年度期间类型
     *
     * @param period
     * @return
     */
    public static boolean isStandardPeriod(String period) {
        // Null or empty input is reported as non-standard instead of failing on startsWith.
        if(StringUtils.isEmpty(period)){
            return false;
        }
        return Standard_Period.stream().anyMatch(p -> period.startsWith(p));
    }

    /**
     * 获取period所属的标准类别前缀，非标准期间返回 not_standard_period
     * @param period
     * @return
     */
    public static String getPeriodType(String period) {
        // Returns the single prefix that matches, e.g. Q_HF2 gives Q_HF; a null period fails here
        // because, unlike isStandardPeriod, there is no empty check.
        for(String pf:Standard_Period) {
            if (period.startsWith(pf)) {
                return pf;
            }
        } 
        return NOT_STANDARD_PERIOD;
    }
    /**
     * 期间值，去标准类别前缀，转成int类型
     *
     * @param period
     * @return
     */
    public static int trans2IntPeriod(String period) {
        // Rejects numbers without a known prefix so the substring below always strips a real
        // prefix.
        if (!isStandardPeriod(period)) {
            throw new KDBizException(String.format("%s is not standard period prefix,can't trans to int value!",period));
        }
        int periodInt = 0;
        for(String pf:Standard_Period) {
            if (period.startsWith(pf)) {
                // Parses what follows the prefix, so M_M05 gives 5 and YD_D0315 gives 315;
                // non-digit trailing text throws NumberFormatException.
                periodInt = Integer.parseInt(period.substring(pf.length()));
            }
        }
        return periodInt;
    }

    /**
     * Use: 为了解析： LastPeriod
     * 解析期间：
     *
     * @param currentRuntimePeriod 运行期间
     * @param periodNum            动态成员 eg : LastPeriod
     * @param isIncludeAdjPeriod   是否启用调整期
     * @return
     */
    public static Optional<String> trans2SpecificPeriod(String modelNum,String currentRuntimePeriod, String periodNum, boolean isIncludeAdjPeriod) {
        // LastPeriod is resolved through getLastPeriod and may come back empty; CurrentPeriod maps
        // to the runtime period; any other text is taken as a literal period number.
        if ("LastPeriod".equals(periodNum)) {
            return getLastPeriod(modelNum,currentRuntimePeriod, isIncludeAdjPeriod);
        } else if("CurrentPeriod".equals(periodNum)){
            return Optional.of(currentRuntimePeriod);
        } else {
            return Optional.of(periodNum);
        }
    }

    /**
     * Use： 为了解析：LastYear
     * 解析期间的财年：
     *
     * @param currentRuntimeFy 运行财年:FY2018
     * @param fyNum            动态成员:LastYear
     * @return
     */
    public static Optional<String> trans2SpecificFy(String modelNum,String currentRuntimeFy, String fyNum) {
        // Same dispatch as trans2SpecificPeriod but for years: LastYear is looked up in the model
        // and may be empty, CurrentYear maps to the runtime year, anything else passes through.
        if ("LastYear".equals(fyNum)) {
            return getLastYear(modelNum,currentRuntimeFy);
        } else if("CurrentYear".equals(fyNum)){
            return Optional.of(currentRuntimeFy);
        } else {
            return Optional.of(fyNum);
        }
    }

    /**
     * 获取上一期
     *
     * @param modelNum
     * @param periodNum
     * @param isIncludeAdjPeriod
     * @return
     */
    public static Optional<String> getLastPeriod(String modelNum,String periodNum, boolean isIncludeAdjPeriod) {
        String lastPeriod = null;
        // Refills the shared dayofMonth buffer, which the YD_D branch reads when a day steps back
        // past the 1st.
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i).intValue();
        }
        try {
            // Every YD_ number goes through the day/month branch below and skips the
            // adjustment-period query and the old-type remapping.
            boolean isYD_Day = periodNum.startsWith("YD_");
            String[] splitArr = splitPeriod(periodNum);
            if (isFirstPeriod(periodNum)) {
                if(!isYD_Day && isIncludeAdjPeriod){
                    //查找上一年度的最后一期
                    QFBuilder qf = new QFBuilder();
                    // With adjustment periods the previous cycle may end beyond the standard last
                    // period, so the highest number with the same prefix in this model is fetched,
                    // sorted descending and limited to one row; if nothing matches, the result
                    // stays empty.
                    qf.add("number", "like",  splitArr[0]+"%");
                    qf.add("model.number", "=", modelNum);
                    DynamicObjectCollection coll = QueryServiceHelper.query("epm_periodmembertree","number",qf.toArray(),"number desc",1);
                    if(coll.size() > 0 ){
                        lastPeriod = coll.get(0).getString("number");
                    }

                }else{
                    // Without adjustment periods the last period comes from a fixed table, e.g.
                    // M_M01 gives M_M12 and Q_Q1 gives Q_Q4.
                    lastPeriod = transLastPeriod(splitArr[0]);
                }
            } else {
                // 非第一期:直接减法
                if(isYD_Day){
                    if(P_YD_M_PREFIX.equals(splitArr[0])){
                        // YD_M05 gives "04", so the result is YD_M04.
                        lastPeriod =String.format("%02d",Integer.parseInt(splitArr[1]) - 1);
                    }else if(P_YD_D_PREFIX.equals(splitArr[0])){
                        // YD_D digits are MMDD: YD_D0315 gives month 3 and day 15, and the result
                        // is YD_D0314.
                        int mouth = Integer.parseInt(splitArr[1].substring(0, 2));
                        int day = Integer.parseInt(splitArr[1].substring(2));
                        day = day - 1;
                        if(day == 0){
                            mouth = mouth - 1;
                            // When day 1 steps back, the month is decremented and the day is read
                            // from dayofMonth at that decremented month index.
                            day = dayofMonth[mouth];
                        }
                        lastPeriod =String.format("%02d%02d",mouth,day);
                    }
                    return Optional.ofNullable( splitArr[0]+lastPeriod);
                }
                int intPeriod = Integer.parseInt(splitArr[1]);
                // Numbers past the standard range (M_M13, Q_Q5, HF_HF3) are mapped to the period
                // two below the standard last (M_M11, Q_Q3, HF_HF1) rather than decremented by
                // one.
                if (intPeriod > 12 && P_M_01_PREFIX.equals(splitArr[0])) {
                    intPeriod = 11;  // 切换旧月度类型，保持旧的调整期的逻辑
                } else if (intPeriod > 4 && "Q_Q".equals(splitArr[0])) {
                    intPeriod = 3;  // 切换旧季度类型，保持旧的调整期的逻辑
                } else if (intPeriod > 2 && "HF_HF".equals(splitArr[0])) {
                    intPeriod = 1;  // 切换旧半年度类型，保持旧的调整期的逻辑
                }else{
                    intPeriod = intPeriod - 1;
                }
                // Example: M_M05 splits to M_M and 05, becomes 4, and is rebuilt as M_M04.
                lastPeriod = combiePeriod(intPeriod, splitArr[0]);
            }
            return Optional.ofNullable(lastPeriod);
        } catch (NumberFormatException e) {
            lastPeriod = null;
            return Optional.ofNullable(lastPeriod);
        }
    }

    /**
     * 获取当前期间的上一期，取不到时抛出异常
     * 判断是否是第一期。
     * 如果是第一期，获取上一财年的最后一期
     * 如果不是第一期，直接减法
     *
     * @param periodNum
     * @param isIncludeAdjPeriod 是否启用调整期
     * @return
     */
    public static String getLastPeriodElseThrowException(String modelNum,String periodNum, boolean isIncludeAdjPeriod) {

        // Converts the empty result of getLastPeriod into a business exception with a localized
        // message.
        String lastPeriod = getLastPeriod(modelNum,periodNum, isIncludeAdjPeriod).orElse(null);
        if (lastPeriod != null) {
            return lastPeriod;
        }
        throw new KDBizException(ResManager.loadKDString("当前期间已经是该体系最早的期间。", "PeriodUtils_0", "epm-eb-common", new Object[0]));
    }

    /**
     * 获取当前财年的上一财年
     *
     * @param modelNum
     * @param fyNum
     * @return
     */
    public static Optional<String> getLastYear(String modelNum,String fyNum) {
        // FY2018 gives 2017, and FY2017 is returned only if that year exists in the model's year
        // tree.
        int year = Integer.parseInt(fyNum.substring(FY_PREFIX.length()));
        year = year - 1;
        String lastFY = FY_PREFIX + year;

        if(!QueryServiceHelper.exists("epm_yearmembertree",  new QFBuilder()
                .add("number", "=", lastFY)
                .add("model.number", "=",modelNum)
                .toArray())){
            lastFY = null;
        }
        return Optional.ofNullable(lastFY);
    }


    /**
     * 获取当前财年的下一财年
     *
     * @param modelNum
     * @param fyNum
     * @return
     */
    public static Optional<String> getNextYear(String modelNum,String fyNum) {
        // Mirror of getLastYear: FY2018 gives FY2019, which is returned only if the model's year
        // tree has it.
        int year = Integer.parseInt(fyNum.substring(PeriodUtils.FY_PREFIX.length()));
        year = year + 1;
        String lastFY = FY_PREFIX + year;
        if(!QueryServiceHelper.exists("epm_yearmembertree",  new QFBuilder()
                .add("number", "=", lastFY)
                .add("model.number", "=",modelNum)
                .toArray())){
            lastFY = null;
        }
        return Optional.ofNullable(lastFY);
    }

    /**
     * 获取当前财年的上一财年
     *
     * @param fyNum
     * @return
     */
    public static String getLastYearElseThrowException(String modelNum,String fyNum) {
        // Converts the empty result of getLastYear into a business exception.
        String lastFY = getLastYear(modelNum,fyNum).orElse(null);
        if (lastFY != null) {
            return lastFY;
        }
        throw new KDBizException(ResManager.loadKDString("当前年已经是该体系最早的财年。", "PeriodUtils_1", "epm-eb-common", new Object[0]));
    }

    /**
     * 获取当前财年，当前期间的上一个期间。可以处理跨财年一期的逻辑。
     *
     * @param modelNum
     * @param currFYNum
     * @param currPeriodNum
     * @param isIncludeAdjPeriod
     * @return
     */
    public static String[] getLastPeriodIncludeYear(String modelNum,String currFYNum, String currPeriodNum, boolean isIncludeAdjPeriod) {
        // The period is computed before the year check; for a first period such as M_M01, the year
        // is also moved back, and that slot is null when the previous year is missing.
        Optional<String> lastPeriod = getLastPeriod(modelNum,currPeriodNum, isIncludeAdjPeriod);
        String periodNum = lastPeriod.orElse(null);
        if (isFirstPeriod(currPeriodNum)) {
            Optional<String> year = getLastYear(modelNum,currFYNum);
            return new String[]{year.orElse(null), periodNum};
        }
        return new String[]{currFYNum, periodNum};

    }

    /**
     * 获取上一个周期的最后一期
     * <p>
     * 月度: M_M12
     * 季度: M_Q4
     * 半年度: M_HF2
     *
     * @param periodPrefix 期间前缀
     */
    private static String transLastPeriod(String periodPrefix) {
        // Gives the last period of the previous cycle for each prefix; any prefix not listed
        // throws.
        switch (periodPrefix) {
            case P_M_01_PREFIX:
            case P_YD_M_PREFIX:
                return periodPrefix + "12";
            case P_YD_D_PREFIX:
                return periodPrefix + "1231";
            case P_M_Q1_PREFIX:
                return periodPrefix+"4";
            case P_M_HF1_PREFIX:
                return periodPrefix+"2";
            case P_Q_HF1_PREFIX:
                return periodPrefix+"2";
            case P_Q_Q1_PREFIX:
                return periodPrefix+"4";
            case P_HF_HF1_PREFIX:
                return periodPrefix+"2";
            default:
                throw new KDBizException("not support Period"+periodPrefix);
        }
    }

    /**
     * 是否第一期
     *
     * @param periodNum
     * @return
     */
    public static boolean isFirstPeriod(String periodNum) {
        // Only these exact strings count as first periods, so a variant such as M_M1 is treated as
        // a later period.
        return "M_M01".equals(periodNum) ||
                "M_Q1".equals(periodNum) ||
                "M_HF1".equals(periodNum) ||
                "Q_HF1".equals(periodNum) ||
                "Q_Q1".equals(periodNum) ||
                "HF_HF1".equals(periodNum) ||
                "YD_M01".equals(periodNum) ||
                "YD_D0101".equals(periodNum);
    }

    /**
     * 拆分期间 返回[前缀,06]
     *
     * @param periodNum
     * @return
     */
    public static String[] splitPeriod(String periodNum) {
        // Scans for the first digit, so M_M06 splits into M_M and 06 with leading zeros kept; if
        // there is no digit, from stops at the last index and only the final character goes to the
        // second part.
        char[] chars = periodNum.toCharArray();
        int from = 0;
        for (int i = 0; i < chars.length; i++) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }
        String period = periodNum.substring(from);
        return new String[]{periodNum.substring(0, from), period};
    }

    /**
     * 提取期间里面的数字
     *
     * @param periodNum
     * @return
     */
    public static int splitPeriod2Int(String periodNum) {
        // Same split as splitPeriod, but the digits are parsed, so M_Q3 gives 3 and M_M06 gives 6;
        // a non-numeric tail throws NumberFormatException.
        char[] chars = periodNum.toCharArray();
        int from = 0;
        for (int i = 0; i < chars.length; i++) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }
        chars = Arrays.copyOfRange(chars, from, chars.length);
        String string = new String(chars);
        return Integer.parseInt(string);
    }

    /**
     * 提取期间里面的数字
     *
     * @param periodNum
     * @return
     */
    public static String splitPeriod2AllInt(String periodNum) {
        // Same split, but the digits stay a string with leading zeros, so YD_D0315 gives 0315.
        char[] chars = periodNum.toCharArray();
        int from = 0;
        for (int i = 0; i < chars.length; i++) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }
        chars = Arrays.copyOfRange(chars, from, chars.length);
        String string = new String(chars);
        return string;
    }

    /**
     * Only the M_M family is zero-padded to two digits: 4 gives M_M04, while Q_Q with 3 gives
     * Q_Q3.
     */
    public static String combiePeriod(int intPeriod, String periodPrefix) {
        switch (periodPrefix) {
            case P_M_01_PREFIX:
                return String.format("%s%s", periodPrefix, intPeriod < 10 ? "0" + intPeriod : "" + intPeriod);
            default:
                return String.format("%s%d", periodPrefix, intPeriod);
        }
    }

    public static Date[] calcStartAndEndDate(String yearNum,long periodId){
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",
                new QFilter[]{new QFilter("id","=",periodId)});
        // The year number drops its first two characters, so FY2023 gives 2023.
        int year = Integer.parseInt(yearNum.substring(2));
        int startMonth = period.getInt("effmonth");
        int endMonth = period.getInt("expmonth");
        int startDay = period.getInt("effday");
        int endDay = period.getInt("expday");
        // Returns the start and end dates at midnight, built from the period row's effective and
        // expiry month and day.
        return new Date[]{calcDate(year,startMonth,startDay),calcDate(year,endMonth,endDay)};
    }

    public static Date[] calcStartAndEndDate(long modelId,String yearNum,String periodNum){
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",
                new QFilter[]{new QFilter("model","=",modelId),new QFilter("number","=",periodNum)});
        // Same as the id-based overload, but the period row is looked up by model and number.
        int year = Integer.parseInt(yearNum.substring(2));
        int startMonth = period.getInt("effmonth");
        int endMonth = period.getInt("expmonth");
        int startDay = period.getInt("effday");
        int endDay = period.getInt("expday");
        return new Date[]{calcDate(year,startMonth,startDay),calcDate(year,endMonth,endDay)};
    }

    private static Date calcDate(int year,int month,int day){
        // 平年没有2月29日，按2月28日处理
        if(month == 2 && day == 29 && !isLeapYear(year)) {
            day = 28;
        }
        // LocalDate.of throws on an invalid date, which is why the 29 February case is clamped to
        // the 28th first.
        LocalDate localDate = LocalDate.of(year,month,day);
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        Instant instant = zonedDateTime.toInstant();
        Date from = Date.from(instant);
        return from;
    }

    public static boolean isLeapYear(int year) { // 判断闰年
        // Gregorian rule: 2000 is leap, 1900 is not, 2024 is.
        return ((year % 100 == 0) && (year % 400 == 0)) || ((year % 100 != 0) && (year % 4 == 0));
    }

    public static Pair<Long, Long> getDateMilliScope(String yearNum, long periodId) {
        Triple<Date, Date, Date> peiodStartEndAndYearStartDate = getPeiodStartEndAndYearStartDate(yearNum, periodId);
        // Returns the period's start and end as epoch milliseconds; the year start in the triple
        // is not used.
        return Pair.of(peiodStartEndAndYearStartDate.getMiddle().getTime(), peiodStartEndAndYearStartDate.getRight().getTime());
    }
    public static Triple<Date,Date,Date> getPeiodStartEndAndYearStartDate(String yearNum,long periodId){
        // Here yearNum is passed straight to Integer.parseInt, so it must be digits only (2023),
        // not FY2023.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",
                new QFilter[]{new QFilter("id","=",periodId)});
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so effmonth 3 becomes 2.
        calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("effmonth") - 1, periodDyn.getInt("effday"), 0,0,0);
        Timestamp startDate = new Timestamp(calendar.getTimeInMillis());
        startDate.setNanos(0);
        int expday = periodDyn.getInt("expday");
        if(periodDyn.getInt("expmonth") == 2
                && expday == 29 && !PeriodUtils.isLeapYear(Integer.parseInt(yearNum))) {
            expday = 28;
        }
        // The end timestamp is the last second of the expiry day, after the same 29 February clamp
        // that calcDate applies.
        calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("expmonth") - 1, expday, 23,59,59);
        Timestamp endDate = new Timestamp(calendar.getTimeInMillis());
        endDate.setNanos(999);
        // The year start is 1 January at 00:00:00; the triple order is year start, period start,
        // period end.
        calendar.set(Integer.parseInt(yearNum), 0, 1, 0,0,0);
        Timestamp yearStartDate = new Timestamp(calendar.getTimeInMillis());
        yearStartDate.setNanos(0);
        return Triple.of(yearStartDate,startDate,endDate);
    }

    /**
     * 获取一个期间末尾日期
     * @param modelId 体系 标识
     * @param yearNum 年 编码 （FY2023）
     * @param periodNum 期间 编码（M_M01）
     * @return 期间末尾日期
     */
    public static Date getPeriodLastDate(Long modelId,String yearNum,String periodNum){
        // Drops the FY prefix characters, then getDate gets the month minus one because it expects
        // zero-based months.
        String year = yearNum.substring(2);
        QFilter modelQf = new QFilter("model","=",modelId);
        QFilter periodQf = new QFilter("number","=",periodNum);
        String p = "expmonth,expday";
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",p,new QFilter[]{modelQf,periodQf});
        String month = periodDyn.getString("expmonth");
        String day = periodDyn.getString("expday");
        return getDate(Integer.parseInt(year),Integer.parseInt(month)-1,Integer.parseInt(day));
    }

    /**
     * @param yearNum
     * @param periodId
     * @return
     */
    public static Date getPeriodLastDate(String yearNum,Long periodId){
        String year = yearNum.substring(2);
        // Loads the period row by its primary key; the year still comes from the number text.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId,"epm_periodmembertree");
        String month = periodDyn.getString("expmonth");
        String day = periodDyn.getString("expday");
        return getDate(Integer.parseInt(year),Integer.parseInt(month)-1,Integer.parseInt(day));
    }

    /**
     * @param yearId
     * @param periodId
     * @return
     */
    public static Date getPeriodLastDate(Long yearId,Long periodId){
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId,"epm_yearmembertree");
        // Resolves the year id to its number, e.g. FY2023, and delegates to the number-based
        // overload.
        return PeriodUtils.getPeriodLastDate(yearDyn.getString("number"),periodId);
    }

    public static Date getPeriodLastDate(long modelid, String yearNum, String periodNum) {
        //参数拼装
        String p = "expmonth,expday";
        QFilter qf = new QFilter("number","=",periodNum);
        QFilter modelQf = new QFilter("model","=",modelid);
        // Loads only expmonth and expday, filtered by period number and model.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",p,new QFilter[]{qf,modelQf});
        String month = periodDyn.getString("expmonth");
        String day = periodDyn.getString("expday");
        return getDate(Integer.parseInt(yearNum.substring(2)),Integer.parseInt(month)-1,Integer.parseInt(day));
    }

    /*
     * 根据年、月(从0开始)、日构造日期，时间为当天零点
     * @return Date
     */
    public static Date getDate(int year ,int month,int day){
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0,0,0);
        // Calendar.getInstance carries the current time's milliseconds, so they are cleared to get
        // an exact midnight.
        cal.set(Calendar.MILLISECOND, 0);
        //日期溢出到下个月时(如平年的2月29日)，回退一天取当月最后一天
        if(cal.get(Calendar.MONTH) > month){
            cal.add(Calendar.DAY_OF_MONTH,-1);
        }
        return cal.getTime();
    }
}
