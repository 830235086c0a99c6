/*
 * Models an examine check report made of header ids and dates, the overall check result, and one
 * result entry per examine strategy. A report is filled either by adding entries through
 * addExamineCheckResultForExamine, which also raises the overall result and records the strategy
 * number, or by rebuilding it from a stored DynamicObject with of. Two lists run in parallel,
 * holding the entries and their strategy numbers in the same order. of takes the stored overall
 * result directly instead of recomputing it from the entries.
 */
package kd.epm.eb.common.examine.domain.report;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 审核报告
 */
public class ExamineCheckReport implements Serializable {

    private long id;

    private String number;

    private Date date;

    private Long modelId;

    private Long datasetId;

    //模板
    private Long templateId;

    //流程
    private Long reportProcessId;

    //审核范围
    private List<CheckRange> checkRangeList;

    //审核结果
    private ExamineCheckResultEnum examineCheckResultEnum;

    /**
     * Starts as an empty linked list, so a new report can take entries at once; the setter
     * replaces the whole list.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = Lists.newLinkedList();

    /**
     * Holds each added entry's strategy number at the same position as that entry in the result
     * list. Replacing either list through its setter can break that pairing.
     */
    private List<String> examineNumberList = Lists.newLinkedList();

    private TriggerEventEnum targetEvent;

    //审核流程类型
    private ProcessTypeEnum processTypeEnum;

    /**
     * 执行人
     */
    private Long executorId;

    private Long examineAnnotationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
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

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    /**
     * of never calls this setter, and it is the only one marked deprecated.
     */
    @Deprecated
    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return examineCheckResultForExamineList;
    }

    public void setExamineCheckResultForExamineList(List<ExamineCheckResultForExamine> examineCheckResultForExamineList) {
        this.examineCheckResultForExamineList = examineCheckResultForExamineList;
    }

    public List<String> getExamineNumberList() {
        return examineNumberList;
    }

    public void setExamineNumberList(List<String> examineNumberList) {
        this.examineNumberList = examineNumberList;
    }

    /**
     * Updates the overall result first, taking the entry's result when
     * ExamineCheckResultEnum.worse(current, entry) is true; on a fresh report current is null.
     * Both lists are then appended, so calling this method keeps entries and numbers aligned.
     */
    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine examineCheckResultForExamine) {
        if (ExamineCheckResultEnum.worse(this.examineCheckResultEnum, examineCheckResultForExamine.getExamineCheckResultEnum())) {
            this.examineCheckResultEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
        }
        this.examineCheckResultForExamineList.add(examineCheckResultForExamine);
        this.examineNumberList.add(examineCheckResultForExamine.getExamineNumber());
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public Long getExamineAnnotationId() {
        return examineAnnotationId;
    }

    public void setExamineAnnotationId(Long examineAnnotationId) {
        this.examineAnnotationId = examineAnnotationId;
    }

    /**
     * Builds a report from a stored record. Header fields come from its properties, with reference
     * ids read through paths such as "model.id". Result codes are stored as strings and parsed to
     * int before they are mapped to the enum, so a non-numeric or null code throws
     * NumberFormatException. checkRangeList and processTypeEnum are left unset.
     */
    public static ExamineCheckReport of(DynamicObject doj) {
        ExamineCheckReport examineCheckReport = new ExamineCheckReport();
        examineCheckReport.setId(doj.getLong("id"));
        examineCheckReport.setNumber(doj.getString("number"));
        examineCheckReport.setDate(doj.getDate("createdate"));
        examineCheckReport.setModelId(doj.getLong("model.id"));
        examineCheckReport.setDatasetId(doj.getLong("dataset.id"));
        examineCheckReport.setTemplateId(doj.getLong("template.id"));
        examineCheckReport.setReportProcessId(doj.getLong("reportprocess.id"));
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.getEnumByIndex(Integer.parseInt(doj.getString("checkresult"))));
        examineCheckReport.setTargetEvent(TriggerEventEnum.getTriggerEventEnum(doj.getString("executetype")));
        examineCheckReport.setExecutorId(doj.getLong("creater.id"));
        examineCheckReport.setExamineAnnotationId(doj.getLong("examine_annotation.id"));
        // Fresh array lists replace the default linked lists. of fills them directly rather than
        // through addExamineCheckResultForExamine, so the overall result stays as stored and is
        // not recomputed.
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = Lists.newArrayListWithExpectedSize(16);
        examineCheckReport.setExamineCheckResultForExamineList(examineCheckResultForExamineList);
        List<String> examineNumberList = Lists.newArrayListWithExpectedSize(16);
        examineCheckReport.setExamineNumberList(examineNumberList);
        // Each row of the "checkreportforexamine" entry becomes one result entry. The strategy id,
        // number and result come from the row's columns, and the rest comes from JSON.
        DynamicObjectCollection dojs = doj.getDynamicObjectCollection("checkreportforexamine");
        for (DynamicObject dynamicObject : dojs) {
            ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
            examineCheckResultForExamine.setExamineId(dynamicObject.getLong("examine.id"));
            examineCheckResultForExamine.setExamineNumber(dynamicObject.getString("examine.number"));
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.getEnumByIndex(Integer.parseInt(dynamicObject.getString("checkresutdetail"))));
            // The "otherinfo" column holds JSON parsed into ExamineReportOtherInfo. Its strategy
            // settings, shared members, differing dimensions, member key to dimension map and item
            // list are copied onto the entry.
            ExamineReportOtherInfo examineReportOtherInfo = JsonUtils.readValue(dynamicObject.getString("otherinfo"), new TypeReference<ExamineReportOtherInfo>(){});
            examineCheckResultForExamine.setExamineDto(examineReportOtherInfo.getExamineDto());
            examineCheckResultForExamine.setSameMembers(examineReportOtherInfo.getSameMembers());
            examineCheckResultForExamine.setDiffDimensions(examineReportOtherInfo.getDiffDimensions());
            examineCheckResultForExamine.setMemberKeyUsedDimMap(examineReportOtherInfo.getMemberKeyUsedDimMap());
            examineCheckResultForExamine.setExamineCheckResultItemList(examineReportOtherInfo.getExamineCheckResultItemList());
            examineCheckResultForExamineList.add(examineCheckResultForExamine);
            // Appending the number alongside the entry keeps the same order as the result list,
            // just as addExamineCheckResultForExamine does.
            examineNumberList.add(examineCheckResultForExamine.getExamineNumber());
        }
        return examineCheckReport;
    }
}
