/*
 * Workflow-side business handlers for budget approval bills (eb_approvebill), each called
 * independently by workflow plugins with a bill id or execution. They cover the following: looking
 * up the opinion text that belongs to an approval record, finding report processes that are not
 * fully handled, recording reject opinions, processing a reject execution, and splitting a group
 * approval bill into sub-bills by central schemes. The class keeps no state besides its logger.
 * Persistence goes through the ApproveUtils and CentralSplitBillService singletons. Several
 * methods first check the bill's model parameter "rejectopinion" or whether the current node is a
 * join-audit node, and that choice decides which tables are written.
 */
package kd.epm.eb.service.workflow;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.CentralSplitBillService;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 针对工作流的一些业务处理接口
 */
public class WorkFlowBizServiceImpl {

    private static final Log log = LogFactory.getLog(WorkFlowBizServiceImpl.class);

    /**
     * 从审批记录中获取审批意见
     * @param item 审批记录
     * @return 审批意见 approveinfo 如果没有维护意见，返回空 如果会出现异常场景， 直接处理记录中的审批意见
     */
    public String getApproveRecordMessage(IApprovalRecordItem item){
        // The workflow business key is the approve bill id as text; it is used to find opinion
        // records saved against that bill.
        String businessKey = item.getBusinessKey();
        Long approveBillId = ConvertUtils.toLong(businessKey);
        Map<Date,String> approveInfos = new HashMap<>(16);
        QFilter qFilter = new QFilter("relateid", "=", approveBillId);
        qFilter.and("type", "=", "0");
        // Only records of type "0" are considered; their submit time is the key used to pair a
        // record with the workflow item below.
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("eb_approveinforecord", "submittime,approveinfo", new QFilter[]{qFilter});
        // With no opinion records, the bill's own approveinfo is returned. If the bill itself is
        // missing, the workflow item's message is used instead.
        if (records.size() == 0){
            DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill","approveinfo", new QFilter[]{new QFilter("id", "=", approveBillId)});
            log.info("ApproveNodeRecordPlugin_key: " + businessKey );
            if (approveBill == null){
                return item.getMessage();
            }
            String approveInfo = approveBill.getString("approveinfo");
            log.info("ApproveNodeRecordPlugin_approveInfo: " + approveInfo );
            return approveInfo;
        }
        // Records are keyed by submit time, so two records with the same time collapse into one,
        // and the last one loaded wins.
        for (DynamicObject record : records.values()) {
            approveInfos.put(record.getDate("submittime"),record.getString("approveinfo"));
        }
        String time = item.getTime();
        Date date = DateTimeUtils.parseToDate(time);
        // An item time that cannot be parsed gives an empty opinion rather than a guess.
        if(date == null){
            log.info("ApproveNodeRecordPlugin_itemTimeEmpty");
            return "";
        }
        // A record matches when its submit time lies within 5000 ms of the item time. For example,
        // a difference of 3000 ms matches and one of 6000 ms does not. The map is a HashMap, so if
        // several records fall in the window, whichever is iterated first is returned.
        for (Map.Entry<Date, String> approveInfo : approveInfos.entrySet()) {
            Date subTime = approveInfo.getKey();
            long abs = Math.abs(date.getTime() - subTime.getTime());
            if(abs <= 5000){
                return approveInfo.getValue();
            }
        }
        log.info("ApproveNodeRecordPlugin_notSuitRecord");
        return "";
    }

    /**
     * 获取未处理完成的数据
     * @return 未完全处理完成的上报数据id集合
     */
    public Set<String> getNotDealProcesses(Long businessKey) {
        // Collects the bill's in-reject approve bills and their linked report processes. It then
        // asks which of those processes are not fully handled. When none remain, it clears the
        // reject status of this bill and those processes.
        ApproveUtils instance = ApproveUtils.getInstance();
        List<Long> processIds = new ArrayList<>(16);
        Set<Long> businessKeys = new HashSet<>(16);
        businessKeys.add(businessKey);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(businessKeys, processIds);
        // Report process ids are added only when the bill is in a reject state; otherwise only
        // whatever processIds already holds is checked.
        if(inRejectApproveBills.size() != 0){
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, businessKeys);
        boolean isNotAllDeal = notAllDealProcesses.size() != 0;
        // The reject status is reset only once every related process is handled, so a partly
        // handled reject keeps its markers.
        if(!isNotAllDeal){
            instance.updateRejectBillStatus(Collections.singletonList(businessKey),processIds);
        }
        return notAllDealProcesses;
    }

    /**
     * 获取未处理完成的数据
     * @return 未完全处理完成的上报数据id集合
     */
    public Set<String> getNotDealProcesses(Long businessKey,String auditType) {
        // Same lookup as the single-argument overload, but it never updates reject status.
        ApproveUtils instance = ApproveUtils.getInstance();
        List<Long> processIds = new ArrayList<>(16);
        Set<Long> businessKeys = new HashSet<>(16);
        businessKeys.add(businessKey);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(businessKeys, processIds);
        // Linked report processes are included only for the "approve" audit type; other types
        // check without them.
        if("approve".equals(auditType) && inRejectApproveBills.size() != 0){
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        return instance.getNotAllDealProcesses(processIds,businessKeys);
    }


    /**
     * 保存驳回意见
     * @param businessKeyId 打回业务流程实例ID
     * @param saveRejectInfo 驳回信息
     * @param nodeValue 网关节流值
     */
    public void saveRejectOpinions(Long businessKeyId, String saveRejectInfo, String nodeValue) {
        // A business key of 0 means there is no approve bill, so nothing is saved.
        if(businessKeyId.equals(0L)){
            return;
        }
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "modelid", new QFilter[]{new QFilter("id", "=", businessKeyId)});
        if(approveBill == null){
            return;
        }
        Long modelId = approveBill.getLong("modelid");
        // Reject opinions are recorded only when the bill's model has the "rejectopinion" approval
        // parameter switched on.
        if(!ApproveUtils.getInstance().getApproveParam(modelId,"rejectopinion")){
            return;
        }
        if(StringUtils.isEmpty(saveRejectInfo)){
            return;
        }
        // saveRejectInfo is a JSON map whose "relateBills", "mustreject" and "rejectopinion"
        // entries are themselves JSON strings, parsed separately below.
        Map<String,String> savedInfos = SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
        if(savedInfos.size() == 0){
            return;
        }
        String relateBillsJson = savedInfos.get("relateBills");
        if(relateBillsJson == null){
            return;
        }

        //审批意见的节点取流程实际审批人
        String[] split = nodeValue.split("_and_");
        if(split.length < 2){
            return;
        }
        String userStr = split[0].trim().replaceAll("、", "_");
        String nodeId = split[1];
        if(StringUtils.isNotEmpty(userStr)) {
            nodeId += "#" + userStr.substring(0, userStr.length() - 1);
        }

        List<Long> relateProcesses = SerializationUtils.fromJsonString(relateBillsJson, ArrayList.class);
        String mustReject = savedInfos.get("mustreject");
        Map<String,String> mustRejectMap = new HashMap<>(16);
        if(mustReject != null){
            mustRejectMap.putAll(SerializationUtils.fromJsonString(mustReject,HashMap.class));
        }
        String rejectOpinion = savedInfos.get("rejectopinion");
        Map<String,String> rejectOpinionMap = new HashMap<>(16);
        if(rejectOpinion != null){
            rejectOpinionMap.putAll(SerializationUtils.fromJsonString(rejectOpinion,HashMap.class));
        }
        List<Object[]> params = new ArrayList<>(16);
        // One global id is reserved per related process, and every process produces a row, so the
        // index never runs past the array.
        long[] pkIds = DB.genGlobalLongIds(relateProcesses.size());
        int index = 0;
        Long userId = UserUtils.getUserId();
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(businessKeyId), userId);
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        // The current node comes from the current user's task on this bill and is stored as the
        // reject node on each row.
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        //驳回时候获取节点
        boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(businessKeyId, curNodeId);
        for (Long relateProcess : relateProcesses) {
            // A process missing from the mustreject map counts as not mandatory, and a missing
            // opinion is stored as an empty string.
            boolean mustRejectValue = Convert.toBool(mustRejectMap.get(String.valueOf(relateProcess)),false);
            String rejectOpinionValue = rejectOpinionMap.get(String.valueOf(relateProcess));
            if(StringUtils.isEmpty(rejectOpinionValue)){
                rejectOpinionValue = "";
            }
            // 参数:
            // 1.id
            // 2.rejectprocessid
            // 3.mustreject
            // 4.rejectopinion
            // 5.rejectnode
            // 6.rejectnodeidentity
            // 7.handletype
            // 8.operator
            // 9.operationtime
            // 10.rejectprocesstype
            // 11.isalreadyop
            // 12.businesskey
            if(joinAuditNode){
                // Temporary rows carry only id, process, mustreject flag, opinion, node, node
                // identity, operator, time and business key.
                params.add(new Object[]{pkIds[index++], relateProcess, mustRejectValue ? "1" : "0",
                        rejectOpinionValue, curNodeId, nodeId, userId,timeStamp,businessKeyId});
                continue;
            }
            // Final rows set handletype "0", rejectprocesstype "0" and isalreadyop "1" in the
            // positions listed above.
            params.add(new Object[]{pkIds[index++], relateProcess, mustRejectValue ? "1" : "0",
                    rejectOpinionValue, curNodeId, nodeId, "0",userId,timeStamp,"0","1",businessKeyId});
        }
        if(joinAuditNode){
            if(params.size() != 0){
                ApproveUtils.getInstance().saveTmpRejectOpinion(params);
            }
        }else{
            //更新驳回相关标记数据
            Set<Long> businessKeyIds = Sets.newHashSet(businessKeyId);
            // Before the opinions are saved, the reject status of the bill and all its linked
            // report processes is updated.
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(businessKeyIds);
            ApproveUtils.getInstance().updateRejectBillStatus(businessKeyIds, new ArrayList<>(reportProcessIds));
            if (params.size() != 0) {
                ApproveUtils.getInstance().saveRejectOpinion(params);
            }

            // A reject status row is written for the bill with isreject "1" and entity item 0.
            // After that, the bill's read records are cleared so readers see it again.
            ApproveUtils.getInstance().saveApproveBillRejectStatus(Collections.singletonList(new Object[]{ DB.genGlobalLongId(), businessKeyId, "1", 0L, userId, timeStamp}));
            clearCurApproveBillReadRecord(businessKeyId);
        }
    }


    /**
     * 保存驳回意见
     * @param businessKeyId 打回业务流程实例ID
     * @param saveRejectInfo 驳回信息
     * @param nodeValue 网关节流值
     */
    public void saveTmpRejectOpinions(Long businessKeyId, String saveRejectInfo, String nodeValue) {
        // Same checks as saveRejectOpinions, but the rows always go to the temporary
        // reject-opinion table.
        if(businessKeyId.equals(0L)){
            return;
        }
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "modelid", new QFilter[]{new QFilter("id", "=", businessKeyId)});
        if(approveBill == null){
            return;
        }
        Long modelId = approveBill.getLong("modelid");
        if(!ApproveUtils.getInstance().getApproveParam(modelId,"rejectopinion")){
            return;
        }
        if(StringUtils.isEmpty(saveRejectInfo)){
            return;
        }
        Map<String,String> savedInfos = SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
        if(savedInfos.size() == 0){
            return;
        }
        String relateBillsJson = savedInfos.get("relateBills");
        if(relateBillsJson == null){
            return;
        }

        //审批意见的节点取流程实际审批人
        String[] split = nodeValue.split("_and_");
        if(split.length < 2){
            return;
        }
        // Unlike saveRejectOpinions, the "、" separators are removed rather than replaced. For
        // example, "a、b_and_n1" gives "n1#ab".
        String nodeId = split[1] + "#" + split[0].trim().replaceAll("、","");

        List<Long> relateProcesses = SerializationUtils.fromJsonString(relateBillsJson, ArrayList.class);
        String mustReject = savedInfos.get("mustreject");
        Map<String,String> mustRejectMap = new HashMap<>(16);
        if(mustReject != null){
            mustRejectMap.putAll(SerializationUtils.fromJsonString(mustReject,HashMap.class));
        }
        String rejectOpinion = savedInfos.get("rejectopinion");
        Map<String,String> rejectOpinionMap = new HashMap<>(16);
        if(rejectOpinion != null){
            rejectOpinionMap.putAll(SerializationUtils.fromJsonString(rejectOpinion,HashMap.class));
        }
        List<Object[]> params = new ArrayList<>(16);
        long[] pkIds = DB.genGlobalLongIds(relateProcesses.size());
        int index = 0;
        Long userId = UserUtils.getUserId();
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(businessKeyId), userId);
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        String curNodeId = ApproveUtils.getInstance().getCurNodeId(taskId);
        for (Long relateProcess : relateProcesses) {
            boolean mustRejectValue = Convert.toBool(mustRejectMap.get(String.valueOf(relateProcess)),false);
            String rejectOpinionValue = rejectOpinionMap.get(String.valueOf(relateProcess));
            // 参数:
            // 1.id
            // 2.rejectprocessid
            // 3.mustreject
            // 4.rejectopinion
            // 5.rejectnode
            // 6.rejectnodeidentity
            // 7.operator
            // 8.operationtime
            if(!mustRejectValue && StringUtils.isEmpty(rejectOpinionValue)){
                continue;
            }
            params.add(new Object[]{pkIds[index++], relateProcess, mustRejectValue ? "1" : "0",
                    rejectOpinionValue, curNodeId, nodeId, userId,timeStamp});

        }
        if(params.size() != 0){
            ApproveUtils.getInstance().saveTmpRejectOpinion(params);
        }
    }
    /**
     * 清除当前审批单对应的DS下的已阅记录
     * @param approveBillId 审批表id
     */
    public void clearCurApproveBillReadRecord(Long approveBillId){
        // Wraps the bill id in a one-element set because the delete call takes a collection.
        ApproveUtils.getInstance().deleteApproveBillReadRecord(Collections.singleton(approveBillId));
    }



    /**
     * 驳回业务数据处理
     * @param execution 流程执行实例
     */
    public void rejectRecord(AgentExecution execution){
        // Runs on a reject execution, and only when the current activity is a join-audit node. It
        // resets reject status for in-reject bills and their reports, keeps temporary data for the
        // linked report processes, and clears read records. Reject status rows are written only
        // when the task result is "reject".
        ApproveUtils instance = ApproveUtils.getInstance();
        String businessKey = execution.getBusinessKey();
        if(StringUtils.isEmpty(businessKey)){
            return;
        }
        // The business key must be a numeric bill id; parseLong throws for any other text.
        Long approveBillId = Long.parseLong(businessKey);
        Set<Long> selectApproveIds = Sets.newHashSet(approveBillId);
        boolean joinAuditNode;
        // A concrete execution entity supplies its current activity id. Any other execution falls
        // back to the overload taking true.
        if(execution instanceof ExecutionEntityImpl){
            joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(approveBillId, (((ExecutionEntityImpl) execution).getCurrentActivityId()));
        }else {
            joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(approveBillId,true);
        }
        if(!joinAuditNode){
            return;
        }
        List<Long> processIds = new ArrayList<>(16);
        // The in-reject bills found here, plus their linked report processes, have their reject
        // status reset before new reject data is written.
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds, processIds);
        if(inRejectApproveBills.size() != 0){
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        instance.updateRejectBillStatus(inRejectApproveBills,processIds);

        //处理关联上报数据的临时数据
        Set<Long> reportProcessIds = instance.getApproveRefReportProcessIds(selectApproveIds);

        // The bill's linked report processes get temporary data saved before the read records are
        // removed.
        instance.saveTmpData(reportProcessIds,selectApproveIds);

        // 清除当前审批单的已阅记录
        instance.deleteApproveBillReadRecord(selectApproveIds);
        List<Object[]> params = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Timestamp timestamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        // 处理驳回的main审批表
        long[] pkIds = DB.genGlobalLongIds(selectApproveIds.size());
        // The index starts at -1 and is pre-incremented, so the first row takes pkIds[0]. With the
        // single bill id, exactly one id is used.
        int index = -1;
        // The reject status row is written only when the task's audit result is "reject";
        // otherwise params stays empty and nothing is saved.
        boolean isReject = "reject".equals(execution.getCurrentTaskResult(WFTaskResultEnum.auditType));
        for (Long selectApproveId : selectApproveIds) {
            // 参数：
            // eb_approverejectstatus
            // 1.id
            // 2.approvebill
            // 3.isreject
            // 4.entityitem
            // 5.operator
            // 6.operationtime
            if(isReject){
                params.add(new Object[]{pkIds[++index],selectApproveId,"1",0L,userId, timestamp});
            }
        }
        if(params.size() != 0){
            instance.saveApproveBillRejectStatus(params);
        }
    }

    /**
     * 集团审批拉子表更新主表审批节点id
     * @param businessKey 审批表id
     * @param auditNode 审批节点
     * @param paramMap 归口方案编码参数
     */
    public void centralSplitBill(String businessKey, String auditNode, Map<String, Object> paramMap) {
        if(StringUtils.isEmpty(businessKey)){
            return;
        }
        // The bill is loaded from cache and its audit node is changed in memory only; it is not
        // saved here but handed to splitBill.
        DynamicObject mainApproveBill = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(businessKey), "eb_approvebill");
        if(mainApproveBill == null){
            return;
        }
        mainApproveBill.set("auditnode",auditNode);

        //审批节点数据方案编码，如果在流程表单获取成功，则优先获取方案作为拉子表的规则
        if(CollectionUtils.isNotEmpty(paramMap)){
            Set<String> schemaNumbers = new HashSet<>(paramMap.size());
            for (Object number : paramMap.values()) {
                // Every map value is cast to String, so a non-string value throws
                // ClassCastException.
                schemaNumbers.add((String)number);
            }
            //此处number为方案编码
            log.info("centralSplitBill==>central schema number: {}", SerializationUtils.toJsonString(schemaNumbers));
            QFilter qFilter = new QFilter("centralrange.model", "=", mainApproveBill.getLong("modelid.id"));
            qFilter.and(new QFilter("number", "in", schemaNumbers));

            DynamicObject[] centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme",
                "id,entity.id", qFilter.toArray());
            // Maps each matching central scheme id to its entity id, which is what splitBill
            // receives.
            Map<Long, Long> centralSchemaMap = new HashMap<>(centralSchemaArr.length);//central schema id - entity id
            for (DynamicObject centralSchema : centralSchemaArr) {
                Long centralSchemaId = centralSchema.getLong("id");
                Long entityId = centralSchema.getLong("entity.id");
                centralSchemaMap.put(centralSchemaId, entityId);
            }
            log.info("centralSplitBill==>centralSchemaMap: {}", SerializationUtils.toJsonString(centralSchemaMap));
            // Scheme numbers were given but none matched in this model, so the split is refused
            // with a business error rather than falling back to the default rule.
            if(CollectionUtils.isEmpty(centralSchemaMap)){
                throw new KDBizException(ResManager.loadKDString("找不到对应的归口方案，请检查归口方案编码配置是否正确。",
                    "WorkFlowBizServiceImpl_1", "epm-eb-mservice", new Object[0]));
            }

            CentralSplitBillService.getInstance()
                .splitBill(mainApproveBill, centralSchemaMap);
        }else{
            CentralSplitBillService.getInstance().splitBill(mainApproveBill,(Map<Long, Long>)null);
        }
    }
}
