/*
 * Exports budget reports to Excel files with Apache POI, either as a background export job or
 * driven by an existing form view. A job starts in execute, which sets the timeout, marks the
 * export log as running and calls doExecute; afterExecute always runs last to record skipped
 * reports and clear job caches. doExecute either renders every request of the task into one merged
 * workbook, or, for export by organization, rebuilds the request list once per organization and
 * zips one workbook per organization. Each request is rendered by doExportRequest through a fixed
 * or dynamic report plugin that writes into a shared POISpreadContainer. The page cache carries
 * context between steps and the export log id read back when saving the file.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxFloatRowException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds per-job state: the task request, the size and float-row limits, the cached period, data
 * type and version ids, and the sets of reports skipped for exceeding a limit. An instance serves
 * one export task, because these fields are filled during the run and read by afterExecute at the
 * end.
 */
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {
    private static final Log log = LogFactory.getLog(POIExportCommand.class);
    /**
     * View whose page cache and client proxy every step uses; for background jobs it is a headless
     * view built by initFormView.
     */
    private IFormView formView;
    /**
     * Page cache of formView, used to pass the current organization, template, period and process
     * ids to the report plugins and to the download methods.
     */
    private IPageCache pageCache;
    /**
     * Page-cache key under which the export log id is stored as a string; getExportfileId reads it
     * back to update the log's status and progress.
     */
    public static final String EXPORTFILE_ID = "exportfileid";
    //任务列表的进度加乘系数
    private double ratio = 1;

    /**
     * Stays null when the task constructor receives no request or an empty request list, which
     * turns execute and afterExecute into no-ops.
     */
    private ReportExportTaskRequest reportExportTaskRequest = null;

    /**
     * Template id mapped to (float area index mapped to a "start~end" row range); filled only for
     * RPA callers by buildFloatAreaRow and created lazily by getFloatRowRangeMap.
     */
    private Map<Long, Map<Integer, String>> floatRowRangeMap;

    //超时时间
    public int exportTimeout = 3600;
    //单个报表导出的最大数据量
    private int maxExportSize = 2000000;
    //单个报表导出的最大浮动行数
    private int maxExportFloatRowSize = 100000;
    //记录：单个报表导出的最大数据量的 模板编码 关联 组织编码 或者单个模板
    private final Set<String> moreThanMaxExportSizeTemplateInfos = new HashSet<>(16);
    //记录：单个报表导出的最大浮动行的 模板编码 关联 组织编码 或者单个模板
    private final Set<String> moreThanMaxExportFloatRowSizeTemplateInfos = new HashSet<>(16);


    /**
     * Both tip builders resolve a localized label through MultiLangEnumBridge; they are only used
     * to build the skipped-report text that afterExecute writes to the export log.
     */
    private static String getOrgTip() {
        //组织：
        return new MultiLangEnumBridge("组织：", "AdjustBillStateEnum_5",
                "epm-eb-common").getDescription();
    }

    private static String getTemplateTip() {
        //模板：
        return new MultiLangEnumBridge("模板：", "AdjustBillStateEnum_5",
                "epm-eb-common").getDescription();
    }

    /**
     * Binds the command to a live form view; reportExportTaskRequest stays null here, so execute
     * returns at once unless a request is supplied in another way.
     */
    public POIExportCommand(IFormView formView) {
        Objects.requireNonNull(formView);
        this.formView = formView;
        this.pageCache = formView.getService(IPageCache.class);
    }

    /**
     * Builds a headless "bgm_exportbyorg" form view with a fresh random page id and its own
     * PageCache, so a background job has a view and page cache that do not touch any user's open
     * page.
     */
    public final IFormView initFormView() {
        String formId = "bgm_exportbyorg";
        String pageId = UUID.randomUUID() + "";
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        params.setFormId(formId);
        params.setCacheExpireTime((System.currentTimeMillis() - 2 * 3600 * 1000));
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);

        IFormView fv = new FormView();
        // The page cache service must be added before initialize, because the view and the later
        // loadData call work against this cache.
        fv.addService(IPageCache.class, new PageCache(pageId));
        fv.initialize(params);
        IFormController srv = fv.getService(IFormController.class);
        try {
            // 通过反射调用loadData加载页面数据
            MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
        } catch (Exception e) {
            // A reflective loadData failure is logged and rethrown as a business exception
            // carrying only the message, which aborts construction of the command.
            log.error("POIExportCommand:MethodUtils.invokeMethod error:");
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return fv;
    }

    /**
     * Job constructor: a null request, or one without data requests, leaves every field unset and
     * the command inert.
     */
    public POIExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
        //如果未传递任务请求，则退出
        if (reportExportTaskRequest == null) {
            return;
        }
        //如果任务中未传递任务子项--报表预览任务请求，则退出
        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }

        // Creates the headless view only when there is work to do, then copies the limits from the
        // request so that they replace the field defaults.
        IFormView formView = this.initFormView();
        this.formView = formView;
        this.pageCache = formView.getPageCache();
        this.reportExportTaskRequest = reportExportTaskRequest;
        // These limits are passed to each report plugin and quoted in the skipped-report messages
        // of afterExecute.
        maxExportFloatRowSize = this.reportExportTaskRequest.getMaxExportFloatRowSize();
        maxExportSize = this.reportExportTaskRequest.getMaxExportSize();
        exportTimeout = this.reportExportTaskRequest.getExportTimeout();
        // Stores the export log id under EXPORTFILE_ID; download and progress updates look it up
        // here rather than in the request.
        this.pageCache.put(POIExportCommand.EXPORTFILE_ID,
                reportExportTaskRequest.getExportLogId() + "");

    }
    public POIExportCommand() {
    }

    /**
     * Runs the whole job. Cancellation and timeout are caught here and mapped to log states; any
     * other exception propagates after afterExecute has run in the finally block.
     */
    public final void execute() {
        StringBuilder stringBuilder = new StringBuilder("export start:");
        stringBuilder.append("traceId:").append(RequestContext.get().getTraceId());
        log.info(stringBuilder.toString());
        //如果未传递任务请求，则退出
        if (reportExportTaskRequest == null) {
            return;
        }

        String errorMessage = "";
        String exportFileId = reportExportTaskRequest.getExportLogId() + "";
        try {
            log.info("--export setTimeout");
            // The timeout is registered before any work, keyed by the export log id, so later
            // judgeExportCancel checks can raise the timeout exception.
            ExportExceptionHelper.getInstance().setTimeout(exportFileId, exportTimeout);

            log.info("--export judgeExportCancel");
            // Checks cancellation before the log is marked as running, so a job cancelled while
            // queued ends as cancelled without being exported.
            ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());

            log.info("--export updateExportFileStatus");
            // Marks this export as in progress, then moves it to queue position 0 and lets the
            // service reorder the remaining queued exports.
            this.updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_ING.getIndex());

            log.info("--export updateExportLogOrder");
            //导出排队处理
            ExportLogService.getInstance().updateExportLogOrder(reportExportTaskRequest.getExportLogId(), 0);

            log.info("--export updateExportLogOrderInQueue");
            // Recomputes the order of exports still waiting after this one has left the queue.
            ExportLogService.getInstance().updateExportLogOrderInQueue();

            log.info("--export doExecute");
            // Does all rendering and uploading; a KDBizException such as "no reports to export" is
            // not caught here and leaves execute after afterExecute.
            this.doExecute();

            log.info("--export doExecute end");
            // A second cancel check after the file has been produced, so a cancel raised during
            // upload still ends the log as cancelled.
            ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
        } catch (KDEpmExportCancelException exportCancelException) {
            log.info("--export exportCancelException");
            log.error(exportCancelException);
            // Cancellation sets EXPORT_CANCEL_END with no file url and no message.
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null,
                    ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex(), null);
            return;
        } catch (KDEpmExportTimeoutException timeoutException) {
            log.info("--export timeoutException");
            log.error(timeoutException);
            // A timeout is recorded as PART_END with a localized message asking the user to export
            // fewer reports.
            errorMessage = ResManager.loadKDString("导出超时，未能全部导出，请减少导出的报表数量后重试。", "POIExportCommand_007", "epm-eb-formplugin");
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null,
                    ExportFileStatusEnum.PART_END.getIndex(), errorMessage);
            return;
        } finally {
            // Runs on success and on every failure path, so the skipped-report messages and the
            // cleanup of job caches always happen.
            this.afterExecute();
        }
    }

    /**
     * Rejects the export unless every fixed template in the set has an eb_exportinfo record. It
     * mutates the caller's set by removing dynamic templates, which need no such record. Example:
     * for templates {A, B, C} where C is dynamic and only A has a record, the set becomes {A, B}
     * and the error names B's number.
     */
    private void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return;
        }

        //动态模板不校验预览，先排除
        QFilter qFilter1 = new QFilter("id", "in", templateIdSet);
        //1:动态
        qFilter1.and("templatetype", "=", "1");
        // Template type "1" marks dynamic templates, as the comment above says; their ids are
        // collected and removed from the set.
        DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity",
                "id", qFilter1.toArray());
        Set<Long> dynamicTemplateIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicTemplateQuery) {
            dynamicTemplateIds.add(dynamicObject.getLong("id"));
        }
        // If only dynamic templates were requested, the set is now empty and the check passes at
        // the next line.
        templateIdSet.removeIf(dynamicTemplateIds::contains);

        if (CollectionUtils.isEmpty(templateIdSet)) {
            return;
        }
        QFilter qFilter = new QFilter("template", "in", templateIdSet);
        // Loads the export-info records of the remaining templates; none at all gives the generic
        // error without template numbers.
        Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache(
                "eb_exportinfo", "template", qFilter.toArray());
        // Stops the whole export: no requested fixed template has a record.
        if (hasPreViewTemplateInfoMap.size() == 0) {
            //为保证导出的性能，请前往 预算体系-预算模板列表 对要导出的模板进行【预览】或者【发布】或者进行【模板升级】后再进行导出。
            throw new KDBizException(ResManager.loadKDString("为保证导出的性能，请前往 预算体系-预算模板列表 对要导出的模板进行【预览】或者【发布】或者进行【模板升级】后再进行导出。",
                    "POIFixReportProcess_03", "epm-eb-formplugin"));
        }

        Map<Long, DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
        Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);
        // When the counts match, each template is assumed to be covered and
        // hasNotPreViewTemplateIds stays empty, so no template numbers are found below.
        if (hasPreViewTemplateInfoMap.size() != templateIdSet.size()) {
            for (Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()) {
                DynamicObject value = entry.getValue();
                hasPreViewTemplateMap.put(value.getLong("template.id"), value);
            }

            //查询出尚未预览的模板
            for (Long templateId : templateIdSet) {
                DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
                if (dynamicObject == null) {
                    hasNotPreViewTemplateIds.add(templateId);
                }
            }
        }

        Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);
        // Converts the missing template ids into template numbers for the message.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number",
                new QFilter[]{new QFilter("id", "in", hasNotPreViewTemplateIds)});
        for (DynamicObject dynamicObject : query) {
            hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
        }

        log.info("exportCommand:hasNotPreViewTemplateNumbers" + SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));
        // Between one and ten missing templates are named, joined by ";", in the error message.
        if (hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0) {
            throw new KDBizException(ResManager.loadResFormat("为保证导出的性能，请前往 预算体系-预算模板列表 对模板【%1】进行【预览】或者【发布】或者进行【模板升级】后再进行导出。",
                    "POIFixReportProcess_02", "epm-eb-formplugin", String.join(";", hasNotPreViewTemplateNumbers)));
        }

        // More than ten missing templates give the generic message, which keeps the error text
        // short.
        if (hasNotPreViewTemplateNumbers.size() > 10) {
            throw new KDBizException(ResManager.loadKDString("为保证导出的性能，请前往 预算体系-预算模板列表 对要导出的模板进行【预览】或者【发布】或者进行【模板升级】后再进行导出。",
                    "POIFixReportProcess_03", "epm-eb-formplugin"));
        }
    }

    /**
     * Reads the log id from formView's page cache; the task constructor stored it there, as the
     * same cache is exposed as pageCache.
     */
    private String getExportfileId() {
        return formView.getPageCache().get(EXPORTFILE_ID);
    }


    /**
     * Makes every non-blank sheet name unique and within Excel's 31-character sheet-name limit,
     * writes it back into its request and collects the template ids. Blank names are skipped and
     * do not advance index. Example: names "Sales", "Sales" give "Sales" and "Sales1", because the
     * duplicate gets the current index appended.
     */
    private Set<Long> checkSheetName() {
        List<String> sheetNames = new ArrayList<>(16);
        int index = 0;
        Set<Long> templateIdSet = new HashSet<>(16);
        for (ReportExportDataRequest exportDataRequest : reportExportTaskRequest.getExportDataRequests()) {
            String sheetName = exportDataRequest.getSheetName();

            if (StringUtils.isBlank(sheetName)) {
                continue;
            }
            String newSheetName = "";

            // A duplicate gets index appended and is cut so the result still fits 31 characters: a
            // 31-character duplicate at index 12 keeps its first 29 characters plus "12".
            if (sheetNames.contains(sheetName)) {
                newSheetName = sheetName.length() > 31 - (index + "").length()
                        ? sheetName.substring(0, 31 - (index + "").length()) + index : sheetName + index;
            } else {
                if (sheetName.length() > 31) {
                    newSheetName = sheetName.substring(0, 31);
                } else {
                    newSheetName = exportDataRequest.getSheetName();
                }
            }


            // A second pass covers a name that only collides after truncation, for example two
            // different 35-character names that share their first 31 characters.
            if (sheetNames.contains(newSheetName)) {
                newSheetName = newSheetName.length() > 31 - (index + "").length()
                        ? newSheetName.substring(0, 31 - (index + "").length()) + index : newSheetName + index;
            }
            exportDataRequest.setSheetName(newSheetName);
            sheetNames.add(newSheetName);
            // Template ids are collected only for requests with a sheet name, so a request with a
            // blank name is left out of the preview check.
            templateIdSet.add(exportDataRequest.getTemplateId());
            index++;
        }
        return templateIdSet;
    }

    /**
     * Writes the current request's organization, template, process type and process ids into the
     * page cache before the template is built; downloadWorkBook and downWorkBook later read
     * "current_rpt_type" from here.
     */
    private void cacheContextParam(ReportExportDataRequest request) {
        pageCache.put("current_org", request.getEntityId() + "");
        pageCache.put("current_rpt", request.getTemplateId() + "");
        pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        pageCache.put("current_processid", request.getReportProcessId() + "");
        pageCache.put("current_report_id", request.getProcessId() + "");
    }

    //初始化报表插件，并缓存模板信息与期间
    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request,
                                                  ITemplateModel templateModel,
                                                  IModelCacheHelper modelCacheHelper,
                                                  POISpreadContainer spreadContainer,
                                                  boolean isRefreshData) {
        // Builds the report plugin for one request. The organization must exist in the request's
        // entity view, otherwise the export stops with a business exception.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                request.getEntityViewId(), request.getEntityId());
        if (orgMember == null) {
            throw new KDBizException(ResManager.loadResFormat("在组织视图【%1】里找不到组织【%2】。", "", "epm-eb-formplugin",
                    request.getEntityViewId(), request.getEntityId()));
        }
        // A template whose type matches EBFIX gets POIFixReportProcess, which also receives the
        // export type and the float-row limit; any other type gets POIDynamicReportProcess.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
        if (spreadContainer != null) {
            spreadContainer.setCurrentSheet(request.getSheetName());
        }
        Long exportLogId = reportExportTaskRequest.getExportLogId();
        // Both plugins get the export log id so that they can check cancellation, and the size
        // limits whose overflow raises the limit exceptions caught in doExportRequest.
        AbstractReportPlugin abstractReportPlugin = isFixReport
                ? new POIFixReportProcess(exportLogId, spreadContainer, request.getSheetName(), request.getExportTypeEnum(),
                isRefreshData, maxExportSize, maxExportFloatRowSize)
                : new POIDynamicReportProcess(exportLogId, spreadContainer, request.getSheetName(),
                isRefreshData, maxExportSize);
        // The view is set before initialize, and the process ids and template model are set only
        // after it.
        abstractReportPlugin.setView(this.formView);
        //调用关键方法initialize(),初始化数据
        abstractReportPlugin.initialize();

        // setTemplateModel receives the same object that setDefaultPageDimMapToTemplateModel then
        // changes in place, so the plugin sees the page members injected afterwards.
        abstractReportPlugin.setProcessId(request.getProcessId());
        abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
        abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
        abstractReportPlugin.setTemplateModel(templateModel);

        // The method returns the object it was given, so this assignment keeps the same reference.
        templateModel = this.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel,
                modelCacheHelper);

        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(
                request.getDefaultDimMemberMap(), modelCacheHelper, templateModel));
        abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

        ((POISpreadContainer) abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
        // Template info and period are written into the page cache before afterCreateNewData, so
        // they are present when that call runs.
        this.getPageCache().put("bgtemplate_info",
                ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        this.getPageCache().put("CURRENT_PERIOD", request.getPeriodId() + "");
        // For EXPORT_DATA requests, the filter members are applied after afterCreateNewData.
        abstractReportPlugin.afterCreateNewData(null);

        // Only EXPORT_DATA applies the request's member filter; other export types render without
        // it.
        if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA) {
            abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
        }
        return abstractReportPlugin;
    }

    /**
     * Returns the cached helper for an empty model id, which is null if none was made yet.
     * Otherwise the first non-empty model id creates the helper, and later calls return that one
     * even when given a different id.
     */
    private IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (IDUtils.isEmptyLong(modelId)) {
            return modelCacheHelper;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;

    }

    //业务执行
    public void doExecute() {
        // Runs one of two paths chosen by the export type of the first request: export by
        // organization, or a single merged workbook for all requests.
        log.info("exportCommand:" + "traceId:" + RequestContext.get().getTraceId());
        //如果未传递任务请求，则退出
        if (reportExportTaskRequest == null || CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId()), reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        // Only the first request decides the export type, file name and path; the other requests
        // are assumed to share them.
        ReportExportDataRequest request = reportExportTaskRequest.getExportDataRequests().get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        //如果是按组织导出
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            // Export by organization builds its own request lists, runs its own sheet-name and
            // preview checks and uploads the zip itself.
            this.exportByOrg(request);
        } else {
            // Sheet names are normalized before the preview check, which mutates the returned id
            // set.
            Set<Long> templateIdSet = this.checkSheetName();

            // Any fixed template without an export-info record stops the export here with a
            // business exception.
            this.checkExportTemplateIsPreview(templateIdSet);

            String fileName = request.getFileName();
            // An empty result, for example after a cancellation that happened before the first
            // sheet was rendered, returns without uploading anything.
            List<Workbook> workbookList = writeToWorkbookV1(POIExportCallerEnum.REPORT);
            if (CollectionUtils.isEmpty(workbookList)) {
                return;
            }

            if (CollectionUtils.isEmpty(workbookList)) {
                if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                    ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                            reportExportTaskRequest.getModelId()), reportExportTaskRequest);
                }
                throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
            }

            // One workbook is saved as a single Excel file; several are zipped, each entry named
            // after its first sheet.
            if (workbookList.size() == 1) {
                downloadWorkBook(workbookList.get(0), fileName);
            } else {
                zipDownloadWorkBook(workbookList, fileName);
            }

            // Clears the list only; the workbooks were already closed by the download methods.
            workbookList.clear();
            // A cancel that arrived during upload raises KDEpmExportCancelException, which execute
            // records as a cancelled export.
            ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
        }
    }

    //初始化组织按钮导出的子项--报表预览任务请求
    private boolean initReportExportDataRequestByOrg(ReportPreparationListHelper reportPreparationListHelper,
                                                     ReportExportDataRequest request, Member exportOrg,
                                                     Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimensionNumberIdMap,
                                                     Map<Long, String> templateIdNameMap,
                                                     Set<Long> exportByOrgTemplateIdSet) {
        // Replaces the task's request list with one request per report of the given organization,
        // then runs the sheet-name and preview checks on that list. It returns false, leaving the
        // list unchanged, when the organization has no report processes for the chosen templates.
        Long modelId = request.getModelId();
        Long entityViewId = request.getEntityViewId();

        // Finds the organization's report processes for the request's model, period, data type,
        // version, scheme and task process, limited to the chosen templates.
        List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper.
                getCurrentEntityAllReportProcess(modelId, request.getPeriodId(), request.getDataTypeId(),
                        request.getVersionId(), getModelCacheHelper(modelId), entityViewId, request.getSchemeId(),
                        request.getReportProcessId(), exportOrg.getId(), exportByOrgTemplateIdSet);
        if (CollectionUtils.isEmpty(currentEntityAllReportProcess)) {
            return false;
        }

        // The list is cleared only after at least one report was found, so writeToWorkbookV1 then
        // renders this organization's reports only.
        reportExportTaskRequest.getExportDataRequests().clear();

        //为当前组织的每张报表生成导出请求
        for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
            ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());

            Long templateId = entityAllReportProcess.getTemplateId();
            // Page-dimension members are resolved per report; allPageDimMemberMap is passed in
            // from exportByOrg and shared across organizations.
            Map<String, String> dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(formView,
                    allPageDimMemberMap, defaultDimensionNumberIdMap, modelId, request.getPeriodId(),
                    request.getProcessType(), request.getReportProcessId(), entityAllReportProcess.getId(),
                    templateId, exportOrg.getNumber());

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest();
            reportExportDataRequest.setModelId(modelId);
            reportExportDataRequest.setProcessType(request.getProcessType());

            reportExportDataRequest.setProcessId(entityAllReportProcess.getId()); //从报表准备列表里查
            reportExportDataRequest.setReportProcessId(request.getReportProcessId());
            reportExportDataRequest.setDefaultDimMemberMap(dimMemberNumberMap);
            reportExportDataRequest.setExportTypeEnum(request.getExportTypeEnum());
            reportExportDataRequest.setExportData(request.isExportData());
            reportExportDataRequest.setEntityViewId(request.getEntityViewId());
            reportExportDataRequest.setEntityId(exportOrg.getId());
            reportExportDataRequest.setTemplateId(templateId); //从报表准备列表里查
            // The sheet name is the template's name, or the template id as text when the name
            // lookup gave nothing; checkSheetName then makes it unique.
            reportExportDataRequest.setSheetName(templateIdNameMap.get(templateId) == null
                    ? ("" + templateId) : templateIdNameMap.get(templateId));

            reportExportTaskRequest.getExportDataRequests().add(reportExportDataRequest);
        }

        // The preview check runs once per organization and can stop the whole export by
        // organization.
        Set<Long> templateIdSet = this.checkSheetName();

        this.checkExportTemplateIsPreview(templateIdSet);

        return true;
    }

    //按组织导出
    private void exportByOrg(ReportExportDataRequest request) {
        // Exports one workbook per organization in the chosen range and zips them all into a
        // single file. Only organizations that appear in the scheme's entity tree and have reports
        // are exported. Cancellation or timeout in the loop ends it early, and whatever was
        // already zipped is still uploaded.
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
            return;
        }

        Long modelId = request.getModelId();
        Long entityViewId = request.getEntityViewId();
        Long entityId = request.getEntityId();
        RangeEnum exportByOrgRange = request.getExportByOrgRange();
        // The starting organization must exist in the entity view; its number anchors the range
        // lookup below.
        Member exportOrg = this.getModelCacheHelper(modelId).getMember(
                SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (exportOrg == null) {
            //  处理null 的情况
            throw new KDBizException(ResManager.loadKDString("导出的组织不存在。", "POIExportCommand_004", "epm-eb-formplugin"));
        }
        log.info("exportByOrg:member != null");

        Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);
        Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
        // Data type and version come from the original request and seed the defaults used to
        // resolve page-dimension members for each report.
        defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());


        //按导出范围获取组织
        List<Member> exportOrgRange = getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(),
                entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());
        if (CollectionUtils.isEmpty(exportOrgRange)) {
            if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId()), reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // Organizations outside this entity tree set are skipped in the loop even when they lie in
        // the export range.
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, request.getSchemeId(),
                request.getDataSetId(), entityViewId);
        if (CollectionUtils.isEmpty(entityTreeIdSet)) {
            if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId()), reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        // Without chosen templates there is nothing to export; the job cache entry is removed
        // before the error.
        Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
        if (CollectionUtils.isEmpty(exportByOrgTemplateIdSet)) {
            if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId()), reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }

        //模板ID，模板名称
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name",
                new QFilter[]{new QFilter("id", "in", exportByOrgTemplateIdSet)});
        // Template id to name, used as sheet names; a template missing from the query falls back
        // to its id.
        Map<Long, String> templateIdNameMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            templateIdNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
        }

        // Set true once any workbook is zipped; it decides between uploading and reporting "no
        // reports to export".
        boolean hasCanDownloadWorkBook = false;
        int index = 1;

        int totalEntitySize = exportOrgRange.size();

        // The zip is built in memory: every organization's workbook is written into outStream
        // before upload.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        try {
            for (Member member : exportOrgRange) {
                ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
                // Organizations outside the entity tree are skipped without advancing index, so
                // they do not count toward progress.
                if (!entityTreeIdSet.contains(member.getId())) {
                    continue;
                }

                // Each call rebuilds reportExportTaskRequest's request list for this member; false
                // means it has no reports and is skipped.
                boolean hasCanExportRequest = this.initReportExportDataRequestByOrg(reportPreparationListHelper,
                        request, member, allPageDimMemberMap, defaultDimensionNumberIdMap,
                        templateIdNameMap, exportByOrgTemplateIdSet);
                if (!hasCanExportRequest) {
                    continue;
                }

                // Share of organizations done, handed to getRatio through this field. Example: the
                // 2nd exported organization of 4 gives 0.5; totalEntitySize also counts
                // organizations that are skipped.
                ratio = 1.00 * index / (1.00 * totalEntitySize);
                List<Workbook> workbooks = writeToWorkbookV1(POIExportCallerEnum.REPORT);
                log.info("---export by org writeToWorkbookV1 after");
                if (CollectionUtils.isEmpty(workbooks)) {
                    continue;
                }

                for (Workbook workbook : workbooks) {
                    // Entries are named "<org number>_<org name>.xlsx".
                    zipWorkBook(zipOutputStream, workbook, member.getNumber() + "_" + member.getName());
                    hasCanDownloadWorkBook = true;
                    // The streaming workbook's temp files are removed and the workbook is closed
                    // right after zipping, so only the zipped bytes stay in memory.
                    if (workbook instanceof SXSSFWorkbook) {
                        this.deleteSXSStempFile((SXSSFWorkbook) workbook);
                    }
                    try {
                        workbook.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                index++;
            }
        } catch (KDEpmExportCancelException | KDEpmExportTimeoutException e) {
            // Cancel and timeout are only logged here; the loop stops and the partial zip is
            // uploaded below.
            log.error(e);
        }


        // Closing the streams finishes the zip data before downWorkBook reads the bytes, uploads
        // them and marks the log as finished.
        if (hasCanDownloadWorkBook) {
            try {
                outStream.close();
                zipOutputStream.close();
                downWorkBook(outStream, request.getFileName());
            } catch (IOException e) {
                log.error("exportByOrg:outStream.close error:");
                log.error(e);
            }
            // A cancel that arrived during upload is raised to execute, which then sets the
            // cancelled status.
            ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
        } else {
            // No organization produced a workbook: the job cache entry is removed and the export
            // fails with "no reports to export".
            if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                        reportExportTaskRequest.getModelId()), reportExportTaskRequest);
            }
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin"));
        }
    }


    /**
     * Model cache helper shared by all requests of this command; see getModelCacheHelper for how
     * the first model id fixes it.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Period, data type and version ids are loaded from the first report process that has a record
     * and reused for every later request of this command.
     */
    private Long periodId = 0L;
    private Long dataTypeId = 0L;
    private Long versionId = 0L;

    /**
     * 写单表到excel Workbook
     */
    public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {

        // Renders each request into its own workbook and merges them into one streaming workbook,
        // one sheet per request, updating progress after each sheet. Requests that are over a
        // limit or give no sheet are skipped. Returns an empty list when there is no request or
        // nothing was rendered.
        List<Workbook> workbookList = new ArrayList<>(16);

        //如果任务中未传递任务子项--报表预览任务请求，则退出
        if (reportExportTaskRequest == null || CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return workbookList;
        }
        // Enables the spreadsheet licence before any template is rendered.
        SpreadUtils.SetLicenseKey(true);

        //取第一个请求的公共参数
        ReportExportDataRequest reportExportDataRequest = reportExportTaskRequest.getExportDataRequests().get(0);
        //模型
        Long modelId = reportExportDataRequest.getModelId();
        //导出excel文件名称
        String fileName = reportExportDataRequest.getFileName();
        //导出类型
        ReportExportTypeEnum exportTypeEnum = reportExportDataRequest.getExportTypeEnum();
        log.info("exportCommand:modelId:" + modelId);

        // One container and one template helper serve all requests; doExportRequest resets the
        // container's per-sheet maps before each request.
        POISpreadContainer spreadContainer = new POISpreadContainer(reportExportTaskRequest.getExportLogId(),
                fileName, false);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);

        int requestIndex = 0;
        //合并所有sheet的基础工作簿
        Workbook baseWorkBook = null;
        //合并时复用的样式
        Map<String, Short> styleMap = new HashMap<>(16);

        String workbookType = "";
        int totalSize = reportExportTaskRequest.getExportDataRequests().size();
        try {
            for (ReportExportDataRequest request : reportExportTaskRequest.getExportDataRequests()) {

                // The ids are queried while any of them is still empty; once a report process row
                // supplied them, later requests do not query again.
                if (IDUtils.isEmptyLong(this.periodId) || IDUtils.isEmptyLong(this.dataTypeId) |
                        IDUtils.isEmptyLong(this.versionId)) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
                            "period, datatype, version",
                            new QFilter[]{new QFilter("id", "=", request.getProcessId())});
                    if (dynamicObject != null) {
                        this.periodId = dynamicObject.getLong("period");
                        this.dataTypeId = dynamicObject.getLong("datatype");
                        this.versionId = dynamicObject.getLong("version");
                    }
                }
                // Every request gets the shared ids, even when the query found no row and they
                // stayed 0.
                request.setPeriodId(this.periodId);
                request.setDataTypeId(this.dataTypeId);
                request.setVersionId(this.versionId);
                ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());

                // Returns null for a skipped request, which leaves the merged workbook and the
                // progress unchanged.
                DoExportRequestReturn requestReturn = this.doExportRequest(request,
                        this.getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);

                if (requestReturn == null) {
                    //不合并
                    continue;
                }

                Workbook workbook = requestReturn.getWorkbook();
                workbookType = requestReturn.getRequestType();
                // The first rendered workbook becomes the base: it is wrapped in a streaming
                // workbook that keeps 100 rows in memory, compresses temp files and uses a shared
                // strings table; later sheets are merged into it.
                if (baseWorkBook == null) {
                    // The cast assumes the plugin produced an XSSFWorkbook; the merge helper
                    // reuses styles through styleMap across sheets.
                    baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, 100, true, true);
                } else {
                    //合并每一个sheet
                    POISheetMergeHelper.mergeWorkBook(baseWorkBook, workbook, requestReturn.getRequestType(),
                            styleMap, reportExportTaskRequest.getExportLogId());
                }
                //更新导出进度
                this.updateExportFileProgress(this.getExportfileId(), getRatio(requestIndex, totalSize));
                // The index is advanced after the progress update, so with 5 sheets the updates
                // read 0%, 20%, 40%, 60% and 80%.
                requestIndex++;

                // Drops the references to the per-request workbook so the next request starts from
                // an empty container.
                spreadContainer.setWorkbook(null);
                requestReturn.setWorkbook(null);
                try {
                    Thread.sleep(0);
                } catch (InterruptedException interruptedException) {

                }
            }
        } catch (KDEpmExportCancelException | KDEpmExportTimeoutException e) {
            // On cancel or timeout the list is returned, but the finally block still adds the base
            // workbook to that same list object, so the caller receives the sheets merged so far.
            log.info("---export writeToWorkbookV1 exportCancelException");
            log.error(e);
            return workbookList;
        } finally {
            //如果是多表且是模板导出
            if (totalSize > 1 && exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
                //将其他sheet合并到基础工作簿
                POISheetMergeHelper.mergeWorkBook(baseWorkBook, exportTemplateHelper.getOtherSheetWorkBook(),
                        workbookType, styleMap, null);
            }
            // The base workbook is added only if at least one request produced a sheet.
            if (baseWorkBook != null) {
                workbookList.add(baseWorkBook);
            }
        }

        return workbookList;
    }

    /**
     * Result of one request: its workbook and its type, "dynamic" or "fix", which the merge helper
     * needs to copy the sheet.
     */
    static class DoExportRequestReturn {
        private Workbook workbook;
        private String requestType;

        public Workbook getWorkbook() {
            return workbook;
        }

        public void setWorkbook(Workbook workbook) {
            this.workbook = workbook;
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }
    }

    /**
     * 执行一个sheet的导出
     */
    private DoExportRequestReturn doExportRequest(ReportExportDataRequest request, IModelCacheHelper modelCacheHelper,
                                                  ExportTemplateHelper exportTemplateHelper,
                                                  POISpreadContainer spreadContainer, POIExportCallerEnum caller) {
        // Renders one request into the shared container's workbook and returns it with its type.
        // Returns null when the plugin reports too much data or too many float rows, recording the
        // report in the matching skipped set, or when no sheet was produced. After rendering it
        // clears the plugin's tables and references.
        log.info("---begin export doExportRequest");
        DoExportRequestReturn result = new DoExportRequestReturn();

        IEbSpreadManager noRefreshDataSpreadManager = null;

        // Context is cached before the template is built, so that later reads of the page cache
        // see this request.
        this.cacheContextParam(request);
        // Loads the template entity and builds its model; the entity view given here replaces the
        // entity dimension's view when the template has an entity page dimension.
        ITemplateModel templateModel = buildTemplateModel(
                this.queryTemplateDynamicObj(request.getTemplateId()), this.getPageCache(), request.getEntityViewId());

        templateModel.setModelId(request.getModelId());
        ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());

        // A data unit given on the request replaces the template's own unit for this export.
        if (request.getDataUnit() != null) {
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }

        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

        boolean isRefreshData;
        // EXPORT_DATA and EXPORT_BY_ORG always load data; template exports load it only when the
        // request asks for data.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA
                || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            //导出数据必须刷新数据
            isRefreshData = true;
        } else {
            isRefreshData = request.isExportData();
        }

        // Resets the per-sheet state of the shared container, so styles and enum items of the
        // previous request do not leak into this sheet.
        spreadContainer.setHasRebuild(false);
        spreadContainer.setNewCellStyleMap(new HashMap<>(16));
        spreadContainer.setEnumRowColMap(new HashMap<>(16));
        spreadContainer.setCurrentCellEnumItems(new ArrayList<>(16));


        AbstractReportPlugin abstractReportPlugin;

        // Only the two limit exceptions are caught; cancellation, timeout and other errors from
        // the plugin propagate to the caller.
        try {
            log.info("export initReportPlugin begin.");
            abstractReportPlugin = this.initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
        } catch (KDEpmExportMaxException e) {
            // The skipped entry reads like "<template tip><number> <name>" plus ", <org
            // tip><number> <name>" when the organization is found.
            log.error(e);
            log.error("report {} more than max export size.", request.getReportProcessId());

            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                    request.getEntityViewId(), request.getEntityId());
            String reportInfo = getTemplateTip() + templateModel.getTemplateBaseInfo().getNumber() + " "
                    + templateModel.getTemplateBaseInfo().getName();
            if (member != null) {
                reportInfo += "，" + getOrgTip() + member.getNumber() + " " + member.getName();
            }
            // afterExecute joins this set with ";" into the PART_END message.
            moreThanMaxExportSizeTemplateInfos.add(reportInfo);
            return null;
        } catch (KDEpmExportMaxFloatRowException e) {
            // The float-row entry is shorter: the template number, followed by the organization
            // number when the organization is found.
            log.error("report {} more than max export float row size.", request.getReportProcessId());
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                    request.getEntityViewId(), request.getEntityId());
            String reportInfo = templateModel.getTemplateBaseInfo().getNumber();
            if (member != null) {
                reportInfo += " " + member.getNumber();
            }
            this.moreThanMaxExportFloatRowSizeTemplateInfos.add(reportInfo);
            return null;
        }

        // Without a workbook or a current sheet there is nothing to merge, so the request is
        // skipped.
        Workbook workbook = spreadContainer.getWorkbook();
        if (workbook == null || spreadContainer.getSheet() == null) {
            return null;
        }
        Sheet sheet = workbook.getSheet(request.getSheetName());

        // Template exports take this branch; data and by-organization exports take the else
        // branch.
        if (exportTypeEnum != ReportExportTypeEnum.EXPORT_DATA
                && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
            // When data was loaded, a second plugin renders the same request without data on a
            // throwaway container, so the template helper gets an empty-data spread manager.
            if (request.isExportData()) {
                //导出数据时，另建一个不刷新数据的spreadManager
                AbstractReportPlugin abstractReportPlugin1 = this.initReportPlugin(request, templateModel,
                        modelCacheHelper, new POISpreadContainer(), false);
                noRefreshDataSpreadManager = abstractReportPlugin1.getSpreadManager();
            } else {
                noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
            }
            //单表导出时，其他sheet写入当前工作簿
            if (reportExportTaskRequest.getExportDataRequests().size() == 1) {
                // With a single request the extra template sheets go into this workbook; with
                // several requests writeToWorkbookV1 merges them from the helper's own workbook at
                // the end.
                exportTemplateHelper.setOtherSheetWorkBook(workbook);
            }

            // Builds the template-export content of the sheet from the rendered sheet and the
            // empty-data spread manager.
            exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager,
                    abstractReportPlugin, modelCacheHelper, request);
        } else {
            //动态报表处理空行空列的显示
            if (abstractReportPlugin instanceof POIDynamicReportProcess) {
                // Dynamic reports first apply the empty-row and empty-column visibility from the
                // request.
                this.setIsShowEmptyRowAndCol(abstractReportPlugin, spreadContainer, request);
            }
            //设置显示类型
            this.setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);

            // Both flags are Boolean objects unboxed below, so a null flag on the request throws
            // NullPointerException.
            Boolean includePageDim = request.getIncludePageDim();
            Boolean divideCell = request.getDivideCell();
            //合并的单元格被拆分
            if (divideCell) {
                // Unmerging runs before the page-dimension rows are added, so the merged regions
                // that includePageDim shifts are those still present afterwards.
                this.divideCell(workbook, request.getSheetName());
            }
            //包含页维度
            if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
                // Export by organization always adds the two page-dimension rows at the top,
                // whatever the request flag says.
                this.includePageDim(workbook, request.getSheetName(), templateModel,
                        templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper, spreadContainer);
            }
        }

        // Only RPA callers record float-area row ranges; report exports skip this.
        if (caller == POIExportCallerEnum.RPA) {
            this.buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
        }


        // The first sheet gets the request's sheet name, which keeps names unique once sheets are
        // merged into one workbook.
        workbook.setSheetName(0, request.getSheetName());
        Sheet sheetAt = workbook.getSheetAt(0);
        // Unprotecting uses a null password, which removes the sheet protection before the
        // workbook is handed on.
        if (sheetAt.getProtect()) {
            //取消工作表保护
            sheetAt.protectSheet(null);
        }

        // The workbook is kept in the result before the plugin's references to it are cleared
        // below.
        result.setWorkbook(workbook);

        log.info("---begin export doExportRequest gc");
        String workbookType;
        // The clean-up depends on the plugin type: dynamic plugins clear each sheet table of their
        // book, fixed plugins clear the data sheet of each multi-area manager.
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            workbookType = "dynamic";
            POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            poiDynamicReportProcess.setWorkbook(null);
            ((POISpreadContainer) poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
            poiDynamicReportProcess.setSpreadContainer(null);

            // Clearing the tables and dropping the workbook references keeps the rendered data
            // from staying reachable through the plugin after this request.
            IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
            IEBook ebook = spreadManager.getEbook();
            for (ISheet next : (Iterable<ISheet>) ebook::iterator) {
                next.getTable().clear();
            }

            if (noRefreshDataSpreadManager != null) {
                IEBook ebook1 = noRefreshDataSpreadManager.getEbook();
                for (ISheet next : (Iterable<ISheet>) ebook1::iterator) {
                    next.getTable().clear();
                }
            }
        } else {
            workbookType = "fix";
            POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            poiFixReportProcess.setWorkbook(null);
            ((POISpreadContainer) poiFixReportProcess.getspreadContainer()).setWorkbook(null);
            poiFixReportProcess.setSpreadContainer(null);

            // The cast assumes a fixed plugin always has a FixSpreadManager, as the plugin choice
            // in initReportPlugin produces.
            FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
            for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
                multiAreaManager.getData().getDataSheet().getTable().clear();
                multiAreaManager.getData().getDataSheet().clear();
            }

            if (noRefreshDataSpreadManager != null) {
                FixSpreadManager fixSpreadManager1 = (FixSpreadManager) noRefreshDataSpreadManager;
                for (MultiAreaManager multiAreaManager : fixSpreadManager1.getMultiAreaManager()) {
                    multiAreaManager.getData().getDataSheet().getTable().clear();
                    multiAreaManager.getData().getDataSheet().clear();
                }
            }
        }
        result.setRequestType(workbookType);
        return result;
    }

    /**
     * Records, for RPA export, the absolute row range each float area's data occupies in the
     * sheet, keyed by a running float-area index across all areas of the template. The result
     * replaces any earlier entry for the same template id.
     */
    private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
        if (abstractReportPlugin == null) {
            return;
        }
        List<MultiAreaManager> areaManagers
                = abstractReportPlugin.getSpreadManager().getMultiAreaManager();
        if (CollectionUtils.isEmpty(areaManagers)) {
            return;
        }
        //当前浮动区index递增
        AtomicInteger floatAreaIndexObj = new AtomicInteger(0);
        // Area index to "start~end"; indices of float areas without data are used up but not
        // stored, so the stored keys can have gaps.
        Map<Integer, String> floatRowRange = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        for (MultiAreaManager areaManager : areaManagers) {
            //1、先获取浮动区数据单元格
            Map<String, List<ECell>> floatAreaCellsList = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            if (MapUtils.isEmpty(floatAreaCellsList)) {
                continue;
            }

            //2、区域左上角
            String areaRange = areaManager.getAreaRange().toString();
            if (StringUtils.isBlank(areaRange)) {
                continue;
            }
            //区域
            String[] areaArr = areaRange.split(":");
            // Converts the area's top-left cell address, the part of the range before ":", into a
            // point.
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);

            //区域数据起始点
            String[] dataStartPoint = areaManager.getStartpoint().split(":");

            // First data row = second part of the area's start point + the area's top row + 1.
            // Example: start point "0:2" and startPoint.y 3 give 2 + 3 + 1 = 6.
            int dataStartRow = Integer.parseInt(dataStartPoint[1]) + startPoint.y + 1;
            floatAreaCellsList.forEach((k, v) -> {
                // The index is taken before the empty check, so an empty float area still consumes
                // an index.
                int floatAreaIndex = floatAreaIndexObj.getAndIncrement();
                // Only cells with a non-null value count; the range assumes these rows are
                // contiguous from the float's start row.
                int dataSize = (int) v.stream().filter(eCell -> Objects.nonNull(eCell.getValue())).count();
                if (dataSize == 0) {
                    return;
                }
                String[] rowCol = k.split(":");
                // The key's first part is the float's row offset within the data area. Example:
                // dataStartRow 6, key "4:0" and 3 valued cells give "10~12".
                int floatRowStart = dataStartRow + Integer.parseInt(rowCol[0]);

                // End row is inclusive: start + count - 1.
                int floatRowEnd = floatRowStart + (dataSize - 1);

                //浮动区序号 -> 起止行
                floatRowRange.put(floatAreaIndex, floatRowStart + "~" + floatRowEnd);
            });
        }
        // The map is created lazily on first use by getFloatRowRangeMap.
        this.getFloatRowRangeMap().put(templateId, floatRowRange);
    }


    private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin,
                                             POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        // Picks one member display mode from the request flags and rebuilds the row and column
        // dimension captions in that mode.
        boolean showDimName = request.isShowDimName();
        boolean showDimNumber = request.isShowDimNumber();
        boolean showDimNameNumber = request.isShowDimNameNumber();
        boolean showDimSimNameNumber = request.isShowDimSimNameNumber();
        boolean showDimLongNumber = request.isShowDimLongNumber();
        boolean showDimLongName = request.isShowDimLongName();
        boolean showDimLongNameNumber = request.isShowDimLongNameNumber();
        boolean showSimName = request.isShowSimName();
        //设置当前工作簿
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            ((POIDynamicReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
        } else {
            ((POIFixReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
        }
        // The first true flag wins in the order number, name+number, name, short name, short
        // name+number, long number, long name, long name+long number; with none set the captions
        // stay as rendered.
        if (showDimNumber) {
            //显示编码
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
        } else if (showDimNameNumber) {
            //显示【名称】编码
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
        } else if (showDimName) {
            //显示【名称】
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
        } else if (showSimName) {
            //显示【简称】
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
        } else if (showDimSimNameNumber) {
            //简称编码
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
        } else if (showDimLongNumber) {
            //长编码
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
        } else if (showDimLongName) {
            // 长名称
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
        } else if (showDimLongNameNumber) {
            // 长名称+长编码
            abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
        }
    }

    private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin,
                                         POISpreadContainer spreadContainer, ReportExportDataRequest request) {
        //仅动态报表处理空行空列
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            // Applies the empty-row and empty-column visibility to the dynamic plugin's workbook.
            POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
            poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
            poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());

            // Number or name+number captions are applied here too; setShowDimNameAndNumberInfo
            // then rebuilds the captions again from the same flags.
            if (request.isShowDimNumber()) {
                //显示编码
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
            } else if (request.isShowDimNameNumber()) {
                //显示【名称】编码
                poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
            }
        }
    }


    private void divideCell(Workbook workbook, String sheetName) {
        // Unmerges every merged region of the sheet named sheetName, or of the first sheet when
        // the name is empty. Each existing cell of a region gets the top-left value, so the value
        // shows in every former part of the merge.
        Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
        List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
        // Every region index is scheduled for removal, including regions skipped below because
        // their top-left value is blank; those are unmerged without being filled.
        Set<Integer> removeIndex = new HashSet<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            removeIndex.add(i);
        }

        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();

            // Missing rows or top-left cells skip the fill for that region.
            Row row = sheetAt.getRow(firstRow);
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(firstColumn);
            if (cell == null) {
                continue;
            }
            Object cellValue = POIHelper.getCellValue(cell);
            // A blank or null top-left value is not copied, so empty merges leave their cells as
            // they are.
            if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                continue;
            }


            // Only cells that already exist are written; missing rows and cells inside the region
            // are not created.
            for (int i = firstRow; i <= lastRow; i++) {
                for (int j = firstColumn; j <= lastColumn; j++) {
                    Row row1 = sheetAt.getRow(i);
                    if (row1 != null) {
                        Cell cell1 = row1.getCell(j);
                        if (cell1 != null) {
                            POIHelper.setCellValue((XSSFSheet) sheetAt, i, j,
                                    cellValue);
                        }
                    }
                }
            }
        }
        // All regions are removed in one call after filling, so the index list stays valid while
        // the loop reads it.
        sheetAt.removeMergedRegions(removeIndex);
    }

    /**
     * 包含页维度的excel
     *
     * @param workbook       workbook
     * @param pagemembentry  页维度
     * @param orgViewId      视图id
     */
    private void includePageDim(Workbook workbook, String sheetName,
                                ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry,
                                long orgViewId, IModelCacheHelper modelCacheHelper, POISpreadContainer poiSpreadContainer) {
        // Inserts two rows at the top of the sheet, dimension names in row 0 and the selected
        // member names in row 1, one column per page dimension. Merged regions, the freeze pane,
        // pictures and data validations are moved down by 2 rows to match.
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);

        int lastRowNum = sheet.getLastRowNum();
        //合并的单元格偏移
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // All regions are removed and only multi-cell ones are re-added after the shift, so
        // single-cell merges are dropped.
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);

            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // Single-cell regions are left out of newMergedRegions.
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                //单个单元格
            } else {
                cellAddresses.setFirstRow(cellAddresses.getFirstRow() + 2);
                cellAddresses.setLastRow(cellAddresses.getLastRow() + 2);
                newMergedRegions.add(cellAddresses);
            }
        }
        // Merges are removed before shifting and re-added with the +2 offset after it.
        sheet.removeMergedRegions(deleteIndex);

        // Shifts rows 0 through the last row down by 2, which frees rows 0 and 1 for the page
        // dimension rows.
        POIHelper.shiftRows(0, lastRowNum, 2, sheet, poiSpreadContainer,
                Boolean.FALSE);

        // Re-adds the shifted merges, now 2 rows lower.
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }
        //冻结行偏移
        try {
            // Only a freeze pane is recreated, with its split row and top row moved down by 2; a
            // split pane is left unchanged.
            PaneInformation paneInformation = sheet.getPaneInformation();
            if (paneInformation != null) {
                short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                boolean freezePane = paneInformation.isFreezePane();
                if (freezePane) {
                    // Example: a pane frozen below row 3 becomes frozen below row 5, so the same
                    // header rows stay fixed.
                    sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + 2,
                            paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + 2);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move paneInformation has exception.");
        }
        //图片偏移
        try {
            // Each picture anchor moves down 2 rows; other shape types keep their position.
            // Failures are logged and the export continues.
            Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
            if (pictureDrawing != null) {
                for (Iterator iterator = pictureDrawing.iterator(); iterator.hasNext(); ) {
                    Shape shape = (Shape) iterator.next();
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                        clientAnchor.setRow1(clientAnchor.getRow1() + 2);
                        clientAnchor.setRow2(clientAnchor.getRow2() + 2);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move pictureDrawing has exception.");
        }
        //数据验证偏移
        try {
            // Validations are read first, then removed from the sheet, then re-added with ranges
            // moved down by 2.
            List<? extends DataValidation> dataValidations = sheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                //清空sheet数据验证，此时sheet中的数据还在
                ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();
                // The read regions are changed in place, then each validation is recreated with
                // its old constraint on the moved regions.
                for (DataValidation dataValidation : dataValidations) {
                    CellRangeAddressList regions = dataValidation.getRegions();
                    if (regions != null) {
                        CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                        if (cellRangeAddresses != null) {
                            for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                                cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + 2);
                                cellRangeAddress.setLastRow(cellRangeAddress.getLastRow() + 2);
                            }
                        }
                    }
                    // A failure in this block is logged only, which can leave validations partly
                    // re-added.
                    DataValidation validation = sheet.getDataValidationHelper().createValidation(
                            dataValidation.getValidationConstraint(), dataValidation.getRegions());
                    sheet.addValidationData(validation);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move dataValidations has exception.");
        }

        // Rows 0 and 1 are used if the shift left them in place, otherwise they are created.
        Row dimRow = sheet.getRow(0);
        if (dimRow == null) {
            dimRow = sheet.createRow(0);
        }

        Row memberRow = sheet.getRow(1);
        if (memberRow == null) {
            memberRow = sheet.createRow(1);
        }
        // Both header rows get a fixed height of 300, in twips as POI's setHeight uses.
        dimRow.setHeight((short) 300);
        memberRow.setHeight((short) 300);
        // Each page dimension takes one column; only its first member is shown, so a page
        // dimension with no members throws IndexOutOfBoundsException.
        for (int i = 0; i < pagemembentry.size(); i++) {
            IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
            IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            // The dimension name comes from the model cache; an unknown dimension gives an empty
            // cell.
            IDimensionMember dimensionMember = members.get(0);

            Cell cell = dimRow.createCell(i);

            Dimension dimension1 = modelCacheHelper.getDimension(dimension.getNumber());

            cell.setCellValue(dimension1 == null ? "" : dimension1.getName());
            cell.setCellStyle(cellStyle);

            Cell memberCell = memberRow.createCell(i);
            memberCell.setCellStyle(cellStyle);

            // The member is looked up in the template's view for its dimension, so it is found
            // under the view used when rendering.
            Member member = modelCacheHelper.getMember(dimension.getNumber(),
                    dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
            //单独处理组织维度
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
                // The entity dimension is looked up in the request's entity view instead of the
                // template's view.
                member = modelCacheHelper.getMember(dimension.getNumber(),
                        Long.valueOf(orgViewId), dimensionMember.getNumber());
            }
            memberCell.setCellValue(member == null ? "" : member.getName());
        }
    }


    /**
     * 下载Excel WorkBook
     *
     * @param workbook 工作簿
     */
    public void downloadWorkBook(Workbook workbook, String fileName) {
        // Writes the workbook to a temporary file, asks the client to download it and marks the
        // log as finished. An IOException marks the log as failed and is rethrown. The workbook is
        // disposed and closed in every case.
        if (workbook == null) {
            return;
        }
        try {
            // 172800 is passed as the third argument to writeFile and also to addTempFileCheck
            // below.
            String url = ImportAndExportUtil.writeFile(workbook, fileName,
                    172800);
            String processType = formView.getPageCache().get("current_rpt_type");
            if (StringUtils.isNotEmpty(processType)) {
                // The temp-file check is registered only when a process type was cached; TASK
                // types use "eb_executetask", every other type uses "bgm_rptpreparation".
                ImportAndExportUtil.addTempFileCheck(url,
                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                        ApplicationTypeEnum.BGM.getAppnum(), 172800);
            }
            // Adds a "download" action carrying the url to the view's client proxy.
            formView.getService(IClientViewProxy.class).addAction("download", url);

            String exportFileId = this.getExportfileId();
            // The status update carries the url, so the export log points at the saved file.
            this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (IOException ex) {
            String exportFileId = this.getExportfileId();
            log.info("--export downloadWorkBook update failed");
            // The log is marked as failed before the exception leaves the method.
            this.updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
            throw new KDException(ex.getMessage());
        } finally {
            try {
                // A streaming workbook has its temp files disposed before close; a plain workbook
                // is only closed.
                if (workbook instanceof SXSSFWorkbook) {
                    SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
                    this.deleteSXSStempFile(sxssfWorkbook);
                }
                workbook.close();
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    public void deleteSXSStempFile(SXSSFWorkbook workbook) {
        //删除SXSSF临时文件，dispose之后无法再向workbook添加sheet
        workbook.dispose();
    }


    private void updateExportFileStatus(String exportFileId, String url, String status) {
        ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, status, null);
    }

    private void updateExportFileProgress(String exportFileId, String progress) {
        ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
    }

    /**
     * 获取百分比
     */
    public String getRatio(Integer number1, Integer number2) {
        // 创建一个数值格式化对象
        DecimalFormat df = new DecimalFormat("0");

        // Builds a whole-number percentage string. With number2 = 0 it returns "0%". For export by
        // organization it scales by ratio unless ratio is exactly 1.0; other export types use
        // number1/number2 alone. Example: 2 of 5 sheets gives "40%".
        if (number2 != 0) {
            if (reportExportTaskRequest.getExportDataRequests().get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG) {
                // Ratio 1.0 is the default and also the value on the last organization, where the
                // plain sheet share is used.
                if (Double.compare(this.ratio, 1.0) == 0) {
                    return df.format((float) (1.00 * number1 / number2) * 100.0F * ratio) + "%";
                } else {
                    // Other organizations report 1/number2 scaled by ratio, ignoring number1.
                    // Example: ratio 0.5 and 3 sheets give 100/3 × 0.5 ≈ 16.67, formatted as
                    // "17%".
                    return df.format((float) (1.00 / number2) * 100.0F * ratio) + "%";
                }
            } else {
                return df.format((float) (1.00 * number1 / number2) * 100.0F) + "%";
            }
        } else {
            return "0" + "%";
        }
    }

    public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
        // Writes the workbook fully into memory, then copies those bytes into a new zip entry
        // named excelFileName + ".xlsx". Any IOException, including the duplicate-entry error of
        // ZipOutputStream, is logged and the workbook is left out.
        if (workbook == null) {
            log.info("zipWorkBook workbook is null.");
            return;
        }
        try {
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            out.flush();


            // The entry is opened only after the workbook was written, so a write failure adds no
            // empty entry.
            zipOutputStream.putNextEntry(new ZipEntry(excelFileName + ".xlsx"));
            ByteArrayInputStream inStream = new ByteArrayInputStream(out.toByteArray());
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the byte array.
            while ((len = inStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, len);
            }
            zipOutputStream.closeEntry();
            inStream.close();
            out.close();
        } catch (IOException e) {
            // The error is not rethrown, so callers cannot tell a workbook was missed from the
            // zip.
            log.error(e);
        }
    }


    /**
     * Uploads the in-memory zip as a temp file named fileName + ".zip", sends the download action
     * and marks the log as finished. Any failure marks it as failed without rethrowing, and
     * outStream is closed at the end.
     */
    private void downWorkBook(ByteArrayOutputStream outStream, String fileName) {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                    saveAsUrl(fileName + ".zip", inStream, 172800);
            String processType = this.getPageCache().get("current_rpt_type");
            if (StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url,
                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
            }
            this.formView.getService(IClientViewProxy.class).addAction("download", url);
            String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception exception) {
            // Unlike downloadWorkBook, no exception leaves this method, so a failed upload ends
            // only as EXPORT_FAIL in the log.
            String exportFileId = this.getExportfileId();
            log.info("--export downWorkBook update failed");
            this.updateExportFileStatus(exportFileId, null,
                    ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on data already read, so the order
                // here only matters for the streams' own state.
                outStream.close();
            } catch (IOException e) {
                log.error("epm-eb:exportdata");
                log.error(e);
            }
        }
    }


    /**
     * Zips the workbooks, each entry named after its first sheet, then uploads the zip like
     * downWorkBook. An error while zipping becomes a KDBizException; an upload error only marks
     * the log as failed.
     */
    private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
        if (CollectionUtils.isEmpty(workbooks)) {
            return;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        try {
            for (Workbook workbook : workbooks) {
                // Entries are named after sheet 0, which writeToWorkbookV1 set to the request's
                // sheet name.
                zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
            }
        } catch (Exception exception) {
            log.error("epm-eb:exportdata");
            log.error(exception);
            throw new KDBizException("system is error, please call manager." + exception.getMessage());
        } finally {
            try {
                // The streams are closed in finally even after a zipping error; the exception from
                // the catch is then thrown and the upload below is skipped.
                outStream.close();
                zipOutputStream.close();
            } catch (IOException e) {
                log.error("epm-eb:exportdata");
                log.error(e);
            }
        }

        try {
            // Reaches the upload only when zipping did not throw; the bytes are read after closing
            // the zip stream.
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                    saveAsUrl(fileName + ".zip", inStream, 172800);
            String processType = this.getPageCache().get("current_rpt_type");
            if (StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url,
                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
            }
            this.formView.getService(IClientViewProxy.class).addAction("download", url);
            String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception exception) {
            String exportFileId = this.getExportfileId();
            log.info("--export zipDownloadWorkBook update failed");
            this.updateExportFileStatus(exportFileId, null,
                    ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }

    }

    /**
     * Loads the template entity with the fields buildTemplateModel reads, including "data", the
     * template's saved JSON.
     */
    public DynamicObject queryTemplateDynamicObj(Long templateId) {
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation," +
                "dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        return BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", templateId).toArray());
    }

    public ITemplateModel buildTemplateModel(DynamicObject dyna, IPageCache pageCache, Long entityViewId) {

        // Copies the template entity's fields into a BgTemplate, parses the stored template JSON
        // or builds an empty model for the template type, and attaches the BgTemplate to the
        // model. A template that gives no model returns null.
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));

        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Relation ids come from the "dimrelationinfo2" collection only.
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // The "varbaseforeb" value is put into the given page cache as well as into the template
        // info.
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));

        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);

        ITemplateModel templateModel = null;
        //模板方案数据
        String data = dyna.getString("data");
        // Non-empty JSON is parsed; an empty "data" field falls back to TemplateFactory by
        // template type.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        //模板方案构造完成
        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            // The entity view id replaces the entity dimension's view only when it is positive and
            // the template has an entity page dimension.
            if (IDUtils.isNotEmptyLong(entityViewId)) {
                final long currentEntityViewId = entityViewId;
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> {
                    return SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber());
                }).findFirst();
                // The ">0" check adds to isNotEmptyLong so that a negative id is also ignored.
                if (currentEntityViewId > 0 && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }

            // Fixed templates get their area and float-member sizes set up here, before any plugin
            // sees the model.
            if (templateModel instanceof FixTemplateModel) {
                FixSpreadManager fixSpreadManager = new FixSpreadManager();
                fixSpreadManager.initModelObj(templateModel);
                //设置带有浮动行的size
                fixSpreadManager.getMembersWithFloat(templateModel);
                //设置是否使用公共色
                templateModel.getAreaRanges()
                        .forEach(multiAreaSetting -> {
                            // Each area's user-style flag is true only when the model's report
                            // colour type is "1".
                            multiAreaSetting.setUserStyle("1".equals(CommonUtils.getReportColorType(dyna.getLong("model.id"))));
                        });
            }
        }
        return templateModel;
    }


    /**
     * 设置默认页维度到模板里
     */
    public ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap,
                                                              ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // Injects the requested default page members into the template model, replacing any
        // members of an existing page dimension or adding a new page entry. Dimensions on the
        // template's viewpoint are skipped, as are members not found. Example: {"Period": "FY01"}
        // with an existing Period page entry makes FY01 its only member.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        // Dimension numbers used as viewpoints; their defaults are ignored.
        Set<String> viewPointMemnerEntry = viewpointmembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
        if (defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()) {
            for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
                //视图里有这个维度的不要
                if (CollectionUtils.isNotEmpty(viewPointMemnerEntry) && viewPointMemnerEntry.contains(entry.getKey())) {
                    continue;
                }

                Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
                Member member;
                // A member is looked up in the template's view for that dimension when one is set,
                // otherwise in the dimension without a view.
                if (IDUtils.isNotEmptyLong(dimViewId)) {
                    member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
                } else {
                    member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                }
                // An unknown member number leaves the page dimension as the template defines it.
                if (member == null) {
                    continue;
                }
                IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                DefaultDimension defaultDimension = new DefaultDimension();
                defaultDimension.setNumber(entry.getKey());
                pageDimensionEntry.setDimension(defaultDimension);
                IDimensionMember dimensionMember = new DefaultDimMember();
                dimensionMember.setId(member.getId());
                dimensionMember.setNumber(member.getNumber());
                // the page shows this member itself (the page's member range is resolved by its scope)
                dimensionMember.setScope(RangeEnum.ONLY.getIndex());
                pageDimensionEntry.addOneMember(dimensionMember);
                boolean flag = false;
                // The first page entry with a matching dimension number has its members replaced
                // with the one resolved member.
                for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                    if (StringUtils.equals(dimensionEntry.getDimension().getNumber(), entry.getKey())) {
                        dimensionEntry.getMembers().clear();
                        dimensionEntry.addOneMember(dimensionMember);
                        flag = true;
                        break;
                    }
                }
                // A dimension not yet on the page gets a new entry holding only this member.
                if (!flag) {
                    templateModel.addPagemembentry(pageDimensionEntry);
                }
            }
        }
        return templateModel;
    }


    protected void afterExecute() {
        //如果未传递任务请求，则退出
        if (reportExportTaskRequest == null) {
            return;
        }

        // Writes the skipped-report messages to the export log and clears the job's caches. Both
        // limit messages are joined with ";" and set PART_END, which replaces any status set
        // earlier in the run, for example EXPORT_END after a partly skipped export.
        List<String> errorMessageList = new ArrayList<>(16);
        String errorMessage = "";
        // Lists the skipped reports with the size limit in force, as read from the task request.
        if (CollectionUtils.isNotEmpty(this.moreThanMaxExportSizeTemplateInfos)) {
            //报表【%1】超过单个报表导出的最大数据量【%2】限制，已跳过不会导出。
            errorMessage = ResManager.loadResFormat("报表【%1】超过单个报表导出的最大数据量【%2】限制，已跳过不会导出。",
                    "POIExportCommand_005", "epm-eb-formplugin",
                    String.join(";", moreThanMaxExportSizeTemplateInfos), this.maxExportSize);
            errorMessageList.add(errorMessage);
        }
        if (CollectionUtils.isNotEmpty(this.moreThanMaxExportFloatRowSizeTemplateInfos)) {
            //报表【%1】超过单个报表导出的最大浮动行【%2】限制，已跳过不会导出。
            errorMessage = ResManager.loadResFormat("报表【%1】超过单个报表导出的最大浮动行【%2】限制，已跳过不会导出。",
                    "POIExportCommand_006", "epm-eb-formplugin",
                    String.join(";", moreThanMaxExportFloatRowSizeTemplateInfos), this.maxExportFloatRowSize);
            errorMessageList.add(errorMessage);
        }

        // No message means every rendered report stayed within the limits, so the status set
        // earlier is kept.
        if (CollectionUtils.isNotEmpty(errorMessageList)) {
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null,
                    ExportFileStatusEnum.PART_END.getIndex(), String.join(";", errorMessageList));
        }
        // Cancel markers and the job-cache entry are removed whatever the outcome, so the model's
        // job list no longer holds this export.
        ExportExceptionHelper.getInstance().removeCancelExportLogIdCache(reportExportTaskRequest.getExportLogId());
        if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                    reportExportTaskRequest.getModelId()), reportExportTaskRequest);
        }

    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Requires a task request; on a command built without one this throws NullPointerException.
     */
    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.reportExportTaskRequest.setExportDataRequests(exportDataRequests);
    }

    /**
     * Created lazily so callers that never record float areas get an empty map.
     */
    public Map<Long, Map<Integer, String>> getFloatRowRangeMap() {
        if (this.floatRowRangeMap == null) {
            this.floatRowRangeMap = new HashMap<>(16);
        }
        return floatRowRangeMap;
    }

    /**
     * The scheduler-style execute is empty; the export runs only through the no-argument execute.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }
}
