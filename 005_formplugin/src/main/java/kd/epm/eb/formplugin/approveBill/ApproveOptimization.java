/*
 * Runs the batch approval actions (cancel, approve, un-audit, reject, export, opinion view) that
 * budget report form plugins start from a grid of report rows or from approval bills. Each batch
 * action reads the selected rows and looks up each bill's audit type through ApproveUtils. It
 * sorts rows into local-approval rows, carried as report process ids, and workflow rows, carried
 * as approval bill ids. It then checks status, submitter or task handler, and whether a parent
 * organization submitted the bill. On failure it shows one joined tip; on success it opens a modal
 * page whose close callback carries the plugin name and one of the key constants below. The
 * returned data is applied by batchCancelBills or batchUnAuditBills.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless singleton. Every method works only on the views, page caches and custom parameters
 * passed in, so one instance can serve every form.
 */
public class ApproveOptimization implements BgTaskExecuteConstant {

    /**
     * Eagerly created shared instance. It has no mutable fields, so sharing it between sessions
     * carries no per-user data.
     */
    private static final ApproveOptimization instance
            = new ApproveOptimization();

    public static ApproveOptimization getInstance() {
        return instance;
    }

    /**
     * Close-callback action key for the eb_batchcancelconfirm page opened by
     * showCancelConfirmPage; its return data goes to batchCancelBills.
     */
    public static final String CANCEL_CLOSE_KEY = "btn_batchcancel";

    /**
     * Close-callback action key for the eb_approveopconfirm page opened by showApproveConfirmPage;
     * isApproveConfirm interprets what comes back.
     */
    public static final String APPROVE_CLOSE_KEY = "btn_batchapprove";

    /**
     * Close-callback action key for the eb_approvetip page, used only when the selection holds a
     * central (归口) approval main bill.
     */
    public static final String APPROVE_CLOSE_KEY_TIP = "btn_batchapprove_tip";

    /**
     * Key for both un-audit confirmations: the OK/Cancel message box for local approval and the
     * eb_batchcancelconfirm form for workflow approval.
     */
    public static final String UN_AUDIT_CLOSE_KEY = "btn_batchunapprove";

    /**
     * Used as the close-callback key of the reject pages, and also as a control key that the
     * confirm pages hide, either always or for the REJECT_REPORT decision.
     */
    public static final String REJECT_CLOSE_KEY = "btn_reject";

    /**
     * Returns true only when ApproveUtils returns a bill number for the parent entity of the
     * current dimension combination and template. A null view or page cache, or a page that
     * already has a central bill, yields false. Dimension members come from the cached current_*
     * values when all four are present. Otherwise they come from the last F7 selections, with gaps
     * filled from current_org and from the eb_tasklist row referenced by current_taskp.
     */
    public boolean isParentEntityInApprove(IFormView view, Long templateId, Long modelId) {
        if (view == null) {
            return false;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return false;
        }
        // A page that already has a central approval bill is not checked against the parent entity
        // at all.
        if (ApproveBillHelper.hasCentralBill(view)) {
            return false;
        }
        //从缓存中获取维度成员
        String org = pageCache.get("current_org");
        String period = pageCache.get("CURRENT_PERIOD");
        String version = pageCache.get("CURRENT_VERSION");
        String dataType = pageCache.get("CURRENT_DATATYPE");
        String viewId = pageCache.get("current_entity_view_id");
        Long view_id = ConvertUtils.toLong(viewId);
        Map<String, Long> dimMembers;
        // The fallback path starts only when any one of the four cached members is empty. A single
        // missing value is enough to switch to the F7 selections.
        if (StringUtils.isEmpty(period) || StringUtils.isEmpty(org) || StringUtils.isEmpty(version) || StringUtils.isEmpty(dataType)) {
            dimMembers = getUserSelectF7FromCache(pageCache);

            // An entity not chosen through F7 is taken from current_org, converted with
            // IDUtils.toLong.
            if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(org));
            }

            if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())
                    || !dimMembers.containsKey(SysDimensionEnum.Version.getNumber())
                    || !dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                // The task list row is read only when data type, version or period is still
                // missing after the F7 pass. If that row cannot be found, the method gives up with
                // false rather than checking with partial dimensions.
                Long taskPk = ConvertUtils.toLong(pageCache.get("current_taskp"));
                DynamicObject taskP = QueryServiceHelper.queryOne("eb_tasklist", "year, version, datatype",
                        new QFilter[]{new QFilter("id", "=", taskPk)});
                if (taskP == null) {
                    return false;
                }
                // Each missing member is filled separately, so a value the user picked through F7
                // is kept and not overwritten by the task list's value.
                if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())) {
                    dimMembers.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
                    dimMembers.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year"));
                }
            }
        } else {
            // In this branch all four cached values are non-empty and must be numeric strings,
            // because Long.parseLong throws NumberFormatException on anything else.
            dimMembers = new HashMap<>(16);
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), Long.parseLong(org));
            dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(period));
            dimMembers.put(SysDimensionEnum.Version.getNumber(), Long.parseLong(version));
            dimMembers.put(SysDimensionEnum.DataType.getNumber(), Long.parseLong(dataType));
        }
        // Only the one template is checked. A non-null bill number means a parent entity's bill
        // for this combination is in approval.
        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(dimMembers, Collections.singletonList(templateId), modelId,view_id);
        return billNo != null;
    }

    /**
     * Collects every page-cache entry whose key starts with lastselect_ and keys it by the rest of
     * the name. For example, the entry lastselect_abc = "42" becomes abc → 42. Entries with null
     * values are skipped, and a non-numeric value makes Long.valueOf throw.
     */
    private Map<String, Long> getUserSelectF7FromCache(IPageCache pageCache) {
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (e.getKey().startsWith("lastselect_") && e.getValue() != null) {
                String dimNumber = e.getKey().substring("lastselect_".length());
                f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
            }
        }
        return f7KeyValues;
    }

    /**
     * 查看报表的审核意见
     *
     * @param view      视图
     * @param modelId   模型
     * @param entryKey  对应分录字段的key
     * @param pluginName 插件名称
     */
    public void viewApproveOpinion(IFormView view, Long modelId, String entryKey, String pluginName) {
        // getSelectReportId has already shown its own tip when it returns null, so the method
        // returns quietly.
        Long selectReport = getSelectReportId(view, entryKey);
        if (selectReport == null) {
            return;
        }
        viewApproveOpinion(view, selectReport, modelId,pluginName);
    }

    /**
     * 查看报表的审核意见 通过报表id
     *
     * @param view            视图
     * @param reportProcessId 报表id
     * @param modelId         模型id
     * @param pluginName      插件名称
     */
    private void viewApproveOpinion(IFormView view, Long reportProcessId, Long modelId, String pluginName) {
        // The approval bill is the one bound to the page, or, failing that, the main bill of the
        // report in current_report_id (see getApproveId).
        Long approveId = ApproveOptimization.getInstance().getApproveId(view);
        viewApproveOpinion(view, reportProcessId, approveId, modelId,pluginName);
    }

    /**
     * 查看报表的审核意见 通过报表id
     *
     * @param view            视图
     * @param reportProcessId 报表id
     * @param approveBillId 审核单据id
     * @param modelId         模型id
     * @param pluginName      插件名称
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long approveBillId, Long modelId, String pluginName) {
        // Passes the current form's id through so the opinion list knows which form opened it.
        viewApproveOpinion(view, reportProcessId, approveBillId, modelId, pluginName,
                view.getFormShowParameter().getFormId());
    }

    /**
     * 查看报表的审核意见 通过报表id
     *
     * @param view            视图
     * @param reportProcessId 报表id
     * @param approveBillId 审核单据id
     * @param modelId         模型id
     * @param pluginName      插件名称
     * @param formId 原表单标识，传入子表单
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long approveBillId, Long modelId, String pluginName, String formId) {
        // Opens eb_approveopinion_list as a modal with process, bill, model and plugin in the
        // custom params. checkFormId is added only when a form id is given.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopinion_list");
        formShowParameter.setCustomParam("processId", reportProcessId);
        formShowParameter.setCustomParam("approveBillId", approveBillId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("pluginName", pluginName);
        if(StringUtils.isNotEmpty(formId)){
            formShowParameter.setCustomParam("checkFormId",formId);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }


    /**
     * 获取选中的一行的报表id
     *
     * @param view     视图
     * @param entryKey 对应分录字段的key
     * @return 报表id
     */
    public Long getSelectReportId(IFormView view, String entryKey) {
        // Exactly one selected row is required: no row and several rows each show a different tip
        // and return null.
        EntryGrid control = view.getControl(entryKey);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据",
                    "", "", new Object[0]));
            return null;
        }
        if (selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("不能同时查看多个报表审核意见",
                    "", "", new Object[0]));
            return null;
        }
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRows[0]);
        // A zero or empty process id on the row means the report instance cannot be resolved, and
        // the method returns null after a tip.
        long reportProcessId = entryRowEntity.getLong("process.id");

        if (IDUtils.isEmptyLong(reportProcessId)) {
            view.showTipNotification(ResManager.loadKDString("获取报表实例失败",
                    "", "", new Object[0]));
            return null;
        }
        return reportProcessId;
    }

    /**
     * 获取选中行关联的审核单据id
     *
     * @param view     视图
     * @param tip      选中行关联多个审核单据时的提示
     * @return 审核单据id
     */
    public Long getSelectedApproveBill(IFormView view, String tip) {
        // Returns the one approval bill shared by all selected rows of billlist_entity. Rows whose
        // bill id is 0 are ignored in the comparison. For example, bills [0, 5, 5] give 5, while
        // [5, 7] shows the caller's tip and returns null. If every row has 0, the result is 0, not
        // null.
        EntryGrid control = view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据",
                    "", "", new Object[0]));
            return null;
        }
        long approveBillId = 0;
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long billId = entryRowEntity.getLong("approvebill.id");
            // The first non-zero bill id seen becomes the reference that later rows are compared
            // with.
            if (approveBillId == 0) {
                approveBillId = billId;
            } else {
                if (billId != 0 && billId != approveBillId) {
                    view.showTipNotification(tip);
                    return null;
                }
            }
        }
        return approveBillId;
    }

    /**
     * 批量撤销
     *
     * @param view     视图
     * @param pluginName 插件名称
     */
    public void batchCancel(IFormView view,String pluginName) {
        // Validates the selected report rows for a batch cancel and opens the cancel confirmation
        // page; nothing is changed in the database here. Every check runs before the page opens,
        // and the first group of failures stops the flow with one tip.
        EntryGrid control = view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择撤销数据",
                    "", "", new Object[0]));
            return;
        }
        List<String> statusNotMatch = new ArrayList<>(16);
        Map<Long, List<String>> checkSubmitUserMap = new HashMap<>(16);
        List<String> submitUserNotMatch = new ArrayList<>(16);
        List<Long> relateApproveBills = new ArrayList<>(16);
        List<Long> checkApproveBills = new ArrayList<>(16);
        boolean containLocalApprove = false;
        Set<Long> processIds = new HashSet<>(16);
        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        // The first pass gathers the bill ids so that the audit type of every bill can be loaded
        // in one queryRelBillInfo call rather than row by row.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }
        Map<Long, String> auditTypeMap = new HashMap<>(16);
        // queryRelBillInfo fills auditTypeMap keyed by approval bill id; notInWorkFlow below reads
        // it to tell local approval from workflow approval.
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds, auditTypeMap);
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            String status = entryRowEntity.getString("status");
            // Only rows whose status equals the UNDERWAY state's name can be cancelled. Other rows
            // are only collected by report name for the error message and take no further part.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status)) {
                statusNotMatch.add(reportName);
                continue;
            }
            long processId = entryRowEntity.getLong("process.id");
            processIds.add(processId);
            // Report names are grouped by process id so that, when a process's submitter differs
            // from the current user, every report name of that process can be listed.
            List<String> reportNames = checkSubmitUserMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
            reportNames.add(reportName);

            long approveBill = entryRowEntity.getLong("approvebill.id");
            // A local-approval row contributes its report process id, and a workflow row
            // contributes its approval bill id. relateApproveBills therefore mixes two kinds of
            // ids, and containLocalApprove tells batchCancelBills to treat the list as process ids
            // as well.
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill))) {
                containLocalApprove = true;
                relateApproveBills.add(processId);
            } else {
                relateApproveBills.add(approveBill);
            }
            // Every checked bill, local or workflow, takes part in the parent-organization check
            // below.
            checkApproveBills.add(approveBill);
        }
        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        long userId = UserUtils.getUserId();
        // One query loads the processes of all checked rows, both for the submitter comparison and
        // for the bill→process and process→entity maps that the parent-organization check uses.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill",
                new QFilter[]{new QFilter("id", "in", processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            List<String> reportNames = checkSubmitUserMap.get(processId);
            if (userId != process.getLong("submituser") && reportNames != null && reportNames.size() != 0) {
                submitUserNotMatch.addAll(reportNames);
            }
            processEntityMap.put(processId, process.getLong("entity"));
            // The map is keyed by the process's approval bill. If two selected processes point at
            // the same bill, the last one read wins.
            processBillMap.put(process.getLong("approvebill"), processId);
        }
        // Status errors and submitter errors are joined with ";" into a single tip, so the user
        // sees both problems at once before the method stops.
        List<String> errMessages = new ArrayList<>(16);
        String statusErrMessage = String.join("、", statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s不是已提交状态，不允许撤销",
                    "", "", new Object[]{statusErrMessage}));
        }
        String submitUserErrMessage = String.join("、", submitUserNotMatch);
        if (StringUtils.isNotEmpty(submitUserErrMessage)) {
            errMessages.add(ResManager.loadKDString("不能撤销非本人提交的报表: %s",
                    "", "", new Object[]{submitUserErrMessage}));
        }
        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }
        // A bill in SUBMIT or AUDIT status whose eborgid differs from the entity of its process
        // was submitted by a parent organization and blocks the cancel. For example, process
        // entity 100 with bill eborgid 200 adds that bill's number to unValidates.
        boolean existApproveBill = false;
        //上级组织已提交的单据
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", "in", checkApproveBills);
        qFilter.and("billstatus", "in", Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(),ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid",
                new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            // Bills with no mapped process, or a process without an entity, cannot be compared and
            // are skipped rather than reported.
            if (processId == null || processId == 0) {
                continue;
            }
            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }
            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId != entity) {
                unValidates.add(billNo);
            }
        }
        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            view.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s",
                    "ApproveOptimization_7", "epm-eb-formplugin", new Object[]{validateMessage}));
            return;
        }

        // Shows "related bill no longer exists" when no checked bill is in SUBMIT or AUDIT status
        // and either no row is local or none of the collected ids exists as a report process. For
        // example, a batch of workflow rows whose bills were deleted ends here.
        if (!existApproveBill && (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess"
                , new QFilter[]{new QFilter("id", "in", relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "", "", new Object[0]));
            return;
        }
        showCancelConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * 批量撤销 跳转撤销确认框
     *
     * @param view               视图
     * @param relateApproveBills 批量撤销的关联的审核单据（关联的单据-分为本地审核和工作流审核数据）
     * @param pluginName         插件名称
     */
    private void showCancelConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName, boolean containLocalApprove) {
        // Reads the model from the view's "model" field, which must hold a DynamicObject. The
        // related ids are passed as JSON, and the local flag is passed as a string that
        // batchCancelBills reads back with Convert.toBool.
        IDataModel model = view.getModel();
        Long modelId = ((DynamicObject) model.getValue("model")).getLong("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchcancelconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
        customMap.put("containLocalApprove", String.valueOf(containLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, CANCEL_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * 批量撤销，调用操作执行撤销，根据撤销结果弹窗提示
     *
     * @param view       视图
     * @param returnData 撤销确认框返回数据
     * @param pluginName 插件名称
     */
    public void batchCancelBills(IFormView view, Object returnData, String pluginName) {
        if (returnData == null) {
            return;
        }
        // The confirmation page is expected to return a JSON map holding at least
        // containLocalApprove and relateApproveBills. A null or empty map ends the method without
        // doing anything.
        Map<String, Object> retData = SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
        if (retData == null || retData.size() == 0) {
            return;
        }
        boolean containLocalApprove = Convert.toBool(retData.get("containLocalApprove"), false);
        List<Long> relateApproveBills = SerializationUtils.fromJsonString(retData.get("relateApproveBills")
                .toString(), ArrayList.class);
        Map<String, String> errMessages = new HashMap<>(16);
        Map<Long, String> billInfoMap = new HashMap<>(16);
        List<Long> toCancelBills = new ArrayList<>(16);
        // Only ids that have an eb_approvebill row go to the unsubmit operation. Local-approval
        // process ids are reset in the containLocalApprove block further down instead.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, billno, eborgid", new QFilter[]{new QFilter("id", "in", relateApproveBills)});
        for (DynamicObject approveBill : approveBills) {
            String billNo = approveBill.getString("billno");
            long approveBillId = approveBill.getLong("id");
            billInfoMap.put(approveBillId, billNo);
            toCancelBills.add(approveBillId);
        }
        Map<String, Set<String>> successInfos = new HashMap<>(16);
        Set<String> successInfo = new HashSet<>(16);
        // The unsubmit01 operation on eb_approvebill runs with the business app set to bgm and the
        // fromreport marker, as one call for all bills.
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");
        op.setVariableValue("fromreport", "fromreport");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill",
                toCancelBills.toArray(), op);
        // On success, the successful primary keys are turned back into bill numbers for the result
        // dialog.
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            successPkIds.forEach(e -> successInfo.add(billInfoMap.get(ConvertUtils.toLong(e))));
        } else {
            // On failure, every error or validation entry is keyed by bill number. If the
            // operation gave only an overall message, that message is copied onto every bill that
            // was sent.
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String billNo = billInfoMap.get(ConvertUtils.toLong(iOperateInfo.getPkValue()));
                errMessages.put(billNo, iOperateInfo.getMessage());
            }
            if (errMessages.size() == 0 && StringUtils.isNotEmpty(operationResult.getMessage())) {
                for (Long toCancelBill : toCancelBills) {
                    String billNo = billInfoMap.get(toCancelBill);
                    errMessages.put(billNo, operationResult.getMessage());
                }
            }
        }
        // For local approval, relateApproveBills holds report process ids. Their templates, names
        // and approval bills are loaded so that the process status can be reset and the bill
        // entries removed.
        if (containLocalApprove) {
            String fields = "id, template.name as tempName, template.id as tempId, approvebill";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields,
                    new QFilter[]{new QFilter("id", "in", relateApproveBills)});
            List<Long> processIds = new ArrayList<>(16);
            List<Long> tempIds = new ArrayList<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
            Map<Long, String> tempNameMap=new HashMap<>(16);
            Set<String> success_tmp = new HashSet<>(16);
            processes.forEach(e -> {
                processIds.add(e.getLong("id"));
                tempIds.add(e.getLong("tempId"));
                success_tmp.add(e.getString("tempName"));
                approveBillIds.add(e.getLong("approvebill"));
                tempNameMap.put(e.getLong("approvebill"), e.getString("tempName"));
            });
            boolean canCancelBill = true;
            // If any approval bill of these processes has a parent-organization bill in approval,
            // none of the local processes is reset. The error is keyed by template name, or by ""
            // when the name is unknown.
            for (Long approveBillId : approveBillIds) {
                String billNo = ApproveUtils.getInstance().isParentEntityInApprove(approveBillId);
                if (billNo != null) {
                    errMessages.put(tempNameMap.getOrDefault(approveBillId,""), ResManager.loadResFormat("存在上级组织提交的单据【%1】，不能撤销或反审核。",
                            "CommitCheck_11", "epm-eb-formplugin", billNo));
                    canCancelBill = false;
                }
            }
            if(canCancelBill){
                // The reset is widened to every related process across all entities. The two
                // updates split on fmodifier: rows with 0 or null get status '0' and rows with a
                // modifier get '7'. Each row therefore gets exactly one status, and both updates
                // clear the submit info and the bill link.
                Set<Long> process_all = ApproveUtils.getInstance().getProcessRefReportProcessInfoWithAllEntity(processIds);
                if (process_all.size() != 0) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                    sqlBuilder.appendIn("fid", process_all.toArray());
                    sqlBuilder.append(" and (fmodifier = 0 or fmodifier is null)");
                    DB.execute(DBRoute.of("epm"), sqlBuilder);
                    sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                    sqlBuilder.appendIn("fid", process_all.toArray());
                    sqlBuilder.append(" and fmodifier != 0");
                    DB.execute(DBRoute.of("epm"), sqlBuilder);
                }
                // Approval descriptions are deleted and the templates are removed from the bill
                // entries. The eb_reportprocess cache is then cleared so that later reads see the
                // SQL changes made above.
                ApproveUtils.getInstance().deleteRefApproveDesc(processIds);
                deleteTemplateInApproveBill(approveBillIds, tempIds);
                UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
                // Local cancels are reported by template name, next to the bill numbers of the
                // workflow cancels, in the same success set.
                successInfo.addAll(success_tmp);
            }
        }
        if (successInfo.size() != 0) {
            successInfos.put(ResManager.loadKDString("已撤销", "", "", new Object[0]), successInfo);
        }
        String opName = ResManager.loadKDString("撤销", "", "", new Object[0]);
        // successInfos and errMessages go to the shared result dialog under the operation name
        // "撤销".
        CentralAppBillService.getInstance().showOperationResult(opName, successInfos, errMessages, view, pluginName);
    }

    /**
     * Removes the given templates from their approval bills, and deletes a bill header once it has
     * no entries left. approveBillIds and tempIds are parallel lists: index i pairs bill i with
     * template i, and extra elements in the longer list are ignored. Ends by clearing the
     * eb_approvebill cache.
     */
    public void deleteTemplateInApproveBill(List<Long> approveBillIds, List<Long> tempIds) {
        Map<Long, Boolean> existTemp = new HashMap<>(16);
        Map<Long, Set<Long>> billTemps = new HashMap<>(16);
        // Groups the templates to remove by bill. For example, bills [10, 10, 11] with templates
        // [A, B, C] give 10→{A, B} and 11→{C}.
        for (int i = 0; i < Math.min(approveBillIds.size(), tempIds.size()); i++) {
            billTemps.computeIfAbsent(approveBillIds.get(i), k -> new HashSet<>(16)).add(tempIds.get(i));
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftempid from t_eb_approvebillentry where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        // Reads every entry of the affected bills. Any entry whose template is not being removed
        // marks that bill as keeping entries, so its header survives.
        try (DataSet ds = DB.queryDataSet("queryApproveEntry", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tempId = row.getLong("ftempid");
                Set<Long> billTempIds = billTemps.get(row.getLong("fid"));
                if (billTempIds != null && billTempIds.contains(tempId)) {
                    continue;
                }
                existTemp.put(row.getLong("fid"), true);
            }
        }
        // Each bill's entries are deleted with its own statement, because the template set differs
        // per bill.
        for (Map.Entry<Long, Set<Long>> billTemp : billTemps.entrySet()) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_approvebillentry where fid = ? and ", new Object[]{billTemp.getKey()});
            sqlBuilder.appendIn("ftempid", billTemp.getValue().toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }

        // Bills with no surviving entry are deleted. For example, bill 10 with entries A and B,
        // after removing only A, keeps its header; removing both deletes it. A bill with no
        // entries at all is also deleted.
        List<Long> toRemoveApproveBills = new ArrayList<>(approveBillIds);
        toRemoveApproveBills.removeAll(existTemp.keySet());
        if (toRemoveApproveBills.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_approvebill where ");
            sqlBuilder.appendIn("fid", toRemoveApproveBills.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 批量审批
     *
     * @param view              	视图
     * @param entryKey          	表格key
     * @param pluginName        	插件名称
     * @param modelId           	模型id
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId) {
        // Legacy entry: grid rows only, with neither the list mode nor the new approval-bill
        // entry.
        batchApprove(view, entryKey, pluginName, modelId, false);
    }

    /**
     * 批量审批新入口
     *
     * @param view                  视图
     * @param entryKey              表格key
     * @param pluginName            插件名称
     * @param modelId               模型id
     * @param isApprove        		是否调用新入口
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApprove) {
        // New-entry variant, opened from a single bill rather than from the approval bill list.
        batchApprove(view, entryKey, pluginName, modelId, false, isApprove);
    }

    /**
     * 批量审批
     *
     * @param view              	视图
     * @param entryKey          	表格key
     * @param pluginName        	插件名称
     * @param modelId           	模型id
     * @param isApproveList     	是否从审批单据列表里面进入新审批
     * @param isApprove        		是否调用新入口
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApproveList, boolean isApprove) {
        // Gathers the rows to approve and passes them to checkAuditAndShowApprovePage. With
        // isApprove, rows are eb_approvebill records whose billno and billstatus are aliased to
        // reportname and status, so the checks can read them like grid rows. Without it, rows are
        // the selected grid rows of entryKey.
        List<Long> approveBillIds = new ArrayList<>(16);
        Map<Long,DynamicObject> approveInfos = new HashMap<>(16);
        int[] selectRows;
        if(isApprove){
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
            // In list mode, every checked row of billlistap is used. selectRows becomes the
            // positions 0..n-1 in approveBillIds, which getRowDynamicInfo then uses to find each
            // bill's record.
            if (isApproveList) {
                // 列表界面审核勾选的所有单据
                BillList billList = view.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                selectedRows.forEach(e -> approveBillIds.add(ConvertUtils.toLong(e.getPrimaryKeyValue())));
                DynamicObjectCollection  bills = QueryServiceHelper.query("eb_approvebill", fields,
                        new QFilter[]{new QFilter("id", "in", approveBillIds)});
                bills.forEach(e-> approveInfos.put(e.getLong("id"), e));
                selectRows = new int[approveBillIds.size()];
                for (int i = 0; i < approveBillIds.size(); i++) {
                    selectRows[i] = i;
                }
            } else {
                // In single-bill mode, the bill comes from the primary key of the
                // BillShowParameter, and the page must have been opened with that parameter type.
                Object pkId = ConvertUtils.toLong(((BillShowParameter)view.getFormShowParameter()).getPkId());
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                        new QFilter[]{new QFilter("id", "=", pkId)});
                if(bill == null){
                    view.showTipNotification(ResManager.loadKDString("单据已不存在，请检查",
                            "", "", new Object[0]));
                    return;
                }
                selectRows = new int[]{0};
                approveInfos.put(bill.getLong("id"),bill);
                approveBillIds.add(bill.getLong("id"));
            }
        }else{
            EntryGrid control = view.getControl(entryKey);
            selectRows= control.getSelectRows();
        }

        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择审核数据",
                    "", "", new Object[0]));
            return;
        }

        // processIds starts empty. It is filled only by workflow grid rows, and only those take
        // part in the later parent-organization check.
        checkAuditAndShowApprovePage(view, selectRows, approveBillIds, new ArrayList<>(16),
                approveInfos,entryKey, pluginName,modelId,isApproveList, isApprove);
    }

    /**
     * Validates rows for approval and opens either the confirmation page or, for a central
     * approval main bill, the tip page. Local and workflow rows are mutually exclusive. Once one
     * kind has been seen, rows of the other kind are counted but not examined further, because the
     * mix itself is reported as an error.
     */
    public void checkAuditAndShowApprovePage(IFormView view, int[] selectRows, List<Long> approveBillIds, List<Long> processIds,
                                             Map<Long, DynamicObject> approveInfos, String entryKey, String pluginName,
                                             long modelId, boolean isApproveList, boolean isApprove){
        // Caches the permitted entity ids per business model, so that rows of the same model query
        // the permission helper only once.
        Map<Long, Set<Long>>  entityPermIds = new HashMap<>(16);

        Set<String> statusNotMatch = new HashSet<>(16);
        Set<String> cannotApproveBills = new HashSet<>(16);
        Set<Long> relateApproveBills = new HashSet<>(16);
        Set<String> notMatchingWorkFlows =  new HashSet<>(16);
        Set<String> notEntityPermBills = new HashSet<>(16);
        Set<Long> centralApproveBills = new HashSet<>(16);
        Set<Long> checkApproveBills = new HashSet<>(16);
        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;
        List<DynamicObject> rows = new ArrayList<>(16);
        List<Long> approveIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getRowDynamicInfo(view, selectRow, approveBillIds, approveInfos, entryKey, isApprove);
            // In bill mode, selectRow indexes approveBillIds directly. In grid mode, the bill id
            // comes from the row's approvebill reference.
            long approveBill = isApprove ? approveBillIds.get(selectRow) : entryRowEntity.getLong("approvebill.id");
            approveIds.add(approveBill);
            rows.add(entryRowEntity);
        }
        Map<Long, String> auditTypeMap=new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveIds,auditTypeMap);
        // key:报表id  value:归口审核单据id
        Map<String,String> approveMap = new HashMap<>(16);
        for(int i = 0; i< rows.size();i++){
            DynamicObject dynamicObject = rows.get(i);
            String reportName = dynamicObject.getString("reportname");
            String status = dynamicObject.getString("status");
            // A row passes the status check when its status equals the UNDERWAY state's name or
            // the literal "B". Any other value puts its name into statusNotMatch.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status) && !"B".equals(status)) {
                statusNotMatch.add(reportName);
                continue;
            }
            long approveBill = approveIds.get(i);
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill,auditTypeMap.get(approveBill))) {
                containLocalApprove = true;
                if(containWorkFlowApprove){
                    continue;
                }
                if(isApprove){
                    // In bill mode, a locally approved bill whose rptprocesstype is "1" cannot be
                    // matched to a workflow and is reported.
                    if("1".equals(dynamicObject.getString("rptprocesstype"))){
                        notMatchingWorkFlows.add(reportName);
                    }else{
                        // A null permission set means no restriction, so the row passes. Otherwise
                        // the bill's eborgid must be in the set. Passing bills contribute all
                        // their related report process ids.
                        Set<Long> entityIds = getEntityPermIdInApproveList(entityPermIds, dynamicObject);
                        if(entityIds != null && !entityIds.contains(dynamicObject.getLong("eborgid"))){
                            notEntityPermBills.add(reportName);
                        }else{
                            relateApproveBills.addAll(ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(approveBill)));
                        }
                    }
                }else{
                    relateApproveBills.add(dynamicObject.getLong("process.id"));
                }
            } else {
                containWorkFlowApprove = true;
                if(containLocalApprove){
                    continue;
                }
                // For workflow rows, approval needs a task for this bill assigned to the current
                // user.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if(taskId == null || taskId == 0){
                    // Without such a task, a grid row whose bill is at a waiting node
                    // (isCurWaitNode) is treated as a central approval main bill, recorded as
                    // process id→bill id for the tip page. Anything else counts as a bill the user
                    // cannot approve.
                    if(!isApprove && ApproveUtils.getInstance().isCurWaitNode(approveBill)){
                        centralApproveBills.add(approveBill);
                        long processId = dynamicObject.getLong("process.id");
                        approveMap.put(String.valueOf(processId), String.valueOf(approveBill));
                        processIds.add(processId);
                    }else{
                        cannotApproveBills.add(reportName);
                    }
                }else {
                    relateApproveBills.add(approveBill);
                    if(!isApprove){
                        processIds.add(dynamicObject.getLong("process.id"));
                    }
                }
            }
            checkApproveBills.add(approveBill);
        }
        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        // Only processes collected above are loaded. Rows that added nothing to processIds find no
        // mapping in the loop below and skip the organization comparison.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill", new QFilter[]{new QFilter("id", "in", processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }
        boolean existApproveBill = false;
        //上级组织已提交的单据
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", "in", checkApproveBills);
        qFilter.and("billstatus", "in", Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill"
                , "id, billno, eborgid", new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            // In list mode, a bill in SUBMIT or AUDIT status only proves that related data exists;
            // the parent-organization comparison is skipped.
            if (isApproveList) {
                continue;
            }
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }
            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }
            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId != entity) {
                unValidates.add(billNo);
            }
        }

        List<String> errMessages = new ArrayList<>(16);
        String statusErrMessage = String.join("、", statusNotMatch);
        // Messages name the items "报表" for grid rows and "单据" for approval bills.
        String type = ResManager.loadKDString("报表", "", "", new Object[0]);
        if(isApprove){
            type = ResManager.loadKDString("单据", "", "", new Object[0]);
        }
        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadResFormat("%1 %2不是已提交状态，不允许审核",
                    "", "", new Object[]{type, statusErrMessage}));
        }
        String approveErrMessage = String.join("、", cannotApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)) {
            errMessages.add(ResManager.loadResFormat("不能审核非本人处理的%1：%2",
                    "", "", new Object[]{type, approveErrMessage}));
        }
        String errMessage1 = String.join("、", notMatchingWorkFlows);
        if (StringUtils.isNotEmpty(errMessage1)) {
            errMessages.add(ResManager.loadKDString("单据%s未能匹配对应的工作流",
                    "", "", new Object[]{errMessage1}));
        }
        String errMessage2 = String.join("、", notEntityPermBills);
        if (StringUtils.isNotEmpty(errMessage2)) {
            errMessages.add(ResManager.loadKDString("不能审核无对应编制组织权限的单据%s",
                    "", "", new Object[]{errMessage2}));
        }
        if(containLocalApprove && containWorkFlowApprove){
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和本地审核单据",
                    "", "", new Object[0]));
        }
        // A central main bill cannot be approved together with ordinary workflow or local bills,
        // and only one central main bill is allowed per batch. For example, two central bills and
        // no other approvable bill give the second error.
        if(centralApproveBills.size() > 0 && relateApproveBills.size() != 0){
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和归口审核单据",
                    "", "", new Object[0]));
        }
        if(centralApproveBills.size() > 1 && relateApproveBills.size() == 0 ){
            errMessages.add(ResManager.loadKDString("不能同时审核多个归口审核主单据",
                    "", "", new Object[0]));
        }
        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s",
                    "", "", new Object[]{validateMessage}));
        }
        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }

        // Same "related bill no longer exists" rule as batchCancel, but it is skipped when central
        // bills were found, since those go to the tip page.
        if (!existApproveBill &&
                centralApproveBills.size() == 0 &&
                (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess",
                                            new QFilter[]{new QFilter("id", "in", relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "", "", new Object[0]));
            return;
        }
        if(centralApproveBills.size() == 0){
            showApproveConfirmPage(view, relateApproveBills, pluginName, modelId, containLocalApprove);
        }else{
            showApproveTipPage(view, approveMap, pluginName, modelId);
        }
    }

    /**
     * 批量审核待 跳转等待页面
     *
     * @param view                 视图
     * @param bills                批量审核工作流的关联对应的单据key 报表 value 归口审批单据
     * @param pluginName           插件名称
     * @param modelId              模型id
     */
    private void showApproveTipPage(IFormView view, Map<String, String> bills, String pluginName, long modelId) {
        // Opens the eb_approvetip modal with the process id→central bill id map as JSON. Its close
        // callback uses APPROVE_CLOSE_KEY_TIP.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvetip");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("bills", SerializationUtils.toJsonString(bills));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY_TIP));
        view.showForm(formShowParameter);
    }

    /**
     * 批量审核待确认框
     *
     * @param view                 视图
     * @param relateApproveBills   批量审核工作流的关联审核单据（关联的单据-分为本地审核和工作流审核数据）
     * @param pluginName           插件名称
     * @param modelId              模型id
     * @param isLocalApprove       是否为本地审核
     */
    public void showApproveConfirmPage(IFormView view, Collection<Long> relateApproveBills, String pluginName, long modelId, boolean isLocalApprove) {
        // Configures the shared eb_approveopconfirm page through custom params. invisible_object
        // lists controls hidden from the start. alterRelateInvisible maps each ApproveDecisionEnum
        // index to a list of controls tied to that decision. The REJECT_CLOSE_KEY control is
        // hidden in both modes.
        FormShowParameter  formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> approveObjects = new ArrayList<>(16);
        List<String> opinionObjects = new ArrayList<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        List<String> localObjects = new ArrayList<>(16);
        invisibleObjects.add(REJECT_CLOSE_KEY);
        // In local mode, the workflow reject options are hidden, and only the REJECT_LOCAL
        // decision carries a control list, so REJECT_TASK and REJECT_REPORT get empty lists. In
        // workflow mode, localreject is hidden and REJECT_LOCAL gets an empty list.
        if(isLocalApprove){
            invisibleObjects.add("reject");
            invisibleObjects.add("rejectonreport");
            localObjects.add("auditpasspanel");
            localObjects.add("rejectnode");
            localObjects.add("mustreject");
            localObjects.add("status");
            localObjects.add("tip");
        }else{
            invisibleObjects.add("localreject");
            opinionObjects.add("auditpasspanel");
            opinionObjects.add("status");
            opinionObjects.add("tip");
            reportObjects.add("auditpasspanel");
            reportObjects.add("mustreject");
        }
        // The APPROVE decision carries the reject panel and the reject node in both modes.
        approveObjects.add("rejectpanel");
        approveObjects.add("rejectnode");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.APPROVE.getIndex(), approveObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_LOCAL.getIndex(), localObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));

        customMap.put("containLocalApprove", String.valueOf(isLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * 批量审核确认框执行结果判断
     *
     * @param retData                 确认框返回数据
     */
    public boolean isApproveConfirm(Object retData) {
        // True only when the confirmation page returned exactly the text "success"; null and any
        // other value count as not confirmed.
        if (retData == null) {
            return false;
        }
        return "success".equals(retData.toString());
    }

    /**
     * 获取组织权限
     *
     * @param entityPermIds  缓存整合的数据  key:业务模型id  value 单据的编制组织权限
     * @param dynamicObject  选择的行数据 对应的单据
     */
    public Set<Long> getEntityPermIdInApproveList(Map<Long, Set<Long>> entityPermIds, DynamicObject dynamicObject) {
        // Returns the entity ids the user may read in the bill's business model, or null when the
        // permission helper returned null, which callers treat as no restriction. A null from the
        // helper is cached as the sentinel {-1}, so later calls for the same model return null
        // again without another query.
        if(dynamicObject == null){
            // A missing row yields an empty set, not null. The caller then finds the bill's
            // organization missing from it and reports no entity permission.
            return new HashSet<>(16);
        }
        long bizModelId = dynamicObject.getLong("bizmodelid");
        Set<Long> hasPerms = entityPermIds.get(bizModelId);
        if (hasPerms == null) {
            hasPerms = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("modelid"),
                    bizModelId, DimMembPermType.READ,true);

            if (hasPerms == null) {
                entityPermIds.put(bizModelId, Collections.singleton(-1L));
                return null;
            } else {
                entityPermIds.put(bizModelId, hasPerms);
            }
        } else {
            // A cached {-1} is the sentinel for "helper returned null" and is turned back into
            // null.
            if (hasPerms.size() == 1 && hasPerms.contains(-1L)) {
                return  null;
            }
        }
        return hasPerms;
    }

    /**
     * 获取审核中的数据
     *
     * @param view                 视图
     * @param selectRow            选中行号
     * @param approveBillIds       审批单据ids
     * @param approveInfos         审批单据信息
     * @param entryKey             分录key
     * @param isApprove            是否为审核列表进入新入口
     */
    private DynamicObject getRowDynamicInfo(IFormView view, int selectRow, List<Long> approveBillIds
            , Map<Long, DynamicObject> approveInfos, String entryKey, boolean isApprove){
        // In bill mode, the row is the record prefetched into approveInfos for the bill at
        // position selectRow. Otherwise it is the grid row at that index of entryKey.
        DynamicObject entryRowEntity;
        if(isApprove){
            entryRowEntity = approveInfos.get(approveBillIds.get(selectRow));
        }else{
            entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRow);
        }
        return entryRowEntity;
    }

    /**
     * 打开批量下载页面
     *
     * @param view                 视图
     * @param modelId              模型id
     */
    public void openDownloadPage(IFormView view, Long modelId) {
        // Opens the eb_exportfilelist list as a 960×580 multi-select modal. Both the list filter
        // and the custom params limit it to the given model and the current user as creator.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        Long userId = UserUtils.getUserId();
        showParameter.setCustomParam("model",modelId);
        showParameter.setCustomParam("creater", userId);
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", modelId));
        filters.add(new QFilter("creater", "=", userId));
        showParameter.getListFilterParameter().setQFilters(filters);
        view.showForm(showParameter);
    }

    /**
     * 批量反审核
     *
     * @param view                 视图
     * @param pluginName           插件名称
     */
    public void batchUnAudit(IFormView view, String pluginName){
        // Validates the selected billlist_entity rows for un-audit and opens the matching
        // confirmation. Only COMPLETED rows qualify. Local rows are carried by process id and
        // workflow rows by approval bill id, and a mix of both is rejected.
        EntryGrid control = view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择反审核数据",
                    "", "", new Object[0]));
            return;
        }
        List<String> statusNotMatch = new ArrayList<>(16);
        List<String> cannotUnApproveBills = new ArrayList<>(16);
        List<Long> relateApproveBills = new ArrayList<>(16);
        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;
        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        Set<Long> checkApproveBills = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }
        Map<Long,String> auditTypeMap = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds,auditTypeMap);
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            String status = entryRowEntity.getString("status");
            if (!BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                statusNotMatch.add(reportName);
                continue;
            }
            long approveBill = entryRowEntity.getLong("approvebill.id");
            long processId = entryRowEntity.getLong("process.id");
            // Every COMPLETED row's process is recorded for the parent-organization check,
            // including rows skipped later because of a local/workflow mix.
            processIds.add(processId);
            if(ApproveUtils.getInstance().notInWorkFlow(approveBill,auditTypeMap.get(approveBill))){
                containLocalApprove = true;
                if(containWorkFlowApprove){
                    continue;
                }
                relateApproveBills.add(entryRowEntity.getLong("process.id"));
            }else{
                containWorkFlowApprove = true;
                if(containLocalApprove){
                    continue;
                }
                // A workflow bill on which the current user still has a task is still in flow and
                // cannot be un-audited. Only bills without such a task are kept.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if(taskId != null && taskId != 0){
                    cannotUnApproveBills.add(reportName);
                }else{
                    relateApproveBills.add(approveBill);
                }
            }
            checkApproveBills.add(approveBill);
        }
        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess",
                "id, entity, approvebill", new QFilter[]{new QFilter("id", "in", processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }
        boolean existApproveBill = false;
        //上级组织已提交的单据
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", "in", checkApproveBills);
        qFilter.and("billstatus", "in", Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(),ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, billno, eborgid", new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }
            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }
            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            // Several processes can share one bill, so each bill number is listed only once.
            if (orgId != entity && !unValidates.contains(billNo)) {
                unValidates.add(billNo);
            }
        }
        List<String> errMessages = new ArrayList<>(16);
        String statusErrMessage = String.join("、", statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s不是已审核状态，不允许反审核",
                    "", "", new Object[]{statusErrMessage}));
        }
        String approveErrMessage = String.join("、", cannotUnApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)) {
            errMessages.add(ResManager.loadKDString("报表%s还在流转中，不能反审核",
                    "", "", new Object[]{approveErrMessage}));
        }
        if(containLocalApprove && containWorkFlowApprove){
            errMessages.add(ResManager.loadKDString("不能同时反审核工作流单据和本地审核单据",
                    "", "", new Object[0]));
        }
        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)) {
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s",
                    "", "", new Object[]{validateMessage}));
        }
        String errMessage = String.join(";", errMessages);
        if (StringUtils.isNotEmpty(errMessage)) {
            view.showTipNotification(errMessage);
            return;
        }

        // Same "related bill no longer exists" rule as batchCancel. For local rows, it passes if
        // at least one collected process id still exists.
        if (!existApproveBill &&
                (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess",
                        new QFilter[]{new QFilter("id", "in", relateApproveBills)}))) {
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "", "", new Object[0]));
            return;
        }
        showUnApproveConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * 批量反审核确认框
     *
     * @param view                 视图
     * @param relateApproveBills   批量反审核的关联数据（本地审核为报表id，工作流审核为审核单据id）
     * @param pluginName           插件名称
     * @param isLocalApprove       是否为本地审核
     */
    public void showUnApproveConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName,boolean isLocalApprove) {
        // The two modes return different data. Local mode stores the process ids in the page cache
        // under toUnAuditBills and shows an OK/Cancel message box. Workflow mode reuses the
        // eb_batchcancelconfirm form with its own caption and label. Both callbacks use
        // UN_AUDIT_CLOSE_KEY, so batchUnAuditBills must be called with the same isLocalApprove
        // value.
        if(isLocalApprove){
            view.getPageCache().put("toUnAuditBills", SerializationUtils.toJsonString(relateApproveBills));
            view.showConfirm(ResManager.loadKDString("反审核后报表状态将无法恢复，请确认",
                            "", "", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(UN_AUDIT_CLOSE_KEY, pluginName));
        }else{
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_batchcancelconfirm");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> customMap = new HashMap<>(16);
            IDataModel model = view.getModel();
            Long modelId = ((DynamicObject) model.getValue("model")).getLong("id");
            customMap.put("modelId", modelId);
            customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
            customMap.put("containLocalApprove", String.valueOf(false));
            customMap.put("definedLabelText",
                    ResManager.loadKDString("本次操作会反审核的报表如下：", "", "", new Object[0]));
            formShowParameter.setCustomParams(customMap);
            formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, UN_AUDIT_CLOSE_KEY));
            formShowParameter.setCaption(ResManager.loadKDString("反审核操作确认",
                    "", "", new Object[0]));
            view.showForm(formShowParameter);
        }
    }

    /**
     * Applies an un-audit after its confirmation. In local mode, returnData must be the
     * MessageBoxResult from the confirm box. In workflow mode, it must be the JSON map returned by
     * eb_batchcancelconfirm.
     */
    public void batchUnAuditBills(IFormView view, Object returnData, String pluginName, String appId, boolean isLocalApprove) {
        if(isLocalApprove){
            String toUnAuditBillsJson = view.getPageCache().get("toUnAuditBills");
            // The cached ids are removed before the Cancel check, so a cancelled confirmation does
            // not leave stale ids for a later call.
            view.getPageCache().remove("toUnAuditBills");
            MessageBoxResult result = (MessageBoxResult) returnData;
            if (MessageBoxResult.Cancel == result) {
                return;
            }
            List<Long> auditBillIds = SerializationUtils.fromJsonString(toUnAuditBillsJson, ArrayList.class);
            String fields = "id, template.id as tempId, approvebill";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields,
                        new QFilter[]{new QFilter("id", "in", auditBillIds)});
            List<Long> processIds = new ArrayList<>(16);
            List<Long> tempIds = new ArrayList<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
                // For each local process, its template and approval bill are collected in parallel
                // lists, index by index, as deleteTemplateInApproveBill expects.
                processes.forEach(e -> {
                    processIds.add(e.getLong("id"));
                    tempIds.add(e.getLong("tempId"));
                    approveBillIds.add(e.getLong("approvebill"));
                });
                //按是否有修改人分别重置报表状态
                SqlBuilder sqlBuilder = new SqlBuilder();
                // Unlike batchCancelBills, only the selected processes are reset, not the related
                // processes of other entities. The same fmodifier split applies: status '0' for
                // unmodified rows and '7' for modified ones.
                sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                sqlBuilder.appendIn("fid", processIds.toArray());
                sqlBuilder.append(" and (fmodifier = 0 or fmodifier is null)");
                DB.execute(DBRoute.of("epm"), sqlBuilder);

                sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
                sqlBuilder.appendIn("fid", processIds.toArray());
                sqlBuilder.append(" and fmodifier != 0");
                DB.execute(DBRoute.of("epm"), sqlBuilder);
                ApproveUtils.getInstance().deleteRefApproveDesc(processIds);
                view.showSuccessNotification(ResManager.loadKDString("反审核成功",
                        "", "", new Object[0]));
                deleteTemplateInApproveBill(approveBillIds, tempIds);
                UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        }else{
            if (returnData == null) {
                return;
            }
            Map<String, Object> retData = SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
            if (retData == null || retData.size() == 0) {
                return;
            }
            List<Long> relateApproveBills = SerializationUtils.fromJsonString(retData.get("relateApproveBills")
                    .toString(), ArrayList.class);
            // The unaudit operation runs under the caller-given app id. After success, the reject
            // opinion instances of every report process tied to these bills are updated.
            OperateOption op = OperateOption.create();
            op.setVariableValue("currbizappid", appId);
            OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "eb_approvebill",
                    relateApproveBills.toArray(), op);
            if (operationResult.isSuccess()) {
                Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(relateApproveBills);
                ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, relateApproveBills);
                view.showSuccessNotification(ResManager.loadKDString("反审核成功",
                        "", "", new Object[0]));
            } else {
                view.showOperationResult(operationResult);
            }
        }
    }

    /**
     * 打开驳回信息的确认页面
     *
     * @param view          视图
     * @param pluginName    页面对应插件
     * @param modelId        模型id
     * @param selectProcessIds 驳回的报表
     */
    public void openRejectPage(IFormView view, String pluginName, Long approveBillId, Long modelId, Collection<Long> selectProcessIds){
        // Opens eb_approveopconfirm to enter a workflow reject for one approval bill, with
        // REJECT_TASK preselected. When the parent view is a workflow audit page, its decision,
        // message and chosen reject node are copied in. The selected processes are passed on as
        // well, and the page hides its opinion and pass panels.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        IFormView parentView = view.getParentView();
        // 是否是从审核页面进入
        boolean fromAuditPage = isFromAuditPage(parentView);
        if(fromAuditPage){
            IDataModel model = parentView.getModel();
            // 默认选择处理类型以审核界面为基础
            Object decision = model.getValue("combo_decision");
            customMap.put("decision", decision);
            // 填写对应的审核信息
            Object approveMessage = model.getValue("msg_approval");
            customMap.put("approveMessage", approveMessage);
            // 对应指定的驳回节点
            Object nodeValue = model.getValue("textfield_nextnodevalue");
            // The parent's next-node value is expected as users, then "_and_", then the node id.
            // The user part has 、 replaced with _ and its last character dropped before it is
            // joined with #. For example, "u1、u2、_and_N1" gives rejectNode "N1#u1_u2".
            String[] split = nodeValue.toString().split("_and_");
            if(split.length >= 2){
                String userStr = split[0].trim();
                userStr = userStr.replaceAll("、","_");
                String nodeId = split[1];
                if(StringUtils.isNotEmpty(userStr)){
                    nodeId = nodeId + "#" + userStr.substring(0, userStr.length() - 1);
                }
                customMap.put("rejectNode", nodeId);
            }
            customMap.put("isFromAuditPage", "true");
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }
        // Only the one approval bill is passed, still as a JSON list, so the page can read it in
        // the same format as the batch confirmations.
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_TASK.getIndex());
        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> opinionObjects = new ArrayList<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        // From the audit page, the reject node is already fixed. The node picker is therefore also
        // tied to REJECT_TASK, and the page height is set to 490px.
        if(fromAuditPage){
            invisibleObjects.add("opinionpanel");
            invisibleObjects.add("auditpasspanel");
            invisibleObjects.add("flexpanelap");
            invisibleObjects.add("rejectonreport");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("490px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            opinionObjects.add("rejectnode");
        }
        opinionObjects.add("status");
        opinionObjects.add("tip");
        reportObjects.add(REJECT_CLOSE_KEY);
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("录入驳回信息",
                "", "", new Object[0]));
        view.showForm(formShowParameter);
    }

    /**
     * An audit page is recognized only by the two workflow form ids below; a null view counts as
     * not an audit page.
     */
    private boolean isFromAuditPage(IFormView view){
        if(view == null){
            return false;
        }
        String formId = view.getFormShowParameter().getFormId();
        return "wf_approvalpage_bac".equals(formId) || "wf_pcprocesspagetpl_epm".equals(formId);
    }

    /**
     * True only for the exact text "rejectAndClosePage". Null or empty return data means the
     * caller keeps its page open.
     */
    public boolean needRejectClose(Object returnData) {
        if(returnData == null || StringUtils.isEmpty(returnData.toString())){
            return false;
        }
        return "rejectAndClosePage".equals(returnData.toString());
    }

    /**
     * Prefers the approval bill bound to the page. A result of 0 means none, and the main approval
     * bill of the report in current_report_id is looked up instead.
     */
    public Long getApproveId(IFormView view) {
        Long taskApproveBill = ApproveBillHelper.getAppBillIdFromPage(view);
        if (taskApproveBill == 0) {
            String process = view.getPageCache().get("current_report_id");
            return ApproveUtils.getInstance().getProcessRefMainApproveBillId(ConvertUtils.toLong(process));
        }
        return taskApproveBill;
    }

    /**
     * 打开驳回部分报表的确认页面
     *
     * @param view          视图
     * @param pluginName    页面对应插件
     * @param modelId        模型id
     * @param selectProcessIds 驳回的报表
     */
    public void openSingleRejectPage(IFormView view, String pluginName, Long approveBillId, Long modelId, Collection<Long> selectProcessIds){
        // Same confirmation page, locked to REJECT_REPORT. The alternative panel is hidden, so the
        // user cannot switch to another decision. Selected processes are passed only when the
        // parent is a workflow audit page.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        IFormView parentView = view.getParentView();
        // 是否是从审核页面进入
        boolean fromAuditPage = isFromAuditPage(parentView);
        if(fromAuditPage){
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_REPORT.getIndex());
        List<String> invisibleObjects = new ArrayList<>(16);
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        List<String> reportObjects = new ArrayList<>(16);
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        invisibleObjects.add("auditpasspanel");
        invisibleObjects.add("alternative_panel");
        reportObjects.add(REJECT_CLOSE_KEY);
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);

        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("驳回部分报表",
                "", "", new Object[0]));
        view.showForm(formShowParameter);
    }

    /**
     * 审核提交前的校验
     *
     * @param view          视图
     * @param isList        是否从列表进入
     * @return                   是否已处理（为true时不再执行后续逻辑）
     */
    public boolean checkSelectRowType(IFormView view, boolean isList) {
        // Pre-submit check for rejected reports; true means the method handled the submit itself,
        // either by blocking it or by completing it. Without a linked approval bill, submission is
        // blocked while any selected report still has an unfinished reject. With a linked bill,
        // all selected processes must be in reject, or the method returns false and normal submit
        // continues. A process in reject must also be at its submit node, or rejected on report
        // with the current user dealing.
        String formId = view.getFormShowParameter().getFormId();
        if(StringUtils.isEmpty(formId)){
            return false;
        }
        Map<Long, Long> selectedReportProcessIdSet;
        if(isList){
            // In list mode, the selected rows are mapped to their main approval bills. Otherwise
            // the single current report is paired with getApproveId.
            selectedReportProcessIdSet = getSelectedReportProcessIdSet(view);
        }else{
            IPageCache pageCache = view.getPageCache();
            if(pageCache == null){
                return false;
            }
            Long processId = ConvertUtils.toLong(pageCache.get("current_report_id"));
            if(processId == 0){
                return false;
            }
            Long approveId = ApproveOptimization.getInstance().getApproveId(view);
            selectedReportProcessIdSet = new HashMap<>(16);
            selectedReportProcessIdSet.put(processId, approveId);
        }
        if(selectedReportProcessIdSet.size() == 0){
            return false;
        }
        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
        // True only when every selected report maps to bill 0, that is, to no approval bill at
        // all.
        boolean isNotRelateApprove = approveBills.size() == 1 && approveBills.contains(0L);
        Set<Long> processIds = new HashSet<>(selectedReportProcessIdSet.keySet());
        if (isNotRelateApprove){
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveBills);
            if(notAllDealProcesses.size() == 0){
                return false;
            }
            view.showTipNotification(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表: \r\n%s",
                    "", "", new Object[]{String.join("\r\n", notAllDealProcesses)}));
            return true;
        }else{
            Set<Long> inRejectProcessIds = new HashSet<>(16);
            instance.getInRejectApproveBills(approveBills, inRejectProcessIds);
            // For example, selecting p1 and p2 when only p1 is in reject returns false, so the
            // ordinary submit handles the batch.
            if(!inRejectProcessIds.containsAll(processIds)){
                return false;
            }
            //当前用户不能提交的驳回报表
            Set<Long> unableToSubmitProcessIds = new HashSet<>(16);
            for (Map.Entry<Long, Long> entry : selectedReportProcessIdSet.entrySet()) {
                Long approveBillId = entry.getValue();
                Long processId = entry.getKey();
                RejectStatus processRejectStatus = instance.getProcessRejectStatus(processId, approveBillId);
                if (!processRejectStatus.isSubmitNode()) {
                    if(!(processRejectStatus.isRejectOnReport() && processRejectStatus.isReportCurDeal())){
                        unableToSubmitProcessIds.add(processId);
                    }
                }
            }
            Set<String> tempNames = instance.getTempNameNumberByProcessIds(unableToSubmitProcessIds, true);
            if(tempNames.size() == 0){
                // When every process may be resubmitted, the reject status is updated and every
                // selected process is set to UNDERWAY's number directly in SQL. The cache is then
                // cleared so that reads see the new status.
                instance.updateRejectStatusByProcessIds(processIds, new HashSet<>(selectedReportProcessIdSet.values()));
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ",
                        new Object[]{BgTaskStateEnum.UNDERWAY.getNumber()});
                sqlBuilder.append(" where ");
                sqlBuilder.appendIn("fid", processIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
                UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
                view.showSuccessNotification(ResManager.loadKDString("提交成功", "", "", new Object[0]));
                return true;
            }
            view.showTipNotification(ResManager.loadKDString("当前用户不是 %s 报表的处理人，不能处理",
                    "", "", new Object[]{String.join("、", tempNames)}));
            return true;
        }
    }

    /**
     * 获取已勾选的行明细中 报表id
     *
     * @param view          视图
     * @return                   报表id与主审核单据id的映射
     */
    public Map<Long, Long> getSelectedReportProcessIdSet(IFormView view) {
        // Maps each selected billlist_entity report to its main approval bill id. Rows with an
        // empty process id are dropped, and no selection gives an empty map.
        Map<Long, Long> result = new HashMap<>(16);
        EntryGrid control = view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");
            if(!IDUtils.isEmptyLong(reportProcessId)){
                processIds.add(reportProcessId);
            }
        }
        return ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
    }


    /**
     * 打开批量审批操作设置页面
     *
     * @param view              视图
     * @param pluginName        插件名称
     * @param invisibleKeys     需要隐藏的key
     * @param modelId           模型id
     * @param entryKey          分录key
     */
    public void openBatchSetPage(IFormView view, String pluginName, String invisibleKeys, Long modelId, String entryKey) {
        // Opens the eb_batchsetopinion modal with the keys to hide and the model, with callback
        // key "batchSet". The selected rows are only checked to be non-empty and are not passed to
        // the page.
        EntryGrid entryGrid = view.getControl(entryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要批量设置的行。",
                    "", "", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchsetopinion");
        formShowParameter.setCustomParam("invisible", invisibleKeys);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "batchSet"));
        view.showForm(formShowParameter);
    }

    /**
     * Returns a new array on each call. These six workflow buttons are governed by
     * setWfRefBtnVisible.
     */
    public String[] getWFRefBtnKeys(){
        return new String[]{
                "btn_circulation",
                "btn_circulationrecord",
                "btn_allowaddsign",
                "btn_transfer",
                "btn_coordinate",
                "btn_coortransfer"
        };
    }

    /**
     * 设置工作流按钮的可见与否
     *
     * @param view 需要控制按钮可见性的表单
     */
    public void setWfRefBtnVisible(IFormView view){
        // The form whose buttons are changed is also the form that is checked.
        setWfRefBtnVisible(view, view);
    }

    /**
     * Hides all six buttons unless checkView was opened with SCENE = AUDITFLOW and has a parent
     * view with a page cache. In that case, each button follows a boolean flag in the parent's
     * cache. For example, btntransfer = "true" shows btn_transfer, and btn_coortransfer appears
     * only when both btncoordinate and btntransfer are true.
     */
    public void setWfRefBtnVisible(IFormView checkView, IFormView curView){
        String[] wfRefBtnKeys = getWFRefBtnKeys();
        if(checkView == null){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }
        Object scene = checkView.getFormShowParameter().getCustomParam("SCENE");
        if( scene == null || !"AUDITFLOW".equals(scene.toString())){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }
        IFormView parentView = checkView.getParentView();
        if(parentView == null){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        if(pageCache == null){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }
        List<String> visibleKeys = new ArrayList<>(16);
        List<String> invisibleKeys = new ArrayList<>(16);
        for (String wfRefBtnKey : wfRefBtnKeys) {
            if("btn_coortransfer".equals(wfRefBtnKey)){
                // btn_coortransfer has no flag of its own, so it depends on the coordinate and
                // transfer flags together.
                if(checkCacheExist(getRelateCacheKey("btn_coordinate"), pageCache) &&checkCacheExist(getRelateCacheKey("btn_transfer"), pageCache)){
                    visibleKeys.add(wfRefBtnKey);
                }else{
                    invisibleKeys.add(wfRefBtnKey);
                }
            }else{
                String relateCacheKey = getRelateCacheKey(wfRefBtnKey);
                if(checkCacheExist(relateCacheKey, pageCache)){
                    visibleKeys.add(wfRefBtnKey);
                }else{
                    invisibleKeys.add(wfRefBtnKey);
                }
            }
        }
        if(visibleKeys.size() != 0){
            curView.setVisible(true, visibleKeys.toArray(new String[0]));
        }
        if(invisibleKeys.size() != 0){
            curView.setVisible(false, invisibleKeys.toArray(new String[0]));
        }
    }

    /**
     * Maps a button key to its page-cache flag. Both circulation buttons share btncirculation. An
     * unknown or empty key gives "", which checkCacheExist treats as false.
     */
    private String getRelateCacheKey(String wfRefBtnKey){
        String relateCacheKey = "";
        if(StringUtils.isEmpty(wfRefBtnKey)){
            return relateCacheKey;
        }
        switch (wfRefBtnKey){
            case "btn_circulation":
            case "btn_circulationrecord":
                relateCacheKey = "btncirculation";
                break;
            case "btn_allowaddsign":
                relateCacheKey = "allowaddsign";
                break;
            case "btn_transfer":
                relateCacheKey = "btntransfer";
                break;
            case "btn_coordinate":
                relateCacheKey = "btncoordinate";
                break;
            default:
                break;
        }
        return relateCacheKey;
    }

    /**
     * A missing or non-boolean cached value counts as false, through Convert.toBool's default.
     */
    private boolean checkCacheExist(String relateCacheKey, IPageCache pageCache){
        if(pageCache == null || StringUtils.isEmpty(relateCacheKey)){
            return false;
        }
        String relateCacheValue = pageCache.get(relateCacheKey);
        return Convert.toBool(relateCacheValue, false);
    }


    /**
     * 打开导出页面
     *
     * @param view                  视图
     * @param approveBillId         新审核单据id
     * @param modelId               模型id
     */
    public void openExportPageFromList(IFormView view, Long approveBillId, Long modelId){
        // Exports every report of the bill, because a null process list selects all of them.
        openExportPageFromList(view, approveBillId, null, modelId);
    }

    /**
     * 打开导出页面
     *
     * @param view                          视图
     * @param approveBillId                 新审核单据id
     * @param processIds                    勾选的新报表中间表ids
     * @param modelId               模型id
     */
    public void openExportPageFromList(IFormView view, Long approveBillId, List<Long> processIds, Long modelId) {
        // Loads the bill's organization, dimensions, source and template entries, then opens
        // bgm_addexportreport preset for a data export. A missing bill stops with a tip. An
        // rptprocesstype of "1" marks a task-list source and anything else a report scheme, which
        // decides how processId is resolved.
        String selectFields = "eborgid, dim_datatype, dim_period, dim_version, orgviewid, source, rptprocesstype, entryentity.taskprocessid, entryentity.tempid";
        DynamicObject approveBill = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill", selectFields);
        if(approveBill == null){
            view.showTipNotification(ResManager.loadKDString("当前单据不存在，请刷新后重试。",
                    "", "", new Object[0]));
            return;
        }
        boolean isTaskList = "1".equals(approveBill.getString("rptprocesstype"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_addexportreport");
        formShowParameter.setCaption(ResManager.loadKDString("导出报表选择",
                "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        long yearId = approveBill.getLong("dim_period.id");
        long dataTypeId = approveBill.getLong("dim_datatype.id");
        long versionId = approveBill.getLong("dim_version.id");
        long schemeId = approveBill.getLong("source_id");
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("sourceType", isTaskList ? "eb_tasklist" : "eb_rptscheme");
        formShowParameter.setCustomParam("pageType", "export");
        formShowParameter.setCustomParam("period", yearId);
        formShowParameter.setCustomParam("dataType", dataTypeId);
        formShowParameter.setCustomParam("version", versionId);
        formShowParameter.setCustomParam("orgViewId", approveBill.getLong("orgviewid.id"));
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        // processId and reportProcessId default to 0 and are replaced below only when a matching
        // task process or scheme assignment is found.
        formShowParameter.setCustomParam("processId", 0L);
        formShowParameter.setCustomParam("reportProcessId", 0L);
        DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");
        List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
        List<Long> templates = new ArrayList<>(16);
        Long _entity = approveBill.getLong("eborgid.id");
        // Each entry's template is paired with the bill's organization, so the report processes of
        // every template for that organization are queried in one request.
        entryEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templates.add(templateId);
            templateEntityDtos.add(new TemplateEntityDto(templateId, _entity));
        });
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(16);
        queryRptProcessRequests.add(new BaseRptProcessRequest(modelId, approveBill.getLong("orgviewid.id"),
                yearId, dataTypeId, versionId, templateEntityDtos));
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<ReportProcess> reportProcessList = instance.getReportProcessList(queryRptProcessRequests);
        if(isTaskList){
            Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
            Map<String, ReportProcess> reportProcessMap = instance.convertReportProcessListToCombinationMap(reportProcessList);
            QFilter qFilter = new QFilter("org", "=", _entity);
            qFilter.and("template","in", templates);
            qFilter.and("task.tasklist.year","=", yearId);
            qFilter.and("task.tasklist.version","=", versionId);
            qFilter.and("task.tasklist.datatype","=", dataTypeId);
            qFilter.and("task.tasklist","=", schemeId);
            DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess", "id, template", qFilter.toArray());
            for (DynamicObject taskProcess : taskProcesses) {
                Long taskProcessId = taskProcess.getLong("id");
                Long templateId = taskProcess.getLong("template");
                // This key must match the format of convertReportProcessListToCombinationMap,
                // otherwise no lookup hits and taskProcessIdMap stays empty. For example, model 1,
                // template 2, entity 3, year 4, data type 5 and version 6 give "1#2#3#4#5#6".
                String reportProcessKey =  modelId + "#" + templateId + "#" + _entity
                        + "#" + yearId + "#" + dataTypeId + "#" + versionId;
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    continue;
                }
                taskProcessIdMap.put(reportProcess.getId(), taskProcessId);
            }
            formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
            formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
            if(taskProcessIdMap.size() != 0){
                // Takes the task process of whichever map entry the HashMap iterator yields first
                // as the page's processId.
                formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
            }
        }else{
            // For scheme sources, processId is the eb_schemeassign row for the scheme, year,
            // version and data type. If no row exists, it stays 0.
            QFilter qFilter = new QFilter("scheme", "=", schemeId);
            qFilter.and("year","=", yearId);
            qFilter.and("version", "=", versionId);
            qFilter.and("datatype","=", dataTypeId);
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[]{qFilter});
            if(assign != null){
                formShowParameter.setCustomParam("processId", assign.getLong("id"));
            }
        }
        List<Long> reportProcessIds = reportProcessList.stream().map(ReportProcess::getId).collect(Collectors.toList());
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(reportProcessIds));
        // allReportProcessId always lists every report of the bill. reportProcessIdSet narrows it
        // to the caller's selection when one is given.
        if(processIds == null){
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(reportProcessIds));
        }else{
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(processIds));
        }
        formShowParameter.setCustomParam("exportType", ReportExportTypeEnum.EXPORT_DATA);
        formShowParameter.setCustomParam("schemeId", schemeId);
        // The central approval dimension range is passed as a byte-serialized filter only when it
        // is non-empty.
        List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance().getCentralDimRange(approveBillId);
        if(CollectionUtils.isNotEmpty(centralDimRange)){
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(centralDimRange));
        }
        view.showForm(formShowParameter);
    }

}
