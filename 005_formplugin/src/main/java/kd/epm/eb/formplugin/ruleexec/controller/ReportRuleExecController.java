/*
 * Submits a report rule execution request to a background thread pool and returns a small status
 * map for the caller to show. The controller is a lazily created singleton. execRuleCase first
 * rejects a request whose hash code is already in the model's job cache, then builds a task
 * request with a one-hour timeout and submits a consumer for it. If submission throws, it removes
 * the task request from that same cache entry and marks the task log as failed.
 */
package kd.epm.eb.formplugin.ruleexec.controller;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.ruleexec.consumer.ReportRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ReportRuleExecController {
    private static final Log log = LogFactory.getLog(ReportRuleExecController.class);

    /**
     * Holder class: the JVM initialises it only on the first getInstance call, which gives lazy,
     * thread-safe creation of the single instance without locking.
     */
    private static class InnerClass {
        private static final ReportRuleExecController INSTANCE = new ReportRuleExecController();
    }

    public static ReportRuleExecController getInstance() {
        return InnerClass.INSTANCE;
    }

    private ReportRuleExecController() {
    }

    /**
     * Generated once when the class is initialised, so every caller in this JVM sees the same id.
     */
    public static final Long currentQueueId = GlobalIdUtil.genGlobalLongId();

    /**
     * The map always carries "status" and "msg"; status stays "failed" unless the submit succeeds,
     * and "logid" is added only on success.
     */
    public Map<String, String> execRuleCase(ReportRuleExecRequest reportRuleExecRequest, IFormView formView, CloseCallBack closeCallBack) {
        Map<String, String> result = new HashMap<>(16);
        result.put("status", "failed");
        // Duplicates are judged by hashCode alone, so a different request with an equal hash code
        // is also rejected.
        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(reportRuleExecRequest, reportRuleExecRequest.getModelId());
        if (isRepeatInQueue) {
            result.put("msg", ResManager.loadKDString("队列中已存在相同的规则执行任务，请稍后再试。", "RuleCase_45", "epm-eb-formplugin", new Object[0]));
            return result;
        }

        writeOpLog(reportRuleExecRequest);

        // 3,600,000 ms is one hour.
        long timeoutMillions = 3600000L;
        ReportRuleTaskRequest reportRuleTaskRequest = RuleExecLogService.getInstance().createReportRuleTaskRequest(
                reportRuleExecRequest.getModelId(), Lists.newArrayList(reportRuleExecRequest), timeoutMillions);
        try {
            ReportRuleExecConsumer reportExportConsumer = new ReportRuleExecConsumer(reportRuleTaskRequest);
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(reportExportConsumer);
            result.put("status", "success");
            result.put("logid", reportRuleTaskRequest.getTaskLogId().toString());
            result.put("msg", ResManager.loadKDString("规则执行任务提交成功，请关注右下角的执行进度。", "RuleCase_46", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            log.error("reportExport submit error.");
            // The generic message embeds the current trace id so logs can be matched; a
            // KDBizException's own message replaces it.
            String errorInfo = ResManager.loadResFormat("规则执行任务发生异常【%1】，请联系管理员。", "RuleCase_47", "epm-eb-formplugin", RequestContext.get().getTraceId());
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            result.put("msg", errorInfo);

            // Drops the task request from the per-model cache entry that
            // checkRequestIsRepeatInQueue reads, before the log is marked EXEC_FAIL with the same
            // error text.
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(reportRuleExecRequest.getModelId()),
                    reportRuleTaskRequest);

            RuleExecLogService.getInstance().updateExecStatus(reportRuleTaskRequest.getTaskLogId(), null,
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), errorInfo);
        }
        return result;
    }

    private void writeOpLog(ReportRuleExecRequest reportRuleExecRequest) {
    }

    /**
     * A null or empty hash-code set means nothing is queued for the model, so the request counts
     * as new.
     */
    private boolean checkRequestIsRepeatInQueue(ReportRuleExecRequest requests, Long modelId) {
        String cacheKey = ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId);
        Set<Integer> currentRequestHashCodeSet = ReportRuleExecJobCacheHelper.getJobInfoHashCodeSet(cacheKey);
        if (CollectionUtils.isEmpty(currentRequestHashCodeSet)) {
            return false;
        }

        return currentRequestHashCodeSet.contains(requests.hashCode());
    }
}
