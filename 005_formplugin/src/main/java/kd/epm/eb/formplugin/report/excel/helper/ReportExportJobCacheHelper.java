/*
 * Tracks, per model, the export jobs that are queued or running, keeping them in the application
 * cache keyed by export record id, with each request serialized to JSON. Each change reads the
 * whole map, copies it, edits the copy and writes it back. The static synchronized methods stop
 * cache and remove calls in this process from interleaving those steps.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 体系下正在排队或执行的导出任务：按体系放在应用缓存中，键为导出记录 id，值为导出请求（JSON）。
 * 任务进入队列时登记，执行结束（成功、失败、取消）时移除。
 */
public class ReportExportJobCacheHelper {

    private static final String CACHE_KEY_PREFIX = "eb_reportexportjob_";

    public static String getReportExportJobInfoCacheKey(Long modelId) {
        // One cache entry per model id; for example, model 100 uses eb_reportexportjob_100.
        return CACHE_KEY_PREFIX + modelId;
    }

    public static synchronized void cache(String cacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        if (reportExportTaskRequest == null) {
            return;
        }
        Map<String, String> jobs = getJobs(cacheKey);
        jobs.put(String.valueOf(reportExportTaskRequest.getExportLogId()), SerializationUtils.toJsonString(reportExportTaskRequest));
        AppCacheServiceHelper.put(cacheKey, jobs);
    }

    public static synchronized void remove(String cacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        if (reportExportTaskRequest == null) {
            return;
        }
        Map<String, String> jobs = getJobs(cacheKey);
        // An id that was never registered causes no write to the cache.
        if (jobs.remove(String.valueOf(reportExportTaskRequest.getExportLogId())) == null) {
            return;
        }
        if (jobs.isEmpty()) {
            // Once the last job leaves, the key is dropped instead of storing an empty map.
            AppCacheServiceHelper.remove(cacheKey);
        } else {
            AppCacheServiceHelper.put(cacheKey, jobs);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getJobs(String cacheKey) {
        Map<String, String> jobs = AppCacheServiceHelper.get(cacheKey, Map.class);
        // Copying gives a mutable map whatever type the cache returned, and a missing entry starts
        // out empty.
        return jobs == null ? new HashMap<>(16) : new HashMap<>(jobs);
    }
}
