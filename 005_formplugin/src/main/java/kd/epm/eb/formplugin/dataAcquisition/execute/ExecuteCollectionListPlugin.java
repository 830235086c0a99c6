/*
 * Backs a list page of data-collection execution plans (the eb_collectionexecute entity), limited
 * to the model picked in the "model" field. Toolbar clicks are routed by item key to
 * enable/disable, one-off execution, deletion and opening the execution log. Enabling a
 * timer-driven plan creates a scheduler job and plan through a dispatch service and writes their
 * ids back onto the record; disabling removes them. Deletion takes two steps: the chosen ids and a
 * result message are parked in the page cache, a confirm box is shown, and confirmCallBack reads
 * the cache back. The model id from getModelId filters the list and is passed to child forms; it
 * is 0L when no model is chosen.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 执行数据采集
 */
public class ExecuteCollectionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ExecuteCollectionListPlugin.class);

    /**
     * Field key of the model selector; it is also the list field that setFilter matches against.
     */
    private static final String MODEL = "model";
    private static final String BILLLIST_KEY = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        // Binds the list's filter container to the eb_collectionconfig form id.
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId("eb_collectionconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When no model can be resolved, the page shows a tip and skips the refresh; otherwise the
        // model is set before refrushBillList so that setFilter sees it.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        if(IDUtils.isNull(model)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExecuteCollectionListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        getModel().setValue(MODEL, model);
        refrushBillList();

    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the toolbar to itemClick, the model field's F7 to beforeF7Select and list
        // hyperlinks to this plugin.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BillList control = getControl(BILLLIST_KEY);
        control.addHyperClickListener(this);
    }

    private void refrushBillList() {
        BillList billList = getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The platform "delete" operation runs deleteCheckout and is then cancelled, so records
        // are removed only through the confirm-and-cache path and never by the standard operation.
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            if ("delete".equals(operation)){
                deleteCheckout();
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_invoke and btn_stop share one method that branches on the key; bar_delete enters the
        // same delete check as the cancelled platform operation.
        switch (key) {
            case "btn_invoke":
            case "btn_stop":
                itemClickInvoke(key);
                break;
            case "execute":
                itemClickExecute();
                break;
            case "bar_delete":
                deleteCheckout();
                break;
            case "executelog":
                itemClickExecuteLog();
                break;
            default:
                break;
        }
    }

    private void itemClickExecuteLog() {
        ListShowParameter lsp = new ListShowParameter();
        // The page id includes the current model id and this view's page id, so the log tab opened
        // from this page for one model is kept apart from others.
        lsp.setPageId(lsp.getBillFormId() + getModelId() + "_" + getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);//查看
        lsp.setBillFormId("eb_datagatherdata");
        lsp.setCustomParam("modelId",String.valueOf(getModelId()));
        // The log list shows only rows of the current model; with no model chosen it filters on
        // model 0.
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
        this.getView().showForm(lsp);
    }


    /**
     * 根据时间方案执行数据采集
     */
    private void itemClickExecute() {
        // Execution needs exactly one selected row; zero or several rows are rejected with the
        // same message.
        BillList billList = (BillList) getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择一行记录。", "ExecuteCollectionListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];
        QFBuilder qfBuilder = new QFBuilder("id", "=", pk);
        DynamicObject queryOne = QueryServiceHelper.queryOne("eb_collectionexecute", "status,startdate,enddate", qfBuilder.toArray());
        // A record that no longer exists ends the click without any message.
        if (queryOne == null) return;
        if (!queryOne.getBoolean("status")) {
            getView().showTipNotification(ResManager.loadKDString("请启用方案后执行。", "ExecuteCollectionListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Date startdate = queryOne.getDate("startdate");
        Date enddate = queryOne.getDate("enddate");
        Date now = TimeServiceHelper.now();
        // Formatting now as yyyy-MM-dd and parsing it back drops the time of day, so today is
        // compared with plan dates at midnight; e.g. 14:30 on a day becomes 00:00 of that day. A
        // new SimpleDateFormat is built per call because that class is not thread-safe.
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        Date parse = null;
        try {
            parse = sim.parse(sim.format(now));
        } catch (Exception exception) {
            log.error(exception.getMessage());
            throw new KDBizException(exception.getMessage());
        }
        if (parse != null) {
            // Stops when today is before startdate or after enddate, as judged by
            // DateTimeUtils.dayBefore.
            if (DateTimeUtils.dayBefore(parse, startdate) || DateTimeUtils.dayBefore(enddate, parse)) {
                getView().showTipNotification(ResManager.loadKDString("当前日期不在方案生效期间内。", "ExecuteCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // Besides its own status and dates, the plan must yield at least one runnable
        // configuration for the current model; an empty list stops here before the dialog opens.
        List<Long> executeProjectByEntity = DataCollectionService.getExecuteProjectByEntity(getModelId(), (Long) pk);
        if (executeProjectByEntity.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("无可执行的配置方案，请启用相应采集配置方案或检查权限相关。", "ExecuteCollectionListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        openFormCollection(pk);
    }

    /**
     * 弹框
     */
    private void openFormCollection(Object pk) {
        // Opens the execution dialog modally with executeId and modelId passed as strings; the
        // close callback id "message" is the one closedCallBack checks.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_collectionexecutedata");
        fsp.setCaption(ResManager.loadKDString("执行数据采集", "ExecuteCollectionListPlugin_3", "epm-eb-formplugin", new Object[0]));
        fsp.setCustomParam("executeId", String.valueOf(pk));
        fsp.setCustomParam("modelId", String.valueOf(getModelId()));
        fsp.setCloseCallBack(new CloseCallBack(this, "message"));

        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // A return of "0" means failure and any other non-empty string means success; null or
        // empty, e.g. when the dialog is closed without running, shows nothing.
        if ("message".equals(actionId)) {
            String returnData = (String) evt.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                if (StringUtils.equals(returnData, "0")) {
                    getView().showTipNotification(ResManager.loadKDString("执行失败。", "ExecuteCollectionListPlugin_20", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteCollectionListPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 删除
     */
    private void deleteCheckout() {
        // Selected plans are split by status, and enabled plans always go to cannotDelete, so they
        // are never removed.
        DynamicObject[] load = getDynamicStatus();
        List<Long> deleteIds = new ArrayList<>(16);
        List<Long> cannotDelete = new ArrayList<>(16);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                boolean status = dynamicObject.getBoolean("status");
                Long id = dynamicObject.getLong("id");
                if (status) {
                    cannotDelete.add(id);
                } else {
                    deleteIds.add(id);
                }
            }
            // Mixed selection: the cached message says enabled plans were skipped. The message is
            // chosen now but shown only by delete after the user confirms.
            if (deleteIds.size() > 0 && cannotDelete.size() > 0) {
                getPageCache().put("message", ResManager.loadKDString("删除成功,跳过已启用无法删除的方案。", "ExecuteCollectionListPlugin_17", "epm-eb-formplugin", new Object[0]));
                getPageCache().put("deleteIds", SerializationUtils.serializeToBase64(deleteIds));
                getView().showConfirm(ResManager.loadKDString("确认删除?", "ExecuteCollectionListPlugin_16", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteProject", this));
            } else if (deleteIds.size() == 0 && cannotDelete.size() > 0) {
                getView().showTipNotification(ResManager.loadKDString("该方案已启用,无法删除。", "ExecuteCollectionListPlugin_4", "epm-eb-formplugin", new Object[0]));
            } else if (deleteIds.size() > 0) {
                getPageCache().put("message", ResManager.loadKDString("删除成功。", "ExecuteCollectionListPlugin_18", "epm-eb-formplugin", new Object[0]));
                getPageCache().put("deleteIds", SerializationUtils.serializeToBase64(deleteIds));
                getView().showConfirm(ResManager.loadKDString("确认删除?", "ExecuteCollectionListPlugin_16", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteProject", this));

            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "ExecuteCollectionListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取选中的数据行
     */
    private DynamicObject[] getDynamicStatus() {
        // Loads the full records of the selected rows with the fields from getSelectExecuteFilter;
        // each primary key is cast to Long, so the list's keys must be Long values.
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Long> selectId = new ArrayList<>(primaryKeyValues.length);
        for(Object value : primaryKeyValues) {
            selectId.add((Long)value);
        }
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "in", selectId));
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionexecute",
                getSelectExecuteFilter(),
                qfBuilder.toArray());
        return load;
    }

    /**
     * 启用、禁用
     *
     * @param key 启用方式
     */
    private void itemClickInvoke(String key) {
        BillList billList = (BillList) getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Any non-empty selection proceeds; the same path serves both enabling and disabling.
        if (selectedRows.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要启用的数据。", "ExecuteCollectionListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object[] keyValues = selectedRows.getPrimaryKeyValues();
        List<Long> objects = new ArrayList<>(keyValues.length);
        for (Object keyValue : keyValues) {
            objects.add((Long) keyValue);
        }
        // When the service returns no plans, nothing is saved and the selection is left as it is.
        DynamicObject[] load = DataCollectionService.getQueryExecuteProject(objects);
        if (load.length == 0) return;
        // success collects changed plans, invokes collects plans already in the requested state,
        // and expiryDate collects plans whose end date has passed; the message choice below reads
        // these three lists.
        List<Long> success = new ArrayList<>(16);
        List<Long> invokes = new ArrayList<>(16);
        List<Long> expiryDate = new ArrayList<>(16);
        if ("btn_invoke".equals(key)) {
            // Enabling: plans already enabled are only counted, while disabled ones are checked
            // against the validity window.
            for (DynamicObject dynamicObject : load) {
                long id = dynamicObject.getLong("id");
                boolean status = dynamicObject.getBoolean("status");
                if (status) {
                    //已启用的方案
                    invokes.add(id);
                } else {
                    Date startdate = dynamicObject.getDate("startdate");
                    Date enddate = dynamicObject.getDate("enddate");
                    Date now = TimeServiceHelper.now();
                    SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
                    Date parse = null;
                    try {
                        parse = sim.parse(sim.format(now));
                    } catch (Exception exception) {
                        log.error(exception.getMessage());
                        throw new KDBizException(exception.getMessage());
                    }
                    if (parse != null) {
                        // Example: with start on the 1st, end on the 31st and today the 15th, the
                        // plan is enabled. With today after the end, it goes to expiryDate. With
                        // the start still ahead, the outer test fails and the plan lands in no
                        // list, so it stays disabled and counts toward no message.
                        if (DateTimeUtils.dayBefore(startdate, parse) || DateTimeUtils.dayEquals(startdate, parse)) {
                            if (DateTimeUtils.dayBefore(parse, enddate) || DateTimeUtils.dayEquals(parse, enddate)) {
                                dynamicObject.set("status", true);
                                String executeplan = dynamicObject.getString("executeplan");
                                //判断是否为定时触发
                                if ("timerexecute".equals(executeplan)) {
                                    createSchedule(id, dynamicObject);
                                }
                                success.add(id);
                            } else {
                                expiryDate.add(id);
                            }
                        }
                    }
                }
            }
        } else {
            // Disabling: plans already disabled are only counted, while enabled ones are switched
            // off and their scheduler entries are removed.
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            for (DynamicObject dynamicObject : load) {
                long id = dynamicObject.getLong("id");
                boolean status = dynamicObject.getBoolean("status");
                if (!status) {
                    //已禁用的方案
                    invokes.add(id);
                } else {
                    dynamicObject.set("status", false);
                    String jobid = dynamicObject.getString("jobid");
                    String scheduleid = dynamicObject.getString("scheduleid");
                    // The scheduler entries are deleted only when both ids are non-empty, the job
                    // before the schedule; the ids themselves stay on the record.
                    if (StringUtils.isNotEmpty(jobid) && StringUtils.isNotEmpty(scheduleid)) {
                        //定时任务存在,删除对应定时任务
                        scheduleManager.afterDeleteJob(jobid);
                        scheduleManager.afterDeleteSchedule(scheduleid);
                    }
                    success.add(id);
                }
            }
        }
        // Saves every loaded record in one call, including those whose status did not change.
        SaveServiceHelper.save(load);
        if ("btn_invoke".equals(key)) {
            // Example: 2 enabled and 1 already enabled gives the "enabled, skipped" message. 0
            // enabled, 1 already enabled and 0 expired gives "already enabled". Any expired plan
            // with none enabled gives the date message. 2 enabled and nothing skipped gives plain
            // success. An operation log is written only on the success branches.
            if (invokes.size() > 0 && success.size() > 0 || expiryDate.size() > 0 && success.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("启用成功，跳过已启用或当前日期不在方案生效期间内。", "ExecuteCollectionListPlugin_12", "epm-eb-formplugin", new Object[0]));
                writeLog(
                        ResManager.loadKDString("启用", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                        ResManager.loadKDString("采集执行方案启用成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
            } else if (invokes.size() > 0 && success.size() == 0 && expiryDate.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("方案已启用。", "ExecuteCollectionListPlugin_13", "epm-eb-formplugin", new Object[0]));
            } else if (expiryDate.size() > 0 && (success.size() == 0 || invokes.size() == 0)) {
                getView().showTipNotification(ResManager.loadKDString("当前日期不在方案生效期间内。", "ExecuteCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
            } else if ((invokes.size() == 0 || expiryDate.size() == 0) && success.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExecuteCollectionListPlugin_6", "epm-eb-formplugin", new Object[0]));
                writeLog(
                        ResManager.loadKDString("启用", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                        ResManager.loadKDString("采集执行方案启用成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
            }
        } else {
            // For disabling, the message depends only on how many plans changed and how many were
            // already disabled; a log entry is written only when at least one plan changed.
            if (invokes.size() > 0 && success.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功，跳过已禁用方案。", "ExecuteCollectionListPlugin_14", "epm-eb-formplugin", new Object[0]));
                writeLog(
                        ResManager.loadKDString("禁用", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                        ResManager.loadKDString("采集执行方案禁用成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
            } else if (invokes.size() == 0 && success.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExecuteCollectionListPlugin_9", "epm-eb-formplugin", new Object[0]));
                writeLog(
                        ResManager.loadKDString("禁用", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                        ResManager.loadKDString("采集执行方案禁用成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
            } else if (invokes.size() > 0 && success.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("方案已禁用。", "ExecuteCollectionListPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
        }
        invokes.clear();
        success.clear();
        // Clearing the selection and refreshing makes the list show the new statuses.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Field list used when loading plans for the delete check, where only id and status are read.
     */
    private String getSelectExecuteFilter() {
        return "id,status,executeplan,startdate,enddate,supervisors,remind,lastdate,timefield,settleddate,effday,expday,datetimefield,jobid,scheduleid";
    }

    /**
     * 创建定时任务
     *
     * @param id   执行方案主键
     * @param load 执行方案
     */
    private void createSchedule(Long id, DynamicObject load) {
        // The job must be created first because the plan is bound to the returned job id.
        String jobId = createJob(load, id);
        String plan = createPlan(jobId, load);
        //回写执行方案数据
        load.set("jobid", jobId);
        load.set("scheduleid", plan);
    }

    /**
     * 创建定时任务Job
     *
     * @param load 执行方案
     * @param id   执行方案id
     */
    private String createJob(DynamicObject load, Long id) {
        // Parameters handed to the scheduled task: the plan id, its supervisors collection, the
        // remind flag, the current user as sender and the current model id.
        Map<String, Object> params = new HashMap<>(16);
        params.put("executeId", id);
        params.put("supervisors", (DynamicObjectCollection) load.get("supervisors"));
        params.put("remind", load.getBoolean("remind"));
        params.put("senderId", UserUtils.getUserId());
        params.put("modelId", getModelId());

        JobInfo jobInfo = new JobInfo();
        // The job name carries the current user's name and the number comes from genStringId. The
        // task class is given as a string, so it must match the task class's full name exactly;
        // concurrent runs are allowed.
        jobInfo.setName(ResManager.loadResFormat("执行数据采集_%1", "ExecuteCollectionListPlugin_7", "epm-eb-formplugin", RequestContext.get().getUserName()));
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.dataAcquisition.task.ExecuteCollectionTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunByLang(Lang.zh_CN);
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("eb");
        //云间调用，获取定时任务id
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "eb");
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob", new Object[]{jobInfo});
        return String.valueOf(obj);
    }

    /**
     * 创建定时任务Plan
     *
     * @param jobId 定时任务id
     * @param load  执行方案
     */
    private String createPlan(String jobId, DynamicObject load) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("执行数据采集", "ExecuteCollectionListPlugin_8", "epm-eb-formplugin", new Object[0]));

        // Start and end times come from the plan's dates. Only the start's time of day and day are
        // adjusted below; when neither lastdate nor settleddate is set, no cron expression is set
        // here.
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(load.getDate("startdate"));
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(load.getDate("enddate"));
        boolean lastdate = load.getBoolean("lastdate");
        boolean settleddate = load.getBoolean("settleddate");
        // lastdate is tested first, so it wins when both flags are set.
        if (lastdate) {
            Integer timefield = load.getInt("timefield");
            //时间选择  每月末日执行
            Map<String, String> time = DataCollectionService.timeTransformDate(timefield);
            //设置开始时间
            startTimeCalendar.set(Calendar.HOUR, Integer.parseInt(time.get("hour")));
            startTimeCalendar.set(Calendar.MINUTE, Integer.parseInt(time.get("minute")));
            startTimeCalendar.set(Calendar.SECOND, Integer.parseInt(time.get("second")));
            // Quartz-style seven-field cron: second, minute, hour, L for the last day of the
            // month, any month, ? for day-of-week, any year. For example, "0 30 18 L * ? *" fires
            // at 18:30:00 on each month's last day.
            planInfo.setCronExpression(time.get("second") + " " + time.get("minute") + " " + time.get("hour") + " L * ? *");
        } else if (settleddate) {
            //时间选择  每月结算日执行
            int effday = Integer.parseInt(load.getString("effday"));
            int expday = Integer.parseInt(load.getString("expday"));
            //结算日取值范围
            int max = Math.max(effday, expday);
            int min = Math.min(effday, expday);
            StringBuilder dayBuilder = new StringBuilder();
            // Builds an inclusive comma list of days, e.g. 25 and 28 give "25,26,27,28"; equal
            // values give a single day.
            for (int i = min; i <= max; i++) {
                if (StringUtils.isNotEmpty(dayBuilder.toString())) {
                    dayBuilder.append(",").append(i);
                } else {
                    dayBuilder.append(i);
                }
            }
            Integer datetimefield = load.getInt("datetimefield");
            //时间选择  每月结算日执行
            Map<String, String> time = DataCollectionService.timeTransformDate(datetimefield);
            //设置开始时间
            startTimeCalendar.set(Calendar.HOUR, Integer.parseInt(time.get("hour")));
            startTimeCalendar.set(Calendar.MINUTE, Integer.parseInt(time.get("minute")));
            startTimeCalendar.set(Calendar.SECOND, Integer.parseInt(time.get("second")));
            //将开始日期的日调整为结算日范围内的最小值
            int days = startTimeCalendar.get(Calendar.DAY_OF_MONTH);
            if (days > max) {
                startTimeCalendar.set(Calendar.MONTH, startTimeCalendar.get(Calendar.MONTH) + 1);
                startTimeCalendar.set(Calendar.DAY_OF_MONTH, min);
            }
            if (days < min) {
                startTimeCalendar.set(Calendar.DAY_OF_MONTH, min);
            }
            // The day is then set to min in every case, including starts that already fall inside
            // the range.
            startTimeCalendar.set(Calendar.DAY_OF_MONTH, min);
            String dateStr = dayBuilder.toString();
            // Example cron for 09:00:00 on the range 25..28: "0 0 9 25,26,27,28 * ? *".
            planInfo.setCronExpression(time.get("second") + " " + time.get("minute") + " " + time.get("hour") + " " + dateStr + " * ? *");
        }
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        //云间调用，获取调度计划id
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "eb");
        // Calls JobDispatcher.createPlan through the same dispatch service; the returned id
        // becomes the record's scheduleid.
        Object createPlan = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan", new Object[]{planInfo});
        return String.valueOf(createPlan);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // Only bills opened for adding receive the current model id, passed here as a Long; edit
        // and view opens get no model parameter.
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                billShowParameter.setCustomParam("modelId", getModelId());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
                // A non-null model is saved as the user's choice; the list is refreshed in either
                // case, which reruns setFilter with the new model.
                DynamicObject modelId = (DynamicObject) getModel().getValue("model");
                if (modelId != null)
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId.getLong("id"));
                refrushBillList();
                break;
            default:
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is limited to the current model, and to model 0 when none is chosen.
        e.getQFilters().add(new QFilter(MODEL, "=", getModelId()));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Deletion runs only on Yes for the deleteProject callback; on Cancel the cached ids stay
        // until the next deleteCheckout overwrites them.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && "deleteProject".equals(callBackId)) {
            delete();
        }
    }

    private void delete() {
        // Reads the ids parked by deleteCheckout; a missing entry ends the call without a refresh.
        String deleteIds = getPageCache().get("deleteIds");
        if (StringUtils.isEmpty(deleteIds))
            return;
        try {
            // Deserialises the cached Base64 back into the id list; the unchecked cast relies on
            // deleteCheckout having stored a List of Long.
            List<Long> delete = (List<Long>) SerializationUtils.deSerializeFromBase64(deleteIds);
            if (delete.size() > 0) {
                // Deletes by id the plans that were disabled when the selection was checked, then
                // shows the message cached with them.
                DeleteServiceHelper.delete("eb_collectionexecute",
                        new QFilter[]{new QFilter("id", "in", delete)});
                getView().showSuccessNotification(getPageCache().get("message"));
                log.info("executeCollention_delete" + delete);
            }
            writeLog(
                    ResManager.loadKDString("删除", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]),
                    ResManager.loadKDString("采集执行方案删除成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0]));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("删除失败。", "ExecuteCollectionListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        refrushBillList();
    }

    @Override
    public Long getModelId() {
        // Starts at 0L, so callers get 0 rather than null when no model is selected.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        // For the model F7, PluginUtils limits the selectable models and NewF7Utils handles the
        // selected rows; the cast assumes the F7 opens as a list.
        if (key.equals("model")) {
            PluginUtils.setModelFilter(e, getView());
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, e);
        }
    }
}
