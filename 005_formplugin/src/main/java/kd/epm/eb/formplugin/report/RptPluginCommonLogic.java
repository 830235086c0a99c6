/*
 * Gives report-editing form plugins shared logic: context menus, cell and report attachments,
 * opening report processes in tabs, page-dimension and filter member pickers, and button states
 * driven by approval status. Every view, page-cache and nested report-plugin access goes through
 * the wrapped IBgTaskExecutePlugin, and dialogs and confirmations register their callbacks on that
 * plugin. State that must outlive one call sits in the page cache under string keys such as
 * current_report_id, filterToDimCache, <processId>filterMemberCache, TASKTAB_MANAGER_CACHEKEY and
 * LastActiveTab. loadReport fills most of those keys and configures the report plugin, so menus,
 * attachments and status lookups give useful results only after a report has been loaded. Tabs are
 * kept in a TabManager that is serialized into the page cache after each change and rebuilt from
 * it on the next request.
 */
package kd.epm.eb.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomEventEnum;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.decompose.plugin.adjust.ApprovalAdjustmentUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only the owning plugin plus two memoized values (modelId and tabManager), so anything that
 * must survive a round trip is written to the page cache rather than to fields. The implemented
 * interfaces contribute constants, member-permission callbacks and the status-tab helper methods
 * (curCustomInitialized, updateStatusTabs, statusTabReLoad, closeStatusTabs and others) that are
 * called here without being defined in this class.
 */
public class RptPluginCommonLogic implements BgTaskExecuteConstant, EbMembPerm, ICustomStatusTabAp {
    private static final Log log = LogFactory.getLog(RptPluginCommonLogic.class);
    /**
     * The plugin this helper serves; it supplies the view and the nested report plugin, and it is
     * the target of every CloseCallBack and ConfirmCallBackListener created here, so dialog
     * results come back to the plugin first and must be forwarded to closedCallBack or
     * confirmCallBack.
     */
    private IBgTaskExecutePlugin formPlugin = null;

    private RptPluginCommonLogic(IBgTaskExecutePlugin plugin){
        this.formPlugin = plugin;
    }

    /**
     * Returns a new instance on every call, so the memoized modelId and tabManager fields are
     * never shared between callers; only the page cache is common to them.
     */
    public static RptPluginCommonLogic getInstance(IBgTaskExecutePlugin bgTaskExecutePlugin) {
        return new RptPluginCommonLogic(bgTaskExecutePlugin);
    }

    /**
     * Rebuilds the spreadsheet's right-click menu. All keys are deleted first so that repeated
     * calls, for example from propertyChanged after each F7 change, do not add duplicate entries;
     * then the fixed entries are added, followed by the status-dependent period distribution and
     * approval adjustment entries, and finally the attachment entries are split into visible and
     * hidden groups.
     */
    public void addContextMenuItems() {
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
        // The delete list also names modifyNote, dataDetailsItem and reportHyperLink, which this
        // method removes but does not add again.
        spreadContainer.deleteContextMenuItems(new String[]{"drillthrough", "viewComputeProcess", "examineLinkCheck", "periodDistribution", "approvalAdjustment", "viewAttchement", "showAttchement", "deleteAttchement", "modifyNote", "dataDetailsItem", "clearSelectArea", "reportHyperLink", "relQueryExecuteRecord"});
        spreadContainer.addContextMenuItems("drillthrough", ResManager.loadKDString("查询分析", "BgTaskExecutePlugin_59", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("viewComputeProcess", ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("examineLinkCheck", ResManager.loadKDString("勾稽联查", "BgTaskExecutePlugin_93", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        // Status comes from getReportProcessStatus, which returns -1 when no report process can be
        // resolved; -1 passes the test below, so period distribution is offered in that case
        // unless the view is a report query or a relation graph.
        int reportProcessStatus = this.getReportProcessStatus();
        // The period distribution submenu is withheld for statuses 3, 5 and 9 and in the read-only
        // query and graph views; for example, status 1 in a normal editing view adds it.
        if (reportProcessStatus != 3 && !(reportProcessStatus == 5 | reportProcessStatus == 9) && !this.isReportQuery() && !this.isGraphRelation()) {
            spreadContainer.addContextMenuItems("periodDistribution", ResManager.loadKDString("期间分布", "BgTaskExecutePlugin_80", "epm-eb-formplugin", new Object[0]), PeriodDistributionUtils.getSubMenus(), (new ContextMenuWorkArea()).setViewport(true));
        }

        boolean allowAdjust = this.isAllowAdjust();
        // The adjustment menu also appears when the user may not adjust but the model already has
        // adjustment records; getSubMenus receives !allowAdjust, so in that case it gets true and
        // builds its variant for viewing existing records.
        if (allowAdjust || this.existAdjustRecord()) {
            spreadContainer.addContextMenuItems("approvalAdjustment", ResManager.loadKDString("审批调整", "BgTaskExecutePlugin_82", "epm-eb-formplugin", new Object[0]), ApprovalAdjustmentUtils.getSubMenus(!allowAdjust), (new ContextMenuWorkArea()).setViewport(true));
        }

        spreadContainer.addContextMenuItems("viewAttchement", ResManager.loadKDString("查看备注", "BgTaskExecutePlugin_64", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("showAttchement", ResManager.loadKDString("插入/查看备注", "BgTaskExecutePlugin_65", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("deleteAttchement", ResManager.loadKDString("删除备注", "BgTaskExecutePlugin_66", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("clearSelectArea", ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        spreadContainer.addContextMenuItems("relQueryExecuteRecord", ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin", new Object[0]), (new ContextMenuWorkArea()).setViewport(true));
        // Must run after the attachment entries are added above, because it only changes the
        // visibility of keys that already exist.
        this.setAttchementMenuItems(spreadContainer);
    }

    /**
     * Asks ApproveUtils whether the current user may make approval adjustments for this model,
     * report process and approve bill; the report process id is 0 when the page cache has no
     * current report.
     */
    private boolean isAllowAdjust() {
        //页面被互斥锁定时不允许调整
        if(getView()!=null && "true".equals(getView().getPageCache().get("lockedbymutex"))){
            return false;
        }
        long reportProcessId =0;
        Long approveBillId = this.getApproveBillId();
        String reportProcess = this.getPageCache().get("current_report_id");
        if (StringUtils.isNotEmpty(reportProcess)) {
            // Throws NumberFormatException if the cached id is not numeric; loadReport always
            // writes it as String.valueOf of a Long.
            reportProcessId = Long.parseLong(reportProcess);
        }

        return ApproveUtils.getInstance().approveAdjust(this.getModelId(), reportProcessId, this.getView(), approveBillId);
    }

    /**
     * Checks eb_decomposeadjust by model only, so one adjustment record anywhere in the model is
     * enough to show the adjustment menu on every report.
     */
    private boolean existAdjustRecord() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        return QueryServiceHelper.exists("eb_decomposeadjust", qFilter.toArray());
    }

    /**
     * Splits the attachment entries into the editable pair (showAttchement, deleteAttchement) and
     * the view-only entry (viewAttchement), passed to hideContextMenuItemsByKey in opposite lists.
     * canEditAttachement results 1 and -3 outside query and graph views produce one split; every
     * other result, and any result inside those views, produces the reversed split.
     */
    public void setAttchementMenuItems(SpreadContainer spreadContainer) {
        String reportProcessId = this.getPageCache().get("current_report_id");
        if (StringUtils.isEmpty(reportProcessId)) {
            // Without a loaded report the menu is left as added, with all three attachment entries
            // present.
            return;
        }
        int canStatus = this.getReportProcessPlugin().canEditAttachement(IDUtils.toLong(reportProcessId));
        if (canStatus != 1 || this.isReportQuery() || this.isGraphRelation()) {
            if (canStatus == -3 && !this.isReportQuery() && !this.isGraphRelation()) {
                spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[]{"viewAttchement"}), Lists.newArrayList(new String[]{"showAttchement", "deleteAttchement"}));
            } else {
                spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[]{"showAttchement", "deleteAttchement"}), Lists.newArrayList(new String[]{"viewAttchement"}));
            }
        } else {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList(new String[]{"viewAttchement"}), Lists.newArrayList(new String[]{"showAttchement", "deleteAttchement"}));
        }

    }

    /**
     * getModelId returns 0 when no model can be found; the boxed comparison checks that value and
     * shows a tip instead of opening the dialog.
     */
    public void importData() {
        Long modelId = this.getModelId();
        if (Long.valueOf(0L).equals(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "epm-eb-formplugin"));
        } else {
            this.openFileDialog();
        }
    }

    /**
     * Opens the import form modally with the model id, model number and process type. The close
     * callback id importData targets the owning plugin; closedCallBack in this class has no branch
     * for that id, so the owning plugin handles it.
     */
    private void openFileDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("modelNumber", this.getMoreModelNumber());
        formShowParameter.setCustomParam("processtype", this.getReportProcessPlugin().getProcessType());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);
        // Registered on formPlugin rather than this helper so the framework can route the event to
        // a real form plugin instance.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "importData"));
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteImportPlugin");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Looks up the model's number by id in epm_model; name is selected as well but only number is
     * returned.
     */
    public String getMoreModelNumber() {
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", this.getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        String number = dynamicObject.getString("number");
        return number;
    }

    /**
     * Opens the batch export form modally with the model and the current report plugin's process
     * id and type; no close callback is registered, so nothing here reacts when it closes.
     */
    public void exportTemplate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bg_moreexport");
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("processid", this.getReportProcessPlugin().getProcessId());
        showParameter.setCustomParam("processtype", this.getReportProcessPlugin().getProcessType());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        FormConfig formConfig = FormMetadataCache.getFormConfig("bg_moreexport");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteExportPlugin");
        this.getView().showForm(showParameter);
    }

    /**
     * Memoized model id; 0 means not yet resolved, so a resolved value of 0 is looked up again on
     * every call.
     */
    private long modelId = 0;

    /**
     * Resolves the model id in three steps: the memoized field, then the owning plugin, then the
     * KEY_MODEL_ID page-cache entry (ignored when empty or "0"). Example: field 0, plugin returns
     * 0, cache holds "123" -> the field becomes 123 and later calls return 123 without asking the
     * plugin again. Returns 0 when none of the three sources has a model.
     */
    public Long getModelId() {
        if (this.modelId != 0) {
            return this.modelId;
        } else {
            this.modelId = this.formPlugin.getModelId();
            if (this.modelId != 0) {
                return this.modelId;
            } else {
                String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
                if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
                    this.modelId = Long.parseLong(modelIdStr);
                }

                return this.modelId;
            }
        }
    }

    /**
     * Key of the spreadsheet control whose context menu this helper manages.
     */
    private String getSpreadKey() {
        return "report";
    }

    /**
     * True only when the auditors custom parameter lists the current request user; an absent
     * parameter yields an empty list and therefore false.
     */
    public boolean currentUserIsAuditor() {
        List<String> auditorIds = this.getAuditorIds();
        String userId = RequestContext.get().getUserId();
        return auditorIds != null && auditorIds.contains(userId);
    }

    private List<String> getAuditorIds() {
        String audStr = (String)this.getView().getFormShowParameter().getCustomParam("auditors");
        if (StringUtils.isEmpty(audStr)) {
            return Collections.EMPTY_LIST;
        } else {
            // The parameter is a JSON array; each element is turned into its string form so
            // numeric ids such as 42 compare equal to the user id string "42".
            List<Object> auditors = SerializationUtils.fromJsonString(audStr, List.class);
            List<String> ids = new ArrayList(auditors.size());
            Iterator<Object> iterator = auditors.iterator();

            while(iterator.hasNext()) {
                Object auditor = iterator.next();
                ids.add(String.valueOf(auditor));
            }

            return ids;
        }
    }

    /**
     * Toggles the examine panel eb_dimcontentpanel using the isExamineVisible cache flag. Only the
     * exact value "false" leads to showing it; any other value, including no value on the first
     * call, hides the panel and stores "false".
     */
    public void switchHideShowPageDims() {
        if ("false".equals(this.getPageCache().get("isExamineVisible"))) {
            this.getView().setVisible(true, new String[]{"eb_dimcontentpanel"});
            // Examine report process ids are cached as a JSON list under the key processType +
            // processId, for example "task" + 1001 gives "task1001"; when that entry exists the
            // list is shown inside the container.
            String json = this.formPlugin.getView().getPageCache().get(this.formPlugin.getReportProcessPlugin().getProcessType() + this.formPlugin.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                this.formPlugin.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            }

            this.getPageCache().put("isExamineVisible", "true");
        } else {
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            this.getPageCache().put("isExamineVisible", "false");
        }

    }

    /**
     * Opens the template-level attachment dialog for the current report process. A missing process
     * or one still in UNSTARTED status only shows a tip; otherwise the report plugin opens the
     * dialog with callback id callback_upload_attchement, which closedCallBack handles by
     * refreshing the attachment tag.
     */
    public void showAttchement(Boolean readOnly) {
        String reportProcessId = this.getPageCache().get("current_report_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(reportProcessId), "eb_reportprocess");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有报表实例。", "AbstractMultiReportPlugin_116", "epm-eb-formplugin", new Object[0]));
        } else {
            String status = dynamicObject.getString("status");
            if (org.apache.commons.lang3.StringUtils.equals(status, BgTaskStateEnum.UNSTARTED.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存报表，再上传附件。", "AbstractMultiReportPlugin_116", "epm-eb-formplugin", new Object[0]));
            } else {
                String pageMembersKey = this.getReportProcessPlugin().getPageMembersKey();
                this.getReportProcessPlugin().showAttchement(pageMembersKey, "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue(), readOnly);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; when the new value is a base-data object
        // its id is cached as the user's choice for that property so later report loads can reuse
        // it.
        Object changeValue = e.getChangeSet()[0].getNewValue();
        if (changeValue instanceof DynamicObject) {
            BgTaskExecuteHelper.cacheUserSelectF7(this.getView(), e.getProperty().getName(), ((DynamicObject)changeValue).getString("id"));
        }

        Object newVal = e.getChangeSet()[0].getNewValue();
        if (newVal instanceof DynamicObject) {
        }

        // The context menu depends on the current report's status, which can differ after a page
        // member change, so the menu is rebuilt on every property change.
        this.addContextMenuItems();
    }

    /**
     * Converts a changed page F7 control into its dimension number, asks the report plugin which
     * related dimensions should follow the new value given the current page members, and applies
     * those values.
     */
    public void setPageRelationDimsValue(String ctrlName, String value) {
        String dimNumber = BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), ctrlName);
        Map<String, String> pageMemberMap = this.getReportProcessPlugin().getPageMembers();
        Map<String, String> dimMap = this.getReportProcessPlugin().fillDimRelationMap(dimNumber, value, pageMemberMap);
        this.setPageRelationDimsValue(dimMap);
    }

    /**
     * Applies related dimension values to the page F7 controls. convertDimMap is looked up by
     * dimension number to get a control key, the reverse direction of getDimMapping, which maps
     * control key to dimension number.
     */
    public void setPageRelationDimsValue(Map<String, String> relationDimMap) {
        Map<String, String> dimMap = this.getReportProcessPlugin().getDimMapping();
        Map<String, String> convertDimMap = BgTaskExecuteHelper.convertKVMap(dimMap);
        if (relationDimMap != null && relationDimMap.size() != 0) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            // Both this view's model and the report plugin's model are put into init mode while
            // the values are set, and both leave it in reverse order once the iterator is
            // exhausted.
            this.getView().getModel().beginInit();
            this.getReportProcessPlugin().getView().getModel().beginInit();
            Iterator iterator = relationDimMap.entrySet().iterator();

            // Each entry is skipped when its member number already equals the current page member,
            // when its dimension has no page control, or when the number is empty. Example:
            // {Entity: "E01"} with the page already on E01 changes nothing.
            while(true) {
                String dimKey;
                String memNum;
                String currentMember;
                do {
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                this.getReportProcessPlugin().getView().getModel().endInit();
                                this.getView().getModel().endInit();
                                return;
                            }

                            Map.Entry<String, String> relationDimEntry = (Map.Entry)iterator.next();
                            dimKey = relationDimEntry.getKey();
                            memNum = relationDimEntry.getValue();
                            currentMember = this.getReportProcessPlugin().getPageMembers().get(dimKey);
                        } while(StringUtil.equals(memNum, currentMember));
                    } while(!convertDimMap.containsKey(dimKey));
                } while(StringUtils.isEmpty(memNum));

                String controlKey = convertDimMap.get(dimKey);
                // Member numbers unknown to the model cache are skipped silently; found members
                // are set by id and cached as the user's F7 choice so a later reload keeps them.
                Member curMember = modelCacheHelper.getMember(dimKey, memNum);
                if (curMember != null) {
                    ReportQueryHelper.setViewValue(this.getView(), controlKey, curMember.getId(), false);
                    BgTaskExecuteHelper.cacheDimF7(this.getView(), dimKey, String.valueOf(curMember.getId()));
                }
            }
        }
    }

    /**
     * Handles the two attachment deletion confirmations; a No answer does nothing for either.
     * Template-level deletion reports "nothing to delete" when the count is 0 and success
     * otherwise.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("callback_delete_attachement".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                int count = this.delTaskProAttachement();
                if (count == 0) {
                    this.getView().showMessage(ResManager.loadKDString("没有要删除内容！", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(ResManager.loadKDString("删除成功！", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else if ("callback_delete_cell_attachement".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            // The member keys of the selected cells are cached as a JSON array by the code that
            // raised this confirmation; without that entry the method returns before deleting
            // anything.
            String membersKey = this.getPageCache().get("ContextMenuItems_Del_CellAttachement");
            if (StringUtils.isEmpty(membersKey)) {
                return;
            }

            List<String> membersKeyList = SerializationUtils.fromJsonString(membersKey, ArrayList.class);
            long l = System.currentTimeMillis();
            int count = batchDelCellAttachement(membersKeyList);
            System.out.println("del end time :"+(System.currentTimeMillis()-l));
            if (count == 0) {
                this.getView().showMessage(ResManager.loadKDString("没有要删除内容！", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("删除成功！", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
            }

            // The key list is removed once used; the cached cell ranges are then read so the tags
            // on exactly those cells can be reset after the batch delete.
            this.getPageCache().remove("ContextMenuItems_Del_CellAttachement");
            String rangeStr = this.getPageCache().get("ContextMenuItems_Del_CellAttachement_Range");
            if (StringUtils.isNotEmpty(rangeStr)) {
                List<Map<String, String>> rangeList = (List)SerializationUtils.fromJsonString(rangeStr, ArrayList.class);
                if (CollectionUtils.isNotEmpty(rangeList)) {
                    this.getReportProcessPlugin().resetCellTags(rangeList);
                }
            }
        }

    }

    /**
     * Opens the currency conversion parameter page modally; its result comes back under action id
     * currency_convert, which closedCallBack turns into a BgCurrencyConvertCommand.
     */
    public void openCurrencyCounvertParamPage() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_currconvertparampage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "currency_convert"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * The weavedescription container is made visible before the description form is shown
     * InContainer there; the template id is passed only when current_rpt is cached.
     */
    public void openWeaveDesPage(){
        this.getView().setVisible(true, new String[]{"weavedescription"});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_report_desc");
        String templateId = this.getPageCache().get("current_rpt");
        if (StringUtils.isNotEmpty(templateId)) {
            formShowParameter.setCustomParam("templateId", templateId);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("weavedescription");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Deletes the cell attachments for one member key and then clears that cell's tag (empty
     * remark, flag false); an empty key returns 0 without calling the report plugin.
     */
    private int delCellAttachement(String memberskey) {
        if (StringUtils.isEmpty(memberskey)) {
            return 0;
        } else {
            int count = this.getReportProcessPlugin().doDeleteAttchement(memberskey, AttachementTypeEnum.CELL.getValue());
            this.getReportProcessPlugin().refreCellTags(memberskey, "", false);
            return count;
        }
    }

    /**
     * Deletes cell attachments for many member keys in one report-plugin call and returns the
     * count; unlike delCellAttachement it does not touch cell tags, so confirmCallBack resets them
     * afterwards from the cached ranges.
     */
    private int batchDelCellAttachement(List<String> membersKeyList) {
        if (CollectionUtils.isEmpty(membersKeyList)) {
            return 0;
        } else {
            long l = System.currentTimeMillis();
            int count = this.getReportProcessPlugin().batchDeleteAttchement(membersKeyList, AttachementTypeEnum.CELL.getValue());
            return count;
        }
    }

    /**
     * Deletes the template-level attachments for the current page members. The report's attachment
     * tag is refreshed only when something was actually deleted, and 0 is returned when no report
     * is loaded.
     */
    private int delTaskProAttachement() {
        String attachmentKey = this.getPageCache().get("current_report_id");
        if (StringUtils.isNotEmpty(attachmentKey)) {
            String pageMembersKey = this.getReportProcessPlugin().getPageMembersKey();
            int count = this.getReportProcessPlugin().doDeleteAttchement(pageMembersKey, AttachementTypeEnum.TEMPLATE.getValue());
            if (count != 0) {
                this.getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
            }

            return count;
        } else {
            return 0;
        }
    }

    /**
     * Dispatches dialog results by action id. Any action ids starting with filter_ are the filter
     * F8 dialogs opened by filterClick, which use the filter control key as their callback id.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        Object backData;
        if ("callback_upload_attchement".equals(key)) {
            backData = evt.getReturnData();
            // Any non-null return counts as a completed upload; the attachment tag for the current
            // report and page members is then refreshed.
            if (backData != null) {
                String attachmentKey = this.getPageCache().get("current_report_id");
                if (StringUtils.isNotEmpty(attachmentKey)) {
                    String pageMembersKey = this.getReportProcessPlugin().getPageMembersKey();
                    this.getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
                }
            }
        } else if ("callback_upload_cell_attchement".equals(key)) {
            backData = evt.getReturnData();
            // Cell attachment results go to setCellTag even when null, because a null return still
            // means the user may have removed the cell's last attachment.
            this.setCellTag(backData);
        } else if ("currency_convert".equals(key)) {
            Object res = evt.getReturnData();
            // A null or empty result means the parameter page was cancelled and no conversion
            // runs.
            if (res != null && StringUtils.isNotEmpty(res.toString())) {
                try {
                    (new BgCurrencyConvertCommand(res.toString())).execute(this.formPlugin);
                    // A CurrencyConvertException is shown as a tip and the page stays usable; any
                    // other exception is logged and rethrown as a KDBizException carrying its
                    // message.
                    this.getView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性.", "BgTaskExecutePlugin_72", "epm-eb-formplugin", new Object[0]));
                } catch (CurrencyConvertException e) {
                    log.error(e);
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadResFormat("执行货币折算出错(%1),详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", new Object[]{e.getMessage()}));
                }
            }
        } else if ("exportReport".equals(key)) {
            backData = evt.getReturnData();
            if (backData != null) {
                // The exportdata button is re-enabled only when the export dialog returned data.
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"exportdata"});
            }
        } else if ("callback_float_pagedim".equals(key)) {
            // openFloatPageDimForm hides this panel before showing the floating form, so closing
            // that form shows it again.
            this.getView().setVisible(true, new String[]{"pagedimspanel"});
        } else if (key.startsWith("filter_")) {
            backData = evt.getReturnData();
            this.handleFilterF7Return(key, backData);
        }

    }

    /**
     * When the initFilterChange flag is cached nothing happens. Otherwise the filter control key
     * is mapped to its dimension and the filter is rebuilt from an empty selection, which clears
     * that dimension's conditions (or, for Entity, installs the default entity filter) and reloads
     * the report.
     */
    public void refreshReportByFilterValueReset(String key) {
        String initFilterChange = this.getPageCache().get("initFilterChange");
        if (StringUtils.isNotEmpty(initFilterChange)) {
        } else {
            String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = (Map)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            DynamicObjectCollection returnData = new DynamicObjectCollection();
            this.buildFilterMemShowname(dimNumber, returnData);
        }
    }

    /**
     * Updates a cell's tag after the cell attachment dialog closes. Returned data is a
     * Base64-serialized map carrying memberskey and remark, and that cell's tag is set with the
     * remark. With no returned data, the cached memberskey is checked against the newest cell
     * attachment record of the current report.
     */
    private void setCellTag(Object backData) {
        if (backData != null) {
            Map<String, Object> data = (Map)SerializationUtils.deSerializeFromBase64((String)backData);
            String memberskey = (String)data.get("memberskey");
            String remark = (String)data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                this.getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = this.getPageCache().get("memberskey");
            if (!StringUtils.isNotEmpty(memberskey)) {
                return;
            }

            String reportProcessId = this.getPageCache().get("current_report_id");
            if (!StringUtils.isNotEmpty(reportProcessId)) {
                return;
            }

            Long modelId = this.getModelId();
            QFilter filter = new QFilter("modelid", "=", modelId);
            filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
            filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
            // Only the single most recently modified cell attachment row of this model and report
            // is fetched (modifytime desc, limit 1), so the member-key filter below can match at
            // most that one row.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                List<DynamicObject> list = (List)dynamicObjects.stream().filter((e) -> {
                    return e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey);
                }).collect(Collectors.toList());
                Iterator iterator = list.stream().iterator();

                while(iterator.hasNext()) {
                    DynamicObject next = (DynamicObject)iterator.next();
                    String remark = next.getString("remark");
                    int attachmentcount = next.getInt("attachmentcount");
                    String memberskey1 = next.getString("memberskey");
                    // The tag is cleared only when that row has neither a remark nor attachments.
                    // Example: the user removed the last file and the remark of cell K, so the
                    // newest row is K's with remark empty and count 0, and K's tag is cleared.
                    if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                        this.getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                    }
                }
            }
        }

    }

    /**
     * Asks for confirmation only when the report plugin allows deleting attachments for the
     * current report; the answer arrives in confirmCallBack as callback_delete_attachement through
     * the owning plugin.
     */
    public void deleteAttachment() {
        String reportProcessId = this.getPageCache().get("current_report_id");
        Boolean canDel = this.getReportProcessPlugin().canDelAttachement(IDUtils.toLong(reportProcessId));
        if (canDel) {
            this.showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认", "BgTaskExecutePlugin_68", "epm-eb-formplugin", new Object[0]), "callback_delete_attachement");
        }

    }

    /**
     * Prepares F7 lookups before they open. For page dimensions of a template with a business
     * model it builds a member F7 parameter limited to the template's allowed members and opens it
     * through NewF7Utils. For the model field in task mode it restricts the list to models of the
     * user's tasks. The cell F7 gets the cellF7 callback, and the report plugin always gets the
     * event last.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper;
        // Member F7 handling needs the report plugin and the dimension lookup that EbMembPerm
        // provides; without either the event goes to the later branches and the report plugin
        // only.
        if (this.getReportProcessPlugin() != null && this.formPlugin instanceof EbMembPerm) {
            String dimNumber = ((EbMembPerm)this.formPlugin).getCurrentDimNumber(key);
            // The dimension view id is taken from the spread manager, the same map that later sets
            // the F7 view, and is also used when merging relation members.
            Long viewId = this.getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
            BgTemplate templateBaseInfo = this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
            Long bizModel = templateBaseInfo.getBizModel();
            Map<String, Long> dimensionViews = this.getReportProcessPlugin().getSpreadManager().getDimemsionViews();
            // Only templates whose dataset has a business model get the member F7; otherwise the
            // platform's own F7 opens unchanged.
            if (bizModel != null) {
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(bizModel);
                f7Param.setViewId(dimensionViews.get(dimNumber));
                f7Param.setDatasetId(templateBaseInfo.getDatasetID());
                modelCacheHelper = this.getReportProcessPlugin().getModelCacheHelper();
                String curOrgNum;
                Dimension _dim;
                Member _dimMember;
                // For Entity the range is the current entity and all its descendants
                // (RangeEnum.ALL). When no current entity number is set, or the number is not in
                // the dimension, no range is added.
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    curOrgNum = this.getReportProcessPlugin().getCurrentEntityNumber();
                    if (StringUtils.isNotEmpty(curOrgNum)) {
                        _dim = modelCacheHelper.getDimension(dimNumber);
                        _dimMember = _dim.getMember(curOrgNum);
                        if (_dimMember != null) {
                            if (_dimMember.getId() != null) {
                                f7Param.addSelectRange(_dimMember.getId(), RangeEnum.ALL.getIndex());
                            } else {
                                f7Param.addSelectRange(_dimMember.getNumber(), RangeEnum.ALL.getIndex(), modelCacheHelper);
                            }
                        }
                    }
                } else {
                    // For other dimensions the range is every member configured on the first page
                    // dimension entry whose dimension matches, each with its own scope.
                    List<IPageDimensionEntry> pageDims = this.getReportProcessPlugin().getTemplateModel().getPagemembentry();
                    if (pageDims != null) {
                        IPageDimensionEntry pageDim = null;
                        Iterator iterator = pageDims.iterator();

                        while(iterator.hasNext()) {
                            IPageDimensionEntry entry = (IPageDimensionEntry)iterator.next();
                            if (dimNumber.equals(entry.getDimension().getNumber())) {
                                pageDim = entry;
                                break;
                            }
                        }

                        if (pageDim != null) {
                            iterator = pageDim.getMembers().iterator();

                            while(iterator.hasNext()) {
                                IDimensionMember _member = (IDimensionMember)iterator.next();
                                // Variable members are resolved to real member numbers using the
                                // variable values of this process type, model, process id and the
                                // template's variable base before being added by number.
                                if (TemplateVarUtil.checkIsVar(_member, dimNumber)) {
                                    Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(this.getReportProcessPlugin().getSpreadManager().getProcessType(), modelId, this.getReportProcessPlugin().getSpreadManager().getProcessId(), templateBaseInfo.getVarBase());
                                    String memNumber = ReportVarUtil.getRealDimByVar(modelId, _member.getNumber(), dimNumber, varValus);
                                    f7Param.addSelectRange(memNumber, _member.getScope(), modelCacheHelper);
                                } else if (_member.getId() != null) {
                                    f7Param.addSelectRange(_member.getId(), _member.getScope());
                                } else {
                                    f7Param.addSelectRange(_member.getNumber(), _member.getScope(), modelCacheHelper);
                                }
                            }
                        }
                    }
                }

                Map<String, String> dimMap = this.getReportProcessPlugin().getDimMapping();
                // getDimMapping maps the F7 control key to the dimension number. When that
                // dimension needs relation filtering, the related member numbers, merged with
                // their non-leaf ancestors in this view, become a number-in filter.
                if (dimMap.containsKey(key) && this.getReportProcessPlugin().checkPageDimNeedRelationFilter(dimMap.get(key))) {
                    List<String> relationMembers = this.getReportProcessPlugin().getPageDimRelationMems(dimMap.get(key));
                    modelCacheHelper = this.getReportProcessPlugin().getModelCacheHelper();
                    relationMembers = DimensionRelationUtils.mergeNotLeafMember(modelCacheHelper, viewId, dimNumber, relationMembers, true);
                    f7Param.addCustomFilter(new QFilter("number", "in", relationMembers));
                }

                // The audit trail F7 shows decomposed members, which the member F7 otherwise
                // hides.
                if ("ebf7_audittrail".equals(key)) {
                    f7Param.setHideDecompose(false);
                }
                NewF7Utils.openF7(e, f7Param);
            }
        }

        // The model picker in task mode adds an id-in filter of the user's task models to the
        // control's own filter list; the noNeedDefaultQFilter flag is set only when the show
        // parameter already has a custom parameter map.
        if (key.equals(this.getModelSign()) && this.isFromTask()) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getView().getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }

            qFilterList.add(new QFilter("id", "in", this.getModelIdsByTasks()));
            if (showParameter.getCustomParams() != null) {
                showParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
            }

            showParameter.setListFilterParameter(new ListFilterParameter((List)qFilterList, (Map)null));
        } else if ("spreadf7".equals(key)) {
            // Cell F7 results return to the owning plugin under action id cellF7.
            e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this.formPlugin, "cellF7"));
        }

        if (this.getReportProcessPlugin() != null) {
            this.getReportProcessPlugin().beforeF7Select(e);
        }

    }

    private String getModelSign() {
        return "model";
    }

    /**
     * Collects the distinct non-null model ids of the task processes visible to the current user,
     * filtered as in filterCurrentUser; an empty set is returned when there are none.
     */
    public Set<Long> getModelIdsByTasks() {
        kd.epm.eb.common.utils.QFBuilder qb = new kd.epm.eb.common.utils.QFBuilder();
        this.filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_taskprocess", "task.tasklist.model as model", qb.toArray(), (String)null);
        Throwable e = null;

        try {
            if (dataSet != null) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long modelId = row.getLong("model");
                    if (IDUtils.isNotNull(modelId)) {
                        modelIds.add(modelId);
                    }
                }
            }
        } catch (Throwable e1) {
            // The DataSet is always closed; if the loop failed, a failure while closing is
            // attached as a suppressed exception so the original error is the one that propagates.
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return modelIds;
    }

    /**
     * Adds the user condition for task queries: supervisors match on the entry's supervisor field,
     * approve bill views get no user condition, and all other views match the executors list. A
     * null builder is ignored.
     */
    public void filterCurrentUser(kd.epm.eb.common.utils.QFBuilder qb) {
        if (qb == null) {
            return;
        }

        if (this.isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", Long.valueOf(this.getUserId()));
        } else if (!this.isApproveBill()) {
            qb.add("executors.fbasedataid_id", "=", Long.valueOf(this.getUserId()));
        }

    }

    private long getUserId() {
        // Throws NumberFormatException if the request user id is not numeric.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * True when the approveBill custom parameter is set; as a side effect isApproveBill = "1" is
     * written into the page cache, and it is never cleared here.
     */
    public boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            this.getPageCache().put("isApproveBill", "1");
        }

        return flag;
    }

    /**
     * Prefers the stored status of the approve bill and falls back to the billstatus custom
     * parameter when no bill row exists.
     */
    public String getBillStatus() {
        Long approveBillId = this.getApproveBillId();
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[]{new QFilter("id", "=", approveBillId)});
        return approveBill == null ? (String)this.getView().getFormShowParameter().getCustomParam("billstatus") : approveBill.getString("billstatus");
    }

    /**
     * Removes one process id from the JSON list cached under clickAuditIds and writes the list
     * back; empty ids, a missing list and unknown ids leave the cache untouched.
     */
    public void removeAuditId(String processId) {
        if (!StringUtils.isEmpty(processId)) {
            if (this.getPageCache().get("clickAuditIds") != null) {
                List<String> clickAuditIds = this.getCacheAuditList();
                if (clickAuditIds != null && clickAuditIds.contains(processId)) {
                    clickAuditIds.remove(processId);
                    this.getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
                }

            }
        }
    }

    /**
     * Adds a process id to the clickAuditIds JSON list without duplicates. Example: cache ["11"],
     * add "12" gives ["11","12"]; adding "12" again leaves the same list but still rewrites it.
     */
    public void cacheAuditList(String processId) {
        if (!StringUtils.isEmpty(processId)) {
            List<String> clickAuditIds = null;
            if (this.getPageCache().get("clickAuditIds") != null) {
                clickAuditIds = this.getCacheAuditList();
                if (clickAuditIds != null && !clickAuditIds.contains(processId)) {
                    clickAuditIds.add(processId);
                }
            } else {
                clickAuditIds = new ArrayList(16);
                clickAuditIds.add(processId);
            }

            this.getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
        }
    }

    /**
     * Returns null rather than an empty list when nothing has been cached, which removeAuditId and
     * cacheAuditList both check for.
     */
    public List<String> getCacheAuditList() {
        if (this.getPageCache().get("clickAuditIds") == null) {
            return null;
        } else {
            List<String> clickAuditIds = SerializationUtils.fromJsonString(this.getPageCache().get("clickAuditIds"), List.class);
            return clickAuditIds;
        }
    }

    private boolean isSupervisorView() {
        // Supervisor mode is selected only by the role custom parameter being exactly
        // "supervisor".
        return "supervisor".equals(this.getView().getFormShowParameter().getCustomParam("role"));
    }

    private void showConfirm(String msg, String callBackId) {
        // The Yes/No answer returns to the owning plugin with the given callback id, which it is
        // expected to pass on to confirmCallBack.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this.formPlugin));
    }

    /**
     * Requires the report plugin to exist, because the process type is read from it.
     */
    private boolean isFromTask() {
        return ProcessTypeEnum.TASK.getNumber().equals(this.getReportProcessPlugin().getProcessType());
    }

    public void setAppId() {
        if (this.isApproveBill()) {
            // Approve bill views are tagged with the BGM application id on the form's show
            // parameter.
            this.formPlugin.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BGM.getAppnum());
        }

    }

    /**
     * Opens one report process in the current tab. Steps: load the template row and build its
     * BgTemplate and template model; find the process quote (from the process, or the first
     * non-empty set from the quote service); cache the process context in the page cache; check
     * partitions; store a report or task descriptor; work out default page members; then
     * initialize and configure the report plugin and its filters. Returns silently for a null
     * process or a missing template; a process without any quote raises a KDBizException.
     */
    public void loadReport(ReportProcess reportProcess) {
        if (reportProcess == null) {
            return;
        }

        // Base-data fields are read back with an _id suffix (model_id, templateCatalog_id,
        // dataset_id, dataset.businessmodel_id) to get their ids.
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly,isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, (new QFilter("id", "=", IDUtils.toLong(reportProcess.getTemplateId()))).toArray());
        if (dyna == null) {
            return;
        }

        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        // The flags are stored in BgTemplate as "1" and "0" strings, not booleans.
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // dimrelationinfo2 is a multi-select base-data collection; fbasedataid_id is the id of
        // each selected dimension relation.
        List<Long> dimRelations = (List)dimrelationinfos.stream().map((e) -> {
            return e.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // A template without stored layout data gets a default model built from its template type;
        // note the raw, possibly empty, data string is what gets cached under TemplateModel below.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        templateModel.setTemplateBaseInfo(templateBaseInfo);
        String processType = null;
        Long processId = null;
        Long orgViewId = null;
        ReportProcessQuote processQuote = reportProcess.getProcessQuote();
        if (processQuote == null) {
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcess.getId(), templateBaseInfo.getModelID());
            // Which quote wins when several process types have one depends on the map's iteration
            // order; the chosen quote is stored back on the process so it travels with the object.
            if (quotes != null && quotes.size() > 0) {
                Iterator iterator = quotes.entrySet().iterator();

                //取第一个非空引用集合中的引用
                findQuote:
                while(true) {
                    Set setOfQuote;
                    do {
                        if (!iterator.hasNext()) {
                            break findQuote;
                        }

                        Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> entry = (Map.Entry)iterator.next();
                        setOfQuote = (Set)entry.getValue();
                    } while(setOfQuote == null || setOfQuote.size() <= 0);

                    processQuote = (ReportProcessQuote)setOfQuote.iterator().next();
                    reportProcess.setProcessQuote(processQuote);
                    break;
                }
            }
        }

        if (processQuote != null) {
            // From the quote: sourceId2 becomes the task process id given to the report plugin,
            // and sourceId3 becomes the entity view id used for entity F7s and filters.
            processType = processQuote.getProcessTypeEnum().getNumber();
            processId = processQuote.getSourceId2();
            orgViewId = processQuote.getSourceId3();
            Long modelId = this.getModelId();
            // These keys are what the rest of this class reads back, for example current_report_id
            // for menus and attachments, current_rpt and the CURRENT_* ids for
            // getReportProcessStatus, and KEY_MODEL_ID for the getModelId fallback.
            Map<String, String> cacheMap = new HashMap(16);
            cacheMap.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
            cacheMap.put("TemplateModel", data);
            cacheMap.put("current_rpt_type", templateBaseInfo.getTemplatetype() + "");
            cacheMap.put("varbaseforeb", dyna.getString("varbaseforeb"));
            cacheMap.put("current_org", String.valueOf(reportProcess.getEntityId()));
            cacheMap.put("CURRENT_ORG_VIEW", String.valueOf(orgViewId));
            cacheMap.put("CURRENT_ORG_NUMBER", reportProcess.getEntityNumber());
            cacheMap.put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
            cacheMap.put("CURRENT_VERSION", String.valueOf(reportProcess.getVersionId()));
            cacheMap.put("CURRENT_DATATYPE", String.valueOf(reportProcess.getDataTypeId()));
            cacheMap.put("CURRENT_PERIOD", String.valueOf(reportProcess.getPeriodId()));
            cacheMap.put("current_rpt_type", String.valueOf(templateBaseInfo.getTemplatetype()));
            cacheMap.put("current_report_id", String.valueOf(reportProcess.getId()));
            cacheMap.put("current_processid", String.valueOf(processId));
            cacheMap.put("KEY_MODEL_ID", String.valueOf(modelId));
            cacheMap.put("currentApproveBillId", String.valueOf(reportProcess.getApproveBillId()));
            this.getPageCache().put(cacheMap);
            // Template type 1 needs a partition setting with at least one row and one column
            // partition, otherwise opening fails; this check comes after the page cache has
            // already been updated.
            if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getColPartition().size() == 0 || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
                throw new KDBizException(ResManager.loadKDString("模板未设置行分区或者列分区，不可打开报表。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
            }

            // Report-sourced processes store a descriptor with the report scheme (quote source
            // id), period, version and data type and report matching enabled; task-sourced ones
            // store only model, business model, process and title with matching disabled. Other
            // process types store nothing.
            if (ProcessTypeEnum.REPORT == processQuote.getProcessTypeEnum()) {
                ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
                reportOrTaskPojo.setModelIdLong(this.getModelId());
                reportOrTaskPojo.setBusinessModelIdLong(busModelId);
                reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
                reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
                reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
                reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
                reportOrTaskPojo.setRptSchemaIdLong(processQuote.getSourceId());
                reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
                reportOrTaskPojo.setVersionIdLong(reportProcess.getVersionId());
                reportOrTaskPojo.setDataTypeIdLong(reportProcess.getDataTypeId());
                reportOrTaskPojo.setEnableMatchReportBoolean(true);
                CacheUtils.put(this.getPageCache(), reportOrTaskPojo);
            } else if (ProcessTypeEnum.TASK == processQuote.getProcessTypeEnum()) {
                ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
                reportOrTaskPojo.setModelIdLong(this.getModelId());
                reportOrTaskPojo.setBusinessModelIdLong(busModelId);
                reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
                reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
                reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
                reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
                reportOrTaskPojo.setEnableMatchReportBoolean(false);
                CacheUtils.put(this.getPageCache(), reportOrTaskPojo);
            }

            Map<String, Long> defaultDimMember = null;
            // Default page members come, in order of precedence, from the defalutValue custom
            // parameter (a JSON map of dimension number to member id), else from the user's cached
            // F7 choices; a cached Entity choice then overrides the entity.
            String defDimMemberStr = (String)this.getView().getFormShowParameter().getCustomParam("defalutValue");
            if (StringUtils.isNotEmpty(defDimMemberStr)) {
                defaultDimMember = SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            }

            if (defaultDimMember == null) {
                defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true);
            }

            String orgId = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotEmpty(orgId)) {
                defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), Long.valueOf(orgId));
            }

            // Data type, version and budget period fall back to the report process's own values
            // only when still missing. Example: defalutValue {"Version": 5} keeps version 5 and
            // takes data type and period from the process.
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());
            }

            // When opened from a relation graph, the passed dimension-to-member-number map
            // overrides the defaults, but only for dimensions that are page dimensions of this
            // template and only for members the model cache knows.
            String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
            if (StringUtils.isNotEmpty(idstr)) {
                Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
                if (pointMap != null) {
                    List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                    Set<String> pageDimember = (Set)pagemembentry.stream().map((x) -> {
                        return x.getDimension().getNumber();
                    }).collect(Collectors.toSet());
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                    Map<String, String> memberMap = SerializationUtils.fromJsonString((String)pointMap, Map.class);
                    Iterator iterator = memberMap.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry)iterator.next();
                        if (pageDimember.contains(entry.getKey())) {
                            Member member = orCreate.getMember(entry.getKey(), entry.getValue());
                            if (member != null) {
                                defaultDimMember.put(entry.getKey(), member.getId());
                            }
                        }
                    }
                }
            }

            // Extra F7 filters are built only for page dimensions: Entity uses the owning plugin's
            // entity filter and Account is limited to the template's dataset.
            Set<String> pageDims = (Set)templateModel.getPagemembentry().stream().map((e) -> {
                return e.getDimension().getNumber();
            }).collect(Collectors.toSet());
            Map<String, QFilter> extraFilters = new HashMap(16);
            if (pageDims.contains(SysDimensionEnum.Entity.getNumber())) {
                extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.formPlugin.setEntityFilter());
            }

            if (pageDims.contains(SysDimensionEnum.Account.getNumber())) {
                extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
            }

            // Order matters: initReportPlugin creates the report plugin for this template type
            // before any setter is called on it; the default filter is computed after that setup,
            // and afterCreateNewData runs before the filter map is applied.
            this.formPlugin.initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
            this.getReportProcessPlugin().setProcessType(processType);
            this.getReportProcessPlugin().setProcessId(reportProcess.getId());
            this.getReportProcessPlugin().setTaskProcessId(processId);
            this.getReportProcessPlugin().setExtraQfilter(extraFilters);
            this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
            this.getReportProcessPlugin().setCurrentEntityViewId(String.valueOf(orgViewId));
            this.getReportProcessPlugin().setCurrentEntityNumber(reportProcess.getEntityNumber());
            this.getReportProcessPlugin().setTemplateModel(null);
            String filterMemberStr = this.getPageCache().get(reportProcess.getId() + "filterMemberCache");
            Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, this.formPlugin.getReportProcessPlugin().getModelCacheHelper(), reportProcess.getEntityNumber(), this.formPlugin.getReportProcessPlugin().getTemplateModel(), this.getPageCache(), reportProcess.getId(), orgViewId);
            // The defaults are cached per process under defaultMember<processId>, where
            // openFloatPageDimForm and filterClick read them back.
            this.getPageCache().put("defaultMember" + reportProcess.getId(), ObjectSerialUtil.toByteSerialized(defaultDimMember));
            this.getReportProcessPlugin().afterCreateNewData(null);
            this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到报表实例来源，不可打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Drops the cached last-selected entity of each process about to be reopened, so
     * getReportProcessStatus uses the process's own status instead of a previously picked entity.
     */
    private void cleanVirtualReportProcess(Set<Long> processIds) {
        if (CollectionUtils.isNotEmpty(processIds)) {
            Iterator iterator = processIds.iterator();

            while(iterator.hasNext()) {
                Long processId = (Long)iterator.next();
                this.getPageCache().remove(processId.toString() + "lastselect_" + SysDimensionEnum.Entity.getNumber());
            }

        }
    }

    /**
     * Opens several report processes as tabs. Processes whose entity the user cannot read are
     * skipped (except in approve bill views, which skip the check). A process tied to centralized
     * bills gets one tab per bill, keyed processId!billId; for example process 100 with bills 7
     * and 8 yields tabs 100!7 and 100!8. After the tabs are added the left panel state, tab
     * metadata and status tabs are refreshed.
     */
    public void batchOpenReports(Set<Long> processIds) {
        this.cleanVirtualReportProcess(processIds);
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessDynamicList(new QFilter("id", "in", processIds));
        if (reportProcessList != null && reportProcessList.size() > 0) {
            boolean isApproveBill = this.isApproveBill();
            Set<Long> noPermMap = isApproveBill ? new HashSet(16) : this.checkNoOrgPerm(reportProcessList);
            Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.getView());
            Map<Long, String> centralBillEntityMap = new HashMap(16);
            if (processBillMap.size() != 0) {
                Set<Long> centralBills = new HashSet<>(16);
                processBillMap.values().forEach(centralBills::addAll);
                centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, this.getModelId()));
            }

            List<TabInfo> tabInfos = new ArrayList(reportProcessList.size());
            String readOnlyReport = ResManager.loadKDString("报表分析:", "RptPluginCommonLogic_1", "epm-eb-formplugin", new Object[0]);
            Iterator processIterator = reportProcessList.iterator();

            // The outer loop runs once: after the inner loop has consumed all processes, the code
            // below always returns.
            while(true) {
                while(processIterator.hasNext()) {
                    ReportProcess reportProcess = (ReportProcess)processIterator.next();
                    Long processId = reportProcess.getId();
                    if (!noPermMap.contains(processId)) {
                        List<Long> centralBills = (List)processBillMap.get(String.valueOf(processId));
                        String tabName;
                        TabInfo tabInfo;
                        if (centralBills == null) {
                            // Read-only processes get the localized report-analysis prefix in
                            // front of "entityName templateName".
                            tabName = reportProcess.isReadOnly() ? readOnlyReport + reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName() : reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName();
                            tabInfo = new TabInfo(String.valueOf(processId), tabName);
                            tabInfo.putUserObject("reportProcess", reportProcess);
                            tabInfos.add(tabInfo);
                        } else {
                            Iterator billIterator = centralBills.iterator();

                            while(billIterator.hasNext()) {
                                Long centralBill = (Long)billIterator.next();
                                String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                                tabName = reportProcess.isReadOnly() ? readOnlyReport + reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName() : reportProcess.getEntityName() + ' ' + reportProcess.getTemplateName();
                                if (StringUtils.isNotEmpty(entityName)) {
                                    // The centralized bill's entity name, when known, is appended
                                    // in brackets, e.g. "East Budget 【North】".
                                    tabName = String.format("%s 【%s】", tabName, entityName);
                                }

                                String tabKey = String.valueOf(processId);
                                tabKey = tabKey + "!" + centralBill;
                                tabInfo = new TabInfo(tabKey, tabName);
                                tabInfo.putUserObject("reportProcess", reportProcess);
                                tabInfo.putUserObject(CentralOptimization.CENTRAL_BILL, centralBill);
                                tabInfo.putUserObject("centralEntity", entityName);
                                tabInfos.add(tabInfo);
                            }
                        }
                    }
                }

                // The left panel switch receives true when no tab was produced, for instance when
                // every process lacked permission.
                this.formPlugin.switchShowLeftPanel(tabInfos.size() == 0);
                this.handleTabs(tabInfos);
                this.statusTabReLoad(this.getTabManager());
                if (!isApproveBill && !noPermMap.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("部分报表无组织权限，不能打开报表。", "ReportPreparationListPlugin_9", "epm-eb-formplugin", new Object[0]));
                }

                return;
            }
        }

    }

    /**
     * Returns the ids of the processes whose entity is among the entities the user may not read
     * for the business model of the process's template. Templates are loaded in one query and
     * grouped per business model first.
     */
    private Set<Long> checkNoOrgPerm(List<ReportProcess> reportProcessList) {
        Set<Long> result = new HashSet(16);
        Set<Long> tempIds = new HashSet(16);
        reportProcessList.forEach((e) -> {
            tempIds.add(e.getTemplateId());
        });
        String selectFields = "id,dataset.businessmodel_id";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", selectFields, (new QFilter("id", "in", tempIds)).toArray());
        Map<Long, Long> tempBusMap = new HashMap(16);
        dynamicObjectCollection.forEach((e) -> {
            Long previous = tempBusMap.put(e.getLong("id"), e.getLong("dataset.businessmodel_id"));
        });
        Map<Long, Set<Long>> map = this.checkNoOrgPerm(tempBusMap);
        Iterator iterator = reportProcessList.iterator();

        while(iterator.hasNext()) {
            ReportProcess reportProcess = (ReportProcess)iterator.next();
            Set set = (Set)map.get(reportProcess.getTemplateId());
            if (set.contains(reportProcess.getEntityId())) {
                result.add(reportProcess.getId());
            }
        }

        return result;
    }

    /**
     * Runs one permission lookup per template, even when several templates share the same business
     * model.
     */
    private Map<Long, Set<Long>> checkNoOrgPerm(Map<Long, Long> tempBusMap) {
        Map<Long, Set<Long>> result = new HashMap(16);
        tempBusMap.forEach((k, v) -> {
            // The set holds the entities without read permission (needHasPerm false). A null result
            // means no restriction and becomes an empty set, so no process on that template is refused.
            Set<Long> set = DimMembPermHelper.getReadPermMembIds("Entity", this.getModelId(), v, false);
            if (set == null) {
                set = new HashSet(16);
            }

            result.put(k, set);
        });
        return result;
    }

    /**
     * Merges new tabs into the TabManager, skipping keys already open, then rebuilds the reporttab
     * metadata from every tab the manager holds so earlier tabs survive. Each tab page is made
     * closable, the last tab of the input becomes the selected one, and the manager is cached
     * before the client tab control is updated.
     */
    private void handleTabs(List<TabInfo> tabInfos) {
        if (tabInfos != null && !tabInfos.isEmpty()) {
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            TabManager tabManager = this.getTabManager();
            tabManager.getSelectedTabInfo();
            String tabKey = null;
            Iterator iterator = tabInfos.iterator();

            while(iterator.hasNext()) {
                TabInfo t = (TabInfo)iterator.next();
                tabKey = t.getTabKey();
                TabInfo tabInfo = tabManager.searchTab(tabKey);
                if (tabInfo == null) {
                    tabManager.addTabInfo(t);
                }
            }

            List<String> keys = new ArrayList(16);
            Iterator<TabInfo> it = tabManager.iterator();

            while(it.hasNext()) {
                TabInfo tab = it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                keys.add(page.getKey());
                tabap.getItems().add(page);
            }

            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap(1);
            // The busy tip is supplied only for zh_CN.
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            this.getView().updateControlMetadata("reporttab", features);
            Map<String, Object> closeMap = new HashMap(1);
            closeMap.put("closable", true);
            keys.forEach((key) -> {
                this.getView().updateControlMetadata(key, closeMap);
            });
            // tabKey holds the key of the last input tab after the loop, so the last opened report
            // is the one selected.
            tabManager.setSelectTabInfo(tabKey);
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(tabManager));
            Tab reporttab = (Tab)this.getView().getControl("reporttab");
            log.info("handleTabs start：{}", reporttab);
            if (reporttab != null) {
                log.info("handleTabs tabKey:{} activeTab:{}", tabKey, this.getCachedLastActiveTab());
                // selectTab is issued only when the new tab is also the cached last active tab;
                // activeTab is always issued.
                if (StringUtil.equals(tabKey, this.getCachedLastActiveTab())) {
                    reporttab.selectTab(tabKey);
                }

                reporttab.activeTab(tabKey);
            }

        }
    }

    public void cacheLastActiveTab(String tabKey) {
        this.getPageCache().put("LastActiveTab", tabKey);
    }

    public String getCachedLastActiveTab() {
        return this.getPageCache().get("LastActiveTab");
    }

    /**
     * Per-instance copy of the tab manager; getTabManager fills it from the page cache, and every
     * change must be written back with cacheTabManager to reach the next request.
     */
    private TabManager tabManager = null;

    /**
     * Memoized lookup: the field, then the serialized copy under TASKTAB_MANAGER_CACHEKEY, then a
     * new empty manager.
     */
    public TabManager getTabManager() {
        if (this.tabManager != null) {
            return this.tabManager;
        } else {
            String cachedTabManager = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(cachedTabManager)) {
                this.tabManager = (TabManager)ObjectSerialUtil.deSerializedBytes(cachedTabManager);
            }

            if (this.tabManager == null) {
                this.tabManager = new TabManager();
            }

            return this.tabManager;
        }
    }

    public void cacheTabManager() {
        this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(this.tabManager));
    }

    /**
     * Clears the field and then overwrites the cached copy with the serialized form of that null
     * field.
     */
    public void clearTabManager() {
        this.tabManager = null;
        this.cacheTabManager();
    }

    /**
     * Closes the given report tabs: releases them and their filter caches, rebuilds the reporttab
     * metadata from the remaining tabs and picks a new selection when the current report's tab is
     * among those closed. If no tab remains, centralized views either close the page or return to
     * the central list, and other views fall back to the report tree panel. Finally the selection
     * set, the client tabs, the floating page-dimension form and the status tabs are cleaned up.
     */
    public void closeTabs(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            this.tabManager = this.getTabManager();
            keys.forEach((k) -> {
                this.tabManager.releaseTabByKey(k);
                this.getPageCache().remove(k + "filterMemberCache");
            });
            Iterator<TabInfo> it = tabManager.iterator();

            while(it.hasNext()) {
                TabInfo tab = it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                tabap.getItems().add(page);
            }

            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            this.getView().updateControlMetadata("reporttab", features);
            String currentTabKey = this.getPageCache().get("current_report_id");
            String activeTabKey = null;
            // current_report_id is compared to the closed keys; when the current report's tab
            // closes, the first remaining tab becomes selected and active.
            if (keys.contains(currentTabKey)) {
                TabInfo firstTabInfo = this.tabManager.getFirstTabInfo();
                if (firstTabInfo != null) {
                    this.tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                    activeTabKey = firstTabInfo.getTabKey();
                }
            }

            this.cacheTabManager();
            if (this.tabManager.getTabCount() > 0) {
                this.tabManager.iterator().forEachRemaining((tabInfo) -> {
                    Map<String, Object> closeMap = new HashMap(1);
                    closeMap.put("closable", true);
                    this.getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
                });
                Tab reporttab = (Tab)this.getView().getControl("reporttab");
                if (reporttab != null && activeTabKey != null) {
                    reporttab.activeTab(activeTabKey);
                }
            } else {
                // With no tabs left, a page opened from the central list closes when it was opened
                // for all reports and otherwise tells the parent to show the central list without
                // the audit check.
                if (CentralOptimization.getInstance().isFromCentralList(this.getView())) {
                    if (CentralOptimization.getInstance().isCentralOpenAll(this.getView())) {
                        this.getView().close();
                        return;
                    }

                    this.invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
                }

                // A synthetic click on treepanelswitchrpt is passed to the owning plugin so the
                // same code that handles the real button switches back to the report tree.
                BeforeClickEvent evt = new BeforeClickEvent(this.getView().getControl("treepanelswitchrpt"));
                this.clearSelects(keys);
                this.formPlugin.click(evt);
            }

            this.clearSelects(keys);
            // The client closes the tabs itself through the closeTab command with the whole key
            // set.
            this.getView().executeClientCommand("closeTab", new Object[]{keys});
            this.closeFloatPageDimForm();
            if (this.isOpenStatusTab() && CollectionUtils.isNotEmpty(keys)) {
                Iterator keyIterator = keys.iterator();

                while(keyIterator.hasNext()) {
                    String key = (String)keyIterator.next();
                    this.getPageCache().remove(key + "filterMemberCache");
                }

                this.closeStatusTabs(this.getStatusTabControlKey(), keys, activeTabKey);
            }

        }
    }

    /**
     * Single-key form of closeTabs.
     */
    public void closeTab(String key) {
        this.closeTabs(Collections.singleton(key));
    }

    /**
     * Sets the toolbar for the approve bill state: EMPTY and REJECT enable editing and show
     * commit, SUBMIT disables editing and shows cancel commit, COMPLETED shows the approved marker
     * with editing disabled. The recalculation button is touched only when btnReCalcVisible is
     * true for the model; any other value throws.
     */
    public void workFlowStatusChangedRpt_new(ApproveBillExistInfo existApproveBill) {
        boolean btn_recalcVisable = CommonUtils.btnReCalcVisible(this.getModelId());
        switch (existApproveBill) {
            case EMPTY:
                this.getView().setEnable(Boolean.TRUE, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                this.getView().setVisible(true, new String[]{"commit", "btn_export_template", "currency_convert"});
                this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                if (btn_recalcVisable) {
                    this.getView().setVisible(true, new String[]{"btn_recalc"});
                }
                break;
            case SUBMIT:
                this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data"});
                this.getView().setVisible(true, new String[]{"cancelcommit"});
                this.getView().setVisible(false, new String[]{"commit", "approved", "btn_export_template", "currency_convert", ""});
                if (btn_recalcVisable) {
                    this.getView().setVisible(false, new String[]{"btn_recalc"});
                }
                break;
            case COMPLETED:
                this.getView().setVisible(true, new String[]{"approved"});
                this.getView().setVisible(false, new String[]{"commit", "cancelcommit", "btn_export_template", "currency_convert"});
                this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "approved"});
                if (btn_recalcVisable) {
                    this.getView().setVisible(false, new String[]{"btn_recalc"});
                }
                break;
            case REJECT:
                this.getView().setEnable(Boolean.TRUE, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                this.getView().setVisible(true, new String[]{"btn_export_template", "currency_convert", "commit"});
                if (btn_recalcVisable) {
                    this.getView().setVisible(true, new String[]{"btn_recalc"});
                }
                break;
            default:
                throw new KDBizException("Invalid approve bill status.");
        }
    }

    /**
     * Integer form of the toolbar update with four accepted values; value 3 also hides commit in
     * approve bill views. Any other value throws a KDBizException.
     */
    public void workFlowStatusChangedRpt(int existApproveBill) {
        switch(existApproveBill) {
            case 0:
                this.getView().setEnable(Boolean.TRUE, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                this.getView().setVisible(true, new String[]{"commit"});
                this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                break;
            case 1:
                this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert"});
                this.getView().setVisible(true, new String[]{"cancelcommit"});
                this.getView().setVisible(false, new String[]{"commit", "approved"});
                break;
            case 2:
                this.getView().setVisible(true, new String[]{"approved"});
                this.getView().setVisible(false, new String[]{"commit", "cancelcommit"});
                this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "approved", "currency_convert"});
                break;
            case 3:
                this.getView().setEnable(Boolean.TRUE, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                if (this.isApproveBill()) {
                    this.getView().setVisible(false, new String[]{"commit"});
                } else {
                    this.getView().setVisible(true, new String[]{"commit"});
                }
                break;
            default:
                throw new KDBizException("Invalid approve bill status.");
        }

    }

    /**
     * May be null until initReportPlugin has run, which is why several methods here check it
     * before use.
     */
    private AbstractReportPlugin getReportProcessPlugin() {
        return this.formPlugin.getReportProcessPlugin();
    }

    /**
     * The page cache of the owning plugin's view, shared by every instance created for that view.
     */
    private IPageCache getPageCache() {
        return this.formPlugin.getView().getPageCache();
    }

    public IFormView getView() {
        return this.formPlugin.getView();
    }

    /**
     * Removes the closed process ids from the Base64-serialized id set cached under totalSelect
     * and writes it back. Example: {1,2,3} with keys {"2"} becomes {1,3}.
     */
    public void clearSelects(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            String totalSelectStr = this.getPageCache().get("totalSelect");
            Set<Long> processIds = new HashSet(16);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(totalSelectStr)) {
                processIds = (Set)SerializationUtils.deSerializeFromBase64(totalSelectStr);
            }

            if (processIds != null) {
                processIds.removeAll(IDUtils.toLongs(keys));
                String cache = SerializationUtils.serializeToBase64(processIds);
                this.getPageCache().put("totalSelect", cache);
            }

        }
    }

    public void clearSelect(String key) {
        this.clearSelects(Collections.singleton(key));
    }

    /**
     * Remembers the start cell of the current selection per process under
     * LAST_SELECT_CELL<processId>; A1 is not stored, so a report left at A1 is restored to its
     * default selection.
     */
    public void cacheLastSelectCell(String processId) {
        AbstractReportPlugin processPlugin = this.getReportProcessPlugin();
        SpreadSelector selector = null;
        String startPos = null;
        if (processPlugin != null && StringUtils.isNotEmpty(processId)) {
            selector = processPlugin.getSpreadSelector();
            if (selector != null) {
                startPos = selector.getStartPosition();
                if (!"A1".equals(startPos)) {
                    this.getPageCache().put("LAST_SELECT_CELL" + processId, startPos);
                }
            }
        }

    }

    /**
     * True only for the eb_reportquery_new entity, in which attachment editing and period
     * distribution are not offered.
     */
    private boolean isReportQuery() {
        String entityId = this.getView().getEntityId();
        if ("eb_reportquery_new".equals(entityId)) {
            return true;
        }
        return false;
    }

    /**
     * True when this view or its parent view is a relation graph form.
     */
    private boolean isGraphRelation() {
        String entityId = this.getView().getEntityId();
        IFormView parentView = this.getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    /**
     * Finds the status of the report shown in the current tab. Without a cached last-selected
     * entity, and when checkReportProcessStatus is false, the status comes from the stored process
     * and approve bill. Otherwise the template, view, period, version and data type are taken from
     * the page cache, with missing period, version or data type loaded from eb_reportprocess. With
     * a last-selected entity the status belongs to the process of that entity combination, else to
     * the virtual process resolved by ReportHelper; -1 means no process was found.
     */
    private int getReportProcessStatus() {
        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        Long reportLastSelectEntity = IDUtils.toLong(this.getPageCache().get(reportProcessId + "lastselect_" + SysDimensionEnum.Entity.getNumber()));
        Long approveBillId = this.getApproveBillId();
        if (IDUtils.isNull(reportLastSelectEntity) && !ReportProcessUtil.checkReportProcessStatus(reportProcessId)) {
            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        } else {
            Long templateId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
            Long viewId = IDUtils.toLong(this.getPageCache().get("CURRENT_ORG_VIEW"));
            Long periodId = IDUtils.toLong(this.getPageCache().get("CURRENT_PERIOD"));
            Long versionId = IDUtils.toLong(this.getPageCache().get("CURRENT_VERSION"));
            Long dataTypeId = IDUtils.toLong(this.getPageCache().get("CURRENT_DATATYPE"));
            if (IDUtils.isNull(periodId) || IDUtils.isNull(versionId) || IDUtils.isNull(dataTypeId)) {
                kd.epm.eb.common.utils.QFBuilder builder = new kd.epm.eb.common.utils.QFBuilder();
                builder.add("id", "=", reportProcessId);
                // Loaded from the business data cache and only when one of the three ids is
                // missing from the page cache.
                DynamicObject reportProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "version.id,datatype.id,period.id", builder.toArrays());
                if (reportProcess != null) {
                    periodId = reportProcess.getLong("period.id");
                    versionId = reportProcess.getLong("version.id");
                    dataTypeId = reportProcess.getLong("datatype.id");
                }
            }

            if (IDUtils.isNotNull(reportLastSelectEntity)) {
                ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(this.getModelId(), templateId, reportLastSelectEntity, periodId, dataTypeId, versionId);
                if (reportProcess != null && StringUtils.isNotEmpty(reportProcess.getStatus())) {
                    // A real process for the chosen entity gives its stored status string parsed
                    // as an int; otherwise a virtual process is looked up and its status comes
                    // from the approve bill query.
                    return Integer.parseInt(reportProcess.getStatus());
                } else {
                    reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(this.getModelId(), templateId, reportLastSelectEntity, null, periodId, versionId, dataTypeId, viewId);
                    if (IDUtils.isNotNull(reportProcessId)) {
                        return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId);
                    } else {
                        return -1;
                    }
                }
            } else {
                if (this.getReportProcessPlugin() != null) {
                    IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
                    RptProcessQInfo processQInfo = new RptProcessQInfo(templateId, periodId, versionId, dataTypeId, viewId);
                    reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, spreadManager, processQInfo);
                }

                // An id of 0 from the virtual lookup means no process exists for this combination.
                if (reportProcessId != 0L) {
                    int status = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
                    return status;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Reselects the cell stored by cacheLastSelectCell as a one-by-one area, taking the row from
     * the point's y and the column from its x.
     */
    public void restoreCellSelect(String processId) {
        AbstractReportPlugin processPlugin = this.getReportProcessPlugin();
        String lastSelectCell = null;
        if (processPlugin != null && processPlugin.getSpreadContainer() != null && StringUtils.isNotEmpty(processId)) {
            lastSelectCell = this.getPageCache().get("LAST_SELECT_CELL" + processId);
            if (lastSelectCell != null) {
                Point point = ExcelUtils.pos2Point(lastSelectCell);
                processPlugin.getSpreadContainer().setSelections(new CellArea(point.y, point.x, 1, 1), true);
            }
        }

    }

    /**
     * Toggles the locked page-dimension F7s listed under cache_need_lock_dimF7Keys and switches
     * the label between show and hide details. The first click, with no cached flag, makes them
     * visible; with no locked keys nothing changes.
     */
    public void showOrHideDetailLabelClick() {
        Set<String> needLockDims = this.getNeedLockDimF7Keys();
        if (!CollectionUtils.isEmpty(needLockDims)) {
            String lastVisible = this.getPageCache().get("cache_lock_dim_visible");
            boolean newVisible = !"true".equals(lastVisible);
            this.getPageCache().put("cache_lock_dim_visible", newVisible ? "true" : "false");
            Label label = (Label)this.getView().getControl("showhidedetail");
            if (label != null) {
                label.setText(newVisible ? ResManager.loadKDString("隐藏详情", "BgTaskExecutePlugin_95", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("显示详情", "BgTaskExecutePlugin_94", "epm-eb-formplugin", new Object[0]));
            }

            this.getView().setVisible(newVisible, needLockDims.toArray(new String[0]));
        }
    }

    private Set<String> getNeedLockDimF7Keys() {
        String cacheNeedLockPageDimStr = this.getPageCache().get("cache_need_lock_dimF7Keys");
        // The key set is cached Base64-serialized; an empty set is returned when the entry is
        // absent.
        return cacheNeedLockPageDimStr != null ? (Set)SerializationUtils.deSerializeFromBase64(cacheNeedLockPageDimStr) : new HashSet(0);
    }

    /**
     * Hides the page-dimension panel and opens a floating page-dimension form, passing it
     * serialized copies of the template model, dimension mapping, current page values, locked
     * keys, filter caches and spread manager. The page id is cached so closeFloatPageDimForm can
     * find the form, and callback_float_pagedim restores the panel on close.
     */
    public void openFloatPageDimForm(String pageId) {
        this.getView().setVisible(false, new String[]{"pagedimspanel"});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rptpagedim_float");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
        String defaultMemberStr = this.getPageCache().get("defaultMember" + this.getReportProcessPlugin().getProcessId());
        Map<String, Long> defaultMember = new HashMap(16);
        if (StringUtils.isNotEmpty(defaultMemberStr)) {
            defaultMember = (Map)ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
        }

        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("templateModel", SerializationUtils.serializeToBase64(reportProcessPlugin.getTemplateModel()));
        showParameter.setCustomParam("currentEntityNumber", reportProcessPlugin.getCurrentEntityNumber());
        showParameter.setCustomParam("dimF7KeyMapping", SerializationUtils.serializeToBase64(reportProcessPlugin.getDimMapping()));
        showParameter.setCustomParam("pageDimValues", SerializationUtils.serializeToBase64(this.getPageDimValues()));
        showParameter.setCustomParam("needLockDimF7Keys", SerializationUtils.serializeToBase64(this.getNeedLockDimF7Keys()));
        showParameter.setCustomParam("processId", reportProcessPlugin.getProcessId());
        showParameter.setCustomParam("processType", reportProcessPlugin.getProcessType());
        showParameter.setCustomParam("taskId", reportProcessPlugin.getTaskProcessId());
        showParameter.setCustomParam("defaultDimMember", defaultMember);
        showParameter.setCustomParam("currentEntityViewId", reportProcessPlugin.getCurrentEntityViewId());
        showParameter.setCustomParam("filterToDimCache", reportProcessPlugin.getPageCache().get("filterToDimCache"));
        showParameter.setCustomParam("filterMemberCache", reportProcessPlugin.getPageCache().get(this.getReportProcessPlugin().getProcessId() + "filterMemberCache"));
        // Template type 1 serializes the spread manager with EbSpreadManagerSerializerUtil; all
        // other types use FixSpreadManagerSerializerUtil.
        if (1 == this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getTemplatetype()) {
            showParameter.setCustomParam("spreadManager", EbSpreadManagerSerializerUtil.toJson(reportProcessPlugin.getSpreadManager()));
        } else {
            showParameter.setCustomParam("spreadManager", FixSpreadManagerSerializerUtil.toJson(reportProcessPlugin.getSpreadManager()));
        }

        this.getPageCache().put("floatPageDimPageId", pageId);
        showParameter.setPageId(pageId);
        showParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "callback_float_pagedim"));
        this.getView().showForm(showParameter);
    }

    /**
     * Maps each page dimension number to the id of the member currently selected in its F7;
     * dimensions whose F7 is empty are left out.
     */
    public Map<String, Long> getPageDimValues() {
        Map<String, String> dimMapping = this.getReportProcessPlugin().getDimMapping();
        Map<String, Long> pageDimValues = new HashMap(dimMapping.size());
        Iterator iterator = dimMapping.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject)this.getView().getModel().getValue(f7key);
            if (value != null) {
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }

        return pageDimValues;
    }

    /**
     * Handles commands from embedded pages. f7ChangeValue sets param[0] to param[1];
     * filterValueChange takes [dimension number, selected members] and updates the filter text;
     * remarkColor refreshes and then marks examine remarks. float, openList, tabSelect, closeTab
     * and closeTabs all hide the examine panel and store isExamineVisible = "false"; unknown
     * operations are ignored.
     */
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        String filterKey;
        DynamicObjectCollection returnData;
        if ("f7ChangeValue".equals(operation)) {
            this.getView().getModel().setValue((String)param.get(0), param.get(1));
        } else if ("filterValueChange".equals(operation)) {
            returnData = (DynamicObjectCollection)param.get(1);
            String showText;
            // An empty selection only clears the filter's display text; the cached filter
            // conditions are not changed in this branch.
            if (CollectionUtils.isEmpty(returnData)) {
                filterKey = this.getFilterKey((String)param.get(0));
                if (StringUtils.isNotEmpty(filterKey)) {
                    this.getView().getModel().setValue(filterKey, (Object)null);
                }
            } else {
                showText = this.buildFilterMemShowname((String)param.get(0), returnData);
                filterKey = this.getFilterKey((String)param.get(0));
                if (StringUtils.isNotEmpty(filterKey)) {
                    this.getView().getModel().setValue(filterKey, showText);
                }
            }
        } else if ("remarkColor".equals(operation)) {
            this.formPlugin.clickRefresh();
            this.formPlugin.examineRemark(param.get(0).toString());
        } else {
            String json;
            List examineReportProcessIds;
            if ("float".equals(operation)) {
                json = this.formPlugin.getView().getPageCache().get(this.formPlugin.getReportProcessPlugin().getProcessType() + this.formPlugin.getReportProcessPlugin().getProcessId());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                    examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                    this.formPlugin.showInContainerDesigner(ShowType.Floating, examineReportProcessIds);
                }

                this.formPlugin.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
                this.getPageCache().put("isExamineVisible", "false");
            } else if ("openList".equals(operation)) {
                this.showExamineResult();
                this.formPlugin.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
                this.getPageCache().put("isExamineVisible", "false");
            } else if ("tabSelect".equals(operation)) {
                this.formPlugin.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
                this.getPageCache().put("isExamineVisible", "false");
            } else if ("closeTab".equals(operation) || "closeTabs".equals(operation)) {
                this.formPlugin.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
                this.getPageCache().put("isExamineVisible", "false");
            }
        }

    }

    /**
     * Opens the examine result list modally only when check reports exist for the current process.
     * The page id is built from this page's id plus the form id, so reopening targets the same
     * page id; key is "commit" when the cached commit type is commit and examine_remark otherwise.
     */
    private void showExamineResult() {
        String reportsIds = this.formPlugin.getView().getPageCache().get(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(this.formPlugin.getReportProcessPlugin().getProcessId());
        if (!CollectionUtils.isEmpty(examineCheckReportV1List)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            if (StringUtils.isNotEmpty(reportsIds)) {
                formShowParameter.setCustomParam("reportIds", reportsIds);
            }

            String reportOrTaskPojoJsonString = CacheUtils.get(this.formPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName());
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
                formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            }

            if ("commit".equals(this.formPlugin.getView().getPageCache().get("commitType"))) {
                formShowParameter.setCustomParam("key", this.formPlugin.getView().getPageCache().get("commitType"));
            } else {
                formShowParameter.setCustomParam("key", "examine_remark");
            }

            formShowParameter.setFormId("eb_examine_check_result");
            formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setParentPageId(this.formPlugin.getView().getPageId());
            formShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "examineCheckResult"));
            formShowParameter.setPageId(this.formPlugin.getView().getPageId() + "eb_examine_check_result");
            this.formPlugin.getView().showForm(formShowParameter);
        }
    }

    /**
     * Reverse lookup in the filterToDimCache map: returns the first filter control key whose
     * dimension equals the given number, or null when the cache or a match is missing.
     */
    private String getFilterKey(String dimNumber) {
        String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
        if (StringUtils.isEmpty(filterToDimMapStr)) {
            return null;
        } else {
            Map<String, String> filterToDimMap = (Map)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String filterKey = null;
            Iterator iterator = filterToDimMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)iterator.next();
                if (dimNumber.equals(entry.getValue())) {
                    filterKey = entry.getKey();
                    break;
                }
            }

            return filterKey;
        }
    }

    /**
     * Closes the floating page-dimension form by its cached page id; sendFormAction pushes that
     * view's close action to the client.
     */
    public void closeFloatPageDimForm() {
        String cachePageDimPageId = this.getView().getPageCache().get("floatPageDimPageId");
        if (cachePageDimPageId != null) {
            IFormView pageDimFormView = this.getView().getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                pageDimFormView.close();
                this.getView().sendFormAction(pageDimFormView);
            }
        }

    }

    public boolean isOpenStatusTab() {
        // False when the form has no isOpenStatusTab control; otherwise the model's boolean value
        // decides.
        return this.getView().getControl("isOpenStatusTab") == null ? false : (Boolean)this.getView().getModel().getValue("isOpenStatusTab");
    }

    /**
     * Supplies the initial status tab layout for the status tab control, built from the current
     * TabManager, with the selected tab as focus when one is selected.
     */
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        Map<String, CustomStatusTabAp> map = new HashMap(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        TabManager tabManager = this.getTabManager();
        List<CustomStatusTab> customStatusTabs = this.getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }

        map.put(this.getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    /**
     * Builds a JSON list of {id, closable: true} entries and raises a closeTabs custom event
     * through the owning plugin, so closing from the status tab bar goes through the same handler
     * as a client event.
     */
    public void statusTabCloseClick(String cusControlKey, Set<String> tabIds) {
        if (!CollectionUtils.isEmpty(tabIds)) {
            List<Map<String, Object>> closeInfo = new ArrayList(tabIds.size());

            Map map;
            for(Iterator iterator = tabIds.iterator(); iterator.hasNext(); closeInfo.add(map)) {
                String tabId = (String)iterator.next();
                map = new HashMap(2);
                map.put("id", tabId);
                map.put("closable", true);
            }

            this.formPlugin.customEvent(new CustomEventArgs(this.getView().getControl(this.getStatusTabControlKey()), cusControlKey, "closeTabs", SerializationUtils.toJsonString(closeInfo)));
        }
    }

    /**
     * After status tabs are removed, the still-selected status tab is reported as a
     * STATUS_TAB_SELECTED event on reporttab so the report area follows it.
     */
    public void afterDelStatusTabs(String controlKey) {
        String curSelStatusTabId = this.getCurSelStatusTabId(controlKey);
        if (StringUtils.isNotEmpty(curSelStatusTabId)) {
            this.formPlugin.customEvent(new CustomEventArgs(this.getView().getControl("reporttab"), controlKey, CustomEventEnum.STATUS_TAB_SELECTED.getEventName(), this.getCurSelStatusTabId(controlKey)));
        }
    }

    /**
     * Activates the report tab matching the selected status tab, selecting it first when it is the
     * cached last active tab, and then marks it as read.
     */
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = (Tab)this.getView().getControl("reporttab");
        if (reportTab != null) {
            if (StringUtil.equals(statusTabId, this.getCachedLastActiveTab())) {
                reportTab.selectTab(statusTabId);
            }

            reportTab.activeTab(statusTabId);
            this.updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * In an in-process approve bill with status tabs initialized, clears the status text of the
     * opened tab, for example removing an unread marker; tabs unknown to the control are skipped.
     */
    public void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        if (this.isOpenStatusTab() && this.curCustomInitialized(cusControlKey) && this.isInProcessApproveBill()) {
            CustomStatusTab tabItemInfo = this.getCustomStatusTabItemInfo(cusControlKey, statusTabId);
            if (tabItemInfo == null || StringUtils.isEmpty(tabItemInfo.getTabName())) {
                return;
            }

            tabItemInfo.setTabStatusName("");
            this.updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * True only in approve bill views whose bill exists and has a status other than "A".
     */
    public boolean isInProcessApproveBill() {
        String param = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(param)) {
            Long approveBillId = this.getApproveBillId();
            DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", (new QFilter("id", "=", approveBillId)).toArray());
            if (approveBill != null) {
                return !"A".equals(approveBill.getString("billstatus"));
            }
        }

        return false;
    }

    /**
     * Same test as isInProcessApproveBill for many bills, returned as bill id to flag; the map is
     * empty outside approve bill views.
     */
    public Map<Long, Boolean> isInProcessApproveBills(Collection<Long> approveBillIds) {
        Map<Long, Boolean> approveBillStatus = new HashMap(16);
        String param = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(param)) {
            DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billstatus", (new QFilter("id", "in", approveBillIds)).toArray());
            if (approveBills.size() != 0) {
                approveBills.forEach((e) -> {
                    Boolean b = approveBillStatus.put(e.getLong("id"), !"A".equals(e.getString("billstatus")));
                });
            }
        }

        return approveBillStatus;
    }

    public Long getApproveBillId() {
        return ApproveBillHelper.getAppBillIdFromPage(this.getView());
    }

    private String getCentralOrgName() {
        return null;
    }

    /**
     * Pushes freshly computed status tabs to the control when status tabs are on and initialized.
     * When tabs exist, the manager is expected to have a selected tab, whose key is used as the
     * focus.
     */
    public void statusTabReLoad(TabManager tabManager) {
        if (this.isOpenStatusTab() && this.curCustomInitialized(this.getStatusTabControlKey())) {
            List<CustomStatusTab> customStatusTabs = this.getStatusTabsInfoByTabManager(tabManager);
            if (CollectionUtils.isNotEmpty(customStatusTabs)) {
                this.statusTabReLoad(this.getStatusTabControlKey(), customStatusTabs, tabManager.getSelectedTabInfo().getTabKey());
            }

        }
    }

    /**
     * Builds one status tab per report tab, naming it "entity template" with an optional 【central
     * entity】 suffix. The entity name source and whether statuses are shown come from the model's
     * parameter settings. It records per approve bill the distinct process ids shown and maps
     * processId!billId to each tab, then lets updateStatusTabStatus fill in status text and
     * colour.
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        // Defaults apply when no setting row or key exists: full entity names and status display
        // on.
        String reportTitleShowType = "2";
        boolean isShowReportStatus = true;
        int nodeId = ModelUtil.isBGModel(this.getModelId()) ? 16 : 11;
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // Reads the modelId field directly; the getModelId() call on the previous line has already
        // filled it.
        DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql, new Object[]{nodeId, this.modelId});
        Throwable e = null;

        try {
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> paramMap = null;
                String paramJson = row.getString("fparams");
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(paramJson)) {
                    paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                    // When several setting rows match, the values of the last row read win.
                    if (paramMap.get("reporttitle") != null) {
                        reportTitleShowType = String.valueOf(paramMap.get("reporttitle"));
                    }

                    if (paramMap.get("reporttabshowstatus") != null) {
                        isShowReportStatus = (Boolean)paramMap.get("reporttabshowstatus");
                    }
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // Read records and in-process flags are first fetched for the page's own approve bill; for
        // central lists they are fetched again below for all bills found on the tabs.
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(new Long[]{approveBillId}), UserUtils.getUserId());
        Map<Long, Boolean> inProcessApproveBill = this.isInProcessApproveBills(Sets.newHashSet(new Long[]{approveBillId}));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        Map<Long, List<Long>> billRefProcessIds = new HashMap(16);
        Set<Long> centralBills = new HashSet(16);
        Set<Long> processIds = new HashSet(16);
        if (CollectionUtils.isNotEmpty(tabs)) {
            Map<String, CustomStatusTab> reportProcessStatusTabs = new HashMap(tabs.size());
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
            List<CustomStatusTab> customStatusTabs = new ArrayList(tabs.size());
            Iterator tabIterator = tabs.iterator();

            while(true) {
                ReportProcess reportProcess;
                Long processId = null;
                List<Long> _processIds = null;
                do {
                    do {
                        if (!tabIterator.hasNext()) {
                            if (fromCentralList) {
                                readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(centralBills, UserUtils.getUserId());
                                inProcessApproveBill = this.isInProcessApproveBills(centralBills);
                            }

                            if (isShowReportStatus) {
                                this.updateStatusTabStatus(tabManager, readReportProcessIds, inProcessApproveBill, billRefProcessIds, reportProcessStatusTabs, processIds);
                            }

                            return customStatusTabs;
                        }

                        TabInfo tab = (TabInfo)tabIterator.next();
                        // In central lists each tab carries its own bill, which replaces
                        // approveBillId for that tab's bookkeeping.
                        if (fromCentralList) {
                            Long centralBill = ConvertUtils.toLong(tab.getUserObject(CentralOptimization.CENTRAL_BILL));
                            centralBills.add(centralBill);
                            approveBillId = centralBill;
                        }

                        reportProcess = (ReportProcess)tab.getUserObject("reportProcess");
                        if (reportProcess == null) {
                            continue;
                        }

                        Member member = modelCacheHelper.getMember("Entity", reportProcess.getEntityId());
                        String entityName = "";
                        if (member != null) {
                            // Setting value "1" shows the entity's simple name when it has one;
                            // any other value shows the full name.
                            entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ? member.getSimpleName() : member.getName();
                        }

                        String tabName = entityName + " " + reportProcess.getTemplateName();
                        String centralEntity = (String)tab.getUserObject("centralEntity");
                        if (StringUtils.isNotEmpty(centralEntity)) {
                            tabName = String.format("%s 【%s】", tabName, centralEntity);
                        }

                        CustomStatusTab customStatusTab = new CustomStatusTab(tab.getTabKey(), tabName, true);
                        customStatusTabs.add(customStatusTab);
                        processId = reportProcess.getId();
                        // Keyed by processId!billId, the same form updateStatusTabStatus uses to
                        // find the tab for a process and bill.
                        reportProcessStatusTabs.put(processId + "!" + approveBillId, customStatusTab);
                        processIds.add(processId);
                        _processIds = billRefProcessIds.computeIfAbsent(approveBillId, (k) -> {
                            return new ArrayList(16);
                        });
                    } while(reportProcess == null);
                } while(_processIds.contains(processId));

                _processIds.add(processId);
            }
        } else {
            return new ArrayList(0);
        }
    }

    /**
     * Sets the status label and colour of each status tab. The status comes from eb_reportprocess,
     * or from the bill for centralized bills. For bills still in process it is replaced by UNREAD
     * when the user has not read the process and its tab is not the selected one, and by null
     * otherwise. Example: bill 7 in process, process 100 unread, another tab selected -> the 100!7
     * tab shows UNREAD.
     */
    public void updateStatusTabStatus(TabManager tabManager, Map<Long, List<Long>> readReportProcessIds, Map<Long, Boolean> inProcessApproveBill, Map<Long, List<Long>> billRefProcessIds, Map<String, CustomStatusTab> reportProcessStatusTabs, Set<Long> processIds) {
        if (billRefProcessIds != null && reportProcessStatusTabs != null && inProcessApproveBill != null && readReportProcessIds != null) {
            Map<Long, String> reportProcessStatus = this.getReportProcessStatus(processIds);
            Iterator billIterator = billRefProcessIds.entrySet().iterator();

            while(billIterator.hasNext()) {
                Map.Entry<Long, List<Long>> entry = (Map.Entry)billIterator.next();
                Long approveBill = entry.getKey();
                List<Long> _processIds = (List)entry.getValue();
                Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBill, false);
                List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBill, new ArrayList(16));
                Iterator processIterator = _processIds.iterator();

                while(processIterator.hasNext()) {
                    Long processId = (Long)processIterator.next();
                    String status = reportProcessStatus.get(processId);
                    // Processes without a status row are left unchanged.
                    if (status != null) {
                        boolean isOpening;
                        boolean unRead;
                        CustomStatusTab customStatusTab;
                        if (isInProcess) {
                            customStatusTab = reportProcessStatusTabs.get(processId + "!" + approveBill);
                            isOpening = customStatusTab != null && tabManager.getSelectedTabInfo() != null && tabManager.getSelectedTabInfo().getTabKey().equals(customStatusTab.getTabId());
                            unRead = !hasReadProcessIds.contains(processId) && !isOpening;
                            status = unRead ? BgTaskStateEnum.UNREAD.getNumber() : null;
                        }

                        customStatusTab = reportProcessStatusTabs.get(processId + "!" + approveBill);
                        if (customStatusTab != null) {
                            customStatusTab.setTabStatusName(BgTaskStateEnum.getNameByNumber(status));
                            customStatusTab.setTabStatusBackColor(BgTaskStateEnum.getColorByNumber(status));
                        }
                    }
                }
            }

        }
    }

    /**
     * Initializes the status tab control at most once per page, and only when status tabs are
     * enabled and a model is known.
     */
    public void initStatusTabs() {
        if (this.isOpenStatusTab() && IDUtils.isNotEmptyLong(this.getModelId()) && !this.curCustomInitialized(this.getStatusTabControlKey())) {
            this.initStatusTabAp();
        }

    }

    public void tabCustomEvent(CustomEventArgs e) {
        this.statusTabCustomEvent(e);
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    /**
     * Recomputes every status tab from the TabManager and sends them as a set, focusing the
     * selected tab.
     */
    public void updateReportTabStatus() {
        if (this.isOpenStatusTab() && this.curCustomInitialized(this.getStatusTabControlKey())) {
            TabManager tabManager = this.getTabManager();
            List<CustomStatusTab> customStatusTabs = this.getStatusTabsInfoByTabManager(tabManager);
            if (CollectionUtils.isNotEmpty(customStatusTabs)) {
                this.updateStatusTabs(this.getStatusTabControlKey(), new HashSet(customStatusTabs), tabManager.getSelectedTabInfo().getTabKey());
            }

        }
    }

    /**
     * Maps process ids to status strings; when the page's approve bill is a centralized bill,
     * every process gets the bill's report status instead of its own. No matching rows yields an
     * empty map.
     */
    private Map<Long, String> getReportProcessStatus(Set<Long> reportProcessIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,status", (new QFilter("id", "in", reportProcessIds)).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(this.getApproveBillId());
            String status;
            if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                status = approveBillInfo.getStatus4Rpt();
                return (Map)query.stream().collect(Collectors.toMap((e) -> {
                    return e.getLong("id");
                }, (e) -> {
                    return status;
                }));
            } else {
                return (Map)query.stream().collect(Collectors.toMap((e) -> {
                    return e.getLong("id");
                }, (e) -> {
                    return e.getString("status");
                }));
            }
        } else {
            return new HashMap(0);
        }
    }

    /**
     * Opens the workflow chart of the process's approve bill; a process without a bill shows a
     * tip, and a bill id with no eb_approvebill row does nothing.
     */
    public void viewRptFlowChart(Long reportProcessId) {
        if (!IDUtils.isEmptyLong(reportProcessId)) {
            DynamicObject rptObj = QueryServiceHelper.queryOne("eb_reportprocess", "status, approvebill", new QFilter[]{new QFilter("id", "=", reportProcessId)});
            if (rptObj != null) {
                Long approvebillId = rptObj.getLong("approvebill");
                if (IDUtils.isEmptyLong(approvebillId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                QFilter qFilter = new QFilter("id", "=", approvebillId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
                if (dynamicObject != null) {
                    WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), dynamicObject.getLong("id"));
                }
            }

        }
    }

    /**
     * Opens a multi-select member F8 for the dimension behind the clicked filter control, limited
     * to the ids ReportDimFilterUtils allows for this process and prefilled with the conditions
     * cached for that dimension. The control key is used as callback id, so the result returns
     * through closedCallBack's filter_ branch.
     */
    public void filterClick(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
        if (!StringUtils.isEmpty(filterToDimMapStr)) {
            Map<String, String> filterToDimMap = (Map)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            if (filterToDimMap != null && this.getReportProcessPlugin() != null && this.formPlugin instanceof EbMembPerm) {
                String dimNumber = filterToDimMap.get(key);
                if (!StringUtils.isEmpty(dimNumber)) {
                    BgTemplate templateBaseInfo = this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
                    Long modelId = this.getModelId();
                    MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
                    f8Param.setBusModelId(templateBaseInfo.getBizModel());
                    f8Param.setDatasetId(templateBaseInfo.getDatasetID());
                    f8Param.setReturnAllData(true);
                    f8Param.setRangeType(F7RangeTypeEnum.MINI);
                    f8Param.setEnableView(true);
                    f8Param.setShowCustomProperty(true);
                    f8Param.setShowDisableVisible(true);
                    f8Param.setMustSelected(false);
                    f8Param.setHideDecompose(false);
                    // View id precedence: Entity always uses the current entity view; other
                    // dimensions use the view of the first cached condition when present,
                    // otherwise the spread manager's view for the dimension.
                    Long viewId = this.getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
                    String defaultMemberStr = this.getPageCache().get("defaultMember" + this.getReportProcessPlugin().getProcessId());
                    Map<String, Long> defaultMember = new HashMap(16);
                    if (StringUtils.isNotEmpty(defaultMemberStr)) {
                        defaultMember = (Map)ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
                    }

                    f8Param.setSelectRangeIds(ReportDimFilterUtils.getFilterId(viewId, dimNumber, defaultMember, this.getReportProcessPlugin().getTemplateModel(), this.getReportProcessPlugin().getSpreadManager(), this.getReportProcessPlugin().getTaskProcessId(), this.getReportProcessPlugin().getProcessType()));
                    String memberCacheStr = this.getPageCache().get(this.getReportProcessPlugin().getProcessId() + "filterMemberCache");
                    if (StringUtils.isNotEmpty(memberCacheStr)) {
                        Map<String, List<MemberCondition>> memberCacheMap = (Map)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
                        List<MemberCondition> conditionList = (List)memberCacheMap.get(dimNumber);
                        if (conditionList != null) {
                            IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                            CustomF7utils.loadSelectedData(conditionList, f8Param, modelCache.getDimension(dimNumber));
                        }

                        if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                            AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
                            viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                        } else if (conditionList != null && conditionList.size() > 0) {
                            String viewId1 = conditionList.get(0).getViewId();
                            if (StringUtils.isNotEmpty(viewId1)) {
                                viewId = IDUtils.toLong(viewId1);
                            }
                        }
                    } else if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
                        viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                    }

                    f8Param.setViewId(viewId);
                    f8Param.setCutTree(true);
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                        // Entity filters default to the all-details range.
                        f8Param.setDefRangeValue(RangeEnum.ALL_DETAIL);
                    }

                    NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this.formPlugin, key));
                }
            }
        }
    }

    /**
     * Non-collection results, such as null from a cancelled F8, are ignored. An empty selection
     * only clears the filter's display text, and a non-empty one rebuilds the conditions and the
     * text through buildFilterMemShowname.
     */
    private void handleFilterF7Return(String key, Object returnData) {
        if (returnData instanceof DynamicObjectCollection) {
            String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = (Map)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            if (StringUtils.isEmpty(dimNumber)) {
                return;
            }

            if (CollectionUtils.isEmpty((DynamicObjectCollection)returnData)) {
                this.getView().getModel().setValue(key, (Object)null);
            } else {
                String showText = this.buildFilterMemShowname(dimNumber, (DynamicObjectCollection)returnData);
                this.getView().getModel().setValue(key, showText);
            }
        }

    }

    /**
     * Turns the selected rows into display text and MemberConditions, stores them per dimension in
     * <processId>filterMemberCache and reloads the report with the new filters. Text is the member
     * name, plus the range name unless the scope is VALUE_10, joined with ";". Example: North with
     * VALUE_10 and South with another range gives "North;South" followed by that range's name.
     */
    private String buildFilterMemShowname(String key, DynamicObjectCollection returnData) {
        List<String> list = new ArrayList(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList(16);
        if (CollectionUtils.isNotEmpty(returnData)) {
            Iterator iterator = returnData.iterator();

            while(iterator.hasNext()) {
                DynamicObject dyna = (DynamicObject)iterator.next();
                String name = dyna.getString("name");
                int scope = dyna.getInt("scope");
                String showtext;
                if (kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope) == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10) {
                    showtext = name;
                } else {
                    showtext = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
                }

                MemberCondition memberCondition = new MemberCondition(dyna.getString("number"), dyna.getString("name"), "", dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                // A row of type "2" is marked as a property condition rather than a member.
                memberCondition.setProp("2".equals(dyna.getString("type")));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showtext);
            }
        }

        String memberCacheStr = this.getPageCache().get(this.getReportProcessPlugin().getProcessId() + "filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap(16);
        if (StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap = (Map)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }

        ((Map)memberCacheMap).put(key, conditionList);
        // Clearing a non-Entity filter removes its dimension key. Clearing Entity keeps an empty
        // Entity entry and adds the default entity conditions under Entity$default; choosing
        // entities removes that default entry.
        if (CollectionUtils.isEmpty(conditionList)) {
            if (key.equals(SysDimensionEnum.Entity.getNumber())) {
                String orgViewId = this.getReportProcessPlugin().getCurrentEntityViewId();
                List<MemberCondition> defaultFilterEntity = ReportDimFilterUtils.getDefaultFilterEntity(this.formPlugin.getReportProcessPlugin().getModelCacheHelper(), this.formPlugin.getReportProcessPlugin().getCurrentEntityNumber(), this.formPlugin.getReportProcessPlugin().getTemplateModel(), IDUtils.toLong(orgViewId));
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    ((Map)memberCacheMap).put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                }
            } else {
                ((Map)memberCacheMap).remove(key);
            }
        } else if (key.equals(SysDimensionEnum.Entity.getNumber())) {
            ((Map)memberCacheMap).remove(SysDimensionEnum.Entity.getNumber() + "$default");
        }

        // An empty map removes the cache entry instead of storing an empty map.
        if (((Map)memberCacheMap).size() > 0) {
            this.getPageCache().put(this.getReportProcessPlugin().getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(memberCacheMap));
        } else {
            this.getPageCache().remove(this.getReportProcessPlugin().getProcessId() + "filterMemberCache");
        }

        // The report plugin is reloaded with the current page values as defaults before the new
        // filter map is set.
        this.getReportProcessPlugin().setDefaultDimMember(this.getPageDimValues());
        this.getReportProcessPlugin().afterCreateNewData(null);
        this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(memberCacheMap));
        return String.join(";", list);
    }

    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return this.getReportProcessPlugin().getFilterWithFilterAndCentralized();
    }

    public void invokeParentOperation(String operateKey) {
        this.invokeParentOperation(operateKey, true);
    }

    /**
     * needCheckAudit is passed through to CentralOptimization, which performs the parent
     * operation; the single-argument form passes true.
     */
    public void invokeParentOperation(String operateKey, boolean needCheckAudit) {
        CentralOptimization.getInstance().invokeParentOperation(operateKey, this.getView(), needCheckAudit);
    }

    /**
     * Submit permission check on the eb_approvebill form.
     */
    public void checkPerm() {
        this.checkPerm("btn_submit");
    }

    public void checkUnApprovePerm() {
        this.checkPerm("btn_unaudit");
    }

    public void checkPerm(String button) {
        String formId = "eb_approvebill";
        this.checkPerm(button, formId);
    }

    /**
     * Calls the EPMPermissionService checkPermission service with model, user, application id,
     * form and button; the application id depends on whether the model is a new EB model.
     */
    public void checkPerm(String button, String formId) {
        String appid = this.getAppId();
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[]{this.getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, button});
    }

    /**
     * EB application for models that NewEbAppUtil reports as new EB models, BGM for the rest.
     */
    public String getAppId() {
        return NewEbAppUtil.isNewEbModel(this.getModelId()) ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGM.getAppnum();
    }
}
