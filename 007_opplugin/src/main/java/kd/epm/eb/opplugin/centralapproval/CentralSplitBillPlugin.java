/*
 * When the workflow notifies this plugin, it forwards the business key, the current node number
 * and the node's plugin parameters to the "centralSplitBill" method of WorkFlowBizService in the
 * epm/eb service.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * description: 集中审批审批人拆单
 */
public class CentralSplitBillPlugin implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(CentralSplitBillPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        try {
            String businessKey = execution.getBusinessKey();
            String auditNode = execution.getCurrentFlowElement().getNumber();
            Map<String, Object> paramMap = execution.getCurrentWFPluginParams();
            DispatchServiceHelper.invokeBizService("epm", "eb", "WorkFlowBizService", "centralSplitBill", new Object[]{businessKey, auditNode, paramMap});
        } catch (Exception ex) {
            // Any failure, including a dispatch error, is logged and rethrown as KDBizException
            // with its message so the workflow step fails.
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        }
    }
}
