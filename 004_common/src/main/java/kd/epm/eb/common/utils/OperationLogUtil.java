/*
 * Records user operations twice: once through the platform's batch log service and once as
 * epm_operationlog rows, which are saved on a shared thread pool. buildLogInfo fills an AppLogInfo
 * from the current request context, and every log overload funnels into $log. Each asynchronous
 * save first calls deleteEpmLogs, which counts saves in static fields and periodically deletes
 * rows older than 120 days. query reads the saved rows back, grouped by their trace id.
 */
package kd.epm.eb.common.utils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.thread.EpmThreadPools;

public final class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    /**
     * User, org, time and client details come from the current RequestContext, so this must be
     * called on the request's thread.
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(UserUtils.getUserId());
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setClientName(RequestContext.get().getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);

        // api 调用时, 替换客户端信息并在操作名前加上客户端名称.
        if ("api".equals(logInfo.getClientType())) {
            String epmClient = ResManager.loadKDString("EPM客户端", "OperationLogUtil_0", "epm-eb-common");
            logInfo.setClientType("web");
            logInfo.setClientName(epmClient);
            logInfo.setOpName(epmClient + logInfo.getOpName());
        }

        return logInfo;
    }

    public static void log(String bizId, String entityNumber, String opName, String opDescription) {
        // The bizId is resolved to an application id through AppMetadataCache before the log info
        // is built.
        log(buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(bizId).getId(), entityNumber));
    }

    public static void log(AppLogInfo logInfo) {
        if (logInfo == null) {
            return;
        }
        log(Collections.singletonList(logInfo));
    }

    public static void debugLog(AppLogInfo logInfo) {
        if (logInfo == null) {
            return;
        }
        // A debug flag of 1 forces deleteEpmLogs to purge old rows on this write.
        $log(Collections.singletonList(logInfo), 1);
    }

    public static void log(AppLogInfo... logs) {
        log(Arrays.asList(logs));
    }

    public static void log(List<AppLogInfo> logs) {
        $log(logs, 0);
    }

    private static void $log(List<AppLogInfo> logs, int debug) {
        try {
            LogServiceHelper.addBatchLog(logs);
            epmLogs(logs, debug);
        } catch (Throwable ex) {
            log.warn("write-log-error:", ex);
        }
    }

    private static void epmLogs(List<AppLogInfo> logs, int debug) {
        if (logs == null || logs.size() == 0) {
            return ;
        }

        int index = 0;
        // The trace id is read here, before the work moves to the pool, and is stamped on every
        // row so that query can group rows by it.
        String traceId = RequestContext.get().getTraceId();
        DynamicObject[] epmLogs = new DynamicObject[logs.size()];

        for (AppLogInfo _log : logs) {
            DynamicObject epmLog = BusinessDataServiceHelper.newDynamicObject("epm_operationlog");
            DynamicObjectType dot = epmLog.getDynamicObjectType();
            epmLog.set("creater", _log.getUserID());
            epmLog.set("createtime", _log.getOpTime());
            epmLog.set("trace", traceId);
            epmLog.set("operation", MetaUtils.limitMetaLength(dot, "operation", _log.getOpName()));
            epmLog.set("description", MetaUtils.limitMetaLength(dot, "description", _log.getOpDescription()));
            epmLog.set("entitynumber", MetaUtils.limitMetaLength(dot, "entitynumber", _log.getBizObjID()));
            epmLogs[index++] = epmLog;
        }

        // The purge check and the save run after this method returns. The array is fully built
        // first, so the task only reads it.
        EpmThreadPools.CommPools.execute(() -> {
            deleteEpmLogs(debug);
            DynamicObjectUtils.save(epmLogs);
        });
    }

    /**
     * Counts asynchronous saves since the last purge. It is reset together with LOG_TIME whenever
     * a purge runs.
     */
    private static int LOG_COUNT = 0;
    private static final int LOG_MAX_SIZE = 5000;
    private static LocalDateTime LOG_TIME = null;
    /**
     * A negative number of days, added to the current date to get the purge cutoff.
     */
    private static final int LOG_DAY_RANGE = -120;

    private static void deleteEpmLogs(int debug) {

        LOG_COUNT++;
        LocalDateTime currTime = LocalDateTime.now();
        if (LOG_TIME == null) {
            LOG_TIME = currTime;
        }

        Duration duration = Duration.between(LOG_TIME, currTime);

        // A purge runs on the 5000th save since the last purge, when at least four hours have
        // passed, or on a debug write. The first call sets LOG_TIME to now, so only the count or
        // the debug flag can trigger a purge then.
        if (LOG_COUNT >= LOG_MAX_SIZE
                || duration.toHours() >= 4
                || debug == 1) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Timestamp(System.currentTimeMillis()));
            // The cutoff is the current time minus 120 days, and rows whose fcreatetime is earlier
            // are deleted.
            calendar.add(Calendar.DAY_OF_YEAR, LOG_DAY_RANGE);

            DB.execute(BgBaseConstant.epm, "delete from t_eb_operationlog where fcreatetime < ?",
                    new Object[] {calendar.getTime()});

            LOG_COUNT = 0;
            LOG_TIME = currTime;
        }
    }

    /**
     * 查询日志信息
     * @param traceIds 跟踪ID集合
     * @return {trace, [日志行: id, creater.name, createtime, trace, operation, description, entitynumber]}
     */
    public static Map<String, List<Map<String, Object>>> query(Set<String> traceIds) {

        if (traceIds == null || traceIds.isEmpty()) {
            // Null or empty input returns the shared immutable empty map, which callers must not
            // modify.
            return Collections.EMPTY_MAP;
        }

        Map<String, List<Map<String, Object>>> logsMap = new HashMap<>(traceIds.size());

        QFBuilder builder = new QFBuilder();
        builder.add("trace", "in", traceIds);

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryOperationLog", "epm_operationlog",
                "id,creater.name,createtime,trace,operation,description,entitynumber", builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Rows are grouped by trace id, and a trace id with no rows is absent from the
                    // result rather than mapped to an empty list.
                    List<Map<String, Object>> logs = logsMap.computeIfAbsent(row.getString("trace"), f -> new ArrayList<>());
                    logs.add(CommonServiceHelper.transDataMap(ds, row));
                }
            }
        }

        return logsMap;
    }
}
