/*
 * Runs a scheduled background job that imports uploaded Excel report data for a budget model. The
 * public execute copies the job map into custom params of a view built by POIExportCommand, stores
 * the upload URL list in its page cache, applies any limit overrides and then calls the private
 * execute. That method takes a static lock so only one import runs at a time in the JVM, saves an
 * import log row in eb_exportfilelist and runs handleImportData on a thread pool with a timeout.
 * handleImportData builds an ImportBaseManager from the custom params and gives ImportManager the
 * file streams read from the temp file cache. Progress passes through updatePercent, which reports
 * to the scheduler, refreshes a heartbeat cache key and writes the percent to the log row; at the
 * end the row's status or progress is finalized and the heartbeat key is removed.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportErrorManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Per-run state lives in instance fields (view, page cache, limits, cached model id and model
 * cache helper), so one instance serves one execute call; only the lock is static and shared.
 */
public class BgmReportImportDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BgmReportImportDataTask.class);

    /**
     * Formats the heartbeat timestamp written by updateCache.
     */
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set in the public execute; every parameter getter reads custom params through it, so none of
     * them may run before execute has set it.
     */
    private IFormView formView;

    /**
     * Carries fileUrl from the job map and errorFileId from saveImportLogEntry between steps;
     * errorFileUrl is only read in this class, at failure.
     */
    private IPageCache pageCache;

    /**
     * 导入数据超时时间，单位：秒
     */
    private Long timeTout = 300L;

    /**
     * 单次导入所能导入的最大文件数量，默认为1
     */
    private int maxFileCount = 1;

    /**
     * 单个源文件最大sheet页签数量。默认为300.
     */
    private int maxSheetCount = 300;

    /**
     * 单个源文件最大有效单元格数量（有数据的单元格数量），默认为300w
     */
    private int maxCellCount = 3000000;

    /**
     * Time of the last heartbeat write; null until the first updateCache call, which writes
     * without checking the interval.
     */
    private Date lastUpdate;

    /**
     * No message handler is given to the scheduler; progress is pushed through feedbackProgress.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Entry called by the scheduler. A null map ends the job with no log row and no progress.
     * Every listed key is copied even when absent, so getters see null for missing keys and fall
     * back to their defaults.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (map == null) {
            return;
        }
        // In this class the view carries the custom params and the page cache, and is also handed
        // to ImportBaseManager.
        IFormView view = new POIExportCommand().initFormView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        formShowParameter.setCustomParam("importType", map.get("importType"));
        formShowParameter.setCustomParam("currentEntityId", map.get("currentEntityId"));
        formShowParameter.setCustomParam("currentPeriodId", map.get("currentPeriodId"));
        formShowParameter.setCustomParam("currentVersionId", map.get("currentVersionId"));
        formShowParameter.setCustomParam("currentDataTypeId", map.get("currentDataTypeId"));
        formShowParameter.setCustomParam("modelId", map.get("modelId"));
        formShowParameter.setCustomParam("bizRange", map.get("bizRange"));
        formShowParameter.setCustomParam("schemeId", map.get("schemeId"));
        formShowParameter.setCustomParam("currentTemplateNumber", map.get("currentTemplateNumber"));
        formShowParameter.setCustomParam("currentDataUnit", map.get("currentDataUnit"));
        formShowParameter.setCustomParam("current_taskp", map.get("current_taskp"));
        formShowParameter.setCustomParam("current_task", map.get("current_task"));
        formShowParameter.setCustomParam("filterCache", map.get("filterCache"));
        formShowParameter.setCustomParam("userRole", map.get("userRole"));
        formShowParameter.setCustomParam("currentEntityViewId", map.get("currentEntityViewId"));
        formShowParameter.setCustomParam("defaultPageDimMap", map.get("defaultPageDimMap"));
        formShowParameter.setCustomParam("processtype", map.get("processtype"));
        formShowParameter.setCustomParam("processId", map.get("processId"));
        formShowParameter.setCustomParam("taskprocessId", map.get("taskprocessId"));
        formShowParameter.setCustomParam("importDataType", map.get("importDataType"));
        // Called only once all custom params are set, so the stored show parameter holds the full
        // set the getters read later.
        view.cacheFormShowParameter();

        formView = view;
        pageCache = view.getPageCache();
        // fileUrl is a JSON array of download URLs, parsed later by getImportStreamFromCache.
        pageCache.put("fileUrl", (String) map.get("fileUrl"));
        // Limits are read with toString, so numbers and numeric strings both work; a non-numeric
        // value throws NumberFormatException here, before any log row exists.
        Object timeout = map.get("timeout");
        if (timeout != null) {
            timeTout = Long.valueOf(timeout.toString());
        }
        Object maxfile = map.get("maxfile");
        if (maxfile != null) {
            maxFileCount = Integer.parseInt(maxfile.toString());
        }
        Object maxsheet = map.get("maxsheet");
        if (maxsheet != null) {
            maxSheetCount = Integer.parseInt(maxsheet.toString());
        }
        Object maxcell = map.get("maxcell");
        if (maxcell != null) {
            maxCellCount = Integer.parseInt(maxcell.toString());
        }
        //执行主流程
        execute();
    }

    /**
     * 保存一条导入日志
     */
    private void saveImportLogEntry() {
        // Creates the log row in state IMPORT_ING with a download count of 0 and the current user
        // as creator and modifier.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        String fileName = ResManager.loadKDString("导入日志", "BgmReportImportDataTask_2", "epm-eb-formplugin");
        dy.set("model", getModelId());
        dy.set("fileName", fileName);
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
        dy.set("filetype", '2');

        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        // The saved id becomes the errorFileId that updatePercent, updateCache and the final
        // update in execute key on; if saving fails, errorFileId stays empty and the final status
        // update is skipped.
        pageCache.put("errorFileId", ((DynamicObject) save[0]).getString("id"));
    }


    /**
     * Sends the message only when it is non-empty, refreshes the heartbeat, then stores the
     * percent as text on the log row, e.g. 45 becomes "45%". A value of 100 is not written here;
     * execute writes "100%" itself only on success, so a failed run keeps its last partial value.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
        updateCache();
        String exportFileId = formView.getPageCache().get("errorFileId");
        if (StringUtils.isNotBlank(exportFileId) && process != 100) {
            DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?", new Object[]{TimeServiceHelper.now(), process + "%", IDUtils.toLong(exportFileId)});

        }
    }

    /**
     * Writes the current time under importprocess_<errorFileId> with a two-day expiry, later only
     * when more than five minutes have passed. E.g. a first write at 10:00, then calls at 10:03
     * and exactly 10:05 skip, and a call at 10:05:01 writes and moves lastUpdate.
     */
    private void updateCache() {
        String exportFileId = formView.getPageCache().get("errorFileId");
        if(lastUpdate == null){
            lastUpdate = TimeServiceHelper.now();
            Cache.get().set("importprocess_"+exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
        } else {
            Date temp = DateUtils.addMinutes(lastUpdate, 5);//每五分钟更新一次
            Date now = TimeServiceHelper.now();
            if(temp.compareTo(now)<0){
                //超过5分钟未更新，则更新一次
                Cache.get().set("importprocess_"+exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
                lastUpdate = now;
            }
        }
    }

    /**
     * Static, so it is shared by every task instance in the JVM; execute uses tryLock, so a second
     * concurrent import fails at once with a busy message instead of waiting.
     */
    public static ReentrantLock reentrantLock = new ReentrantLock(true);

    /**
     * 执行导入
     */
    private void execute() {
        // Sent back through feedbackCustomdata; replaced by the worker's map when it returns one,
        // and filled with success=false, errorMessage, errorFileUrl and errorFileId on failure.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        boolean isSuccess = true;
        // The tryLock result is kept so finally unlocks only when this call got the lock; the busy
        // exception is thrown inside try so it goes through the same failure reporting.
        boolean b = reentrantLock.tryLock();
        try {
            log.info("import start");
            if (!b) {
                String errorInfo = ResManager.loadKDString("此节点已存在导入数据任务，系统繁忙，请稍后再试。", "BgmReportImportDataPlugin_001",
                        "epm-eb-formplugin", new Object[0]);
                throw new KDBizException(errorInfo);
            }
            // The log row must exist before the first updatePercent so progress 0 can be written
            // to it.
            saveImportLogEntry();
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0", "epm-eb-formplugin"), null);
            Date now = TimeServiceHelper.now();
            // The import runs on importDataThreadPool so this thread can bound the wait. Any
            // Exception inside is returned as a result with code exception rather than thrown; an
            // Error such as OutOfMemoryError is not caught there and arrives from get as an
            // ExecutionException.
            Future<ImportExcelResult> submit = EpmThreadPools.importDataThreadPool.submit(() -> {
                try {
                    return handleImportData();
                } catch (Exception e1) {
                    ImportExcelResult result = new ImportExcelResult();
                    result.setCode("exception");
                    result.setData(e1);
                    return result;
                }
            });
            try {
                // The worker's data is an Exception, a Map passed back to the caller, or anything
                // else, which leaves returnDataMap empty and counts as success.
                ImportExcelResult importExcelResult = submit.get(timeTout, TimeUnit.SECONDS);
                if (importExcelResult.getData() instanceof Exception) {
                    // An IOException from reading the workbook is reported as a wrong file format;
                    // other exceptions are rethrown so their own message reaches the user.
                    if (importExcelResult.getData() instanceof IOException) {
                        throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin", new Object[0]));
                    }
                    throw (Exception) importExcelResult.getData();
                }
                if (importExcelResult.getData() instanceof Map) {
                    returnDataMap = (Map) importExcelResult.getData();
                }
            } catch (TimeoutException e) {
                // Interrupts the worker thread before the timeout message is raised; the lock is
                // still released in finally.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导入数据超时，请重新再试。", "BgmReportImportDataPlugin_002", "epm-eb-formplugin", new Object[0]));
            }
            // Elapsed milliseconds from the submit to the end of the wait.
            log.info("---导入数据耗费：" + (TimeServiceHelper.now().getTime() - now.getTime()));
        } catch (Exception e) {
            isSuccess = false;
            log.error(e);
            returnDataMap.put("success", false);
            String message = e.getMessage();
            // An ExecutionException wrapping a worker OutOfMemoryError has the message
            // "java.lang.OutOfMemoryError: Java heap space", so it matches here and gets the
            // memory message; an empty message is replaced by a text with the request trace id.
            if (StringUtils.isNotEmpty(message) && message.contains("Java heap space")) {
                message = ResManager.loadKDString("操作失败：内存溢出，请检查配置", "BgmReportImportDataTask_3", "epm-eb-formplugin");
            } else if (StringUtils.isEmpty(message)) {
                message = ResManager.loadResFormat("导入失败，请联系管理员【%1】", "BgmReportImportDataTask_5", "epm-eb-formplugin", RequestContext.get().getTraceId());
            }
            returnDataMap.put("errorMessage", message);
            returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId", pageCache.get("errorFileId"));
        } catch (OutOfMemoryError error) {
            log.error(error);
            isSuccess = false;
            returnDataMap.put("success", false);
            returnDataMap.put("errorMessage", ResManager.loadKDString("操作失败：内存溢出，请检查配置", "BgmReportImportDataTask_3", "epm-eb-formplugin"));
            returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId", pageCache.get("errorFileId"));
        } finally {
            if (b) {
                reentrantLock.unlock();
            }
        }
        //离开前判断状态
        Object success = returnDataMap.get("success");
        if (success instanceof Boolean && !(boolean) success) {
            isSuccess = false;
        }
        feedbackCustomdata(returnDataMap);

        // With 100, updatePercent skips the progress column, leaving the final write to the branch
        // below.
        updatePercent(100, ResManager.loadKDString("执行完成", "BgmReportImportDataTask_1", "epm-eb-formplugin"), null);
        String exportFileId = formView.getPageCache().get("errorFileId");
        // Skipped when no log row was saved, e.g. when the lock was busy, since errorFileId is
        // then empty.
        if(StringUtils.isNotEmpty(exportFileId)){
            if (!isSuccess) {
                // On failure the status becomes IMPORT_FAIL with the error message and progress
                // keeps its last value; on success only progress is set, to 100%.
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?", new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), returnDataMap.get("errorMessage"), IDUtils.toLong(exportFileId)});
            } else {
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?", new Object[]{TimeServiceHelper.now(), "100%", IDUtils.toLong(exportFileId)});
            }
            //删除缓存
            Cache.get().remove("importprocess_"+exportFileId);
        }
    }

    /**
     * 获取导入类型；默认为报表批量导入
     */
    private ReportImportTypeEnum getImportType() {
        // importType arrives as a Base64-serialized enum, so it is deserialized, not looked up by
        // name; a missing value means batch import.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importType = formShowParameter.getCustomParam("importType");
        if (importType == null) {
            return ReportImportTypeEnum.IMPORT_BATCH;
        }
        return (ReportImportTypeEnum) SerializationUtils.deSerializeFromBase64(importType.toString());
    }

    /**
     * The id getters pass the raw param to IDUtils.toLong without a null check, unlike the scheme
     * getters, which map null to 0L.
     */
    private Long getCurrentEntityId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentEntityId = formShowParameter.getCustomParam("currentEntityId");
        return IDUtils.toLong(currentEntityId);
    }

    private Long getCurrentPeriodId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentPeriodId = formShowParameter.getCustomParam("currentPeriodId");
        return IDUtils.toLong(currentPeriodId);
    }

    private Long getCurrentVersionId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentVersionId = formShowParameter.getCustomParam("currentVersionId");
        return IDUtils.toLong(currentVersionId);
    }

    private Long getCurrentDataTypeId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataTypeId = formShowParameter.getCustomParam("currentDataTypeId");
        return IDUtils.toLong(currentDataTypeId);
    }

    /**
     * 0 means not resolved yet, so getModelId reads the custom param again on each call until a
     * non-zero id is found.
     */
    private Long modelId = 0L;

    /**
     * A missing, empty or "0" param leaves 0L; e.g. "1024" is parsed and cached, while a
     * non-numeric string makes Long.valueOf throw.
     */
    public Long getModelId() {
        if (this.modelId != 0L) {
            return this.modelId;
        }
        Object modelId = formView.getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            String modelIdStr = modelId.toString();
            if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
                this.modelId = Long.valueOf(modelIdStr);
            }
        }
        return this.modelId;
    }

    private Long getSchemeBizRange() {
        Object bizRange = formView.getFormShowParameter().getCustomParam("bizRange");
        if (bizRange == null) {
            return 0L;
        }
        return IDUtils.toLong(bizRange);
    }

    private Long getSchemeId() {
        Object schemeId = formView.getFormShowParameter().getCustomParam("schemeId");
        if (schemeId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeId);
    }

    /**
     * The public execute does not copy schemeAssignId into the params, so this reads whatever the
     * view already holds, else 0L.
     */
    private Long getSchemeAssignId() {
        Object schemeAssignId = formView.getFormShowParameter().getCustomParam("schemeAssignId");
        if (schemeAssignId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeAssignId);
    }

    /**
     * Java evaluates arguments left to right, so the file streams are read before the base manager
     * is built, and a missing upload fails before any model cache work.
     */
    private ImportManager initImportManager() {
        return new ImportManager(this.getImportStreamFromCache(pageCache), initImportBaseManager());
    }

    private ImportBaseManager initImportBaseManager() {
        ImportBaseManager importBaseManager = new ImportBaseManager();
        importBaseManager.setImportErrorManager(new ImportErrorManager());
        importBaseManager.setImportTypeEnum(getImportType());
        importBaseManager.setFormView(formView);
        importBaseManager.setCurrentPeriodId(getCurrentPeriodId());
        importBaseManager.setCurrentDataTypeId(getCurrentDataTypeId());
        importBaseManager.setCurrentVersionId(getCurrentVersionId());
        importBaseManager.setCurrentEntityId(getCurrentEntityId());
        importBaseManager.setCurrentEntityViewId(getCurrentEntityViewId());

        importBaseManager.setModelId(getModelId());
        importBaseManager.setCurrentReportProcessId(getProcessId());
        importBaseManager.setTaskProcessId(getTaskProcessId());
        importBaseManager.setCurrentTemplateNumber(getCurrentTemplateNumber());
        importBaseManager.setCurrentDataUnit(getCurrentDataUnit());
        // Reads the modelId field directly; it holds the resolved id only because getModelId was
        // called a few lines earlier.
        importBaseManager.setModelCacheHelper(getModelCacheHelper(modelId));

        importBaseManager.setSchemeId(getSchemeId());
        importBaseManager.setSchemeAssignId(getSchemeAssignId());
        importBaseManager.setSchemeBizRange(getSchemeBizRange());
        importBaseManager.setProcessType(getProcessType());

        // The back reference lets import code reach the public progress methods of this task.
        importBaseManager.setBgmReportImportDataTask(this);
        importBaseManager.setMaxFileCount(maxFileCount);
        importBaseManager.setMaxSheetCount(maxSheetCount);
        importBaseManager.setMaxCellCount(maxCellCount);
        importBaseManager.setImportDataTypeEnum(getImportDataTypeEnum());
        return importBaseManager;
    }

    /**
     * Runs on the pool thread; any exception thrown here is turned into a result by the lambda in
     * execute.
     */
    private ImportExcelResult handleImportData() {
        log.info("begin importData,traceId:" + RequestContext.get().getTraceId());
        ImportManager importManager = initImportManager();
        return importManager.execute();

    }

    /**
     * Missing or unknown codes both fall back to value_cover_import; only the missing case is
     * logged.
     */
    private ImportDataTypeEnum getImportDataTypeEnum() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importDataType = formShowParameter.getCustomParam("importDataType");
        if (importDataType == null) {
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        }
        ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
        if (enumByCode == null) {
            return ImportDataTypeEnum.value_cover_import;
        }
        return enumByCode;
    }

    private IModelCacheHelper modelCacheHelper1 = null;

    /**
     * Created once per task on first use; later calls ignore the argument and return the first
     * helper.
     */
    private IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (modelCacheHelper1 == null) {
            modelCacheHelper1 = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper1;
    }

    /**
     * A missing template number becomes an empty string, not null.
     */
    private String getCurrentTemplateNumber() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentTemplateNumber = formShowParameter.getCustomParam("currentTemplateNumber");
        if (currentTemplateNumber == null) {
            return "";
        }
        return currentTemplateNumber.toString();
    }

    /**
     * A missing data unit becomes an empty string, not null.
     */
    private String getCurrentDataUnit() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataUnit = formShowParameter.getCustomParam("currentDataUnit");
        if (currentDataUnit == null) {
            return "";
        }
        return currentDataUnit.toString();
    }

    private Long getCurrentEntityViewId() {
        return IDUtils.toLong(formView.getFormShowParameter().getCustomParam("currentEntityViewId"));
    }

    /**
     * 获取流程类型
     */
    private String getProcessType() {
        // A missing process type becomes an empty string.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processtype = formShowParameter.getCustomParam("processtype");
        return processtype == null ? "" : processtype.toString();
    }

    /**
     * 获取流程ID
     */
    private Long getProcessId() {
        // Passed to ImportBaseManager as the current report process id.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processId = formShowParameter.getCustomParam("processId");
        return IDUtils.toLong(processId);
    }

    private Long getTaskProcessId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object taskprocessId = formShowParameter.getCustomParam("taskprocessId");
        return IDUtils.toLong(taskprocessId);
    }

    /**
     * 从缓存池中获取文件信息
     */
    public List<ImportExcelFileInfo> getImportStreamFromCache(IPageCache pageCache) {
        // Each URL's query string is split on & and = into a map, and its configKey and id select
        // the temp file; e.g. ?configKey=a&id=b gives a and b.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("fileUrl");
        List<ImportExcelFileInfo> result = new ArrayList<>(16);
        if (fileUrl != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
            // An empty list returns an empty result at once, skipping the upload check below,
            // while a missing fileUrl falls through to that check and throws.
            if (CollectionUtils.isEmpty(urls)) {
                return result;
            }
            try {
                Set<String> fileNames = new HashSet<>(16);
                int index = 0;
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String,String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0],p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    ImportExcelFileInfo importExcelFileInfo = new ImportExcelFileInfo();
                    String filename = content.getFilename();
                    // A repeated name gets the list index appended, and the index counts every
                    // file: uploads named r.xlsx at positions 0, 1 and 2 become r.xlsx, r.xlsx_1
                    // and r.xlsx_2.
                    if(fileNames.contains(content.getFilename())){
                        importExcelFileInfo.setFileName(filename+"_"+index);
                    } else {
                        importExcelFileInfo.setFileName(filename);
                        fileNames.add(filename);
                    }
                    importExcelFileInfo.setInputStream(inputStream);
                    importExcelFileInfo.setLength(content.getLength());
                    result.add(importExcelFileInfo);
                    index++;
                }
            } catch (MalformedURLException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "BgmReportImportDataPlugin_52", "epm-eb-formplugin", new Object[0]));
            }
        }
        if (result.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "BgmReportImportDataPlugin_53", "epm-eb-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * 不建议直接反馈进度，请改为updatePercent()
     */
    public void feedBackProgress(int progress){
        // Reports to the scheduler only, without the heartbeat and log row progress that
        // updatePercent adds.
        feedbackProgress(progress);
    }

}
