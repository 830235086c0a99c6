/*
 * Drives the list of rule execution cases, keeping it filtered by the model and business model
 * chosen in two header basedata fields. On creation it reads an ExecuteRuleCasePojo passed as JSON
 * by the caller, fills both fields and keeps the pojo in the page cache so a later bind can
 * preselect a case row. Running cases goes barExec, then an optional confirm callback, then
 * execCase: each case is updated, wrapped in a RuleExecCommand tied to a new log id and submitted
 * to a thread pool, and one job form tracks all accepted log ids. The delData field links
 * beforeDoOperation to afterDoOperation, which removes member references of deleted cases.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h1>业务规则方案列表插件</h1>
 *
 */
public class RuleExecCaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,
        CommonMethod, SetFilterListener {

    /**
     * Set before every list operation from its selected rows; afterDoOperation only checks it for
     * null and takes the deleted ids from the operation result instead.
     */
    private ListSelectedRowCollection delData;

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations setFilter and beforeF7Select would never run, so the list
        // would show cases of every model and the F7 lists would be unrestricted.
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this);
        BasedataEdit modelEdit = this.getControl("model");
        modelEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizmodel = this.getControl("bizmodel");
        bizmodel.addBeforeF7SelectListener(this);
    }

    /**
     * 设置列表前置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        // The always-false "1 != 1" filter makes the list empty until both fields hold an id,
        // rather than listing cases of all models.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
            e.getQFilters().add(new QFilter("1", "!=", 1));
        } else {
            e.getQFilters().add(new QFilter("model", "=", modelId));
            e.getQFilters().add(new QFilter("bizmodel", "=", bizModelId));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The pojo arrives as a JSON string under the pojo class name as the custom parameter key;
        // with none, both fields stay empty and setFilter hides every row.
        String executeRuleCasePojoStr = ObjUtils.getString(this.getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));
        if (StringUtils.isBlank(executeRuleCasePojoStr)) {
            return;
        }
        ExecuteRuleCasePojo executeRuleCasePojo =
                JsonUtils.readValue(executeRuleCasePojoStr, ExecuteRuleCasePojo.class);
        // Cached so that afterBindData, which runs on later binds as well, can find the case id to
        // select.
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);

        this.getModel().setValue("model", executeRuleCasePojo.getModelIdLong());
        this.getModel().setValue("bizmodel", executeRuleCasePojo.getBusinessModelIdLong());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preselects the case whose primary key equals the pojo's selected case id; it returns
        // early when there is no pojo, the id is null or zero, the list is empty or no row
        // matches. Example: if case id 1001 is the third loaded row, the index found is 2 and that
        // row is selected.
        ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
        if (executeRuleCasePojo == null) {
            return;
        }
        Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();
        BillList billList = this.getControl("billlistap");
        if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        // The predicate compares the requested id with each row's primary key converted to Long,
        // so Long and non-Long keys are matched by value.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection,
                item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));
        if (targetIndexInteger == null) {
            return;
        }
        billList.selectRows(new int[]{targetIndexInteger});
    }

    /**
     * 属性变更
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Changing either field changes the list filter, so selections made under the old filter
        // are cleared before the refresh reloads rows through setFilter.
        if ("model".equals(propertyName) || "bizmodel".equals(propertyName)) {
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The model F7 gets its filter from PluginUtils; the business model F7 is limited to the
        // chosen model, and with no model the "1 = 0" filter offers nothing.
        if (key.equals("model")) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if (key.equals("bizmodel")) {
            Long modelId = this.getModelId();
            if (modelId == null) {
                // 1=0
                e.getCustomQFilters()
                        .add(new QFilter("1", "=", 0));
            } else {
                // Clearing first leaves only the current model filter in the custom filters.
                e.getCustomQFilters().clear();
                e.getCustomQFilters().add(new QFilter("model", "=", modelId));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_exec":
                barExec();
                break;
            case "bar_log":
                openLogPage();
                break;
            default:
                break;
        }
    }

    /**
     * 执行
     */
    private void barExec() {
        // Three gates in order: any selected case in staging, updating or update-failed status
        // blocks the run; otherwise any case awaiting update triggers a Yes/No prompt; otherwise
        // the cases run at once. A selection mixing a blocked case with an awaiting one is
        // therefore rejected without a prompt.
        BillList billList = this.getControl("billlistap");
        Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
        if (billListPk == null || billListPk.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
        Optional<CaseUpdateStatusEnum> statusEnumOptional = Arrays.stream(dojColl).map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                .filter(status -> CaseUpdateStatusEnum.STAGING == status || CaseUpdateStatusEnum.UPDATE_ING == status || CaseUpdateStatusEnum.UPDATE_FAIL == status)
                .findAny();
        if (statusEnumOptional.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Optional<CaseUpdateStatusEnum> statusEnumOptional2 = Arrays.stream(dojColl).map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                .filter(status -> CaseUpdateStatusEnum.UPDATE_WAIT == status).findAny();
        if (statusEnumOptional2.isPresent()) {
            this.getView().showConfirm(ResManager.loadKDString(
                    "您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_16", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("barExec", this));
            // Execution continues in confirmCallBack under the callback id "barExec".
            return;
        }
        this.execCase(dojColl);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The listener carries only the callback id, so the selected rows are read and loaded
        // again here; a No answer runs nothing.
        if ("barExec".equals(callBackId)) {
            // 点击确定
            MessageBoxResult result = event.getResult();
            // The "dataChange" page cache entry is removed whatever the answer was.
            this.getPageCache().remove("dataChange");
            if (MessageBoxResult.Yes.equals(result)) {
                // 选择数据
                BillList billList = this.getControl("billlistap");
                Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
                if (billListPk == null || billListPk.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
                this.execCase(dojColl);
            }
        }
    }

    /**
     * All log records are created first, one per case in array order, so logIds.get(i) belongs to
     * dojColl[i] in the second loop.
     */
    private void execCase(DynamicObject[] dojColl) {
        Long modelId = this.getModelId();

        // 创建log
        List<Long> logIds = new LinkedList<>();

        for (DynamicObject doj : dojColl) {
            Long jobLog = RuleExecLogService.getInstance().createJonLog(modelId, doj.getString("number") + "-" + doj.getString("name"));
            logIds.add(jobLog);
        }
        List<Long> successSubmitLogIds = new LinkedList<>();
        // 更新状态
        for (int i = 0; i < dojColl.length; i++) {
            Long logId = logIds.get(i);
            DynamicObject doj = dojColl[i];
            try {
                // The case is brought up to date before the command is built, and RuleCase.of
                // reads the returned object, not the loaded one.
                DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(doj);
                // 进行执行
                RuleExecCommand ruleExecCommand = new RuleExecCommand();
                ruleExecCommand.setRuleCase(RuleCase.of(_doj));
                ruleExecCommand.setTaskLogId(logId);
                JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
                // Submission only queues the consumer on the pool; the actual run and its status
                // updates happen on a pool thread against the log id set above.
                EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);
                // 记录提交成功的日志id
                successSubmitLogIds.add(logId);
                writeLog(
                        ResManager.loadKDString("执行规则方案", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin"
                                , new Object[0]),
                        ResManager.loadResFormat("执行规则方案[%1、%2]成功。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin"
                                , new Object[]{doj.getString("number"), doj.getString("name")}));
            } catch (Exception e) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", new Object[]{doj.getString("number")}));
                // 更新执行失败状态
                RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
                writeLog(
                        ResManager.loadKDString("执行规则方案", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin"
                                , new Object[0]),
                        ResManager.loadResFormat("执行规则方案[%1、%2]失败。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin"
                                , new Object[]{doj.getString("number"), doj.getString("name")}));
            }
        }
        // 打开表单
        if (!successSubmitLogIds.isEmpty()) {
            JobInfo jobInfo = this.createJobInfo(successSubmitLogIds);
            JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    /**
     * Wraps the job in a form that can be sent to the background, is parented to this page and its
     * root page, and calls back to this plugin with id "jobClose" when closed.
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption = ResManager.loadKDString("规则执行", "DataModelExportController_01", "epm-eb-formplugin", new Object[0]);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }

    /**
     * The task class is named by string, so renaming that class needs this text changed too. A
     * random UUID gives each dispatch its own job id.
     */
    private JobInfo createJobInfo(List<Long> logIdList) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask");
        String jobName = ResManager.loadKDString("等待执行业务规则", "DataModelExportController_01", "epm-eb-formplugin", new Object[0]);
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(3600);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(3600);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        // The task receives page and app context plus the log ids as a JSON array, for example
        // [L1, L3].
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        // Only the entity type id of the form configuration is passed, not the configuration
        // object.
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        customParams.put("logId", JsonUtils.getJsonString(logIdList));
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    // 日志列表页
    public void openLogPage() {
        // Opens the execution log list in a new main tab, passing the current model id, which is
        // null when no model is chosen.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("eb_ruleexeccaselog");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("modelId", this.getModelId());
        // 设置为主页标签风格
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志列表", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Captured for every operation, not only delete, and overwritten on each one.
        this.delData = args.getListSelectedData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // References are deleted only for primary keys the Delete operation reports as successful,
        // so cases whose deletion failed keep their member quotes.
        if (args.getSource() instanceof Delete && this.delData != null && args.getOperationResult() != null) {
            List<Object> ids = args.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(ids)) {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                        "delete", new Object[]{MemberQuoteResourceEnum.RuleCase.getType(), ids});
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        BillShowParameter billShowParameter = args.getParameter();
        // Opening a case bill is cancelled with a tip when the model or business model is empty.
        if (billShowParameter instanceof BaseShowParameter) {
            Long modelId = this.getModelId();
            Long bizModelId = this.getBizModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系！",
                        "EbShareDimensionList2Plugin_0", "epm-eb-formplugin",
                        new Object[0]));
                args.setCancel(true);
            } else if (IDUtils.isEmptyLong(bizModelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型！",
                        "EbShareDimensionList2Plugin_0", "epm-eb-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }

            //自定义参数
            billShowParameter.setCustomParam("modelId", modelId);
            billShowParameter.setCustomParam("bizmodelid", this.getBizModelId());
            Object pkId = billShowParameter.getPkId();
            // Reads only the update status of the case being opened; a case still updating cannot
            // be edited.
            DynamicObject doj = QueryServiceHelper.queryOne("eb_ruleexeccase", "updatestatus", new QFilter("id", "=", pkId).toArray());
            if (doj != null && CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(doj.getString("updatestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("方案更新中，请更新完后再编辑。",
                        "EbShareDimensionList2Plugin_0", "epm-eb-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
    }

    @Override
    public Long getModelId() {
        // Reads the id sub-property of the model basedata field; setFilter, beforeF7Select,
        // execCase, openLogPage and beforeShowBill all rely on it.
        return (Long) this.getValue("model", "id");
    }

    public Long getBizModelId() {
        // Same as getModelId but for the business model field, used to filter the list and guard
        // bill opening.
        return (Long) this.getValue("bizmodel", "id");
    }
}
