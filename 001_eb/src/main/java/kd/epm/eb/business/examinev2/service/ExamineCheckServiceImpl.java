/*
 * Runs budget examine checks for report processes and stores their results. singleCheck and
 * multiCheck each validate the request and fill in defaults. They look up the examines bound to
 * each template through the model's examine cache and wrap them as ExamineBo with the business
 * model of the range's dataset. They then hand these, with the range, to an ExamineCheckAction
 * whose doExamineCheck builds an ExamineCheckReport. Each report passes through handleAnnotation,
 * which weighs failing results against earlier annotated reports and rebuilds the overall result,
 * before it is saved. When a template has no bound examine, the stored reports and annotation info
 * of its report processes are deleted instead.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.examinev2.check.ExamineCheckAction;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ExamineCheckServiceImpl implements ExamineCheckService {

    public static final Log log = LogFactory.getLog(ExamineCheckServiceImpl.class);

    /**
     * Single shared instance; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static final ExamineCheckService INSTANCE = new ExamineCheckServiceImpl();

    /**
     * Prefix given to the log calls and to Stats.toString, so all log lines of one check can be
     * found together.
     */
    public static final String logTag = "budget-examine-check:";

    private ExamineCheckServiceImpl() {

    }

    public static ExamineCheckService getInstance() {
        return INSTANCE;
    }

    @Override
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        log.info(logTag, request.toString());
        // Must run first: it throws on an empty model id or an empty check range list, and it
        // fills the executor id and trigger event that are read below.
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("singleCheck");
        stats.appendMessage("reportProcessId is" + request.getReportCheckRange().getReportProcessId());
        Stats.StatItem queryBindExamine = stats.createLinearStatItem("queryBindExamine");
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(request.getModelId());
        // Only examines bound to the range's template are checked.
        Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(request.getReportCheckRange().getTemplateId());
        if (examineDtos.isEmpty()) {
            queryBindExamine.append("this template no bind examine,don't need check");
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
            ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
            log.info(stats.toString(logTag));
            return null;
        }
        queryBindExamine.append(examineDtos.stream().map(ExamineDto::getNumber).collect(Collectors.toList()));
        // The business model is resolved from the range's dataset, and every ExamineBo pairs one
        // examine with that business model and the request's variable values.
        Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(request.getReportCheckRange().getDatasetId());
        List<ExamineBo> examineBos = examineDtos.stream().map(v->new ExamineBo(v,busModelId,request.getVarValues())).collect(Collectors.toList());
        ExamineCheckAction examineCheckAction = new ExamineCheckAction();
        examineCheckAction.setModelId(request.getModelId());
        examineCheckAction.setTargetEvent(request.getTriggerEvent());
        examineCheckAction.setProcessTypeEnum(request.getProcessTypeEnum());
        examineCheckAction.setExecutorId(request.getExecutorId());
        examineCheckAction.setDatasetId(request.getReportCheckRange().getDatasetId());
        examineCheckAction.setCheckRangeList(request.getReportCheckRange().getCheckRangeList());
        examineCheckAction.setTemplateId(request.getReportCheckRange().getTemplateId());
        examineCheckAction.setReportProcessId(request.getReportCheckRange().getReportProcessId());
        examineCheckAction.setReportProcessId(request.getReportCheckRange().getReportProcessId());
        examineCheckAction.setExamineBoList(examineBos);
        examineCheckAction.setCartesian(request.getReportCheckRange().getCartesian());
        // The action receives the model's template id to number map along with the range data.
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(request.getModelId());
        examineCheckAction.setTemplateIdToNumMap(templateInfoMap);
        stats.createLinearStatItem("doExamine");
        ExamineCheckReport examineCheckReport = examineCheckAction.doExamineCheck();
        /**
         * handle if had annotation
         */
        stats.appendMessage("this report has annotation,don't need check.");
        // Runs before saving because it can change the report's result and can throw; a throw here
        // leaves nothing saved for this request.
        handleAnnotation(examineCheckReport);

        log.info(stats.toString(logTag));
        stats.createLinearStatItem("saveReport");
        ExamineCheckReportServiceImpl.getInstance().saveCheckReport(examineCheckReport);
        log.info(stats.toString(logTag));
        return examineCheckReport;
    }


    /**
     * Acts only when the overall result is NoPass or NoPassCanAnnotation and annotation info
     * exists for the report process. It then resets the overall result and rebuilds it examine by
     * examine. Example: with examine A annotated and unchanged, then B not annotated with NoPass,
     * then C annotated, A sets the overall result to Annotation. B replaces it with NoPass, and C
     * keeps NoPass because that is already a failing state.
     */
    private void handleAnnotation(ExamineCheckReport examineCheckReport) {
        // Keys of this map are the report process id and examine id joined by an underscore, e.g.
        // process 100 and examine 7 give "100_7", as built in the loop below.
        Map<String, Long> annotationIds = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfoMapV1(
                examineCheckReport.getModelId(),
                Sets.newHashSet(examineCheckReport.getReportProcessId()));

        if ((examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckReport.getExamineCheckResultEnum()) && !annotationIds.isEmpty()) {
            List<ExamineCheckResultForExamine> examineCheckResultForExamineList = examineCheckReport.getExamineCheckResultForExamineList();
            // Earlier stored report rows of this report process, loaded once and matched against
            // every result item below.
            List<ExamineCheckReportV1> oldExamineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(examineCheckReport.getReportProcessId());

            if (examineCheckReport != null) {
                // Cleared to NoExamine so that only the per-examine loop decides the final overall
                // result.
                examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
                for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
                    Long annotationId = annotationIds.get(examineCheckReport.getReportProcessId() + "_" + examineCheckResultForExamine.getExamineId());
                    // An id of zero is treated the same as no annotation.
                    if (annotationId != null && annotationId != 0) {
                        Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();
                        List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
                        for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                            // Rebuilds the dimension-to-member map of this item's row so it can be
                            // compared with the dimension range stored on the old rows.
                            Map<String, String> rowDimMemberInfo = ExamineCheckReportServiceImpl.getInstance().getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(), examineCheckResultForExamine.getDiffDimensions(), examineCheckResultItem.getItrMemberList(), memberKeyUsedDimMap.get(examineCheckResultItem.getMainRow().getMemberKey()));
                            // An old row matches when it has the same examine number and its
                            // dimension range serializes by JsonUtils to the same JSON string as
                            // the rebuilt map.
                            List<ExamineCheckReportV1> collect = oldExamineCheckReport.stream().filter(x -> (x.getExamineNumber().equals(examineCheckResultForExamine.getExamineNumber())
                                    && JsonUtils.getJsonString(x.getDimRange()).equals(JsonUtils.getJsonString(rowDimMemberInfo)))).collect(Collectors.toList());
                            // With no stored row for this item, the annotated examine is accepted
                            // as Annotation.
                            if ((CollectionUtils.isEmpty(collect))) {
                                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                            } else {
                                ExamineCheckReportV1 oldExamineCheckReportV1 = collect.get(0);
                                // Null values become empty strings so a missing value matches an
                                // empty stored one.
                                String leftValue = examineCheckResultItem.getMainRow().getLeftValue() == null ? "" : examineCheckResultItem.getMainRow().getLeftValue();
                                String rightValue = examineCheckResultItem.getMainRow().getRightValue() == null ? "" : examineCheckResultItem.getMainRow().getRightValue();
                                String difference = examineCheckResultItem.getMainRow().getDifference() == null ? "" : examineCheckResultItem.getMainRow().getDifference();
                                // Left value, right value and difference must all equal the values
                                // stored at annotation time for the annotation to still hold.
                                if (oldExamineCheckReportV1.getLeftValue().equals(leftValue) && oldExamineCheckReportV1.getRightValue().equals(rightValue)
                                        && oldExamineCheckReportV1.getDifference().equals(difference)) {
                                    examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                                } else {
                                    // Aborts the whole check: the message says the examine's
                                    // relationship changed since it was annotated and submission
                                    // is not allowed until it is annotated again.
                                    throw new KDBizException(ResManager.loadResFormat("勾稽检查发现勾稽关系(%1)与批注时报告信息有变化，不允许提交，请检查并撤销批注重新批注。",
                                            "ExamineCheckServiceImpl_1", "epm-eb-business", examineCheckResultForExamine.getExamineNumber()));
                                }
                            }
                        }
                        // An annotated examine lifts the overall result to Annotation unless an
                        // earlier examine already left a failing state.
                        if (!(ExamineCheckResultEnum.NoPass == examineCheckReport.getExamineCheckResultEnum()
                                || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckReport.getExamineCheckResultEnum()
                                || ExamineCheckResultEnum.NoPassIgnore == examineCheckReport.getExamineCheckResultEnum())) {
                            examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                        }
                    } else {
                        // For an examine without annotation, an overall Annotation gives way only
                        // to one of the three failing results.
                        if (examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation) {
                            if (ExamineCheckResultEnum.NoPass == examineCheckResultForExamine.getExamineCheckResultEnum()
                                    || ExamineCheckResultEnum.NoPassIgnore == examineCheckResultForExamine.getExamineCheckResultEnum()
                                    || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckResultForExamine.getExamineCheckResultEnum()) {
                                examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                            }
                        } else {
                            // Otherwise the overall result takes the examine's result whenever
                            // ExamineCheckResultEnum.worse returns true for the pair.
                            if (ExamineCheckResultEnum.worse(examineCheckReport.getExamineCheckResultEnum(), examineCheckResultForExamine.getExamineCheckResultEnum())) {
                                examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        log.info(logTag, request.toString());
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("multiCheck");
        List<ReportCheckRange> reportCheckRangeList = request.getReportCheckRangeList();
        Set<Long> reportProcessId = reportCheckRangeList.stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toSet());
        stats.appendMessage("reportProcessId is" + reportProcessId);
        stats.createLinearStatItem("queryExamine");
        // Groups ranges by template id; each group shares one examine set and one ExamineBo list.
        Map<Long, List<ReportCheckRange>> tempReportPrecess = reportCheckRangeList.stream().collect(Collectors.groupingBy(ReportCheckRange::getTemplateId));
        Long modelId = request.getModelId();
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(modelId);
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(request.getModelId());
        // Shared across all templates so that equal examine and business model keys reuse the same
        // ExamineBo.
        Map<String, ExamineBo> examineBoMap = Maps.newLinkedHashMap();
        List<ExamineCheckReport> examineCheckReportList = new ArrayList<>(16);
        List<ExamineCheckReport> needSavez = new ArrayList<>(16);
        // When the request carries a template-to-examine map, examines come from that map and not
        // from the cache, empty sets do not trigger deletion, and reports are returned but not
        // saved.
        boolean isMerticNotNullCheck = request.getTemplateMetricNullChcekExamineMap() != null;
        // 按模板ID 分组，公用一份 业务对象
        for (Map.Entry<Long, List<ReportCheckRange>> entry : tempReportPrecess.entrySet()) {
            Long tempId = entry.getKey();
            Stats.StatItem doExamine = stats.createLinearStatItem("doExamine,temp:" + tempId);
            Set<ExamineDto> examineDtos = new HashSet<>(16);
            if (isMerticNotNullCheck) {
                examineDtos = request.getTemplateMetricNullChcekExamineMap().get(tempId);
            } else {
                examineDtos = examineCache.getExamineByTempId(tempId);
            }
            // A template with no examine set at all is skipped without touching its stored
            // reports.
            if (examineDtos == null) {
                continue;
            }
            // Only in cache mode does an empty bound set mean the template needs no check, so the
            // stored reports and annotations of its report processes are deleted.
            if ((CollectionUtils.isEmpty(examineDtos)) && !isMerticNotNullCheck) {
                doExamine.append("this template no bind examine,don't need check");
                List<Long> needDelReportProcessIds = entry.getValue().stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toList());
                // Removes the deleted processes from the id set, which otherwise serves only the
                // stats message.
                reportProcessId.removeAll(needDelReportProcessIds);
                ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(needDelReportProcessIds);
                ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(needDelReportProcessIds);
                continue;
            }
            // The business model comes from the first range's dataset of the current template.
            Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).
                    getBusModelByDataSet(entry.getValue().get(0).getDatasetId());
            List<ExamineBo> examineBos = Lists.newArrayListWithExpectedSize(examineDtos.size());
            for (ExamineDto examineDto : examineDtos) {
                // ExamineBo objects are cached by examine number and business model across
                // templates, so one examine shared by several templates of the same business
                // model is built once.
                examineBos.add(examineBoMap.computeIfAbsent(examineDto.getNumber() + "_" + busModelId, v -> new ExamineBo(examineDto, busModelId, request.getVarValues())));
            }
            // Every range of the template is checked with its own action, each built from the same
            // examine list.
            List<ReportCheckRange> reportCheckRanges = entry.getValue();
            doExamine.append("reportProcessSize:" + reportCheckRanges.size());
            for (ReportCheckRange reportCheckRange : reportCheckRanges) {
                ExamineCheckAction examineCheckAction = new ExamineCheckAction();
                examineCheckAction.setModelId(request.getModelId());
                examineCheckAction.setTargetEvent(request.getTriggerEvent());
                examineCheckAction.setExecutorId(request.getExecutorId());
                examineCheckAction.setDatasetId(reportCheckRange.getDatasetId());
                examineCheckAction.setCheckRangeList(reportCheckRange.getCheckRangeList());
                examineCheckAction.setProcessTypeEnum(request.getProcessTypeEnum());
                examineCheckAction.setTemplateId(reportCheckRange.getTemplateId());
                examineCheckAction.setReportProcessId(reportCheckRange.getReportProcessId());
                // The same ExamineBo list object is handed to every action of this template.
                examineCheckAction.setExamineBoList(examineBos);
                examineCheckAction.setTemplateIdToNumMap(templateInfoMap);
                examineCheckAction.setCartesian(reportCheckRange.getCartesian());

                ExamineCheckReport examineCheckReport = examineCheckAction.doExamineCheck();
                /**
                 * handle if had annotation
                 */
                handleAnnotation(examineCheckReport);
                examineCheckReportList.add(examineCheckReport);
                if (!isMerticNotNullCheck) {
                    needSavez.add(examineCheckReport);
                }
            }
        }
        stats.createLinearStatItem("saveReport,size:" + needSavez.size());
        // Saved only after all templates are processed, so an exception from any check leaves
        // nothing of this request saved.
        ExamineCheckReportServiceImpl.getInstance().saveCheckReportNew(needSavez);
        log.info(stats.toString(logTag));
        return examineCheckReportList;
    }


    /**
     * Throws when the model id is empty, sets the executor to the current user and the trigger
     * event to PREPARING_CHECK when they are missing, and requires every range to pass
     * checkReportCheckRange.
     */
    private void checkRequestAndSetDefaultValue(MultiExamineCheckRequest request) {
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        for (ReportCheckRange reportCheckRange : request.getReportCheckRangeList()) {
            checkReportCheckRange(reportCheckRange);
        }
    }

    /**
     * Same rules as the multi-request version, applied to the single range.
     */
    private void checkRequestAndSetDefaultValue(SingleExamineCheckRequest request) {
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        checkReportCheckRange(request.getReportCheckRange());
    }

    /**
     * A null range or an empty check range list is rejected with a report-is-empty message.
     */
    private void checkReportCheckRange(ReportCheckRange reportCheckRange) {
        if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
            throw new KDBizException(ResManager.loadKDString("报表为空，请检查。", "ExamineCheckServiceHelper_3", "epm-eb-business"));
        }
    }

    @NotNull
    public static Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions, List<String> itrMemberList, Set<String> memberKeyUsedDim) {
        Map<String, String> dimMemberInfo = new HashMap<>(16);
        if (sameMembers != null) {
            dimMemberInfo.putAll(sameMembers);
        }

        // A null or empty used-dimension set keeps every common member; otherwise common members
        // of unused dimensions are dropped.
        if (CollectionUtils.isNotEmpty(memberKeyUsedDim)) {
            dimMemberInfo.keySet().removeIf(e -> !memberKeyUsedDim.contains(e));
        }

        // Differing dimensions pair with itrMemberList by index and overwrite any common member of
        // the same dimension; indexes past the end of the member list are skipped.
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(diffDimensions)) {
            for (int j = 0; j < diffDimensions.size(); j++) {
                if (itrMemberList != null && itrMemberList.size() > j) {
                    dimMemberInfo.put(diffDimensions.get(j), itrMemberList.get(j));
                }
            }
        }
        return dimMemberInfo;
    }

}
