/*
 * Parses, steps and converts budget period member numbers such as "M_M05", "Q_Q2" or "YD_D0301",
 * where a prefix from Standard_Period names the period kind and the trailing digits give its
 * position. splitPeriod separates prefix from digits, getLastPeriod and its wrappers decrement the
 * digits and rebuild the number through combiePeriod, rolling into the previous year at each first
 * period, and the year helpers probe the year member table for neighbouring "FY" numbers. The date
 * helpers load a period member's effmonth/effday and expmonth/expday fields and combine them with
 * a year to produce Date or Timestamp bounds in the system default time zone. The static
 * dayofMonth array is shared state that getLastPeriod refills on each call.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.SysMembConstant;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class PeriodUtils {
    /**
     * Prefixes checked by hasSystemPrefix; they are broader than Standard_Period, so "M_X1" counts
     * as system-prefixed but not as standard.
     */
    private static final String[] array = new String[]{"M_", "Q_", "YD_", "YW_", "HF_"};
    public static final String P_M_01_PREFIX = "M_M";
    public static final String P_YD_M_PREFIX = "YD_M";
    public static final String P_YD_D_PREFIX = "YD_D";
    public static final String P_M_Q1_PREFIX = "M_Q";
    public static final String P_M_HF1_PREFIX = "M_HF";
    public static final String P_Q_HF1_PREFIX = "Q_HF";
    public static final String P_Q_Q1_PREFIX = "Q_Q";
    public static final String P_HF_HF1_PREFIX = "HF_HF";
    public static final String NOT_STANDARD_PERIOD = "not_standard_period";
    public static final String FY_PREFIX = "FY";
    /**
     * No entry is a prefix of another, so any period number starts with at most one of them;
     * getPeriodType and trans2IntPeriod can therefore walk this unordered set without the
     * iteration order changing their result.
     */
    public static final Set<String> Standard_Period = Collections.unmodifiableSet(Sets.newHashSet("M_M", "M_Q", "M_HF", "Q_HF", "Q_Q", "HF_HF", "YD_M", "YD_D"));
    /**
     * Stays all zero until getLastPeriod copies SysMembConstant.dayofMonth into it; only the YD_D
     * branch there reads it.
     */
    private static final int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static String formatDate(Date date) {
        return formatDate(date, df);
    }

    public static String formatDate(Date date, DateTimeFormatter df) {
        // The Date's instant is shifted into the JVM's default zone before formatting, so the
        // printed day can differ between servers in different zones.
        LocalDateTime datetime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return datetime.format(df);
    }

    /**
     * A prefix match is enough: "M_M99" or "M_Mabc" is still reported as standard.
     */
    public static boolean isStandardPeriod(String period) {
        if (kd.bos.util.StringUtils.isEmpty(period)) {
            return false;
        } else {
            return Standard_Period.stream().anyMatch((p) -> {
                return period.startsWith(p);
            });
        }
    }

    /**
     * Returns the single matching prefix, e.g. "Q_HF2" gives "Q_HF", or the NOT_STANDARD_PERIOD
     * text when none matches.
     */
    public static String getPeriodType(String period) {
        Iterator<String> iterator = Standard_Period.iterator();

        String pf;
        do {
            if (!iterator.hasNext()) {
                return "not_standard_period";
            }

            pf = iterator.next();
        } while(!period.startsWith(pf));

        return pf;
    }

    /**
     * Strips the matched prefix and parses the rest, so "M_M03" gives 3 and "YD_D0101" gives 101;
     * a non-numeric tail raises NumberFormatException.
     */
    public static int trans2IntPeriod(String period) {
        if (!isStandardPeriod(period)) {
            throw new KDBizException(String.format("%s is not standard period prefix,can't trans to int value!", period));
        } else {
            int periodInt = 0;
            Iterator<String> iterator = Standard_Period.iterator();

            while(iterator.hasNext()) {
                String pf = iterator.next();
                if (period.startsWith(pf)) {
                    periodInt = Integer.parseInt(period.substring(pf.length()));
                }
            }

            return periodInt;
        }
    }

    /**
     * Returns the number of the period just before periodNum within the same kind; the YD_ branch
     * returns directly without reaching the month arithmetic, and unparseable digits give an empty
     * result.
     */
    public static Optional<String> getLastPeriod(String modelNum, String periodNum, boolean isIncludeAdjPeriod) {
        String lastPeriod = null;

        // Refills the shared day-count table on every call, so the YD_D branch below reads the
        // current SysMembConstant values.
        for(int i = 0; i < SysMembConstant.dayofMonth.size(); ++i) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }

        try {
            boolean isYD_Day = periodNum.startsWith("YD_");
            String[] splitArr = splitPeriod(periodNum);
            // A first period rolls back to the last period of the previous year; callers pair this
            // with getLastYear to move the year as well.
            if (isFirstPeriod(periodNum)) {
                if (isYD_Day || !isIncludeAdjPeriod) {
                    lastPeriod = transLastPeriod(splitArr[0]);
                } else {
                    // the last period of the previous year may be an adjustment period, so take the largest number
                    QFBuilder qf = new QFBuilder();
                    qf.add("number", "like", splitArr[0] + "%");
                    qf.add("model.number", "=", modelNum);
                    // Sorting number descending with a limit of one picks the greatest number with
                    // the same prefix for this model.
                    DynamicObjectCollection coll = QueryServiceHelper.query("epm_periodmembertree", "number", qf.toArray(), "number desc", 1);
                    if (coll.size() > 0) {
                        lastPeriod = coll.get(0).getString("number");
                    }
                }
            } else {
                int mouth;
                int day;
                if (isYD_Day) {
                    if ("YD_M".equals(splitArr[0])) {
                        // "YD_M05" gives "04", returned as "YD_M04"; the format keeps two digits.
                        lastPeriod = String.format("%02d", Integer.parseInt(splitArr[1]) - 1);
                    } else if ("YD_D".equals(splitArr[0])) {
                        // The four digits are MMDD: "YD_D0301" splits into month 3 and day 1; the
                        // day drops to 0, so the month becomes 2 and the day is read from
                        // dayofMonth at index 2.
                        mouth = Integer.parseInt(splitArr[1].substring(0, 2));
                        day = Integer.parseInt(splitArr[1].substring(2));
                        --day;
                        if (day == 0) {
                            --mouth;
                            day = dayofMonth[mouth];
                        }

                        lastPeriod = String.format("%02d%02d", mouth, day);
                    }

                    return Optional.ofNullable(splitArr[0] + lastPeriod);
                }

                mouth = Integer.parseInt(splitArr[1]);
                // Numbers beyond the regular count, such as "M_M13", "Q_Q5" or "HF_HF3", map to
                // fixed values 11, 3 and 1; every other case subtracts one, so "M_M05" becomes
                // "M_M04" and "Q_HF2" becomes "Q_HF1".
                if (mouth > 12 && "M_M".equals(splitArr[0])) {
                    mouth = 11;
                } else if (mouth > 4 && "Q_Q".equals(splitArr[0])) {
                    mouth = 3;
                } else if (mouth > 2 && "HF_HF".equals(splitArr[0])) {
                    mouth = 1;
                } else {
                    --mouth;
                }

                lastPeriod = combiePeriod(mouth, splitArr[0]);
            }

            return Optional.ofNullable(lastPeriod);
        } catch (NumberFormatException e) {
            lastPeriod = null;
            return Optional.ofNullable(lastPeriod);
        }
    }

    /**
     * Turns an empty getLastPeriod result into a KDBizException with the localized message that
     * the period is already the earliest.
     */
    public static String getLastPeriodElseThrowException(String modelNum, String periodNum, boolean isIncludeAdjPeriod) {
        String lastPeriod = getLastPeriod(modelNum, periodNum, isIncludeAdjPeriod).orElse(null);
        if (lastPeriod != null) {
            return lastPeriod;
        } else {
            throw new KDBizException(ResManager.loadKDString("当前期间已经是该体系最早的期间。", "PeriodUtils_0", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * "FY2024" gives "FY2023", but only if a year member with that number exists under the model;
     * otherwise the result is empty. A tail after "FY" that isn't an integer throws
     * NumberFormatException.
     */
    public static Optional<String> getLastYear(String modelNum, String fyNum) {
        int year = Integer.parseInt(fyNum.substring("FY".length()));
        --year;
        String lastFY = "FY" + year;
        if (!QueryServiceHelper.exists("epm_yearmembertree", (new QFBuilder()).add("number", "=", lastFY).add("model.number", "=", modelNum).toArray())) {
            lastFY = null;
        }

        return Optional.ofNullable(lastFY);
    }

    /**
     * Mirror of getLastYear stepping forward: "FY2024" probes "FY2025".
     */
    public static Optional<String> getNextYear(String modelNum, String fyNum) {
        int year = Integer.parseInt(fyNum.substring("FY".length()));
        ++year;
        String lastFY = "FY" + year;
        if (!QueryServiceHelper.exists("epm_yearmembertree", (new QFBuilder()).add("number", "=", lastFY).add("model.number", "=", modelNum).toArray())) {
            lastFY = null;
        }

        return Optional.ofNullable(lastFY);
    }

    /**
     * Returns {year, period}; the year moves back only when currPeriodNum is a first period, and
     * either slot is null when the previous year or period doesn't exist.
     */
    public static String[] getLastPeriodIncludeYear(String modelNum, String currFYNum, String currPeriodNum, boolean isIncludeAdjPeriod) {
        Optional<String> lastPeriod = getLastPeriod(modelNum, currPeriodNum, isIncludeAdjPeriod);
        String periodNum = lastPeriod.orElse((String)null);
        if (isFirstPeriod(currPeriodNum)) {
            Optional<String> fyNum = getLastYear(modelNum, currFYNum);
            return new String[]{fyNum.orElse((String)null), periodNum};
        } else {
            return new String[]{currFYNum, periodNum};
        }
    }

    /**
     * Maps a prefix to the last regular period of a year, e.g. "M_M" to "M_M12" and "YD_D" to
     * "YD_D1231"; any other prefix throws.
     */
    private static String transLastPeriod(String periodPrefix) {
        switch(periodPrefix) {
            case "M_M":
            case "YD_M":
                return periodPrefix + "12";
            case "M_Q":
                return periodPrefix + "4";
            case "M_HF":
                return periodPrefix + "2";
            case "Q_HF":
                return periodPrefix + "2";
            case "Q_Q":
                return periodPrefix + "4";
            case "HF_HF":
                return periodPrefix + "2";
            case "YD_D":
                return periodPrefix + "1231";
            default:
                throw new KDBizException("not support Period" + periodPrefix);
        }
    }

    /**
     * Exact comparisons only, so an unpadded "M_M1" is not treated as first.
     */
    public static boolean isFirstPeriod(String periodNum) {
        return "M_M01".equals(periodNum) || "M_Q1".equals(periodNum) || "M_HF1".equals(periodNum) || "Q_HF1".equals(periodNum) || "Q_Q1".equals(periodNum) || "HF_HF1".equals(periodNum) || "YD_M01".equals(periodNum) || "YD_D0101".equals(periodNum);
    }

    /**
     * The loop leaves from at the first digit; with no digit it stops at the last index, so "M_M"
     * splits into "M_" and "M", and an empty string gives two empty parts. Example: "M_Q3" gives
     * {"M_Q","3"}.
     */
    public static String[] splitPeriod(String periodNum) {
        char[] chars = periodNum.toCharArray();
        int from = 0;

        for(int i = 0; i < chars.length; ++i) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }

        return new String[]{periodNum.substring(0, from), periodNum.substring(from)};
    }

    /**
     * Same scan as splitPeriod but parses the tail, dropping leading zeros: "YD_D0101" gives 101;
     * a number without digits throws NumberFormatException.
     */
    public static int splitPeriod2Int(String periodNum) {
        char[] chars = periodNum.toCharArray();
        int from = 0;

        for(int i = 0; i < chars.length; ++i) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }

        return Integer.parseInt(new String(Arrays.copyOfRange(chars, from, chars.length)));
    }

    /**
     * Keeps the tail as text so leading zeros survive: "YD_D0101" gives "0101".
     */
    public static String splitPeriod2AllInt(String periodNum) {
        char[] chars = periodNum.toCharArray();
        int from = 0;

        for(int i = 0; i < chars.length; ++i) {
            from = i;
            if (Character.isDigit(chars[i])) {
                break;
            }
        }

        return new String(Arrays.copyOfRange(chars, from, chars.length));
    }

    /**
     * Only M_M is zero-padded to two digits (4 gives "M_M04"); every other prefix gets the plain
     * number, e.g. "Q_Q" with 4 gives "Q_Q4".
     */
    public static String combiePeriod(int intPeriod, String periodPrefix) {
        switch(periodPrefix) {
            case "M_M":
                return String.format("%s%s", periodPrefix, intPeriod < 10 ? "0" + intPeriod : intPeriod + "");
            default:
                return String.format("%s%d", periodPrefix, intPeriod);
        }
    }

    /**
     * Loads the year member by id from the cache and passes its number to the overload below.
     */
    public static Date[] calcStartAndEndDate(long modelId, long fyId, long periodId) {
        DynamicObject fy = BusinessDataServiceHelper.loadSingleFromCache("epm_yearmembertree", new QFilter[]{new QFilter("id", "=", fyId)});
        String yearNum = fy.getString("number");
        return calcStartAndEndDate(yearNum, periodId);
    }

    /**
     * Drops the first two characters of yearNum, so "FY2024" gives 2024, then builds start and end
     * dates at midnight of the member's effective and expiry days.
     */
    public static Date[] calcStartAndEndDate(String yearNum, long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", new QFilter[]{new QFilter("id", "=", periodId)});
        int year = Integer.parseInt(yearNum.substring(2));
        int startMonth = period.getInt("effmonth");
        int endMonth = period.getInt("expmonth");
        int startDay = period.getInt("effday");
        int endDay = period.getInt("expday");
        return new Date[]{calcDate(year, startMonth, startDay), calcDate(year, endMonth, endDay)};
    }

    /**
     * Same as above, but finds the period by model id and period number.
     */
    public static Date[] calcStartAndEndDate(long modelId, String yearNum, String periodNum) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", periodNum)});
        int year = Integer.parseInt(yearNum.substring(2));
        int startMonth = period.getInt("effmonth");
        int endMonth = period.getInt("expmonth");
        int startDay = period.getInt("effday");
        int endDay = period.getInt("expday");
        return new Date[]{calcDate(year, startMonth, startDay), calcDate(year, endMonth, endDay)};
    }

    /**
     * Feb 29 in a non-leap year becomes Feb 28, so a period ending on Feb 29 still yields a valid
     * LocalDate; other impossible days make LocalDate.of throw.
     */
    private static Date calcDate(int year, int month, int day) {
        if (month == 2 && day == 29 && !isLeapYear(year)) {
            day = 28;
        }

        LocalDate localDate = LocalDate.of(year, month, day);
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        Instant instant = zonedDateTime.toInstant();
        Date from = Date.from(instant);
        return from;
    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    private static boolean isLeapYear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    /**
     * Returns the period's start and end in epoch milliseconds, taken from the middle and right of
     * the triple; the year start is not used.
     */
    public static Pair<Long, Long> getDateMilliScope(String yearNum, long periodId) {
        Triple<Date, Date, Date> peiodStartEndAndYearStartDate = getPeiodStartEndAndYearStartDate(yearNum, periodId);
        return Pair.of(peiodStartEndAndYearStartDate.getMiddle().getTime(), peiodStartEndAndYearStartDate.getRight().getTime());
    }

    /**
     * Unlike the other helpers, yearNum is parsed whole, so it must be digits only such as "2024",
     * not "FY2024". The triple is ordered year start, period start, period end.
     */
    public static Triple<Date, Date, Date> getPeiodStartEndAndYearStartDate(String yearNum, long periodId) {
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", new QFilter[]{new QFilter("id", "=", periodId)});
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; set() keeps the current
        // millisecond, which setNanos(0) on the resulting Timestamp then clears.
        calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("effmonth") - 1, periodDyn.getInt("effday"), 0, 0, 0);
        Timestamp startDate = new Timestamp(calendar.getTimeInMillis());
        startDate.setNanos(0);
        int expday = periodDyn.getInt("expday");
        if (periodDyn.getInt("expmonth") == 2 && expday == 29 && !isLeapYear(Integer.parseInt(yearNum))) {
            expday = 28;
        }

        // The period ends at 23:59:59 on the expiry day, with the same Feb 29 clamp as calcDate.
        calendar.set(Integer.parseInt(yearNum), periodDyn.getInt("expmonth") - 1, expday, 23, 59, 59);
        Timestamp endDate = new Timestamp(calendar.getTimeInMillis());
        endDate.setNanos(999);
        // The same calendar is reused for midnight on January 1 of that year.
        calendar.set(Integer.parseInt(yearNum), 0, 1, 0, 0, 0);
        Timestamp yearStartDate = new Timestamp(calendar.getTimeInMillis());
        yearStartDate.setNanos(0);
        return Triple.of(yearStartDate, startDate, endDate);
    }

    /**
     * True when number starts with any entry of array, e.g. "YW_01" or "HF_HF1".
     */
    public static boolean hasSystemPrefix(String number) {
        String[] prefixes = array;
        int length = prefixes.length;

        for(int i = 0; i < length; ++i) {
            String prefix = prefixes[i];
            if (number.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The month is reduced by one for Calendar's zero-based months; getDate then handles an
     * overflowing day.
     */
    public static Date getPeriodLastDate(String yearNum, Long periodId) {
        String year = yearNum.substring(2);
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "epm_periodmembertree");
        String month = periodDyn.getString("expmonth");
        String day = periodDyn.getString("expday");
        return getDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
    }

    /**
     * Resolves the year id to its number through the cache and reuses the overload above.
     */
    public static Date getPeriodLastDate(Long yearId, Long periodId) {
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "epm_yearmembertree");
        return getPeriodLastDate(yearDyn.getString("number"), periodId);
    }

    /**
     * Looks the period up by number within the model, loading only the expiry fields.
     */
    public static Date getPeriodLastDate(long modelid, String yearNum, String periodNum) {
        QFilter qf = new QFilter("number", "=", periodNum);
        QFilter modelQf = new QFilter("model", "=", modelid);
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "expmonth,expday", new QFilter[]{qf, modelQf});
        String month = periodDyn.getString("expmonth");
        String day = periodDyn.getString("expday");
        return getDate(Integer.parseInt(yearNum.substring(2)), Integer.parseInt(month) - 1, Integer.parseInt(day));
    }

    /**
     * month is zero-based. Calendar is lenient, so an impossible day rolls into the next month:
     * year 2023, month 1, day 29 lands on March 1, and the check below steps back to February 28.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        // Field 14 is Calendar.MILLISECOND; without this the current time's milliseconds would
        // remain in the result.
        cal.set(14, 0);
        // the day overflowed into the next month, step back one day
        if (cal.get(2) > month) {
            cal.add(5, -1);
        }

        return cal.getTime();
    }

    /**
     * Expands one month period into every month of its quarter, half year or whole year; any other
     * periodType returns an empty list.
     */
    public static List<String> getPeriodListByCurPeriod(String preiod, String periodType, Boolean isEb) {
        String prefix = "";
        String monthStr = "";
        String monthFlag = ".M";
        List<String> periodList = new ArrayList<>();
        // EB numbers are split on underscores, keeping two segments as prefix when the text
        // contains "FY", and are rejoined with "_M"; other numbers are split on the dot and
        // rejoined with ".M".
        if (isEb) {
            String[] split = preiod.split("_");
            prefix = preiod.contains("FY") ? split[0] + "_" + split[1] : split[0];
            monthStr = preiod.contains("FY") ? split[2] : split[1];
            monthFlag = "_M";
        } else {
            String[] split = preiod.split("\\.");
            prefix = split[0];
            monthStr = split[1];
            monthFlag = ".M";
        }

        // Removing every "M" leaves the month digits, e.g. "M05" gives 5.
        int month = Integer.parseInt(monthStr.replace("M", ""));
        if ("quarter".equals(periodType)) {
            // Example: "2024.M05" gives quarter ceil(5/3) = 2, so months 4 to 6: "2024.M04",
            // "2024.M05", "2024.M06".
            int quarter = (int)Math.ceil(month / 3.0);

            for(int i = 1; i <= 3; ++i) {
                String m = prefix + monthFlag + ((quarter - 1) * 3 + i <= 9 ? "0" + ((quarter - 1) * 3 + i) : String.valueOf((quarter - 1) * 3 + i));
                periodList.add(m);
            }
        } else if ("halfyear".equals(periodType)) {
            // Month 5 gives half 1 and months 01 to 06; month 7 gives half 2 and months 07 to 12.
            int halfYear = (int)Math.ceil(month / 6.0);

            for(int i = 1; i <= 6; ++i) {
                String m = prefix + monthFlag + ((halfYear - 1) * 6 + i <= 9 ? "0" + ((halfYear - 1) * 6 + i) : String.valueOf((halfYear - 1) * 6 + i));
                periodList.add(m);
            }
        } else if ("year".equals(periodType)) {
            for(int i = 1; i <= 12; ++i) {
                String m = prefix + monthFlag + (i <= 9 ? "0" + i : String.valueOf(i));
                periodList.add(m);
            }
        }

        return periodList;
    }
}
