/*
 * Exports a list of budget reports as one Excel workbook in a background task and tracks the
 * export in an eb_exportfilelist record. execute reads the report rows, per-report page filters
 * and a page id from the parameter map, and binds the session view and a page cache. It then
 * creates the record, whose id it keeps in the page cache under exportfileid. Each report is
 * rendered through a POI spread container and merged into one streaming workbook, with progress
 * sent both to the scheduler and to the record. At the end the file is written, a download is
 * pushed to the client and the record is marked finished or failed.
 */
package kd.epm.eb.budget.formplugin.report.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.report.postman.ITabSort;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.spread.control.BGPOISpreadContainer;
import kd.epm.eb.spread.report.excel.util.FileUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.Nullable;

public class BGExportDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BGExportDataTask.class);
    /**
     * Set in execute and later read, through its page cache, by updatePrecent, beforeExecute and
     * downloadWorkBook, so those methods need execute to have set it first.
     */
    private IFormView formView;
    private IPageCache pageCache;
    /**
     * Page cache key for the saved record id; other methods read the same key through the literal
     * "exportfileid".
     */
    public static final String EXPORTFILE_ID = "exportfileid";

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        log.info("bgexport start");
        // A null map ends the task with no record, no progress and no result feedback.
        if (paramMap == null) {
            return;
        }
        List<Map<String, Object>> tempList = (List<Map<String, Object>>) paramMap.get("tempList");
        Map<String, Map<String, String>> allPageDimMemberMap = (Map<String, Map<String, String>>) paramMap.get("pageMember");
        String pageId = (String) paramMap.get("pageId");
        // The view is looked up in the current session by the page id, and a page cache for that
        // id is registered on it as its IPageCache service.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        view.addService(IPageCache.class, pageCache);
        this.setFormView(view);
        this.setPageCache(pageCache);
        //文件名称
        String fileName = ResManager.loadKDString("文件导出","BgExportDataplugin_2","epm-eb-budget",new Object[0]) ;
        //进程启动失败时需要更新 导出文件单的状态
        String errorMessage = null;
        String exportFileId = null;
        try {
            // 生成文件记录
            beforeExecute(tempList, fileName);
            // Stays null when tempList is empty, because beforeExecute then saves nothing, and
            // later status updates skip the record.
            exportFileId = formView.getPageCache().get("exportfileid");
            updatePrecent(0,null, null);
            doExecute(tempList, allPageDimMemberMap, view, fileName);
        } catch (Exception e) {
            log.error(e);
            String message = e.getMessage();
            // Only the text saved to the record is replaced with the localized out-of-memory
            // message; the notification below shows the original exception message.
            if (StringUtils.isNotEmpty(message) && message.contains("Java heap space")) {
                message = ResManager.loadKDString("操作失败：内存溢出，请检查配置", "BGExportDataTask_2",
                        "epm-eb-budget", new Object[0]);
            }
            errorMessage = handleError(exportFileId, message);
            formView.showErrorNotification(e.getMessage());
        } catch (OutOfMemoryError error) {
            log.error(error);
            errorMessage = handleError(exportFileId, ResManager.loadKDString("操作失败：内存溢出，请检查配置", "BGExportDataTask_2",
                    "epm-eb-budget", new Object[0]));
        }
        // Reached after success or after either handled failure; errorMessage is null on success.
        afterExecute(errorMessage, exportFileId);
    }

    /**
     * Returns the error message (null on success) and the record id to the caller as custom data,
     * then reports 100 percent with a completion message.
     */
    protected void afterExecute(String errorMessage, String exportFileId) {
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("errorMessage", errorMessage);
        returnDataMap.put("exportFileId", exportFileId);
        feedbackCustomdata(returnDataMap);
        updatePrecent(100, ResManager.loadKDString("执行完成", "BGExportDataTask_1", "epm-eb-budget", new Object[0]), null);
    }

    @Nullable
    private String handleError(String exportFileId, String message) {
        if (StringUtils.isNotEmpty(exportFileId)) {
            //导出失败有异常，更新文件状态
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                dynamicObject.set("status", ExportFileStatusEnum.EXPORT_FAIL.getIndex());
                if (StringUtils.isNotEmpty(message)) {
                    dynamicObject.set("errormsg",
                            (message.length() > 2000 ? message.substring(0, 2000) : message));
                }
                SaveServiceHelper.update(dynamicObject);
            }
        }
        return message;
    }

    /**
     * The messaged feedbackProgress overload is used only for a non-empty message. The record's
     * progress is then written directly by SQL as text, so 45 becomes "45%", together with the
     * modify date.
     */
    public void updatePrecent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
        String exportFileId = formView.getPageCache().get("exportfileid");
        if (StringUtils.isNotEmpty(exportFileId)) {
            DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ?,fprogress = ? where fid = ?",
                    new Object[]{TimeServiceHelper.now(), (process + "%"), IDUtils.toLong(exportFileId)});
        }
    }

    /**
     * Saves a new record only for a non-empty list. It takes the model from the first row and
     * starts with the exporting status, download count 0 and file type '0'.
     */
    private void beforeExecute(List<Map<String, Object>> tempList, String fileName) {
        if (CollectionUtils.isNotEmpty(tempList)) {
            Map<String, Object> tempMap = tempList.get(0);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
            dy.set("model", tempMap.get("model.id"));
            dy.set("fileName", fileName);
            dy.set("creater", UserUtils.getUserId());
            dy.set("createdate", TimeServiceHelper.now());
            dy.set("downloadcount", 0);
            dy.set("status", ExportFileStatusEnum.EXPORT_ING.getIndex());
            dy.set("filetype", '0');
            dy.set("modifier", UserUtils.getUserId());
            dy.set("modifydate", TimeServiceHelper.now());
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
            // The id of the first saved object is cached so that progress and status updates can
            // find the record.
            formView.getPageCache().put(EXPORTFILE_ID, ((DynamicObject) save[0]).getString("id"));
        }

    }

    /**
     * Groups reports by an "entity name_template name" key. A key held by one report gets that
     * name cut to 31 characters. A shared key gets a shortened base plus a zero-based index, so
     * three reports under "A_B" become A_B0, A_B1 and A_B2.
     */
    private Map<Long, String> getSheetInfo(List<Map<String, Object>> tempList) {
        // 表示一个工作簿时，名称就为 实体_报表模板
        // 表示一个主体多个报表模板时 实体_报表模板（1，2，3...）
        Map<Long, String> sheetInfoMap = new HashMap<>(tempList.size());

        Map<String, List<Long>> sheetNameMap = new HashMap<>(tempList.size());
        for (Map<String, Object> map : tempList) {
            String sheetName = map.get("entity.name") + "_" + map.get("template.name");
            if (sheetNameMap.containsKey(sheetName)) {
                List<Long> reportids = sheetNameMap.get(sheetName);
                reportids.add(IDUtils.toLong(map.get("report.id")));
                sheetNameMap.put(sheetName, reportids);
            } else {
                List<Long> reportids = new ArrayList<>(16);
                reportids.add(IDUtils.toLong(map.get("report.id")));
                sheetNameMap.put(sheetName, reportids);
            }
        }

        for (Map.Entry<String, List<Long>> sheetInfo : sheetNameMap.entrySet()) {
            List<Long> value = sheetInfo.getValue();
            if (value.size() == 1) {
                sheetInfoMap.put(value.get(0), getSheetName(sheetInfo.getKey(), true, 0));
            } else {
                String sheetName = getSheetName(sheetInfo.getKey(), false, value.size());
                for (int i = 0; i < value.size(); i++) {
                    sheetInfoMap.put(value.get(i), sheetName + i);
                }

            }
        }
        return sheetInfoMap;
    }

    /**
     * Replaces special characters with "-" through FileUtil and keeps the result within Excel's
     * 31-character sheet name limit. For a shared name, the base is trimmed to leave room for the
     * index digits.
     */
    private String getSheetName(String buildName, boolean isOnly, int listSize) {
        String temp = FileUtil.filterSpecialCharacter(buildName, "-");
        if (isOnly) {
            if (temp.length() > 31) {
                temp = temp.substring(0, 31);
            }
        } else {
            // More than 100 reports keeps 28 characters for a three-digit index, more than 10
            // keeps 29, and otherwise 30. For example, 12 reports with a 35-character base give 29
            // characters plus 0 to 11, at most 31.
            if (temp.length() > 28 && listSize > 100) {
                temp = temp.substring(0, 28);
            } else if (temp.length() > 29 && listSize > 10) {
                temp = temp.substring(0, 29);
            } else if (temp.length() > 30) {
                temp = temp.substring(0, 30);
            }
        }
        return temp;
    }

    /**
     * 逐个报表导出并合并到同一工作簿
     */
    private void doExecute(List<Map<String, Object>> tempList, Map<String, Map<String, String>> allPageDimMemberMap, IFormView view, String fileName) {
        BGPOISpreadContainer poiSpreadContainer = new BGPOISpreadContainer(fileName);
        SpreadUtils.SetLicenseKey(true);
        // 计算每张报表的工作表名称
        Map<Long, String> sheetInfo = getSheetInfo(tempList);
        int pluginIndex = 0;
        SXSSFWorkbook baseWorkBook = null;
        Map<Integer, Short> styleMap = new HashMap<>(16);

        for (Map<String, Object> map : tempList) {
            //模板名称
            String sheetName = sheetInfo.getOrDefault(IDUtils.toLong(map.get("report.id")), map.get("entity.name") + "_" + map.get("template.name"));
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanByMap(ITabSort.SortEnum.SORT_ENT, map);
            // The pair key decides how the postman groups sheets: by template id when it sorts by
            // entity, and by entity id otherwise.
            if (postman.isSortByEntity()) {
                // 定时结果表按照模板分sheet
                postman.addPair(map.get("template.id"), map.get("report.id"));
            } else {
                // 编制报表按照实体分sheet
                postman.addPair(map.get("entity.id"), map.get("report.id"));
            }

            //添加导出文件ID
            postman.addReportListId(IDUtils.toLong(map.get("id")));
            //维度成员设置当前页面的筛选设置
            Map<String, String> pageMemberMap = allPageDimMemberMap.get(map.get("report.id") + "");
            // Each report is rendered into the shared container under its own sheet name. Any
            // f7MapFields entry left in the page cache is cleared before initialize and
            // afterCreateNewData fill the container.
            poiSpreadContainer.setCurrentSheet(sheetName);
            POICslReportProcessPlugin poiCslReportProcessPlugin = new POICslReportProcessPlugin(poiSpreadContainer, postman, pageMemberMap);
            poiCslReportProcessPlugin.setView(view);
            poiCslReportProcessPlugin.getPageCache().remove("f7MapFields");
            poiCslReportProcessPlugin.initialize();
            poiCslReportProcessPlugin.afterCreateNewData(null);
            Workbook workbook = poiSpreadContainer.getWorkbook();
            // The rendered report is sheet 0 of the container's workbook and gets the computed
            // name before it is merged.
            workbook.setSheetName(0, sheetName);
            // The first workbook is wrapped in an SXSSFWorkbook that keeps 100 rows in memory and
            // becomes the base. Later ones are merged into it, and the same styleMap is passed to
            // every merge.
            if (pluginIndex == 0) {

                baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, 100);
            } else {

                POISheetMergeHelper.mergeWorkBook(baseWorkBook, workbook, styleMap);
            }
            pluginIndex++;
            // The percentage is done divided by total times 0.01, truncated: 3 of 8 reports gives
            // 3 / 0.08 = 37.5, reported as 37. The last report gives 100.
            Double aDouble = (pluginIndex / (tempList.size() * 0.01));
            int intValue = aDouble.intValue();
            Integer bfb = intValue;
            updatePrecent(bfb,null, null);

        }
        // baseWorkBook is still null when tempList was empty, and downloadWorkBook then returns at
        // once.
        downloadWorkBook(baseWorkBook, fileName);
    }

    public void downloadWorkBook(Workbook workbook, String fileName) {
        if (workbook == null) {
            return;
        }
        try {
            // ImportAndExportUtil writes the workbook and returns the URL that the client
            // downloads from and the record stores.
            String url = ImportAndExportUtil.writeFile(workbook, fileName, 172800);
            String processType = formView.getPageCache().get("current_rpt_type");
            // A temp-file check is registered only when a report type is cached. The task type
            // maps to eb_executetask, and any other value maps to bgm_rptpreparation.
            if(StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url,
                        ProcessTypeEnum.TASK.getNumber()
                                .equals(processType) ? "eb_executetask"
                                : "bgm_rptpreparation",ApplicationTypeEnum.BGM.getAppnum(),10000);
            }

            // The client is told to download the URL, then the record is marked finished with that
            // URL.
            formView.getService(IClientViewProxy.class).addAction("download", url);
            String exportFileId = formView.getPageCache().get("exportfileid");
            updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (IOException ex) {
            String exportFileId = formView.getPageCache().get("exportfileid");
            updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
            throw new KDException(ex.getMessage());
        } finally {
            // The workbook is closed whether or not the write succeeded; a failure to close is
            // only logged.
            try {
                workbook.close();
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    /**
     * The URL is stored only when non-blank. A missing id or record makes this a no-op.
     */
    private void updateExportFileStatus(String exportFileId, String url, String status) {
        if (StringUtils.isNotEmpty(exportFileId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                if (StringUtils.isNotBlank(url)) {
                    dynamicObject.set("url", url);
                }
                dynamicObject.set("status", status);
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

}
