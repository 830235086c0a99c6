/*
 * Builds fy and period filters that point at the period before, at or after a given year and
 * period member of a model. getFyAndPeriodFilter reads the period number. Numbers starting "YD_D"
 * go to getFyAndPeriodFilterByYD, which steps the number itself as month-day text. Other periods
 * are found by scanning sorted sibling lists and wrapping into the adjacent year. When no
 * neighbouring year exists, the filter "1" = "0" is added so nothing matches, and getNextPeriod
 * turns a built filter into a year id and period id pair, or null. The static dayofMonth array is
 * shared by all calls and refilled on each daily lookup.
 */
package kd.epm.eb.ebBusiness.sql.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.SysMembConstant;
import kd.epm.eb.common.ebcommon.common.enums.PeriodTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

public class QCfilterUtils {

    /**
     * 获取时间维滤条件
     *
     * @param modelid  模型主键
     * @param yearId   年维成员主键
     * @param periodId 期间维成员主键
     * @param type     期间类型 ：上期间，本期间，下期间
     * @return
     */
    public static QFBuilder getFyAndPeriodFilter(Long modelid, Long yearId, Long periodId, String type) {
        QFBuilder timeBuilder = new QFBuilder();
        // The prefix of the period number selects the handling below; dy is read from the cache,
        // so a period member must exist for periodId.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "number", new QFBuilder("id", "=", periodId).toArray());
        String numLike = dy.getString("number");
        if (numLike.startsWith("YD_D")) {
            DynamicObject fy = BusinessDataServiceHelper.loadSingleFromCache("epm_yearmembertree", "number", new QFBuilder("id", "=", yearId).toArray());
            return getFyAndPeriodFilterByYD(modelid, fy.getString("number"), numLike, type);
        }
        // realMaxPre is 11 for months, 3 for quarters and 1 for half-years, and the number is cut
        // to the bare prefix so the query below matches every period of that kind.
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            int realMaxPre = 0;
            if (numLike.startsWith("M_M")) {
                numLike = "M_M";
                realMaxPre = 11;
            } else if (numLike.startsWith("Q_Q")) {
                numLike = "Q_Q";
                realMaxPre = 3;
            } else if (numLike.startsWith("HF_HF")) {
                numLike = "HF_HF";
                realMaxPre = 1;
            }
            // Periods are ordered by number and scanned from the end to find the position of
            // periodId; for example, a month at index 5 yields the period at index 4 in the same
            // year.
            DynamicObjectCollection periods = QueryServiceHelper.query("epm_periodmembertree", "id, name",
                    new QFBuilder("model", "=", modelid).add("number", "like", numLike + "%").toArray(), "number");
            for (int i = periods.size() - 1; i >= 0; i--) {
                DynamicObject period = periods.get(i);
                if (periodId.equals(period.getLong("id"))) {
                    if (i != 0) {
                        timeBuilder.add("period", "=", periods.get(i > realMaxPre ? realMaxPre - 1 : i - 1).getLong("id"));
                        timeBuilder.add("fy", "=", yearId);
                        return timeBuilder;
                    } else {
                        //期间维是第一个时，取最后一个期间并向上取年维
                        timeBuilder.add("period", "=", (periods.get(periods.size() > (realMaxPre + 1) ? realMaxPre : periods.size() - 1)).getLong("id"));
                        // The earlier year is the previous sibling under the same parent, with
                        // siblings ordered by number.
                        DynamicObject parentFy = QueryServiceHelper.queryOne("epm_yearmembertree", "parent", new QFBuilder("id", "=", yearId).toArray());
                        DynamicObjectCollection years = QueryServiceHelper.query("epm_yearmembertree", "id, name",
                                new QFBuilder("parent.id", "=", parentFy.getLong("parent")).toArray(), "number");

                        for (int j = years.size() - 1; j >= 0; j--) {
                            DynamicObject year = years.get(j);
                            if (yearId.equals(year.getLong("id"))) {
                                if (j != 0) {
                                    timeBuilder.add("fy", "=", years.get(j - 1).getLong("id"));
                                    break;
                                } else {
                                    //如果是第一个年维，则一个成员都没有
                                    timeBuilder.add("1", "=", "0");
                                }
                            }
                        }
                    }
                }
            }
        } else if (PeriodTypeEnum.CURRENT.getIndex().equals(type)) {
            // The given ids are used unchanged.
            timeBuilder.add("period", "=", periodId);
            timeBuilder.add("fy", "=", yearId);
        } else if (PeriodTypeEnum.NEXT.getIndex().equals(type)) {

            if (numLike.startsWith("M_M")) {
                numLike = "M_M";
            } else if (numLike.startsWith("Q_Q")) {
                numLike = "Q_Q";
            } else if (numLike.startsWith("HF_HF")) {
                numLike = "HF_HF";
            }
            QFilter periodFilter = new QFilter("id", "=", periodId);
            // Only periods at the same level as periodId, within the model and the prefix, are
            // candidates, ordered by longNumber.
            DynamicObject period = QueryServiceHelper.queryOne("epm_periodmembertree", "level, parent, number",
                    new QFilter[]{periodFilter});
            int level = period.getInt("level");
            QFilter periodModelFilter = new QFilter("model", "=", modelid);
            QFilter periodLevelFilter = new QFilter("level", "=", level);
            QFilter periodNumberFilter = new QFilter("number", "like", numLike + "%");
            DynamicObjectCollection periods = QueryServiceHelper.query("epm_periodmembertree", "id, number",
                    new QFilter[]{periodModelFilter, periodLevelFilter, periodNumberFilter},
                    "longNumber");
            for (int i = 0; i <= periods.size() - 1; i++) {
                period = periods.get(i);
                if (periodId.equals(period.getLong("id"))) {
                    // Any position but the last moves one step forward within the same year.
                    if (i != periods.size() - 1) {
                        timeBuilder.add("period", "=", periods.get(i + 1).getLong("id"));
                        timeBuilder.add("fy", "=", yearId);
                        return timeBuilder;
                    } else {
                        // After the last period the first one is taken, and the year moves to the
                        // next year of the same level in the model, also ordered by longNumber.
                        timeBuilder.add("period", "=", periods.get(0).getLong("id"));
                        QFilter fyFilter = new QFilter("id", "=", yearId);
                        DynamicObject fy = QueryServiceHelper.queryOne("epm_yearmembertree", "level",
                                new QFilter[]{fyFilter});
                        level = fy.getInt("level");
                        QFilter fyModelFilter = new QFilter("model", "=", modelid);
                        QFilter fyLevelFilter = new QFilter("level", "=", level);
                        DynamicObjectCollection fys = QueryServiceHelper.query("epm_yearmembertree", "id",
                                new QFilter[]{fyModelFilter, fyLevelFilter},
                                "longNumber");
                        for (int j = 0; j <= fys.size() - 1; j++) {
                            fy = fys.get(j);
                            if (yearId.equals(fy.getLong("id"))) {
                                if (j != fys.size() - 1) {
                                    timeBuilder.add("fy", "=", fys.get(j + 1).getLong("id"));
                                    break;
                                } else {
                                    // The last year has no successor, so the filter is made to
                                    // match nothing.
                                    timeBuilder.add("1", "=", "0");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached after a wrap into another year, for an unrecognised type, or when periodId is
        // not in the list; in the last two cases the builder stays empty.
        return timeBuilder;

    }

    /**
     * Shared by every call; getFyAndPeriodFilterByYD copies SysMembConstant.dayofMonth into it on
     * each call and indexes it by month number.
     */
    private final static int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];

    /**
     * Works on member numbers rather than ids: yearnum is of the form "FYn" and periodnum is
     * four-digit month-day text. The resulting numbers are then looked up as members within the
     * model.
     */
    public static QFBuilder getFyAndPeriodFilterByYD(Long modelid, String yearnum, String periodnum, String type) {
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }
        QFBuilder timeBuilder = new QFBuilder();
        // The model number is needed only by PeriodUtils for the previous-period case.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "number", new QFBuilder("id", "=", modelid).toArray());
        String[] yearperiod = new String[2];
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            yearperiod = PeriodUtils.getLastPeriodIncludeYear(model.getString("number"), yearnum, periodnum, false);
        } else if (PeriodTypeEnum.CURRENT.getIndex().equals(type)) {
            yearperiod[0] = yearnum;
            yearperiod[1] = periodnum;
        } else if (PeriodTypeEnum.NEXT.getIndex().equals(type)) {
            // periodnum "1231" gives month 12 and day 31, and yearnum "FYn" gives year n; when the
            // incremented day exceeds dayofMonth[12], the day resets to 1, the month passes 12 and
            // wraps to 1, and the year becomes n + 1.
            int mouth = Integer.parseInt(periodnum.substring(0, 2));
            int day = Integer.parseInt(periodnum.substring(2));
            int year = Integer.parseInt(yearnum.split("FY")[1]);
            day++;
            if (day > dayofMonth[mouth]) {
                day = 1;
                mouth++;
                if (mouth > 12) {
                    mouth = 1;
                    year++;
                }
            }
            yearperiod[0] = "FY" + year;
            // Month and day are zero-padded, so month 3, day 7 becomes "0307".
            yearperiod[1] = String.format("%02d%02d", mouth, day);
        }
        // If either number has no member in the model, the filter is set to match nothing.
        DynamicObject year = BusinessDataServiceHelper.loadSingleFromCache("epm_yearmembertree", "number", new QFBuilder("number", "=", yearperiod[0]).add("model", "=", modelid).toArray());
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "number", new QFBuilder("number", "=", yearperiod[1]).add("model", "=", modelid).toArray());
        if (year != null && period != null) {
            timeBuilder.add("period", "=", period.get("id"));
            timeBuilder.add("fy", "=", year.get("id"));
        } else {
            timeBuilder.add("1", "=", "0");
        }
        return timeBuilder;
    }

    /**
     * 根据传入的时间点和期间类型，获取对应期间
     *
     * @param modelid
     * @param yearId
     * @param periodId
     * @param type
     * @return String[] : 年维成员id；期间维成员id
     */
    public static String[] getNextPeriod(Long modelid, Long yearId, Long periodId, String type) {
        // The direction comes from type; the result holds the year id at index 0 and the period id
        // at index 1, both as text.
        String[] nextPeriod = new String[2];
        QFBuilder builder = getFyAndPeriodFilter(modelid, yearId, periodId, type);
        QFilter[] result = builder.toArray();
        // An empty builder means periodId was not found or type was not recognised.
        if (result.length == 0) {
            return null;
        }
        for (QFilter qFilter : result) {
            // The "1" = "0" marker means no neighbouring year or member exists.
            if ("1".equals(qFilter.getProperty())) {
                return null;
            }
            if ("period".equals(qFilter.getProperty())) {
                nextPeriod[1] = qFilter.getValue().toString();
            } else if ("fy".equals(qFilter.getProperty())) {
                nextPeriod[0] = qFilter.getValue().toString();
            }
        }
        return nextPeriod;
    }

}
