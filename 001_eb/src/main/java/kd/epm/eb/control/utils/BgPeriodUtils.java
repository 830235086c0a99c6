package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 根据业务模型时段工具类
 */
public class BgPeriodUtils extends kd.epm.eb.common.utils.period.BgPeriodUtils {

    /**
     * Unit counts used to turn a half-year or quarter ordinal into a range of months or quarters;
     * for example, quarter 3 gives months (3-1)*3+1 = 7 through 3*3 = 9.
     */
    public final static int MONTH_OF_YEAR = 12;
    public final static int MONTH_OF_HALFYEAR = 6;
    public final static int MONTH_OF_QUARTER = 3;
    public final static int QUARTER_OF_YEAR = 4;
    public final static int QUARTER_OF_HALFYEAR = 2;
    public final static int HALFYEAR_OF_YEAR = 2;

    /**
     * 获取预算的聚合时段数据范围
     */
    public static List<List<String>> getBgPeriod(boolean isEb, IBudgetBalance balance) {
        // Budget range: hasActual is false, so cumulative settings stop at the current period
        // instead of the end of the cycle.
        return getPeriod(isEb,balance, false);
    }

    /**
     * 获取实际的聚合时段数据范围
     */
    public static List<List<String>> getAcPeriod(boolean isEb, IBudgetBalance balance) {
        // Actual range: hasActual is true, so cumulative settings run to the end of the enclosing
        // cycle, e.g. the whole year rather than January to the current month.
        return getPeriod(isEb,balance, true);
    }

    /**
     * Returns an empty LinkedList when there is no balance or no control setting. In those cases
     * the business model is never consulted.
     */
    private static List<List<String>> getPeriod(boolean isEb, IBudgetBalance balance, boolean hasActual) {
        List<List<String>> periods = new LinkedList<>();
        if (balance == null || balance.getSetting() == null) {
            return periods;
        }

        Date bizTime;
        // With user-defined periods, the date comes from the balance's full period number
        // (argument true) via BgPeriodHelper rather than from the balance's business time.
        // getBizModel() is dereferenced without a null check.
        if (balance.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
            bizTime = BgPeriodHelper.periodNumberToDate(balance.getFullPeriodNumber(true),isEb);
        } else {
            bizTime = balance.getBizTime();
        }

        return getPeriod(isEb,balance.getSetting(), bizTime, hasActual);
    }

    /**
     * Public overload taking a setting directly. A null setting or date yields an empty list;
     * otherwise the enum indexes of the period type and setting type drive the computation.
     */
    public static List<List<String>> getPeriod(boolean isEb, BgControlSetting setting, Date bizTime, boolean hasActual) {
        List<List<String>> periods = new ArrayList<>();
        if (setting == null || bizTime == null) {
            return periods;
        }

        return getPeriod(isEb,setting.getPeriodType().getIndex(), setting.getSettingType().getIndex(), bizTime, hasActual);
    }

    /**
     * 计算动态聚合时段
     *
     * @param periodType 单据时段类型
     * @param type       预算检查类型
     * @param bizTime    业务模型的时段
     */
    private static List<List<String>> getPeriod(boolean isEb,int periodType, int type, Date bizTime, boolean hasActual) {
        // Returns an empty list for a null date. Setting types not matched below also leave the
        // list empty.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }

        // Plain MONTH/QUARTER/HALFYEAR/YEAR settings return every period of the cycle that
        // contains the date. The *_ADDUP settings accumulate a unit inside a cycle through
        // getAddup. The three model-range settings intentionally compute nothing.
        if (type == BgControlSettingTypeEnum.MONTH.getIndex()) {
            // 当前期间
            periods = getCurrPeriod(isEb,bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex());
        } else if (type == BgControlSettingTypeEnum.QUARTER.getIndex()) {
            // 当前期间
            periods = getCurrPeriod(isEb,bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex());
        } else if (type == BgControlSettingTypeEnum.HALFYEAR.getIndex()) {
            // 当前期间
            periods = getCurrPeriod(isEb,bizTime, periodType, BgControlPeriodTypeEnum.HALFYEAR.getIndex());
        } else if (type == BgControlSettingTypeEnum.YEAR.getIndex()) {
            // 当前期间
            periods = getCurrPeriod(isEb,bizTime, periodType, BgControlPeriodTypeEnum.YEAR.getIndex());
        } else if (type == BgControlSettingTypeEnum.MONTH_ADDUP.getIndex()) {
            // 当前期间-1月：单据期间累计月
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.QUARTER_ADDUP.getIndex()) {
            // 当前期间-2季度：单据期间累计季度
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.HALFYEAR_ADDUP.getIndex()) {
            // 当前期间-3半年：单据期间累计半年
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.HALFYEAR.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getIndex()) {
            // 当前期间-6半年内累计月：单据期间半年内累计月
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.HALFYEAR.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getIndex()) {
            // 当前期间-7半年内累计季度：单据期间半年内累计季度
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex(), BgControlPeriodTypeEnum.HALFYEAR.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getIndex()) {
            // 当前期间-8季度内累计月：单据期间季度内累计月
            periods = getAddup(isEb,bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.QUARTER.getIndex(), hasActual);
        } else if (type == BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getIndex()) {
            // 模型定义范围内累计：不计算时段
        } else if (type == BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP.getIndex()) {
            // 模型定义范围内累计：不计算时段
        } else if (type == BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getIndex()) {
            // 模型定义范围内累计：不计算时段
        } else if (type == BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getIndex()) {//某月当年至今预算累计
            // 当前期间-11 当年至今：单据期间当年至今
            periods = getGrossByYear(isEb,bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), 0);
        }
        // For the model-range accumulation types the list is still the empty one created above, so
        // callers receive no period restriction.
        return periods;
    }

    /**
     * 计算当前期间
     */
    private static List<List<String>> getCurrPeriod(boolean isEb, Date bizTime, int periodType, int calcPeriodCycle) {
        // Lists every period of granularity periodType inside the calcPeriodCycle containing
        // bizTime. Example: an August date with a MONTH period type and a QUARTER cycle gives
        // quarter 3, so months 7, 8 and 9 become three entries.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }

        CalendarHelper helper = new CalendarHelper(bizTime);
        // 获取年
        int year = helper.getCurrentlyYear();
        // One year string is shared by every entry, because a cycle never spans two years here.
        String yearStr = getPeriodYear(year);
        String trueStr = Boolean.TRUE.toString();
        List<String> period = null;

        // The month branch handles all four cycle kinds. The quarter and half-year branches only
        // handle cycles at or above their own granularity.
        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
            //获取月
            int mBegin = 0;
            int mend = 0;
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                mBegin = 1;
                mend = MONTH_OF_YEAR;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                int halfYear = helper.getCurrentlyHalfYear();
                // Half-year 2 maps to months 7..12, and half-year 1 maps to months 1..6.
                mBegin = (halfYear - 1) * MONTH_OF_HALFYEAR + 1;
                mend = halfYear * MONTH_OF_HALFYEAR;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                int quarter = helper.getCurrentlyQuarter();
                mBegin = (quarter - 1) * MONTH_OF_QUARTER + 1;
                mend = quarter * MONTH_OF_QUARTER;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.MONTH.getIndex()) {
                // A MONTH cycle yields just the business date's own month.
                mBegin = helper.getCurrentlyMonth();
                mend = mBegin;
            }
            // The EB format gets only the month ordinal. The other format also receives the year
            // through getBgPeriodMonth(year, m).
            if(isEb){
                while (mBegin <= mend) {
                    // Each entry is built with capacity 3 in a fixed order (year, period, "true"),
                    // and downstream code reads it positionally.
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodMonth(mBegin));
                    period.add(trueStr);
                    periods.add(period);
                    mBegin++;
                }

            }else {
                while (mBegin <= mend) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodMonth(year, mBegin));
                    period.add(trueStr);
                    periods.add(period);
                    mBegin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
            //获取季
            int qBegin = 0;
            int qEnd = 0;
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                qBegin = 1;
                qEnd = QUARTER_OF_YEAR;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // The quarter branch uses the helper overloads that take bizTime explicitly.
                // Half-year 2 gives quarters 3..4.
                int halfYear = helper.getCurrentlyHalfYear(bizTime);
                qBegin = (halfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                qEnd = halfYear * QUARTER_OF_HALFYEAR;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                qBegin = helper.getCurrentlyQuarter(bizTime);
                qEnd = qBegin;
            }

            if(isEb){
                while (qBegin <= qEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodQuarter(qBegin));
                    period.add(trueStr);
                    periods.add(period);
                    qBegin++;
                }
            }else{
                while (qBegin <= qEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodQuarter(year, qBegin));
                    period.add(trueStr);
                    periods.add(period);
                    qBegin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
            //获取半年
            int hyBegin = 0;
            int hyEnd = 0;
            // A YEAR cycle at half-year granularity gives both halves, 1 and 2.
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                hyBegin = 1;
                hyEnd = HALFYEAR_OF_YEAR;
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                hyBegin = helper.getCurrentlyHalfYear(bizTime);
                hyEnd = hyBegin;
            }

            if(isEb){
                while (hyBegin <= hyEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodHalfYear(hyBegin));
                    period.add(trueStr);
                    periods.add(period);
                    hyBegin++;
                }
            }else{
                while (hyBegin <= hyEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodHalfYear(year, hyBegin));
                    period.add(trueStr);
                    periods.add(period);
                    hyBegin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
        }
        // A YEAR period type has an empty branch above, so it reaches here with no entries.
        return periods;
    }

    /**
     * 计算累计时段
     *
     * @param periodType     参数期间类型
     * @param calcPeriodType 要计算的期间类型
     * @param hasActual      是否取实际数的聚合范围
     */
    private static List<List<String>> getAddup(boolean isEb, Date bizTime, int periodType, int calcPeriodType, int calcPeriodCycle, boolean hasActual) {
        // Builds a cumulative range from the start of calcPeriodCycle up to the current
        // calcPeriodType unit, expressed in periodType units. Example: a May date with
        // MONTH/MONTH/YEAR gives months 1..5 for budget, and 1..12 when hasActual is set.
        List<List<String>> periodNums = new LinkedList<>();
        if (bizTime == null) {
            return periodNums;
        }

        CalendarHelper helper = new CalendarHelper(bizTime);
        // 定义时间变量
        int begin = 0;
        int end = 0;
        // 当前年月
        int cYear = helper.getCurrentlyYear();
        // Current half-year, quarter and month all come from the same bizTime. The ranges below
        // mix them, so they must be consistent.
        int cHalfYear = helper.getCurrentlyHalfYear();
        int cQuarter = helper.getCurrentlyQuarter();
        int cMonth = helper.getCurrentlyMonth();
        // 当前年
        String cYearStr = getPeriodYear(cYear);
        String trueStr = Boolean.TRUE.toString();
        List<String> period = null;

        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
            // Accumulating months: budget ends at the current month, while actual ends at the
            // cycle end. For a May date with a QUARTER cycle, budget gives 4..5 and actual gives
            // 4..6.
            if (calcPeriodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {//累计月
                if (calcPeriodCycle == BgControlPeriodTypeEnum.MONTH.getIndex()) {
                    begin = cMonth;
                    end = cMonth;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = (cQuarter - 1) * MONTH_OF_QUARTER + 1;
                    end = hasActual ? cQuarter * MONTH_OF_QUARTER : cMonth;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    end = hasActual ? cHalfYear * MONTH_OF_HALFYEAR : cMonth;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = hasActual ? MONTH_OF_YEAR : cMonth;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {//累计季度
                if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = (cQuarter - 1) * MONTH_OF_QUARTER + 1;
                    // When the unit equals the cycle, the whole quarter is taken regardless of
                    // hasActual.
                    end = cQuarter * MONTH_OF_QUARTER;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    end = hasActual ? cHalfYear * MONTH_OF_HALFYEAR : cQuarter * MONTH_OF_QUARTER;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = hasActual ? MONTH_OF_YEAR : cQuarter * MONTH_OF_QUARTER;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // Accumulating half-years at month granularity: a May date with a YEAR cycle gives
                // months 1..6 for budget and 1..12 for actual.
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    end = cHalfYear * MONTH_OF_HALFYEAR;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = hasActual ? MONTH_OF_YEAR : cHalfYear * MONTH_OF_HALFYEAR;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                // A whole-year accumulation always spans months 1..12.
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = MONTH_OF_YEAR;
                }
            }

            // Same entry layout and format switch as getCurrPeriod. The months run from begin to
            // end inclusive.
            if(isEb){
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodMonth(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }else{
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getBgPeriodMonth(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
            // Quarter granularity: begin and end are quarter ordinals 1..4. An August date
            // (quarter 3, half 2) with a HALFYEAR cycle gives 3..3 for budget and 3..4 for actual.
            if (calcPeriodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {//累计季度
                if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = cQuarter;
                    end = begin;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                    end = hasActual ? cHalfYear * QUARTER_OF_HALFYEAR : cQuarter;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = hasActual ? QUARTER_OF_YEAR : cQuarter;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                    end = cHalfYear * QUARTER_OF_HALFYEAR;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // The literal 4 is the number of quarters in a year. A March date gives
                    // quarters 1..2 for budget and 1..4 for actual.
                    end = hasActual ? 4 : cHalfYear * QUARTER_OF_HALFYEAR;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = 4;
                }
            }

            if(isEb){
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodQuarter(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }else{
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getBgPeriodQuarter(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
            // Half-year granularity: the ordinals are 1 or 2, and the literal 2 is the number of
            // halves in a year.
            if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {//累计半年
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = cHalfYear;
                    end = begin;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = hasActual ? 2 : cHalfYear;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = 2;
                }
            }
            if(isEb){
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodHalfYear(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }else{
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getBgPeriodHalfYear(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
            // At year granularity one entry is produced, with the year string in both the year and
            // period positions, whatever the unit, cycle or hasActual.
            period = Lists.newArrayListWithCapacity(3);
            period.add(cYearStr);
            period.add(cYearStr);
            period.add(trueStr);
            periodNums.add(period);
        }
        // Any other period type returns the list empty.
        return periodNums;
    }

    /**
     * 当年至今情况
     */
    private static List<List<String>> getGrossByYear(boolean isEb, Date bizTime, int periodType, int calcPeriodType, int calcPeriodCycle) {
        // Year-to-date months: cycle value 0 stands for "current year so far", so a September date
        // gives months 1..9. Only a MONTH period type produces entries.
        List<List<String>> periodNums = new LinkedList<>();
        if (bizTime == null) {
            return periodNums;
        }

        CalendarHelper helper = new CalendarHelper(bizTime);
        int begin = 0;
        int end = 0;
        int cYear = helper.getCurrentlyYear();// 当前预算年
        int cMonth = helper.getCurrentlyMonth();
        String yearStr = getPeriodYear(cYear);
        List<String> period = null;

        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
            if (calcPeriodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {//累计月
                // The dispatcher always passes MONTH and 0 here, so this is the branch that sets
                // the range.
                if (calcPeriodCycle == 0) {//当年至今
                    begin = 1;
                    end = cMonth;
                }
            }
            // Same format switch as the other builders. The third element uses
            // Boolean.TRUE.toString() inline.
            if(isEb){
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodMonth(begin));
                    period.add(Boolean.TRUE.toString());
                    periodNums.add(period);
                    begin++;
                }
            }else{
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodMonth(cYear, begin)); // 从1月到当前时间所在的月份
                    period.add(Boolean.TRUE.toString());
                    periodNums.add(period);
                    begin++;
                }
            }

        }
        return periodNums;
    }

    /**
     * Returns the text before the first dot. An input made only of dots yields null, because split
     * drops trailing empty strings and leaves a zero-length array.
     */
    public static String getYear(String periodNumber) {
        if (periodNumber == null) {
            return null;
        }
        String[] parts = periodNumber.split("\\.");
        if (parts != null && parts.length > 0) {
            return parts[0];
        }
        return null;
    }

    /**
     * Returns the current month's bounds in the system default time zone: index 0 is the first day
     * at 00:00:00, and index 1 is the last day at 23:59:59.
     */
    public static Date[] getPeriodOnMonth() {
        Date[] date = new Date[2];
        // now is read once, so both bounds belong to the same month even if the call runs across
        // midnight at month end.
        LocalDateTime now = LocalDateTime.now();

        LocalDate lastMonthData = now.with(TemporalAdjusters.lastDayOfMonth()).toLocalDate();
        LocalDateTime lastDayTime = LocalDateTime.of(lastMonthData, LocalTime.MAX);
        // LocalTime.MAX carries 999999999 nanoseconds. Removing them makes the end bound fall
        // exactly on a whole second rather than at .999 milliseconds in the Date.
        LocalDateTime lastDateTime = lastDayTime.minusNanos(lastDayTime.getNano());
        Date lastDate = Date.from(lastDateTime.atZone(ZoneId.systemDefault()).toInstant());
        date[1] = lastDate;

        LocalDate firstMonthData = now.with(TemporalAdjusters.firstDayOfMonth()).toLocalDate();
        LocalDateTime firstDayTime = LocalDateTime.of(firstMonthData, LocalTime.MIN);
        Date firstDate = Date.from(firstDayTime.atZone(ZoneId.systemDefault()).toInstant());
        date[0] = firstDate;

        return date;
    }

    /**
     * 解析参数中的业务时间
     */
    public static Date parseBizTime(IControlParam controlParam){
        String yearNum = null;
        String periodNum = null;
        //eb模型，从pk的年和期间来解析
        if(controlParam.getBizModel().isEBByModel()){
            //年
            yearNum =controlParam.getMember(false, SysDimensionEnum.Year.getNumber()).getNumber();
            //期间
            periodNum =controlParam.getMember(false, SysDimensionEnum.Period.getNumber()).getNumber();
        }else{
            //预算模型，从预算期间解析
            String budgetPeriod =controlParam.getMember(false, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            // 预算期间的编码格式包含了year和period，用点号分隔。
            String[] arr = budgetPeriod.split("\\.");
            // The text before the first dot is the year. The period stays empty when there is no
            // dot, which sends control to the new Date() fallback.
            yearNum = arr[0];
            periodNum = "";
            if(arr.length > 1){
                periodNum = arr[1];
            }
        }
        // Both year and period must be non-empty; otherwise the method skips parsing and returns
        // the current time.
        if((!StringUtils.isEmpty(yearNum)) && (!StringUtils.isEmpty(periodNum))){
            //用户定义了期间，优先按照期间的定义来计算，前提是期间正确的编码
            if(controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()){
                // The full period number with argument true is preferred, and argument false is
                // the fallback when it is null. Parsing is delegated to the model's period
                // utilities.
                String pnumber = controlParam.getFullPeriodNumber(true);
                if(pnumber==null){
                    pnumber = controlParam.getFullPeriodNumber(false);
                }
                return controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber);
            }else{
                //公共方法解析年期间
                String yearDigits = "";
                String monthDigits = "";
                StringBuilder digits = new StringBuilder();
                // Keeps only the digit characters of the year and period codes, so any letter
                // prefixes or separators are dropped before the numbers are parsed.
                int yearLength = yearNum.length();
                for (int i = 0; i < yearLength; i++) {
                    char c = yearNum.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    }
                }
                // 提取 纯数字 年 部分
                yearDigits = digits.toString();

                // 提取 期间 的 纯数字 部分
                digits.setLength(0);
                int periodLength = periodNum.length();
                for (int i = 0; i < periodLength; i++) {
                    char c = periodNum.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    }
                }
                monthDigits = digits.toString();

                // Quarter codes map to the last month of the quarter: digit 2 in a Q_Q2 or M_Q2
                // code gives month 6.
                if(  periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")
                ){// Q_Q1、M_Q1
                    if("1".equals(monthDigits)){
                        monthDigits = "3";
                    }else if("2".equals(monthDigits)){
                        monthDigits = "6";
                    }else if("3".equals(monthDigits)){
                        monthDigits = "9";
                    }else if("4".equals(monthDigits)){
                        monthDigits = "12";
                    }
                }else if( periodNum.startsWith("M_HF")  || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")
                ){ // HF_1、M_HF1、Q_HF1
                    // Half-year codes map to the last month of the half: digit 1 gives month 6,
                    // and digit 2 gives month 12.
                    if("1".equals(monthDigits)){
                        monthDigits = "6";
                    }else if("2".equals(monthDigits)){
                        monthDigits = "12";
                    }
                }else if(periodNum.endsWith("_YearTotal")){//年合计，取12月
                    // The prefix checks run first. Any code not matched by them or by _YearTotal
                    // uses its digits directly as the month number.
                    monthDigits ="12";
                }

                // The calendar starts at the current instant, and only year, month and day are
                // set, so the time of day stays at the current clock time. Because the calendar is
                // lenient, an out-of-range month rolls into the next year.
                Calendar calendar = new GregorianCalendar();
                try {
                    // Integer.parseInt throws NumberFormatException when no digits were found. The
                    // catch rethrows it unchanged, so the failure reaches the caller.
                    calendar.set(Calendar.YEAR, Integer.parseInt(yearDigits));
                    // Calendar.MONTH is zero-based, hence the minus one: month 12 becomes 11.
                    calendar.set(Calendar.MONTH, Integer.parseInt(monthDigits)-1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                } catch (Exception ex) {
                    throw ex;
                }
                return calendar.getTime();
            }
        }
        // Fallback when the year or period is empty: the current time is returned, not a failure.
        return new Date();
    }

}
