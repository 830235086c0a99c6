/*
 * Starts rule case generation as a background scheduler job. dispatchTask builds a JobInfo that
 * names the task class and carries the request and page ids as parameters. It wraps the JobInfo in
 * a JobFormInfo with a caption and close callback, and passes that to JobForm.dispatch for the
 * given view. The single instance is created through a holder class and has no instance fields, so
 * calls share no state.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;

public class RuleExecGenCaseController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    private static class InnerClass {
        /**
         * Holder idiom: the JVM creates INSTANCE when InnerClass is first used, which is the first
         * getInstance call, and class initialization makes that creation thread-safe.
         */
        private static final RuleExecGenCaseController INSTANCE = new RuleExecGenCaseController();
    }

    public static RuleExecGenCaseController getInstance() {
        return RuleExecGenCaseController.InnerClass.INSTANCE;
    }

    private RuleExecGenCaseController() {
    }

    public void dispatchTask(RuleExecGenCaseRequest request, final IFormView formView,
                             final AbstractFormPlugin abstractFormPlugin) {

        // Order matters: the job form wraps the JobInfo built first, and dispatch needs the
        // finished form info.
        final JobInfo jobInfo = this.createJobInfo(request, formView);

        final JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo, formView, abstractFormPlugin);

        JobForm.dispatch(jobFormInfo, formView);

    }

    private JobInfo createJobInfo(RuleExecGenCaseRequest request, final IFormView formView) {
        final JobInfo jobInfo = new JobInfo();

        // The task class is given by its full name as a string, so renaming or moving that class
        // requires changing this literal.
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.RuleExecGenCaseTask");

        final String jobName = ResManager.loadKDString("生成规则方案", "RuleCase_21",
                "epm-eb-formplugin");
        jobInfo.setName(jobName);
        // A new random id per call makes each dispatch a separate job, even for identical
        // requests.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        // Timeout and execution time both use 3600, the same value the job form's timeout gets
        // below.
        jobInfo.setTimeout(3600);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(3600);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());

        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);

        // These params travel with the job; pageId, parentPageId and rootPageId all come from the
        // dispatching view.
        final Map<String, Object> customParams = new HashMap<String, Object>(16);
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());

        final FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        // Only the entity type id of the form config is stored under "formConfig", not the
        // FormConfig object itself.
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());


        // The request is serialized to a Base64 string so it travels as a plain parameter value,
        // and it must be read back with the matching SerializationUtils deserialization.
        customParams.put("request", SerializationUtils.serializeToBase64(request));
        jobInfo.setParams(customParams);

        return jobInfo;
    }

    private JobFormInfo createJobFormInfo(final JobInfo jobInfo, final IFormView formView,
                                          final AbstractFormPlugin abstractFormPlugin) {
        final JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The constructor already receives the JobInfo; it is set again explicitly here.
        jobFormInfo.setJobInfo(jobInfo);

        final String caption = ResManager.loadKDString("生成规则方案", "RuleCase_21",
                "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        // Lets the user send the progress form to the background while the job keeps running.
        jobFormInfo.setCanBackground(true);

        jobFormInfo.setTimeout(3600);

        // When the job form closes, the given plugin's closedCallBack receives the event with
        // action id "genCase".
        jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "genCase"));

        // 父子关系，通过这种方式进行绑定
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());

        return jobFormInfo;
    }

}
