/*
 * Waits for a batch of rule execution runs started elsewhere to finish and reports the outcome to
 * the scheduler. execute reads a JSON array of ids from the "logId" parameter. It then polls the
 * eb_ruleexeccaselog rows for those ids every 10 seconds, sorting each finished row into a success
 * set or a fail set. The loop ends when enough ids have been sorted or after one hour, and the
 * result map goes to feedbackCustomdata. When the parameter checks fail, execute reports full
 * progress and returns without sending custom data.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class JobExecRuleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(JobExecRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Map<String, Object> returnData = new HashMap<>(16);
        if (map == null) {
            feedbackProgress(100);
            return;
        }

        Object logid = map.get("logId");
        if (logid == null) {
            feedbackProgress(100);
            return;
        }
        // The value must be a JSON array string. This line sits before the try block, so a
        // non-string value or malformed JSON throws out of execute rather than becoming a "failed"
        // result.
        List<Long> logIds = JsonUtils.readValue((String) logid, List.class);
        // Both sets persist across polls. Because they are sets, a row seen as finished on several
        // passes is counted once, which keeps the completion test below from overshooting.
        Set<Long> successLogIds = new HashSet<>(16);
        Set<Long> failLogIds = new HashSet<>(16);
        try {
            // 开始执行
            feedbackProgress(0, ResManager.loadKDString("正在执行业务规则", "RuleCase_52", "epm-eb-formplugin", new Object[0]),null);
            long startTime = System.currentTimeMillis();
            boolean timeout = false;
            while (true) {

                QFilter qFilter = new QFilter("id", "in", logIds);

                DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_ruleexeccaselog", "id,status,progress", qFilter.toArray());

                // Rows still running, and any status not matched below, stay out of both sets and
                // are checked again on the next pass. An id with no row in the table is never
                // sorted, so the loop then runs until the hour limit.
                for (DynamicObject doj : dojColl) {
                    String status = doj.getString("status");
                    if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)) {
                        continue;
                    } else if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status) ||  ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(status)) {
                        successLogIds.add(doj.getLong("id"));
                    } else if (ReportRuleExecStatusEnum.EXEC_FAIL.getCode().equals(status) ||  ReportRuleExecStatusEnum.PART_END.getCode().equals(status)) {
                        failLogIds.add(doj.getLong("id"));
                    }
                }

                // 所有任务都执行完了
                if (successLogIds.size() + failLogIds.size() >= logIds.size()) {
                    break;
                }

                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;

                // 跳出循环，1小时
                if (elapsedTime >= 1 * 60 * 60 * 1000) {
                    timeout = true;
                    break;
                }

                Thread.sleep(10 * 1000L);
            }

            // Status "true" is set when the loop ended by completion; on timeout the status is
            // "failed" and the failed log ids are reported in the result.
            if (timeout) {
                returnData.put("status", "failed");
                returnData.put("result", "Rule execution timed out, failed logs: " + failLogIds);
            } else {
                returnData.put("status", "true");
            }

            feedbackProgress(100);
            Thread.sleep(0);

        } catch (Exception e) {
            // Any exception while polling, including an interrupted sleep, turns into status
            // "failed", with the exception message as the result.
            DataModelUtil.doLog("genError exception.", log);
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
            log.error(e);
        }

        // Both the normal path and the exception path reach this call, so each result sent from
        // here carries a status.
        this.feedbackCustomdata(returnData);

    }


}
