/*
 * Builds reminder messages for task executors, lets the user trim recipients and edit text in a
 * grid, then sends them now or schedules them. The caller passes a JSON list of flat maps (id,
 * receiver, modelId, sendid and placeholder values); each map gets its own copy of a template with
 * placeholders filled in. Maps are grouped by id into one grid row holding all that id's
 * receivers. State is kept in the page cache, because later events such as F7 selection and the
 * dialog callback read it back from there. On OK, the rows are flattened back to one map per
 * receiver, each receiver's texts are merged, and the sends run on a shared thread pool.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Acts as both the form plugin and the F7 listener for the multi-select "executors" field, so
 * beforeF7Select can limit receivers per row.
 */
public class BgTaskPersonRemindNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String MESSAGECONTENT = "messagecontent";
    private static final String SETTING ="setting";
    private static final String BTNOK ="btnok";
    private static final String BTNOKBACK ="btnokback";
    private static final String ENTRYENTITY ="entryentity";
    private static final String RECIPIENT ="recipient";
    private static final Log logger = LogFactory.getLog(BgTaskMessageRemindPlugin.class);
    private static final String DATETIMEFIELD = "datetimefield";
    /**
     * One map per (id, receiver) pair; it first comes from the caller's JSON and is rebuilt from
     * the grid on send.
     */
    private List<Map<String,String>> parentParamsValues = new ArrayList<>();
    /**
     * Keyed by row id; the LinkedHashMap keeps first-seen order, so grid row i matches the i-th
     * entry when rows are filled.
     */
    private Map<String,Map<String,Object>> showParamsValues = new LinkedHashMap<>();
    /**
     * Keyed by receiver id; each value merges every message for that receiver into one messagedata
     * string.
     */
    private Map<String,Map<String,String>> finalParamsValues = new LinkedHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{this.SETTING, this.BTNOK, this.BTNOKBACK,this.RECIPIENT,"datetiming"});
        // Registering here is what routes executor F7 lookups to beforeF7Select.
        BasedataEdit control = this.getControl("executors");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: messages must be built before grouping, and grouping must finish before
        // the grid can be sized and filled.
        replaceAllMessageData();
        initShowParamsValues();
        initControl();
    }

    private void replaceAllMessageData() {
        List<String> paramsKeyList = getControlMessageList();
        // The raw JSON is cached so the edit dialog and later rebuilds can start again from the
        // original, unsubstituted values.
        getPageCache().put("parentParamsValues",getView().getFormShowParameter().getCustomParam("parentParamsValues").toString());
        parentParamsValues = JSON.parseObject(getView().getFormShowParameter().getCustomParam("parentParamsValues").toString(),
                new TypeReference<List<Map<String, String>>>() {
                });
        String messageRemind = getMessageRemind();
        // Each map gets its own substituted copy of the template; placeholders whose value is null
        // stay in the text unchanged.
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            String messageData = replaceMessageData(paramsKeyList, parentParamsValue, messageRemind);
            parentParamsValue.put("messagedata",messageData);
        }
    }

    /**
     * 按id分组汇总收件人
     */
    private void initShowParamsValues() {
        // The first map seen for an id supplies messagedata, sendid and the other fields; later
        // maps with that id only add their receiver. Example: maps (id A, receiver 1) and (id A,
        // receiver 2) give one entry for A with receivers [1, 2].
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            if (!showParamsValues.containsKey(parentParamsValue.get("id"))) {
                Map<String, Object> showParamsValue = new HashMap<>();
                showParamsValue.putAll(parentParamsValue);
                ArrayList<Long> receivers = new ArrayList<>();
                receivers.add(Long.valueOf(parentParamsValue.get("receiver")));
                showParamsValue.put("receivers",receivers);
                showParamsValues.put(parentParamsValue.get("id"),showParamsValue);
                continue;
            }
            // Appends to whatever list the field already holds for this id, so the result depends
            // on showParamsValues being empty when the method starts.
            Map<String, Object> showParamsValue = showParamsValues.get(parentParamsValue.get("id"));
            ((ArrayList<Long>) (showParamsValue.get("receivers"))).add(Long.valueOf(parentParamsValue.get("receiver")));
            showParamsValues.put(parentParamsValue.get("id"),showParamsValue);
        }
        // Cached because beforeF7Select restores this map from the page cache instead of using the
        // field.
        getPageCache().put("showParamsValues",SerializationUtils.serializeToBase64(showParamsValues));
    }

    private void initControl() {
        IDataModel model = this.getModel();
        // All rows are cleared and rebuilt between beginInit and endInit, then both controls are
        // refreshed explicitly.
        model.beginInit();
        int i = 0;
        model.deleteEntryData(this.ENTRYENTITY);
        model.batchCreateNewEntryRow(this.ENTRYENTITY,showParamsValues.size());
        // Default send time is now plus 11 × 60 × 1000 = 660000 ms (11 minutes), one minute past
        // the 10-minute minimum that judgeTim enforces.
        model.setValue(DATETIMEFIELD,new Date(TimeServiceHelper.now().getTime() + 11*60*1000));
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            List<Long> receivers = (ArrayList<Long>) showParamsValue.get("receivers");
            model.setValue("id",showParamsValue.get("id"),i);
            model.setValue("executors",receivers.toArray(),i);
            model.setValue("message",showParamsValue.get("messagedata"),i);
            model.setValue("sendid",showParamsValue.get("sendid"),i);
            i++;
        }
        model.endInit();
        this.getView().updateView(this.ENTRYENTITY);
        this.getView().updateView(DATETIMEFIELD);

    }

    /**
     * Same as initControl, but executors come from the page-cache snapshot, so receiver edits made
     * before opening the settings dialog are kept after messages are rebuilt.
     */
    private void updateControl() {
        IDataModel model = this.getModel();
        model.beginInit();
        int i = 0;
        model.deleteEntryData(this.ENTRYENTITY);
        model.batchCreateNewEntryRow(this.ENTRYENTITY,showParamsValues.size());
        model.setValue(DATETIMEFIELD,new Date(TimeServiceHelper.now().getTime() + 11*60*1000));
        // Written by putExecutorsCache; every row id must be present, because the lookup result is
        // used without a check.
        Map<String,List<Long>> executorMap = (Map<String,List<Long>>)SerializationUtils.deSerializeFromBase64(getPageCache().get("executors"));
        for (Map<String, Object> showParamsValue : showParamsValues.values()) {
            model.setValue("id",showParamsValue.get("id"),i);
            model.setValue("executors",executorMap.get(showParamsValue.get("id")).toArray(),i);
            model.setValue("message",showParamsValue.get("messagedata"),i);
            model.setValue("sendid",showParamsValue.get("sendid"),i);
            i++;
        }
        model.endInit();
        this.getView().updateView(this.ENTRYENTITY);
        this.getView().updateView(DATETIMEFIELD);
    }
    /**
     * Loads the reminder template stored for the model of the first map, so parentParamsValues
     * must hold at least one entry.
     */
    private String getMessageRemind() {
        String messageRemind = "";
        Long modelid = Long.valueOf(parentParamsValues.get(0).get("modelId"));
        QFilter qFilters = new QFilter("model","=",modelid);
        DynamicObject d = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder",
                "id,model,messagecontent",qFilters.toArray());
        // If there is no template record, or its content is null, the built-in localized default
        // is used, with the same {key} placeholders.
        if (d == null || d.getString("messagecontent") == null) {
            messageRemind = ResManager.loadKDString("{model.name}（{model.number}）下的{org.name}（{org.number}）存在{datatype.name}-{catalog}-{version.name}的{taskname}任务需要您尽快处理！","BgTaskPersonRemindNewPlugin_1",
                    "epm-eb-formplugin");
        } else {
            messageRemind = d.getString("messagecontent");
        }
        return messageRemind;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // Selects every row; for three rows the index array is {0, 1, 2}.
        int[] indexrows = new int[showParamsValues.size()];
        for (int i1 = 0; i1 < showParamsValues.size(); i1++) {
            indexrows[i1] = i1;
        }
        entryGrid.selectRows(indexrows, 0);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys not listed here fall through with no action.
        switch (key) {
            case BTNOK:
                this.sendMessage();
                break;
            case SETTING:
                // Executors are saved before the dialog opens, because the callback rebuilds the
                // grid and would otherwise reset them to the original receivers.
                putExecutorsCache();
                this.openMessageRemindEdit();
                break;
            // Returns an empty string to the parent and closes without sending.
            case "btncancel":
                this.setParentMessage();
                break;
        }
    }
    /**
     * Saves each row's current executors as row id → list of user ids (fbasedataid_id is the
     * referenced user of each multi-select entry).
     */
    private void putExecutorsCache() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<String,List<Long>> executorMap = new HashMap<>();
        for (DynamicObject row : entryEntity) {
            DynamicObjectCollection executors =row.getDynamicObjectCollection("executors");
            List<Long> executorList = new ArrayList<>();
            for (DynamicObject executor : executors) {
                executorList.add(executor.getLong("fbasedataid_id"));
            }
            executorMap.put(row.getString("id"),executorList);
        }
        // updateControl reads this snapshot back after the settings dialog closes.
        getPageCache().put("executors",SerializationUtils.serializeToBase64(executorMap));

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs after the message settings dialog closes with any result; the template may have
        // changed, so all texts are rebuilt from the cached JSON.
        if ("taskmessageremin".equals(actionId)) {
            replaceAllMessageData();
            initShowParamsValues();
            updateControl();
            // The notification appears only when the dialog returns "success"; the grid is
            // refreshed either way.
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","BgTaskPersonRemindNewPlugin_2",
                        "epm-eb-formplugin"));
            }
        }
    }
    private void openMessageRemindEdit() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_task_msg_reminder_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        // Passes the cached original JSON rather than the substituted messages.
        formShowParameter.setCustomParam("parentParamsValues",getPageCache().get("parentParamsValues"));
        // The action id set here is the one closedCallBack checks.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
    }
    public void setParentMessage() {
        this.getView().returnDataToParent("");
        this.getView().close();
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Restored from the page cache, because the field is only filled in the request that
        // created the form.
        showParamsValues = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("showParamsValues"));
        EntryGrid eg = (EntryGrid) getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // The F7 filter uses the row being edited. Its choices are limited to the receivers
        // originally supplied for that row's id, so users can remove receivers but cannot add new
        // ones.
        DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, beforeF7SelectEvent.getRow());
        String id = d.getString("id");
        ArrayList<Long> receivers = (ArrayList<Long>)(showParamsValues.get(id).get("receivers"));
        // Example: if the row's id originally had receivers [7, 9], the F7 list shows only users 7
        // and 9.
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","in",new HashSet<>(receivers)));
    }

    /**
     * Validation runs before any background work starts: merge length in getFinalParamsValues and
     * send time in judgeTim can throw, and then nothing is sent and the form stays open.
     */
    public void  sendMessage(){
        // Rebuilds parentParamsValues from the grid, so the user's edited text and executor
        // choices are what get sent.
        getParentParamsValues();
        getFinalParamsValues();
        // The scheduled branch makes one job and plan per receiver; the immediate branch sends one
        // message per receiver. Both run on CommPools, so the form closes without waiting for
        // them.
        if (isDatetiming()) {
            Date judgeTim = judgeTim();
            EpmThreadPools.CommPools.execute(()->finalParamsValues.values().forEach(e->currentWordTime(judgeTim,e)));
        } else {
            EpmThreadPools.CommPools.execute(() -> finalParamsValues.values().forEach(this::sendMessage));
        }
        // Returned right away, before the background tasks finish.
        this.getView().returnDataToParent("taskmessageremin");
        this.getView().close();
    }

    /**
     * 根据receiver合并消息数据
     */
    private Map<String, Map<String,String>> getFinalParamsValues() {
        // The first map for a receiver is copied whole, including its sendid; later maps only
        // append their messagedata on a new line. Example: receiver 5 on rows A and B gets
        // "textA\ntextB".
        for (Map<String, String> parentParamsValue : parentParamsValues) {
            if (!finalParamsValues.containsKey(parentParamsValue.get("receiver"))) {
                Map<String, String> finalParamsValue = new HashMap<>(parentParamsValue);
                finalParamsValues.put(parentParamsValue.get("receiver"),finalParamsValue);
            } else {
                Map<String, String> finalParamsValue = finalParamsValues.get(parentParamsValue.get("receiver"));
                String s = finalParamsValue.get("messagedata");
                s=s+"\n"+parentParamsValue.get("messagedata");
                // Only the merged text is checked; once a receiver's combined text goes over
                // 100000 characters, the whole send is aborted.
                if(s.length()>100000){
                    throw new kd.bos.exception.KDBizException(ResManager.loadKDString("单个收件人字数不能超过了100000！","BgTaskPersonRemindNewPlugin_12",
                            "epm-eb-formplugin"));
                }
                finalParamsValue.put("messagedata",s);
                finalParamsValues.put(parentParamsValue.get("receiver"),finalParamsValue);
            }
        }
        return finalParamsValues;
    }

    /**
     * 从页面获取控件数据
     */
    private List<Map<String, String>> getParentParamsValues() {
        // Flattens rows × executors into maps; a row with no executors adds nothing.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String, String>> newParamsValues = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObjectCollection executors =row.getDynamicObjectCollection("executors");
            for (DynamicObject executor : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id",row.getString("id"));
                parentParamsValue.put("receiver",executor.getString("fbasedataid_id"));
                // Every executor in a row gets that row's message text and sendid.
                parentParamsValue.put("messagedata",row.getString("message"));
                parentParamsValue.put("sendid",row.getString("sendid"));
                newParamsValues.add(parentParamsValue);
            }
        }
        // Replaces the field, so getFinalParamsValues merges only what is in the grid now.
        parentParamsValues = newParamsValues;
        return newParamsValues;
    }
    /**
     * 消息内容处理
     *
     * @param paramsKeyList       消息所有控件标识
     * @param parentParamsValue   表单参数的值
     * @param messageData         消息内容
     */
    private String replaceMessageData(List<String> paramsKeyList, Map<String, String> parentParamsValue, String messageData) {
        // Placeholders are the numbers of BgTaskMessageEnum; each {key} is replaced as a regular
        // expression with the value from the map.
        for (String s : paramsKeyList) {
            String t ="\\{" + s + "\\}";
            if (parentParamsValue.get(s) != null) {
                messageData = messageData.replaceAll(t, parentParamsValue.get(s));
            }
        }
        return messageData;
    }
    /**
     * 消息推送
     *
     * @param parentParamsValue   消息内容
     */
    private MessageInfo messageCenter(Map<String, String> parentParamsValue){
        // Builds a message addressed to exactly one user, the receiver.
        MessageInfo messageInfo=new MessageInfo();
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(parentParamsValue.get("receiver"))));
        messageInfo.setTitle(ResManager.loadKDString("消息提醒","BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin"));
        messageInfo.setMessageContent(new LocaleString(parentParamsValue.get("messagedata")));
        // Sender is sendid when it is non-empty, otherwise the current user.
        if(StringUtils.isNotEmpty(parentParamsValue.get("sendid"))){
            messageInfo.setSenderId(Long.valueOf(parentParamsValue.get("sendid")));
        }else{
            messageInfo.setSenderId(UserUtils.getUserId());
        }
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_task_msg_reminder");
        // Asks the message center to push the message through each of the listed channels.
        messageInfo.setNotifyType("welink,dingding,weixinqy,sms,email,yunzhijia,yunzhijiaeco,mcenter");
        messageInfo.setPubaccNumber("systempubacc");
        return messageInfo;
    }

    /**
     * 判断定时消息时间
     */
    private Date judgeTim(){
        // Reads the chosen send time from the form; the minimum is measured from the server clock
        // at the moment OK is clicked.
        Date date = (Date) this.getModel().getValue(DATETIMEFIELD);
        Calendar cal = Calendar.getInstance();
        // Example: at 09:00 the limit is 09:10, so 09:05 is rejected. The 11-minute default passes
        // only if OK is clicked within about a minute of the default being set.
        cal.add(Calendar.MINUTE, 10);
        Date afterTenMinutesDate = cal.getTime();
        // Both failures throw before any job is created.
        if (date == null) {
            // 如果开始时间为空，抛出异常
            throw new KDBizException(ResManager.loadKDString("定时时间不能为空","BgTaskPersonRemindNewPlugin_6",
                    "epm-eb-formplugin"));
        } else if (date.before(afterTenMinutesDate)) {
            // 如果开始时间比当前时间少于10分钟，抛出异常
            throw new KDBizException(ResManager.loadKDString("开始时间比当前时间少于10分钟，请重新设置。","BgTaskPersonRemindNewPlugin_5",
                    "epm-eb-formplugin"));
        }
        return date;
    }
    /**
     * Sends right away through the message center and writes an operation log entry holding the
     * message text.
     */
    private void sendMessage(Map<String, String> parentParamsValue){
        MessageInfo messageInfo = messageCenter(parentParamsValue);
        MessageCenterServiceHelper.sendMessage(messageInfo);
        String opName = ResManager.loadKDString("发送消息提醒给任务执行人",
                "BgTaskPersonRemindNewPlugin_7",
                "epm-eb-formplugin");
        String opDescription = ResManager.loadResFormat("发送消息内容：%1",
                "BgTaskPersonRemindNewPlugin_8",
                "epm-eb-formplugin",parentParamsValue.get("messagedata"));
        OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", opName, opDescription);
    }
    private boolean isDatetiming() {
        // Reads the "datetiming" field, which is cast straight to a boolean.
        return (boolean)this.getModel().getValue("datetiming");
    }

    /**
     * Runs on a pool thread, once per receiver, closing the view after each schedule is created.
     */
    private void currentWordTime(Date judgeTim,Map<String, String> parentParamsValue) {
        createSchedule(judgeTim,parentParamsValue);
        this.getView().close();
    }
    /**
     * Creates a scheduler job and a one-off plan for it, then logs the operation. Any exception is
     * logged and reported to the parent as "fail" rather than thrown.
     */
    public void createSchedule(Date dateTime,Map<String, String> parentParamsValue) {
        try {
            String jobId = createJob(parentParamsValue);
            createPlan(jobId,dateTime);
            String opName = ResManager.loadKDString("发送消息提醒给任务执行人",
                    "BgTaskPersonRemindNewPlugin_7",
                    "epm-eb-formplugin");
            String opDescription = ResManager.loadResFormat("发送消息内容：%1",
                    "BgTaskPersonRemindNewPlugin_8",
                    "epm-eb-formplugin",parentParamsValue.get("messagedata"));
            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_task_msg_reminder", opName, opDescription);
            // With several receivers this is called once per receiver.
            this.getView().returnDataToParent("success");
        } catch (Exception e) {
            logger.error(e);
            this.getView().returnDataToParent("fail");
        }
    }
    /**
     * The job parameters carry everything the scheduled task needs: receiver set, text, sender and
     * title. MessageCalTaskNew reads them when the plan fires.
     */
    private String createJob(Map<String, String> parentParamsValue) {
        Map<String, Object> params = new HashMap<>(16);
        // The receiver id is stored as a one-element set of strings, serialized to Base64.
        params.put("executorid", SerializationUtils.serializeToBase64(
                new HashSet<>(Collections.singleton(parentParamsValue.get("receiver")))));
        params.put("message", parentParamsValue.get("messagedata"));
        params.put("sendid", parentParamsValue.get("sendid"));
        params.put("title", ResManager.loadKDString("消息提醒","BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin"));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadResFormat("任务提醒_%1","BgTaskPersonRemindNewPlugin_9",
                "epm-eb-formplugin", RequestContext.get().getUserName()));
        // A newly generated id gives each job a unique number.
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTaskNew";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunByLang(Lang.zh_CN);
        // Concurrent runs are allowed, so jobs for several receivers can fire at the same time.
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgmd");
        // The job is created through the bgmd dispatch service by calling JobDispatcher.createJob.
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgmd");
        Object obj = service.invoke("kd.bos.service.ServiceFactory",
                JobDispatcher.class.getSimpleName(),
                "createJob",
                new Object[]{jobInfo});
        // The value returned by the dispatcher, turned into a string, is used as the job id in
        // createPlan.
        return String.valueOf(obj);
    }
    private void createPlan(String jobId,Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        // The plan is linked to the job by jobId; its start time is the chosen send time.
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("任务提醒","BgTaskPersonRemindNewPlugin_10",
                "epm-eb-formplugin"));
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        // The end time is one day after the start time, so the plan window closes one day after
        // the scheduled send.
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateTime);
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgmd");
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),
                "createPlan", new Object[]{planInfo});
    }
    /**
     * Gathers the number of each BgTaskMessageEnum constant; these are the placeholder keys that
     * replaceMessageData looks for as {key}.
     */
    private List<String> getControlMessageList() {
        List<String> controlMessages = new ArrayList<>(16);
        for (BgTaskMessageEnum controlMessageEnum : BgTaskMessageEnum.values()) {
            controlMessages.add(controlMessageEnum.getNumber());
        }
        return controlMessages;
    }
}
