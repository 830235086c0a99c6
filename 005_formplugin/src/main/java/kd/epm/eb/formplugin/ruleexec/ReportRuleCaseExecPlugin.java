/*
 * Drives a list of rule-case execution log records, scoped to the model and report process passed
 * in as form custom parameters. Toolbar items start a new execution, cancel, continue, download or
 * delete selected log rows, or refresh the list. Starting or continuing a run opens a background
 * job form whose params carry the log id, and closing that form refreshes the list. Confirmations
 * go through confirmCallBack, keyed by the callback ids "barExec" and "delete". Clicking a
 * hyperlink in the list opens that log's detail rows in a new tab.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.controller.ReportRuleExecController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportRuleCaseExecPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks arrive in itemClick. The hyper-click listener on the list routes link
        // clicks to billListHyperLinkClick.
        this.addItemClickListeners("toolbarap");
        BillList billlistap = this.getView().getControl("billlistap");
        billlistap.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 按报表流程和体系设置列表过滤
        Long reportProcessId = this.getReportProcessId();
        BillList billlistap = this.getView().getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        if (IDUtils.isNotEmptyLong(reportProcessId)) {
            QFilter filter = new QFilter("reportprocess", QCP.equals, reportProcessId);
            fp.setFilter(filter);
        }
        // Each id is applied only when IDUtils says it is non-empty. With neither id, the list
        // gets a filter parameter with no filter set.
        Long modelId = this.getModelId();
        if (IDUtils.isNotEmptyLong(modelId)) {
            QFilter filter = new QFilter("model", QCP.equals, modelId);
            fp.setFilter(filter);
        }
        billlistap.setFilterParameter(fp);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The same two conditions are added on every list query, not just on first load. Each id
        // is added only when present, so a missing one leaves that condition off.
        Long reportProcessId = this.getReportProcessId();
        if (IDUtils.isNotEmptyLong(reportProcessId)) {
            e.getCustomQFilters().add(new QFilter("reportprocess", QCP.equals, reportProcessId));
        }
        Long modelId = this.getModelId();
        if(IDUtils.isNotEmptyLong(modelId)) {
            e.getCustomQFilters().add(new QFilter("model", QCP.equals, modelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The item keys must match the toolbar item keys exactly. Unknown keys, including
        // null-free unmatched ones, fall to the default branch and do nothing.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "execute":
                // Every field of the request comes from the form custom parameters. The member and
                // view maps are parsed from JSON strings and become empty maps when the string is
                // empty.
                ReportRuleExecRequest reportRuleExecRequest = new ReportRuleExecRequest();
                reportRuleExecRequest.setModelId(this.getModelId());
                reportRuleExecRequest.setBizModelId(this.getBizModelId());
                reportRuleExecRequest.setReportProcessId(this.getReportProcessId());
                reportRuleExecRequest.setEntityId(this.getEntityId());
                reportRuleExecRequest.setTemplate(this.getTemplate());
                reportRuleExecRequest.setExecMemberMap(this.getAllMembers());
                reportRuleExecRequest.setViewMap(this.getViewMap());

                // The controller's result map is read by key. "status" equal to "failed" shows
                // "msg" and stops. Otherwise "logid" becomes the logId param of the job that the
                // job form runs.
                Map<String, String> result =
                        ReportRuleExecController.getInstance()
                                .execRuleCase(reportRuleExecRequest, this.getView(), new CloseCallBack());
                if ("failed".equals(result.get("status"))) {
                    this.getView().showErrorNotification(result.get("msg"));
                    return;
                }

                JobInfo jobInfo = createJobInfo(result.get("logid"));
                JobFormInfo jobFormInfo = createJobFormInfo(jobInfo);
                JobForm.dispatch(jobFormInfo, this.getView());
                break;

            case "cancel":
                BillList billlistap = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择要操作的执行记录", "RuleCase_0", "epm-eb-formplugin"));
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Each selected primary key is cast to Long. Collecting into a set drops duplicate
                // ids before the logs are cancelled.
                Set<Long> collect =
                        Arrays.stream(primaryKeyValues).map(v -> (Long) v).collect(Collectors.toSet());
                RuleExecLogService.getInstance().cancelTaskLogs(collect);
                String loadKDString =
                        ResManager.loadKDString("取消执行", "AbstractMultiReportPlugin_77", "epm-eb-budget");
                String loadKDString2 =
                        ResManager.loadKDString("取消执行成功", "AbstractMultiReportPlugin_85", "epm-eb-budget");
                writeLog(loadKDString, loadKDString2);

                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin"));
                // The control is fetched again and refreshed so the list shows the cancelled
                // status.
                billlistap = this.getView().getControl("billlistap");
                billlistap.refresh();
                break;
            case "btn_continue":
                // 列表中选择一行，继续执行
                BillList billList = (BillList) getControl("billlistap");
                // Exactly one selected row is required, because that row's id becomes the continue
                // log id of the new run.
                Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();

                if (billListPk == null || billListPk.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
                            "bizRuleGroupListPlugin_14", "epm-eb-formplugin"));
                    return;
                }

                DynamicObject logDoj = BusinessDataServiceHelper.loadSingle(billListPk[0], billList.getEntityType());
                String caseNumber = logDoj.getString("case");
                // The log's "case" text is built as number-name when a log is created below. For
                // example, "C01-Sales" gives "C01". With no "-", the whole string is kept.
                caseNumber = StringUtils.substringBefore(caseNumber, "-");
                QFilter caseFilter = new QFilter("model", QCP.equals, this.getModelId());
                caseFilter.and("number", QCP.equals, caseNumber);
                // The case is looked up by number within the current model only, so a case with
                // the same number in another model is not matched.
                DynamicObject caseOne = QueryServiceHelper.queryOne("eb_ruleexeccase", "id", caseFilter.toArray());
                if (caseOne == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("规则方案不存在。", "bizRuleGroupListPlugin_14", "epm-eb-formplugin"));
                    return;
                }
                // The full case object is loaded because it is handed on to updateCaseEntity and
                // RuleCase.of, not just its id.
                DynamicObject caseDoj = BusinessDataServiceHelper.loadSingle(caseOne.getLong("id"), "eb_ruleexeccase");
                // 判断是否有待更新或者更新中的方案，若有提示
                CaseUpdateStatusEnum updatestatus = CaseUpdateStatusEnum.getStatusByCode(caseDoj.getString("updatestatus"));
                // Staging, updating and update-failed cases block the run with a tip.
                // Waiting-for-update cases are handled next by a confirmation instead.
                if (CaseUpdateStatusEnum.STAGING == updatestatus
                        || CaseUpdateStatusEnum.UPDATE_ING == updatestatus
                        || CaseUpdateStatusEnum.UPDATE_FAIL == updatestatus) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。",
                            "bizRuleGroupListPlugin_14", "epm-eb-formplugin"));
                    return;
                }
                // A case awaiting update asks for confirmation under callback id "barExec";
                // answering Yes runs this item again from confirmCallBack without the prompt.
                if (CaseUpdateStatusEnum.UPDATE_WAIT == updatestatus && !"true".equals(this.getPageCache().get("barExec"))) {
                    this.getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。",
                                    "DataReleaseSchemeEditPlugin_16", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("barExec", this));
                    return;
                }
                // A new task log is created before submission so that both the success and failure
                // paths have a log id to report. It is named number-name, which is the same format
                // parsed above.
                Long logId = RuleExecLogService.getInstance().createJonLog(this.getModelId(), caseDoj.getString("number") + "-" + caseDoj.getString("name"));
                try {
                    // updateCaseEntity runs before the command is built, so a waiting-for-update
                    // case confirmed by the user is updated first. An exception here lands in the
                    // catch and marks the new log as failed.
                    DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(caseDoj);
                    RuleExecCommand ruleExecCommand = new RuleExecCommand();
                    ruleExecCommand.setRuleCase(RuleCase.of(_doj));
                    ruleExecCommand.setTaskLogId(logId);
                    // The command links the new task log to the selected old log through the
                    // continue log id.
                    ruleExecCommand.setContinueLogId(logDoj.getLong("id"));

                    JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
                    // Execution runs on the pool, so this method returns right after submission.
                    // Only submission errors reach the catch below.
                    EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);
                    writeLog(ResManager.loadKDString("执行规则方案", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin"),
                            ResManager.loadResFormat("执行规则方案[%1、%2]成功。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin", caseDoj.getString("number"), caseDoj.getString("name")));
                } catch (Exception e) {
                    // On failure the new log gets EXEC_FAIL with the exception message, and a
                    // failure line is written to the operation log.
                    this.getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", caseDoj.getString("number")));
                    RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
                    writeLog(ResManager.loadKDString("执行规则方案", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin"),
                            ResManager.loadResFormat("执行规则方案[%1、%2]失败。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin", caseDoj.getString("number"), caseDoj.getString("name")));
                }

                // The job form is dispatched with the new log id after the try/catch, in both the
                // submit and failure outcomes.
                JobInfo jobInfo1 = createJobInfo(logId + "");
                JobFormInfo jobFormInfo1 = createJobFormInfo(jobInfo1);
                JobForm.dispatch(jobFormInfo1, this.getView());
                break;
            case "download":
                BillList billlist = (BillList) getControl("billlistap");
                ListSelectedRowCollection selectedRows_download = billlist.getSelectedRows();
                // A null or empty selection stops here. Otherwise every selected row is loaded in
                // one call and downloaded one by one.
                if (selectedRows_download == null || selectedRows_download.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "ExecuteRecordPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                Object[] primaryKeyValues_download = selectedRows_download.getPrimaryKeyValues();
                DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues_download, billlist.getEntityType());
                // Each row calls downloadLog separately, so selecting several rows gives one
                // download action and one notification per row.
                for (DynamicObject dynamicObject : load) {
                    downloadLog(dynamicObject);
                }
                break;
            case "delete":
                BillList billlistap2 = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows2 = billlistap2.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows2)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择要操作的执行记录", "RuleCase_0", "epm-eb-formplugin"));
                    return;
                }
                Object[] primaryKeyValues2 = selectedRows2.getPrimaryKeyValues();
                // Only the status field of the selected logs is queried, to check them before
                // asking for confirmation.
                DynamicObjectCollection dojColl = QueryServiceHelper
                        .query("eb_ruleexeccaselog",
                                "status", new QFilter("id", QCP.in, primaryKeyValues2).toArray());
                for (DynamicObject doj : dojColl) {
                    String status = doj.getString("status");
                    if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status)
                            || ReportRuleExecStatusEnum.QUEUE.getCode().equals(status)
                            || ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equals(status)) {
                        // A single executing, queued or cancelling record makes the whole click
                        // throw, so no confirmation is shown and nothing is deleted.
                        throw new KDBizException(ResManager.loadKDString("不能删除正在执行或排队中的的执行记录", "RuleCase_1", "epm-eb-formplugin"));
                    }
                }
                // 二次确认
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "RpaEntityRefListPlugin_4", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
                // The deletion itself runs in confirmCallBack under the id "delete" after the user
                // presses OK.
                break;
            case "refresh":
                BillList billlistap4 = this.getView().getControl("billlistap");
                billlistap4.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * The detail rows whose mainlog equals this log's id are joined into one text file and pushed
     * to the client as a download. The file is named after the trace id.
     */
    private void downloadLog(DynamicObject doj) {
        long id = doj.getLong("id");
        String traceid = doj.getString("traceid");
        // An empty trace id is replaced by "notraceid" so that the file name and the tip message
        // still have a value.
        if (StringUtils.isEmpty(traceid)) {
            traceid = "notraceid";
        }
        QFilter qFilter = new QFilter("mainlog", QCP.equals, id);
        DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_rulecaselogdetaill", "detaillog", qFilter.toArray());
        // A log with no detail rows only shows a tip naming its trace id, and no file is made.
        if (dojColl.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadResFormat("[%1]无明细规则。", "RuleCase_2", "epm-eb-formplugin", traceid));
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Each detaillog value ends with CRLF, so three rows give three lines with a trailing line
        // break.
        for (DynamicObject childDoj : dojColl) {
            sb.append(childDoj.getString("detaillog")).append("\r\n");
        }
        String fileUrl = createFileUrl(sb.toString(), traceid);
        // The client download action uses the temp-file URL from createFileUrl.
        getClientViewProxy().addAction("download", fileUrl);
        this.getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "RuleCase_3", "epm-eb-formplugin"));
    }

    private IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * 创建文件路径，并返回URL
     */
    private String createFileUrl(String log, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {

            // The text is encoded with getBytes() and copied into an in-memory input stream. Any
            // error is rethrown as a KDBizException carrying its message.
            outStream = new ByteArrayOutputStream();
            outStream.write(log.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }

        // The stream is stored in the common temp file cache as fileName.txt, with 10000 passed as
        // the last argument, and the returned URL is what downloadLog sends to the client.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".txt", inStream, 10000);
    }

    /**
     * The job form is captioned, can run in the background, and is attached to this page and its
     * root page. Closing it fires closedCallBack with action id "jobClose", which refreshes the
     * list.
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption = ResManager.loadKDString("规则执行", "RuleCase_4", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        // 60 * 60 * 1 evaluates to 3600, the same value used for the job's timeout and execute
        // time in createJobInfo.
        jobFormInfo.setTimeout(60 * 60 * 1);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }

    /**
     * Builds a realtime job that runs the ReportExecRuleTask class as the current user. A random
     * UUID is used as the job id, so each click creates a distinct job.
     */
    private JobInfo createJobInfo(String logId) {
        // 创建作业
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.ReportExecRuleTask");
        String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(60 * 60 * 1);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(60 * 60 * 1);
        // The job can be stopped, and it notifies on both success and failure.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        // 其他信息
        Map<String, Object> customParams = new HashMap(16);
        // Page ids, app id, entity type id and logId are passed to the task as custom params.
        // logId is the string form of the execution log id from either the controller result or
        // the continue branch.
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        // logId is stored as a String. In the continue branch, logId + "" turns a null Long into
        // the text "null".
        customParams.put("logId", logId);
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * Handles both confirmations. Cancel returns at once. For "barExec" only Yes reruns the
     * continue action, so No falls through without matching either branch and does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if ("barExec".equals(callBackId) && MessageBoxResult.Yes == result) {
            // The page-cache flag lets the rerun of btn_continue skip the waiting-for-update
            // prompt. The finally block removes the flag even if the rerun throws, so the next
            // manual click prompts again.
            this.getPageCache().put("barExec", "true");
            try {
                itemClick(new ItemClickEvent(this, "btn_continue", "btn_continue"));
            } finally {
                this.getPageCache().remove("barExec");
            }
            return;
        }
        if ("delete".equals(callBackId)) {
            // 真正执行删除
            BillList billlistap = this.getView().getControl("billlistap");
            // The selection is read again at confirm time, not carried over from the click, so the
            // rows deleted are the ones selected when OK is pressed.
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            String entryEntity = billlistap.getEntryEntity();
            QFilter qFilter = new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues());
            // The main log rows are deleted through the list's entry entity, filtered by the
            // selected ids.
            DeleteServiceHelper.delete(entryEntity, qFilter.toArray());
            // 删除明细
            QFilter qFilter2 = new QFilter("mainlog", QCP.in, selectedRows.getPrimaryKeyValues());
            // The detail rows are then deleted by their mainlog link to the same ids, so no detail
            // row is left pointing at a deleted log.
            DeleteServiceHelper.delete("eb_rulecaselogdetaill", qFilter2.toArray());
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "RuleCase_6", "epm-eb-formplugin"));
            String opName = ResManager.loadKDString("删除", "QingAnalysisDsListPlugin_20", "epm-eb-formplugin");
            String msg = ResManager.loadKDString("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin");
            writeLog(opName, msg);
            billlistap.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the job form's close, registered as "jobClose", triggers a refresh. Other close
        // actions only reach the superclass.
        if ("jobClose".equals(actionId)) {
            BillList billlistap = this.getView().getControl("billlistap");
            billlistap.refresh();
        }
    }

    /**
     * Left empty on purpose. List link clicks are handled in billListHyperLinkClick.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true); //取消点击原效果
        // The clicked row's primary key becomes the mainlog filter for the detail list opened
        // next.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow();


        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("eb_rulecaselogdetaill");
        formShowParameter.setParentPageId(this.getView().getPageId());
        QFilter qFilter = new QFilter("mainlog", QCP.equals, currentRow.getPrimaryKeyValue());
        // The detail list opens in the generic list form, limited to the clicked log's rows, with
        // execseq passed as the order field.
        formShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter),"execseq"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志明细列表",
                "RuleCase_7", "epm-eb-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Custom params are cast directly, so this returns null when the parameter is absent. The
     * IDUtils checks above cover that case.
     */
    private Long getReportProcessId() {
        return (Long) this.getFormCustomParam("reportProcessId");
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("modelId");
    }


    public Long getBizModelId() {
        return (Long) this.getFormCustomParam("bizModelId");
    }

    public String getTemplate() {
        return (String) this.getFormCustomParam("template");
    }

    public Long getEntityId() {
        return (Long) this.getFormCustomParam("entityId");
    }

    /**
     * Parses the allMembers JSON, which maps a code saved with the case to the set of codes used
     * at execution. For example, {"A":["B","C"]} maps A to B and C. An empty or missing string
     * gives an empty map.
     */
    public Map<String/*保存时业务编码*/, Set<String/*执行时业务编码*/>> getAllMembers() {
        String allMembers = (String) this.getFormCustomParam("allMembers");
        if (StringUtils.isEmpty(allMembers)) {
            return new HashMap<>(0);
        }
        return JsonUtils.readValue(allMembers, new TypeReference<Map<String/*保存时业务编码*/, Set<String/*执行时业务编码*/>>>() {
        });
    }

    /**
     * Parses the viewMap JSON, which maps a model key to an execution view id, for example
     * {"m1":10}. An empty or missing string gives an empty map rather than null.
     */
    public Map<String/* modelKey */, Long/*execViewId*/> getViewMap() {
        String viewMapStr = (String) this.getFormCustomParam("viewMap");
        if (StringUtils.isEmpty(viewMapStr)) {
            return new HashMap<>(0);
        }
        return JsonUtils.readValue(viewMapStr, new TypeReference<Map<String/* modelKey */, Long/*execViewId*/>>() {
        });
    }


}
