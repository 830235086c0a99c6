/*
 * Reacts to workflow events on approval bills. When a process stops, a central bill is discarded
 * from under its parent bill, while a non-central bill has all its child bills discarded. When a
 * node is entered, the source node named in the jump JSON is compared with the sign nodes before
 * and after the current node. A forward move from a preceding node finishes the preceding central
 * bills. A move back from a following node discards the child bills of a non-central bill.
 */
package kd.epm.eb.service.approve;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.StringUtils;

//处理送审的审批单
public class ApproveBillService {

    private final static Log log = LogFactory.getLog(ApproveBillService.class);

    /**
     * A bill id that no longer resolves to a bill is ignored without a log entry.
     */
    public void dealBillWFProcessStop(Long approveBillId, String currentNodeNumber) {
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(approveBillId);

        if (approveBillInfo == null) {
            return;
        } else if (approveBillInfo.isCentralBill()) {
            //中心单：弃审父单下的本单
            ApproveUtils.getInstance().discardApproveBills(approveBillInfo.getParentBillId(),
                    Collections.singletonList(approveBillInfo.getBillId()));
        } else {
            //非中心单：弃审所有子单
            ApproveUtils.getInstance().discardAllChildBills(approveBillInfo, null);
        }
        log.info("dealBillWFProcessStop-- bill:{},node:{}", approveBillId, currentNodeNumber);
    }

    public void handleNodeEnter(Long approveBillId, String currentNodeNumber,
                                String dynToNodeInfo, String eventName) {

        String lastNodeNumber = getLastNodeNumber(dynToNodeInfo);
        // Without a source node there is no jump to classify, so nothing is done or logged.
        if (StringUtils.isEmpty(lastNodeNumber)) {
            return;
        }

        //节点跳转
        Set<String> preNodeNumbers = new HashSet<>(16);
        Set<String> nextNodeNumbers = new HashSet<>(16);
        // The two new, empty sets are filled by this call and hold the sign nodes before and after
        // the current node.
        WorkFlowUtil.selFlowSignNodes("eb_approvebill",approveBillId,
                currentNodeNumber,true,preNodeNumbers,nextNodeNumbers);

        // The forward case is tested first, so a source node that is in both sets counts as a
        // forward move.
        if (preNodeNumbers.contains(lastNodeNumber) && nextNodeNumbers.contains(currentNodeNumber)) {
            //从前置节点流转到后续节点，完成前置中心单
            ApproveUtils.getInstance().finishPreCentralBill(approveBillId, preNodeNumbers);
        } else if (nextNodeNumbers.contains(lastNodeNumber)) {
            //从后续节点打回，非中心单弃审子单
            ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(approveBillId);
            if (approveBillInfo != null && !approveBillInfo.isCentralBill()) {
                ApproveUtils.getInstance().discardAllChildBills(approveBillInfo, currentNodeNumber, nextNodeNumbers);
            }
        }

        log.info("handleNodeEnter--bill:{},cNode:{},lNode:{},eName:{}",
                approveBillId, currentNodeNumber, lastNodeNumber, eventName);
    }

    /**
     * Takes the text after the last underscore of "srcNode"; for example "flow_node_12" gives
     * "12". A non-empty value with no underscore yields null, which makes handleNodeEnter return
     * early.
     */
    private String getLastNodeNumber(String dynToNodeInfo) {
        String lastNodeNumber = null;
        if (StringUtils.isNotEmpty(dynToNodeInfo)) {
            // The JSON must be an object whose "srcNode" value is a string.
            Map<String, String> dynToNodeMap = (Map) SerializationUtils.fromJsonString(dynToNodeInfo, HashMap.class);
            String lastNode = dynToNodeMap.get("srcNode");
            if (StringUtils.isNotEmpty(lastNode)) {
                int signIndex = lastNode.lastIndexOf("_");
                if (signIndex != -1) {
                    lastNodeNumber = lastNode.substring(signIndex + 1);
                }
            }
        }
        return lastNodeNumber;
    }

}
