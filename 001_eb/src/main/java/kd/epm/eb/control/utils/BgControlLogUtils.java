/*
 * Helpers for budget-control logging: conditional text logging either to the platform log or into
 * a LogStats buffer with timestamps, building ControlLog detail entries into LogStats, and saving
 * them. saveDetailLog runs on a pool thread, locks the entry list, and in a new transaction prunes
 * old history, moves the latest control-result entry to the end and attaches the buffered text to
 * it, then replaces the stored GZip-compressed JSON row for the global id. Feature flags and the
 * retention period come from LogSignHelper, with fallbacks on error.
 */
package kd.epm.eb.control.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

import org.jetbrains.annotations.NotNull;

public class BgControlLogUtils {

    private final static Log log = LogFactory.getLog(BgControlLogUtils.class);

    /**
     * Cache key holding the time of the last history prune; deleteHistoryLog reads it to throttle
     * pruning and writes it after each prune.
     */
    public final static String DELETE_HISTORY_LOG = "DELETE_HISTORY_LOG";

    public static void info(Log log, boolean isLog, String logInfo) {
        if (isLog) {
            log.info(logInfo);
        }
    }

    /**
     * Without a stats buffer the text goes to this class's own logger; with one it is stored with
     * a timestamp for finishInfo or saveDetailLog to emit later.
     */
    public static void info(LogStats stats, boolean isLog, String logInfo) {
        if (isLog) {
            if (stats == null || stats.getLogs() == null) {
                log.info(logInfo);
            } else {
                stats.getLogs().add(getCurrTime() + " " + logInfo);
            }
        }
    }

    /**
     * The supplier is evaluated only when logging is on; on the buffered path it runs on a new
     * thread, so the timestamp is taken when that thread runs and entries may land out of call
     * order.
     */
    public static void infoThread(LogStats stats, boolean isLog, Supplier<String> supplier) {
        if (!isLog) {
            return;
        }
        if (stats == null || stats.getLogs() == null) {
            log.info(supplier.get());
        } else {
            new Thread() {
                @Override
                public void run() {
                    stats.getLogs().add(getCurrTime() + " " + supplier.get());
                }
            }.start();
        }
    }

    /**
     * Same as the overload below with a line count of 1.
     */
    public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips, String showMessage, CommonShowDetail detail, boolean isFindParent) {
        addDetail(stats, logType, result, tips, showMessage, detail, isFindParent, 1);
    }

    public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips, String showMessage, CommonShowDetail detail, boolean isFindParent, int lineCount) {
        // Nothing is recorded unless LogStats.isNeedDetailLog allows it; a null log type is also
        // ignored despite the annotation.
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        if (logType == null) {
            return;
        }
        // A zero line count is raised to 1; negative counts pass through unchanged.
        if (lineCount == 0) {
            lineCount = 1;
        }
        ControlLog log = new ControlLog();
        log.setType(logType.getNumber());
        log.setResult(result);
        log.setTips(tips);
        log.setShowMessage(showMessage);
        log.setDetail(detail);
        log.setFindParent(isFindParent);
        log.setLineCount(lineCount);
        stats.getControllogs().add(log);
    }

    /**
     * Keyed-detail variant: the line count is stored as given, zero included, and the find-parent
     * flag is left unset.
     */
    public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips, String showMessage, String detailMapTitle, LinkedHashMap<String, CommonShowDetail> detailMap, int lineCount) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        if (logType == null) {
            return;
        }
        ControlLog log = new ControlLog();
        log.setType(logType.getNumber());
        log.setResult(result);
        log.setTips(tips);
        log.setShowMessage(showMessage);
        log.setDetailMapTitle(detailMapTitle);
        log.setDetailMap(detailMap);
        log.setLineCount(lineCount);
        stats.getControllogs().add(log);
    }


    /**
     * Returns an empty string when either key is empty, and the number itself when no registration
     * row matches; a null type leaves the type out of the filter.
     */
    public static String getBizRegName(String entityNumber, String number, String type) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(number)) {
            return "";
        }
        QFilter qf = new QFilter("fieldtable", "=", entityNumber);
        qf.and("number", "=", number);
        if (type != null)
            qf.and("type", "=", type);
        DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "name", qf.toArray());
        return obj == null ? number : obj.getString("name");
    }

    /**
     * Joins the buffered lines on a new thread so the caller is not delayed, each line preceded by
     * CRLF and each batch by a header.
     */
    public static void finishInfo(LogStats stats, Log log) {
        if (stats == null || stats.getLogs() == null || stats.getLogs().isEmpty() || log == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                StringBuilder string = new StringBuilder();

                for (String _log : stats.getLogs()) {
                    if (string.length() == 0) {
                        string.append("budget-control-log : finishInfo ");
                    }
                    string.append("\r\n");
                    string.append(_log);
                    // The flush happens only after the length passes 10000, so a batch can exceed
                    // that by up to one line.
                    if (string.length() > 10000) {
                        log.info(string.toString());
                        string.setLength(0);
                    }
                }
                if (string.length() > 0) {
                    log.info(string.toString());
                }

            }
        }.start();
    }

    /**
     * Nothing is scheduled when there are no entries or no logger, and a failure to schedule is
     * only logged. Locking the entry list keeps this save from interleaving with other code that
     * locks the same list.
     */
    public static void saveDetailLog(final Long globalId, final LogStats stats, final Log log) {
        if (stats == null || stats.getControllogs() == null || stats.getControllogs().isEmpty() || log == null) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(
                    () -> {
                        synchronized (stats.getControllogs()) {
                            innerSaveDetailLog(globalId, stats, log);
                        }
                    }, "control-saveDetailLog");
        } catch (Throwable e) {
            BgControlLogUtils.log.info("saveDetailLog-error{}", e);
        }
    }


    private static void innerSaveDetailLog(final Long globalId, final LogStats stats, final Log log) {
        // requiresNew runs the save in its own transaction, separate from any caller transaction,
        // and try-with-resources closes the handle on every path.
        try (TXHandle tx = TX.requiresNew("eb/control/savedetaillog")) {
            log.info("begin-innerSaveDetailLog");
            deleteHistoryLog();
            log.info("end-deleteHistoryLog");
            if (stats.getControllogs() != null && !stats.getControllogs().isEmpty()) {
                ControlLog resultLog = null;
                // Scanning from the end picks the latest CONTROLRESULT entry; moving it to the
                // tail makes it the last element of the serialized list.
                for (int i = stats.getControllogs().size() - 1; i >= 0; i--) {
                    if (stats.getControllogs().get(i).getType().equals(ControlLogTypeEnum.CONTROLRESULT.getNumber())) {
                        resultLog = stats.getControllogs().get(i);
                        break;
                    }
                }
                if (resultLog != null) {
                    stats.getControllogs().remove(resultLog);
                    stats.getControllogs().add(resultLog);
                }
                // A one-column table whose first row is stats.toString(), followed by one row per
                // buffered text line.
                CommonShowDetail detail = new CommonShowDetail("");

                CommonShowDetailEntry entry = detail.getEntry("", "");
                entry.addColumn("log", ResManager.loadKDString("\u63a7\u5236\u8fc7\u7a0b\u65e5\u5fd7", "epm-eb-business", "ControlLog_Log", new Object[0]));
                entry.getDatas().add(new Object[]{stats.toString()});

                if (stats.getLogs() != null) {
                    stats.getLogs().forEach(f -> {
                        entry.getDatas().add(new Object[]{f});
                    });
                }
                // With no result entry yet, a new one carrying the table is appended, but only if
                // isNeedDetailLog still allows it.
                if (resultLog == null) {
                    addDetail(stats, ControlLogTypeEnum.CONTROLRESULT, 0, "", ControlException.requestBudget(""), detail, false);
                } else {
                    resultLog.setDetail(detail);
                }
                // Flags the operation log row, deletes any earlier detail row for this id, then
                // inserts the new one, so this path leaves at most one detail row per id.
                SqlBuilder sql = new SqlBuilder();
                sql.append("UPDATE t_eb_bgcontroloperlog Set fhaslogs = '1' WHERE fid = ?", globalId);
                DB.execute(BgBaseConstant.epm, sql);
                sql = new SqlBuilder();
                sql.append("DELETE FROM t_eb_bgcontrollogdetail WHERE FID = ?", globalId);
                DB.execute(BgBaseConstant.epm, sql);

                sql = new SqlBuilder();
                // The whole entry list, result entry included, is serialized to JSON and stored as
                // GZip bytes.
                String json = JSONUtils.toString(stats.getControllogs());
                sql.append("INSERT INTO t_eb_bgcontrollogdetail(fid, fcreatedate, flogs) values(?,?,?)",
                        globalId, new Date(), ObjectSerialUtil.compress4GZipByte(json));
                DB.execute(BgBaseConstant.epm, sql);
            }
            log.info("end-innerSaveDetailLog");
        }
    }


    /**
     * Prunes at most once every three days, tracked through the cache; get(1) is YEAR and get(6)
     * is DAY_OF_YEAR. Example: last prune on day 100 skips on day 102 (difference 2) but prunes on
     * day 103, and a new year or an empty cache always prunes.
     */
    private static void deleteHistoryLog() {
        final Date lastData = CacheServiceHelper.get(DELETE_HISTORY_LOG, Date.class);
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(1);
        int thisDay = calendar.get(6);
        boolean needDelete = true;
        if (lastData != null)
        {
            calendar.setTime(lastData);
            int lastYear = calendar.get(1);
            int lastDay = calendar.get(6);
            if (lastYear == thisYear) {
                if (thisDay - lastDay < 3) {
                    needDelete = false;
                }
            }
        }
        if (needDelete) {
            final int day = getDeleteDay();
            calendar = Calendar.getInstance();
            // The cutoff is now minus the retention days, 30 by default; operation-log rows go
            // first because their subquery reads the detail rows deleted next.
            calendar.add(Calendar.DAY_OF_YEAR, 0 - day);
            SqlBuilder sql = new SqlBuilder();
            sql.append("Delete FROM t_eb_bgcontroloperlog where fid in(Select FID FROM t_eb_bgcontrollogdetail WHERE FCreateDate < ?)", calendar.getTime());
            DB.execute(BgBaseConstant.epm, sql);
            sql = new SqlBuilder();
            sql.append("Delete FROM t_eb_bgcontrollogdetail Where FCreateDate < ?", calendar.getTime());
            DB.execute(BgBaseConstant.epm, sql);
            CacheServiceHelper.put(DELETE_HISTORY_LOG, new Date());
        }
    }

    /**
     * Builds yyyy-MM-dd HH:mm:ss.SSS by hand; one is added to the month because Calendar months
     * start at zero.
     */
    private static String getCurrTime() {
        final StringBuilder time = new StringBuilder();
        final Calendar calendar = Calendar.getInstance();
        time.append(calendar.get(Calendar.YEAR))
                .append("-")
                .append(getTime(2, calendar.get(Calendar.MONTH) + 1)).append("-")
                .append(getTime(2, calendar.get(Calendar.DAY_OF_MONTH))).append(" ")
                .append(getTime(2, calendar.get(Calendar.HOUR_OF_DAY))).append(":")
                .append(getTime(2, calendar.get(Calendar.MINUTE))).append(":")
                .append(getTime(2, calendar.get(Calendar.SECOND))).append(".")
                .append(getTime(3, calendar.get(Calendar.MILLISECOND)));
        return time.toString();
    }

    /**
     * Left-pads with zeros to 2 or 3 digits, for example 7 at width 3 gives 007; any other width
     * returns null.
     */
    private static String getTime(int sign, int value) {
        switch (sign) {
            case 2: {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return String.valueOf(value);
                }
            }
            case 3: {
                if (value < 10) {
                    return "00" + value;
                } else if (value < 100) {
                    return "0" + value;
                } else {
                    return String.valueOf(value);
                }
            }
        }
        return null;
    }

    /**
     * Retention days are the first value of the BudgetControlDeleteLog sign group parsed as an
     * integer; an empty group or any error, such as a non-numeric value, gives 30.
     */
    public static int getDeleteDay() {
        try {
            Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlDeleteLog");
            if (log == null || logs.isEmpty()) {
                return 30;
            }
            return Integer.parseInt(logs.iterator().next());
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-getDeleteDay", ex);
        }
        return 30;
    }

    /**
     * Any error while reading the flag is logged and treated as off.
     */
    public static boolean isNeedLog() {
        try {
            return LogSignHelper.needLog("BudgetControlLog", "NeedLog");
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-isNeedLog", ex);
        }
        return false;
    }

    /**
     * Any error while reading the merge flag is logged and treated as off.
     */
    public static boolean isMergeEntry() {
        try {
            return LogSignHelper.needLog("BudgetControlMergeEntry", "NeedMerge");
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-isNeedLog", ex);
        }
        return false;
    }
}
