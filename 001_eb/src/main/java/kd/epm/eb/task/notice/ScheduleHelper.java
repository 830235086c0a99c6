/*
 * Schedules announcement notices for models through the platform job dispatcher and records them
 * as execution plans. createNotice builds the job request from an announcement object. Instant or
 * closing notices go through createRealtimeNotice, which runs NoticeScheduleTask at once in the
 * current request. Other notices go through createBizNotice, which uses the remind setting to
 * decide whether the job runs now or later. createBizNotice may also add a model-status update job
 * and a closing job, collecting each job/plan pair in a list that ends up as job_entry rows of an
 * eb_mnt_executeplan record, and createJob and createPlan turn the entry objects into JobInfo and
 * PlanInfo for the dispatcher.
 */
package kd.epm.eb.task.notice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.enums.adminmode.RemindEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class ScheduleHelper {
    /**
     * Used by createJob, createPlan and updatePlan to log each request before it is dispatched or
     * saved.
     */
    private static final Log log = LogFactory.getLog(ScheduleHelper.class);

    /**
     * Marks the entry REALTIME before calling createJob. That makes createJob run the notice task
     * synchronously and return an empty id instead of registering a job with the dispatcher.
     */
    public static void createRealtimeNotice(JobCreateEntry createEntry) {
        createEntry.setJobType(JobType.REALTIME);
        createJob(createEntry);
    }

    /**
     * Creates the job for a non-instant notice, its plan when one is needed, and the
     * execution-plan record. The date argument supplies the timestamp suffix for every job and
     * plan number created in this call. The record and the extra jobs are written only when
     * isClose is non-null.
     */
    public static void createBizNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date, Long id,
                                       Boolean isClose, PurposeTypeEnum purposeTypeEnum, Long planId) {
        // Collects job/plan pairs from this method, createUpdateModelStatusNotice and
        // createEndNotice; they become job_entry rows at the end.
        List<ExecutePlanJobEntry> jobEntryList = new ArrayList<>(16);
        // Start of the plan; replaced below by the reminder time when a future reminder is set.
        Date starttime = dynamicObject.getDate("starttime");
        //插入的是实时作业
        boolean isRealtime = false;
        //是否在模型执行时推送通知
        if (RemindEnum.BEGIN.getIndex().equals(dynamicObject.getString("remind"))) {
            // With the BEGIN remind option the job runs as a BIZ job at the start time itself,
            // tagged plantype 3 in the map the caller built.
            Map<String, Object> customParams = createEntry.getCustomParams();
            customParams.put("plantype", "3");
            createEntry.setJobType(JobType.BIZ);
        } else {
            // Any other remind value is looked up. If it matches no enum value, the job type stays
            // as the caller set it and the start time is unchanged.
            RemindEnum remind = RemindEnum.getRemindEnumByIndex(dynamicObject.getString("remind"));
            if (remind != null) {
                //提醒时间
                Date messageDate = new Date(starttime.getTime() - remind.getMillis());
                Map<String, Object> customParams = createEntry.getCustomParams();
                // Example: a start of 10:00 with a 30-minute remind gives 09:30. If now is 09:40
                // the reminder is already due, so the task runs at once with plantype 1. If now is
                // 09:00, a BIZ job is scheduled for 09:30 with plantype 2.
                if (messageDate.compareTo(TimeServiceHelper.now()) <= 0) {
                    //通知时间早于当前时间，改为实时作业
                    createEntry.setJobType(JobType.REALTIME);
                    customParams.put("plantype", "1");
                    isRealtime = true;
                } else {
                    createEntry.setJobType(JobType.BIZ);
                    customParams.put("plantype", "2");
                    starttime = messageDate;
                }
            }
        }
        // For a realtime entry the notice task has already run when createJob returns, and the
        // returned job id is empty.
        String job = createJob(createEntry);
        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(job);

        PlanCreateEntry planCreateEntry = new PlanCreateEntry();
        planCreateEntry.setJobId(job);
        planCreateEntry.setPlanName(dynamicObject.getString("title"));
        // Second-precision timestamp of date; the update and closing jobs use the same date with
        // other prefixes, so the numbers differ only by prefix.
        planCreateEntry.setPlanNumber("bgm_notice_plan_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date));
        // One run only: no repetition, period 1.
        planCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        planCreateEntry.setPeriod(1);
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(starttime.getTime()));
        planCreateEntry.setStartTime(startCalendar);
        // A null isClose skips the end time, the plan and the record below, leaving only the job
        // created above.
        if (isClose != null) {
            if (dynamicObject.getDate("endtime") != null) {// 关闭
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date(dynamicObject.getDate("endtime").getTime()));
                planCreateEntry.setEndTime(endCalendar);
            } else {
                // Without an end time the plan window closes two minutes (120000 ms) after its
                // start; for example, a start of 09:30:00 gives an end of 09:32:00.
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date(starttime.getTime() + 2 * 60 * 1000));
                planCreateEntry.setEndTime(endCalendar);
            }

            // A realtime notice has already executed, so no plan is registered and its job is not
            // added to jobEntryList.
            if (!isRealtime) { //非实时任务
                String plan = createPlan(planCreateEntry);
                executePlanJobEntry.setPlanId(plan);
                jobEntryList.add(executePlanJobEntry);
            }
            // planType is set after the entry was added to the list. The list holds the same
            // object, so the value still reaches the job_entry row. BEGIN gives type 0; other
            // remind values give type 1 plus an extra status-update job.
            if (RemindEnum.BEGIN.getIndex().equals(dynamicObject.getString("remind"))) {
                executePlanJobEntry.setPlanType("0");
            } else {
                //开启
                executePlanJobEntry.setPlanType("1");
                //模型状态更新作业
                createUpdateModelStatusNotice(dynamicObject, createEntry, date, purposeTypeEnum, id, jobEntryList);
            }

            //记录运行计划
            DynamicObject executePlan = BusinessDataServiceHelper.newDynamicObject("eb_mnt_executeplan");
            // A known plan id reuses that record, so its existing job_entry rows are kept and the
            // new ones are appended. A zero, null or unknown id gives a new record.
            if (planId != null && planId != 0) {
                DynamicObject history = BusinessDataServiceHelper.loadSingle(planId, "eb_mnt_executeplan");
                if (history != null) {
                    executePlan = history;
                }
            }
            executePlan.set("mntscheme", dynamicObject.get("mntscheme"));
            executePlan.set("announcementcontent", id);
            executePlan.set("model", dynamicObject.get("model"));
            executePlan.set("purpose", purposeTypeEnum.getValue());
            // A realtime notice is already running, so the record starts as EXECUTING; a scheduled
            // one starts as WAIT.
            if (isRealtime) {
                executePlan.set("status", PlanStatusEnum.EXECUTING.getIndex());
            } else {
                executePlan.set("status", PlanStatusEnum.WAIT.getIndex());
            }

            executePlan.set("createuser", dynamicObject.get("createrfield"));
            executePlan.set("createtime", dynamicObject.get("createdatefield"));

            // Saved first so the record has an id to pass to createEndNotice, whose closing job
            // refers to this plan through planId.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{executePlan});

            // A closing job is added only when the announcement has an end time.
            if (dynamicObject.getDate("endtime") != null) {// 关闭
                createEndNotice(dynamicObject, createEntry, date, ((DynamicObject) save[0]).getLong("id"), purposeTypeEnum, id, jobEntryList);
            }

            // The second save writes the collected job/plan pairs, including the closing job
            // created after the first save. With an empty list nothing more is saved.
            if (CollectionUtils.isNotEmpty(jobEntryList)) {
                DynamicObjectCollection plan_entry = executePlan.getDynamicObjectCollection("job_entry");
                for (ExecutePlanJobEntry entry : jobEntryList) {
                    DynamicObject temp = new DynamicObject(plan_entry.getDynamicObjectType());
                    temp.set("job", entry.getJobId());
                    temp.set("plan", entry.getPlanId());
                    temp.set("plantype", entry.getPlanType());
                    plan_entry.add(temp);
                }
                executePlan.set("job_entry", plan_entry);
                SaveServiceHelper.save(new DynamicObject[]{executePlan});
            }
        }
    }

    /**
     * Schedules a BIZ job that runs NoticeScheduleTask with isClose false and plantype 3,
     * registers a one-off plan for it and appends the pair to jobEntryList with plan type 3.
     */
    private static void createUpdateModelStatusNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date,
                                                      PurposeTypeEnum purposeTypeEnum, Long contentId, List<ExecutePlanJobEntry> jobEntryList) {
        JobCreateEntry endJobEntry = new JobCreateEntry();
        endJobEntry.setAppId(createEntry.getAppId());
        endJobEntry.setJobName(dynamicObject.getString("title"));
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        endJobEntry.setJobNumber("bgm_notice_update_" + sf.format(date));
        endJobEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("time", 1);
        customParams.put("purpose", purposeTypeEnum.getValue());
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("contentId", contentId);
        customParams.put("mntscheme", dynamicObject.getLong("mntscheme"));
        customParams.put("instantpush", false);
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("isClose", false);
        customParams.put("plantype", "3");
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }
        endJobEntry.setCustomParams(customParams);
        endJobEntry.setJobType(JobType.BIZ);
        String endJobId = createJob(endJobEntry);
        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(endJobId);
        PlanCreateEntry endPlanCreateEntry = new PlanCreateEntry();
        endPlanCreateEntry.setJobId(endJobId);
        endPlanCreateEntry.setPlanName(dynamicObject.getString("title"));
        endPlanCreateEntry.setPlanNumber("bgm_notice_updateplan_" + sf.format(date));
        endPlanCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        endPlanCreateEntry.setPeriod(1);
        // Read from the announcement again, so a reminder that moved the main plan earlier does
        // not move this job.
        Date startTime = dynamicObject.getDate("starttime");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(startTime.getTime()));
        endPlanCreateEntry.setStartTime(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        // The plan window is ten minutes long: 10 * 60 * 1000 = 600000 ms after the start.
        endCalendar.setTime(new Date(startTime.getTime() + 10 * 60 * 1000));
        endPlanCreateEntry.setEndTime(endCalendar);
        String plan = createPlan(endPlanCreateEntry);
        executePlanJobEntry.setPlanId(plan);
        executePlanJobEntry.setPlanType("3");
        jobEntryList.add(executePlanJobEntry);
    }

    /**
     * Schedules the automatic closing notice at the announcement's end time. It is a BIZ job
     * marked isClose and autoClose, carrying planId (the id of the saved execution-plan record),
     * with a one-off plan whose window runs ten minutes from the end time. The pair is appended to
     * jobEntryList with plan type 4.
     */
    private static void createEndNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date, Long palnId,
                                        PurposeTypeEnum purposeTypeEnum, Long contentId, List<ExecutePlanJobEntry> jobEntryList) {
        JobCreateEntry endJobEntry = new JobCreateEntry();
        endJobEntry.setAppId(createEntry.getAppId());
        endJobEntry.setJobName(dynamicObject.getString("title"));
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        endJobEntry.setJobNumber("bgm_notice_close_" + sf.format(date));
        endJobEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("planId", palnId);
        customParams.put("time", 1);
        customParams.put("isClose", true);
        customParams.put("purpose", purposeTypeEnum.getValue());
        customParams.put("autoClose", true);
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("contentId", contentId);
        customParams.put("mntscheme", dynamicObject.getLong("mntscheme"));
        customParams.put("instantpush", false);
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("plantype", "4");
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }

        // When the default closing scheme and the model both exist, the title and content come
        // from the scheme template and a new closing announcement is saved. Otherwise the
        // announcement's own title and content are sent.
        DynamicObject defaultScheme = getDefaultScheme();
        DynamicObject model = getModelInfo(dynamicObject.getLong("model"));
        if (defaultScheme != null && model != null) {
            customParams.put("title", defaultScheme.getString("title"));
            String content = defaultScheme.getString("content");
            // Placeholders are replaced in order: the model show number, then the localized model
            // name, then the manager names.
            if (content.contains("@model_number@")) {
                content = content.replace("@model_number@", model.getString("shownumber"));
            }
            if (content.contains("@model_name@")) {
                // getModelInfo selects id, name, number and shownumber.
                content = content.replace("@model_name@", model.getLocaleString("name").getLocaleValue());
            }
            Set<String> managerNameSet = ModelServiceHelper.getModelManagerName(dynamicObject.getLong("model"));
            // Example: with managers {A, B}, the text "...：XXX" becomes "...：A,B". With no
            // managers, the full-width colon and XXX are removed together, and any XXX not
            // preceded by that colon stays.
            if (content.contains("XXX")) {
                if (CollectionUtils.isEmpty(managerNameSet)) {
                    content = content.replace("：XXX", "");
                } else {
                    content = content.replace("XXX", String.join(",", managerNameSet));
                }
            }
            customParams.put("content", content);

            // 新增结束消息
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
            if (defaultScheme != null) {
                object.set("mntscheme", defaultScheme.getLong("id"));
            }
            object.set("model", dynamicObject.getLong("model"));
            object.set("title", defaultScheme.getString("title"));
            object.set("content", content);
            // Stored as its own record with isclose true, the scheme title and the filled content,
            // separate from the announcement that triggered it.
            object.set("isclose", Boolean.TRUE);
            object.set("createrfield", dynamicObject.get("createrfield"));
            object.set("createdatefield", dynamicObject.get("createdatefield"));
            if (dynamicObject.containsProperty("pushmessagecenter")) {
                object.set("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
            }
            DynamicObject[] dynamicObjects = new DynamicObject[]{object};
            Object[] save = SaveServiceHelper.save(dynamicObjects);
            // The closing job then points at this new record instead of the original announcement
            // id.
            if (save.length > 0) {
                customParams.put("contentId", ((DynamicObject) save[0]).getLong("id"));
            }
        }

        endJobEntry.setCustomParams(customParams);
        endJobEntry.setJobType(JobType.BIZ);
        String endJobId = createJob(endJobEntry);
        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(endJobId);
        PlanCreateEntry endPlanCreateEntry = new PlanCreateEntry();
        endPlanCreateEntry.setJobId(endJobId);
        endPlanCreateEntry.setPlanName(dynamicObject.getString("title"));
        endPlanCreateEntry.setPlanNumber("bgm_notice_endplan_" + sf.format(date));
        endPlanCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        endPlanCreateEntry.setPeriod(1);
        // The closing plan starts at the announcement's end time, which must be non-null;
        // createBizNotice checks this before calling.
        Date startTime = dynamicObject.getDate("endtime");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(startTime.getTime()));
        endPlanCreateEntry.setStartTime(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date(startTime.getTime() + 10 * 60 * 1000));
        endPlanCreateEntry.setEndTime(endCalendar);
        String plan = createPlan(endPlanCreateEntry);
        executePlanJobEntry.setPlanId(plan);
        executePlanJobEntry.setPlanType("4");
        jobEntryList.add(executePlanJobEntry);
    }

    /**
     * Entry point: builds the NoticeScheduleTask job request from the announcement and routes it.
     * Instant push or a closing notice runs immediately; anything else goes to createBizNotice.
     * isClose is unboxed in the routing test, so it must be non-null unless instantpush is true,
     * and always for OPERATION purpose.
     */
    public static void createNotice(DynamicObject dynamicObject, Long id, String appId, Boolean isClose, PurposeTypeEnum purposeTypeEnum, Long planId) {
        JobCreateEntry createEntry = new JobCreateEntry();
        createEntry.setAppId(appId);
        createEntry.setJobName(dynamicObject.getString("title"));

        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        createEntry.setJobNumber("bgm_notice_" + sf.format(date));
        createEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("senderId", UserUtils.getUserId());
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("mntscheme", dynamicObject.get("mntscheme"));
        customParams.put("contentId", id);
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }
        // Only OPERATION notices carry isClose, time and purpose. A closing one also passes
        // issendmessage, and a non-closing one has mntscheme replaced by its Long value.
        if (purposeTypeEnum == PurposeTypeEnum.OPERATION) {
            customParams.put("isClose", isClose);
            customParams.put("time", 1);
            customParams.put("purpose", purposeTypeEnum.getValue());
            if (isClose) {
                customParams.put("issendmessage", dynamicObject.getBoolean("issendmessage"));
            } else {
                customParams.put("mntscheme", dynamicObject.getLong("mntscheme"));
            }

        }
        boolean isInstantpush = dynamicObject.getBoolean("instantpush");

        createEntry.setCustomParams(customParams);
        if (isInstantpush || isClose) {
            customParams.put("instantpush", true);
            createRealtimeNotice(createEntry);
        } else {
            customParams.put("instantpush", false);
            createBizNotice(dynamicObject, createEntry, date, id, isClose, purposeTypeEnum, planId);
        }
    }

    /**
     * Turns an entry into a JobInfo with a random UUID id, run by the current user and stoppable.
     * REALTIME entries are not dispatched: NoticeScheduleTask executes directly with the entry's
     * parameters in the current request context, and the method returns an empty string. Other
     * types are registered with the dispatcher, and the id it returns is passed back.
     */
    public static String createJob(JobCreateEntry jobCreateEntry) {
        log.info("createJob:{}", jobCreateEntry);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(jobCreateEntry.getAppId());
        jobInfo.setJobType(jobCreateEntry.getJobType());
        jobInfo.setName(jobCreateEntry.getJobName());
        jobInfo.setNumber(jobCreateEntry.getJobNumber());
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setTaskClassname(jobCreateEntry.getTaskClassName());
        jobInfo.setParams(jobCreateEntry.getCustomParams());
        jobInfo.setCanStop(true);
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        if (JobType.REALTIME.equals(jobCreateEntry.getJobType())) {
            NoticeScheduleTask noticeScheduleTask = new NoticeScheduleTask();
            noticeScheduleTask.execute(RequestContext.get(), jobCreateEntry.getCustomParams());
            return "";
        } else {
            String job = jobDispatcherProxy.createJob(jobInfo);
            return job;
        }
    }

    /**
     * Copies the entry into a PlanInfo, including the cron expression from getCornExpression, and
     * registers it with the dispatcher. The returned plan id is what callers store in job_entry.
     */
    public static String createPlan(PlanCreateEntry planCreateEntry) {
        log.info("createPlan:{}", planCreateEntry);
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(planCreateEntry.getJobId());
        planInfo.setName(planCreateEntry.getPlanName());
        planInfo.setNumber(planCreateEntry.getPlanNumber());
        planInfo.setStartTime(planCreateEntry.getStartTime());
        planInfo.setEndTime(planCreateEntry.getEndTime());
        planInfo.setRepeatMode(planCreateEntry.getRepeatModeEnum());
        planInfo.setPeriod(planCreateEntry.getPeriod());
        planInfo.setCronExpression(planCreateEntry.getCornExpression());
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        String plan = jobDispatcherProxy.createPlan(planInfo);
        return plan;
    }

    /**
     * Saves already-built plan records as given; an empty array is rejected with a KDBizException.
     */
    public static void updatePlan(DynamicObject[] dynamicObjects) {
        log.info("updatePlan:{}", dynamicObjects);
        if (dynamicObjects.length < 1) {
            throw new KDBizException(ResManager.loadKDString("更新计划错误，数据为空", "ScheduleHelper_3", "epm-eb-business", new Object[0]));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Looks up the closing-notice template with number defaultclose, OPERATION purpose and scheme
     * type 1. It returns id, title and content, or null when nothing matches.
     */
    private static DynamicObject getDefaultScheme() {
        QFilter filter = new QFilter("number", "=", "defaultclose");
        filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        filter.and("schemetype", "=", "1");
        return QueryServiceHelper.queryOne("eb_mntscheme", "id,title,content", new QFilter[]{filter});
    }

    /**
     * Reads the model by id from the cache; a null result makes createEndNotice skip the template.
     */
    private static DynamicObject getModelInfo(@NotNull Long modelId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id,name,number,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
        return dynamicObject;
    }
}
