/*
 * Builds the Excel workbook for one RPA scheme and one organization. createWorkbook loads the
 * scheme and asks createReportExportDataRequestList for export requests. That method makes one
 * request per linked template that has a report process with quotes, and calls
 * getPageDefaultMember to fill each request's page dimensions from the scheme's period, data type
 * and version plus the given organization. The requests are wrapped in one export task and run
 * through POIExportCommand. The floating-row ranges the command collected are copied into the
 * caller's map, and the class is a singleton held by a nested holder class.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * RPA 导出 EB 报表数据服务类
 */
public class EbReportDataService {

    private final static Log log = LogFactory.getLog(EbReportDataService.class);

    /**
     * Holder idiom: the instance is created the first time getInstance touches this nested class,
     * and JVM class initialization guarantees it is created once without locking.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so getInstance is the only way to obtain the instance.
     */
    private EbReportDataService() {
    }

    /**
     * 导出excel
     * @param rpaSchemeId RPA 方案 ID
     * @param entityId 组织 ID
     * @param fileName 文件名
     * @return Workbook
     */
    public Workbook createWorkbook(long rpaSchemeId, long entityId, String fileName, Map<Long, Map<Integer, String>> floatRowRangeMap, IFormView formView) {
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);

        // 获取 ReportExportDataRequest 导出请求对象列表
        List<ReportExportDataRequest> reportExportDataRequests = createReportExportDataRequestList(rpaScheme, entityId, fileName);

        // 创建 ReportExportTaskRequest 导出报表请求对象
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(reportExportDataRequests, 3600L);
        // With no task request, no timeout is registered and no command runs; the caller gets
        // null.
        if (reportExportTaskRequest == null) {
            return null;
        }

        // 设置导出超时时间
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 3600);

        // 执行导出动作 触发导出命令
        POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
        // Only the first element of this list is returned below; any further workbooks are
        // dropped.
        List<Workbook> workbooks = exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPA);

        // 获取浮动行范围数据
        Map<Long, Map<Integer, String>> wbFloatRowMap = exportCmd.getFloatRowRangeMap();
        // The caller's map is filled in place, and putAll overwrites any entries it already held
        // under the same keys.
        if (MapUtils.isNotEmpty(wbFloatRowMap)) {
            floatRowRangeMap.putAll(wbFloatRowMap);
        }

        // 仅获取第一个 Workbook 对象
        if (CollectionUtils.isNotEmpty(workbooks)) {
            return workbooks.get(0);
        }
        // Null when the command produced no workbook, the same result as when no task request
        // could be created.
        return null;
    }


    /**
     * 获取 RPA 要导出 EB 报表的请求数据
     *
     * @param rpaScheme 方案 DY 对象
     * @param entityId 组织 ID
     * @param fileName 文件名
     * @return ReportExportDataRequest 列表
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList(
            DynamicObject rpaScheme, long entityId, String fileName) {

        // These four ids, with entityId, select the report process looked up for each template
        // below.
        long modelId = rpaScheme.getLong("model.id");
        long dataTypeId = rpaScheme.getLong("datatype.id");
        long versionId = rpaScheme.getLong("version.id");
        long periodId = rpaScheme.getLong("period.id");

        // Collectors.toMap below builds a HashMap, so templates are visited in hash order rather
        // than entry order, and a template id listed twice makes toMap throw
        // IllegalStateException.
        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // 方案关联模板 ID = [方案关联模板名称]
        Map<Long, String> templateMap = templateList.stream().collect(Collectors.toMap(
                dy -> dy.getLong("template.id"), dy -> dy.getString("template.name")));

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        // 获取流程类型
        for (Map.Entry<Long, String> entry : templateMap.entrySet()) {
            long templateId = entry.getKey();
            String sheetName = entry.getValue();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance()
                    .getReportProcess(modelId, templateId, entityId, periodId, dataTypeId, versionId);
            // A template with no report process for this organization, period, data type and
            // version gets no request and so no sheet.
            if (reportProcess == null) {
                continue;
            }
            Long processId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance()
                    .getReportProcessQuote(processId, modelId);
            if (MapUtils.isEmpty(reportProcessQuote)) {
                continue;
            }
            // Only the first entry the quote map's iterator yields is used, and from its set only
            // the first quote; that quote's second source id becomes the report process id in the
            // request.
            Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> first = reportProcessQuote.entrySet().iterator().next();
            Set<ReportProcessQuote> processQuotes = first.getValue();
            if (CollectionUtils.isEmpty(processQuotes)) {
                continue;
            }
            ProcessTypeEnum processType = first.getKey();
            long reportProcessId = processQuotes.iterator().next().getSourceId2();

            // Page dimensions are resolved per template because each template defines its own page
            // dimension entries.
            Map<String, String> pageDimMemberMap = getPageDefaultMember(
                    modelId, templateId, entityId, dataTypeId, versionId, periodId);

            // Sheet 页名称为模板名称
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(
                    templateId, entityId, 0L, processId, reportProcessId, processType, modelId,
                    false, false, pageDimMemberMap, fileName, sheetName, ReportExportTypeEnum.EXPORT_DATA, true
            );
            reportExportDataRequest.setShowDimName(true);
            reportExportDataRequests.add(reportExportDataRequest);
        }
        return reportExportDataRequests;
    }


    /**
     * 获取页维度默认成员
     *
     * @param modelId    模型 ID
     * @param templateId 模板 ID
     * @param entityId   组织 ID
     * @param dataTypeId 数据类型 ID
     * @param versionId  版本 ID
     * @param periodId   期间 ID
     * @return Map (key=[维度编码], val=[成员编码])
     */
    private Map<String, String> getPageDefaultMember(long modelId, long templateId, long entityId,
                                                     long dataTypeId, long versionId, long periodId) {
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        // A null pair or a null model yields an empty map, so the request then carries no
        // page-dimension defaults.
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null) {
            return pageDimMemberMap;
        }
        ITemplateModel templateModel = pair.getLeft();
        if (templateModel == null) {
            return pageDimMemberMap;
        }

        // 构造数据缓存帮助类
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The model cache is fetched once and reused for every member lookup in this loop.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();

            // 判断页维度类型
            long memberId = 0;
            // Only the four system dimensions get a member id from the arguments; any other page
            // dimension keeps 0 and is skipped below. Example: a template paging on Entity and
            // Version with entityId 5 and versionId 7 looks up members 5 and 7 and maps each
            // dimension number to that member's number.
            if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                memberId = entityId;
            } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
                memberId = versionId;
            } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
                memberId = dataTypeId;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                memberId = periodId;
            }

            // Ids of 0 or less are never looked up, and an id the cache does not resolve adds no
            // entry.
            if (memberId > 0) {
                Member member = modelCache.getMember(number, memberId);
                if (member != null) {
                    pageDimMemberMap.put(number, member.getNumber());
                }
            }
        }

        return pageDimMemberMap;
    }

}
