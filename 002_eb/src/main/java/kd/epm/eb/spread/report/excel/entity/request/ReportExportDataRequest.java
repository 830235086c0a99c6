/*
 * Carries the parameters of one report export as a Serializable bean: what to export, how cells
 * and dimensions are displayed, the file and sheet names, the organisation range, the query ids,
 * the member filters and the export limits. Callers build it with one of three constructors and
 * fill the rest through setters. Every assignment to the sheet name passes through
 * FileUtil.filterSpecialCharacter. equals and hashCode key the object on eight fields, so it can
 * serve as a map key or set element while those fields stay unchanged.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.util.FileUtil;

/**
 * 报表导出参数<br>
 * {@link this#templateId}  模板ID <br>
 * {@link this#entityId} 实体ID <br>
 * {@link this#entityViewId} 视图ID <br>
 * {@link this#processId} 流程ID <br>
 * {@link this#reportProcessId} 导出报表ID <br>
 * {@link this#processType} 流程类型<br>
 * {@link this#modelId} 模型ID <br>
 * {@link this#isDivideCell} 是否拆分合并单元格<br>
 * {@link this#isIncludePageDim} 是否包含页面维度单元格<br>
 * {@link this#defaultDimMemberMap} 默认维度成员<br>
 * {@link this#fileName} 导出的文件名 <br>
 * {@link this#sheetName} 导出的excel的sheet名 <br>
 * {@link this#isOpenReport} 是否打开报表<br>
 * {@link this#exportTypeEnum} 导出类型 <br>
 * {@link this#exportByOrgTemplateIdSet} 按组织范围导出，其他模板ID集合<br>
 */
public class ReportExportDataRequest implements Serializable {
    /**
     * Declared explicitly so the serialized form's identity does not rest on the value the JVM
     * would otherwise compute from the class shape.
     */
    private static final long serialVersionUID = -1L;

    /**
     * No constructor takes this, so it stays null unless setFormId is called.
     */
    private String formId;

    /**
     * Set only through setUserId, yet it is one of the fields equals compares, so otherwise
     * identical requests from two users stay distinct.
     */
    private Long userId = 0L;

    /**
     * The 0L defaults on this and the other ids hold only for the no-argument constructor; the
     * other two constructors overwrite them with whatever is passed, null included.
     */
    private Long templateId = 0L;

    private Long entityId = 0L;

    private Long entityViewId = 0L;

    private Long processId = 0L;

    private Long reportProcessId = 0L;

    private ProcessTypeEnum processType;

    private Long modelId = 0L;

    /**
     * 合并单元格是否拆分
     */
    private Boolean isDivideCell = false;

    /**
     * 是否包含页面维度
     */
    private Boolean isIncludePageDim = false;

    /**
     * 默认维度成员<br>
     * key：维度number<br>
     * value：成员number<br>
     */
    private Map<String, String> defaultDimMemberMap = new HashMap<>(16);

    /**
     * Only the longer constructor and setDataUnit assign this; the shorter constructor leaves it
     * null.
     */
    private Integer dataUnit;

    /**
     * 导出的文件名
     */
    private String fileName;

    /**
     * 导出的sheet名
     */
    private String sheetName;

    /**
     * 导出类型
     */
    private ReportExportTypeEnum exportTypeEnum;

    /**
     * 是否显示空行
     */
    private boolean isShowEmptyRow = true;

    /**
     * 是否显示空列
     */
    private boolean isShowEmptyCol = true;

    /**
     * 是否显示维度名称
     */
    private boolean isShowDimName = false;
    /**
     * 是否显示维度编码
     */
    private boolean isShowDimNumber = false;
    /**
     * 是否显示维度简称
     */
    private boolean isShowSimName = false;
    /**
     * 是否显示 维度名称【编码】
     */
    private boolean isShowDimNameNumber = false;
    /**
     * 是否显示 维度简称【编码】
     */
    private boolean isShowDimSimNameNumber = false;
    /**
     * 是否显示维度长编码
     */
    private boolean isShowDimLongNumber = false;
    /**
     * 是否显示维度长名称
     */
    private boolean isShowDimLongName = false;
    /**
     * 是否显示维度长名称【长编码】
     */
    private boolean isShowDimLongNameNumber = false;

    /**
     * 是否打开报表
     */
    private boolean isOpenReport = false;

    /**
     * 是否带数据
     */
    private boolean isExportData = false;
    //表样的表查询组织范围 默认：只选中的组织
    private RangeEnum exportByOrgRange = RangeEnum.ONLY;
    //表的查询组织范围 按组织导出excel的所有模板id
    private Set<Long> exportByOrgTemplateIdSet;

    //查询组织需要的值
    private Long schemeId;
    /**
     * periodId, dataTypeId and versionId are reached only through setters but take part in equals
     * and hashCode, so two requests built from identical constructor arguments still differ if
     * these were set differently.
     */
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;

    /**
     * Like schemeId, this is set only through its setter and is left out of equals and hashCode.
     */
    private Long dataSetId;

    /**
     * ReportExportTaskRequest copies this timeout and the two size limits below only from the
     * first request in its list, so the values on later requests do not reach the task-level
     * limits.
     */
    public int exportTimeout = 3600; // 3600
    private int maxExportSize = 2000000; // 200W
    private int maxExportFloatRowSize = 100000; // 10W

    /**
     * This field is package-private and has no initializer, so it is null until
     * setFilterMemberList runs. Each element maps a String key to a list of MemberCondition.
     */
    List<Map<String, List<MemberCondition>>> filterMemberList;

    /**
     * Shorter form that leaves dataUnit null and isOpenReport false. The map argument replaces the
     * default empty HashMap by reference, so a null map or a map the caller keeps changing is
     * stored as it is.
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId,
                                   Long processId, Long reportProcessId, ProcessTypeEnum processType, Long modelId,
                                   Boolean isDivideCell, Boolean isIncludePageDim, Map<String, String> defaultDimMemberMap,
                                   String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum,boolean isExportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.isDivideCell = isDivideCell;
        this.isIncludePageDim = isIncludePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.fileName = fileName;
        // The sheet name is stored only after FileUtil.filterSpecialCharacter with "-" as its
        // second argument, as in the longer constructor and in setSheetName; fileName gets no such
        // step.
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
        this.exportTypeEnum = exportTypeEnum;
        this.isExportData = isExportData;
    }

    /**
     * Same as the shorter form, plus dataUnit and isOpenReport.
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId,
                                   Long processId, Long reportProcessId, ProcessTypeEnum processType, Long modelId, Boolean isDivideCell,
                                   Boolean isIncludePageDim, Map<String, String> defaultDimMemberMap, Integer dataUnit,
                                   String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean isOpenReport,boolean isExportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.isDivideCell = isDivideCell;
        this.isIncludePageDim = isIncludePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.dataUnit = dataUnit;
        this.fileName = fileName;
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
        this.exportTypeEnum = exportTypeEnum;
        this.isOpenReport = isOpenReport;
        this.isExportData = isExportData;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    /**
     * Null until set, because no constructor fills it, unlike exportByOrgRange, which starts at
     * RangeEnum.ONLY.
     */
    public Set<Long> getExportByOrgTemplateIdSet() { return exportByOrgTemplateIdSet; }

    public void setExportByOrgTemplateIdSet(Set<Long> exportByOrgTemplateIdSet) { this.exportByOrgTemplateIdSet = exportByOrgTemplateIdSet; }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(RangeEnum exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    /**
     * Leaves every field at its declared default: the seven 0L ids at zero, an empty
     * default-member map, null names and enums, and exportByOrgRange at ONLY. It is the only
     * constructor that keeps the initial HashMap.
     */
    public ReportExportDataRequest() {
    }

    /**
     * Both argument constructors set isExportData, while only the longer one sets isOpenReport.
     */
    public boolean isExportData() {
        return isExportData;
    }

    public void setExportData(boolean exportData) {
        isExportData = exportData;
    }

    public boolean isOpenReport() {
        return isOpenReport;
    }

    public void setOpenReport(boolean openReport) {
        isOpenReport = openReport;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * Boxed and possibly null, because the shorter constructor never assigns it.
     */
    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The value is stored unchanged, with none of the filtering applied to the sheet name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * The value goes through the same filter as in the constructors, so getSheetName can return
     * something other than the argument given here.
     */
    public void setSheetName(String sheetName) {
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    /**
     * The reference is stored, so later changes to the caller's map show up here and in equals and
     * hashCode.
     */
    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    /**
     * Boxed Boolean: the constructors and setter accept null, so a caller that unboxes the result
     * can fail on null even though the default is false.
     */
    public Boolean getIncludePageDim() {
        return isIncludePageDim;
    }

    public void setIncludePageDim(Boolean includePageDim) {
        isIncludePageDim = includePageDim;
    }

    /**
     * Same boxing rule as the page-dimension flag: a null passed in at construction or through the
     * setter comes back here as null.
     */
    public Boolean getDivideCell() {
        return isDivideCell;
    }

    public void setDivideCell(Boolean divideCell) {
        isDivideCell = divideCell;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    /**
     * Empty rows and columns are shown by default, while every dimension display flag starts
     * false.
     */
    public boolean isShowEmptyRow() {
        return isShowEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        isShowEmptyRow = showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return isShowEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        isShowEmptyCol = showEmptyCol;
    }

    public boolean isShowDimNumber() {
        return isShowDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        isShowDimNumber = showDimNumber;
    }

    public boolean isShowSimName() {
        return isShowSimName;
    }

    public void setShowSimName(boolean showSimName) {
        isShowSimName = showSimName;
    }

    public boolean isShowDimNameNumber() {
        return isShowDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        isShowDimNameNumber = showDimNameNumber;
    }

    public boolean isShowDimSimNameNumber() {
        return isShowDimSimNameNumber;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        isShowDimSimNameNumber = showDimSimNameNumber;
    }

    public boolean isShowDimName() {
        return isShowDimName;
    }

    public void setShowDimName(boolean showDimName) {
        isShowDimName = showDimName;
    }

    public boolean isShowDimLongNumber() {
        return isShowDimLongNumber;
    }

    public void setShowDimLongNumber(boolean showDimLongNumber) {
        isShowDimLongNumber = showDimLongNumber;
    }

    public boolean isShowDimLongName() {
        return isShowDimLongName;
    }

    public void setShowDimLongName(boolean showDimLongName) {
        isShowDimLongName = showDimLongName;
    }

    public boolean isShowDimLongNameNumber() {
        return isShowDimLongNameNumber;
    }

    public void setShowDimLongNameNumber(boolean showDimLongNameNumber) {
        isShowDimLongNameNumber = showDimLongNameNumber;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return filterMemberList;
    }

    public void setFilterMemberList(List<Map<String, List<MemberCondition>>> filterMemberList) {
        this.filterMemberList = filterMemberList;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    /**
     * exportTimeout is also a public field, so code can change it without calling this setter.
     */
    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public int getMaxExportFloatRowSize() {
        return maxExportFloatRowSize;
    }

    public void setMaxExportFloatRowSize(int maxExportFloatRowSize) {
        this.maxExportFloatRowSize = maxExportFloatRowSize;
    }

    /**
     * Only template, entity, period, version, data type, default member map, export type and user
     * are compared. Requests that differ only in file name, sheet name, process, model, display
     * flags or limits count as equal; for example, two requests that differ only in fileName are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ReportExportDataRequest request = (ReportExportDataRequest) o;
        return Objects.equals(templateId, request.templateId)
                && Objects.equals(entityId, request.entityId)
                && Objects.equals(periodId, request.periodId)
                && Objects.equals(versionId, request.versionId)
                && Objects.equals(dataTypeId, request.dataTypeId)
                && Objects.equals(defaultDimMemberMap, request.defaultDimMemberMap)
                && exportTypeEnum == request.exportTypeEnum
                && Objects.equals(userId, request.userId);
    }

    /**
     * Hashes the same eight fields that equals compares, keeping the two consistent. All eight
     * have setters, so changing one while the request is a HashMap key or HashSet element leaves
     * it stored under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId, periodId, versionId, dataTypeId, defaultDimMemberMap, exportTypeEnum, userId);
    }
}
