/*
 * Starts a background report export and answers the form at once. A null or empty request list is
 * rejected. Otherwise it registers an export log through ExportLogService, stores the log id in
 * the calling view's page cache, refreshes the queue order, and hands a ReportExportConsumer to
 * the export thread pool. The returned map holds a single key, failed or success, with a localized
 * tip; success only means the task was queued, not that the file exists.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 报表导出入口：登记导出记录并把导出任务放入导出队列，在后台生成文件。
 * 返回界面提示：success（已开始导出，到导出文件列表下载）或 failed。
 */
public class ReportExportDataController {

    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    private static final ReportExportDataController INSTANCE = new ReportExportDataController();

    private ReportExportDataController() {
    }

    public static ReportExportDataController getInstance() {
        return INSTANCE;
    }

    /**
     * @param reportExportDataRequestList 每张报表一个导出请求
     * @param view 发起导出的界面，导出记录 id 放在其页面缓存 exportfileid 中
     * @param closeCallBack 导出文件列表关闭时的回调（由调用方打开下载页时使用）
     */
    public Map<String, String> exportReportData(List<ReportExportDataRequest> reportExportDataRequestList, IFormView view,
                                                CloseCallBack closeCallBack) {
        Map<String, String> returnTipsMap = new HashMap<>(2);
        if (reportExportDataRequestList == null || reportExportDataRequestList.isEmpty()) {
            returnTipsMap.put("failed", ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
            return returnTipsMap;
        }
        // One timeout serves the whole task and is taken from the first request; timeouts on later
        // requests are not read here.
        int exportTimeout = reportExportDataRequestList.get(0).getExportTimeout();
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(reportExportDataRequestList, exportTimeout);
        // A null view is allowed, and then the log id is not put into any page cache.
        if (view != null) {
            view.getPageCache().put("exportfileid", String.valueOf(taskRequest.getExportLogId()));
        }
        // This runs before the task is submitted, so the queue order is refreshed before the
        // consumer can start.
        ExportLogService.getInstance().updateExportLogOrderInQueue();
        log.info("exportReportData: exportLogId=" + taskRequest.getExportLogId() + ", size=" + reportExportDataRequestList.size());
        // The consumer runs on another thread, and this method does not wait for it.
        EpmThreadPools.exportConsumerThreadPool.submit(new ReportExportConsumer(taskRequest));
        returnTipsMap.put("success", ResManager.loadKDString("已开始导出，请在导出文件列表中查看进度并下载。",
                "ReportExportDataController_0", "epm-eb-formplugin"));
        return returnTipsMap;
    }
}
