/*
 * Provides static helpers that turn examine check reports into readable text. getNullMertic lists
 * the unfilled must-input metrics of one report by recovering each metric number from the rule
 * name. getExcelCheckResult rebuilds the same rows as the dialog, but with the entity name and
 * template name instead of ids. It reads the JSON parameters set by
 * MetricNotNullCheck.showMetricNotNullCheck.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class MetricNotNullCheckUtils {


    /**
     * 获取未填必录度量
     */
    public static String getNullMertic(List<ExamineCheckResultForExamine> list, Long modelId) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        if (orCreate == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("存在未填必录度量：", "MetricNotNullCheckPlugin_0", "epm-eb-formplugin", new Object[0]));
        for (ExamineCheckResultForExamine examineCheckResultForExamine : list) {
            // Passing rules are skipped, so only unfilled metrics are listed.
            if (examineCheckResultForExamine.getExamineCheckResultEnum().isPass()) {
                continue;
            }
            String examineNumber = examineCheckResultForExamine.getExamineNumber();
            if (StringUtils.isNotEmpty(examineNumber)) {
                // Rule names follow Metric_<metric number>_<template id>. Metric_M001_123 splits
                // into three parts, and part 1, M001, is looked up. Any other part count is
                // skipped.
                String[] split = examineNumber.split("_");
                if (split.length == 3) {
                    Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), split[1]);
                    // Metric numbers not found in the model cache are left out silently.
                    if (member != null) {
                        sb.append(member.getName()).append("(").append(member.getNumber()).append("),");
                    }
                }
            }
        }

        // Drops the last character, the trailing comma. For example, "…A(M1),B(M2)," becomes
        // "…A(M1),B(M2)". If nothing was appended, the last character of the prefix is cut
        // instead.
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * Returns one map per matched submitted template with entity name, template name and result
     * text. An empty list is returned when the parameters are missing or empty.
     */
    public static List<Map<String, Object>> getExcelCheckResult(FormShowParameter param) {
        String examineCheckReportJson = (String) param.getCustomParam("examineCheckReport");
        List<ExamineCheckReport> examineCheckReports = SerializationUtils.fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
        String rptInfoJson = (String) param.getCustomParam("rptInfo");
        ApproveBillSubMitInfo rptInfo = SerializationUtils.fromJsonString(rptInfoJson, ApproveBillSubMitInfo.class);
        if (CollectionUtils.isEmpty(examineCheckReports) || rptInfo == null) {
            return new ArrayList<>(16);
        }
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (CollectionUtils.isEmpty(rptTemps)) {
            return new ArrayList<>(16);
        }

        List<Map<String, Object>> checkList = new ArrayList<>(16);
        int overRangeCheck = 0;
        // The "modelid" custom parameter must hold a Long. It is used both for entity lookup here
        // and for metric names below.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate((Long) param.getCustomParam("modelid"));
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            Optional<ExamineCheckReport> first = examineCheckReports.stream().filter(x -> x.getReportProcessId().equals(rptTemp.getRptId())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            ExamineCheckReport examineCheckReport = first.get();
            Map<String, Object> temp = new HashMap<>(3);
            // The organization id is resolved to an entity member; rows whose organization is not
            // in the model cache are dropped.
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), rptTemp.getOrgId());
            if (member == null) {
                continue;
            }
            temp.put("entity", member.getName());
            temp.put("template", rptTemp.getTempName());
            // Over-range reports get the fixed manual-check message instead of a metric list.
            if (examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.OverRange) {
                temp.put("checkresult", ResManager.loadKDString("度量必录校验的数据的大小超过100万，无法自动校验需自行验证", "MetricNotNullCheckPlugin_1", "epm-eb-formplugin", new Object[0]));
                overRangeCheck = overRangeCheck + 1;
            } else {
                temp.put("checkresult", MetricNotNullCheckUtils.getNullMertic(examineCheckReport.getExamineCheckResultForExamineList(), (Long) param.getCustomParam("modelid")));
            }
            checkList.add(temp);
        }
        return checkList;
    }
}
