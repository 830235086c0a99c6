/*
 * Manages central approval bills: creating or extending them when apply or collect bills are
 * reported, tracing the approval chains that link approval bills to collect bills, and revoking,
 * deleting and displaying them. The reporting path runs centralAppBillCreateOrAdd, then
 * getAllApproveBills, filterByNode (workflow state), getPlansInApproveBill and filterByPlan (plan
 * matching), and ends in either createNewApproveBill (save then submit in one transaction) or
 * addToApproveBill. Chains are built from approval bill entries whose sum bill numbers point at
 * collect bills, and from the JSON chain stored in each collect bill's auditpath field. Report
 * bill "0" and entity 0 are placeholders written for templates without bills or entities, and
 * readers skip "0". The class keeps no instance state, only a static logger.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.RevokeReportBillTipEnum;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class CentralAppBillService {

    /**
     * Returns a fresh instance on every call; since the class holds no per-instance fields, any
     * instance behaves the same.
     */
    public static CentralAppBillService getInstance() {
        return new CentralAppBillService();
    }

    private static final Log log = LogFactory.getLog(CentralAppBillService.class);

    /**
     * 校验并生成/添加到审批单
     */
    public String centralAppBillCreateOrAdd(String billNo, String billType, Pair<Long, Pair<String, String>> reportPlan, Map<Long, Map<String, Set<Long>>> entities,
                                            Map<String, Long> pageDimInfos, Long centralOrg, Long reportEntity, Long modelId) {

        String centralAppBillId = null;

        //申报流程且为创建场景，billno传空
        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            // For apply bills the incoming number is dropped, so new entries carry no sum bill
            // number and getBillName picks the report-approval suffix; getCurApproveBill later
            // derives the number from the entities map instead.
            billNo = null;
        }

        //获取当前环境下待审批的审批单据
        List<ApproveBill> allApproveBills = getAllApproveBills(modelId, pageDimInfos);
        log.info("CentralAppBillService.centralAppBillCreateOrAdd.getAllApproveBills -----> " + allApproveBills.toString());

        // When no submitted bill shares the page's model, year, version and data type, there is
        // nothing to match against and a new bill is created and submitted straight away.
        if (allApproveBills.size() == 0) {
            createNewApproveBill(billNo, entities, pageDimInfos, centralOrg, modelId, reportPlan, reportEntity);
            return null;
        }

        //查找匹配到的审批单据
        centralAppBillId = getCentralAppBill(entities, allApproveBills, centralOrg, modelId);

        log.info("CentralAppBillService.centralAppBillCreateOrAdd.getCentralAppBill(CentralAppBill) -----> " + centralAppBillId);

        // No waiting bill accepts these entities. Before creating a new one, non-cancelled bills
        // that already reference this report or collect bill are looked up; if any exist, the
        // caller gets their numbers in an error instead of a second bill.
        if (centralAppBillId == null) {

            List<String> approveBills = getCurApproveBill(entities, billType, billNo);

            if (approveBills.size() == 0) {
                //未匹配到审批单
                createNewApproveBill(billNo, entities, pageDimInfos, centralOrg, modelId, reportPlan, reportEntity);
                return null;
            }

            throw new KDBizException(ResManager.loadResFormat("已生成/扩充审批单据：%1", "CentralAppBillService_18",
                    "epm-eb-business", String.join(", ", approveBills)));
        }

        // A matching waiting bill was found, so the entries are appended to it. Every return in
        // this method gives null; outcomes are signalled only through exceptions.
        addToApproveBill(centralAppBillId, billNo, entities, centralOrg);

        return null;
    }

    /**
     * Finds numbers of non-cancelled approval bills that already reference the given bill. For
     * apply bills the number is the first report-bill key of the first template the iterator
     * yields, e.g. {5L: {"RB01": {...}}} gives "RB01"; only that one key is checked. When no
     * number can be derived the lookup is skipped and an empty list is returned.
     */
    private List<String> getCurApproveBill(Map<Long, Map<String, Set<Long>>> entities, String billType, String billNo) {
        List<String> approveBillNums = new ArrayList<>(16);
        List<ApproveBill> approveBills = null;

        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNo = "";

            Set<Map.Entry<Long, Map<String, Set<Long>>>> entries = entities.entrySet();

            if (entries.size() != 0) {

                Map<String, Set<Long>> value = entries.iterator().next().getValue();

                if (value != null && value.size() != 0) {
                    billNo = value.entrySet().iterator().next().getKey();
                }

            }

        }

        // An empty number means nothing to look up, so approveBills stays null and the empty list
        // is returned below.
        if (StringUtils.isNotEmpty(billNo)) {
            approveBills = getCenAppBillByRptOrColBill(billNo, billType);
        }

        if (approveBills == null || approveBills.size() == 0) {
            return approveBillNums;
        }

        for (ApproveBill approveBill : approveBills) {
            approveBillNums.add(approveBill.getBillNo());
        }

        return approveBillNums;
    }

    /**
     * Builds a new approval bill in storage status and saves and submits it. The number is the
     * plan number plus a code-rule number, checked for uniqueness within the model before anything
     * is written; a clash aborts with an error asking the user to resubmit, and nothing is saved.
     */
    private void createNewApproveBill(String billNo, Map<Long, Map<String, Set<Long>>> entities, Map<String, Long> pageDimInfos, Long centralOrg,
                                      Long modelId, Pair<Long, Pair<String, String>> reportPlan, Long reportEntity) {

        Long id = GlobalIdUtil.genGlobalLongId();
        // reportPlan's p2.p1 becomes the number prefix and p2.p2 the name prefix, while p1 is
        // stored as the report scheme further down.
        String curBillNo = getBillNo(reportPlan.p2.p1);
        String name = getBillName(reportPlan.p2.p2, billNo);

        ApproveBill approveBill = new ApproveBill(id, name, curBillNo);
        Long usrId = getUserId();
        Date date = TimeServiceHelper.now();

        approveBill.setModel(modelId);

        //检查编码是否重复
        QFilter qFilter = new QFilter("billno", QCP.equals, curBillNo);
        qFilter.and("model", QCP.equals, modelId);
        if (NumberCheckUtils.checkNumberExist("eb_centralappbill", new QFilter[]{qFilter}, null)) {
            throw new KDBizException(ResManager.loadResFormat("自动生成的审批单%1，编码已存在，请重新提交。",
                    "CentralAppBillService_21", "epm-eb-business", curBillNo));
        }

        // Year, version and data type come from the page dimension map keyed by system dimension
        // number; a missing key leaves that field null.
        approveBill.setYear(pageDimInfos.get(SysDimensionEnum.Year.getNumber()));
        approveBill.setVersion(pageDimInfos.get(SysDimensionEnum.Version.getNumber()));
        approveBill.setDatatype(pageDimInfos.get(SysDimensionEnum.DataType.getNumber()));
        approveBill.setReportScheme(reportPlan.p1);
        approveBill.setReportEntity(reportEntity);
        approveBill.setBillStatus(AppBillStatusEnum.STORAGE);
        approveBill.setCreator(usrId);
        approveBill.setCreateDate(date);
        approveBill.setModifier(usrId);
        approveBill.setModifyDate(date);

        List<ApproveBillEntry> entries = new ArrayList<>(16);

        // One entry is written per template, report bill and entity. Empty levels get placeholders
        // so each template still yields a row: a template with no bills gets report bill "0", a
        // bill with no entities gets entity 0. Example: {7L: {}} gives one row with template 7,
        // report bill "0", entity 0. The placeholders are put into the caller's own map and sets.
        for (Map.Entry<Long, Map<String, Set<Long>>> info : entities.entrySet()) {
            // templateId 预处理模板
            Long template = info.getKey();
            Map<String, Set<Long>> value = info.getValue();

            if (value.size() == 0) {
                value.put("0", new HashSet<>(16));
            }

            for (Map.Entry<String, Set<Long>> entity : value.entrySet()) {
                String reportBill = entity.getKey();
                Set<Long> entityIds = entity.getValue();

                if (entityIds.size() == 0) {
                    entityIds.add(0L);
                }

                for (Long entityId : entityIds) {
                    ApproveBillEntry row = new ApproveBillEntry();
                    row.setReportBillNo(reportBill);
                    row.setSumBillNo(billNo);
                    row.setReportType("0");
                    row.setTemplate(template);
                    row.setEntity(entityId);
                    row.setCentralEntity(centralOrg);
                    row.setReporter(usrId);
                    row.setReportDate(date);
                    entries.add(row);
                }

            }

        }

        approveBill.setApproveBillEntries(entries);


        //开启事务
        try (TXHandle tx = TX.required("autoCreateApproveBill")) {
            try {
                //保存
                ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
                log.info("CentralAppBillService.createNewApproveBill -----> " + approveBill.toString());
                //提交
                submitApproveBill(id);

            } catch (Exception e) {
                //回滚
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Runs the platform submit operation on the saved bill, passing currbizappid "bgmd" as an
     * operation variable. A failed result becomes an exception, which makes the caller's
     * transaction roll back.
     */
    private void submitApproveBill(Long id) {

        OperateOption op = OperateOption.create();
        //添加自定义参数，来源于bg模块
        op.setVariableValue("currbizappid", "bgmd");

        OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                "eb_centralappbill", new Object[]{id}, op);

        if (operationResult.isSuccess()) {
            log.info("CentralAppBillService.submitApproveBill: successful");
            return;
        }

        //失败
        throw new KDBizException(ResManager.loadKDString("提交审批单失败。",
                "CentralAppBillService_6", "epm-eb-business"));
    }

    /**
     * Appends entries for the given templates, report bills and entities to an existing approval
     * bill, using the same placeholder rules as createNewApproveBill. It refuses up front when
     * checkSame reports that the bill already holds one of these report bills.
     */
    public void addToApproveBill(String centralAppBillId, String billNo, Map<Long, Map<String, Set<Long>>> entries, Long centralOrg) {

        //判断是否一致
        if (checkSame(centralAppBillId, entries)) {
            throw new KDBizException(ResManager.loadKDString("审批单据扩充失败，审批单据中已存在该申报单据。",
                    "CentralAppBillService_1", "epm-eb-business"));
        }

        Long usrId = getUserId();
        Date date = TimeServiceHelper.now();

        //根据id查询
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        // The bill is loaded by id; the modifier and date set on it reach the database only if
        // save runs below.
        ApproveBill approveBill = instance.getApproveBill(new QFilter("id", QCP.equals, IDUtils.toLong(centralAppBillId)));

        approveBill.setModifier(usrId);
        approveBill.setModifyDate(date);

        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();

        // The entry count before appending lets the transaction block tell whether anything was
        // added.
        int preSize = approveBillEntries.size();

        for (Map.Entry<Long, Map<String, Set<Long>>> info : entries.entrySet()) {

            Long template = info.getKey();
            Map<String, Set<Long>> value = info.getValue();

            if (value.size() == 0) {
                value.put("0", new HashSet<>(16));
            }

            for (Map.Entry<String, Set<Long>> entry : value.entrySet()) {
                String reportBill = entry.getKey();
                Set<Long> entitySet = entry.getValue();

                if (entitySet.size() == 0) {
                    entitySet.add(0L);
                }

                for (Long entityId : entitySet) {
                    ApproveBillEntry approveBillEntry = new ApproveBillEntry();

                    approveBillEntry.setReportBillNo(reportBill);
                    approveBillEntry.setSumBillNo(billNo);
                    approveBillEntry.setReportType("0");
                    approveBillEntry.setTemplate(template);
                    approveBillEntry.setEntity(entityId);
                    approveBillEntry.setCentralEntity(centralOrg);
                    approveBillEntry.setReporter(usrId);
                    approveBillEntry.setReportDate(date);
                    approveBillEntries.add(approveBillEntry);

                }

            }

        }

        approveBill.setApproveBillEntries(approveBillEntries);

        try (TXHandle tx = TX.required("autoAddApproveBill")) {
            try {

                // Added entries are saved. With no added entries the call fails unless adjustment
                // records exist for this bill number, in which case nothing is saved. Because
                // placeholders give every template at least one row, the count only stays the same
                // when the entities map is empty.
                if (approveBillEntries.size() != preSize) {
                    //保存
                    instance.save(Collections.singletonList(approveBill));
                } else if (!QueryServiceHelper.exists("eb_centralappadjrecord", new QFilter[]{
                        new QFilter("approvebillno", QCP.equals, approveBill.getBillNo())
                })) {
                    //长度相同，且无调整数据
                    throw new KDBizException(ResManager.loadKDString("不能扩充空的单据。",
                            "CentralAppBillService_17", "epm-eb-business"));
                }

                log.info("CentralAppBillService.addToApproveBill -----> " + approveBill.toString());

            } catch (Exception e) {
                //回滚
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * 检查是否包含相同的申报单据
     */
    private Boolean checkSame(String centralAppBillId, Map<Long, Map<String, Set<Long>>> map) {

        // Collects every report bill number under every template, then reads the bill's entry rows
        // straight from t_eb_centralappbillentry and answers true at the first non-placeholder
        // number the two share.
        Set<String> billNo = new HashSet<>(16);
        map.values().forEach(e -> billNo.addAll(e.keySet()));

        log.info("CentralAppBillService.checkSame -----> " + billNo.toString());

        String sql = "select fseq, freportbillno from t_eb_centralappbillentry where fid = ?";
        DataSet dataSet = DB.queryDataSet("queryApproveBillInfo", DBRoute.of("epm"), sql,
                new Object[]{IDUtils.toLong(centralAppBillId)});

        if (dataSet == null || dataSet.isEmpty()) {
            return true;
        }

        Row row = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            String reportBillNo = row.getString("freportbillno");
            if (!"0".equals(reportBillNo) && billNo.contains(reportBillNo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name is the plan name, a hyphen and a localized suffix: the report-approval suffix when
     * billNo is empty, the summary-approval suffix otherwise. Example: plan "Budget" with billNo
     * "C01" gives "Budget-" plus the summary suffix.
     */
    private String getBillName(String planName, String billNo) {
        String billName = ResManager.loadKDString("申报审批单", "CentralAppBillService_10",
                "epm-eb-business");

        if (StringUtils.isNotEmpty(billNo)) {
            billName = ResManager.loadKDString("汇总审批单", "CentralAppBillService_11", "epm-eb-business");
        }

        return planName + "-" + billName;
    }

    /**
     * Prefixes the number produced by the eb_centralappbill code rule, applied to a blank new
     * object, with the plan number, e.g. "PLAN01" and rule output "0005" give "PLAN01-0005".
     * createNewApproveBill checks the result for duplicates.
     */
    private String getBillNo(String planNumber) {
        return planNumber + "-" + CodeRuleUtil
                .getCodeRuleNumber("eb_centralappbill", BusinessDataServiceHelper.newDynamicObject("eb_centralappbill"));
    }

    /**
     * 获取可以匹配的上一级审批方案单据ID
     */
    private String getCentralAppBill(Map<Long, Map<String, Set<Long>>> entities, List<ApproveBill> allApproveBills, Long centralOrg, Long modelId) {

        //根据节点过滤
        List<ApproveBill> centralAppBills = filterByNode(allApproveBills);
        log.info("CentralAppBillService.getCentralAppBill.filterByNode: " + centralAppBills);

        // Only bills whose workflow is at a node accepted by checkEnableAdd can take new entries;
        // with none, the caller creates a new bill.
        if (centralAppBills.size() == 0) {
            return null;
        }

        //获取节点审批方案<审批单据, 等待审批方案>
        Map<String, Set<String>> planMap = getPlansInApproveBill(centralAppBills);

        // getPlansInApproveBill also removes, from centralAppBills itself, bills with no waiting
        // plan, so the list passed on holds only bills that are keys in planMap.
        if (planMap.size() == 0) {
            return null;
        }

        log.info("CentralAppBillService.getCentralAppBill.filterByNode: " + planMap.toString());

        return filterByPlan(centralAppBills, entities, planMap, centralOrg, modelId);
    }

    /**
     * 比较方案表信息
     */
    private String filterByPlan(List<ApproveBill> centralAppBills, Map<Long, Map<String, Set<Long>>> entity, Map<String, Set<String>> planMap,
                                Long centralOrg, Long modelId) {
        // Tries candidate bills in turn. A bill is skipped when its own templates and
        // organisations already cover one of its waiting plans; otherwise the waiting plans are
        // checked against the reporting org and templates, and the planMap key (a bill id) of the
        // first plan that passes is returned, or null.
        for (ApproveBill centralAppBill : centralAppBills) {

            //获取待上报的模板与实体<Mine,Lower>
            Set<Long> template = new HashSet<>(16);
            Set<Long> entities = new HashSet<>(16);
            // Fills the two sets with this bill's non-zero templates and, per entry, its central
            // entity or, when that is 0, its entity.
            getFilterFieldInfo(centralAppBill, template, entities);

            Set<String> plan = planMap.get(String.valueOf(centralAppBill.getId()));

            //过滤自身审批方案
            List<ApprovePlan> approvePlans = ApprovePlanUtil.getInstance().getApprovePlansByNumber(plan, modelId);
            // Waiting plans whose templates and organisations are all already present on this
            // bill; if there are any, the bill is passed over for the next candidate.
            List<ApprovePlan> planDyna = getPlanByCenApproveBill(template, entities, approvePlans);

            if (planDyna.size() != 0) {
                continue;
            }

            //所有节点审批方案,mine不包含
            approvePlans.removeAll(planDyna);
            log.info("filterPlans: " + approvePlans.toString());

            //审批方案信息<num, <template, entity>>
            Map<String, Map<String, Collection<Long>>> planInfos = getPlanInfoByNum(approvePlans);
            log.info("filterPlanInfos: " + planInfos.toString());

            // An empty detail map ends the whole search with null rather than moving on to the
            // next bill.
            if (planInfos.size() == 0) {
                return null;
            }

            // The waiting plans of every candidate bill are examined here, and the key of the
            // entry whose plan passes is returned as the bill id.
            for (Map.Entry<String, Set<String>> entry : planMap.entrySet()) {

                Set<String> nums = entry.getValue();

                //只获取当前审批申报单据的审批方案
                for (String number : nums) {

                    //未获取到审批方案，跳过
                    Map<String, Collection<Long>> planDetails = planInfos.get(number);
                    if (planDetails == null || planDetails.size() == 0) {
                        continue;
                    }

                    //判断机构
                    Collection<Long> centralEntities = planDetails.get("centralOrg");
                    log.info("filterPlanInfos: " + planDetails.toString());
                    // A plan is rejected when it has an organisation set and the reporting central
                    // org is null, 0 or outside it. getAppOrgArea always returns a set, so this
                    // check applies to every plan built by getPlanInfoByNum, even when the set is
                    // empty.
                    if (centralEntities != null && (centralOrg == null || centralOrg == 0L || !centralEntities.contains(centralOrg))) {
                        continue;
                    }

                    //包含关系判断
                    boolean flag = contains(planDetails.get("preTemplate"), entity.keySet());
                    // The plan also needs at least one of its templates among the incoming
                    // template ids.
                    if (!flag) {
                        continue;
                    }

                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * True when the two collections share at least one element: removing set2 from a copy of set1
     * makes it smaller. Example: {1,2} and {2,3} leave {1}, size 1 < 2, so true; {1} and {3} give
     * false; an empty set1 always gives false.
     */
    private Boolean contains(Collection<Long> set1, Collection<Long> set2) {
        Set<Long> set_tmp = new HashSet<>(set1);
        set_tmp.removeAll(set2);
        if (set_tmp.size() < set1.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取<审批方案编码, <模板，实体>>
     */
    public Map<String, Map<String, Collection<Long>>> getPlanInfoByNum(List<ApprovePlan> plans) {
        // The keys "preTemplate" and "centralOrg" are the ones filterByPlan reads; a later plan
        // with the same number replaces an earlier one.
        Map<String, Map<String, Collection<Long>>> planInfos = new HashMap<>(16);
        for (ApprovePlan plan : plans) {
            //模板与实体
            Map<String, Collection<Long>> planDetail = new HashMap<>(16);
            planDetail.put("preTemplate", plan.getTemplates());
            planDetail.put("centralOrg", getAppOrgArea(plan));

            planInfos.put(plan.getNumber(), planDetail);
        }

        return planInfos;
    }

    /**
     * Maps each bill's id, as a string, to its waiting plan numbers, and removes in place from the
     * passed list each bill whose waiting set is empty. A null or empty list returns an empty map.
     */
    public Map<String, Set<String>> getPlansInApproveBill(List<ApproveBill> centralAppBills) {
        //返回<审批单据ID, 待审批方案>
        Map<String, Set<String>> planInfo = new HashMap<>(16);

        List<ApproveBill> removeBills = new ArrayList<>(16);

        if (centralAppBills == null || centralAppBills.size() == 0) {
            return planInfo;
        }

        //获取该单据的审批方案
        for (ApproveBill entry : centralAppBills) {

            Set<String> centralWaitPlan = entry.getCentralWaitPlan();

            if (centralWaitPlan.size() == 0) {
                removeBills.add(entry);
                continue;
            }

            planInfo.put(String.valueOf(entry.getId()), centralWaitPlan);
        }

        centralAppBills.removeAll(removeBills);

        return planInfo;
    }

    /**
     * 过滤审批单据节点
     */
    private List<ApproveBill> filterByNode(List<ApproveBill> allApproveBills) {

        List<ApproveBill> centralAppBills = new ArrayList<>(10);

        Map<String, ApproveBill> allApproveBillMap = new HashMap<>(16);
        allApproveBills.forEach(e -> {
            ApproveBill bill = allApproveBillMap.put(String.valueOf(e.getId()), e);
        });

        // Bill ids are used as workflow business keys; a bill is added once when any of its
        // process statuses allows adding. The result follows the order of the status map, not the
        // input list.
        Set<String> pkIds = allApproveBillMap.keySet();
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(pkIds.toArray(new String[0]));

        log.info("filterByNode -------> " + SerializationUtils.toJsonString(allPro));
        for (Map.Entry<String, List<BizProcessStatus>> pro : allPro.entrySet()) {

            List<BizProcessStatus> value = pro.getValue();

            for (BizProcessStatus status : value) {
                if (checkEnableAdd(status)) {
                    centralAppBills.add(allApproveBillMap.get(pro.getKey()));
                    break;
                }
            }

        }

        return centralAppBills;
    }

    /**
     * Adding is allowed when the process status is "1" and the current node name contains the
     * localized text under key CentralAppBillService_0, so node names in the workflow design
     * decide eligibility.
     */
    private Boolean checkEnableAdd(BizProcessStatus status) {
        return "1".equals(status.getProcessStatus()) && status.getCurrentNodeName()
                .contains(ResManager.loadKDString("等待", "CentralAppBillService_0",
                        "epm-eb-business"));
    }

    /**
     * 获取可匹配的申报审批单据
     */
    public List<ApproveBill> getAllApproveBills(Long modelId, Map<String, Long> pageDimInfos) {

        // Candidates are submitted bills of the same model, version, data type and year as the
        // page; a dimension missing from pageDimInfos becomes a condition on null.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("billstatus", QCP.equals, AppBillStatusEnum.SUBMITTED.getNumber());
        qFilter.and("version.id", QCP.equals, pageDimInfos.get(SysDimensionEnum.Version.getNumber()));
        qFilter.and("datatype.id", QCP.equals, pageDimInfos.get(SysDimensionEnum.DataType.getNumber()));
        qFilter.and("year.id", QCP.equals, pageDimInfos.get(SysDimensionEnum.Year.getNumber()));

        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    /**
     * Gathers what the apply bill form shows for an entity: detail entities below it, report bills
     * already on approval bills, the approval chain, templates, and bills linked to this bill
     * through chains. reportBills and juniorEntity are filled as side outputs of
     * getCentralAppBillInfoByEntity.
     */
    public CentralAppShowInfo getCenAppInfosByEntity(DynamicObject billObj, Long entityId, List<Long> templates, Long modelId, Long bizModel,
                                                     Boolean isApprovePassed, Set<Long> appBillIds, Long schemeId, boolean isNeedChain) {

        CentralAppShowInfo showInfo = new CentralAppShowInfo();

        String billNumber = billObj.getString("billnumber");

        //表体单据编号
        Set<String> reportBills = new HashSet<>(16);
        //下级实体
        Set<Long> juniorEntity = new HashSet<>(16);

        //获取<审批单据编码,关联汇总单据编码>
        Map<String, Set<String>> centralAppBills = getCentralAppBillInfoByEntity(entityId, templates, reportBills, juniorEntity,
                bizModel, modelId, isApprovePassed, appBillIds, schemeId);

        log.info("CollectBill.getBillNosFromApproveBill: " + centralAppBills.keySet().toString());

        CentralAppChain chain = null;

        // isNeedChain rebuilds the chain from the current approval bills; otherwise the chain
        // already saved on the bill object is reused.
        if (isNeedChain) {
            chain = getCentralAppChainByBills(centralAppBills, modelId);
        } else {
            //针对已生成审批单过审批流时，仅需要获取单据上保存的链路即可
            chain = BgApplyBillUtils.getInstance().getChainFromCollectBill(billObj);
        }

        showInfo.setEntitySet(juniorEntity);
        showInfo.setReportBillNos(reportBills);
        showInfo.setCentralAppChain(chain);

        //处理历史调整记录
        Set<String> refedBillNums;
        // Without a bill number there is nothing to trace, so the linked set is empty.
        if (StringUtils.isNotEmpty(billNumber)) {
            refedBillNums = getRefedBillNums(billNumber, modelId);
        } else {
            refedBillNums = new HashSet<>(16);
        }

        showInfo.setTemplates(new HashSet<>(templates));
        showInfo.setRefedBillNos(refedBillNums);

        return showInfo;
    }

    /**
     * Chain-only variant for one template: it passes null for the side-output sets, bizModel 0 so
     * the model's default entity hierarchy is used, and isApprovePassed true so only bills in
     * status "D" count. Returns null when no bill is found.
     */
    public CentralAppChain getCenAppInfosByEntity(Long entityId, Long template, Long modelId, Set<Long> appBillIds, Long schemeId) {

        Map<String, Set<String>> centralAppBills = getCentralAppBillInfoByEntity(entityId, new ArrayList<>(Collections.singletonList(template)),
                null, null, 0L, modelId, true, appBillIds, schemeId);

        if (centralAppBills.size() == 0) {
            return null;
        }

        return getCentralAppChainByBills(centralAppBills, modelId);
    }

    /**
     * 获取可审批被上报单据和汇总单据
     */
    private Map<String, Set<String>> getCentralAppBillInfoByEntity(Long entityId, List<Long> templates, Set<String> reportBills, Set<Long> juniorEntity, Long bizModel,
                                                                   Long modelId, Boolean isApprovePassed, Set<Long> appBillIds, Long schemeId) {

        // Maps approval bill number to the sum bill numbers of its entries; a bill whose entries
        // name no sum bill maps to an empty set, while a bill with no entries is left out.
        Map<String, Set<String>> centralAppBills = new HashMap<>(16);

        //获取下级实体
        if (juniorEntity != null) {
            // Side output: the ids in the ALL_DETAIL_INCLUDE range of entityId.
            juniorEntity.addAll(getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex()));
        }

        List<ApproveBill> billInfos = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, isApprovePassed, appBillIds, schemeId);

        if (billInfos.size() == 0) {
            return centralAppBills;
        }

        for (ApproveBill billInfo : billInfos) {
            String appBillNo = billInfo.getBillNo();
            // The lookup below can return a bill once per query, so a bill number already handled
            // is skipped.
            if (centralAppBills.containsKey(appBillNo)) {
                continue;
            }
            Set<String> sumBillNo = new HashSet<>(16);

            List<ApproveBillEntry> approveBillEntries = billInfo.getApproveBillEntries();

            if (approveBillEntries == null || approveBillEntries.size() == 0) {
                continue;
            }

            for (ApproveBillEntry cenAppReport : approveBillEntries) {
                //创建勾选上级实体单据
                if (reportBills != null) {
                    String reportBillNo = cenAppReport.getReportBillNo();
                    // Placeholder report bill "0" is never reported as an existing report bill.
                    if (!"0".equals(reportBillNo)) {
                        reportBills.add(reportBillNo);
                    }
                }

                String sumBill = cenAppReport.getSumBillNo();
                if (StringUtils.isNotEmpty(sumBill)) {
                    sumBillNo.add(sumBill);
                }

                centralAppBills.put(appBillNo, sumBillNo);
            }

        }

        return centralAppBills;
    }


    /**
     * Runs two queries sharing the template, model, status, id and scheme conditions: one for
     * bills whose central entity is entityId or a non-detail entity under it, one for bills whose
     * entity is a detail entity under it with central entity 0. Results are concatenated, so a
     * bill matching both appears twice.
     */
    private List<ApproveBill> getApproveBillsByChildEntity(Long entityId, List<Long> templates, Long bizModel, Long modelId,
                                                           boolean isApprovePassed, Set<Long> appBillIds, Long schemeId) {
        List<ApproveBill> bills = new ArrayList<>(16);

        //所有节点实体编码，包含当前节点
        Set<Long> noLeafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_NOTDETAIL.getIndex());
        Set<Long> leafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        noLeafEntities.add(entityId);

        //根据实体过滤出单据id
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        QFilter qFilter = new QFilter("centralapprptentity.template", QCP.in, templates);
        qFilter.and("model", "=", modelId);
        // Status "F" is always excluded; with isApprovePassed the status must also equal "D".
        qFilter.and("billstatus", "!=", "F");

        if (isApprovePassed) {
            //扩充单据
            qFilter.and("billstatus", QCP.equals, "D");
        }

        // A null or empty id set and a null or 0 scheme add no condition.
        if (appBillIds != null && appBillIds.size() > 0) {
            qFilter.and("id", QCP.in, appBillIds);
        }

        if (schemeId != null && schemeId != 0L) {
            qFilter.and("reportscheme", "=", schemeId);
        }


        QFilter qFilter1 = new QFilter("centralapprptentity.centralentity", QCP.in, noLeafEntities);
        QFilter qFilter2 = new QFilter("centralapprptentity.entity", QCP.in, leafEntities);
        qFilter2.and(new QFilter("centralapprptentity.centralentity", QCP.equals, 0));

        bills.addAll(instance.getApproveBills(qFilter1.and(qFilter)));
        log.info("CollectBill.filterQFilter1: " + qFilter1.toString());
        bills.addAll(instance.getApproveBills(qFilter2.and(qFilter)));
        log.info("CollectBill.filterQFilter2: " + qFilter2.toString());

        return bills;
    }

    /**
     * Returns ids of entity members in the given range around entity, using the business model's
     * view of the entity dimension when bizModel is non-zero and the model's base hierarchy
     * otherwise. An unknown member, a missing view or no members all give an empty set.
     */
    public Set<Long> getEntities(Long entity, Long bizModel, Long model, int range) {

        Set<Long> entities = new HashSet<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Member member = modelCacheHelper.getMember(dimNumber, entity);
        if (member == null) {
            return entities;
        }

        List<Member> members = new ArrayList<>(16);

        if (bizModel != 0L) {
            Long viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, model, true);
            if (viewId == null) {
                return entities;
            }

            members.addAll(modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range));
        } else {
            members.addAll(modelCacheHelper.getMember(dimNumber, member.getNumber(), range));
        }

        if (members.size() == 0) {
            return entities;
        }

        return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * Builds a chain whose heads are the given approval bills, links each to its sum bills, then
     * grafts each sum bill's stored chain below it. Example: AB2 with sum bill S1, where S1's
     * stored chain has heads {AB1} and AB1 to {S0}, gives heads {AB2} and relations AB2 to {S1},
     * S1 to {AB1}, AB1 to {S0}.
     */
    private CentralAppChain getCentralAppChainByBills(Map<String, Set<String>> centralAppBills, Long modelId) {

        CentralAppChain chain = new CentralAppChain();
        Set<String> elements = new HashSet<>(16);
        Set<String> sumBills = new HashSet<>(16);
        Map<String, Set<String>> elementRelation = new HashMap<>(16);

        for (Map.Entry<String, Set<String>> centralAppBill : centralAppBills.entrySet()) {
            Set<String> sumBills_tmp = centralAppBill.getValue();

            elements.add(centralAppBill.getKey());

            // A bill without sum bills stays a head with no outgoing link.
            if (sumBills_tmp == null || sumBills_tmp.size() == 0) {
                continue;
            }

            elementRelation.put(centralAppBill.getKey(), sumBills_tmp);
            sumBills.addAll(sumBills_tmp);
        }

        Map<String, CentralAppChain> sumBillChains = getCentralAppChainInSumBills(sumBills, modelId);

        if (sumBillChains == null || sumBillChains.size() == 0) {
            chain.setHeadElements(elements);
            chain.setElementRelation(elementRelation);
            return chain;
        }

        // A sum bill's chain relations are merged first, then the sum bill is linked to that
        // chain's heads; for a key already present the later put wins.
        sumBillChains.forEach((key, value) -> {
            elementRelation.putAll(value.getElementRelation());
            elementRelation.put(key, value.getHeadElements());
        });

        chain.setHeadElements(elements);
        chain.setElementRelation(elementRelation);

        return chain;
    }

    /**
     * Reads the chain JSON from auditpath of apply bills with the given numbers in the model,
     * keyed by bill number. Bills with an empty auditpath are left out, and null, not an empty
     * map, comes back when no bill is found.
     */
    private Map<String, CentralAppChain> getCentralAppChainInSumBills(Set<String> sumBills, Long modelId) {

        Map<String, CentralAppChain> chains = new HashMap<>(16);
        Map<Object, DynamicObject> query = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", "billnumber, auditpath",
                new QFilter[]{new QFilter("billnumber", QCP.in, sumBills),
                        new QFilter("model", QCP.equals, modelId)});

        if (query == null || query.size() == 0) {
            return null;
        }

        for (DynamicObject info : query.values()) {
            String auditPath = info.getString("auditpath");

            if (StringUtils.isEmpty(auditPath)) {
                continue;
            }

            CentralAppChain chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);

            chains.put(info.getString("billnumber"), chain);
        }

        return chains;
    }

    /**
     * Loads the named approval bills, groups their entries' sum bill numbers by bill number and
     * builds the chain as above; null when none are found. Sum bill numbers are added as they are,
     * empty ones included.
     */
    public CentralAppChain getCentralAppChainByBills(Set<String> centralAppBills, Long modelId) {
        Map<String, Set<String>> billMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("billno", QCP.in, centralAppBills);
        qFilter.and(new QFilter("model", QCP.equals, modelId));

        List<ApproveBill> approveBill = ApproveBillUtil.getInstance().getApproveBills(qFilter);

        if (approveBill == null || approveBill.size() == 0) {
            return null;
        }

        approveBill.forEach(e -> {
            String billNo = e.getBillNo();
            Set<String> sumBills = billMap.computeIfAbsent(billNo, k -> new HashSet<>(16));
            e.getApproveBillEntries().forEach(h -> sumBills.add(h.getSumBillNo()));
        });

        return getCentralAppChainByBills(billMap, modelId);
    }

    /**
     * Collects bill numbers tied to billNumber: itself, every collect bill whose stored chain
     * contains it, and every approval bill with an entry whose sum bill number is already in the
     * result. When the model has no collect bill at all, the result is empty and does not even
     * hold billNumber.
     */
    public Set<String> getRefedBillNums(String billNumber, Long modelId) {
        Set<String> result = new HashSet<>(16);

        //获取全部汇总单，汇总单的auditpath字段中存有链路数据
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qBillType = new QFilter("billtype", QCP.equals, ApplyBillType.COLLECY.getNumber());
        Map<Object, DynamicObject> collectBillObjs = BusinessDataServiceHelper.loadFromCache(
                "eb_bgapplybill", "id,billnumber,auditpath", new QFilter[]{qModel, qBillType});
        if (collectBillObjs.isEmpty()) {
            return result;
        }

        //1.收集链路中包含本单的汇总单
        //加入本单
        result.add(billNumber);
        for (DynamicObject collectBill : collectBillObjs.values()) {
            String auditPath = collectBill.getString("auditpath");
            String billNum = collectBill.getString("billnumber");
            if (StringUtils.isEmpty(auditPath)) {
                continue;
            }
            CentralAppChain chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
            Set<String> pathBillNums = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
            if (pathBillNums.contains(billNumber)) {
                result.add(billNum);
            }
        }

        //2.两层循环获取引用上述单据的审批单
        if (!result.isEmpty()) {
            //加载全部审批单，校验审批单与上述单据的关联关系
            Map<Object, DynamicObject> auditBillObjs = BusinessDataServiceHelper.loadFromCache(
                    "eb_centralappbill", "billno,centralapprptentity.sumbillno", new QFilter[]{qModel});
            for (DynamicObject auditBill : auditBillObjs.values()) {
                DynamicObjectCollection refBillObjs = auditBill.getDynamicObjectCollection("centralapprptentity");
                for (DynamicObject refBill : refBillObjs) {
                    //存在引用，则加入候选列表
                    String billNum = refBill.getString("sumbillno");
                    // One matching entry is enough; the bill's remaining entries are skipped.
                    if (result.contains(billNum)) {
                        result.add(auditBill.getString("billno"));
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Treats bill as a collect bill first and returns its stored chain; if none is stored, treats
     * it as an approval bill number and builds the chain from its entries.
     */
    public CentralAppChain getCentralAppChainByBills(String bill, Long modelId) {
        Map<String, CentralAppChain> sumInfo = getCentralAppChainInSumBills(new HashSet<>(Collections.singletonList(bill)), modelId);
        if (sumInfo == null || sumInfo.size() == 0) {
            return getCentralAppChainByBills(new HashSet(Collections.singleton(bill)), modelId);
        }

        return sumInfo.get(bill);
    }

    /**
     * 根据 centralAppBillChain 获取linkList
     */
    public List<List<String>> getCentralAppChains(CentralAppChain chain) {

        // Expands the chain into every path from a head to an element without successors. Example:
        // heads {A}, A to {B,C}, B to {D} gives [A,B,D] and [A,C]; path order follows set
        // iteration.
        List<List<String>> chains = new ArrayList<>(16);

        Set<String> heads = chain.getHeadElements();
        Map<String, Set<String>> relations = chain.getElementRelation();

        if (heads == null || heads.size() == 0) {
            return chains;
        }

        heads.forEach(e -> addChains(chains, relations, e, new ArrayList<>(16)));

        return chains;
    }

    /**
     * Flattens a chain into all bill numbers reachable from its heads, heads included; a null
     * chain or no heads gives an empty set. For the chain above the result is {A,B,C,D}.
     */
    public Set<String> getCentralAppChainsBillSet(CentralAppChain chain) {

        Set<String> result = new HashSet<>(16);

        if (chain != null) {
            Set<String> heads = chain.getHeadElements();
            Map<String, Set<String>> relations = chain.getElementRelation();

            if (heads == null || heads.size() <= 0) {
                return result;
            }

            result.addAll(heads);
            heads.forEach(e -> addChains(result, relations, e));
        }
        return result;
    }

    /**
     * 递归收集链路中的单据
     */
    private void addChains(Set<String> chains, Map<String, Set<String>> relations, String element) {

        // Each successor is added and then expanded in turn, depth first, ending at elements with
        // no relation entry.
        Set<String> nextElements = relations.get(element);

        if (nextElements == null || nextElements.size() <= 0) {
            return;
        }

        chains.addAll(nextElements);
        nextElements.forEach(e -> addChains(chains, relations, e));

    }

    /**
     * 递归拼接中间元素
     */
    private void addChains(List<List<String>> chains, Map<String, Set<String>> relations, String element, List<String> chainList) {

        // The path is copied before extending so sibling branches never share one list; each leaf
        // adds its own finished path.
        List<String> currentChain = new ArrayList<>(chainList);
        currentChain.add(element);

        Set<String> nextElements = relations.get(element);

        if (nextElements == null || nextElements.size() == 0) {
            chains.add(currentChain);
            return;
        }

        nextElements.forEach(e -> addChains(chains, relations, e, currentChain));

    }

    /**
     * 根据审批单据获取可用审批方案
     */
    public List<ApprovePlan> getPlanByCenApproveBill(ApproveBill centralBill, String planObj) {

        // Returns the plans named in planObj whose templates and approval organisations are all
        // covered by the bill's entries; throws when planObj or the bill is null, or when the bill
        // has no entries.
        if (planObj == null) {
            throw new KDBizException(ResManager.loadKDString("获取节点方案编码失败。",
                    "CentralAppBillService_2", "epm-eb-business"));
        }

        if (centralBill == null) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据失败。",
                    "CentralAppBillService_7", "epm-eb-business"));
        }

        Set<Long> templates = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);

        //获取待上报的模板与实体<Mine,Lower>
        getFilterFieldInfo(centralBill, templates, entities);

        return getPlanByCenApproveBill(templates, entities, planObj, centralBill.getModel());
    }

    /**
     * 从审批单据中获取过滤信息
     */
    private void getFilterFieldInfo(ApproveBill centralBill, Set<Long> preTemplate, Set<Long> orgs) {

        // Fills the sets from the bill's entries: non-zero templates, and per entry the central
        // entity or, when that is 0, the entity, skipping 0. Example: an entry with template 7,
        // central entity 0 and entity 42 adds 7 and 42. A bill without entries throws.
        List<ApproveBillEntry> approveBillEntries = centralBill.getApproveBillEntries();

        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("审批单据单据体信息为空。",
                    "CentralAppBillService_8", "epm-eb-business"));
        }

        for (ApproveBillEntry approveBillEntry : approveBillEntries) {

            long template = approveBillEntry.getTemplate();
            if (template != 0L) {
                preTemplate.add(template);
            }

            //获取审批机构，为空时取申报机构
            long org = approveBillEntry.getCentralEntity();
            if (org == 0L) {
                org = approveBillEntry.getEntity();
            }

            if (org != 0L) {
                orgs.add(org);
            }
        }

    }

    /**
     * 根据审批单据获取可用审批方案
     */
    public List<ApprovePlan> getPlanByCenApproveBill(Set<Long> templates, Set<Long> entities, String planObj, Long modelId) {

        //解析方案编码
        Set<String> plans = new HashSet<>(Arrays.asList(planObj.trim().split(",")));
        // planObj is a comma-separated list of plan numbers, trimmed as a whole, e.g. "P1,P2"
        // gives {P1, P2}.
        List<ApprovePlan> approvePlans = ApprovePlanUtil.getInstance().getApprovePlansByNumber(plans, modelId);

        return getPlanByCenApproveBill(templates, entities, approvePlans);
    }

    /**
     * A plan qualifies only if all of its templates are among the given templates and all
     * organisations of its central schemes are among the given entities; a plan with no templates
     * and no organisations therefore always qualifies.
     */
    private List<ApprovePlan> getPlanByCenApproveBill(Set<Long> templates, Set<Long> entities, List<ApprovePlan> approvePlans) {

        //符合条件的审批方案
        List<ApprovePlan> retPlans = new ArrayList<>(16);

        log.info("CentralAppBillService.getFilterPlan: " + templates.toString() + "; " + entities.toString() + "; " + approvePlans);

        for (ApprovePlan approvePlan : approvePlans) {
            // 待上报
            List<Long> preTemplates = approvePlan.getTemplates();
            // 审核
            Set<Long> preEntities = getAppOrgArea(approvePlan);

            if (templates.containsAll(preTemplates) && entities.containsAll(preEntities)) {
                retPlans.add(approvePlan);
            }
        }

        log.info("CentralAppBillService.getFilterPlan: " + retPlans.toString());

        return retPlans;

    }

    /**
     * 获取该审批方案的的审批区域
     */
    public Set<Long> getAppOrgArea(ApprovePlan approvePlan) {
        // Union of the entities of every central scheme referenced by the plan's central plan ids;
        // empty when none are found.
        Set<Long> entities = new HashSet<>(16);

        //获取中央上报方案 ---> 中央审批方案 ---> 审批机构
        List<Long> centralPlans = approvePlan.getCentralPlans();

        List<CentralScheme> centralSchemes = ApprovePlanUtil.getInstance().getCentralSchemesById(centralPlans, false);

        centralSchemes.forEach(e -> entities.addAll(e.getEntities()));

        return entities;
    }

    /**
     * Prepares a modal list form for approval records. Old-format bill types get the old list form
     * whatever the mode; otherwise Adjust mode gets the adjustment list and any other mode the
     * record view list. The search criteria go to the form as JSON in custom parameter
     * recordSearchEntry.
     */
    public FormShowParameter getAdjustShowPage(String approveBill, Long centralEntity, Map<String, String> dims,
                                               Long template, AdjustShowTypeEnum displayType, ApplyBillType applyBillType,
                                               Long dataSetId, Long modelId) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (isOldData(applyBillType)) {
            //旧的汇总审批调整
            formShowParameter.setFormId("eb_oldapprecordlist");

        } else if (AdjustShowTypeEnum.Adjust == displayType) {
            //审批调整
            formShowParameter.setFormId("eb_adjustrecordlist");
        } else {
            //审批记录查看
            formShowParameter.setFormId("eb_centralapprecordlist");
        }

        RecordSearchEntry recordSearchEntry = new RecordSearchEntry();
        recordSearchEntry.setBillNo(approveBill);
        recordSearchEntry.setType(displayType);     //动态列表界面类型
        recordSearchEntry.setModel(modelId);
        recordSearchEntry.setDataSetId(dataSetId);
        recordSearchEntry.setApplyBillType(applyBillType);

        // Template, entity and row dimension members narrow the search only in Adjust mode; the
        // fixed 530px height applies only to the old adjustment form.
        if (displayType == AdjustShowTypeEnum.Adjust) {
            if (isOldData(applyBillType)) {
                StyleCss css = new StyleCss();
                css.setHeight("530px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
            }

            recordSearchEntry.setTemplate(template);
            recordSearchEntry.setEntity(centralEntity);
            recordSearchEntry.setRowDimMembers(dims);
        }

        settReportSchemeAssignInfo(approveBill, applyBillType.getNumber(), recordSearchEntry);

        String recordEntry = SerializationUtils.toJsonString(recordSearchEntry);


        formShowParameter.setCustomParam("recordSearchEntry", recordEntry);

        return formShowParameter;
    }

    /**
     * Copies scheme, year, version and data type ids from the report scheme assignment resolved
     * for this bill number and type.
     */
    private void settReportSchemeAssignInfo(String billNumber, String billType, RecordSearchEntry recordSearchEntry) {
        //设置申报方案维度组合
        SchemeAssignDimGroup assignDimGroup = ApplyBillPluginUitl.getReportSchemeAssignDimGroupByBill(billNumber, billType);
        recordSearchEntry.setReportSchemeId(assignDimGroup.getSchemeId());
        recordSearchEntry.setYearId(assignDimGroup.getYearId());
        recordSearchEntry.setVersionId(assignDimGroup.getVersionId());
        recordSearchEntry.setDataTypeId(assignDimGroup.getDataTypeId());
    }

    private boolean isOldData(ApplyBillType applyBillType) {
        return ApplyBillType.OLDAPPLYAUDIT == applyBillType
                || ApplyBillType.OLDCOLLECYAUDIT == applyBillType;
    }

    /**
     * Opens the status list for approval bills found by getApproveBillsByChildEntity without the
     * "D" restriction or an id filter. Ids go into a set, which removes repeats from the two
     * queries, and are passed Base64-serialized in custom parameter "id".
     */
    public void getApproveBillStatusShowPage(Long entityId, List<Long> templates, Long bizModel, Long modelId,
                                             FormShowParameter formShowParameter, Long schemeId) {

        Set<Long> pkIds = new HashSet<>(16);
        List<ApproveBill> approveBillByChildEntity = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, false, null, schemeId);

        if (approveBillByChildEntity.size() != 0) {
            for (ApproveBill approveBill : approveBillByChildEntity) {
                pkIds.add(approveBill.getId());
            }
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_cenappbillshowlist");
        formShowParameter.setCustomParam("id", SerializationUtils.serializeToBase64(pkIds));
    }

    /**
     * Same lookup as getApproveBillStatusShowPage, for the selection list; it also passes the
     * entity as "org" and the model id as "model".
     */
    public void getApproveBillSelShowPage(Long entityId, List<Long> templates, Long bizModel, Long modelId,
                                          FormShowParameter formShowParameter, Long schemeId) {
        Set<Long> pkIds = new HashSet<>(16);
        List<ApproveBill> approveBillByChildEntity = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, false, null, schemeId);

        if (approveBillByChildEntity.size() != 0) {
            for (ApproveBill approveBill : approveBillByChildEntity) {
                pkIds.add(approveBill.getId());
            }
        }

        formShowParameter.setCustomParam("org", entityId);
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_cenappbillsellist");
        formShowParameter.setCustomParam("id", SerializationUtils.serializeToBase64(pkIds));
    }

    /**
     * 根据被申报/汇总单据获取审批单据
     */
    public String getRevokeCheckInfo(String billNo, String applyBillType) {
        // Returns either a RevokeReportBillTipEnum key explaining why revoking is blocked or, when
        // exactly one approval bill references billNo and passes the checks, that bill's number.
        // Callers tell the two apart with getEnumByKey.
        List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, applyBillType);

        if (query == null || query.size() == 0) {
            return RevokeReportBillTipEnum.noApproveBill.getKey();
        }

        // With one bill, entries are read by report bill number for apply type and by sum bill
        // number otherwise; anything other than exactly one distinct non-placeholder number, or
        // any approval record for the bill, blocks revoking. Example: entries RB1, RB1, "0" give
        // {RB1}, which passes.
        if (query.size() == 1) {
            ApproveBill bill = query.get(0);
            //申报单据涉及机构不唯一
            List<ApproveBillEntry> approveBillEntries = bill.getApproveBillEntries();
            Set<String> billNoSet = new HashSet<>(16);
            approveBillEntries.forEach(e -> {
                String billNo_tmp = applyBillType.equals(ApplyBillType.APPLY.getNumber()) ? e.getReportBillNo() : e.getSumBillNo();
                if (!"0".equals(billNo_tmp)) {
                    billNoSet.add(billNo_tmp);
                }
            });
            if (billNoSet.size() != 1) {
                return RevokeReportBillTipEnum.multiCentralOrg.getKey();
            }
            //审批单据是否已有审批记录
            String centralBillNo = bill.getBillNo();
            if (QueryServiceHelper.exists("eb_centralapprecord", new QFilter[]{new QFilter("approvebillno", QCP.equals, centralBillNo)})) {
                return RevokeReportBillTipEnum.inApprove.getKey();
            }
            return centralBillNo;
        }

        return RevokeReportBillTipEnum.multiApproveBill.getKey();
    }

    /**
     * 撤销前提醒检查
     */
    public String checkBeforeRevoke(Map<String, String> bills) {

        // Builds a confirmation prompt naming each bill whose single approval bill already has
        // adjustment records; blocked bills, which yield enum keys, are skipped. An empty string
        // means no prompt is needed; otherwise the closing question is appended once.
        StringBuilder showConfirmMessage = new StringBuilder();

        if (bills == null || bills.size() == 0) {
            return showConfirmMessage.toString();
        }

        for (Map.Entry<String, String> bill : bills.entrySet()) {
            String billNo = bill.getKey();
            String type = bill.getValue();

            String revokeCheckKey = getRevokeCheckInfo(billNo, type);
            RevokeReportBillTipEnum enumByKey = RevokeReportBillTipEnum.getEnumByKey(revokeCheckKey);

            if (enumByKey != null) {
                continue;
            }

            if (QueryServiceHelper.exists("eb_centralappadjrecord", new QFilter[]{
                    new QFilter("approvebillno", QCP.equals, revokeCheckKey)
            })) {

                showConfirmMessage.append(ResManager.loadResFormat("单据%1的审批单据%2存在审批调整数据，",
                        "CentralAppBillService_19", "epm-eb-business", billNo, revokeCheckKey));

            }
        }

        if (StringUtils.isNotEmpty(showConfirmMessage.toString())) {
            showConfirmMessage.append(ResManager.loadKDString("是否撤销？", "CentralAppBillService_20",
                    "epm-eb-business"));
        }

        return showConfirmMessage.toString();
    }

    /**
     * 撤销被申报单据（审批单据须存在且唯一）
     */
    public String revokeReportBill(String billNo, String applyBillType) {
        // Revokes only when exactly one approval bill references billNo, returning its number, or
        // null otherwise. The steps run in order: stop the workflow instance in its own new
        // transaction, roll back bill data using the show info and linked bill numbers, then
        // delete the approval bill and its references. The later steps run outside that
        // transaction.
        String centralBillNo = null;

        List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, applyBillType);

        if (query == null || query.size() != 1) {
            return centralBillNo;
        }

        //获取审批单据单号
        ApproveBill bill = query.get(0);
        centralBillNo = bill.getBillNo();


        //开启事务
        try (TXHandle tx = TX.requiresNew(this.getClass().getName() + ":revokeReportBill")) {
            try {
                //停止流程实例
                stopWorkFlowProcess(Collections.singletonList(String.valueOf(bill.getId())));
            } catch (Exception ex) {
                //回滚
                tx.markRollback();
                // A failure to stop the workflow is logged and replaced by a generic message, and
                // the rollback and deletion below do not run.
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("停止流程实例失败。", "CentralAppBillService_22",
                        "epm-eb-business"));
            }
        }

        CentralAppShowInfo showInfo = createShowInfo(bill);
        // Linked bill numbers come from RejectBillService for this approval bill;
        // deleteBillAndReferences later adds the approval bill number to this same set.
        Set<String> refBillNumbs = RejectBillService.getInstance().getBhNumbersBySpNumber(bill.getBillNo());

        SchemeAssignDimGroup schemeAssignDimGroup =
                new SchemeAssignDimGroup(bill.getModel(), bill.getReportScheme(), bill.getYear(), bill.getVersion(), bill.getDatatype());
        ApplyBillPluginUitl.rollbackBillData(bill.getBillNo(), schemeAssignDimGroup, refBillNumbs, bill.getModel(),
                applyBillType, showInfo);


        //删除审批单据
        deleteBillAndReferences(Collections.singleton(bill.getId()), Collections.singleton(centralBillNo),
                refBillNumbs, bill.getModel(), true);

        return centralBillNo;
    }

    /**
     * 获取需要进行审批或调整单据的类型
     */
    public String getAuditBillType(List<ApproveBillEntry> approveBillEntries) {

        // No entries default to apply-audit; collect-audit is chosen only when
        // ApproveBillUtil.isCollectAudit says so.
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            return ApplyBillType.APPLYAUDIT.getNumber();
        }

        if (ApproveBillUtil.getInstance().isCollectAudit(approveBillEntries)) {
            return ApplyBillType.COLLECYAUDIT.getNumber();
        }

        return ApplyBillType.APPLYAUDIT.getNumber();
    }

    /**
     * 生成功能被申报单据信息
     */
    public CentralAppShowInfo createShowInfo(ApproveBill billObj) {

        return ShowInfoCreateUtil.getInstance().createShowInfo(billObj);

    }

    /**
     * 删除审批单据及引用关系
     *
     * @param centralBillIds  审批单据ids
     * @param centralBillNos  审批单据编码
     * @param refBillNums     相关调整记录涉及的单据编码
     * @param model           模型id
     * @param needDelBill     是否需要删除审批单据
     */
    public void deleteBillAndReferences(Set<Long> centralBillIds, Set<String> centralBillNos, Set<String> refBillNums, Long model, boolean needDelBill) {

        // refBillNums is modified: the approval bill numbers are added before use, so adjustment
        // and approval records are removed for both. Dimension quotes go by id, records by number,
        // and the bill itself only when needDelBill is true. No transaction is opened here.
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        refBillNums.addAll(centralBillNos);

        //删除引用关系
        instance.deleteDimQuote(centralBillIds);
        //删除调整记录
        DeleteServiceHelper.delete("eb_centralappadjrecord", new QFilter[]{new QFilter("approvebillno", QCP.in, refBillNums)});
        //删除审批记录
        DeleteServiceHelper.delete("eb_centralapprecord", new QFilter[]{new QFilter("approvebillno", QCP.in, refBillNums)});
        //删除审批单据
        if (needDelBill) {
            DeleteServiceHelper.delete("eb_centralappbill", new QFilter[]{new QFilter("billno", QCP.in, centralBillNos)});
        }
    }

    public boolean isModelAdmin(Long modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(getUserId(), modelId);
    }

    /**
     * A null or 0 user id falls back to the current user.
     */
    public boolean isModelAdmin(Long modelId, Long usrId) {
        if (usrId == null || usrId == 0L) {
            return isModelAdmin(modelId);
        }

        return MemberPermHelper.ifUserHasRootPermByModel(usrId, modelId);
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }


    /**
     * 获取审批单据上报节点处理人信息
     */
    public List<String> getDealer(List<BizProcessStatus> bizProcessStatuses, String businessKey) {
        // Lists pending handlers as "node/assignee" from approval records, then adds each current
        // node name of the first process status that no pending record covered. Example: current
        // nodes "N1,N2" with a pending record at N1 gives ["N1/userA", "N2"]. Only the first
        // status entry is read.
        List<String> dealerList = new ArrayList<>(16);

        if (bizProcessStatuses == null || bizProcessStatuses.size() == 0) {
            return dealerList;
        }

        //获取审批人信息
        Set<String> nodeNames = getCurrentNodeNameOrId(dealerList, businessKey, null, true);

        String[] nodes = bizProcessStatuses.get(0).getCurrentNodeName().split(",");

        for (String node : nodes) {
            if (!nodeNames.contains(node)) {
                dealerList.add(node);
            }
        }

        return dealerList;

    }

    /**
     * 获取审批单据当前节点名称或id
     */
    public Set<String> getCurrentNodeNameOrId(List<String> dealerList, String businessKey, String curNode, boolean isName) {

        // Scans approval records for items whose result equals the localized pending text under
        // key CentralAppBillService_12, collecting activity names when isName is set and activity
        // ids otherwise. With a dealer list every pending item counts; without one, only items
        // whose user string equals the current user id.
        Set<String> nodeInfo = new HashSet<>(16);
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);

        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {

            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();

            for (IApprovalRecordItem child : children) {

                String result = child.getResult();

                if (ResManager.loadKDString(" 待审核", "CentralAppBillService_12", "epm-eb-business").equals(result)) {

                    String assignee = child.getAssignee();
                    String activityInfo = null;

                    if (isName) {

                        // With a node filter, only items whose activity id ends, after its last
                        // underscore, in curNode are kept; the filter applies only in name mode.
                        if (StringUtils.isNotEmpty(curNode) && !curNode.equals(filterNodeNumber(child.getActivityId()))) {
                            continue;
                        }

                        activityInfo = child.getActivityName();
                    } else {
                        activityInfo = child.getActivityId();
                    }

                    if (dealerList != null) {
                        // The assignee is trimmed and cut at the first "|", e.g. "userA|x" gives
                        // "userA".
                        dealerList.add(activityInfo + "/" + assignee.trim().split("\\|")[0]);
                        nodeInfo.add(activityInfo);
                        continue;
                    }

                    //判断是否当前处理人
                    if (child.getUserStr().equals(String.valueOf(getUserId()))) {
                        nodeInfo.add(activityInfo);
                    }

                }

            }
        }

        return nodeInfo;
    }

    /**
     * 获取单据可处理的用户id
     */
    public List<Long> getBillDealerIds(List<BizProcessStatus> bizProcessStatuses, String businessKey) {
        // Returns user ids of all items still pending under the same localized text, repeats kept;
        // an empty status list returns at once without reading records.
        List<Long> dealerList = new ArrayList<>(16);

        if (bizProcessStatuses == null || bizProcessStatuses.size() == 0) {
            return dealerList;
        }

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);

        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {

            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();

            for (IApprovalRecordItem child : children) {

                String result = child.getResult();

                if (ResManager.loadKDString(" 待审核", "CentralAppBillService_12",
                        "epm-eb-business").equals(result)) {

                    dealerList.add(child.getUserId());

                }

            }
        }

        return dealerList;
    }

    /**
     * 提取节点ID
     */
    private String filterNodeNumber(String activityName) {

        // Takes the text after the last underscore, e.g. "Node_Audit_3" gives "3"; a name without
        // underscores comes back whole.
        String nodeNumber = null;

        String[] split = activityName.split("_");

        if (split.length != 0) {
            nodeNumber = split[split.length - 1];
        }

        return nodeNumber;
    }

    /**
     * 设置审批单看板展示
     */
    public Map<String, Map<String, Object>> getCentralAppBillShowText(List<ApproveBill> approveBills) {

        // Builds display data per bill, keyed by id string: number, name, status, modify date, and
        // sets of central entity names, entity names, sum bill numbers and report bill numbers.
        // Names are resolved in each bill's own model cache; unknown members and "0" placeholders
        // are left out.
        Map<String, Map<String, Object>> retInfo = new HashMap<>(16);

        if (approveBills == null || approveBills.size() == 0) {
            return retInfo;
        }

        for (ApproveBill appBill : approveBills) {

            Long model = appBill.getModel();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

            String id = String.valueOf(appBill.getId());
            Map<String, Object> entityMap = retInfo.computeIfAbsent(id, k -> new HashMap<>(16));

            entityMap.put("billno", appBill.getBillNo());
            entityMap.put("name", appBill.getName());
            entityMap.put("billstatus", appBill.getBillStatus());
            entityMap.put("modifydate", appBill.getModifyDate());

            List<ApproveBillEntry> approveBillEntries = appBill.getApproveBillEntries();

            Set<String> centralEntities = new HashSet<>(16);
            Set<String> entities = new HashSet<>(16);
            Set<String> sumBillNos = new HashSet<>(16);
            Set<String> reportBillNos = new HashSet<>(16);

            approveBillEntries.forEach(e -> {
                setEntryEntityField(e, centralEntities, modelCacheHelper, true);
                setEntryEntityField(e, entities, modelCacheHelper, false);
                setBillNo(e, sumBillNos, true);
                setBillNo(e, reportBillNos, false);
            });

            entityMap.put("centralentity", centralEntities);
            entityMap.put("entity", entities);
            entityMap.put("sumbillno", sumBillNos);
            entityMap.put("reportbillno", reportBillNos);
        }

        return retInfo;
    }

    /**
     * Adds the sum or report bill number, skipping empty values and the placeholder "0".
     */
    public void setBillNo(ApproveBillEntry entryEntity, Set<String> billNos, Boolean isSumBill) {
        if (entryEntity == null) {
            return;
        }

        String billNo = isSumBill ? entryEntity.getSumBillNo() : entryEntity.getReportBillNo();

        if (StringUtils.isNotEmpty(billNo) && !"0".equals(billNo)) {
            billNos.add(billNo);
        }

    }

    /**
     * Resolves the central entity or entity id to its member name in the entity dimension; an id
     * with no member adds nothing.
     */
    public void setEntryEntityField(ApproveBillEntry entryEntity, Set<String> entities, IModelCacheHelper modelCacheHelper, Boolean isCentralEntity) {
        if (entryEntity == null) {
            return;
        }

        Long entityId = isCentralEntity ? entryEntity.getCentralEntity() : entryEntity.getEntity();

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);

        if (member == null) {
            return;
        }

        entities.add(member.getName());
    }

    /**
     * 审批操作
     */
    public FormShowParameter createApproverPage(String billId) {

        // Opens the current user's workflow task for the bill in a new main tab, using the task's
        // processing page as form id and passing taskId with type "toHandle". Returns null when
        // the user has no task on the bill or the task cannot be loaded.
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long taskId = wfService.getTaskIdByBusinessKeyAndUserId(billId, userId);

        if (taskId == null || taskId == 0L) {
            return null;
        }

        TaskInfo taskInfo = wfService.findTaskById(taskId);
        if (taskInfo == null) {
            return null;
        }

        FormShowParameter parameter = new FormShowParameter();
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskId", taskId);
        customParams.put("type", "toHandle");
        parameter.setCustomParams(customParams);
        parameter.setFormId(taskInfo.getProcessingPage());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return parameter;

    }

    /**
     * 查看流程图
     */
    public void viewWorkFlow(String billNo, String billType, IFormView view) {

        // Shows the workflow chart of the one approval bill that references billNo; an empty
        // number, no bill or several bills each end with a tip instead.
        if (StringUtils.isEmpty(billNo)) {
            view.showTipNotification(ResManager.loadKDString("查看流程图失败，单据编号为空。",
                    "BgApplyBillPlugin_13", "epm-eb-business"));
            return;
        }

        List<ApproveBill> centralAppBill = getCenAppBillByRptOrColBill(billNo, billType);

        if (centralAppBill == null || centralAppBill.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("查看流程图失败，未匹配到审批单据。",
                    "CentralAppBillService_14", "epm-eb-business"));
            return;
        }

        if (centralAppBill.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("查看流程图失败，匹配到多张审批单据。",
                    "CentralAppBillService_15", "epm-eb-business"));
            return;
        }

        AbstractViewFlowchart chart = new AbstractViewFlowchart();
        String pkId = String.valueOf(centralAppBill.get(0).getId());

        if (StringUtils.isEmpty(pkId)) {
            view.showTipNotification(ResManager.loadKDString("获取审批单据id失败。",
                    "CentralAppBillService_16", "epm-eb-business"));
            return;
        }

        log.info("CentralAppBillService.viewWorkFlow ----> " + centralAppBill);

        chart.setBillId(pkId);
        chart.showFlowchart(view);

    }

    /**
     * 通过被申报或汇总单据获取审批单据
     */
    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {

        // Finds non-cancelled approval bills with an entry referencing billNo: by report bill
        // number, plus a condition on sumbillno, for apply type, and by sum bill number otherwise.
        QFilter qFilter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";

        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNoField = "reportbillno";
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }

        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));

        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    public void stopWorkFlowProcess(List<String> businessKeys) {
        WorkFlowUtil.stopWorkFlowProcess(businessKeys);
    }

    /**
     * Returns the id column of matching rows in the given order, or an empty list when none match.
     */
    public List<Object> getIdList(QFilter qFilter, String entityName, String orderBy) {

        List<Object> idList = new ArrayList<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id", new QFilter[]{qFilter}, orderBy);

        if (query == null || query.size() == 0) {
            return idList;
        }

        query.forEach(e -> idList.add(e.get("id")));

        return idList;
    }

    /**
     * Returns the id of one matching row, or null when none matches.
     */
    public Object getIdSingle(QFilter qFilter, String entityName) {

        Object pkId = null;
        DynamicObject query = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{qFilter});

        if (query != null) {
            pkId = query.get("id");
        }

        return pkId;
    }

    /**
     * Gathers bill numbers related to billNo (its chain plus bills referencing it), maps the
     * approval bills among them from id to number, and returns the number of the approval bill
     * named as source by the first eb_bgdecompose row found, or null when there is none.
     */
    public String checkHasSplitBill(String billNo, Long modelId) {
        CentralAppChain appChainByBills = CentralAppBillService.getInstance().getCentralAppChainByBills(billNo, modelId);
        Set<String> refedBillNums = CentralAppBillService.getInstance().getRefedBillNums(billNo, modelId);
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(appChainByBills);
        Set<String> allBillNums = new HashSet<>(16);
        allBillNums.addAll(refedBillNums);
        allBillNums.addAll(centralAppChainsBillSet);
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_centralappbill", "id,billno",
                new QFilter[]{new QFilter("billno", QCP.in, allBillNums)});
        // Ids are read as strings so they match sourcebillid, which is also read with getString
        // below.
        Map<String, String> allBillIds = billObjs.stream().collect(Collectors.toMap(billObj -> billObj.getString("id"), billObj -> billObj.getString("billno")));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgdecompose", "billnumber,sourcebillid", new QFilter[]{
                new QFilter("sourcebillid", QCP.in, allBillIds.keySet())
        });
        if (query.size() > 0) {
            String billId = query.get(0).getString("sourcebillid");
            return allBillIds.get(billId);
        }
        return null;
    }

    public boolean checkExist(String tableName, String propertyKey, Object value) {
        return QueryServiceHelper.exists(tableName, new QFilter[]{new QFilter(propertyKey, QCP.equals, value)});
    }

    /**
     * Returns report bill numbers from all entries of the named approval bills; unlike setBillNo
     * it keeps "0" placeholders. Empty input skips the query.
     */
    public Set<String> getAllApplyBillNumbers(Set<String> billNumbers) {

        Set<String> billNos = new HashSet<>(16);

        if (billNumbers.size() == 0) {
            return billNos;
        }

        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("billno", QCP.in, billNumbers));

        approveBills.forEach(e -> e.getApproveBillEntries().forEach(h -> billNos.add(h.getReportBillNo())));

        return billNos;
    }

    /**
     * Reads only the first value of retMap, as a list of "plan_scheme" keys in the format
     * filterGroupItems builds, e.g. "AP01_CS02" gives plan AP01 and scheme CS02; keys that do not
     * split into exactly two parts are ignored. Scheme ids and the plans' templates are added to
     * the caller's sets.
     */
    public void dealRetEntity(Map<String, Object> retMap, Set<Long> schemeIds, Set<Long> templates, Long modelId) {

        if (retMap.size() == 0) {
            return;
        }

        Set<String> plans = new HashSet<>(16);
        Set<String> schemes = new HashSet<>(16);

        Object retValue = retMap.entrySet().iterator().next().getValue();

        if (retValue instanceof ArrayList) {

            List<Object> items = (ArrayList) retValue;

            items.forEach(e -> {
                String[] split = e.toString().split("_");

                if (split.length == 2) {
                    plans.add(split[0]);
                    schemes.add(split[1]);
                }

            });

        }

        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();

        QFilter qFilter = new QFilter("number", QCP.in, schemes);
        qFilter.and("model", QCP.equals, modelId);

        List<CentralScheme> centralSchemes = instance.getCentralSchemes(qFilter, false);
        centralSchemes.forEach(e -> schemeIds.add(e.getId()));

        List<ApprovePlan> approvePlans = instance.getApprovePlansByNumber(plans, modelId);
        approvePlans.forEach(e -> templates.addAll(e.getTemplates()));
    }

    /**
     * Builds select group "selectentity" with one item per central scheme the current user
     * approves, keyed "plan_scheme" and labelled with the scheme's central entity name. Only
     * central-approval plans count, a later plan with the same number wins, and each scheme uses
     * the first plan in map order that references it. Schemes whose central entity has no member
     * get no item.
     */
    public void filterGroupItems(CustomSelectGroup group, Set<String> approvePlans, Long modelId) {

        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();

        List<ApprovePlan> plans = instance.getApprovePlansByNumber(approvePlans, modelId);
        Map<String, List<Long>> planSchemeMap = plans.stream().filter(ApprovePlan::isCenApprove).collect(Collectors.toMap(ApprovePlan::getNumber, ApprovePlan::getCentralPlans, (oldVal, newVal) -> newVal));

        List<Long> schemeIds = new ArrayList<>(16);
        planSchemeMap.values().forEach(schemeIds::addAll);

        List<CentralScheme> schemes = instance.getCentralSchemesById(schemeIds, false);

        Long userId = CentralAppBillService.getInstance().getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<CustomSelectItem> items = new ArrayList<>(16);

        for (CentralScheme scheme : schemes) {
            Set<Long> approvers = scheme.getApprovers();

            if (!approvers.contains(userId)) {
                continue;
            }

            for (Map.Entry<String, List<Long>> entry : planSchemeMap.entrySet()) {

                if (entry.getValue().contains(scheme.getId())) {

                    String key = entry.getKey() + "_" + scheme.getNumber();
                    Long centralEntity = scheme.getCentralEntity();

                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralEntity);

                    if (member == null) {
                        continue;
                    }

                    String name = member.getName();

                    CustomSelectItem item = new CustomSelectItem(key, name);
                    items.add(item);
                    break;
                }

            }
        }

        group.setKey("selectentity");
        group.setSetting(new CustomSelectItemSetting());
        group.setCustomSelectItems(items);
    }

    /**
     * Wraps the single type in a list and delegates to the list form.
     */
    public List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, ColCfgPropEnum type) {
        List<ColCfgPropEnum> types = new ArrayList<>(16);
        types.add(type);
        return getConfigCols(colTypes, types);
    }

    /**
     * Returns column keys from the EDIT_TYPE part of colTypes whose edit type is among types; a
     * missing or empty map gives an empty list.
     */
    public List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, List<ColCfgPropEnum> types) {
        List<String> configCols = new ArrayList<>(16);

        if (colTypes == null || colTypes.size() == 0) {
            return configCols;
        }

        Map<String, ColCfgPropEnum> colEditTypes = colTypes.get(ColCfgPropTypeEnum.EDIT_TYPE);

        if (colEditTypes == null || colEditTypes.size() == 0) {
            return configCols;
        }

        configCols.addAll(colEditTypes.entrySet().stream()
                .filter(e -> isTypeContain(types, e.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList()));

        return configCols;
    }

    /**
     * Enum constants compare by identity, so == is enough here.
     */
    private boolean isTypeContain(List<ColCfgPropEnum> types, ColCfgPropEnum type) {

        boolean isContain = false;

        for (ColCfgPropEnum colCfgPropType : types) {
            if (colCfgPropType == type) {
                isContain = true;
                break;
            }
        }

        return isContain;
    }

    /**
     * Opens the platform operation result dialog with a title counting successes (total size of
     * the sets) and failures (one per error key), e.g. {"A": {x, y}} and one error give 3 records,
     * 2 successes, 1 failure. The message lists each success key with its items and each error key
     * with its text; closing calls back pluginName with action "OperationResult".
     */
    public void showOperationResult(String operateName, Map<String, Set<String>> successInfos, Map<String, String> errInfos, IFormView view, String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        int successSize = successInfos.values().stream().mapToInt(Set::size).sum();
        int errSize = errInfos.size();

        String title = ResManager.loadResFormat("共%1条记录，%2成功%3条，失败%4条。",
                "ApproveBillListNew_25", "epm-eb-formplugin",
                successSize + errSize, operateName, successSize, errSize);

        showParameter.setCustomParam("title", title);

        StringBuilder message = new StringBuilder();

        if (successInfos.size() != 0) {
            message.append(ResManager.loadKDString("成功信息:", "ApproveBillListNew_26", "epm-eb-formplugin"));
            message.append("\n");

            successInfos.forEach((key, value) -> message.append(key).append(":").append(String.join("、", value)).append("\n"));
        }

        if (errInfos.size() != 0) {
            message.append(ResManager.loadKDString("错误信息:", "ApproveBillListNew_27", "epm-eb-formplugin"));
            message.append("\n");

            errInfos.forEach((key, value) -> message.append(key).append(":").append(value).append("\n"));
        }

        showParameter.setCustomParam("errorMsg", message.toString());
        showParameter.setShowTitle(Boolean.FALSE);
        view.showForm(showParameter);
    }

}
