/*
 * Runs one report export job on a shared worker pool with a time limit, and records any failure in
 * the export log. The constructor keeps the request and, when it has export data requests, caches
 * it under a key built from its model id. doExport is reached directly or through run. It wraps a
 * POIExportCommand in ExportRunnable, submits it to the pool and waits for it. It then either
 * returns normally or marks the log entry as failed, and the finally block removes the cached
 * request.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * @description: 报表导出消费者
 */
public class ReportExportConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);

    /**
     * 导出信息
     */
    private ReportExportTaskRequest reportExportTaskRequest = null;

    public ReportExportTaskRequest getReportExportTaskRequest() {
        return reportExportTaskRequest;
    }

    /**
     * A null request leaves the field null, so doExport returns at once. Caching happens only when
     * the export data list is non-empty, the same condition doExport checks before its try block,
     * so every cached request also reaches the removal in finally.
     */
    public ReportExportConsumer(ReportExportTaskRequest reportExportTaskRequest) {
        if (reportExportTaskRequest == null) {
            return;
        }
        this.reportExportTaskRequest = reportExportTaskRequest;
        if (CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
        }

    }
    @Override
    public void run() {
        this.doExport();
    }

    public void doExport() {
        if (reportExportTaskRequest == null) {
            return;
        }
        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        try{
            // Logged per job so a failed export can be matched to its trace, tenant and user.
            log.info("reportExport:traceId:"+ RequestContext.get().getTraceId());
            log.info("reportExport:tenantId:"+ RequestContext.get().getTenantId());
            log.info("reportExport:userName:"+ RequestContext.get().getUserName());
            POIExportCommand poiExportCommand = new POIExportCommand(reportExportTaskRequest);
            Future<?> submit = null;
            try {
                // The export runs on the pool thread while this thread blocks in get for at most
                // getExportTimeout seconds; with a timeout of 600 it waits up to ten minutes.
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(poiExportCommand));
                // 导出超时处理
                submit.get(reportExportTaskRequest.getExportTimeout(), TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // submit is non-null here because only get throws TimeoutException. cancel(true)
                // interrupts the pool thread, and the KDBizException thrown next is caught by the
                // outer catch, so its message becomes the stored failure text.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导出超时，请重新再试。", "POIExportCommand_002", "epm-eb-formplugin"));
            }

        }catch (Exception e){
            log.info("ReportExportConsumer reportExportTaskRequest:"+SerializationUtils.toJsonString(reportExportTaskRequest));
            log.error(e);
            String exceptionInfo = ResManager.loadResFormat("导出失败，请联系管理员处理：【%1】","POIExportCommand_02","epm-eb-formplugin",RequestContext.get().getTraceId());
            // An exception raised inside the pool task reaches here wrapped by get, so its cause
            // is checked before the exception itself. Any other error keeps the generic message
            // carrying the trace id.
            if(e.getCause() instanceof KDBizException){
                exceptionInfo = e.getCause().getMessage();
            }else if(e instanceof KDBizException){
                exceptionInfo = e.getMessage();
            }
            //导出失败需手动修改记录日志状态
            log.info("--export consumer doExport update failed");
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), exceptionInfo);

        }finally {
         // Runs after both success and failure, undoing the cache entry the constructor created
         // for this model key and request.
         ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
        }
    }

    static class ExportRunnable implements Runnable {
        private final POIExportCommand poiExportCommand;

        public ExportRunnable(POIExportCommand poiExportCommand) {
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            poiExportCommand.execute();
        }
    }
}
