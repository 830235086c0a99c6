/*
 * A singleton service that writes rule execution log records and their per-rule detail records
 * through the platform's business data helpers. A new log gets the controller's current queue id
 * and a queue order one above the highest order among queued logs. A log created for a report
 * request also caches its task request under the model's key. Status updates set an end time only
 * for statuses other than queued, executing and cancelling. Cancellation moves queued logs
 * straight to cancelled, moves executing logs to cancelling, and then caches all requested ids.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.ruleexec.controller.ReportRuleExecController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecLog;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则执行记录：执行记录（eb_ruleexeccaselog）的创建、状态、进度和排队顺序，以及每条规则的明细记录
 * （eb_rulecaselogdetaill，按 mainlog 挂在执行记录下）。
 */
public class RuleExecLogService {

    private static final String LOG_ENTITY = "eb_ruleexeccaselog";
    private static final String DETAIL_ENTITY = "eb_rulecaselogdetaill";

    /**
     * The instance is created eagerly; the private constructor below stops other instances from
     * being made.
     */
    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    private RuleExecLogService() {
    }

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /**
     * 为执行规则方案创建一条排队中的执行记录
     *
     * @return 执行记录 id
     */
    public Long createJonLog(Long modelId, String caseName) {
        RuleExecLog ruleExecLog = new RuleExecLog();
        ruleExecLog.setModelId(modelId);
        ruleExecLog.setCaseName(caseName);
        ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.job_exec);
        // The queue id is read from a static controller field at creation time, so the log joins
        // whichever queue is current then.
        ruleExecLog.setQueueId(ReportRuleExecController.currentQueueId);
        // The order is computed from the logs queued right now; for example, queued orders 1, 2
        // and 5 give 6, and an empty queue gives 1.
        ruleExecLog.setOrder(getNextOrder());
        return ruleExecLog.create();
    }

    /**
     * 为报表发起的规则执行创建一条排队中的执行记录，并把请求放入排队缓存（用于判断重复提交）
     *
     * @param timeoutMillis 超时时间（毫秒）
     */
    public ReportRuleTaskRequest createReportRuleTaskRequest(Long modelId, List<ReportRuleExecRequest> requests, long timeoutMillis) {
        RuleExecLog ruleExecLog = new RuleExecLog();
        ruleExecLog.setModelId(modelId);
        ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.report_exec);
        ruleExecLog.setQueueId(ReportRuleExecController.currentQueueId);
        ruleExecLog.setOrder(getNextOrder());
        // Template, report process and entity are taken from the first request only. A null field
        // is left unset, and an empty or null list leaves all three unset.
        if (CollectionUtils.isNotEmpty(requests)) {
            ReportRuleExecRequest first = requests.get(0);
            if (first.getTemplate() != null) {
                ruleExecLog.setTemplate(first.getTemplate());
            }
            if (first.getReportProcessId() != null) {
                ruleExecLog.setReportProcessId(first.getReportProcessId());
            }
            if (first.getEntityId() != null) {
                // The entity id is stored as its decimal string.
                ruleExecLog.setExecEntity(String.valueOf(first.getEntityId()));
            }
        }
        Long taskLogId = ruleExecLog.create();
        ReportRuleTaskRequest taskRequest = new ReportRuleTaskRequest(modelId, taskLogId, requests);
        // Milliseconds are converted to whole seconds by truncation: 90500 becomes 90, and any
        // value below 1000 becomes 0.
        taskRequest.exportTimeout = (int) (timeoutMillis / 1000L);
        // The request is cached under the model-level key, and ReportRuleExecConsumer removes it
        // again in its finally block.
        ReportRuleExecJobCacheHelper.cache(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId), taskRequest);
        return taskRequest;
    }

    /**
     * 排队中的执行记录的下一个顺序号
     */
    private int getNextOrder() {
        // All queued logs are read, with no filter on model or queue id, so order numbers are
        // shared across models.
        List<DynamicObject> queued = loadQueued();
        // Starting from 0 makes an empty queue yield order 1.
        int max = 0;
        for (DynamicObject log : queued) {
            max = Math.max(max, log.getInt("order"));
        }
        return max + 1;
    }

    private List<DynamicObject> loadQueued() {
        // Only logs whose status equals the queue code are loaded, sorted by order with ties
        // broken by id.
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id, order, status, queueid",
                new QFilter[]{new QFilter("status", "=", ReportRuleExecStatusEnum.QUEUE.getCode())}, "order, id");
        // A null result from load is treated as no queued logs.
        List<DynamicObject> result = new ArrayList<>(logs == null ? 0 : logs.length);
        if (logs != null) {
            for (DynamicObject log : logs) {
                result.add(log);
            }
        }
        return result;
    }

    private DynamicObject loadLog(Long taskLogId, String fields) {
        // A null or empty id returns null without querying, so callers need only check for null.
        if (IDUtils.isEmptyLong(taskLogId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(taskLogId, LOG_ENTITY, fields);
    }

    /**
     * 一条规则开始执行时的明细记录
     *
     * @return 明细记录 id
     */
    public Long createDetailLog(Long taskLogId, RuleRow ruleRow, int index, String detailLog) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL_ENTITY);
        detail.set("mainlog", taskLogId);
        // A single space is stored when there is no rule row or rule dto, instead of null.
        detail.set("bizrule", ruleRow == null || ruleRow.getRuleDto() == null ? " " : ruleRow.getRuleDto().getNumber());
        detail.set("seq", index);
        // Each detail starts as executing with a start time; updateDetailLogStatus later writes
        // the final status and end time.
        detail.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        detail.set("detaillog", detailLog);
        detail.set("starttime", new Date());
        DynamicObject[] saved = SaveServiceHelper.save(new DynamicObject[]{detail});
        // The id is read from the saved copy, which carries the id assigned during the save.
        return saved[0].getLong("id");
    }

    /**
     * 更新明细记录的状态和日志
     */
    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum status, String detailLog) {
        if (IDUtils.isEmptyLong(detailLogId)) {
            return;
        }
        // Only the fields being changed are loaded; a missing id or a missing record is ignored
        // silently.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL_ENTITY, "id, status, detaillog, endtime");
        if (detail == null) {
            return;
        }
        detail.set("status", status.getCode());
        detail.set("detaillog", detailLog);
        // The end time is stamped for every status except executing, so repeated executing updates
        // leave it empty.
        if (status != DetailRuleExecStatusEnum.EXEC_ING) {
            detail.set("endtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    /**
     * 记录规则实际的执行范围（维度编码 -&gt; 成员编码）
     */
    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> execRange) {
        if (IDUtils.isEmptyLong(detailLogId)) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL_ENTITY, "id, execrange");
        if (detail == null) {
            return;
        }
        // The range map is stored as JSON, for example {"Account":["A1","A2"]}; a null map is
        // stored as a single space.
        detail.set("execrange", execRange == null ? " " : SerializationUtils.toJsonString(execRange));
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    /**
     * 更新执行进度，例如 "75%"
     */
    public void updateExecLogProgress(Long taskLogId, String progress) {
        // A missing id or record is ignored; the progress text is stored exactly as given.
        DynamicObject log = loadLog(taskLogId, "id, progress");
        if (log == null) {
            return;
        }
        log.set("progress", progress);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 更新执行记录的状态；进度、信息为 null 时不改
     */
    public void updateExecStatus(Long taskLogId, String progress, String statusCode, String message) {
        DynamicObject log = loadLog(taskLogId, "id, status, progress, message, endtime");
        if (log == null) {
            return;
        }
        log.set("status", statusCode);
        // A null progress or message leaves the stored value untouched, so a caller can change
        // only the status.
        if (progress != null) {
            log.set("progress", progress);
        }
        if (message != null) {
            log.set("message", message);
        }
        // Queued, executing and cancelling count as unfinished. Any other status, such as failed
        // or cancelled, stamps the end time.
        if (!ReportRuleExecStatusEnum.QUEUE.getCode().equals(statusCode)
                && !ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(statusCode)
                && !ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equals(statusCode)) {
            log.set("endtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 设置执行记录的顺序号（开始执行的记录为 0）
     */
    public void updateTaskLogOrder(Long taskLogId, int order) {
        DynamicObject log = loadLog(taskLogId, "id, order");
        if (log == null) {
            return;
        }
        log.set("order", order);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 排队中的执行记录按原顺序重新编号为 1、2、3……
     */
    public void updateTaskLogOrderInQueue() {
        // The queued logs arrive sorted by order and then id, so numbering from 1 keeps their
        // relative order and closes gaps; for example, orders 2, 5 and 9 become 1, 2 and 3.
        List<DynamicObject> queued = loadQueued();
        if (queued.isEmpty()) {
            return;
        }
        int order = 1;
        for (DynamicObject log : queued) {
            log.set("order", order++);
        }
        // All queued logs are saved in one call, including those whose order did not change.
        SaveServiceHelper.save(queued.toArray(new DynamicObject[0]));
    }

    /**
     * 取消执行：排队中的直接取消，执行中的标记为取消中（执行线程在下一次检查时停止）
     */
    public void cancelTaskLogs(Set<Long> taskLogIds) {
        if (CollectionUtils.isEmpty(taskLogIds)) {
            return;
        }
        // Ids with no matching record are simply absent from the result.
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id, status, endtime",
                new QFilter[]{new QFilter("id", "in", taskLogIds)});
        List<DynamicObject> changed = new ArrayList<>(16);
        // Logs in any status other than queued or executing, such as finished ones, are left as
        // they are.
        for (DynamicObject log : logs) {
            String status = log.getString("status");
            if (ReportRuleExecStatusEnum.QUEUE.getCode().equals(status)) {
                log.set("status", ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
                log.set("endtime", new Date());
                changed.add(log);
            } else if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)) {
                log.set("status", ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode());
                changed.add(log);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // Every requested id is cached, including ids whose stored status was not changed above.
        RuleCaseExecExceptionHelper.getInstance().cacheCancelTaskLogIds(taskLogIds);
    }
}
