/*
 * Runs a report-submitted rule task on a worker thread. For each execution request in the task, it
 * first checks whether the task log was cancelled. It then builds a virtual rule case from the
 * request's model, business model and execution member map, and executes it through a new
 * RuleExecCommand that shares the task's log id. Any exception marks the task log as failed with
 * the exception text. Whatever happens, the task request is removed from the model's queue cache
 * at the end.
 */
package kd.epm.eb.formplugin.ruleexec.consumer;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

/**
 * 在规则执行线程池中执行报表发起的规则：按报表的执行成员为每个请求生成虚拟方案并执行，
 * 执行完后把请求从排队缓存中移除。
 */
public class ReportRuleExecConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(ReportRuleExecConsumer.class);

    private final ReportRuleTaskRequest reportRuleTaskRequest;

    public ReportRuleExecConsumer(ReportRuleTaskRequest reportRuleTaskRequest) {
        this.reportRuleTaskRequest = reportRuleTaskRequest;
    }

    @Override
    public void run() {
        if (reportRuleTaskRequest == null) {
            return;
        }
        // The same log id goes to every command, so all requests of one task report into one
        // execution record.
        Long taskLogId = reportRuleTaskRequest.getTaskLogId();
        try {
            List<ReportRuleExecRequest> requests = reportRuleTaskRequest.getReportRuleExecRequests();
            if (requests != null) {
                for (ReportRuleExecRequest request : requests) {
                    // This is called before each request, so a cancellation recorded for this log
                    // is seen between requests and not only at the start.
                    RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
                    RuleCase ruleCase = RuleCaseService.getInstance().genVirtualCase(request.getModelId(),
                            request.getBizModelId(), null, request.getExecMemberMap());
                    RuleExecCommand command = new RuleExecCommand();
                    command.setRuleCase(ruleCase);
                    command.setTaskLogId(taskLogId);
                    command.doExecute();
                }
            }
        } catch (Exception e) {
            log.error(e);
            // Progress is passed as null, so the stored progress is kept and only the status, the
            // message and, for this final status, the end time change.
            RuleExecLogService.getInstance().updateExecStatus(taskLogId, null,
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), ThrowableHelper.getMessage(e));
        } finally {
            // This runs in finally, so the entry cached under the model's key by
            // createReportRuleTaskRequest is removed after success, failure or cancellation alike.
            ReportRuleExecJobCacheHelper.remove(
                    ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(reportRuleTaskRequest.getModelId()),
                    reportRuleTaskRequest);
        }
    }
}
