/*
 * Shifts period member numbers such as a year, half-year, quarter, month or day by a signed
 * offset. parse turns offset text into a PeriodLead bounded to plus or minus 100, and getCTPLead
 * supplies a fixed offset of -1. get applies either kind to a number like FY2023.M05: it loads the
 * number into a Calendar, adds the offset in the unit of the period type and formats the date back
 * through CalendarHelper. An optional map owned by the caller memoizes results by period number
 * and offset text, and the static set of root dimension names is only read after class loading.
 */
package kd.epm.eb.common.utils.period;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.StringUtils;

public class PeriodLeadUtils {

    public static final Log log = LogFactory.getLog( PeriodLeadUtils.class );

    /**
     * True only for the three dimension numbers that also sit in HasNotLeadPeriodNumbers; matching
     * is exact and case-sensitive, and null gives false.
     */
    public static boolean hasPeriodDim(String dimensionNumber) {
        return "BudgetPeriod".equals(dimensionNumber)
                || "Year".equals(dimensionNumber)
                || "Period".equals(dimensionNumber);
    }

    public static PeriodLead getCTPLead() {
        PeriodLead lead = new PeriodLead();
        lead.setLead(-1);
        return lead;
    }

    public static PeriodLead parse(String numberLeadStr) {
        // Blank or non-numeric text yields null rather than an error, and get treats a null lead
        // as no shift and returns the period unchanged.
        if (StringUtils.isEmpty(numberLeadStr) || !NumberUtils.isNumber(numberLeadStr)) {
            return null;
        }
        PeriodLead lead = new PeriodLead();
        lead.setExpr(numberLeadStr);
        // Text that Integer.parseInt rejects, for example digits beyond the int range, is reported
        // as a business exception carrying the input.
        try {
            lead.setLead(Integer.parseInt(numberLeadStr));
        } catch (NumberFormatException ex) {
            throw new KDBizException(ResManager.loadResFormat("期间偏移数值(%1)解析不正确或者超出范围，请检查。",
                    "PeriodLeadUtils_0","epm-eb-common", numberLeadStr));
        }
        // Bounds are inclusive: 100 and -100 pass, 101 and -101 fail.
        if (lead.getLead() > 100 || lead.getLead() < -100) {
            throw new KDBizException(ResManager.loadResFormat("期间偏移数值(%1)超出范围，最大不能大于100，最小不能小于-100，请检查。",
                    "PeriodLeadUtils_1","epm-eb-common", numberLeadStr));
        }
        return lead;
    }

    /**
     * Filled once at class load and shared by every call of get.
     */
    private static final Set<String> HasNotLeadPeriodNumbers = new HashSet<>();
    static {
        //期间维度成员本身不做偏移
        HasNotLeadPeriodNumbers.add("BudgetPeriod");
        HasNotLeadPeriodNumbers.add("Year");
        HasNotLeadPeriodNumbers.add("Period");
    }

    public static String get(String periodNumber, PeriodLead lead) {
        return get(periodNumber, lead, null);
    }

    /**
     * A null period, a null lead, a zero offset or a root member returns the input. The cache,
     * when given, is read before the computation and written only after a successful one, never on
     * the error path.
     */
    public static String get(String periodNumber, PeriodLead lead, Map<String, String> cache) {
        if (periodNumber == null || lead == null || lead.getLead() == 0) {
            return periodNumber;
        }
        if (HasNotLeadPeriodNumbers.contains(periodNumber)) {
            return periodNumber;
        }

        // The key uses the offset text rather than the parsed number, so two leads with the same
        // value but different expr get separate entries.
        String cacheKey = periodNumber + '@' + lead.getExpr();
        String _periodNumber = cache != null ? cache.get(cacheKey) : null;
        if (_periodNumber != null) {
            return _periodNumber;
        }

        String[] periods = periodNumber.split("\\.");
        if (periods == null || periods.length == 0) {
            return null;
        }
        try {
            // The first segment drops its first two characters, so FY2023 gives year 2023.
            int cYear = Integer.parseInt(periods[0].substring(2));
            int cMonth = 1;
            int cDay = 1;
            int periodType = 1;
            if (periods.length > 1) {
                // Each sub-period is anchored at its last month: HF1 maps to month 6, HF2 to 12
                // and Q3 to 9, while a day keeps month 1, so D15 becomes 15 January.
                if (periods[1].startsWith("HF")) {
                    periodType = 2; // HF
                    int cHalfYear = Integer.parseInt(periods[1].substring(2));
                    cMonth = cHalfYear * 6;
                } else if (periods[1].startsWith("Q")) {
                    periodType = 3; // Q
                    int cQuarter = Integer.parseInt(periods[1].substring(1));
                    cMonth = cQuarter * 3;
                } else if (periods[1].startsWith("M")) {
                    periodType = 4; // M
                    cMonth = Integer.parseInt(periods[1].substring(1));
                } else if (periods[1].startsWith("D")) {
                    periodType = 8; // D
                    cDay = Integer.parseInt(periods[1].substring(1));
                }
            }
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one; only year, month and day are
            // set, and the time of day comes from getInstance.
            calendar.set(cYear, cMonth - 1, cDay);
            // Worked example: FY2023.Q4 with lead 1 starts at 1 December 2023, adds 3 months and
            // lands on 1 March 2024, while FY2023 with lead -1 moves to 2022. Day offsets add
            // calendar days and cross month and year ends.
            switch (periodType) {
                case 1: // Y
                    calendar.add(Calendar.YEAR, lead.getLead());
                    break;
                case 2: // HF
                    calendar.add(Calendar.MONTH, lead.getLead() * 6);
                    break;
                case 3: // Q
                    calendar.add(Calendar.MONTH, lead.getLead() * 3);
                    break;
                case 4: // M
                    calendar.add(Calendar.MONTH, lead.getLead());
                    break;
                case 8: calendar.add(Calendar.DAY_OF_YEAR, lead.getLead());
                default:
                    break;
            }
            CalendarHelper calendarHelper = new CalendarHelper();
            calendarHelper.setTime(calendar.getTime());
            StringBuilder periodStr = new StringBuilder();
            periodStr.append("FY").append(calendarHelper.getCurrentlyYear());
            // A bare year gets no suffix; month and day are zero-padded to two digits, as in M03
            // or D07.
            if (periods.length > 1) {
                periodStr.append('.');
                switch (periodType) {
                    case 2: // HF
                        periodStr.append("HF").append(calendarHelper.getCurrentlyHalfYear());
                        break;
                    case 3: // Q
                        periodStr.append("Q").append(calendarHelper.getCurrentlyQuarter());
                        break;
                    case 4: // M
                        periodStr.append("M").append(String.format("%02d", calendarHelper.getCurrentlyMonth()));
                        break;
                    case 8: // D
                        periodStr.append("D").append(String.format("%02d", calendarHelper.getCurrentlyDay()));
                        break;
                }
            }
            _periodNumber = periodStr.toString();
            if (cache != null) {
                cache.put(cacheKey, _periodNumber);
            }
        } catch (Exception ex) {
            //记录错误日志
            log.error("periodNumber-parse-error",ex);
            // Any failure, such as a non-numeric year part, is logged and the original number is
            // returned without being cached.
            _periodNumber = periodNumber;
        }

        return _periodNumber;
    }

    /**
     * Holds a parsed offset and the text it came from; get shifts by lead and uses expr only in
     * the cache key.
     */
    public static class PeriodLead {
        private String expr = null;//表达式

        public void setExpr(String expr) {
            this.expr = expr;
        }

        public String getExpr() {
            return expr;
        }

        private int lead = 0;//偏移数值

        public void setLead(int lead) {
            this.lead = lead;
        }

        public int getLead() {
            return lead;
        }
    }
}
