/*
 * Prepares a realtime background import-data job and writes an operation log entry for it. One
 * shared instance, made lazily through a nested holder class, serves getJobFormInfo. That method
 * resolves the import type with getImportDataTypeEnum and logs it with writeHandleLog, fills a
 * JobInfo with name, id, timeouts and page context, and wraps it in a JobFormInfo for the progress
 * form. The caller's customParams map is changed in place and becomes the job's parameters, and
 * the new job id is put in the view's page cache under "taskId".
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;

public class BgmReportImportDataController {

    private static final Log log = LogFactory.getLog(BgmReportImportDataController.class);

    /**
     * The language's class initialization rules create INSTANCE once, on the first call to
     * getInstance.
     */
    private static class InnerClass {
        private static final BgmReportImportDataController INSTANCE = new BgmReportImportDataController();
    }

    public static BgmReportImportDataController getInstance() {
        return BgmReportImportDataController.InnerClass.INSTANCE;
    }

    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private BgmReportImportDataController() {
    }

    /**
     * 获取任务进度的入参
     *
     * @param params  表单取参、JobInfo中params的值
     * @param formView 当前表单视图
     * @param modelId 体系id
     * @return 任务进度表单信息
     */
    public JobFormInfo getJobFormInfo(Map<String,Object> params, IFormView formView, Long modelId) {
        log.info("begin getJobFormInfo.");
        // The map under "customParams" must be present and writable: it is read for the import
        // type, extended below and handed to the job.
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        // The operation log is written before the job is built, so the entry exists even if a
        // later step throws.
        writeHandleLog(getImportDataTypeEnum(customParams));
        //创建任务对象
        JobInfo jobInfo = new JobInfo();
        // The model's name is built into the task name, which also serves as the caption.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin",
                new Object[]{ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[0]), dynamicObject.get("name")});//任务名称
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);//后台任务名称
        jobInfo.setId(UUID.randomUUID().toString());//后台任务标识
        // The random id is kept in the page cache so later calls on this page can read it as
        // "taskId".
        formView.getPageCache().put("taskId", jobInfo.getId());
        jobInfo.setCanStop(true);//任务能否停止
        jobInfo.setCaption(name);//任务标题，仅用于显示使用
        jobInfo.setFailNotify(true);//任务错误是否通知人
        //任务超时时间，毫秒级，5分钟
        jobInfo.setTimeout(300000);
        jobInfo.setJobType(JobType.REALTIME);//任务类型：实时任务
        jobInfo.setRunByUserId(UserUtils.getUserId());//任务执行者id
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        // 任务自定义参数，用于任务上下文数据传递
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", formView.getPageId());

        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());

        // The timeout is optional and is copied only when given. A string such as "600" is stored
        // as the integer 600, and a non-numeric value makes parseInt throw.
        Object timeout = params.get("timeout");
        if (timeout != null) {
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout", timeoutInteger);
        }

        jobInfo.setParams(customParams);
        //创建任务进度处理对象
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        //记录当前引入这个插件所在显示界面的pageId，用于返回处理
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        log.info("end getJobFormInfo.");
        return jobFormInfo;
    }

    /**
     * Falls back to value_cover_import both when the key is absent and when the code matches no
     * enum constant. For example, a null importDataType or an unknown code yields
     * value_cover_import.
     */
    private ImportDataTypeEnum getImportDataTypeEnum(Map<String, Object> customParams){
        Object importDataType = customParams.get("importDataType");
        if (importDataType == null){
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        }
        ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
        if (enumByCode == null){
            return ImportDataTypeEnum.value_cover_import;
        }
        return enumByCode;
    }

    private void writeHandleLog(ImportDataTypeEnum importDataTypeEnum){
        // The log's operation name embeds the resolved type's description, so each import type is
        // logged under its own name.
        String opName = ResManager.loadResFormat("导入数据，%1", "BgmReportImportDataTask_005", "epm-eb-formplugin",
                new Object[]{importDataTypeEnum.getDesc()});
        String opDescription = "";
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, ApplicationTypeEnum.BGM.getAppnum(),"bgm_importdata");
        OperationLogUtil.log(logInfo);
    }

}
