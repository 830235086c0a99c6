/*
 * Builds and runs a read-only list of central approval bills for the model chosen on the form.
 * When the form is created, and again whenever the model changes, getInitData loads all approval
 * bills of that model and drops those the current user has no part in. It fills one grid row per
 * remaining bill with derived columns: entities, source bills, pending handlers, approving
 * organisation and plan classification. While doing so it records in each bill which plans the
 * user handles, and saves the bills that changed. Toolbar buttons act on the selected rows: open
 * the audit page, view the flowchart or adjustment records, reset the status to submitted, or,
 * after a confirm dialog, unaudit or void. Both unaudit and void stop the workflow and roll data
 * back inside an OLAP transaction. Budget decomposition and opening a bill with several approving
 * entities go through a child page whose close callback finishes the work, using the page cache
 * and the grid's focus row kept between the two calls.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

/**
 *
 * @Description 审批单据列表
 */
public class ApproveBillListNew extends AbstractFormPlugin
{
    /**
     * Key of the entry that holds one row per visible bill; it is used for the data entry, the
     * grid control and its enabled state.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String MODEL = "model";
    private static final String TOOLBAR_AP = "toolbarap";
    /**
     * Page-cache key. showDecomposeForm stores the chosen bill's id and number here as JSON, and
     * createBgDecomposeBill reads them back after the scheme list closes.
     */
    private static final String CACHE_SELECT_ROW = "cache_selectRow";
    private static final Log log = LogFactory.getLog(ApproveBillListNew.class);

    /**
     * Wires the grid hyperlinks, the model F7 filter and the toolbar clicks to this plugin;
     * without these calls hyperLinkClick, beforeF7Select and itemClick would never run.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        this.addF7SelectListener(this::beforeF7Select, MODEL);
        addItemClickListeners(TOOLBAR_AP);
    }

    /**
     * The model must be set before initData runs, because getInitData reads the model back from
     * the form field; the grid is then locked and the entry pushed to the client.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        initModel();
        // 初始化表格数据
        initData();
        setEntryGridEnable();
        this.getModel().setDataChanged(true);
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void initModel()
    {
        // A null or 0 id leaves the field empty; getModelId then returns 0 and getInitData shows
        // the "no permitted model" tip instead of filling rows.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (modelId == null || modelId == 0L)
        {
            return;
        }
        this.getModel().setValue(MODEL, modelId);
    }

    private void initData()
    {
        long beforeTime = System.currentTimeMillis();
        // The derived row maps are built first, so the model is only touched once all lookups are
        // done; an empty result leaves the grid empty and skips the paging reset.
        List<Map<String, Object>> initData = getInitData();
        if (initData.size() == 0)
        {
            return;
        }
        long time = System.currentTimeMillis();
        log.info("getInitData(initData) ---- costTime: " + (time - beforeTime) + "ms");
        // Each map becomes a new entry row, and every map key is used as a field name on that row,
        // so the keys put in getInitData must match the entry's field names.
        initData.forEach(e ->
            {
                int newEntryRow = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                e.forEach((key, value) ->
                    this.getModel().setValue(key, value, newEntryRow));
            }
        );
        log.info("setValue(initData) ---- costTime: " + (System.currentTimeMillis() - time) + "ms");
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Resets to page 1 before rebinding, so a refresh after the row count shrank does not
        // leave the grid on a page that no longer exists.
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        entryState.setCurrentPageIndex(1);
        entryGrid.bindData(null);
    }

    /**
     * Produces one field map per visible bill and, as a side effect, batch-saves the bills whose
     * per-user plan record grew; it reads the form's model, so it returns an empty list with a tip
     * when no model is chosen.
     */
    private List<Map<String, Object>> getInitData()
    {
        long time = System.currentTimeMillis();
        List<Map<String, Object>> initData = new ArrayList<>(16);
        List<ApproveBill> toSaveBill = new ArrayList<>(16);
        Long modelId = getModelId();
        // getModelId boxes 0 when the field is empty, so comparing with 0L here is the "no model"
        // case.
        if (modelId == 0L)
        {
            // 无有权的体系。
            this.getView().showTipNotification(ResManager.loadKDString("无有权的体系。", "ApproveBillListNew_0", "epm-eb-formplugin", new Object[0]));
            return initData;
        }
        Long userId = getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Bills, plans, central schemes and workflow statuses are all loaded once for the whole
        // model before the loop, so the per-bill work only filters these lists instead of querying
        // again.
        QFilter qFilter = new QFilter("model", "=", modelId);
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        CentralAppBillService appBillService = CentralAppBillService.getInstance();
        // 该体系下所有的审批单据数据
        List<ApproveBill> approveBills = instance.getApproveBills(qFilter, "createdate");
        // 该体系下所有的审批方案
        List<ApprovePlan> allPlans = CentralApprovePlanService.getInstance().getApprovePlanCfgByNumbers(null, modelId);
        // 该体系下的所有集中链路
        List<CentralScheme> centralSchemes = ApprovePlanUtil.getInstance().getCentralSchemesByModelId(modelId);
        // 获取审批单据的流程状态
        Map<String, List<BizProcessStatus>> processStatus = WorkflowServiceHelper.getBizProcessStatus(approveBills.stream()
                                                                                                         .map(e -> e.getId().toString())
                                                                                                         .toArray(String[]::new));

        long time1 = System.currentTimeMillis();
        log.info("prepareData(getInitData) ---- costTime: " + (time1 - time) + "ms");
        for (ApproveBill approveBill : approveBills)
        {
            long loopTime1 = System.currentTimeMillis();
            Map<String, Object> data = new HashMap<>(16);
            // 审批单据中包含的方案
            Set<String> plans = getPlanInBill(approveBill);
            // 待审核节点的数据。
            List<IApprovalRecordItem> recordItems = getInApproveRecords(approveBill);
            long loopTime2 = System.currentTimeMillis();
            log.info("getInApproveRecords(getInitData) ---- costTime: " + (loopTime2 - loopTime1) + "ms");
            // Only the pending items assigned to the current user count for visibility and for the
            // workflow plan lookup; recordItems, with every assignee, is still used for the dealer
            // column.
            List<IApprovalRecordItem> filterItems = getItemsByCurUser(recordItems);
            // 非体系管理员、非提报人，且单据中不包含任何审批方案、当前用户不在待审核节点时，跳过该单据。
            if (!appBillService.isModelAdmin(modelId) && plans.size() == 0 && filterItems.size() == 0 && !isReporter(approveBill))
            {
                continue;
            }

            // 单据自然字段
            data.put("pkid", approveBill.getId());
            data.put("billno", approveBill.getBillNo());
            data.put("billname", approveBill.getName());
            // The status is stored as its number, which invalidBill and unAuditApproveBill later
            // compare with AppBillStatusEnum numbers.
            data.put("billstatus", approveBill.getBillStatus().getNumber());
            data.put("reportentity", approveBill.getReportEntity());
            data.put("modifier", approveBill.getModifier());
            data.put("submitdate", approveBill.getCreateDate());
            data.put("lastmodifydate", approveBill.getModifyDate());
            // 单据分录信息
            List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
            Set<String> centralEntities = new HashSet<>(16);
            Set<String> entities = new HashSet<>(16);
            Set<String> sourceBillNos = new HashSet<>(16);
            boolean isCollectAudit = instance.isCollectAudit(approveBill);
            // Each entry adds its central entity (true flag) and its audit entity (false flag) to
            // two separate sets, plus its source bill numbers; the sets remove duplicates and are
            // joined with ";" in no fixed order.
            approveBillEntries.forEach(e ->
                {
                    appBillService.setEntryEntityField(e, centralEntities, modelCacheHelper, true);
                    appBillService.setEntryEntityField(e, entities, modelCacheHelper, false);
                    appBillService.setBillNo(e, sourceBillNos, isCollectAudit);
                }

            );
            data.put("collectentity", String.join(";", centralEntities));
            data.put("auditentity", String.join(";", entities));
            data.put("source", String.join(";", sourceBillNos));

            long loopTime3 = System.currentTimeMillis();
            log.info("setFixValues(getInitData) ---- costTime: " + (loopTime3 - loopTime2) + "ms");

            // 待处理人
            String dealer = getDealer(recordItems);

            long loopTime6 = System.currentTimeMillis();
            log.info("dealerInfo(getInitData) ---- costTime: " + (loopTime6 - loopTime3) + "ms");

            // 节点
            Set<String> dealNodes = new HashSet<>(16);
            // Only the first status entry is read; its comma-separated current node names are kept
            // only when the dealer text does not already contain them, so a node is not shown
            // twice. Example: dealer "Review/A" and nodes "Review,Final" keep only {Final}, giving
            // "Review/A; Final".
            List<BizProcessStatus> bizProcessStatuses = processStatus.get(approveBill.getId().toString());
            if (bizProcessStatuses != null && bizProcessStatuses.size() != 0)
            {
                String[] nodes = bizProcessStatuses.get(0).getCurrentNodeName().split(",");
                for (String node : nodes)
                {
                    if (StringUtils.isEmpty(dealer) || !dealer.contains(node))
                    {
                        dealNodes.add(node);
                    }
                }
            }

            // When there is neither a dealer nor any extra node, the dealer column is left unset
            // for this row.
            if (StringUtils.isEmpty(dealer))
            {
                if (dealNodes.size() != 0)
                {
                    data.put("dealer", String.join("; ", dealNodes));
                }
            }
            else
            {
                data.put("dealer", dealNodes.size() == 0 ? dealer : dealer + "; " + String.join("; ", dealNodes));
            }

            // 如果审批单据中没有方案信息，从流程引擎中获取。
            if (plans.size() == 0)
            {
                plans = getPlanNumsInWorkFlow(filterItems, approveBill.getId());
                long loopTime4 = System.currentTimeMillis();
                log.info("getPlanNumsInWorkFlow(getInitData) ---- costTime: " + (loopTime4 - loopTime6) + "ms");
            }

            long loopTime5 = System.currentTimeMillis();
            // 方案
            List<ApprovePlan> approvePlans = getPlans(allPlans, plans);
            // 审批主体
            data.put("approveentity", getApproveOrg(approvePlans, centralSchemes, modelCacheHelper));
            // 所属方案分类
            data.put("approveclassify", getApproveClassify(approvePlans));
            // 过滤审批链路中处理人不是自己的方案
            Set<String> planNumber = filterByUser(approvePlans, approveBill);
            if (planNumber.size() != 0)
            {
                Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
                if (centralProcessPlan == null)
                {
                    // A bill without a record gets a fresh map here; setCentralProcessPlan below
                    // attaches it to the bill before saving.
                    centralProcessPlan = new HashMap<>(16);
                }
                Set<String> curPlan = centralProcessPlan.computeIfAbsent(userId, k -> new HashSet<>(16));
                if (!curPlan.containsAll(planNumber))
                {
                    curPlan.addAll(planNumber);
                    approveBill.setCentralProcessPlan(centralProcessPlan);
                    toSaveBill.add(approveBill);
                }
            }

            log.info("planAndDealers(getInitData) ---- costTime: " + (System.currentTimeMillis() - loopTime5) + "ms");
            initData.add(data);
            log.info("OneLoop(getInitData) ---- costTime: " + (System.currentTimeMillis() - loopTime1) + "ms");
        }

        log.info("allLoop(getInitData) ---- costTime: " + (System.currentTimeMillis() - time1) + "ms");
        // One batch save for all changed bills after the loop; the list may be empty.
        instance.save(toSaveBill);
        return initData;
    }

    /**
     * Long.equals compares by value, so a null creator simply yields false.
     */
    private boolean isReporter(ApproveBill approveBill)
    {
        Long userId = getUserId();
        return userId.equals(approveBill.getCreator());
    }

    /**
     * Filter by user set.
     * 过滤审批链路中处理人不是自己的方案
     *
     * @param approvePlans the approve plans
     * @param approveBill  the approve bill
     * @return the set
     */
    private Set<String> filterByUser(List<ApprovePlan> approvePlans, ApproveBill approveBill)
    {
        Set<String> plans = new HashSet<>(16);
        Long userId = getUserId();
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        approvePlans.forEach(e ->
            {
                if (e.isCenApprove())
                {
                    List<Long> centralPlans = e.getCentralPlans();
                    // 集中审批链路。
                    List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
                    for (CentralScheme centralScheme : centralSchemes)
                    {
                        Set<Long> approvers = centralScheme.getApprovers();
                        if (approvers.contains(userId))
                        {
                            plans.add(e.getNumber());
                            // One matching scheme is enough to include the plan, so the rest are
                            // not checked.
                            break;
                        }
                    }
                }
                else
                {
                    Map<ApproverTypeEnum, List<ApproverDto>> approvers = e.getApprovers();
                    for (Map.Entry<ApproverTypeEnum, List<ApproverDto>> approver : approvers.entrySet())
                    {
                        // 根据审批人类型获取审批人。
                        Set<Long> approverIds = instance.getApprovers(approver.getKey(), approver.getValue(), approveBill);
                        if (approverIds.contains(userId))
                        {
                            plans.add(e.getNumber());
                        }
                    }
                }
            }
        );
        return plans;
    }

    /**
     * Gets items by cur user.
     *
     * @param recordItems the record items
     * @return the items by cur user
     */
    private List<IApprovalRecordItem> getItemsByCurUser(List<IApprovalRecordItem> recordItems)
    {
        List<IApprovalRecordItem> items = new ArrayList<>(16);
        if (recordItems.size() != 0)
        {
            for (IApprovalRecordItem recordItem : recordItems)
            {
                Long userId = recordItem.getUserId();
                if (userId.equals(getUserId()))
                {
                    items.add(recordItem);
                }
            }
        }
        return items;
    }

    /**
     * Narrows the model F7 list through PluginUtils, so the user can only pick models that the
     * shared model filter allows.
     */
    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        String key = event.getProperty().getName();
        if (key.equals(MODEL))
        {
            PluginUtils.setModelFilter(event, this.getView());
        }
    }

    /**
     * Gets plan nums in work flow.
     * 获取流程上审批方案集合
     *
     * @param filterItems the filter items
     * @param pkId        the pk id
     * @return the plan nums in work flow
     */
    private Set<String> getPlanNumsInWorkFlow(List<IApprovalRecordItem> filterItems, Long pkId)
    {
        Set<String> planNums = new HashSet<>(16);
        Set<String> activityIds = filterItems.stream().map(IApprovalRecordItem::getActivityId).collect(Collectors.toSet());
        List<Map<String, Object>> nextNode = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(String.valueOf(pkId));
        if (nextNode == null || nextNode.size() == 0)
        {
            return planNums;
        }
        FlowElement flowElement = (FlowElement)nextNode.get(0).get("nextNode");
        if (flowElement == null)
        {
            return planNums;
        }

        FlowElementsContainer parentContainer = flowElement.getParentContainer();
        // The node's parent container is cast to the process to read its variables; each variable
        // name is later matched against a source node's number.
        List<Variable> variables = ((kd.bos.workflow.bpmn.model.Process)parentContainer).getVariables();
        List<SequenceFlow> incomingFlows = null;
        // A next node that is not an AuditTask is handled as an EndEvent; both expose the incoming
        // flows needed here.
        if (flowElement instanceof AuditTask)
        {
            incomingFlows = ((AuditTask)flowElement).getIncomingFlows();
        }
        else
        {
            incomingFlows = ((EndEvent)flowElement).getIncomingFlows();
        }

        for (SequenceFlow incomingFlow : incomingFlows)
        {
            FlowElement sourceFlowElement = incomingFlow.getSourceFlowElement();
            String activityId = sourceFlowElement.getId();
            if (activityIds.contains(activityId))
            {
                planNums.addAll(getPlansInVariable(sourceFlowElement.getNumber(), variables));
            }
        }
        return planNums;
    }

    /**
     * Gets plans in variable.
     *
     * @param number    the number
     * @param variables the variables
     * @return the plans in variable
     */
    private Set<String> getPlansInVariable(String number, List<Variable> variables)
    {
        Set<String> retPlans = new HashSet<>(16);
        Object planObj = null;
        for (Variable variable : variables)
        {
            if (number.equals(variable.getName()))
            {
                planObj = variable.getDefaultValue();
                break;
            }
        }
        if (planObj != null)
        {
            retPlans.addAll(Arrays.asList(planObj.toString().split(",")));
        }
        return retPlans;
    }

    /**
     * Gets plans.
     *
     * @param allPlans the all plans
     * @param plans    the plans
     * @return the plans
     */
    private List<ApprovePlan> getPlans(List<ApprovePlan> allPlans, Set<String> plans)
    {
        List<ApprovePlan> approvePlans = new ArrayList<>(16);
        if (plans.size() == 0)
        {
            return approvePlans;
        }
        for (ApprovePlan plan : allPlans)
        {
            String number = plan.getNumber();
            if (plans.contains(number))
            {
                approvePlans.add(plan);
            }
        }
        return approvePlans;
    }

    /**
     * Gets approve org.
     *
     * @param approvePlans   the approve plans
     * @param centralSchemes the central schemes
     * @return the approve org
     */
    private String getApproveOrg(List<ApprovePlan> approvePlans, List<CentralScheme> centralSchemes, IModelCacheHelper modelCacheHelper)
    {
        if (approvePlans.size() == 0)
        {
            return null;
        }
        Set<String> approveOrg = new HashSet<>(16);
        for (ApprovePlan approvePlan : approvePlans)
        {
            if (approvePlan.isCenApprove() == true)
            {
                List<CentralScheme> schemes = getSchemesByIds(centralSchemes, approvePlan.getCentralPlans());
                schemes.forEach(e ->
                    {
                        Long centralEntity = e.getCentralEntity();
                        // A central entity id with no member in the model cache is skipped instead
                        // of adding a blank name.
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralEntity);
                        if (member != null)
                        {
                            approveOrg.add(member.getName());
                        }
                    }
                );
            }
            else
            {
                approveOrg.add(approvePlan.getName());
            }
        }
        return String.join(";", approveOrg);
    }

    /**
     * Gets schemes by ids.
     *
     * @param centralSchemes the central schemes
     * @param centralPlans   the central plans
     * @return the schemes by ids
     */
    private List<CentralScheme> getSchemesByIds(List<CentralScheme> centralSchemes, List<Long> centralPlans)
    {
        List<CentralScheme> schemes = new ArrayList<>(16);
        if (centralPlans.size() == 0)
        {
            return schemes;
        }
        for (CentralScheme centralScheme : centralSchemes)
        {
            if (centralPlans.contains(centralScheme.getId()) && centralScheme.getApprovers().contains(getUserId()))
            {
                schemes.add(centralScheme);
            }
        }
        return schemes;
    }

    /**
     * Gets approve classify.
     *
     * @param approvePlans the approve plans
     * @return the approve classify
     */
    private String getApproveClassify(List<ApprovePlan> approvePlans)
    {
        if (approvePlans.size() == 0)
        {
            return null;
        }
        Set<String> classifies = new HashSet<>(16);
        for (ApprovePlan approvePlan : approvePlans)
        {
            String name = ApprovePlanUtil.getInstance().getApprovePlanClassifyName(approvePlan);
            if (StringUtils.isEmpty(name))
            {
                continue;
            }
            classifies.add(name);
        }
        return String.join(";", classifies);
    }

    /**
     * Gets dealer.
     *
     * @param recordItems the record items
     * @return the dealer
     */
    private String getDealer(List<IApprovalRecordItem> recordItems)
    {
        if (recordItems.size() == 0)
        {
            return null;
        }
        List<String> dealers = new ArrayList<>(16);
        Map<String, Set<String>> dealerMap = new HashMap<>(16);

        for (IApprovalRecordItem recordItem : recordItems)
        {
            String activityName = recordItem.getActivityName();
            Set<String> dealerSet = dealerMap.computeIfAbsent(activityName, k -> new HashSet<>(16));
            dealerSet.add(recordItem.getAssignee().trim().split("\\|")[0]);
        }
        dealerMap.forEach((key, value) -> dealers.add(key + "/" + String.join("、", value)));
        return String.join(";", dealers);
    }

    /**
     * Gets in approve records.
     * 获取正在审核的节点数据
     *
     * @param approveBill the approve bill
     * @return the in approve records
     */
    private List<IApprovalRecordItem> getInApproveRecords(ApproveBill approveBill)
    {
        List<IApprovalRecordItem> records = new ArrayList<>(16);
        AppBillStatusEnum billStatus = approveBill.getBillStatus();
        if (AppBillStatusEnum.SUBMITTED != billStatus)
        {
            return records;
        }
        String businessKey = String.valueOf(approveBill.getId());
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord)
        {
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children)
            {
                String result = child.getResult();
                // An item counts as pending only when its result text equals this localized
                // resource exactly, leading space included.
                if (ResManager.loadKDString(" 待审核", "ApproveBillListNew_1", "epm-eb-formplugin", new Object[0]).equals(result))
                {
                    records.add(child);
                }
            }
        }
        return records;
    }

    /**
     * Gets plan in bill.
     *
     * @param approveBill the approve bill
     * @return the plan in bill
     */
    private Set<String> getPlanInBill(ApproveBill approveBill)
    {
        Set<String> plans = new HashSet<>(16);
        Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
        if (centralProcessPlan == null)
        {
            return plans;
        }
        Set<String> processPlans = centralProcessPlan.get(getUserId());
        return processPlans == null ? plans : processPlans;
    }

    /**
     * The grid is display-only; all changes go through the toolbar actions.
     */
    private void setEntryGridEnable()
    {
        this.getView().setEnable(false, ENTRY_ENTITY);
    }

    /**
     * Reacts only to the model field. An empty old value means the model was set the first time,
     * for example by initModel before initData runs, so the list is not built twice. Clearing the
     * field puts the old model back. Any other change saves the user's choice and rebuilds the
     * list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String name = e.getProperty().getName();
        if (MODEL.equals(name))
        {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read; the model is a single header field.
            ChangeData changeData = changeSet[0];

            long model_old = 0L;
            Object oldValue = changeData.getOldValue();
            if (oldValue != null)
            {
                model_old = ((DynamicObject)oldValue).getLong("id");
            }
            if (model_old == 0L)
            {
                // 旧值为空（初始化时），不处理
                return;
            }

            long model_new = 0L;
            Object newValue = changeData.getNewValue();
            if (newValue != null)
            {
                model_new = ((DynamicObject)newValue).getLong("id");
            }
            if (model_new == 0L)
            {
                // 体系必录，此时，设置回原来的值
                getModel().setValue(MODEL, model_old);
                return;
            }

            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), model_new);
            refreshList();
        }
    }

    /**
     * 刷新列表。
     */
    private void refreshList()
    {
        getModel().deleteEntryData(ENTRY_ENTITY);
        getModel().updateCache();
        initData();
    }

    /**
     * Opens the bill of the focused row after checking that it has an id and still exists. An
     * already open tab is reused. Otherwise a user without root permission on the bill's model,
     * facing more than one selectable approving entity, must pick one first, and dealRetEntity
     * then opens the bill from that choice.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event)
    {
        super.hyperLinkClick(event);
        int focusRow = getFocusRow();
        Object pkId = getModel().getValue("pkid", focusRow);
        if (pkId == null)
        {
            throw new KDBizException(ResManager.loadKDString("主键为空，请检查。", "ApproveBillListNew_2", "epm-eb-formplugin", new Object[0]));
        }
        if (!CentralAppBillService.getInstance().checkExist("eb_centralappbill", "id", pkId))
        {
            throw new KDBizException(ResManager.loadKDString("该单据已不存在，请检查。", "ApproveBillListNew_3", "epm-eb-formplugin", new Object[0]));
        }

        // The tab id is this page id plus "_" plus the bill id, the same scheme
        // openApproveBillPage uses, so a bill opened earlier is found again.
        String pageId = getView().getPageId() + "_" + pkId;
        IFormView childFormView = getView().getView(pageId);
        // 判断是否加载过
        if (childFormView != null)
        {
            // 激活已打开的视图
            childFormView.activate();
            // 刷新
            getView().sendFormAction(childFormView);
        }
        else
        {
            Long rowId = IDUtils.toLong(pkId);
            ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", rowId));
            CustomSelectGroup group = new CustomSelectGroup();
            // isExistMultiApproveEntity fills the group as a side effect; because of
            // short-circuiting, this happens only for users without root permission.
            if (approveBill != null && !ModelServiceHelper.isUserHasRootPermByModel(getUserId(), approveBill.getModel()) && isExistMultiApproveEntity(approveBill, group))
            {
                // 无体系根权限且存在多个审批主体时，要先选择组织。
                openApproveBillOrgSelPage(group);
                return;
            }
            openApproveBillPage(pkId, null, null);
        }
    }

    /**
     * Open approve bill page.
     *
     * @param pkId the bill id
     */
    private void openApproveBillPage(Object pkId, Set<Long> centralPlans, Set<Long> templates)
    {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_centralappbill");
        openParameter.put("pkId", pkId.toString());
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setShowTitle(true);
        if (centralPlans != null && templates != null)
        {
            formShowParameter.setCustomParam("centralPlans", SerializationUtils.toJsonString(centralPlans));
            formShowParameter.setCustomParam("templates", SerializationUtils.toJsonString(templates));
        }
        String pageId = getView().getPageId() + "_" + pkId;
        formShowParameter.setPageId(pageId);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null)
        {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Open approve bill org sel page.
     *
     * @param group the group
     */
    private void openApproveBillOrgSelPage(CustomSelectGroup group)
    {
        List<CustomSelectGroup> groups = new ArrayList<>(16);
        groups.add(group);
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        CustomShowParam customShowParam = instance.createCustomShowParam(groups, ResManager.loadKDString("请选择组织", "ApproveBillListNew_4", "epm-eb-formplugin", new Object[0]), null, 16);
        FormShowParameter customPageParameter = instance.getCustomPageParameter(customShowParam);
        customPageParameter.setCloseCallBack(new CloseCallBack(this, "select_entity"));
        this.getView().showForm(customPageParameter);
    }

    /**
     * Is exist multi approve entity boolean.
     *
     * @param approveBill the approve bill
     * @param group       the group
     * @return the boolean
     */
    private boolean isExistMultiApproveEntity(ApproveBill approveBill, CustomSelectGroup group)
    {
        Set<String> approvePlans = getPlanOfApproveBill(approveBill);
        Long modelId = approveBill.getModel();
        CentralAppBillService.getInstance().filterGroupItems(group, approvePlans, modelId);
        return group.getCustomSelectItems().size() > 1;
    }

    /**
     * Gets plan of approve bill.
     *
     * @param approveBill the approve bill
     * @return the plan of approve bill
     */
    private Set<String> getPlanOfApproveBill(ApproveBill approveBill)
    {
        Set<String> plans = getPlanInBill(approveBill);
        List<IApprovalRecordItem> recordItems = getInApproveRecords(approveBill);
        List<IApprovalRecordItem> filterItems = getItemsByCurUser(recordItems);
        if (filterItems.size() == 0)
        {
            return plans;
        }
        plans.addAll(getPlanNumsInWorkFlow(filterItems, approveBill.getId()));
        return plans;
    }

    /**
     * Gets focus row.
     *
     * @return the focus row
     */
    private int getFocusRow()
    {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Check select rows.
     *
     * @param selectRows the select rows
     * @return the boolean
     */
    private boolean checkSelectRows(List<Integer> selectRows)
    {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的行。", "ApproveBillListNew_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        for (int row : rows)
        {
            selectRows.add(row);
        }
        return true;
    }

    /**
     * Check select single row.
     *
     * @param selectRows the select rows
     * @return the boolean
     */
    private boolean checkSelectSingleRow(List<Integer> selectRows)
    {
        if (!checkSelectRows(selectRows))
        {
            return false;
        }
        if (selectRows.size() != 1)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据。", "ApproveBillListNew_6", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns 0 rather than null when the field holds no DynamicObject, so callers compare with 0.
     */
    @Override
    public Long getModelId()
    {
        long modelId = 0L;
        Object value = this.getModel().getValue(MODEL);
        if (value instanceof DynamicObject)
        {
            DynamicObject modelDyn = (DynamicObject)value;
            modelId = modelDyn.getLong("id");
        }
        return modelId;
    }

    /**
     * Dispatches toolbar buttons. Unaudit and void only open a confirm dialog here; the work runs
     * in confirmCallBack and is chosen by the callback id given to the listener.
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey)
        {
            case "btn_audit":
                openApproverPage();
                break;
            case "btn_unaudit":
                this.getView().showConfirm(ResManager.loadKDString("反审核将回滚该单据上的修改并删除该单据及关联信息，是否确定？", "ApproveBillListNew_31", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("unaudit", this));
                break;
            case "btn_adjrecord":
                openAppAdjPage();
                break;
            case "btn_decompose":
                // 预算分解
                showDecomposeForm();
                break;
            case "btn_viewchart":
                viewChart();
                break;
            case "btn_updatestatus":
                updateBillStatus();
                break;
            case "btn_invalid":
                this.getView().showConfirm(ResManager.loadKDString("作废将回滚该单据上的修改并删除该单据关联信息，是否确定？", "ApproveBillListNew_32",
                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("invalid"));
                break;
            case "btn_refresh":
                refreshList();
                break;
            case "btn_del":
                deleteBill();
                break;
            default:
                break;
        }
    }

    /**
     * Null return data, as when a child page is closed without a choice, ends here; otherwise the
     * action id set on the CloseCallBack picks the follow-up.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        Object returnData = evt.getReturnData();
        if (returnData == null)
        {
            return;
        }
        String key = evt.getActionId();
        if ("eb_decomposescheme".equals(key))
        {
            // The decomposition scheme list is an F7 list, so its return value is the collection
            // of selected list rows.
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnData;
            createBgDecomposeBill(returnDataList);
        }
        else if ("select_entity".equals(key))
        {
            dealRetEntity(returnData);
        }
    }

    /**
     * Deal ret entity.
     *
     * @param returnData the return data
     */
    private void dealRetEntity(Object returnData)
    {
        if (!(returnData instanceof Map))
        {
            return;
        }
        Set<Long> schemeIds = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        Map<String, Object> retMap = (Map<String, Object>)returnData;
        CentralAppBillService.getInstance().dealRetEntity(retMap, schemeIds, templates, getModelId());
        int focusRow = getFocusRow();
        Object pkId = getModel().getValue("pkid", focusRow);
        openApproveBillPage(pkId, schemeIds, templates);
    }

    /**
     * 创建预算分解单
     *
     * @param listSelectedRows the list selected rows
     */
    private void createBgDecomposeBill(ListSelectedRowCollection listSelectedRows)
    {
        if (listSelectedRows == null || listSelectedRows.size() == 0)
        {
            throw new KDBizException(ResManager.loadKDString("请选择预算分解方案", "ApproveBillListNew_7", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, String> selRowData = (Map<String, String>)SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_SELECT_ROW), Map.class);
        // The cached "billid" was written with String.valueOf of the row's id, so parsing it back
        // as a long gives the same bill.
        Long billId = Long.parseLong(selRowData.get("billid"));
        // Only the first selected scheme is used.
        long schemeId = (Long)listSelectedRows.get(0).getPrimaryKeyValue();

        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decomposescheme");
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", billId));
        AppBillStatusEnum billStatus = approveBill.getBillStatus();
        if (AppBillStatusEnum.AUDITED != billStatus)
        {
            throw new KDBizException(ResManager.loadKDString("当前单据未完成审核", "ApproveBillListNew_8", "epm-eb-formplugin", new Object[0]));
        }

        List<DynamicObject> bgDecomposeDys = createBgDecomposeBillsNew(schemeDy, approveBill);
        if (bgDecomposeDys.size() == 0)
        {
            this.getView().showSuccessNotification(ResManager.loadKDString("预算分解操作完成 ", "ApproveBillListNew_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String checkResult = BgApplySplitUtil.getInstance().checkCreateBillsRepeat(bgDecomposeDys, approveBill.getModel());
        if (StringUtils.isNotEmpty(checkResult))
        {
            throw new KDBizException(checkResult);
        }
        SaveServiceHelper.save(bgDecomposeDys.toArray(new DynamicObject[0]));
        String billNos = bgDecomposeDys.stream().map(tem -> tem.getString("billnumber")).collect(Collectors.joining(","));
        this.getView()
            .showSuccessNotification(ResManager.loadResFormat("预算分解成功生成 %1 张分解单，单号详细：%2",
                "ApproveBillListNew_10",
                "epm-eb-formplugin",
                new Object[]{bgDecomposeDys.size(), billNos}));
        writeLog(ResManager.loadKDString("预算分解", "ApproveBillListNew_33", "epm-eb-formplugin"),
            ResManager.loadResFormat("单据【%1】分解成功，生成 %2 张分解单，单号详情：%3", "ApproveBillListNew_34",
                "epm-eb-formplugin", approveBill.getBillNo(), bgDecomposeDys.size(), billNos));
    }

    /**
     * Only the step at index 0 is processed, and each of its rows yields one decomposition bill.
     * Each bill is built from the row's ordering and decomposition organisations and persons in
     * charge, and is linked to the scheme id, the approval bill and its apply scheme.
     */
    private List<DynamicObject> createBgDecomposeBillsNew(DynamicObject schemeDy,  ApproveBill appBill)
    {
        DecpStepManager stepManager = BgApplySplitUtil.getInstance().getStepDatasBySchemeObj(schemeDy);
        DecpStepData stepData = stepManager.getStepDataByIndex(0);
        List<DynamicObject> bgDecomposeDys = new ArrayList<>(16);
        DynamicObject bgApplyScheme = getBgAppSchemeId(appBill);
        // 处理第一步：生成分解的申请单。
        for(DecpRowData rowData : stepData.getRowDataList()){
            Long splitOrgId = rowData.getDecpOrgId();
            DynamicObject newBgDecomposeDy = BgApplySplitUtil.getInstance().createBgDecomposeBillNew(null, stepData.getNumber(), schemeDy.getLong("id"), rowData.getOrderOrgId(),splitOrgId,
                rowData.getChargePersonsId(), appBill, bgApplyScheme, true, "");
            bgDecomposeDys.add(newBgDecomposeDy);
        }
        return bgDecomposeDys;
    }

    /**
     * Despite the name, this returns the apply scheme object, which is passed whole into each new
     * decomposition bill.
     */
    private DynamicObject getBgAppSchemeId(ApproveBill appBill)
    {
        return BgApplyBillUtils.getInstance().getBgAppSchemeObj(appBill);
    }

    /**
     * 更新审批单据状态
     */
    private void updateBillStatus()
    {
        List<Integer> selectRows = new ArrayList<>(16);
        if (!checkSelectRows(selectRows))
        {
            return;
        }
        Set<Object> pkIds = selectRows.stream().map(e -> this.getModel().getValue("pkid", e)).collect(Collectors.toSet());
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "in", pkIds));

        approveBills.forEach(e -> e.setBillStatus(AppBillStatusEnum.SUBMITTED));
        if (approveBills.size() != 0)
        {
            ApproveBillUtil.getInstance().save(approveBills);
        }
    }

    /**
     * 作废
     */
    private void invalidBill()
    {
        List<Integer> selectRows = new ArrayList<>(16);
        if (!checkSelectRows(selectRows))
        {
            return;
        }
        Map<String, String> errInfos = new HashMap<>(16);
        Long modelId = getModelId();
        CentralAppBillService instance = CentralAppBillService.getInstance();
        List<String> pkIds = new ArrayList<>(16);
        Set<String> billNos = new HashSet<>(16);
        Set<String> errBillNos = new HashSet<>(16);

        Set<Long> billIds = new HashSet<>(16);
        selectRows.forEach(e ->
            {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, e);
                String billStatus = entryRowEntity.getString("billstatus");
                String billNo = entryRowEntity.getString("billno");
                if (AppBillStatusEnum.AUDITED.getNumber().equals(billStatus) || AppBillStatusEnum.CANCEL.getNumber().equals(billStatus))
                {
                    errBillNos.add(billNo);
                }
                else if (!isInHzBill(billNo, modelId, errInfos))
                {
                    String pkId = entryRowEntity.getString("pkid");
                    pkIds.add(pkId);
                    billNos.add(billNo);
                    billIds.add(ConvertUtils.toLong(pkId));
                }
            }

        );

        // The workflow processes are stopped before the transaction opens.
        instance.stopWorkFlowProcess(pkIds);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("billno", "in", billNos));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        // Collectors.toMap throws on a duplicate key, so this relies on bill numbers being unique
        // within the model.
        Map<String, ApproveBill> approveBillMap = approveBills.stream().collect(Collectors.toMap(ApproveBill::getBillNo, e -> e));

        try (OlapTXHandle txHandle = OlapTX.required("invalidBill"))
        {
            try
            {
                rollBackData(billNos, approveBillMap, modelId);
                Map<String, Set<String>> refBillNumMap = RejectBillService.getInstance().getBhNumbersBySpNumbers(billNos);
                Set<String> refBillNums = new HashSet<>(16);
                refBillNumMap.values().forEach(refBillNums::addAll);
                instance.deleteBillAndReferences(billIds, billNos, refBillNums, getModelId(), false);
                RejectBillService.getInstance().deleteRejectDataBySpNumbers(billNos, getModelId());
                ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, getModelId());
                // The bills stay but are marked CANCEL, and that status then blocks a second void
                // by the check above.
                approveBills.forEach(e -> e.setBillStatus(AppBillStatusEnum.CANCEL));
                ApproveBillUtil.getInstance().save(approveBills);
            }
            catch (Exception e)
            {
                txHandle.markRollback();
                log.error(e);
                throw e;
            }

        }
        Map<String, Set<String>> successInfo = new HashMap<>(16);
        if (billNos.size() != 0)
        {
            successInfo.put(ResManager.loadResFormat("已作废单据", "ApproveBillListNew_11", "epm-eb-formplugin", new Object[0]), billNos);
        }
        String errInfo = ResManager.loadKDString("不能作废已审核或者已作废的单据。", "ApproveBillListNew_12", "epm-eb-formplugin", new Object[0]);
        // errInfos now holds both kinds of rejection: status errors added here and collect-bill
        // references added by isInHzBill.
        errInfos.putAll(errBillNos.stream().collect(Collectors.toMap(e -> e, e -> errInfo)));
        String operateName = ResManager.loadKDString("作废", "ApproveBillListNew_13", "epm-eb-formplugin", new Object[0]);
        CentralAppBillService.getInstance().showOperationResult(operateName, successInfo, errInfos, getView(), getPluginName());

        // The failure part is added only when some bill was rejected for its status; it then names
        // every key in errInfos, including bills rejected for a collect-bill reference.
        StringBuilder desc = new StringBuilder();
        if (billNos.size() != 0)
        {
            desc.append(ResManager.loadResFormat("作废单据【%1】成功", "ApproveBillListNew_35", "epm-eb-formplugin",
                String.join("、", billNos)));
        }
        Set<String> errBills = new HashSet<>(errInfos.keySet());
        if (errBillNos.size() != 0)
        {
            if (desc.length() != 0)
            {
                desc.append(";");
            }
            desc.append(ResManager.loadResFormat("作废单据【%1】失败", "ApproveBillListNew_36", "epm-eb-formplugin", String.join("、", errBills)));
        }
        if (desc.length() != 0)
        {
            writeLog(operateName, desc.toString());
        }
    }

    private void deleteBill()
    {
    }

    /**
     * 查看流程图
     */
    private void viewChart()
    {
        List<Integer> selectRows = new ArrayList<>(16);
        if (!checkSelectSingleRow(selectRows))
        {
            return;
        }
        Integer index = selectRows.get(0);
        Object pkId = this.getModel().getValue("pkid", index);
        if (pkId == null)
        {
            throw new KDBizException(ResManager.loadKDString("获取主键失败，请检查。", "ApproveBillListNew_14", "epm-eb-formplugin", new Object[0]));
        }
        AbstractViewFlowchart chart = new AbstractViewFlowchart();
        chart.setBillId(pkId);
        chart.showFlowchart(this.getView());
    }

    /**
     * 调整记录
     */
    private void openAppAdjPage()
    {
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!checkSelectSingleRow(selectedRows))
        {
            return;
        }
        Integer rowIndex = selectedRows.get(0);
        String billNo = this.getModel().getValue("billno", rowIndex).toString();
        if (StringUtils.isEmpty(billNo))
        {
            this.getView().showTipNotification(ResManager.loadKDString("选择的记录的审批单据编号为空！", "ApproveBillListNew_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = CentralAppBillService.getInstance().getAdjustShowPage(billNo, 0L, null, 0L, AdjustShowTypeEnum.ApproveAdjust, ApplyBillType.APPLYAUDIT, 0L, getModelId());
        this.getView().showForm(formShowParameter);
        writeLog(ResManager.loadKDString("调整记录", "ApproveBillListNew_37", "epm-eb-formplugin"), ResManager.loadResFormat("查看单据【%1】的调整记录", "ApproveBillListNew_38", "epm-eb-formplugin", billNo));
    }

    /**
     * 审批
     */
    private void openApproverPage()
    {
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!checkSelectSingleRow(selectedRows))
        {
            return;
        }
        Object pkId = this.getModel().getValue("pkid", selectedRows.get(0));
        FormShowParameter approverPage = CentralAppBillService.getInstance().createApproverPage(pkId.toString());
        if (approverPage != null)
        {
            this.getView().showForm(approverPage);
        }
        else
        {
            this.getView().showTipNotification((ResManager.loadKDString("您不能审核该单据。", "ApproveBillListNew_16", "epm-eb-formplugin", new Object[0])));
        }
    }

    /**
     * 反审核
     */
    private void unAuditApproveBill()
    {
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!checkSelectRows(selectedRows))
        {
            return;
        }
        long model = getModelId();
        Set<String> billNos = new HashSet<>(16);
        Map<String, String> errMessages = new HashMap<>(16);
        // Filled by getAdminOrCollectBill and keyed by bill number, so rollBackData can find each
        // bill it rolls back.
        Map<String, ApproveBill> approveBills = new HashMap<>(selectedRows.size());
        List<Long> pkIds = new ArrayList<>(16);
        for (Integer selectedRow : selectedRows)
        {
            String billStatus = this.getModel().getValue("billstatus", selectedRow).toString();
            String billNo = this.getModel().getValue("billno", selectedRow).toString();
            if (!AppBillStatusEnum.AUDITED.getNumber().equals(billStatus))
            {
                errMessages.put(billNo, ResManager.loadKDString("只能反审核已审核的单据。", "ApproveBillListNew_17", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            Object primaryKeyValue = this.getModel().getValue("pkid", selectedRow);
            pkIds.add(IDUtils.toLong(primaryKeyValue));
        }
        Set<String> applyBillNos = getAdminOrCollectBill(pkIds, billNos, model, errMessages, approveBills);
        // 有可以反审核的数据时才处理。
        if (billNos.size() != 0 && applyBillNos.size() != 0)
        {
            // Ids are queried again by number within the model, and the workflow stop uses them as
            // strings.
            Set<Long> approveBillIds = getApproveBillIds(billNos, model);
            CentralAppBillService.getInstance().stopWorkFlowProcess(approveBillIds.stream().map(Objects::toString).collect(Collectors.toList()));
            try (OlapTXHandle tx = OlapTX.required("unAuditApproveBill"))
            {
                try
                {
                    rollBackData(billNos, approveBills, model);
                    // The empty set here stands where invalidBill passes the reject-related bill
                    // numbers; the final true flag differs from invalidBill's false.
                    CentralAppBillService.getInstance().deleteBillAndReferences(approveBillIds, billNos, new HashSet<>(16), model, true);
                    updateApplyBillStatus(applyBillNos, model);
                    RejectBillService.getInstance().deleteRejectDataBySpNumbers(billNos, model);
                    ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, model);
                }
                catch (Exception e)
                {
                    tx.markRollback();
                    String errMessage = ResManager.loadKDString("删除审批单据信息或者更新申报单状态失败。", "ApproveBillListNew_18", "epm-eb-formplugin", new Object[0]) + "\n";
                    errMessage += e.getMessage();
                    throw new KDBizException(errMessage);
                }
            }

        }

        Map<String, Set<String>> successInfos = new HashMap<>(16);
        if (billNos.size() != 0 || applyBillNos.size() != 0)
        {
            if (billNos.size() != 0)
            {
                successInfos.put(ResManager.loadKDString("已删除审批单据", "ApproveBillListNew_19", "epm-eb-formplugin", new Object[0]), billNos);
            }
            if (applyBillNos.size() != 0)
            {
                successInfos.put(ResManager.loadKDString("已更新申报单据状态", "ApproveBillListNew_20", "epm-eb-formplugin", new Object[0]), applyBillNos);
            }
        }
        String operateName = ResManager.loadKDString("反审核", "ApproveBillListNew_21", "epm-eb-formplugin", new Object[0]);
        CentralAppBillService.getInstance().showOperationResult(operateName, successInfos, errMessages, getView(), getPluginName());
        // The list is rebuilt after the result is shown, so deleted approval bills disappear from
        // the grid.
        refreshList();
        StringBuilder desc = new StringBuilder();
        if (billNos.size() != 0)
        {
            desc.append(ResManager.loadResFormat("反审核单据【%1】成功", "ApproveBillListNew_39", "epm-eb-formplugin", String.join("、", billNos)));
        }
        Set<String> errBillNos = new HashSet<>(errMessages.keySet());
        if (errBillNos.size() != 0)
        {
            if (desc.length() != 0)
            {
                desc.append(";");
            }
            desc.append(ResManager.loadResFormat("反审核单据【%1】失败", "ApproveBillListNew_40", "epm-eb-formplugin", String.join("、", errBillNos)));
        }
        if (desc.length() != 0)
        {
            writeLog(operateName, desc.toString());
        }
    }

    /**
     * Gets admin or collect bill.
     * 获取是本单据日常填报单据，或者是本单据汇总的审核单据。
     *
     * @param pkIds       the pk ids
     * @param billNos     the bill nos
     * @param model       the model
     * @param errMessage  the err message
     * @param approveBills the approve bills
     * @return the admin or collect bill
     */
    private Set<String> getAdminOrCollectBill(List<Long> pkIds, Set<String> billNos, long model, Map<String, String> errMessage, Map<String, ApproveBill> approveBills)
    {
        Set<String> applyOrCollects = new HashSet<>(16);
        List<ApproveBill> approveBill = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "in", pkIds));
        if (approveBill.size() == 0)
        {
            return applyOrCollects;
        }
        for (ApproveBill bill : approveBill)
        {
            String billNo = bill.getBillNo();
            if (isInHzBill(billNo, model, errMessage) || isInDecomposeBill(bill.getId(), billNo, model, errMessage))
            {
                continue;
            }
            List<ApproveBillEntry> approveBillEntries = bill.getApproveBillEntries();
            Set<String> bills = getAllBillNos(approveBillEntries, true);
            if (bills.size() == 0)
            {
                bills = getAllBillNos(approveBillEntries, false);
            }
            if (bills.size() == 0)
            {
                errMessage.put(billNo, ResManager.loadKDString("审批单据数据为空。", "ApproveBillListNew_22", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            applyOrCollects.addAll(bills);
            billNos.add(billNo);
            approveBills.put(billNo, bill);
        }
        return applyOrCollects;
    }

    /**
     * Is in decompose bill boolean.
     * 校验本单据是否已在预算分解单中被引用
     *
     * @param pkId       the pk id
     * @param billNo     the bill no
     * @param modelId    the model id
     * @param errMessage the err message
     * @return the boolean
     */
    private boolean isInDecomposeBill(Long pkId, String billNo, Long modelId, Map<String, String> errMessage)
    {
        QFilter qFilter = new QFilter("sourcebillid", "=", String.valueOf(pkId));
        qFilter.and("model", "=", modelId);
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_bgdecompose", "billnumber", new QFilter[]{qFilter});
        if (bills != null && bills.size() != 0)
        {
            List<String> billNumbers = bills.stream().map(e -> e.getString("billnumber")).collect(Collectors.toList());
            errMessage.put(billNo, ResManager.loadResFormat("当前单据已生成分解单[%1]。", "ApproveBillListNew_23", "epm-eb-formplugin", String.join(",", billNumbers)));
            return true;
        }
        return false;
    }

    /**
     * Is in hz bill boolean.
     * 校验本单据是否已在汇总单据中被引用
     *
     * @param billNo     the bill no
     * @param model      the model
     * @param errMessage the err message
     * @return the boolean
     */
    private boolean isInHzBill(String billNo, long model, Map<String, String> errMessage)
    {
        Map<Object, DynamicObject> applyBills = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", "auditpath, billnumber", new QFilter[]{new QFilter("billtype", "=", "collect"), new QFilter("model", "=", model)});
        if (applyBills == null || applyBills.size() == 0)
        {
            return false;
        }
        for (DynamicObject applyBill : applyBills.values())
        {
            String auditPath = applyBill.getString("auditpath");
            if (auditPath.contains(billNo))
            {
                errMessage.put(billNo, ResManager.loadResFormat("当前单据已被汇总单据%1引用。", "ApproveBillListNew_24", "epm-eb-formplugin", applyBill.getString("billnumber")));
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all bill nos.
     * 获取分录中的汇总单据编号或申报单据编号。
     *
     * @param approveBillEntries the approve bill entries
     * @param isSumBill          whether to take the sum bill number
     * @return the all bill nos
     */
    private Set<String> getAllBillNos(List<ApproveBillEntry> approveBillEntries, boolean isSumBill)
    {
        Set<String> billNos = new HashSet<>(16);
        if (approveBillEntries == null || approveBillEntries.size() == 0)
        {
            return billNos;
        }
        for (ApproveBillEntry approveBillEntry : approveBillEntries)
        {
            String billNo = approveBillEntry.getReportBillNo();
            if (isSumBill)
            {
                billNo = approveBillEntry.getSumBillNo();
            }
            if (StringUtils.isEmpty(billNo) || "0".equals(billNo))
            {
                continue;
            }
            billNos.add(billNo);
        }
        return billNos;
    }

    /**
     * Roll back data.
     *
     * @param billNos     the bill nos
     * @param approveBills the approve bills
     * @param modelId     the model id
     */
    private void rollBackData(Set<String> billNos, Map<String, ApproveBill> approveBills, Long modelId)
    {
        for (String billNum : billNos)
        {
            ApproveBill approveBill = approveBills.get(billNum);
            CentralAppShowInfo showInfo = CentralAppBillService.getInstance().createShowInfo(approveBill);
            Set<String> refBillNumbs = RejectBillService.getInstance().getBhNumbersBySpNumber(billNum);
            String billType = CentralAppBillService.getInstance().getAuditBillType(approveBill.getApproveBillEntries());
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, approveBill.getReportScheme(), approveBill.getYear(), approveBill.getVersion(), approveBill.getDatatype());
            ApplyBillPluginUitl.rollbackBillData(billNum, schemeAssignDimGroup, refBillNumbs, modelId, billType, showInfo);
        }
    }

    /**
     * Gets approve bill ids.
     *
     * @param billNos the bill nos
     * @param model   the model
     * @return the approve bill ids
     */
    private Set<Long> getApproveBillIds(Set<String> billNos, long model)
    {
        Set<Long> ids = new HashSet<>(billNos.size());
        QFilter qFilter = new QFilter("model", "=", model);
        QFilter qFilter1 = new QFilter("billno", "in", billNos);
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter1.and(qFilter));
        for (ApproveBill bill : approveBills)
        {
            ids.add(bill.getId());
        }
        return ids;
    }

    /**
     * Update apply bill status.
     *
     * @param billNos the bill nos
     * @param model   the model
     */
    private void updateApplyBillStatus(Set<String> billNos, long model)
    {
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("eb_bgapplybill",
            "billstatus",
            new QFilter[]{new QFilter("billnumber", "in", billNos), new QFilter("model", "=", model)});
        if (applyBills == null || applyBills.length == 0)
        {
            return;
        }
        for (DynamicObject applyBill : applyBills)
        {
            applyBill.set("billstatus", "A");
        }
        SaveServiceHelper.save(applyBills);
    }

    /**
     * 预算分解
     */
    private void showDecomposeForm()
    {
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!checkSelectSingleRow(selectedRows))
        {
            return;
        }

        Integer rowIndex = selectedRows.get(0);
        Object objId = this.getModel().getValue("pkid", rowIndex);
        String billNo = this.getModel().getValue("billno", rowIndex).toString();
        if (StringUtils.isEmpty(billNo))
        {
            this.getView().showTipNotification(ResManager.loadKDString("选择的审批单据编号为空！", "ApproveBillListNew_28", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ApproveBill approveBills = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", objId));
        if (approveBills == null)
        {
            this.getView().showTipNotification(ResManager.loadKDString("选择的审批单据内容为空！", "ApproveBillListNew_29", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The set of central entities from all entries becomes the release-organisation filter, so
        // only schemes released by one of these organisations are offered.
        Set<Long> orgIdSet = approveBills.getApproveBillEntries()
                                         .stream()
                                         .map(ApproveBillEntry::getCentralEntity)
                                         .collect(Collectors.toSet());
        Long modelId = approveBills.getModel();
        String splitedBillNumber = CentralAppBillService.getInstance().checkHasSplitBill(approveBills.getBillNo(), modelId);
        if (StringUtils.isNotEmpty(splitedBillNumber))
        {
            this.getView()
                .showTipNotification(ResManager.loadResFormat("不可分解当前单据：关联单据[%1]已产生分解单。",
                    "ApproveBillListNew_30",
                    "epm-eb-formplugin",
                    splitedBillNumber));
            return;
        }
        // Reads the bizrange column of the bill's report scheme row in eb_rptscheme; the scheme
        // list is then restricted to that control range.
        Long bizRangeCtrlId = (Long)CommonServiceHelper.getValueFromDB("eb_rptscheme", "bizrange", "id", new Object[]{approveBills.getReportScheme()});
        Map<String, String> selRowData = new HashMap<>(16);
        selRowData.put("billid", String.valueOf(objId));
        selRowData.put("billno", billNo);
        this.getPageCache().put(CACHE_SELECT_ROW, SerializationUtils.toJsonString(selRowData));
        showDecomposeScheme(modelId, bizRangeCtrlId, orgIdSet);
    }

    /**
     * 显示预算分解方案
     *
     * @param modelId       the model id
     * @param bizRangeCtrlId the biz range ctrl id
     * @param orgIdSet      the org id set
     */
    private void showDecomposeScheme(Long modelId, Long bizRangeCtrlId, Set<Long> orgIdSet)
    {
        ListShowParameter para = ShowFormHelper.createShowListForm("eb_decomposescheme", false);
        para.setCloseCallBack(new CloseCallBack(this, "eb_decomposescheme"));
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("ishide", "=", '0'));
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("releaseorg.id", "in", orgIdSet));
        filters.add(new QFilter("bizctrlrange.id", "=", bizRangeCtrlId));

        para.setListFilterParameter(new ListFilterParameter(filters, null));
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_listf7");
        this.getView().showForm(para);
    }

    /**
     * Only a Cancel result stops here; any other result runs the action named by the callback id
     * set in itemClick.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Cancel == result)
        {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("unaudit".equals(callBackId))
        {
            unAuditApproveBill();
        }
        else if ("invalid".equals(callBackId))
        {
            invalidBill();
        }
    }
}
