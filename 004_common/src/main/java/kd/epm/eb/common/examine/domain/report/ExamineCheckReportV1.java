/*
 * Holds one stored examine result in typed form: ids, enums, dates, a parsed dimension map and a
 * tree of detail rows. The static of method reads a DynamicObject through dotted id paths such as
 * "entity.id". It converts the stored status, influence, execution-type and process-type codes
 * into their enums and parses the dimrange JSON into a map. Each row of the treeentryentity
 * collection becomes an ExamineCheckReportDetail linked to its parent through pid. The object is
 * Serializable, so it can be carried across serialization boundaries along with its detail list.
 */
package kd.epm.eb.common.examine.domain.report;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineInfoTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * @title: ExamineCheckReportV1
 * @description: 稽查结果类
 */
public class ExamineCheckReportV1 implements Serializable {
    private long id;
    private Long examineId;
    private String examineNumber;
    private String examineName;
    private String examineExplain;
    /**
     * Resolved from the examine's checkinfluence code by ExamineBehaviorEnum.getEnumsByValue.
     */
    private ExamineBehaviorEnum examineBehaviorEnum;
    /**
     * Resolved from the integer status column by ExamineCheckResultEnum.getEnumByIndex.
     */
    private ExamineCheckResultEnum examineCheckResultEnum;
    private String leftValue;
    private String rightValue;
    private String difference;
    private Long entityId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private Long accountId;
    /**
     * Parsed from the dimrange JSON, keyed by dimension number; the export class reads the same
     * JSON and looks up each value as a member of that dimension.
     */
    private Map<String, String> dimRange;
    private Date examineTime;
    private Long modelId;
    private Long dataSetId;
    /**
     * Despite its name this holds a TriggerEventEnum, resolved from the executetype string column.
     */
    private TriggerEventEnum examineExecTypeEnum;

    private Long creatorId;
    private String creatorName;

    /**
     * The id of the referenced report process, with processTypeEnum resolved from the separate
     * integer processtype column.
     */
    private Long reportProcessId;
    private ProcessTypeEnum processTypeEnum;

    private Long templateId;

    /**
     * The annotation fields are read through the annotation reference; the annotator is that
     * annotation's modifier.
     */
    private Long annotationId;
    private String annotationRemark;
    private String annotatorName;
    private Long annotatorId;
    private Date annotationTime;

    /**
     * Stays null when the record has no tree entries, not an empty list, so callers must check for
     * null before iterating.
     */
    private List<ExamineCheckReportDetail> examineCheckReportDetailList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public String getExamineName() {
        return examineName;
    }

    public void setExamineName(String examineName) {
        this.examineName = examineName;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public void setExamineExplain(String examineExplain) {
        this.examineExplain = examineExplain;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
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

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Map<String, String> getDimRange() {
        return dimRange;
    }

    public void setDimRange(Map<String, String> dimRange) {
        this.dimRange = dimRange;
    }

    public Date getExamineTime() {
        return examineTime;
    }

    public void setExamineTime(Date examineTime) {
        this.examineTime = examineTime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public TriggerEventEnum getExamineExecTypeEnum() {
        return examineExecTypeEnum;
    }

    public void setExamineExecTypeEnum(TriggerEventEnum examineExecTypeEnum) {
        this.examineExecTypeEnum = examineExecTypeEnum;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getAnnotationId() {
        return annotationId;
    }

    public void setAnnotationId(Long annotationId) {
        this.annotationId = annotationId;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(String annotationRemark) {
        this.annotationRemark = annotationRemark;
    }

    public String getAnnotatorName() {
        return annotatorName;
    }

    public void setAnnotatorName(String annotatorName) {
        this.annotatorName = annotatorName;
    }

    public Long getAnnotatorId() {
        return annotatorId;
    }

    public void setAnnotatorId(Long annotatorId) {
        this.annotatorId = annotatorId;
    }

    public Date getAnnotationTime() {
        return annotationTime;
    }

    public void setAnnotationTime(Date annotationTime) {
        this.annotationTime = annotationTime;
    }

    public List<ExamineCheckReportDetail> getExamineCheckReportDetailList() {
        return examineCheckReportDetailList;
    }

    public void setExamineCheckReportDetailList(List<ExamineCheckReportDetail> examineCheckReportDetailList) {
        this.examineCheckReportDetailList = examineCheckReportDetailList;
    }

    /**
     * Builds the typed result from one stored record; each dotted path such as "model.id" reads
     * the id through a reference field.
     */
    public static ExamineCheckReportV1 of(DynamicObject doj) {
        ExamineCheckReportV1 examineCheckReport = new ExamineCheckReportV1();

        examineCheckReport.setId(doj.getLong("id"));
        examineCheckReport.setExamineName(doj.getString("examine.name"));
        examineCheckReport.setExamineNumber(doj.getString("examine.number"));
        examineCheckReport.setExamineId(doj.getLong("examine.id"));
        examineCheckReport.setExamineExplain(doj.getString("examine.explain"));
        examineCheckReport.setExamineBehaviorEnum(ExamineBehaviorEnum.getEnumsByValue(doj.getString("examine.checkinfluence")));
        // The status column stores an integer index that getEnumByIndex maps to the result enum.
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.getEnumByIndex(doj.getInt("status")));
        examineCheckReport.setLeftValue(doj.getString("leftvalue"));
        examineCheckReport.setRightValue(doj.getString("rightvalue"));
        examineCheckReport.setDifference(doj.getString("difference"));
        examineCheckReport.setEntityId(doj.getLong("entity.id"));
        examineCheckReport.setPeriodId(doj.getLong("period.id"));
        examineCheckReport.setDataTypeId(doj.getLong("datatype.id"));
        examineCheckReport.setAccountId(doj.getLong("account.id"));
        examineCheckReport.setVersionId(doj.getLong("version.id"));
        // The whole dimrange text goes to JsonUtils.readValue as one JSON object mapping dimension
        // number to member value.
        examineCheckReport.setDimRange(JsonUtils.readValue(doj.getString("dimrange"), new TypeReference<Map<String, String>>() {
        }));
        examineCheckReport.setExamineTime(doj.getDate("examinetime"));
        examineCheckReport.setModelId(doj.getLong("model.id"));
        // executetype is stored as a string and resolved by TriggerEventEnum.getTriggerEventEnum.
        examineCheckReport.setExamineExecTypeEnum(TriggerEventEnum.getTriggerEventEnum(doj.getString("executetype")));
        // The path "creater" is used as it stands; it must match the field name in the stored
        // entity.
        examineCheckReport.setCreatorId(doj.getLong("creater.id"));
        examineCheckReport.setCreatorName(doj.getString("creater.name"));
        examineCheckReport.setReportProcessId(doj.getLong("reportprocess.id"));
        // processtype is an integer index, unlike executetype, which is resolved from a string.
        examineCheckReport.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(doj.getInt("processtype")));
        examineCheckReport.setTemplateId(doj.getLong("template.id"));
        examineCheckReport.setAnnotationId(doj.getLong("annotation.id"));
        examineCheckReport.setAnnotationRemark(doj.getString("annotation.remark"));
        examineCheckReport.setAnnotatorName(doj.getString("annotation.modifier.name"));
        examineCheckReport.setAnnotationTime(doj.getDate("annotation.modifydate"));
        examineCheckReport.setAnnotatorId(doj.getLong("annotation.modifier.id"));
        examineCheckReport.setDataSetId(doj.getLong("dataset.id"));
        DynamicObjectCollection treeentryentity = doj.getDynamicObjectCollection("treeentryentity");
        // A missing or empty collection skips the mapping entirely, leaving the detail list null.
        if (treeentryentity != null && !treeentryentity.isEmpty()) {
            // Each tree entry row becomes one detail; the stream keeps row order in the resulting
            // list.
            List<ExamineCheckReportDetail> collect = treeentryentity.stream().map(x -> {
                ExamineCheckReportDetail examineCheckReportDetail = new ExamineCheckReportDetail();
                examineCheckReportDetail.setId(x.getLong("id"));
                examineCheckReportDetail.setName(x.getString("name"));
                examineCheckReportDetail.setExamineInfoTypeEnum(ExamineInfoTypeEnum.getEnumByIndex(x.getInt("examinetype")));
                examineCheckReportDetail.setValue(x.getString("value"));
                // pid holds the id of the parent row, so the flat list can be rebuilt into the
                // tree by matching parentId to id.
                examineCheckReportDetail.setParentId(x.getLong("pid"));
                examineCheckReportDetail.setMemberKey(x.getString("memberkey"));
                // dimjson is parsed only when non-empty; otherwise the detail's dimRange is left
                // unset rather than parsed from empty text.
                if (StringUtils.isNotEmpty(x.getString("dimjson"))) {
                    examineCheckReportDetail.setDimRange(JsonUtils.readValue(x.getString("dimjson"), new TypeReference<Map<String, String>>() {
                    }));
                }
                return examineCheckReportDetail;
            }).collect(Collectors.toList());
            examineCheckReport.setExamineCheckReportDetailList(collect);
        }
        return examineCheckReport;
    }
}
