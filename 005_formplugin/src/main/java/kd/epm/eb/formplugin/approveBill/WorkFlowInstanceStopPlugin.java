/*
 * Workflow callback that hands the stopped process to the budget side. It takes the current node
 * number and the business key parsed as a Long bill id, and passes both to
 * ApproveBillService.dealBillWFProcessStop through the dispatch service for app "eb" in cloud
 * "epm".
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 流程被停止时业务回调
 */
public class WorkFlowInstanceStopPlugin implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        WorkflowElement currentFlowElement = execution.getCurrentFlowElement();
        // nodeKey
        String flowElementNumber = currentFlowElement.getNumber();
        // 业务单据id
        String businessKey=execution.getBusinessKey();
        Long billId;
        // An empty business key becomes bill id 0, while a non-numeric key makes Long.valueOf
        // throw NumberFormatException.
        if (StringUtils.isEmpty(businessKey)) {
            billId = 0L;
        } else {
            billId = Long.valueOf(businessKey);
        }
        // 调用业务服务
        DispatchServiceHelper.invokeBizService("epm","eb", "ApproveBillService","dealBillWFProcessStop", new Object[]{billId,flowElementNumber});
    }
}
