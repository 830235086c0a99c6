/*
 * Runs a report Excel import over a list of files, with every file handled by its own
 * ImportExcelManager that shares one ImportBaseManager context. The constructor installs a fresh
 * ImportErrorManager and builds the per-file managers. execute() then validates scheme or task
 * state, runs each manager in order, and always finishes in afterImport. afterImport turns
 * recorded errors or error workbooks into a result map and a downloadable error file, updates the
 * t_eb_exportfilelist row keyed by the page cache's errorFileId, and reports 100% progress. The
 * shared error manager decides whether importing runs and which message is returned.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表引入处理类
 */
public class ImportManager {

    private static final Log log = LogFactory.getLog(ImportManager.class);
    /**
     * Shared context handed to every ImportExcelManager, so errors, file count and the current
     * workbook index are visible to all files.
     */
    private final ImportBaseManager importBaseManager;
    private final List<ImportExcelFileInfo> importExcelFileInfos;
    /**
     * Filled by build; it can hold fewer managers than there are file infos when an error stops
     * building early.
     */
    private final List<ImportExcelManager> importExcelManagers = new ArrayList<>(16);

    public ImportManager(List<ImportExcelFileInfo> importExcelFileInfos,ImportBaseManager importBaseManager){
        this.importExcelFileInfos = importExcelFileInfos;
        this.importBaseManager = importBaseManager;
        // Must come before build, because build and the ImportExcelManager constructors read this
        // error manager; any previous error manager is replaced.
        this.importBaseManager.setImportErrorManager(new ImportErrorManager());
        build();
    }

    /**
     * 构建处理流程
     */
    private void build(){
        // With a null or empty list no managers are built and the file count is not set, but
        // execute still runs its checks and afterImport.
        if (CollectionUtils.isEmpty(importExcelFileInfos)){
            return ;
        }
        importBaseManager.setImportFileCount(importExcelFileInfos.size());
        for (ImportExcelFileInfo importExcelFileInfo : importExcelFileInfos) {
            // Checked before each construction, so an error recorded while building file 1 stops
            // files 2 and onward from being built, and beforeImport then rejects the whole import.
            if (importBaseManager.getImportErrorManager().hasErrorInfo()){
                break;
            }
            importExcelManagers.add(new ImportExcelManager(importExcelFileInfo,importBaseManager));
        }
    }

    /**
     * 导入
     * @return 导入结果
     */
    public ImportExcelResult execute(){
        // afterImport runs whether or not the checks pass, so the status row and progress are
        // always finalized.
        boolean isPass = beforeImport();
        if (isPass) {
            doImport();
        }
        return afterImport();
    }

    private boolean beforeImport() {
        // An error recorded while building the managers skips all state checks.
        if (importBaseManager.getImportErrorManager().hasErrorInfo()){
            return false;
        }

        // 如果单据型引入数据，则不需要进行判定任务状态和模板状态
        if (Objects.equals(importBaseManager.getProcessType(),ProcessTypeEnum.REPORT.getNumber())){
            // 判定方案状态
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "status", new QFilter[]{
                    new QFilter("id", "=", importBaseManager.getSchemeId())});
            // A scheme row that cannot be found passes the check; only an existing row with status
            // false blocks the import.
            if (dynamicObject != null){
                boolean status = dynamicObject.getBoolean("status");
                if (!status){
                    String errorInfo = ResManager.loadKDString("编制方案已被禁用，不允许导入数据。", "BgmReportImportDataTask_003", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }else{
            // 如果是表单引入，只需判定任务是否关闭
            if ((importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) ){
                // 表单数据引入,判定任务状态
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter[]{
                        new QFilter("id", "=", importBaseManager.getTaskProcessId())});
                // No matching task-process row skips the closed-task check but still leaves the
                // file-count check.
                if (dynamicObject != null){
                    // 判定任务状态
                    boolean taskIsClosed = BgTaskExecuteHelper.isTaskClosed(dynamicObject.getLong("task"));
                    if (taskIsClosed){
                        String errorInfo = ResManager.loadKDString("任务已被禁用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin");
                        importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                        return false;
                    }
                }
                // 判断导入文件个数，如果是单表需判断导入模型个数
                if (importExcelFileInfos.size() > 1){
                    String errorInfo = ResManager.loadKDString("不能导入多个模板。", "BgmReportImportDataPlugin_05", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 执行导入
     */
    public void doImport(){
        // doImport is public and does not run beforeImport itself, so callers other than execute
        // bypass the state checks.
        int index = 0;
        for (ImportExcelManager importExcelManager : importExcelManagers) {
            importExcelManager.execute();
            // The index is stored after each file finishes, so it reads 0 after the first file and
            // 1 after the second.
            importBaseManager.setCurrentWorkBookIndex(index++);
        }
    }

    private ImportExcelResult afterImport(){
        ImportExcelResult result = new ImportExcelResult();
        Map<String,Object> returnDataMap =new HashMap<>(16);
        returnDataMap.put("success",true);
        IPageCache pageCache = importBaseManager.getFormView().getPageCache();
        // May be null; the list-row status updates and cache removal below run only when it is
        // non-empty.
        String exportFileId = pageCache.get("errorFileId");
        //处理错误信息
        if(importBaseManager.getImportErrorManager().hasErrorInfo()){
            returnDataMap.put("success",false);
            // Only the first recorded error's description is surfaced, even when several were
            // added.
            returnDataMap.put("errorMessage",importBaseManager.getImportErrorManager().getImportDataErrorInfos().get(0).getErrorDesc());
        }else{
            //导入错误工作簿
            Map<String, Workbook> errorWorkBookMap = importBaseManager.getImportErrorManager().getErrorWorkBookMap();
            //判读错误的工作簿个数
            if(errorWorkBookMap.size()>0){
                String url = "";
                String fileName = ResManager.loadKDString("导入数据-错误日志文件", "BgmReportImportDataPlugin_12", "epm-eb-formplugin");
                // Two or more workbooks are zipped into one in-memory archive; a single workbook
                // is written directly as its own file.
                if (errorWorkBookMap.size() > 1) {
                    //创建一个输出到缓存的流
                    ByteArrayOutputStream  outStream = new ByteArrayOutputStream();
                    //创建压缩zip的流
                    ZipOutputStream zipOutputStream =new ZipOutputStream(outStream);
                    try {
                        POIExportCommand poiExportCommand = new POIExportCommand();
                        //如果有多个工作簿,循环读取压缩流
                        for (Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()) {
                            // Every error workbook is expected to be an XSSFWorkbook; any other
                            // Workbook type fails this cast.
                            XSSFWorkbook xssfWorkbook = (XSSFWorkbook)entry.getValue();
                            // Each zip entry is named by its map key plus the shared file name, so
                            // keys keep entries distinct.
                            poiExportCommand.zipWorkBook(zipOutputStream,xssfWorkbook,entry.getKey() + "_" + fileName);
                        }
                    } finally {
                        try {
                            // The zip stream must be closed before its bytes are read so its final
                            // data is written. Closing a ByteArrayOutputStream does not clear it,
                            // so toByteArray still returns the archive.
                            outStream.close();
                            zipOutputStream.close();
                            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 172800);
                            inStream.close();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }else{
                    //只有一个工作簿
                    for (Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()) {
                        // The map holds exactly one entry here; an IOException is only logged,
                        // leaving url empty.
                        try {
                            url = ImportAndExportUtil.writeFile(entry.getValue(), entry.getKey() + "_" + fileName, 172800);
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }
                //导入结束后，存一下错误信息
                if(StringUtils.isNotEmpty(exportFileId) && StringUtils.isNotBlank(url)){
                    DB.update(BgBaseConstant.epm,
                              "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,furl =? ,ffilename = ? where fid = ?",new Object[]{
                                    TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(),url,fileName, IDUtils.toLong(exportFileId)});
                }

                // Marked unsuccessful whether or not the error file could be saved.
                returnDataMap.put("success",false);
                //弹窗提示信息
                returnDataMap.put("errorMessage",ResManager.loadKDString("导入存在错误，详情请看错误文件。", "BgmReportImportDataTask_4", "epm-eb-formplugin"));
                // The "failed" code is set only in this error-workbook branch; the error-info
                // branch leaves the code unset.
                result.setCode("failed");
                //更新进度
                DB.update(BgBaseConstant.epm,
                          "update t_eb_exportfilelist set fprogress = ?  where fid = ?",new Object[]{
                                "100%", IDUtils.toLong(exportFileId)});
            }
        }

        // Always a Boolean, because success is put as true at the start and only ever overwritten
        // with false.
        Boolean isSuccess = (Boolean) (returnDataMap.get("success")) ;
        if(StringUtils.isNotEmpty(exportFileId)) {
            // Success ends the row as IMPORT_END; failure sets IMPORT_FAIL with the chosen error
            // message, updating the modify date again after any earlier url update.
            if (isSuccess){
                DB.update(BgBaseConstant.epm,
                          "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? where fid = ?",new Object[]{
                                TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_END.getIndex(), IDUtils.toLong(exportFileId)});
            }else{
                DB.update(BgBaseConstant.epm,
                          "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?",new Object[]{
                                TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(),returnDataMap.get("errorMessage"), IDUtils.toLong(exportFileId)});
            }
            //导入结束后，将缓存移除
            Cache.get().remove("importprocess_" +exportFileId );
        }
        // These come from the page cache, not from the url built above; the new url reaches only
        // the list row.
        returnDataMap.put("errorFileUrl",pageCache. get("errorFileUrl"));
        returnDataMap.put("errorFileId",pageCache. get("errorFileId"));
        result.setData(returnDataMap);
        // Progress is pushed to 100 as the last step even when the checks rejected the import.
        importBaseManager.getBgmReportImportDataTask().feedBackProgress(100);
        return result;
    }
}
