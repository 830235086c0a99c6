/*
 * Flattens one stored examine-result record into display strings for export, and can also gather
 * several per-examine results under one row. The static of method reads a DynamicObject through
 * dotted field paths. It turns the status index into localized text and the check influence code
 * into its alias. It builds the display name "name(number)" and renders the dimension range
 * through getDimRangeString, using the model's member cache. In the gathering path,
 * addExamineCheckResultForExamine appends to two lists together and moves the row's overall result
 * toward the worse one.
 */
package kd.epm.eb.common.examine.domain.report;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * @title: ExamineCheckReportExportV1
 * @description: 稽查结果导出类
 */
public class ExamineCheckReportExportV1 {
    private long id;
    private String status;
    private String influence;
    private Long modelId;
    private String examineName;
    private String exportName;
    private String examineNumber;
    private String examineExplain;
    private String leftValue;
    private String symbol;
    private String rightValue;
    private String difference;
    private String entity;
    private String period;
    private String account;
    /**
     * Readable member names joined by "/", built by getDimRangeString; the raw JSON it came from
     * is kept in dimRangeJson.
     */
    private String dimRange;
    private String dimRangeJson;
    private String template;
    private String remark;
    private String annotator;
    private String annotatetime;
    /**
     * Kept as the text DynamicObject.getString returns, not parsed, so the export prints it as
     * stored.
     */
    private String examinetime;
    private String reportProcessId;
    /**
     * Overall result of the row; of never sets it, and addExamineCheckResultForExamine replaces it
     * when a worse result arrives.
     */
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**
     * Grows together with examineNumberList, one entry each per addExamineCheckResultForExamine
     * call, so index i in both lists refers to the same examine; replacing one list through its
     * setter breaks that pairing.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = Lists.newLinkedList();
    private List<String> examineNumberList = Lists.newLinkedList();
    private TriggerEventEnum targetEvent;
    private Long executorId;
    private Long examineAnnotationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInfluence() {
        return influence;
    }

    public void setInfluence(String influence) {
        this.influence = influence;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getExamineName() {
        return examineName;
    }

    public void setExamineName(String examineName) {
        this.examineName = examineName;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public void setExamineExplain(String examineExplain) {
        this.examineExplain = examineExplain;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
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

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDimRange() {
        return dimRange;
    }

    public void setDimRange(String dimRange) {
        this.dimRange = dimRange;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAnnotator() {
        return annotator;
    }

    public void setAnnotator(String annotator) {
        this.annotator = annotator;
    }

    public String getDimRangeJson() {
        return dimRangeJson;
    }

    public void setDimRangeJson(String dimRangeJson) {
        this.dimRangeJson = dimRangeJson;
    }

    public String getAnnotatetime() {
        return annotatetime;
    }

    public void setAnnotatetime(String annotatetime) {
        this.annotatetime = annotatetime;
    }

    public String getExaminetime() {
        return examinetime;
    }

    public void setExaminetime(String examinetime) {
        this.examinetime = examinetime;
    }

    public String getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(String reportProcessId) {
        this.reportProcessId = reportProcessId;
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
     * Records one examine's result in this row. First, if ExamineCheckResultEnum.worse(current,
     * incoming) is true, the row result becomes the incoming one, so after several adds it holds
     * the worst result seen. Then the result and its examine number are appended. Duplicates are
     * not checked, so adding the same result twice lists it twice.
     */
    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine examineCheckResultForExamine) {
        if (ExamineCheckResultEnum.worse(this.examineCheckResultEnum, examineCheckResultForExamine.getExamineCheckResultEnum())) {
            this.examineCheckResultEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
        }
        examineCheckResultForExamineList.add(examineCheckResultForExamine);
        examineNumberList.add(examineCheckResultForExamine.getExamineNumber());
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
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

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Builds an export row from one result record; relational columns are read through dotted
     * paths such as "examine.name" or "annotation.modifier.name".
     */
    public static ExamineCheckReportExportV1 of(DynamicObject doj) {
        ExamineCheckReportExportV1 examineCheckReport = new ExamineCheckReportExportV1();
        examineCheckReport.setId(doj.getLong("id"));
        // The stored status is an integer index; it is mapped to the result enum and then to its
        // description, loaded in the current language.
        examineCheckReport.setStatus(ExamineCheckResultEnum.getEnumByIndex(doj.getInt("status")).getDescription().loadKDString());
        // checkinfluence holds a code value; the export shows the alias ExamineBehaviorEnum
        // returns for it.
        examineCheckReport.setInfluence(ExamineBehaviorEnum.getAliasByValue(doj.getString("examine.checkinfluence")));
        examineCheckReport.setModelId(doj.getLong("model"));
        examineCheckReport.setExamineName(doj.getString("examine.name"));
        examineCheckReport.setExamineNumber(doj.getString("examine.number"));
        // Derived from the two fields just set, so those setters must run first; e.g. name
        // "Balance check" with number "EX01" gives "Balance check(EX01)", and a null name or
        // number prints as the text null.
        examineCheckReport.setExportName(examineCheckReport.getExamineName() + "(" + examineCheckReport.getExamineNumber() + ")");
        examineCheckReport.setExamineExplain(doj.getString("examine.explain"));
        examineCheckReport.setLeftValue(doj.getString("leftvalue"));
        examineCheckReport.setSymbol(doj.getString("symbol"));
        examineCheckReport.setRightValue(doj.getString("rightvalue"));
        examineCheckReport.setDifference(doj.getString("difference"));
        examineCheckReport.setEntity(doj.getString("detailentity.name"));
        examineCheckReport.setPeriod(doj.getString("detailperiod.name"));
        examineCheckReport.setAccount(doj.getString("account.name"));
        // The model's member cache, obtained through ModelCacheContext.getOrCreate, turns the
        // stored member keys into names for display.
        examineCheckReport.setDimRange(getDimRangeString(doj.getString("dimrange"), ModelCacheContext.getOrCreate(doj.getLong("model"))));
        // The raw JSON is kept next to the display form so later code can still read the exact
        // member keys.
        examineCheckReport.setDimRangeJson(doj.getString("dimrange"));
        examineCheckReport.setTemplate(doj.getString("template.name"));
        examineCheckReport.setRemark(doj.getString("annotation.remark"));
        examineCheckReport.setAnnotator(doj.getString("annotation.modifier.name"));
        examineCheckReport.setAnnotatetime(doj.getString("annotation.modifydate"));
        examineCheckReport.setExaminetime(doj.getString("examinetime"));
        examineCheckReport.setReportProcessId(doj.getString("reportprocess"));
        return examineCheckReport;
    }

    /**
     * Turns the JSON dimension range, an object keyed by dimension number, into one display line
     * of member names. Entity, BudgetPeriod and Account are skipped because of writes those
     * dimensions to their own columns. Entries whose member the cache cannot find are dropped
     * silently. Names follow HashMap iteration order, so the order of names in the result is not
     * fixed.
     */
    public static String getDimRangeString(String dimRangeString, IModelCacheHelper modelCacheHelper) {
        StringBuilder dimRangeName = new StringBuilder();
        HashMap<String, String> map = JsonUtils.readValue(dimRangeString, new TypeReference<HashMap<String, String>>() {
        });
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey()) || SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                continue;
            } else {
                Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                if (member == null) {
                    continue;
                }
                dimRangeName.append(member.getName()).append("/");
            }
        }
        // Each name was written with a trailing "/", so the last character is cut; e.g. "Q1/RMB/"
        // becomes "Q1/RMB", and a range with nothing left after the skips gives "".
        if (dimRangeName.length() > 0) {
            return dimRangeName.substring(0, dimRangeName.length() - 1);
        } else {
            return "";
        }
    }
}
