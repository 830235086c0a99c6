/*
 * Maintains rows of the export file table. createReportExportTaskRequest inserts a queued record
 * and wraps the per-report requests into one task. The update methods then change status, error
 * text, file url and progress by row id, and the order methods number the queue. The insert goes
 * through the entity save service, while the later changes are plain SQL updates on the epm route.
 * The three id-taking update methods return without touching the table when the id is empty or
 * null.
 */
package kd.epm.eb.formplugin.report.excel.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 导出文件记录（t_eb_exportfilelist）的状态、进度与排队顺序。
 */
public class ExportLogService {

    /**
     * The only instance; the private constructor prevents others.
     */
    private static final ExportLogService INSTANCE = new ExportLogService();

    private ExportLogService() {
    }

    public static ExportLogService getInstance() {
        return INSTANCE;
    }

    /**
     * 登记一次导出（导出文件记录，状态为排队中）并生成导出任务请求；没有导出请求时返回 null
     * @param exportDataRequests 每张报表一个导出请求
     * @param exportTimeout 导出超时（秒）
     */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long exportTimeout) {
        if (exportDataRequests == null || exportDataRequests.isEmpty()) {
            return null;
        }
        // The model and file name of the whole task come from the first request only.
        ReportExportDataRequest first = exportDataRequests.get(0);
        // The log row is saved first so its id can be carried in the task request.
        Long exportLogId = saveExportLog(first.getModelId(), first.getFileName());
        ReportExportTaskRequest taskRequest = new ReportExportTaskRequest(first.getModelId(), exportLogId, exportDataRequests);
        // The timeout is stored on the task as an int.
        taskRequest.setExportTimeout((int) exportTimeout);
        return taskRequest;
    }

    /**
     * 新增一条导出文件记录，状态为排队中，返回其 id
     */
    public Long saveExportLog(Long modelId, String fileName) {
        DynamicObject exportLog = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        exportLog.set("model", modelId);
        // An empty file name falls back to a localized default title.
        exportLog.set("fileName", StringUtils.isEmpty(fileName)
                ? ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin") : fileName);
        exportLog.set("creater", UserUtils.getUserId());
        exportLog.set("createdate", TimeServiceHelper.now());
        exportLog.set("downloadcount", 0);
        // New rows start in the queued state, which is what updateExportLogOrderInQueue selects
        // on.
        exportLog.set("status", ExportFileStatusEnum.QUEUE.getIndex());
        exportLog.set("filetype", '1');
        exportLog.set("modifier", UserUtils.getUserId());
        exportLog.set("modifydate", TimeServiceHelper.now());
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{exportLog});
        // The new record's id is read from the first object returned by save.
        return ((DynamicObject) saved[0]).getLong("id");
    }

    /**
     * 更新导出文件状态；url 为空时不改文件地址
     */
    public void updateExportFileStatus(String exportFileId, String url, String status, String errorMsg) {
        if (StringUtils.isEmpty(exportFileId)) {
            return;
        }
        // There are two statements so that a call without a url keeps the furl already stored.
        if (StringUtils.isNotEmpty(url)) {
            DB.update(BgBaseConstant.epm,
                    "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,furl = ? ,ferrormsg = ? where fid = ?",
                    TimeServiceHelper.now(), status, url, errorMsg, IDUtils.toLong(exportFileId));
        } else {
            DB.update(BgBaseConstant.epm,
                    "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?",
                    TimeServiceHelper.now(), status, errorMsg, IDUtils.toLong(exportFileId));
        }
    }

    /**
     * 更新导出进度（如 "35%"）
     */
    public void updateExportFileProgress(String exportFileId, String progress) {
        if (StringUtils.isEmpty(exportFileId)) {
            return;
        }
        // Progress is stored as the given text, with no parsing or range check.
        DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fprogress = ? where fid = ?",
                progress, IDUtils.toLong(exportFileId));
    }

    /**
     * 设置导出记录的排队序号，0 表示已开始导出
     */
    public void updateExportLogOrder(Long exportLogId, int order) {
        if (IDUtils.isNull(exportLogId)) {
            return;
        }
        // The order value is written as given, with no check against other rows.
        DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set forder = ? where fid = ?", order, exportLogId);
    }

    /**
     * 按创建时间重排仍在排队的导出记录：1、2、3……
     */
    public void updateExportLogOrderInQueue() {
        // The query has no model condition, so numbering runs over all queued rows in the table,
        // oldest creation date first.
        List<Long> queuedIds = DB.query(BgBaseConstant.epm,
                "select fid from t_eb_exportfilelist where fstatus = ? order by fcreatedate",
                new Object[]{ExportFileStatusEnum.QUEUE.getIndex()}, resultSet -> {
                    List<Long> ids = new ArrayList<>(16);
                    while (resultSet.next()) {
                        ids.add(resultSet.getLong("fid"));
                    }
                    return ids;
                });
        if (queuedIds == null) {
            return;
        }
        // Positions start at 1; three queued rows created in that order get 1, 2 and 3, and rows
        // in any other status keep their order value.
        int order = 1;
        for (Long id : queuedIds) {
            // One update statement is issued per queued row.
            updateExportLogOrder(id, order++);
        }
    }
}
