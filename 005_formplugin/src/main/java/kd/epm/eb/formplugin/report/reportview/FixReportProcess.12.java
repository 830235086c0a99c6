package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Sorting reloads the sheet, so unsaved edits prompt a save confirmation first. The answer
     * comes back as "confirmSort" to the parent plugin, or else to the first plugin on this view.
     * With no edits, or when the report is locked by a mutex, it refreshes directly.
     */
    private void refreshBySortChange() {
        if (isModified() && canSaveReport()) {
            IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin
                    : (IFormPlugin) ((FormViewPluginProxy) getView().getService(FormViewPluginProxy.class)).getPlugIns()
                    .get(0);
            getView()
                    .showConfirm(ResManager.loadKDString("\u662f\u5426\u4fdd\u5b58\u6570\u636e\u540e\u518d\u8fdb\u884c\u6392\u5e8f",
                    "FixReportProcess_34", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirmSort", callBackPlugin));
        } else {
            refreshSperadView();
        }
    }

    /**
     * Triggers the parent list's own refresh button. Each parent type uses its own toolbar key and
     * item key, and any other parent type gets no refresh.
     */
    private void refreshSperadView() {
        if (parentPlugin instanceof ReportPreparationListPlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh", null));
        } else if (parentPlugin instanceof BgTaskExecutePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbaraprpt"), "refresh", null));
        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh1", null));
        }
    }

    private boolean canSaveReport() {
        // The page-cache flag "lockedbymutex" set to "true" blocks saving. Any other value,
        // including a missing one, allows it.
        if ("true".equals(getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    /**
     * Sort info is cached per process, so switching processes on the same page does not carry the
     * sort over.
     */
    private String getSortInfoKey() {
        return "sortInfo" + getProcessId();
    }

    public void reportHyperLink(Object params) {
        // Needs the cached template info (with "name" and "id") and the current process row. If
        // either is missing, it logs and returns without showing anything to the user.
        String templateInfoStr = getPageCache().get("templateInfo");
        if (StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = (Map) SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                "entity,version,datatype,period", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if (dy == null) {
            log.info("current process info null");
            return;
        }
        String templateName = (String) templateInfo.get("name");
        String[] split = templateName.split(" ");
        Object templateId = templateInfo.get("id");
        // A name of exactly two space-separated parts is read as "number name". The number is
        // looked up within the current model, and on a hit it replaces the cached template id.
        // With one part or three or more, the cached id is kept.
        if (split.length == 2) {
            QFilter qFilter = new QFilter("number", "=", split[0]);
            qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id",
                    new QFilter[]{qFilter});
            if (dynamicObject1 != null) {
                templateId = dynamicObject1.getLong("id");
            }
        }
        QFilter qFilter = new QFilter("template", "=", templateId);
        // The target process must share entity, version, data type and period with the current
        // process, so only the template varies; these four ids come from the process row loaded
        // above.
        qFilter.and(new QFilter("entity", "=", Long.valueOf(dy.getLong("entity.id"))))
                .and(new QFilter("version", "=", Long.valueOf(dy.getLong("version.id"))))
                .and(new QFilter("datatype", "=", Long.valueOf(dy.getLong("datatype.id"))))
                .and(new QFilter("period", "=", Long.valueOf(dy.getLong("period.id"))));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,template",
                new QFilter[]{qFilter});
        if (dynamicObject == null) {
            getView()
                    .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            return;
        }
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(Long.valueOf(dynamicObject.getLong("id")), getTemplateModel().getModelId());
        // A null or empty quote map means the process is referenced by neither a task nor a
        // report, so there is no page that can open it.
        if (reportProcessQuoteMap == null || reportProcessQuoteMap.size() == 0) {
            getView()
                    .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            return;
        }
        String entityId = getView().getEntityId();
        // How the report opens depends on the hosting page. The task page checks the user's
        // dispatch role, the preparation pages check template permission, and the query page tries
        // both. Any other page does nothing.
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
                return;
            }
            // Only the first task quote is used. A Set gives no guaranteed order, so with several
            // task quotes the one chosen is not fixed.
            ReportProcessQuote next = (ReportProcessQuote) reportProcessQuotes.iterator().next();
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                String userRole = ((BgTaskExecutePlugin) parentPlugin).getUserRole();
                if (!ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(), dy.getLong("entity.id"),
                        userRole)) {
                    if ("supervisor".equals(userRole)) {
                        getView()
                                .showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u4efb\u52a1\u76d1\u7763\u4eba",
                                "FixReportProcess_37", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    getView()
                            .showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u4efb\u52a1\u6267\u884c\u4eba",
                            "FixReportProcess_38", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The four node ids follow a level suffix scheme (_1 to _4) that showFinReport
                // reads back. For example, source 10, entity 20, task 30 gives "10_1", "10_20_2"
                // and "20_30_3". The fourth node carries the template name and the open parameters
                // in its data map.
                TreeNode levelOneNode = new TreeNode(null, next.getSourceId() + "_1", "");
                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(),
                        next.getSourceId() + "_" + dy.getLong("entity.id") + "_2", "");
                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(),
                        dy.getLong("entity.id") + "_" + next.getReportOrTaskIdLong() + "_3", "");
                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(),
                        next.getSourceId2() + "_" + templateInfo.get("id") + "_4",
                        dynamicObject.getString("template.name"));
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("templatetype", dynamicObject.getString("template.templatetype"));
                map.put("reporttype", dynamicObject.getString("template.templatetype"));
                map.put("templateid", templateInfo.get("id") + "");
                map.put("processid", next.getReportOrTaskIdLong() + "");
                map.put("orgViewId", next.getSourceId3() + "");
                levelfourNode.setData(map);
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                // Records the template being opened in the parent task page's cache before
                // showFinReport runs, so the parent sees it as the current report.
                parentPlugin1.getPageCache().put("current_rpt", templateInfo.get("id") + "");
                parentPlugin1.showFinReport(levelfourNode);
            }
        } else if ("bgm_rptpreparation".equals(entityId) || "eb_rptpreparation_nbg".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof ReportPreparationListPlugin) {
                if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(getTemplateModel().getModelId(),
                        UserUtils.getUserId(), IDUtils.toLong(templateInfo.get("id")), dy.getLong("entity.id"))) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("\u7528\u6237\u6ca1\u6709\u5bf9\u5e94\u9884\u7b97\u6a21\u677f\u7684\u64cd\u4f5c\u6743\u9650",
                            "ReportOpenUtil_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                ((ReportPreparationListPlugin) parentPlugin).getRptPluginCommonLogic()
                        .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
            }
        } else if ("eb_reportquery_new".equals(entityId)) {
            IFormPlugin parentPlugin = getParentPlugin();
            // The query page tries access paths in order and opens on the first that passes:
            // template permission through a report quote, then executor, then supervisor on the
            // first task quote. Only when all fail, or no quotes exist, does it show the not-found
            // notification.
            if (parentPlugin instanceof ReportQueryListPagePlugin) {
                Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
                if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                    if (TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(getTemplateModel().getModelId(),
                            UserUtils.getUserId(), IDUtils.toLong(templateInfo.get("id")),
                            dy.getLong("entity.id"))) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("report check no template prem");
                }
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
                if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                    ReportProcessQuote next = (ReportProcessQuote) reportProcessQuotes.iterator().next();
                    if (ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(),
                            dy.getLong("entity.id"), "executor")) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("user rule check no executor prem");
                    if (ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(),
                            dy.getLong("entity.id"), "supervisor")) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("user rule check no supervisor prem");
                }
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            }
        }
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        log.info("centralizedFilter:{}", JSONUtils.toString(centralizedFilter));
        List<String> filterDims = getTemplateModel().getFilterDims();
        if (CollectionUtils.isNotEmpty(filterDims)) {
            List<Map<String, List<MemberCondition>>> temp = new ArrayList<>(16);
            for (Map<String, List<MemberCondition>> stringListMap : filterMemberMap) {
                Map<String, List<MemberCondition>> tempMap = new HashMap<>(16);
                for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                    // A key ending in "$default" is kept under its full key only when its bare
                    // dimension is a filter dimension and the bill is not a central bill. It is
                    // skipped in every other case, so it is never also matched by the plain-key
                    // check below.
                    if (entry.getKey().endsWith("$default")) {
                        String tempKey = entry.getKey();
                        tempKey = tempKey.replace("$default", "");
                        if (filterDims.contains(tempKey) && !isCentralBill()) {
                            tempMap.put(entry.getKey(), entry.getValue());
                        }
                        continue;
                    }
                    if (filterDims.contains(entry.getKey())) {
                        tempMap.put(entry.getKey(), entry.getValue());
                    }
                }
                // Adds an empty "templateFilter" marker only to maps that kept at least one
                // dimension. Empty maps are still added to the list.
                if (tempMap.size() > 0) {
                    tempMap.put("templateFilter", new ArrayList<>(16));
                }
                temp.add(tempMap);
            }
            // Appends to the list returned by getReportFilter. This relies on that list being
            // mutable.
            centralizedFilter.addAll(temp);
            // Only the first filter map is cached per report id. getFilterMemberMap returns it as
            // a one-element list, and clearing the cache here makes that method return an empty
            // list.
            if (CollectionUtils.isNotEmpty(filterMemberMap)) {
                getPageCache()
                        .put(getCurrentReportId() + "filterMemberCache",
                        ObjectSerialUtil.toByteSerialized(filterMemberMap.get(0)));
            } else {
                getPageCache().remove(getCurrentReportId() + "filterMemberCache");
            }
        }
        // Hiding runs even when the template has no filter dimensions, as long as the central
        // range is non-empty.
        if (CollectionUtils.isNotEmpty(centralizedFilter)) {
            handleFilterHidden(centralizedFilter);
        }
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        if (CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        String filterMemberCacheStr = getPageCache().get(getCurrentReportId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        // The cached value is the byte-serialized form written by setFilterMemberMap under the
        // same report-scoped key.
        return Collections.singletonList(ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
    }

    /**
     * Resolves filter members to numbers and then hides the rows and columns in each area that do
     * not match. The hidden indexes from all areas are collected in sets so that each index is set
     * invisible once.
     */
    protected void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        if (CollectionUtils.isEmpty(filterMemberList)) {
            return;
        }
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getTemplateModel().getModelId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper,
                filterMemberNumberList, bizModel, getCurrentEntityNumber());
        // Returns without changing visibility when no member numbers resolve.
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        // A single area defaults to "col". With several areas, the helper decides how their row
        // and column ranges overlap.
        String areaOverLap = "col";
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager, filterMemberNumberList,
                    areaOverLap, getspreadContainer(), 0, rowHidden, colHidden);
        }
        if (CollectionUtils.isNotEmpty(rowHidden)) {
            // Only hides rows and columns. Nothing in this method makes earlier-hidden ones
            // visible again.
            spreadContainer.setRowsVisible(new ArrayList<>(rowHidden), false);
        }
        if (CollectionUtils.isNotEmpty(colHidden)) {
            spreadContainer.setColumnsVisible(new ArrayList<>(colHidden), false);
        }
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    /**
     * Prefers "curProcessId" and falls back to "current_report_id". The result is then mapped
     * through the approve bill and spread manager, which may return a different process id for
     * virtual reports.
     */
    protected String getReportProcessId4ApproveLock() {
        String reportProcessId = getPageCache().get("curProcessId");
        if (StringUtils.isEmpty(reportProcessId)) {
            reportProcessId = getPageCache().get("current_report_id");
        }
        reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), getSpreadManager());
        return reportProcessId;
    }

    /**
     * Lazily cached per plugin instance. The model id is only read on the first call, so later
     * calls with a different model return the first result.
     */
    private Boolean isUserStyle = null;

    private boolean getUserStyleFromSysParam(Long modelId) {
        if (isUserStyle == null) {
            // "1" from the report colour type setting means user style. Any other value, including
            // null, means false.
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        }
        return isUserStyle;
    }
}
