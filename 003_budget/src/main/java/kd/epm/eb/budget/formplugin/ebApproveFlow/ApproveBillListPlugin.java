/*
 * Drives the list of budget approval bills ("bcm_eb_approvebill"): it limits rows to models the
 * user has permission on, fills each row's "handlertext" column with its current workflow node and
 * participant, and checks permissions on toolbar clicks. The audit button opens the workflow
 * processing page for the user's task on one submitted bill. The un-audit button replaces each
 * approved bill with a copy in status A under a new id, sets the linked report entities back to
 * status B, and then abandons or removes the workflow records. The page cache key "permmodelId" is
 * shared state: filterContainerInit and filterContainerSearchClick write it, and getModelId reads
 * it for permission checks. Refreshing the list after a dialog or form closes is driven by close
 * callbacks that closedCallBack handles.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Buttons in this set skip both the selection requirement and the permission check in
     * beforeItemClick.
     */
    private static final Set<String> noCheckPermBTN = Sets.newHashSet("btn_close", "btn_refresh", "btn_viewflow");

    @Override
    public void initialize() {
        super.initialize();
        // Points the inherited filter key at the same model name field that filterContainerInit
        // looks for among the common filter columns.
        modelFilterKey = "modelid.name";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the toolbar would never reach beforeItemClick and itemClick.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Shows an error that the parent class stored in strErrInfo; a null or empty value shows
        // nothing.
        if (strErrInfo!=null && strErrInfo.length()>0){
            getView().showErrorNotification(strErrInfo);
        }
    }

    /**
     * Uses the model cached under "permmodelId" when it is present and non-zero. Otherwise it
     * loads the selected bills and takes their model. With no selection, or no primary keys, it
     * returns 0.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        String modelCache = this.getPageCache().get("permmodelId");
        if (!StringUtils.isEmpty(modelCache) && (Long)deSerializedBytes(modelCache)!=0L) {
            modelId = (Long)deSerializedBytes(modelCache);
        } else {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return modelId;
            }

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                return modelId;
            }
            // Gets the entity type from a new blank bill so that the full bills can be loaded by
            // their selected keys.
            DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues,BusinessDataServiceHelper.newDynamicObject("bcm_eb_approvebill").getDataEntityType());

            // With several rows selected the loop keeps only the model of the last loaded bill.
            // For example, bills from models 10 and 20 give back whichever of them comes last in
            // the array.
            for (DynamicObject doc : bills) {
                modelId = doc.getLong("modelid.id");
            }
        }
        return modelId;
    }
    @Override
    public String getBizAppId() {
        // The app id is later looked up in AppMetadataCache by checkEBPerm to pass the app's
        // metadata id to the permission service.
        return this.getView().getFormShowParameter().getAppId();
    }


    /**
     * 按有权限的模型过滤列表
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The permitted model set is recomputed on every filter pass and stored in the inherited
        // modelIdSet, so the "in" filter always follows the current permissions.
        DynamicObject[] modelList = queryHasPremModel();
        modelIdSet = getPermModelIdSet(modelList);
        this.doLog("modelIdSet:"+modelIdSet.toString());

        e.getQFilters().add(new QFilter("modelid","in", modelIdSet));
        this.doLog("e.getQFilters:"+e.getQFilters().toString());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider: it loads the page as usual and then adds the next-auditor
        // text to the rows of that page only.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                long t1 = System.currentTimeMillis();
                DynamicObjectCollection collection = super.getData(start, limit);
                List<String> pkId = new ArrayList<>();
                // Primary keys are turned into strings because the workflow lookup is keyed by
                // business-key strings.
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                if (pkId.size() > 0) {
                    // Any failure while looking up auditors is only logged, and the page is
                    // returned without auditor text.
                    try {
                        setNextAuditor(collection, pkId);
                    } catch (Exception e) {
                        doLog(ResManager.loadKDString("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常", "ApproveBillListPlugin_0", "epm-eb-budget", new Object[0]));
                    }
                }
                long t2 = System.currentTimeMillis();
                ApproveBillListPlugin.this.doLog(ResManager.loadResFormat("审核人数据加载B 用时： %1ms", "ApproveBillListPlugin_1", "epm-eb-budget", new Object[]{t2 - t1}));
                return collection;
            }
        });
    }
    /**
     * 设置@到下一节点审批人字段
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
        // Makes one batch workflow call for the whole page and then sets the text row by row. Rows
        // without an entry keep their current value.
        Map<String,String> auditorsNameMap = getNextAuditor(pkId);
        for (DynamicObject doc : collection){
            String pkIdTemp = String.valueOf(doc.getPkValue());
            // doc.set throws when the list has no "handlertext" field; that case is caught per row
            // and logged.
            try {
                if (auditorsNameMap.get(pkIdTemp) != null) {
                    doc.set("handlertext", auditorsNameMap.get(pkIdTemp));
                }
            }catch (Exception e){
                doLog(ResManager.loadKDString("下一步审批人字段在列表中不存在", "ApproveBillListPlugin_2", "epm-eb-budget", new Object[0]));
            }
        }
    }
    /**
     * Maps each bill key to "node / participant", or just "node" when the participant is null or
     * blank. For example, node "Review" with participant "Finance" gives "Review / Finance". When
     * a bill has several status entries, each put overwrites the last, so the final entry wins.
     */
    private Map<String,String> getNextAuditor(List<String> pkIds){
        Map<String,String> nodeMap = new HashMap<>();
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        // One call returns the process statuses of all keys, keyed by business key.
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);

        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            entry.getValue().forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if(auditor!=null && !"".equals(auditor.trim())){
                    nodeStr += " / " + auditor;
                }
                nodeMap.put(pkid, nodeStr);
            });
        }
        return nodeMap;
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A null filter value means the model filter was cleared, and 0 is cached so that
        // getModelId falls back to the selected rows. A non-null value is cast to Long and also
        // saved as the user's model choice.
        Object modelFilter = args.getSearchClickEvent().getFilterValue("modelid.id");
        Long modelId;
        if (modelFilter == null) {
            modelId = 0L;
        }else {
            modelId = (Long) modelFilter;
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId.toString());
        }

        // Caching after the search lets later permission checks use the model that is now being
        // filtered on.
        this.getPageCache().put("permmodelId", toByteSerialized(modelId));
    }


    /**
     * For the three generic list containers the view's entity id is the list form, so the bill
     * form id is passed as the permission source instead. The service is called with the model,
     * the user, the app's metadata id, that source and the button key. Its return value is not
     * used here.
     */
    private void checkEBPerm(String opkey) {
        IFormView view = this.getView();
        String source = this.getView().getEntityId();
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if (view instanceof ListView && "bos_treelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[]{this.getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), source, opkey});

    }

    /**
     * Order matters. The bypass set comes first, then a selection is required (getSelectBillInfos
     * shows a tip and returns null when nothing is selected), then the permission check, and only
     * then the audit-specific checks.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (noCheckPermBTN.contains(itemKey)) {
            return;
        }

        Map<String, String> selectBillIds = getSelectBillInfos();
        if (selectBillIds == null || selectBillIds.size() == 0) {
            evt.setCancel(true);
            return;
        }

        checkEBPerm(evt.getItemKey());

        switch (itemKey) {
            case "btn_audit":
                // openApprovePage returns true to cancel the click. When it returns false, the
                // processing page has already been opened.
                evt.setCancel(openApprovePage());
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        switch (opkey) {
            case "btn_unaudit":
                unAuditBill();
                break;
        }
    }


    /**
     * 返回true 中断操作， 返回false继续操作
     */
    private boolean openApprovePage() {
        // Needs exactly one selected bill in status "B"; "A" and "E" get their own tips and every
        // other status gets a general one. The user must then own a workflow task on that bill.
        // The task's processing page opens in a new main tab with that task id and "toHandle", and
        // the "afterAudit" callback refreshes the list when the page closes.
        Map<String, String> selectBillIds = getSelectBillInfos();
        if (selectBillIds == null || selectBillIds.size() == 0) {
            return true;
        }

        if (selectBillIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_3", "epm-eb-budget", new Object[0]));
            return true;
        }

        String billId = selectBillIds.entrySet().iterator().next().getKey();
        String status = getBillStatus(billId);
        if (!"B".equals(status)) {
            if ("A".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据未在流程中不能审核。", "ApproveBillListPlugin_4", "epm-eb-budget", new Object[0]));
            } else if ("E".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能审核已经处于审核通过状态的单据。", "ApproveBillListPlugin_5", "epm-eb-budget", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("只能审核已提交状态的单据。", "ApproveBillListPlugin_6", "epm-eb-budget", new Object[0]));
            }
            return true;
        }

        long userId = getUserId();
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(billId, userId);
        if (taskId == null || taskId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("您不能审批该单据。", "ApproveBillListPlugin_7", "epm-eb-budget", new Object[0]));
            return true;
        }

        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        if (taskInfo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取审批任务失败。", "ApproveBillListPlugin_8", "epm-eb-budget", new Object[0]));
            return true;
        }

        FormShowParameter parameter = new FormShowParameter();
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskId", taskId);
        customParams.put("type", "toHandle");
        parameter.setCustomParams(customParams);
        parameter.setFormId(taskInfo.getProcessingPage());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterAudit"));

        getView().showForm(parameter);

        return false;

    }


    private String getBillStatus(String billId) {
        // A bill that no longer exists raises a business exception, which stops the click and
        // shows the message.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(billId), "bcm_eb_approvebill");
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("查找审批单据失败，可能单据已经删除。",
                    "ApproveBillListPlugin_9", "epm-eb-budget", new Object[0]));
        }
        return bill.getString("billstatus");
    }

    /**
     * 反审核
     */
    private void unAuditBill() {

        // Checks each selected bill: it must exist, be in status "E", and the user must be an
        // admin of its model or appear as an approver. Bills that pass go to changeBillStatus,
        // which can add more errors. Success is counted as selSize minus errSize; for example, 5
        // selected with one not approved and one failed save gives "success 3, failed 2".
        Map<String, String> selectBillInfos = getSelectBillInfos();
        if (selectBillInfos == null || selectBillInfos.size() == 0) {
            return;
        }
        // selSize counts distinct ids; the map keys are already unique, so it equals the number of
        // selected rows.
        Set<Long> selectBillIds = new HashSet<>(16);
        selectBillInfos.forEach((key,value) -> selectBillIds.add(IDUtils.toLong(key)));

        int selSize = selectBillIds.size();

        List<String> errMessage = new ArrayList<>(16);
        List<String> unAuditId = new ArrayList<>(16);
        // Admin rights are checked against each bill's own model, once per model.
        Map<Long, Boolean> adminByModel = new HashMap<>(16);
        // 预加载数据
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(selectBillIds.toArray(), "bcm_eb_approvebill");

        for (Map.Entry<String,String> selectBill : selectBillInfos.entrySet()) {
            // The cache map is keyed by Long, so the string key is converted before the lookup.
            DynamicObject bill = bills.get(ConvertUtils.toLong(selectBill.getKey()));
            if (bill == null) {
                errMessage.add(ResManager.loadResFormat("%1：查找审批单据失败，可能单据已经删除。",
                        "ApproveBillListPlugin_10", "epm-eb-budget", new Object[]{selectBill.getValue()}));
                continue;
            }

            String billStatus = bill.getString("billstatus");

            if (!"E".equals(billStatus)) {
                errMessage.add(ResManager.loadResFormat("%1：只能反审核审批通过的报表单据。",
                        "ApproveBillListPlugin_11", "epm-eb-budget", new Object[]{selectBill.getValue()}));
                continue;
            }

            boolean isModelAdmin = adminByModel.computeIfAbsent(bill.getLong("modelid.id"), m -> isModelAdmin(String.valueOf(m)));
            // A user who is not an admin must appear in the bill's workflow approval records at a
            // step that is not a submit step.
            if (!isModelAdmin && !isApproveUser(selectBill.getKey())) {
                errMessage.add(ResManager.loadResFormat("%1：只能反审核自己审核的单据。",
                        "ApproveBillListPlugin_17", "epm-eb-budget", new Object[]{selectBill.getValue()}));
                continue;
            }

            // Only bills that pass every check are handed to changeBillStatus.
            unAuditId.add(selectBill.getKey());

        }

        List<String> successBills = changeBillStatus(unAuditId, bills, errMessage, selectBillInfos);
        int errSize = errMessage.size();
        String title = ResManager.loadResFormat("共%1条单据，反审核成功%2条，失败%3条",
                "ApproveBillListPlugin_12", "epm-eb-budget", new Object[]{selSize, selSize - errSize, errSize});

        String tipMessage = "";
        if (successBills.size() != 0) {
            // Joins the bill numbers of the successful bills with "、" and ends the list with "：",
            // for example "No1、No2：".
            String sucBills = successBills.stream().map(selectBillInfos::get).collect(Collectors.joining("、", "", "："));
            tipMessage = ResManager.loadResFormat("%1成功信息：\n%2反审核成功\n\n",
                    "ApproveBillListPlugin_13", "epm-eb-budget", new Object[]{tipMessage, sucBills});
        }
        if (errSize != 0) {
            tipMessage = ResManager.loadResFormat("%1错误信息：\n%2",
                    "ApproveBillListPlugin_14", "epm-eb-budget", new Object[]{tipMessage, String.join("\n", errMessage)});
        }

        // With one bill, either it succeeded or at least one error was recorded, so
        // errMessage.get(0) exists in the else branch.
        if (selSize == 1) {
            if (successBills.size() > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功",
                        "ApproveBillListPlugin_18", "epm-eb-budget", new Object[0]));
            } else {
                this.getView().showTipNotification(errMessage.get(0));
            }
        } else {
            // The result dialog's close callback refreshes the list again on top of the refresh
            // below.
            showOperationResult(title, tipMessage);
        }
        if (successBills.size() > 0) {
            refreshBillList();
        }

    }


    /**
     * 判断当前流程任务是否为自己审批
     */
    private boolean isApproveUser(String key) {
        // Scans every approval record item of the bill and skips items whose activity name
        // contains the localized submit text. It returns true at the first item whose user id
        // matches; the Long is unboxed, so ids are compared by value.
        long usrId = getUserId();

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(key);
        for(IApprovalRecordGroup approvalRecord : allApprovalRecord){
            List<IApprovalRecordItem> children = approvalRecord.getChildren();
            for (IApprovalRecordItem child: children) {
                String activityName = child.getActivityName();
                if (activityName.contains(ResManager.loadKDString("提交", "ApproveBillListPlugin_19", "epm-eb-budget", new Object[0]))){
                    continue;
                }
                Long userId = child.getUserId();
                if(userId==usrId) return true;
            }
        }
        return false;

    }



    /**
     * For each id it copies the approved bill into a new object with status "A" and a new global
     * id. It gathers report ids from the serialized "taskprocessjson" of each entry and sets those
     * reports to status "B". Inside a transaction it deletes the old bill, saves the copy and
     * saves the reports. When the input is empty, that same empty list is returned.
     */
    private List<String> changeBillStatus(List<String> unAuditIds, Map<Object, DynamicObject> bills, List<String> errMessage, Map<String, String> selectBillInfos) {
        List<String> successChangeBill = new ArrayList<>(16);
        if (unAuditIds.size() == 0) {
            return unAuditIds;
        }
        for (String unAuditId : unAuditIds) {
            List<Long> taskProcessIds = new ArrayList<>(16);
            Long id = ConvertUtils.toLong(unAuditId);
            DynamicObject approveBill = bills.get(id);
            // 复制生成新的单据
            DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("bcm_eb_approvebill");
            // Status and id are overwritten after the copy, so the copy is saved as a new record
            // once the old one is deleted.
            DynamicObjectUtils.copy(approveBill, newBill);
            newBill.set("billstatus", "A");
            // 获取新的id
            newBill.set("id", GlobalIdUtil.genGlobalLongId());

            DynamicObjectCollection entities = approveBill.getDynamicObjectCollection("entryentity");
            if (entities == null || entities.size() == 0) {
                // A bill with no entries is skipped before any save, so it is left out of the
                // success list and reported in errMessage.
                errMessage.add(ResManager.loadResFormat("%1：更新单据状态失败",
                        "ApproveBillListPlugin_15", "epm-eb-budget", new Object[]{selectBillInfos.get(unAuditId)}));
                continue;
            }
            entities.forEach(e -> {
                String taskProcessJson = e.getString("taskprocessjson");
                if (StringUtils.isNotEmpty(taskProcessJson)) {
                    // Each entry's value is read as a Set<Long> of report entity ids; null results
                    // add nothing.
                    Set<Long> tasks = (Set<Long>) ObjectSerialUtil.deSerializedBytes(taskProcessJson);
                    if (tasks != null) taskProcessIds.addAll(tasks);
                }
            });

            // 预加载数据
            Map<Object, DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(taskProcessIds.toArray(), "eb_reportentity");
            // 重置报表状态
            if (reports != null && reports.size() != 0) {
                // Report status is only changed in memory here and is written inside the
                // transaction by saveDynamicObject.
                reports.forEach((key,value) -> value.set("reportstatus", "B"));
            }

            // 如果需要更新操作必须开启事务
            try (TXHandle tx = TX.required("changeBillStatus")) {
                // 所有的单据写入和删除必须放在同一个事务中
                try {
                    saveDynamicObject(id, reports, newBill);
                    // Added only when all deletes and saves returned without an exception;
                    // otherwise the transaction is marked for rollback.
                    successChangeBill.add(unAuditId);
                } catch (Exception ex) {
                    tx.markRollback();
                    String billNo = selectBillInfos.get(unAuditId);
                    // 过滤多张表导致的报错
                    if (errMessage.size() == 0 || !errMessage.get(errMessage.size()-1).contains(billNo)) {
                        errMessage.add(ResManager.loadResFormat("%1：更新单据状态失败",
                                "ApproveBillListPlugin_15", "epm-eb-budget", new Object[]{billNo}));
                    }
                }
            }
        }
        // Runs only for ids whose save succeeded.
        if (!successChangeBill.isEmpty()) {
            // Workflow cleanup runs after the loop, so it covers only bills whose replacement was
            // saved.
            deleteWorkFlowProcess(successChangeBill, selectBillInfos);
        }
        return successChangeBill;
    }

    /**
     * Looks up running workflow executions for the keys. When none of the keys has one, the
     * historical process records of all keys are deleted. Otherwise each found execution is
     * abandoned by business key, and the bill numbers of failed abandons are collected for the
     * log.
     */
    private void deleteWorkFlowProcess(List<String> keys, Map<String, String> selectBillInfos) {
        List<String> billNos = new ArrayList<>(16);
        DynamicObjectCollection executions = QueryServiceHelper.query("wf_execution", "businesskey", new QFilter[] {new QFilter("businesskey", "in", keys)});
        if (executions == null || executions.size() == 0) {
            DeleteServiceHelper.delete("wf_historicalprocesses", new QFilter[] {new QFilter("businesskey", "in", keys)});

        } else {
            // execution只有审批时才可以删除
            for (DynamicObject execution : executions) {
                String businessKey = execution.getString("businesskey");
                try {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                } catch (Exception e) {
                    billNos.add(selectBillInfos.get(businessKey));
                }
            }
        }
        // The log line is written even when no abandon failed, in which case the list is empty.
        this.doLog("deleteWorkFlowProcessFail: " + String.join("、",billNos));
    }


    /**
     * Deletes the old bill by id, saves its replacement, then saves any reports. The caller runs
     * it inside one transaction, so an exception in any step rolls back all of them.
     */
    private void saveDynamicObject(Long id, Map<Object, DynamicObject> reports, DynamicObject newBill) {
        // 先删除再添加，避免错误
        DeleteServiceHelper.delete("bcm_eb_approvebill", new QFilter[] {new QFilter("id", "=",
                id)});
        SaveServiceHelper.save(new DynamicObject[] {newBill});
        // 写入最新单据状态
        if (reports == null || reports.size() == 0) {
            return;
        }
        SaveServiceHelper.save(reports.values().toArray(new DynamicObject[0]));

    }

    /**
     * 弹出操作结果窗口
     *
     * @param title      标题
     * @param errMessage 具体信息
     */
    private void showOperationResult(String title, String errMessage) {
        // Opens a modal operation-result form with the summary title and details. Its
        // "OperationResult" callback refreshes the list when it closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCloseCallBack(new CloseCallBack(this, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("errorMsg", errMessage);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Both the result dialog and the audit page lead to a refresh, because bills may have been
        // replaced or changed status.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("OperationResult".equals(actionId)) {
            refreshBillList();
        } else if ("afterAudit".equals(actionId)) {
            refreshBillList();
        }
    }


    /**
     * 刷新列表
     */
    private void refreshBillList() {
        // Clearing the selection first drops the row keys of bills that un-audit deleted and
        // replaced with new ids.
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * @return 返回选中的行的id和编码
     */
    private Map<String,String> getSelectBillInfos() {
        // Maps each selected primary key, as a string, to its bill number. When nothing is
        // selected it shows a tip and returns null rather than an empty map, which is why callers
        // check for both.
        Map<String,String> billInfos = new HashMap<>(16);
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据。",
                    "ApproveBillListPlugin_16", "epm-eb-budget", new Object[0]));
            return null;
        }

        selectedRows.forEach(e -> {
            String s = billInfos.put(e.getPrimaryKeyValue().toString(), e.getNumber());
        });
        return billInfos;

    }


    /**
     * True when the current user holds root permission on the given model.
     */
    public boolean isModelAdmin(String modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(getUserId(), modelId);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("modelid.name")).collect(Collectors.toList());
        if (filterCol == null || filterCol.isEmpty()) return;

        CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterCol.get(0);
        String model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        if (StringUtils.isNotEmpty(model)) {
            commonFilterColumn.setDefaultValue(model);
        }else {
            List<Object> defaultValues = commonFilterColumn.getDefaultValues();
            if (defaultValues != null && defaultValues.size() != 0) {
                model = defaultValues.get(0).toString();
            }
        }

        this.getPageCache().put("permmodelId",kd.epm.eb.common.utils.StringUtils.isNotEmpty(model)?toByteSerialized(Long.valueOf(model)):null);
    }
}
