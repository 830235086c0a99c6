/*
 * Background job that builds the execution order for a rule case. It decodes a Base64-serialized
 * request from the "request" parameter and marks the case as updating. It then asks
 * RuleCaseService to build a graph of rule nodes and to derive an ordered rule id list from it.
 * That order is saved on the case with an end status and the time the job started. The ordered ids
 * and the case's selected-rule entries are returned Base64-serialized as "result" and "result2".
 * If building or sorting fails, the case is marked failed and the error message is returned
 * instead.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import com.google.common.graph.MutableGraph;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

/**
 * 生成规则执行的计算配置方案，拓扑算法
 */
public class RuleExecGenCaseTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleExecGenCaseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        try {

            if (map == null) {
                feedbackProgress(100);
                return;
            }

            Object requestStr = map.get("request");
            if (requestStr == null) {
                feedbackProgress(100);
                return;
            }

            RuleExecGenCaseRequest request = SerializationUtils.deSerializeFromBase64((String) requestStr);

            // Taken before any work, so the saved case carries the time the job started, not the
            // time it ended.
            Date now = TimeServiceHelper.now();

            // Runs before the inner try: if it fails, the helper's KDBizException bypasses the
            // inner catch and is handled by the outer one, so no graph is built.
            updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_ING);

            try {

                // Progress and custom data are sent only when a task id is set; without one the
                // method does the same work and reports nothing.
                if (taskId != null) {
                    // 开始执行
                    feedbackProgress(0, ResManager.loadKDString("正在生成关联业务规则，时间可能较长，建议转入后台运行", "RuleCase_54", "epm-eb-formplugin", new Object[0]),null);
                }
                // 生成图
                MutableGraph<GraphNode> resultGraph = RuleCaseService.getInstance().genGraph(request);
                // Both the graph and the order come from RuleCaseService; this method only passes
                // the graph from one call to the next.
                List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);
                returnData.put("status", "true");

                // The same service call as the helper, but with the sorted ids and the start time;
                // the case object it returns supplies the selected-rule entries sent back below.
                DynamicObject dynamicObject = RuleCaseService.getInstance().updateCaseStatus(request.getCaseId(), CaseUpdateStatusEnum.UPDATE_END, sortedRuleId, now);
                DynamicObjectCollection selectruleentity = dynamicObject.getDynamicObjectCollection("selectruleentity");

                returnData.put("result", SerializationUtils.serializeToBase64(sortedRuleId));
                returnData.put("result2", SerializationUtils.serializeToBase64(selectruleentity));
                if (taskId != null) {
                    feedbackProgress(100);
                }
                Thread.sleep(0);

            } catch (StackOverflowError | Exception e) {
                // If this status update fails too, its KDBizException goes to the outer catch,
                // which replaces "result" with that message and does not log it.
                updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_FAIL);
                DataModelUtil.doLog("genError exception.", log);
                returnData.put("status", "failed");
                returnData.put("result", e.getMessage());
                log.error(e);
            }
        } catch (KDBizException e) {
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
        }

        if (taskId != null) {
            this.feedbackCustomdata(returnData);
        }

    }

    /**
     * Any failure of the service call is logged and rethrown as a KDBizException whose message
     * says the case may have been deleted; no rule ids and no time are passed.
     */
    private void updateCaseStatus(RuleExecGenCaseRequest request, CaseUpdateStatusEnum updateIng) {
        try {
            RuleCaseService.getInstance().updateCaseStatus(request.getCaseId(), updateIng, null, null);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("更新方案失败,可能方案已被删除,请重试或联系管理员处理。","RuleCase_22","epm-eb-formplugin"));
        }
    }

}
