/*
 * Follows a single rule execution run and mirrors its state as scheduler progress. execute reads
 * the run's id from the "logId" parameter and re-reads the status and progress of that
 * eb_ruleexeccaselog row every 30 seconds. A waiting message is shown until the row first reports
 * running; after that, the running message and each changed percentage are fed back. A finished,
 * failed or partially finished status ends the loop, as does one hour without one, and the status
 * then goes to feedbackCustomdata.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class ReportExecRuleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportExecRuleTask.class);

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
        // hasExecute records that the running status has been seen, so the running message is
        // pushed once. progress holds the last forwarded text, so an unchanged value is not sent
        // again.
        boolean hasExecute = false;
        String progress = null;
        try {
            // 开始执行
            feedbackProgress(0, ResManager.loadKDString("正在等待执行业务规则，时间可能较长，建议转入后台运行", "RuleCase_53", "epm-eb-formplugin", new Object[0]),null);
            long startTime = System.currentTimeMillis();
            while (true) {
                // String.valueOf followed by parseLong accepts the id whether the parameter
                // arrived as a number or as text. A non-numeric value throws and ends in the catch
                // below.
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(logid)));
                DynamicObject doj = QueryServiceHelper.queryOne("eb_ruleexeccaselog", "status,progress", qFilter.toArray());

                String status = doj.getString("status");
                if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)) {
                    if(!hasExecute){
                        feedbackProgress(0, ResManager.loadKDString("正在执行业务规则", "RuleCase_52", "epm-eb-formplugin", new Object[0]),null);
                    }
                    hasExecute = true;
                    // A value such as "45%" is stripped to "45" and sent as 45. A null or
                    // non-numeric progress throws inside the inner try and is ignored, so polling
                    // carries on.
                    if (progress == null || !progress.equals(doj.getString("progress"))) {
                        progress = doj.getString("progress");
                        try {
                            feedbackProgress(Integer.parseInt(progress.replace("%", "")));
                        } catch (Exception ed) {
                            // ignore
                        }
                    }
                } else if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status) || ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(status)) {
                    returnData.put("status", "true");
                    break;
                } else if (ReportRuleExecStatusEnum.EXEC_FAIL.getCode().equals(status) || ReportRuleExecStatusEnum.PART_END.getCode().equals(status)) {
                    // Failed and partial-end runs set "false", which the assignment after the loop
                    // keeps.
                    returnData.put("status", "false");
                    break;
                }

                // Any status other than those tested above keeps the current message and only
                // advances the timeout clock.
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;

                // 跳出循环，1小时
                if (elapsedTime >= 1 * 60 * 60 * 1000) {
                    returnData.put("status", "failed");
                    break;
                }

                Thread.sleep(30 * 1000L);
            }

            returnData.putIfAbsent("status", "true");

            feedbackProgress(100);
            Thread.sleep(0);

        } catch (Exception e) {
            // Exceptions, including an interrupted sleep or a failing row lookup, replace any
            // status with "failed" and put the message in "result".
            DataModelUtil.doLog("genError exception.", log);
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
            log.error(e);
        }

        this.feedbackCustomdata(returnData);

    }


}
