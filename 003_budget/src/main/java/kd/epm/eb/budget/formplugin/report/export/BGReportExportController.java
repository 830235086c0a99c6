/*
 * Starts an export as a scheduled real-time job that runs BGExportDataTask. A lazily created
 * singleton builds a JobInfo named after the first report's model and passes the report list, page
 * members and the calling view's page ids as parameters. The JobInfo is wrapped in a JobFormInfo
 * that can run in the background. It is then dispatched from the given view with the caller's
 * close callback.
 */
package kd.epm.eb.budget.formplugin.report.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class BGReportExportController {

    private static final Log log = LogFactory.getLog(BGReportExportController.class);

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and the JVM's
     * class initialisation makes that thread-safe.
     */
    private static class InnerClass {
        private final static BGReportExportController INSTANCE = new BGReportExportController();
    }

    public static BGReportExportController getInstance() {
        return InnerClass.INSTANCE;
    }

    private BGReportExportController() {
    }

    public void exportData(List<Map<String, Object>> tempList, Map<Long, Map<String, String>> allPageDimMemberMap, IFormView view, CloseCallBack closeCallBack) {

        JobFormInfo jobFormInfo = getJobFormInfo(tempList, allPageDimMemberMap, view);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, view);
    }

    @NotNull
    private JobFormInfo getJobFormInfo(List<Map<String, Object>> tempList, Map<Long, Map<String, String>> allPageDimMemberMap, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        // The task class is given as a string, so renaming or moving BGExportDataTask breaks the
        // job without a compile error.
        jobInfo.setTaskClassname("kd.epm.eb.budget.formplugin.report.export.BGExportDataTask");
        // tempList must be non-empty and its first model must load; otherwise get(0) or getString
        // fails here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(tempList.get(0).get("model.id"), "epm_model");
        String name = ResManager.loadResFormat("%1-导出数据", "BGReportExportController_0", "epm-eb-budget", dynamicObject.getString("name"));
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // 24小时超时
        jobInfo.setTimeout(86400000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setRunByUserId(UserUtils.getUserId());
        Map<String, Object> params = new HashMap<>(16);
        params.put("tempList", tempList);
        params.put("pageMember", allPageDimMemberMap);
        // The task uses this page id to find this view and its page cache.
        params.put("pageId", view.getPageId());
        params.put("modelId", tempList.get(0).get("model.id"));
        params.put("appId", view.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = view.getFormShowParameter().getFormConfig();
        params.put("formConfig", formConfig.getEntityTypeId());
        params.put("parentPageId", view.getFormShowParameter().getPageId());
        params.put("rootPageId", view.getFormShowParameter().getRootPageId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        // The click handler is also named by string and is resolved only at runtime.
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(view.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }


}
