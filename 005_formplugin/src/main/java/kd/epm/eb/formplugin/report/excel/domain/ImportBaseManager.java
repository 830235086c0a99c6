/*
 * Holds the shared state of one report import run: the size limits, the model, scheme and
 * dimension context, the error collector and the counters used for progress. Each
 * ImportExcelManager reads the limits from one shared instance and writes back into it as it
 * works. readSheetInfo adds each workbook's sheets to totalSheetCount, and doImport advances
 * globalSheetIndex after every imported sheet. getImportProgress turns those two counters into a
 * percentage, so both must be kept up to date across files for it to make sense.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportBaseManager {



    //最大导入文件数量
    private int maxFileCount = 1;	//一次只允许导入一个文件

    //最大Sheet页签数量 单个Excel允许的最大值
    private int maxSheetCount = 300;

    //最大单元格数量	单个sheet允许的最大值
    private int maxCellCount = 3000000;


    private BgmReportImportDataTask bgmReportImportDataTask;

    /**
     * A single default instance receives every file's workbook errors, sheet errors and error
     * workbook. Replacing it through the setter part-way through a run splits the errors between
     * two collectors.
     */
    private ImportErrorManager importErrorManager = new ImportErrorManager();

    private ReportImportTypeEnum importTypeEnum;


    //记录当前处理的第几个文件
    private int currentWorkBookIndex = 0;

    private Long modelId;

    private Long schemeId;

    private Long schemeAssignId;

    private Long schemeBizRange;

    /**
     * This is filled lazily from modelId by getModelCacheHelper unless it is injected through the
     * setter.
     */
    private IModelCacheHelper modelCacheHelper;

    private Long currentEntityViewId;

    private IFormView formView;

    private String currentTemplateNumber;

    private String currentDataUnit;


    //请在进入前设置
    private Long currentReportProcessId;

    private String processType;

    //整个过程的流程id
    private Long taskProcessId;

    private Long currentEntityId;

    private Long currentPeriodId;

    private Long currentDataTypeId;

    private Long currentVersionId;

    private Integer importFileCount = 0;

    //当前总的 sheet页签数量
    private int totalSheetCount = 0;

    /**
     * This counts the non-ignored sheets already imported across all workbooks. It starts at 0 and
     * is incremented once per parsed sheet, whether or not that sheet recorded errors.
     */
    private int globalSheetIndex = 0;



    /**
     * Without an explicit setting, imports use value_cover_import.
     */
    private ImportDataTypeEnum importDataTypeEnum = ImportDataTypeEnum.value_cover_import;




    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public int getMaxCellCount() {
        return maxCellCount;
    }

    public void setMaxCellCount(int maxCellCount) {
        this.maxCellCount = maxCellCount;
    }

    public int getGlobalSheetIndex() {
        return globalSheetIndex;
    }

    public void setGlobalSheetIndex(int globalSheetIndex) {
        this.globalSheetIndex = globalSheetIndex;
    }

    public int getTotalSheetCount() {
        return totalSheetCount;
    }

    public void setTotalSheetCount(int totalSheetCount) {
        this.totalSheetCount = totalSheetCount;
    }

    public Integer getImportFileCount() {
        return importFileCount;
    }

    public void setImportFileCount(Integer importFileCount) {
        this.importFileCount = importFileCount;
    }

    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    public Long getSchemeBizRange() {
        return schemeBizRange;
    }

    public void setSchemeBizRange(Long schemeBizRange) {
        this.schemeBizRange = schemeBizRange;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getCurrentDataTypeId() {
        return currentDataTypeId;
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
        this.currentDataTypeId = currentDataTypeId;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Long getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public void setImportTypeEnum(ReportImportTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public int getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    public void setCurrentWorkBookIndex(int currentWorkBookIndex) {
        this.currentWorkBookIndex = currentWorkBookIndex;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // The helper is resolved from modelId on the first call and then cached. modelId must
        // therefore be set first, and a later setModelId does not change the cached helper unless
        // setModelCacheHelper(null) clears it.
        if(modelCacheHelper==null){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public String getCurrentTemplateNumber() {
        return currentTemplateNumber;
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
        this.currentTemplateNumber = currentTemplateNumber;
    }

    public String getCurrentDataUnit() {
        return currentDataUnit;
    }

    public void setCurrentDataUnit(String currentDataUnit) {
        this.currentDataUnit = currentDataUnit;
    }

    public Long getCurrentReportProcessId() {
        return currentReportProcessId;
    }

    public void setCurrentReportProcessId(Long currentReportProcessId) {
        this.currentReportProcessId = currentReportProcessId;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public void setImportDataTypeEnum(ImportDataTypeEnum importDataTypeEnum) {
        this.importDataTypeEnum = importDataTypeEnum;
    }


    /**
     * The +1 counts the sheet at the current index as done. With globalSheetIndex 2 and
     * totalSheetCount 10 this gives 3/10*100, which truncates to 30.
     */
    public int getImportProgress(){
        // The division is done in double arithmetic, so a totalSheetCount of 0 does not throw. It
        // yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        return (int)( 1.0*(globalSheetIndex+1)/totalSheetCount*100);
    }
}
