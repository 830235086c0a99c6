/*
 * Runs the budget task execution page, which has a task tree on the left, a task grid, and report
 * tabs that open from report nodes, along with commit, approval, check, import/export and
 * status-filter actions. Tree node ids end in a digit for the level (1 task list, 2 org, 3 task, 4
 * report), and cacheNodeInfo turns a click into page-cache keys such as current_taskp,
 * current_org, current_task, current_rpt and current_report_id, which many other methods read
 * back. The tree, the open tabs and the task list are serialized into the page cache, so each
 * request rebuilds its state from there. The report itself is handed to a fixed or dynamic report
 * process chosen from current_rpt_type. Commands run with this plugin as their context, and their
 * results come back through confirmCallBack and closedCallBack, which dispatch on callback ids.
 */
package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.userselect.WholeUserSelect;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import com.google.common.collect.Lists;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import org.apache.commons.lang3.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import java.util.Objects;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import java.util.Collection;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgConstant;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算任务执行
 *
 * @name BgTaskExecutePlugin
 * @description 填报任务执行表单插件
 *
 * 填报任务执行
 *
 * @Description: 任务处理插件（用户执行任务）
 */
@SuppressWarnings("unchecked")
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,ApproveBillEditSupport {

    /**
     * Report engine for the report currently shown. initReportPlugin builds it as a
     * FixReportProcess or DynamicReportProcess, and getReportProcessPlugin rebuilds it when the
     * cached current_rpt_type no longer matches its class. It stays null until a known report type
     * has been cached.
     */
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);
    private static final String EXPAND_ALL = "expand_all";
    private static final String SHRINK_ALL = "shrink_all";
    private static final String EXPAND_CURRENT = "expand_current";
    private static final String SHRINK_CURRENT = "shrink_current";
    /**
     * Depth limit passed to TreeNode.getTreeNode when a node is looked up in the cached task tree.
     * Some lookups in this class use 10, 5 or 100 instead, so a node deeper than the limit used at
     * a given call site is reported as missing there.
     */
    private static final int MAXLEVEL = 20;

    private static final String BATCH_COMMIT = "batch_commit";
    /**
     * Controls that setVisibleAndEnable hides on an approval bill page while the bill is in reject
     * status. The NOT-REJECT list is used for every other status; it repeats these keys and also
     * hides the check, commit, approve, cancel-commit, attachment delete, submit detail and
     * currency conversion controls.
     */
    private final static String[] BTNKEY_STATUS_REJECT = {"flexpanelap5", BATCH_COMMIT, "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template"};
    private final static String[] BTNKEY_STATUS_NOTREJECT = {"flexpanelap5", BATCH_COMMIT, "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "examine_check", "commit", "approved", "cancelcommit", "delattachement", "submits", "currency_convert"};
    /**
     * Status labels shown above the task grid. The same keys register click listeners, receive
     * count text in updateStateCount, get the highlight color in resetOtherLab and choose the row
     * filter in fillEntryEntity, so a new status label must be added here to take part in all
     * four.
     */
    private final static String[] LAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared", "lab_submitted", "lab_checked", "lab_overdue", "lab_readonly", "lab_incomplete"};
    /**
     * Copy of the open report tabs for the current request only. getTaskTabManager restores it
     * lazily from TASKTAB_MANAGER_CACHEKEY, and cacheTaskTabManager writes it back. Any change to
     * tabs is lost at the end of the request unless cacheTaskTabManager runs afterwards.
     */
    private TabManager taskTabManager = null;
    /**
     * 4个状态tab按钮的id
     */
    private static final String[] STATUSPANEL_CONTROL_KEYS = new String[]{"submittedpanel", "notsubmittedpanel", "allpanel", "overduepanel"};


    @Override
    public void initialize() {
        super.initialize();
        // Plugin instances do not survive between requests, so the report engine is rebuilt on
        // every request from the report type cached by the last report node click. When nothing is
        // cached yet, abstractReportPlugin stays null.
        initReportPlugin(getPageCache().get("current_rpt_type"));

        TreeView tree = this.getControl("tasktree");
        if(tree!=null){
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt){
                    // In admin mode the click is cancelled, so the tree focus and all current_*
                    // cache keys stay as they were.
                    if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
                        evt.setCancel(true);
                        return;
                    }
                    String searchClick = getPageCache().get("searchClick");
                    // A click on the node that is already current is ignored, because it would
                    // reload the same list or report. The only exception is a click that
                    // filterContainerSearchClick marked with searchClick; that flag is cleared
                    // here, so only that one click gets through.
                    if (isClickedTheSameNode(evt)){
                        if (StringUtils.isEmpty(searchClick)) {
                            return;
                        } else {
                            getPageCache().put("searchClick", "");
                            // 允许查询
                        }


                    }
                    // With unsaved report changes that may be saved, the target node id is parked
                    // in the cache and a Yes/No confirm opens. The treeNodeClickCallback branch of
                    // confirmCallBack then saves or discards and replays the click through
                    // fireClickNodeEvent. Without pending changes the click is handled at once and
                    // the status counters are refreshed.
                    if (BgTaskExecutePlugin.this.isModified() && canSaveReport()) {
                        getPageCache().put("nodeId", evt.getNodeId().toString());
                        getPageCache().put("parentId", evt.getParentNodeId() == null ? "" : evt.getParentNodeId().toString());
                        BgTaskExecutePlugin.this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "treeNodeClickCallback");
                    } else {
                        clickTreeNode(evt);
                        updateStateCount();
                    }
                }
            });
        }

        // Binds the filter panel to eb_taskprocess fields and routes its init, search and F7
        // events to this plugin. The panel title is replaced on approval bill pages.
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_taskprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            boolean isApproveBill = isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }

        // Stores this class's runtime name, so other code that reads the cache can tell which
        // plugin drives the page, including subclasses.
        getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // Chooses the engine by template type number. Any other value leaves the existing plugin,
        // or null, unchanged, and the setup below is then applied again to that existing plugin if
        // there is one.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        // The engine is bound to this view and given the current report process id, the task
        // process id, the TASK process type and, for relation-graph pages, the point-member map
        // parsed from its JSON show parameter. These values must be set before the engine loads
        // data.
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(getView());
            abstractReportPlugin.initialize();
            abstractReportPlugin.setProcessId(getReportProcessId());
            abstractReportPlugin.setTaskProcessId(getProcessId());
            abstractReportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
            Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if(pointMap!=null){
                this.abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap,Map.class));
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // First candidate for the model is the id that cacheModelId stored in the page cache. It
        // is replaced below when the page was opened for a bill or a relation graph, or when it
        // does not belong to any of the user's tasks.
        Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));

        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = this.isCentralBill();


        // Approval and relation-graph pages run under the bgm app and take the model from the show
        // parameter. The current audit node name is cached for later approval logic.
        if (isApproveBill || isFromRelationGraph()) {
            // 审核结单时指定平台
            getView().getFormShowParameter().setAppId("bgm");
            // 获取当前审核单据的体系
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
            String curAuditNodeName = getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        }
        // If no model is known yet, the model from the user's saved selection is used.
        if (IDUtils.isEmptyLong(modelId)) {
            modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false));
        }
        // 取出所有的任务模型
        Set<Long> modelIds = getModelIdsByTasks();
        // Model resolution only applies when the user has tasks. A model that has none of the
        // user's tasks is replaced by the first saved user selection whose model does have tasks.
        // Failing that, the last element of the set is used; the set is a HashSet, so this element
        // follows iteration order, not insertion order or id order.
        if(!modelIds.isEmpty()){
            if(!modelIds.contains(modelId)){
                // 从个人业务选项里面回取信息
                DynamicObjectCollection userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(getView());
                if(userSelects!=null && userSelects.size()>0) {
                    for (DynamicObject userSelect : userSelects) {
                        if(modelIds.contains(userSelect.getLong("model"))) {
                            modelId=userSelect.getLong("model");
                            break;
                        }
                    }
                }
                if(IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
                    // 取最后一个
                    modelId=(modelIds.toArray(new Long[0]))[modelIds.size()-1];
                }
            }
            // Loads the chosen model and shows its name in the two model labels. The id is then
            // cached in the page cache and the field, and saved as the user's selection, so the
            // next visit starts with the same model.
            DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model","id",IDUtils.toLong(modelId) , "id,number,name");
            setModelObject(modelObj);
            cacheModelId(modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }

        // 审核页面且无扩展类时隐藏退出按钮
        if (isApproveBill && isFromAuditPage() && !ApproveUtils.getInstance().isExtClassExist()) {
            setItemvisible(false, "exit");
        }


        // The check result container starts hidden, and isExamineVisible records this for later
        // toggles. The lock and report-side tree switches stay hidden until a report is open.
        getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
        getPageCache().put("isExamineVisible", "false");
        setItemvisible(false, "lockicon", "treepanelswitchpanelrpt", "unaudit", "unlock");
        // 是否显示审批按钮
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());

        // queryYear caches lastYear and yearIds. The year field then gets lastYear, which is 0
        // when no year was found.
        queryYear();
        this.getModel().setValue("year", IDUtils.toLong(getPageCache().get("lastYear")));
        // isFormBegin selects the first status filter (see setStatus). Without it, executors start
        // on the not-submitted list with states 0 and 7 preset for the filter panel, supervisors
        // start on not-submitted without a preset, and approval or relation-graph pages start on
        // all.
        Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
        if(showtype!=null) {
            setStatus(showtype);
        }else if(!isApproveBill && !isFromRelationGraph()) {
            if (!"supervisor".equals(getUserRole())) {
                getPageCache().put("state", "0,7");
            }
            statusNumberClick("notsubmittednum");

        } else {
            statusNumberClick("allnum");
        }
        // Batch commit stays disabled until a node below the task-list level is clicked;
        // clickTreeNode enables it for node types 2 and 3.
        getView().setEnable(Boolean.FALSE, BATCH_COMMIT);
        // These visibility passes run in this order, and a later pass can override an earlier one
        // for the same control.
        setVisibleAndEnable();
        setVisibleAndEnableByMag();
        setVisibleAndEnableByRelationGraph();
        // 上司角色隐藏任务转交
        if ("supervisor".equals(getUserRole())) {
            getView().setVisible(false, "lab_tasktransfer");
        }
        if (modelId == null || modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
        }
        // An approval page opened from Excel goes straight to the check report list by simulating
        // that toolbar click.
        if (isApproveBill && "excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
            getPageCache().put("sourceFrom", "excel");
            itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
        }
        if (isInProcessApproveBill()) {
            updateApproveBillStatusLabel();
        }

        boolean fromAuditPage = isFromAuditPage();
        // 预算审核界面打开表单页面
        if (isApproveBill) {
            // The rest of the setup needs the parent view. Without one, the method stops here and
            // skips the button setup below.
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }
            String isShowList = parentView.getPageCache().get("isShowList");
            // An isShowList marker on the parent view collapses the left list, except for central
            // bills. Otherwise the showReport parameter chooses between hiding the left split
            // panel and opening every report row as tabs at once through openRpt(true).
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill()) {
                // 如果当前页面是从处理页面关联过来的,不显示左侧列表
                setCollapsible("splitcontainerap", "splitpanelap", true);
                getView().setVisible(false, "btn_tolist");
            } else {
                // 需要显示报表时直接展开所有报表
                Boolean showReport = (Boolean) getView().getFormShowParameter().getCustomParam("showReport");
                if (!showReport) {
                    this.switchLeftSplitContainer(false);
                } else {
                    this.openRpt(true);
                }
                getView().setVisible(true, "btn_tolist");
            }
            // Pages reached from the central list never show back-to-list, approve or unaudit.
            if (CentralOptimization.getInstance().isFromCentralList(getView())) {
                getView().setVisible(false, "btn_tolist", "approve", "unaudit");
            }
        } else {
            getView().setVisible(false, "btn_tolist", "approve", "unaudit");
        }

        // Approval pages get the opinion, chart and download-list buttons. Only non-approval pages
        // get single import and template export.
        setItemvisible(isApproveBill, "btn_approveopinion","btn_viewchart","exportdownloadlist");
        setItemvisible(!isApproveBill, "btn_import_data", "btn_export_template");

        boolean rejectOpinion = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectopinion");
        // On the audit page, reject buttons appear only for bill status B and only when the page
        // was not opened from the handled list. btn_reject becomes visible when either reject
        // parameter is on but is enabled only by rejectopinion. Report-level reject is never
        // offered for central bills.
        if (fromAuditPage) {
            getView().setVisible(ApproveUtils.getInstance().getApproveParam(getModelId(), "shrink"), "btn_approve");
            boolean rejectOnReport = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectonreport");
            boolean fromHasDealPage = isFromHasDealPage();
            String billStatus = (String)getView().getFormShowParameter().getCustomParam("billstatus");
            boolean isSubmit = "B".equals(billStatus) && !fromHasDealPage;
            getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            getView().setVisible(isSubmit && rejectOnReport && !isCentralBill(), "btn_rejectonreport");

            //显示预算参考信息按钮
            ApproveOptimization.getInstance().setWfRefBtnVisible(getView().getParentView(),getView());
        } else {
            getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            getView().setVisible(false,ApproveOptimization.getInstance().getWFRefBtnKeys());
        }

        // Long-name display is set from the model chosen above. Recalculation is offered only on
        // plain task pages, and only when the model enables it.
        ReportHelper.setLongNameNumDisVisible(modelId, getView());

        boolean reCalcVisible = !isCentralBill && !isApproveBill && CommonUtils.btnReCalcVisible(getModelId());
        getView().setVisible(reCalcVisible, "btn_recalc");

    }

    private void updateApproveBillStatusLabel() {
        // Shows the label for bill status B, C or E. Any other status shows no label, and the
        // report-side tree switch is hidden in every case.
        String billStatus = getBillStatus();
        if ("B".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "unapprovestatus");
        } else if ("C".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "incompletestatus");
        } else if ("E".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "completestatus");
        }
        getView().setVisible(false, "treepanelswitchrpt");
    }


    private void queryYear() {
        // Lists the budget years the user can work in and picks a default. When taskProcessIds is
        // passed, the years come from those task processes, filtered by role: supervisor entry for
        // supervisors, executor for others except on approval pages. Without that parameter
        // $queryYear reads decomposed task entities instead.
        String idstr = (String) getView().getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isNotEmpty(idstr)) {
            Set<Long> yearIds = new HashSet<>(16);
            QFBuilder builder = new QFBuilder("task.tasklist.model", "=", getModelId());
            builder.add("templatetype", "=", "eb_templateentity");
            if ("supervisor".equals(getUserRole())) {
                builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
            } else {
                if (!isApproveBill()) {
                    builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
                }
            }
            List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));
            if (CollectionUtils.isNotEmpty(ids)) {
                builder.and("id", "in", ids);
            }
            // Rows come newest modification first, so when no saved period exists, the first row's
            // year becomes the default. For example, rows with years A (modified later) and B give
            // lastYear = A and yearIds {A, B}.
            DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskprocess", "id,task.tasklist.year as year,modifydate", builder.toArray(), "modifydate desc");
            long lastYear = 0L;
            WholeUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView());
            // A period saved in the user's selection takes priority, except on relation-graph
            // pages.
            if (userSelect != null && !isFromRelationGraph()) {
                lastYear=userSelect.getPeriod();
            }
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    if (lastYear == 0L) {
                        lastYear = next.getLong("year");
                    }
                    yearIds.add(next.getLong("year"));
                }
                ds.close();
            }
            // lastYear is cached as text for afterCreateNewData and propertyChanged. yearIds is
            // cached base64-serialized for the year F7 filter in beforeF7Select.
            getPageCache().put("lastYear", String.valueOf(lastYear));
            getPageCache().put("yearIds", SerializationUtils.serializeToBase64(yearIds));
        } else {
            $queryYear();
        }
    }

    private void $queryYear(){
        // Same year lookup over eb_taskdecompose_entity, used when no task process ids were
        // passed. Supervisors match through the supervisors multi-field here, not through an entry
        // row.
        QFBuilder builder = new QFBuilder();
        builder.add("task.model", "=", getModelId());
        if ("supervisor".equals(getUserRole())) {
            builder.add("supervisors.fbasedataid_id", "=", UserUtils.getUserId());
        } else {
            if (!isApproveBill()) {
                builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
            }
        }
        // A LinkedHashSet keeps the newest-first order of the query, so the approval-bill rule
        // below can take its first element as the most recent year.
        Set<Long> yearIds = Sets.newLinkedHashSet();
        DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskdecompose_entity", "id, task.tasklist.year as year, modifydate", builder.toArray(),"modifydate desc");

        long lastYear=0L;
        WholeUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView());
        if (userSelect != null) {
            lastYear=userSelect.getPeriod();
        }
        if (ds != null) {
            while (ds.hasNext()) {
                Row next = ds.next();
                if (lastYear == 0L) {
                    lastYear = next.getLong("year");
                }
                yearIds.add(next.getLong("year"));
            }
            ds.close();
        }
        // On approval pages the most recently modified year replaces any saved period, so the
        // bill's year is shown.
        if(isApproveBill() && yearIds.size()!=0){
            lastYear=yearIds.iterator().next();
        }
        getPageCache().put("lastYear", String.valueOf(lastYear));
        getPageCache().put("yearIds", SerializationUtils.serializeToBase64(yearIds));
    }

	/**
	 * 注册事件
	 * 
	 */
	@Override
	public void registerListener(EventObject e) {
		// Listeners must be registered on every request, because registrations are not kept
		// between requests.
		super.registerListener(e);
		this.addItemClickListeners("floatmenuap", "toolbaraprpt", "toolbaraptask1", "toolbaraptemplate");
		this.addClickListeners("expand_all", "shrink_all", "expand_current", "shrink_current", "orgcommit",
				"lab_tasktransfer", "designer_float","designer_switchlist");
		this.addClickListeners("searchbefore", "searchnext");
		this.addClickListeners("submittednum", "notsubmittednum", "allnum", "overduenum","modelswitch",
		    "treepanelswitch","treepanelswitchrpt","lockicon","unlockicon");
		this.addClickListeners("showhidedetail", "btn_pagedim_float");
		// 筛选项
		this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
		// 筛选项
		this.addClickListeners(LAB_KEYS);
		// 关联F7加入监听器
		for (String key : BgTaskConstant.getInstance().getF7Keys()) {
			BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
			if (basedataEdit_eb != null) {
				basedataEdit_eb.addBeforeF7SelectListener(this);
				basedataEdit_eb.addAfterF7SelectListener(this::afterF7Select);
			}
		}
		// 年度f7选择器添加
		BasedataEdit year = this.getControl("year");
		if (year != null) {
			year.addBeforeF7SelectListener(this);
		}
		// 搜索控件
		Search search = this.getControl("searchap");

		// Enter with empty text only shows a tip. Otherwise the lowercased, trimmed text is
		// searched by TreeSearchUtil, which caches the hits under resultList, and afterSearchTree
		// clicks the current hit.
		search.addEnterListener(new SearchEnterListener() {
			public void search(final SearchEnterEvent event) {
				final String trim;
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键",
							"BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					trim = event.getText().toLowerCase().trim();
					TreeSearchUtil.searchMember(trim, getView(), getPageCache(),
							new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
					afterSearchTree();
				}
			}
		});

		final EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);
		eg.addDataBindListener(this);

		final Tab reporttab = this.getControl("reporttab");
		if (reporttab != null) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
		
	}

	private void afterSearchTree() {
		// Reads the hits and the focus index that TreeSearchUtil cached. The index defaults to 0,
		// and the chosen node goes through the normal tree-click flow. For example, focus "2" with
		// three hits clicks the third hit.
		final String resultList = this.getPageCache().get("resultList");
		if (StringUtils.isNotEmpty(resultList)) {
			final List<TreeNode> nodes = (List<TreeNode>)SerializationUtils.deSerializeFromBase64(resultList);
			if (CollectionUtils.isNotEmpty(nodes)) {
				final TreeView control = (TreeView)this.getControl("tasktree");
				final String focusStr = this.getPageCache().get("focus");
				int focus = 0;
				if (StringUtils.isNotEmpty(focusStr)) {
					focus = Integer.parseInt(focusStr);
				}
				final TreeNode treeNode = nodes.get(focus);
				final String parentId = treeNode.getParentid();
				final String id = treeNode.getId();
				control.treeNodeClick(parentId, id);
			}
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// Executors on a relation-graph page lose the attachment and batch controls and get the
		// first grid row's report opened directly. Supervisor and approval views only lose
		// attachment deletion and batch import. The status tab control is initialised afterwards
		// in every case.
		if(!isSupervisorView()&&!isApproveBill()) {
			if(isFromRelationGraph()){
				getView().setEnable(false,"delattachement");
				getView().setVisible(false,"btn_batch_export_template", "btn_batch_import_data", "orgcommit","btn_attachement", "delattachement","btn_batch_import_data");
				Object processid = getModel().getValue("ls_taskprocessid",0);
				if(processid != null){
					cacheSubmitInfo(0);
					openReportPage(processid.toString());
				}
			}
		}else{
			getView().setEnable(false,"delattachement");
			getView().setVisible(false,"delattachement","btn_batch_import_data");
		}
		initStatusTabs();
	}

	private void reportTabSelected(final TabSelectEvent tabSelectEvent) {
		final TabManager tabManager = getTaskTabManager();
		if (tabManager != null) {
			// Stores the selected cell of the tab being left, so restoreCellSelect can put it back
			// when that tab is shown again.
			TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
			if (prevSelectedTab != null) {
				getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
			}
		}

		// With unsaved changes, the new tab key is parked so that, after the save confirmation,
		// confirmCallBack can select this tab and refresh its status.
		if (isModified() && canSaveReport()) {
			getPageCache().put("pendingSwitchTabKey", tabSelectEvent.getTabKey());
		}

		// Selecting a tab is handled as clicking the matching report node, which caches that
		// report's ids and loads it.
		this.fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());

		// On approval or relation-graph pages, save is shown again when this task process is in
		// audit-adjust mode (clickAuditIds) or the bill status is C.
		if (isApproveBill() || isFromRelationGraph()) {
			List<String> cacheAuditList = getCacheAuditList();
			if ((cacheAuditList != null && cacheAuditList.contains(getProcessIdStr()))
					|| StringUtil.equals(getBillStatus(), "C")) {
				getView().setVisible(true, "save");
			}
		}

		// currentFloatId names the report whose check results the floating sketch shows. When it
		// is a different report, the sketch is told to reload for this tab.
		String json = this.getPageCache().get("currentFloatId");
		// 如果在悬浮卡片查看的不是当前报告，则刷新
		if(!getReportProcessPlugin().getProcessId().toString().equals(json)){
			CommandParam commandParam = new CommandParam("bgm_rptpreparation","eb_examine_report_sketch", "tabSelect", new Object[]{this.getProcessId()});
			sendMsg(this.getView(), commandParam);
		}
	}

	/**
	 * Created lazily from this plugin and then reused for the rest of the request.
	 */
	private RptPluginCommonLogic rptPluginCommonLogic = null;

	public RptPluginCommonLogic getRptPluginCommonLogic() {
		if (this.rptPluginCommonLogic == null) {
			this.rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return this.rptPluginCommonLogic;
	}

	private void fireClickTreeNodeAndFocus(final String nodeid) {
		// A null id does nothing. When the node is missing from the cached tree, the filter is
		// reset to all, the status panel highlight follows, and the tree is rebuilt without a
		// default click. The lookup is then retried, and if the node is still missing nothing
		// happens.
		if (nodeid == null)
			return;
		TreeNode root = this.getCacheLeftRoot();
		if (root != null) {
			final TreeView tree = (TreeView) this.getControl("tasktree");
			TreeNode currentNode = root.getTreeNode(nodeid, MAXLEVEL);
			if (currentNode == null) {
				this.getPageCache().put("filterCache", "allnum");
				this.updateStatusNumberBC("allpanel");
				this.refreshTaskTree(false, true);

				if ((root = this.getCacheLeftRoot()) != null) {
					currentNode = root.getTreeNode(nodeid, MAXLEVEL);
				}
			}
			// The node is focused first and then clicked, with the root id passed as parent id, so
			// the listener's normal flow caches its ids.
			if (currentNode != null) {
				tree.focusNode(currentNode);
				tree.treeNodeClick(root.getId(), currentNode.getId());
			}
		}
	}

	@Override
	public void customEvent(final CustomEventArgs e) {
		final String name = e.getEventName();
		final String key = e.getEventArgs();
		// After the tab closes, the report mutex held by this page is released, if this page uses
		// one, and the floating check sketch is told to close.
		if ("closeTab".equals(name)) {
			this.closeTab(key);
			if (this.isNeedMutexLock()) {
				this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
						true);
			}
			CommandParam commandParam = new CommandParam("eb_executetask","eb_examine_report_sketch", "closeTab", new Object[0]);
			sendMsg(this.getView(), commandParam);
		} else if ("closeTabs".equals(name)) {
			// The argument is a JSON list of maps. Only entries with a non-null id are closed; for
			// example, [{"id":"a"},{"x":1}] closes only tab a. An empty result skips closing and
			// lock release, but the sketch is still notified.
			final Set<String> keys = new HashSet<String>(16);
			final Object keys_obj = JSONUtils.parse(key, Object.class);
			if (keys_obj instanceof List) {
				final List<?> key_list = (List<?>) keys_obj;
				for (final Object item : key_list) {
					Object id_obj;
					if (item instanceof Map && (id_obj = ((Map<?, ?>) item).get("id")) != null)
						keys.add(String.valueOf(id_obj));
				}
			}
			if (keys.size()>0) {
				this.closeTabs(keys);
				if (this.isNeedMutexLock()) {
					this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
							true);
				}
			}
			CommandParam commandParam = new CommandParam("eb_executetask","eb_examine_report_sketch", "closeTab", new Object[0]);
			sendMsg(this.getView(), commandParam);
		} else if (name.startsWith("statusTab")) {
			statusTabCustomEvent(e);
		}
	}

	private void closeTabs(final Set<String> keys) {
		// Tabs are released from the manager first. The whole reporttab control is then rebuilt
		// from the tabs that remain, because the client draws the control from this description,
		// and the loading tip is set in the same metadata.
		if (keys != null && !keys.isEmpty()) {

			final TabManager tabManager = this.getTaskTabManager();

			final TabAp tabap = new TabAp();
			tabap.setKey("reporttab");
			tabap.setName(new LocaleString("reporttab"));
			tabap.setGrow(0);

			keys.forEach(k -> tabManager.releaseTabByKey(k));

			final Iterator<TabInfo> it = tabManager.iterator();
			TabInfo tab;
			TabPageAp page;
			while (it.hasNext()) {
				tab = it.next();
				page = new TabPageAp();
				page.setKey(tab.getTabKey());
				page.setName(new LocaleString(tab.getTabName()));
				tabap.getItems().add(page);
			}

			final Map<String, Object> features = tabap.createControl();
			final Map<String, Object> busyTips = new HashMap<String, Object>(1);
			busyTips
					.put("zh_CN",
							ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
			features.put("busyTip", busyTips);
			this.getView().updateControlMetadata("reporttab", features);

			final Map<String, Object> closeMap = new HashMap<String, Object>(16);
			closeMap.put("closable", true);
			keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));

			// The manager is cached before navigation. With no tabs left, the page goes back to
			// the list through clickBack. If the current tab was among those closed, the first
			// remaining tab is selected and its tree node clicked.
			this.cacheTaskTabManager();
			if (tabManager.getTabCount() == 0) {
				this.clickBack();
			} else {
				final String currentTabKey = this.getPageCache().get("current_node_id");
				if (keys.contains(currentTabKey)) {
					final TabInfo firstTabInfo = tabManager.getFirstTabInfo();
					if (firstTabInfo != null) {
						tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
						this.fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
					}
				}
			}

		}
	}

	private void closeTab(final String key) {
		this.closeTabs(Collections.singleton(key));
	}

	@Override
	public void onGetControl(final OnGetControlArgs e) {
		super.onGetControl(e);
		// Keys with these prefixes are report spread controls, so building them is left to the
		// report plugin.
		if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7"))
			this.getReportProcessPlugin().onGetControl(e);
	}

	private void setModelObject(final Object modelObject) {
		// Writes the model directly into the data entity, so no change event fires, then refreshes
		// both model labels.
		this.getModel().getDataEntity().set("model", modelObject);
		this.updateModelLables();
	}

	private void updateModelLables() {
		// Assumes the model field is set. The list-side and report-side labels both show its name.
		final String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
		((Label) this.getControl("modellabel")).setText(modelname);
		((Label) this.getControl("modellabelrpt")).setText(modelname);
	}

	public void clickTreeNode(final TreeNodeEvent evt) {
		// Central handling: each click on the task tree lands here, from the listener, from
		// replays (fireClickNodeEvent, fireCurrTreeNodeClick) and from tab and report switches. It
		// looks the node up in the cached tree, caches its ids, then either rebuilds the grid for
		// list levels or opens the report for report nodes, and finally applies role, status and
		// weave visibility rules.
		String nodeId = (String) evt.getNodeId();
		final TreeNode root = this.getCacheLeftRoot();
		TreeNode node = null;
		if (root != null) {
			// The lookup depth is 10 here, below MAXLEVEL.
			final int pas = 10;
			node = root.getTreeNode(nodeId, pas);
		}
		
		// 去掉分页后缀
		if(isCentralBill() && node!=null && node.getData()!=null){
			Map<String,String> data = (Map<String, String>) node.getData();
			Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
			if(centralBill!=0){
				nodeId = nodeId.replace("!"+centralBill, "");
			}
		}
		
		setExportBtnEnableByNodeId(nodeId);
		
		// The export buttons have already been set from the id. The rest needs both a cached tree
		// and a known node.
		if (root == null || node == null)
			return;
		this.cacheNodeInfo(node, root);
		final String type = nodeId.substring(nodeId.length() - 1);
		
		// 右侧展开数据报表容器面板使表格显示完全
		this.getView().setVisible(true, "flexpanelap14");
		
		// Types 1 to 3 are list levels. ListPanelDraw refills the grid from the cached task list,
		// org, task and status filter, and its last argument says whether the node is a task-list
		// node. Batch commit and inline check are disabled only at task-list level.
		switch (type) {
		case "1":
		case "2":
		case "3":
			if (type.equalsIgnoreCase("1")) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "batch_commit", "examinecheck_inlist" });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "batch_commit", "examinecheck_inlist" });
			}
			// Supervisors do not see the assigner column, and executors do not see the executor
			// column.
			if ("supervisor".equals(this.getUserRole())) {
				this.getView().setVisible(false, "ls_assigner");
			} else {
				this.getView().setVisible(false, "ls_executor");
			}
			new ListPanelDraw(this.getModelId(), this.getUserRole(), this.getPageCache().get("current_taskp"),
					this.getPageCache().get("current_org"), this.getPageCache().get("current_task"), this
							.getPageCache().get("filterCache"), this.getView(), node.getId().endsWith("1")).build(true);
			this.resetOtherLab("lab_all");
			this.getView().updateView("entryentity");
			
			// While the check report list is showing, it is refreshed for the newly chosen list
			// level.
			if(isShowExamineReportList()){
				treeNodeForExamineReport();
			}
			break;
		// Report nodes open the report. Variable errors close the broken tab; other errors are
		// logged and rethrown as business errors with the extracted message, which stops the
		// visibility steps below.
		case "4":
			try {
				this.showFinReport(node);
			}catch (final VarException e){
				log.error(e);
				closeNovalidTab(e);
			}catch (final KDBizException ex) {
				log.error(ex);
				throw new KDBizException(ThrowableHelper.getMessage(ex));
			} catch (final Exception ex) {
				log.error(ex);
				throw new KDBizException(ThrowableHelper.getMessage(ex));
			}

			// 刷新报告窗体中涉及到的页面按钮
			this.setParentPageItemVisible(false);
			break;
		default:
			break;
		}

		// Supervisors may only look, so every editing and submitting control is hidden. Executors
		// lose the submit detail items instead.
		if (this.isSupervisorView()) {
			this.setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "btn_dataunit",
					"examine_check", "currency_convert", "btn_export_template", "btn_import_data",
					"btn_batch_import_data", "orgcommit");
		} else {
			this.setItemvisible(false, "submits", "submits1");
		}
		
		//设置上翘路径、提交打回可见性以及按钮可用性
		this.setVisibleAndEnable();
		
		// 处理页签关联显示/不显示 : 数据表类型节点时，显示页签关联
		this.setWeaveVisible(node);

		// 更新纵向统计数据
		this.updateStateCount();
	}

	private void setExportBtnEnableByNodeId(String nodeId) {
		// Export data, batch import and batch template export are enabled and shown only for org
		// nodes (type 2). A blank id disables and hides the export and batch import buttons.
		// Relation-graph pages keep their current state for non-blank ids.
		if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
			this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
			this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
		} else {
			String type = nodeId.substring(nodeId.length() - 1);
			//异业入口进入[中央操作]或[流程视角]时不需要更改按钮权限
			if(!isFromRelationGraph()){
				this.getView().setEnable("2".equals(type), "btn_export_data", "btn_batch_import_data","btn_batch_export_template");
				this.getView().setVisible("2".equals(type), "btn_export_data", "btn_batch_import_data","btn_batch_export_template");
			}
		}
	}

	private void closeNovalidTab(final VarException e) {
		// Closes the tab of a report that failed with a variable error. If the manager then still
		// holds exactly one tab, that tab is released too and the error is thrown. Otherwise the
		// error only appears as a notification.
		final String noteid = this.getPageCache().get("current_node_id");
		this.closeTab(noteid);
		final TabManager tabManager = this.getTaskTabManager();
		if(tabManager!=null &&  tabManager.getTabCount()==1){
			tabManager.releaseTabByKey(noteid);
			this.cacheTaskTabManager();
			throw new KDBizException(e.getMessage());
		}else{
			getView().showErrorNotification(e.getMessage());
		}
	}

    private void cacheNodeInfo(TreeNode curNode, TreeNode root) {
        // Turns a clicked node into the current_* cache keys that list drawing, report loading,
        // commits and exports read.
        if (curNode == null || root == null) {
            return;
        }
        String nodeId = curNode.getId();
        IPageCache pageCache = this.getPageCache();
        // current_node_id keeps the full id including any central-bill suffix, so
        // isClickedTheSameNode and tab keys compare equal. The suffix-free id is used only for
        // parsing below.
        pageCache.put("current_node_id", nodeId);
        if (isCentralBill() && curNode != null && null != curNode.getData()) {
            Map<String, String> dataMap = (Map<String, String>) curNode.getData();
            String strCentralid = dataMap.get(CentralOptimization.CENTRAL_BILL);
            Long centralAuditId = ConvertUtils.toLong(strCentralid);
            if (centralAuditId != 0) {
                //去掉节点ID中的集中审批单后缀
                nodeId = nodeId.replace("!" + centralAuditId, "");
            }
        }
        String parentId = curNode.getParentid();
        TreeNode taskProcessNode = root.getTreeNode(parentId, 10);

        String random = nodeId.substring(nodeId.length() - 1);
        // Each level writes the ids it carries and removes the deeper ones, so report keys from an
        // earlier click never outlive a click on a higher level. For example, org node "T_O_2"
        // sets current_taskp=T and current_org=O and clears the task, report, template type and
        // process id.
        switch (random) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                // Task node ids start with the org id and then the task id; the task list comes
                // from the parent org node's id.
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                // Report node ids carry the template id in their second part. The org and task
                // come from the parent task node, and the task list from the grandparent. The node
                // data supplies template type, report type (used to pick the engine) and task
                // process id.
                String taskp = taskProcessNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", (String) ((HashMap) curNode.getData()).get("templatetype"));
                pageCache.put("current_rpt_type", (String) ((HashMap) curNode.getData()).get("reporttype"));
                pageCache.put("current_processid", (String) ((HashMap) curNode.getData()).get("processid"));
                break;
            default:
                break;
        }
    }

    //人员信息和提交详情
    private void openUserPage(String id) {
        // Opens the executor's personal information page as a modal form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        // Opens the submit detail page for one task, template and org. The cached task list is
        // added so the detail page is scoped to it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(getPageCache().get("current_taskp")));
        getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        // Variant that passes ready-made query filters, base64-serialized, instead of single ids.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        getView().showForm(formShowParameter);
    }

    public void showFinReport(TreeNode curNode) {
        if (curNode == null) {
            return;
        }
        // While the check report list is showing, a report node click refreshes that list instead
        // of opening the report.
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        // The task monitor service checks the current task for the EDIT operation before anything
        // is drawn.
        Set<Long> set = Sets.newHashSet(new Long[]{IDUtils.toLong(getPageCache().get("current_task"))});
        checkPreTask(set, ReportOperationEnum.EDIT);

        // 如果切到一张表上，把报表审阅列表隐藏
        showExamineReportListPanel(false);

        getView().setVisible(true, "floatmenuap");
        setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit");

        // 左树未锁定时收起左侧面板
        if (!isLeftTreeLocked()) {
            switchShowLeftPanel(false);
        }

        EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
        getView().updateView("multrptpanel");
        enableAllReportToolbar();
        getView().updateView("eb_dimpanel");

        // The generic toolbar set and the list panels are hidden, and then the report panels are
        // shown again, because the hide call also covers some of them.
        setItemvisible(false, enableToolbarItemList());
        setItemvisible(false, "flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap");
        setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit");
        // The report process id and sub-task id must be cached before loadReport, which reads
        // current_report_id.
        cacheCurrentReportId(curNode);
        cacheCurrentSubTaskId(curNode);
        loadReport(curNode);

        RptPluginCommonLogic.getInstance(this).addContextMenuItems();
        this.workFlowStatusChanged();

        Long modelId = getModelId();
        // Save is disabled while a parent entity of this template is in approval.
        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), this.getTemplateId(), modelId)) {
            getView().setEnable(false, "save");
        }

        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        // 根据关联节点状态控制上传附件按钮
        getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(modelId, reportProcessId,
                getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        Long aprvBillId = getApproveBillId();
        // The approval opinion button appears only for underway, completed or incomplete reports.
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId,aprvBillId);
        getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(status) ||
                BgTaskStateEnum.COMPLETED.getNumber().equals(status) ||
                BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)
                , "btn_approveopinion");

        // 只读时设置为不可编辑
        if (this.isReadonly()) {
            getView().setVisible(false, "commit");
            getView().setEnable(false, "save", "btn_import_data", "currency_convert");
        }

        //设置隐藏空行、显示空行按钮的状态
        setItemvisible((abstractReportPlugin instanceof DynamicReportProcess), "btn_hideemptyrows", "btn_showemptyrows");

        // Approval pages opened outside the central list take edit rights from this report's
        // reject status in the bill. With bill info the lookup uses it and falls back to an empty
        // status; otherwise the lookup is by bill id.
        if (isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())) {
            ApproveBillInfo apbillinfo = getApproveBillInfo();
            RejectStatus status1;
            if (apbillinfo != null) {
                status1 = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, apbillinfo);
                if (status1 == null) {
                    status1 = new RejectStatus();
                }
            } else {
                status1 = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, aprvBillId);

            }

            String billStatus = getBillStatus();
            // Save stays visible only while the bill is in reject status. canEdit then enables
            // save, import and template export.
            boolean isStart = (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()));
            if(!isStart){
                getView().setVisible(false, "save");
            }

            if (status1.getCanEdit()) {
                getView().setEnable(true, "save", "btn_import_data", "btn_export_template");
            }
            getView().setVisible(false, "btn_auditreview");
            // In the handled-list view with report-level reject switched on, a report rejected
            // back to the current handler or to the submit node can be committed again.
            if(this.isFromHasDealPage() && ApproveUtils.getInstance().getApproveParam(modelId, "rejectonreport")){
                if (status1.isRejectOnReport()) {
                    if(status1.isReportCurDeal() || status1.isSubmitNode()){
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }
            }
            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
            if(fromWfApp){
                getView().setVisible(false, "commit", "cancelcommit");
            }
            // Approve is offered to auditors who are not at the submit node. A completed report
            // shows approve disabled together with unaudit. Pages opened from the workflow app get
            // neither, and central bills never get cancel-commit or unaudit.
            getView().setVisible(!fromWfApp && status1.isAuditor() &&  (!status1.isSubmitNode()), "approve");
            if (!fromWfApp && BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                getView().setVisible(true, "approve");
                getView().setEnable(false, "approve");
                getView().setVisible(true, "unaudit");
            } else {
                getView().setVisible(false, "unaudit");
                getView().setEnable(true, "approve");
            }
            if (isCentralBill()) {
                getView().setVisible(false, "cancelcommit", "unaudit");
            }

        } else if (this.isFromRelationGraph()) {
            getView().setVisible(false, "save");
            getView().setVisible(false, "btn_auditreview");
        } else {
            getView().setVisible(false, "btn_auditreview");
        }
        // Applies the report mutex handling of IRptMutexSupport, then restores the last selected
        // cell for this tab.
        processMutex();
        RptPluginCommonLogic rptCommonLogic = getRptPluginCommonLogic();
        rptCommonLogic.restoreCellSelect(curNode.getId());

        // 是否显示重算按钮
        boolean isShowReCalcBtn = !isCentralBill() && !isApproveBill() && !BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")));

        isShowReCalcBtn = isShowReCalcBtn && CommonUtils.btnReCalcVisible(getModelId());

        //处理中或已完成时不显示重算按钮
        if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
            isShowReCalcBtn = false;
        }
        getView().setVisible(isShowReCalcBtn, "btn_recalc");
    }

    private void cacheCurrentSubTaskId(TreeNode node) {
        // Caches the task of the node's task process as subtaskid. Nothing is cached when the node
        // has no processid or the process no longer exists, so an older value may stay.
        Object data = node.getData();
        if(data != null && ((Map) data).get("processid") != null) {
            Long processId = IDUtils.toLong(((Map) data).get("processid"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter("id", "=", processId).toArray());
            if(object != null) {
                this.getPageCache().put("subtaskid", object.getString("task"));
            }
        }
    }

    private void cacheCurrentReportId(TreeNode curNode) {
        // Finds the report process for the cached org and the node's template, under the task
        // list's year, version and data type, and caches its id and status. If the task list is
        // gone, the user is asked to reopen the page. If no report process matches, the previous
        // current_report_id stays.
        String orgId = this.getPageCache().get("current_org");
        String taskListIds = this.getPageCache().get("current_taskp");
        Object data = curNode.getData();
        LinkedHashMap nodeData = (LinkedHashMap) data;
        if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(taskListIds) && nodeData != null && !nodeData.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
            DynamicObject tasklist = BusinessDataServiceHelper.loadSingle("eb_tasklist", "year, version, datatype",
                    qFilter.toArray());

            if(tasklist == null) {
                throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
            }
            Long year = tasklist.getLong("year.id");
            Long version = tasklist.getLong("version.id");
            Long datatype = tasklist.getLong("datatype.id");
            String template = (String) nodeData.get("templateid");

            QFilter reportProcessFilter = new QFilter("entity", "=", IDUtils.toLong(orgId));
            reportProcessFilter.and("period", "=", year);
            reportProcessFilter.and("version", "=", version);
            reportProcessFilter.and("datatype", "=", datatype);
            reportProcessFilter.and("template", "=", IDUtils.toLong(template));
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status", reportProcessFilter.toArray());
            if (report != null) {
                this.getPageCache().put("current_report_id", report.getString("id"));
                this.getPageCache().put("current_report_status", report.getString("status"));
            }
        }
    }

    private boolean isSupervisorView() {
        // Supervisor view is decided by the role show parameter, independent of the user's real
        // permissions.
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
        // Approval pages add no user filter, so every task of the bill is listed.
        if (qb == null) return;

        if (this.isSupervisorView()) {
            // 监督人员视图按“监督人员”进行过滤
            qb.add("supervisors.fbasedataid_id", "=", getUserId());
        } else if (!isApproveBill()) {
            // 按执行人进行过滤
            qb.add("executors.fbasedataid_id", "=", getUserId());
        }
    }

    private void enableAllReportToolbar() {
        // Calls the spread container with empty lists of items to keep locked or hidden, against
        // every toolbar item and every context menu item, so no earlier restriction carries over
        // into the new report.
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), getSpreadKey());
        List<ToolBarItemsEnum> noDisabledItems = new ArrayList<>(16);
        spreadContainer.lockToolbarItems(noDisabledItems, ToolBarItemsEnum.getValuesNoMerge());
        List<ContextMenuItemsEnum> noHideMenuItems = new ArrayList<>(16);
        spreadContainer.hideContextMenuItems(noHideMenuItems, Arrays.asList(ContextMenuItemsEnum.values()));
    }

    /**
     * 打开某个tab, 根据选择的树结构动态加载报表信息
     */
    public void loadReport(TreeNode node) {
        // Loads the template of the clicked report, checks it, prepares the tab and default page
        // members, and hands everything to the report engine. The order below matters: cache keys
        // written early are read by later helpers.
        if (node == null) {
            return;
        }
        // 获取缓存中的模板id
        Long tempId = IDUtils.toLong(getPageCache().get("current_rpt"));
        if(tempId==0 && isFromRelationGraph()){
            // 关系图跳转，模板id取自跳转参数
            tempId=IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateId"));
        }

        // 动态加载该报表的所有数据
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly,isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", tempId).toArray());

        // 设置模板属性
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        // Boolean template flags are stored as "1" or "0" text, which is the form BgTemplate and
        // the isreadonly cache key expect.
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));

        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));

        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);

        ITemplateModel templateModel = null;
        String data = dyna.getString("data");

        // Stored template JSON is parsed when present. An empty template gets a blank model built
        // for its template type.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        templateModel.setTemplateBaseInfo(templateBaseInfo);
        //normal模式下不存在行分区或列分区无数据的情况进行校验
        if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null
                || templateModel.getPartitionSetting().getColPartition().size() == 0 || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("模板未设置行分区或者列分区，不可打开报表。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        // The report process must be referenced by a TASK-type process in the template's model;
        // otherwise opening is refused.
        Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(Collections.singleton(getReportProcessId()),ProcessTypeEnum.TASK,templateBaseInfo.getModelID());
        if(CollectionUtils.isEmpty(set)){//未找到报表引用实例，不可打开
            throw new KDBizException(ResManager.loadKDString("未找到报表实例来源，不可打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }

        // 模板属性存cache
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        getPageCache().put("isreadonly", templateBaseInfo.getIsReadOnly());

        // 报表结构json存cache
        getPageCache().put("TemplateModel", data);

        String taskListIds = getPageCache().get("current_taskp");
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
        Long year = tasklist.getLong("year.id");
        getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

        // 页签首次打开时清理虚拟报表流程
        TabManager tabManager = getTaskTabManager();
        TabInfo tabInfo = tabManager.searchTab(node.getId());
        boolean isFirstOpen = false;
        if (tabInfo == null) {
            isFirstOpen = true;
            this.cleanVirtualReportProcess();
        }

        // Default page members come from the defalutValue show parameter, else from the user's
        // cached F7 selections.
        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();

        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true);
        }

        Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);

        // The Entity default is replaced by the permitted org. On approval pages this happens even
        // when getHasPermOrg returned null.
        if (isApproveBill() || IDUtils.isNotNull(hasPermOrg)) {
            //审批单打开显示单据组织
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }

        // 集中处理
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        if(!fromCentralList && isInProcessApproveBill()) {
            ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
        }

        // Order matters: the tabs are updated and cached, then the selected tab is activated, then
        // the status tabs are re-rendered from the cached manager.
        List<TabInfo> tabInfos = getTabInfos(Lists.newArrayList(node));

        handleTab(tabInfos);

        activeSelectedTab();

        statusTabReLoad();

        // Missing DataType, Version or BudgetPeriod defaults are filled from the task list, and
        // entries already present are kept. For example, with only Entity set, all three are
        // loaded from eb_tasklist.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
                || !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(
                    getPageCache().get("current_taskp"),
                    "eb_tasklist",
                    "datatype.id, datatype.number, version.id, version.number,year.id,year.number"
            );

            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }

            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
            }
        }

        // For relation-graph pages, only keys that name a page dimension of this template and
        // resolve to a member replace the defaults.
        if (isFromRelationGraph()) {
            // 如果是关系图跳转 用传入的页面维度成员作为默认成员
            // 解析对应的关系图传递参数
            Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                Map<String, String> memberMap = SerializationUtils.fromJsonString((String) pointMap, Map.class);
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    if (pageDimember.contains(entry.getKey())) {
                        Member member = orCreate.getMember(entry.getKey(), entry.getValue());
                        if (member != null) {
                            defaultDimMember.put(entry.getKey(), member.getId());
                        }
                    }
                }
            }
        }

        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";

        if (node.getData() != null) {
            HashMap<String, String> dataMap = (HashMap<String, String>) node.getData();
            if (dataMap.containsKey("orgViewId")) {
                orgViewId = dataMap.get("orgViewId");
            }
            if (dataMap.containsKey("orgNumber")) {
                orgNumber = dataMap.get("orgNumber");
            }
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = dataMap.get("orgLongNumber");
            }
        }

        // Entity members are limited by setEntityFilter, which may be null, and account members by
        // the template's dataset.
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), setEntityFilter());
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));

        // 初始化报表插件，已存在时更新报表流程id
        Long processId = getReportProcessId();
        // An existing engine is only pointed at the new report process; otherwise one is built
        // from the template type.
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        }else{
            abstractReportPlugin.setProcessId(processId);
        }

        // 传入任务流程id
        this.getReportProcessPlugin().setTaskProcessId(getProcessId());

        // 传入关系图参数 用于设置Filter
        Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
        if (pointMap != null) {
            getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap, Map.class));
        }

        this.getReportProcessPlugin().setExtraQfilter(extraFilters);
        this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);

        // Defaults are also cached under the report process id, so other handlers can read them
        // for this report.
        getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));
        this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);

        // The engine's template model is reset before afterCreateNewData, and the filter defaults
        // below read whatever model that call produced.
        this.getReportProcessPlugin().setTemplateModel(null);

        this.getReportProcessPlugin().afterCreateNewData(null);

        // 设置过滤
        String filterMemberStr = getPageCache().get(processId + "filterMemberCache");
        Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr,
                this.getIModelCacheHelper(),
                orgNumber,
                this.getReportProcessPlugin().getTemplateModel(),
                this.getPageCache(),
                processId,
                IDUtils.toLong(orgViewId));

        this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));

        // 初始化报表信息
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();

        // The report-or-task descriptor is stored in the page cache, where other parts of the
        // report page can read the model, business model, report process, title and task list.
        reportOrTaskPojo.setModelIdLong(this.getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setReportProcessIdLong(processId);
        reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
        reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());// 当前业务模型(时间维)
        reportOrTaskPojo.setEnableMatchReportBoolean(true);

        reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
        reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));

        CacheUtils.put(getPageCache(), reportOrTaskPojo);
    }

    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {

        // Starts from the user's cached Entity selection. If the user lacks permission for it,
        // descendants (longnumber prefix plus "!") are scanned, and the first one that is
        // permitted and, when the template restricts orgs, inside that range is returned. If none
        // qualifies the result is null. Users with root permission skip the per-member check. A
        // permitted or unknown starting org is returned unchanged.
        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        // 该组织没有权限时，取其下级中有权限的组织
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", this.getModelId());
        DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber",
                orgFilter.toArray());
        if (org1 != null && BgTaskExecuteHelper.isNopermOrg(this.getModelId(), busModelId, org1.getString("number"))) {
            orgid = null;

            QFilter filter = new QFilter("longnumber", "like", org1.getString("longnumber") + "!%");
            filter.and("model", "=", this.getModelId());

            DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", filter.toArray());
            if (ArrayUtils.isEmpty(orgs)) {
                // 没有下级组织
                return null;
            }
            Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
            Long processId = this.getProcessId();
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(this.getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), this.getModelId());
            Set<String> noPermOrgs = isHasRootPerm?null
                    :MemberPermCacheServiceHelper.build(null, this.getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()}).getNopermMems(SysDimensionEnum.Entity.getNumber());
            for (DynamicObject d : orgs) {
                if(noPermOrgs!=null && noPermOrgs.contains(d.getString("number"))){
                    continue;
                }
                if (CollectionUtils.isEmpty(tmplOrgs)) {
                    orgid = d.getLong("id");
                    break;
                }
                if (tmplOrgs.contains(d.getLong("id"))) {
                    orgid = d.getLong("id");
                    break;
                }
            }
        }
        return orgid;
    }

    private List<TabInfo> getTabInfos(List<TreeNode> nodes) {
        // Builds one TabInfo per node that has data; nodes without data get no tab. Status and
        // report process id come from the node data, falling back to the cached current report
        // when either is missing.
        List<TabInfo> tabInfos = new ArrayList<>(16);
        //集中处理
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        Map<Long, String> centralBillEntityMap = new HashMap<>(16);
        if (processBillMap.size() != 0) {
            Set<Long> centralBills = new HashSet<>(16);
            processBillMap.values().forEach(centralBills::addAll);
            centralBillEntityMap.putAll(
                    CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
        }

        for (TreeNode node : nodes) {
            if (node.getData() != null) {
                Map<String, Object> data = (Map<String, Object>) node.getData();
                String processStatus = (String) data.get("reportProcessStatus");
                String reportProcessId = data.get("reportProcessId") != null ? String.valueOf(data.get("reportProcessId")) : null;
                if (StringUtils.isEmpty(processStatus) || StringUtils.isEmpty(reportProcessId)) {
                    processStatus = this.getPageCache().get("current_report_status");
                    reportProcessId = this.getPageCache().get("current_report_id");
                }
                String tabKey = node.getId();
                // Read-only templates get a report-analysis prefix in the tab name.
                String tabName=isReadonly() ? ResManager.loadResFormat(" 报表分析:%1", "RptPluginCommonLogic_1",
                        "epm-eb-formplugin", new Object[]{node.getText()}) : node.getText();
                Long processId = ConvertUtils.toLong(reportProcessId);
                // For processes inside central bills, the bill's entity name is appended in
                // brackets and the bill id is stored on the tab. For example, "Budget" with entity
                // "East" becomes "Budget 【East】".
                List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                Map<String, Object> userObjects = new HashMap<>(16);
                if (centralBills != null) {
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                    if (StringUtils.isNotEmpty(entityName)) {
                        tabName = String.format("%s 【%s】", tabName, entityName);
                    }
                    userObjects.put(CentralOptimization.CENTRAL_BILL, centralBill);
                    userObjects.put("centralEntity", entityName);
                }
                TabInfo tabInfo = new TabInfo(tabKey, tabName);
                userObjects.put("orgNumber", data.get("orgNumber"));
                userObjects.put("reportProcessStatus", processStatus);
                userObjects.put("reportProcessId", reportProcessId);
                tabInfo.setUserObjects(userObjects);
                tabInfos.add(tabInfo);
            }
        }
        return tabInfos;
    }

    /**
     * 控制页签
     *
     * @param tabInfos
     */
    private void handleTab(List<TabInfo> tabInfos) {
        // Adds new tabs or refreshes the name and user objects of existing ones, selecting each in
        // turn so the last one given ends up selected. The full reporttab control is then rebuilt
        // from all managed tabs, each tab is marked closable, and the manager is cached.
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        TabManager tabManager = getTaskTabManager();
        tabInfos.forEach(e -> {
            TabInfo tabInfo = tabManager.searchTab(e.getTabKey());
            if (tabInfo == null) {
                tabManager.addTabInfo(e);
            } else {
                tabInfo.setUserObjects(e.getUserObjects());
                tabInfo.setTabName(e.getTabName());
            }
            tabManager.setSelectTabInfo(e.getTabKey());
        });
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);

        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> {
            getView().updateControlMetadata(key, closeMap);
        });
        cacheTaskTabManager();
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    private String[] enableToolbarItemList() {
        // Report toolbar items hidden together when the list is shown, or when the tree is empty
        // after a refresh.
        return new String[]{"btn_save", "btn_commit", "btn_calculate", "btn_dataunit"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String name = e.getProperty().getName();
        // The year F7 needs a model and only offers the years collected by queryYear. With no
        // cached years the filter is an empty id set.
        if ("year".equals(name)) {
            Long modelId = getModelId();
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin", new Object[0]));
            }

            Set<Long> ids = new HashSet<>(16);
            String yearIds = getView().getPageCache().get("yearIds");
            if (StringUtils.isNotEmpty(yearIds)) {
                ids = SerializationUtils.deSerializeFromBase64(yearIds);
            }

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.addCustomFilter(new QFilter("id", "in", ids));
            NewF7Utils.openF7(e, f7Param);
        } else {
            // Every other F7 uses the shared report logic.
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }

    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // A page-dimension F7 change changes the member combination, so the attachment button is
        // checked again for the new page members.
        String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if(f7Keys.contains(name)) {
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(getModelId(),getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null,"btn_attachement");
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // spreadf7 uses the dimension cached when the cell F7 opened, and year always maps to
        // BudgetPeriod. Other keys are resolved by the helper.
        if (controlKey.equals("spreadf7")) {
            return this.getPageCache().get("spreadf7_dimNumber");
        } else if ("year".equals(controlKey)) {
            return "BudgetPeriod";
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Set<Long> getModelIdsByTasks() {
        // Distinct models of the decomposed tasks visible to the current user through
        // filterCurrentUser. The set is empty when the user has none, which skips model resolution
        // in afterCreateNewData.
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);

        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_taskdecompose_entity", "task.model as model",
                qb.toArray(), null)) {
            if(dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }

    /**
     * Copy of KEY_MODEL_ID for this request; 0 means it has not been read yet. getModelId fills it
     * from the cache, and cacheModelId sets both.
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        // Returns 0 when the cache has no model or holds "0".
        if (modelId != 0) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            this.modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }

    public void cacheModelId(Long modelId) {
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public String getUserRole() {
        // Role from the show parameter. "supervisor" switches the filters, the list columns and
        // the button sets.
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        return "bgm";
    }

    /**
     * 是否要做修改前校验
     *
     * @return true，做校验
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Every toolbar item goes through the permission check, then admin-mode handling, which
        // receives the two exit keys.
        checkPermission(getView(), evt.getItemKey());
        // 管理员模式设置
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), getView(), Sets.newHashSet("exit1", "exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Plain control clicks get the same permission check, and admin-mode handling receives the
        // model switch and report tree switch keys.
        if (evt.getSource() instanceof Control) {
            Control src = (Control) evt.getSource();
            checkPermission(getView(), src.getKey());
        }

        // 管理员模式设置
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));

    }

    // Dispatches toolbar and menu item clicks of the task execution page.
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // One message shared by the save and currency conversion branches when the report's bill
        // is already submitted or audited.
        String curPageProcessErrorMsg = ResManager
                .loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (key) {
            case "submits":
                openSubmitDetailPage(getPageCache().get("current_task"), getPageCache().get("current_rpt"), getPageCache().get("current_org"));
                break;
            case "examine_check":
                new BgExamineCheckCommand(key).execute(this);
                break;

            case "examine_report":
                new BgExamineReportCommand(key).execute(this);//校验
                break;

            case "examinereport_inlist":
                showExamineReportListPanel(true);
                new BgExamineReportCommand(key).execute(this);//校验
                break;

            // Applies check remarks, then reopens the check results in the container and refreshes
            // the report.
            case "examine_remark":
                new BgExamineCheckCommand(key).execute(this);
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                clickRefresh();
                break;

            // Blocked while the bill is submitted or audited, or when the task is disabled.
            // Otherwise the parameter page opens, and its currency_convert close callback runs the
            // conversion.
            case "currency_convert":
                if (!checkReportProcessStatus()) {
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                break;
            case "btn_import":
            case "btn_export":
                break;
            case "submits1":
                submitsDetailClick();
                break;
            case "btn_refresh":
                refreshTaskTree();
                break;
            case "btn_close":
                // When the confirm box is shown, the "btncloseCallback" handler saves or discards
                // the changes and then closes the page.
                if (isModified() &&  canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                } else {
                    getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                    getView().close();
                }
                break;
            case "floatmenuitemap":
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            // The selected rows' task ids must pass the SUBMIT monitor check, and none may be
            // disabled. submitType batchCommit tells handleCommit to rerun the batch command after
            // the metric check.
            case "examinecheck_inlist":
            case "batch_commit":
                getPageCache().remove("select_org");
                Set<Long> set = getTaskIds();
                if (CollectionUtils.isEmpty(set)) {
                    return;
                }
                log.info("submitReport_subTask:" + JSON.toJSONString(set));
                this.checkPreTask(set, ReportOperationEnum.SUBMIT);
                String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(set);
                if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                    getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2",
                            "epm-eb-formplugin", closeTaskNameStr));
                    return;
                }
                getPageCache().put("submitType", "batchCommit");
                getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                getCommitPlugin(key).execute(this);
                break;
            // If the row order was changed and not saved (sortInfo), the user first chooses
            // whether to save; the No answer of sortInfoConfirm commits straight away.
            case "commit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                Set<Long> taskIds =  Sets.newHashSet(IDUtils.toLong(getPageCache().get("current_task")));
                this.checkPreTask(taskIds, ReportOperationEnum.SUBMIT);
                getPageCache().remove("select_org");
                String sortInfo = getView().getPageCache().get(this.getSortInfoKey());
                if (StringUtils.isNotEmpty(sortInfo)) {
                    getView().showConfirm(ResManager
                            .loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    handleCommit(key);
                }

                break;

            case "cancelcommit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                // Cancel-commit needs the bill cancel permission; after the command the page,
                // status panel and tree are refreshed.
                checkPermission("eb_approvebill", "btn_cancel");//判断当前操作是否有权限
                this.getCommitPlugin(key).execute(this);
                afterCancelCommit();
                break;

            case "save":
                // When the bill is already submitted or audited, the page is refreshed instead of
                // saved and a tip explains why.
                if (!checkReportProcessStatus()) {
                    itemClick(new ItemClickEvent(this, "refresh", ""));
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                getView().getPageCache().put("isFromItemClickSave", "true");
                // The report status is recomputed before SaveCommand runs. isFromItemClickSave
                // marks this save as started from the toolbar.
                updateReportStatus();//更新报表状态
                new SaveCommand().execute(this);
                // On approval pages a save ends audit-adjust mode. Bills not in reject or save
                // status are refreshed back to read-only, and any bill not in reject status hides
                // save again.
                if (isApproveBill()) {
                    removeAuditId(this.getProcessIdStr());
                    String billStatus = this.getBillStatus();
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {//打开时是只读，刷新
                        auditRefresh(false);
                    }
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())) {//打开时是驳回，不隐藏
                        getView().setVisible(false, "save", "btn_import_data", "btn_export_template");
                    }
                }
                // After each save the reject-opinion status of this report in the bill is updated.
                ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(), getApproveBillId());
                break;
            case "drillthrough":
                new ShowInfoCommand(key).execute(this);
                break;
            case "ruleexecution":
                getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                doRefresh();
                break;
            case "refresh1":
            case "refresh":
                doRefresh();
                break;
            case "exit":
                showConfirm(
                        ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]),
                        key);
                break;
            case "exit1":
                this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            // Relation-graph pages close outright. Otherwise the selected tab closes through the
            // closeTab event, and its filter and sort caches are dropped.
            case "btnclose": {
                if (isFromRelationGraph()) {
                    removeRelationCache();
                    getView().close();
                    break;
                }
                TabManager tabManager = getTaskTabManager();
                if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
                    getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                    customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
                }
                getView().getPageCache().remove(getSortInfoKey());
                removeRelationCache();
                break;
            }
            // Approval pages export through the modal chooser; other pages open the export list
            // for the current report.
            case "exportdata":
                if (isApproveBill()) {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                }
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_recalc":
                openReportRuleExecList();
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), getModelId());
                break;
            case "btn_attachement":
            case "upattachement":
                RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            case "btn_auditreview":
                cacheAuditList(getProcessIdStr());
                auditRefresh(true);
                getView().setVisible(true, "save");
                if (!isApproveBill()) {
                    getView().setVisible(true, "btn_import_data", "btn_export_template");
                }
                break;
            case "updatetask":
                updateProcessStatus();
                break;
            case "btn_weavedesc": {
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            }
            // Needs exactly one selected row in UNDERWAY state that has an approval bill number.
            // The bill is found by number and its workflow chart shown.
            case "btn_viewflow": {
                // 查看流程
                EntryGrid viewFlowEntry = this.getControl("entryentity");
                int[] viewFlowRow = viewFlowEntry.getSelectRows();
                if (viewFlowRow == null || viewFlowRow.length != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据",
                            "BgTaskExecutePlugin_viewflow_1", "epm-eb-formplugin"));
                    return;
                }

                String status = (String) getModel().getValue("ls_taskstate", viewFlowRow[0]);
                if (!StringUtil.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())) {
                    getView().showTipNotification(ResManager.loadKDString("只能查看已提交状态的数据。",
                            "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin"));
                    return;
                }

                String billno = (String) getModel().getValue("approvebill", viewFlowRow[0]);
                if (StringUtils.isNotEmpty(billno)) {
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
                    if (dynamicObject != null) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), dynamicObject.getLong("id"));
                    }
                }
                break;
            }
            case "btn_viewchart": {
                if (isApproveBill()) {
                    Long taskApproveBill = getApproveBillId();
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), taskApproveBill);
                    }
                }
                break;
            }
            case "btn_approveopinion": {
                ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), getCurrentReportProcessId(), getApproveBillId(),
                        getModelId(), this.getPluginName());
                break;
            }
            case "btn_circulation":
                invokeParentOperation("circulation");
                break;
            case "btn_circulationrecord":
                invokeParentOperation("circulationrecord");
                break;
            case "btn_allowaddsign":
                invokeParentOperation("allowaddsign");
                break;
            case "btn_transfer":
                invokeParentOperation("transfer");
                break;
            case "btn_coordinate":
                invokeParentOperation("coordinate");
                break;
            case "btn_coortransfer":
                invokeParentOperation("coortransfer");
                break;
            case "btn_tolist":
                clickBack();
                break;
            case "btn_approve": {
                invokeParentOperation("openapprovepanel");
                break;
            }
            // The reject page opens on the parent view, which closes this page, so the action is
            // sent to the parent right away.
            case "btn_reject":
                //父页面打开弹窗，由父页面关闭该页面。
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                Long currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
                        getApproveBillId(), getModelId(), Sets.newHashSet(currentReportProcessId));
                //传给父页面，用于父页面关闭。
                getView().sendFormAction(parentView);
                break;
            case "btn_rejectonreport":
                Long _currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openSingleRejectPage(getView(), getPluginName(),
                        getApproveBillId(), getModelId(), Sets.newHashSet(_currentReportProcessId));
                break;
            // A single bill goes through the batch approval check as one-element lists. Without a
            // linked bill, approval is refused.
            case "approve":
                Long processId = getCurrentReportProcessId();
                Long _approveBillId = getApproveBillId();
                //单个单据id封装成集合，走批量逻辑。
                Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
                if (bill != null) {
                    approveInfos.put(_approveBillId, bill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核",
                            "", ""));
                    return;
                }
                ApproveOptimization.getInstance().checkAuditAndShowApprovePage(
                        this.getView(),
                        new int[1],
                        Collections.singletonList(_approveBillId),
                        Collections.singletonList(processId),
                        approveInfos,
                        "",
                        this.getPluginName(),
                        this.getModelId(),
                        false,
                        true
                );
                break;
            // After a successful unaudit, the reject-opinion instances of every report process of
            // the bill are updated.
            case "unaudit":
                RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                Long _approveBill = getApproveBillId();
                OperateOption op = OperateOption.create();
                op.setVariableValue("currbizappid", this.getBizAppId());
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "eb_approvebill", new Object[]{_approveBill}, op);
                if (operationResult.isSuccess()) {
                    //更新驳回信息实例状态
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singletonList(_approveBill));
                    ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, Collections.singletonList(_approveBill));

                    this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "", ""));
                } else {
                    getView().showOperationResult(operationResult);
                }
                break;
            // All selected rows must map to the same non-zero main bill; a 0 in the map marks a
            // report without a bill.
            case "btn_viewcentralreport_l"://中央归口审核
                List<Long> selectedProcessIds = getSelectedProcessIds();
                if (selectedProcessIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "", ""));
                    return;
                }
                //查询流程对应的单据id
                Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(selectedProcessIds);
                //选中的数据中存在有报表未关联到审批单据。
                Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                if (approveBills.contains(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表", "", ""));
                    return;
                }
                if (approveBills.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "", ""));
                    return;
                }
                //打开页面
                CentralOptimization.getInstance().openCentralApproveList(getView(), getModelId(), processRefApproveBillIds, getPluginName(), false);
                break;
            default:
                // btn_unit* items cache the chosen data unit for import and export. Every
                // unmatched item goes to the report engine, and showing empty rows also refreshes
                // the report.
                if (key.startsWith("btn_unit")) {
                    cacheCurrentDataUnitKey(key);
                }
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    if ("btn_showemptyrows".equals(key)) {
                        clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
        }
        // The approve-adjust marker lasts for only one item click.
        getPageCache().remove("approveAdjust");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Relation caches for the current report are dropped when the page closes.
        super.beforeClosed(e);
        removeRelationCache();
    }

    private void doRefresh() {
        // Both branches refresh the current node. Approval pages then re-show save when the report
        // is in audit-adjust mode.
        removeRelationCache();
        if(isApproveBill()){
            clickRefresh();
            List<String> cacheAuditList = getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(this.getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                if(!isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
        }else{
            clickRefresh();
        }
    }

    private void removeRelationCache() {
        // Removes the dimension and member relation caches of the current report, and the
        // approve-adjust marker.
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
    }

    private Boolean checkReportProcessStatus() {
        // True means the report can still be changed: it has no report process id, or its bill
        // status is neither submit nor audit. The id is first passed through
        // ReportHelper.getVrRptProcessId with the spread manager and the current template, period,
        // version, data type and org view.
        Long reportProcessId = getCurrentReportProcessId();
        Long approveBillId = getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(), getPeriodId(), getVersionId(), getDataTypeId(), getOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }
        if (reportProcessId != 0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, approveBillId);
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) && !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }
        return true;
    }

    private void clickBack() {
        // Central bills return to the central list, when the page came from it and not everything
        // was opened, or else close. Otherwise the left tree is shown and the current node's
        // parent is clicked, or the root's first child if the node is gone, making a list level
        // current again.
        if (isCentralBill()) {
            if (CentralOptimization.getInstance().isFromCentralList(getView())&&!CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST,false);
                return;
            } else {
                this.getView().close();
                return;
            }
        }
        //填报界面跳转，点返回则应该跳到进入时界面，
        String currentNodeId = this.getCacheCurrentNodeID();
        TreeNode treeNode = this.getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
            switchShowLeftPanel(true);
            if (currentTreeNode != null) {
                fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());
            } else {
                // With an empty tree, only the left panel is shown and the report container is
                // hidden.
                this.getView().setVisible(true, new String[]{"lefttreepanel"});
                this.getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }
        setParentPageItemVisible(true);
    }

    private void updateReportStatus() {
        // Recomputes report status using the org view of the task's org: first from the
        // dispatch-save record for task and org, else from the decomposed task entity. If neither
        // exists nothing is updated. Either path also refreshes the status tab label.
        String task = getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long reportProcessId = this.getReportProcessId();
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave",
                "id,distorg,orgview",
                qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, orgViewId);
            this.updateReportTabStatus();
            return;
        }

        QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity",
                "orgview",
                qf.toArray());
        if (object != null) {
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, object.getLong("orgview.id"));
            this.updateReportTabStatus();
        }
    }

    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        // Key of the last clicked btn_unit* item; its last character is used as the data unit code
        // by import and export.
        this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("currrentDataUnitKey");
    }

    private String getExportDataEntityName() {
        // Empty text when no report is current or its process no longer exists.
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private Long getTemplateId() {
        // Template of the report that was clicked last, or 0 when a list level is current.
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    /**
     * @return 获取当前任务单的模板的元数据
     */
    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(this.getTemplateId(), "eb_templateentity");
    }

    /**
     *
     * @return 获取当前加载的模板对象
     */
    protected ITemplateModel getTemplateModel(){
        // Null when the template no longer exists.
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        } else {
            return TemplateHelper.parseTemplateModel(templateDynamicObj);
        }
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        // Task process id cached from the report node data; 0 when no report node was clicked.
        return IDUtils.toLong(getProcessIdStr());
    }

    private String getProcessIdStr() {
        return getPageCache().get("current_processid");
    }

    private Long getCurrentReportProcessId() {
        return this.getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(getPageCache().get("current_entity_view_id"));
    }

    private Long getPeriodId() {
        // Each of these three getters reloads the task list. The value is null when the task list
        // is missing.
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 数据导入
     * @param importTypeEnum 导入类型
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        //判断当前选中的节点是否为组织
        //只导入当前报表模板时，不用需要校验组织
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()){
            // Batch import needs an org node focused in the tree. Single import works from the
            // open report and skips this check.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。",
                    "BgTaskExecutePlugin_excel_01",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        // Single import uses the cached org; batch import uses the org of the focused tree node.
        // The nopagemumber setting is read through CommonUtils.getParamSetting and defaults to
        // false.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ? IDUtils.toLong(getPageCache().get("current_org")).longValue() : getLeftCurrentEntityId();
        Boolean nopagenumber = CommonUtils.getParamSetting(getModelId(),
                Arrays.asList(20L, 23L),
                "nopagemumber", () -> false);
        //当导入类型属于模版导入并且开启不含页面维时，判断当前选中组织是否为明细组织
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，只能选择明细组织导入。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", getModelId());
        // Single import passes the task and report processes, the template number, the current
        // page members as defaults, and the data unit (the clicked unit, else the template's).
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                        "BgTaskExecutePlugin_excel_02",
                        "epm-eb-formplugin", new Object[]{}));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                        "BgTaskExecutePlugin_excel_03",
                        "epm-eb-formplugin", new Object[]{}));
                return;
            }
            // 当前页面维使用静作为默认页面维
            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(this.getCurrentDefaultPageDimMemberMap(templateModel)));
            String currentDataUnitKey = this.getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else if (templateModel.getTemplateBaseInfo() != null) {
                formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
            }
        } else {
            // Batch import uses the first grid row's task process as context. An empty grid is
            // refused.
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表没有报表，不允许导入。", "BgTaskExecutePlugin_excel_04", "", new Object[]{}));
                return;
            }
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据",
                "BgTaskExecutePlugin_excel_05",
                "epm-eb-formplugin", new Object[]{}));
        //设置样式
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The importData callback hands the uploaded file to a background job (see
        // handleImportCloseCallBack).
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开导出页面，视为来自非审批页面
     *
     * @param exportTypeEnum 导出类型
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Opened from this page's toolbar, so the current report preselects the chooser.
        openExportDataPage(exportTypeEnum, true);
    }

    /**
     * openExportDataPage 导出时，既能导出当前节点下的报表，也能导出所有节点下的报表；
     * 区别就是 导出当前节点下的报表时，需选中报表
     * @param exportTypeEnum 导出模式
     * @param isNotFromApprovePage 是否来自非审批页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        boolean isApproveBill = this.isApproveBill();
        // Non-approval pages need a focused org and selected rows. Approval pages open a modal
        // chooser seeded with the current report, or 0 for the list operation, and use every grid
        // row's task process.
        if (!checkCurrentLeftNodeIsOrg() && !isApproveBill) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。",
                    "BgTaskExecutePlugin_excel_06",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        List<Long> selectedReportProcessIdSet = this.getSelectedReportProcessIdSet(taskProcessIdMap);
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。",
                    "BgTaskExecutePlugin_excel_07",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[]{}));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Long currentReportProcessId = 0L;
            if(isNotFromApprovePage){
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            taskProcessIdMap = getAllTaskProcessIds();
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(this.getAllProcessIds(true)));
        formShowParameter.setCustomParam("schemeId", this.getView().getFormShowParameter().getCustomParam("taskListId"));
        formShowParameter.setCustomParam("sourceType", "eb_tasklist");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgNodeViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
        // The first entry of taskProcessIdMap becomes the processId context. That is HashMap
        // iteration order, not grid order.
        if (taskProcessIdMap.size() != 0) {
            // 取其中一个任务单作为上下文环境
            formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
        }
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin", new Object[]{}));
        }
        // Data exports pass on the report's active filter and centralized settings, so the export
        // matches what is shown.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null &&
                CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取主界面是显示id或者name
     *
     * @return
     */
    private MemberDisplayTypeEnum getShowDimType() {
        // Parses the display type index cached for the current report and maps it to the enum. A
        // missing index gives NAME.
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * 是否显示空行，未缓存时默认显示
     * @return
     */
    private boolean isShowEmptyRow() {
        // A missing value means show. Any non-empty value other than "true" means hide.
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * 是否显示空列，未缓存时默认显示
     *
     * @return
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 打开报表导出列表
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {

        // Collects the current report context for the export list dialog. If the template no
        // longer exists, it returns without opening anything, after the parameters have already
        // been gathered.
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());

        String versionNumber = getExportDataVersionName();
        formShowParameter.setCustomParam("versionName", versionNumber);

        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        // 有当前数据单位时取其最后一位，否则取模板的数据单位
        String currentDataUnitKey = getCurrentDataUnitKey();
        // A clicked data unit wins, and its last character is the unit code; otherwise the
        // template's data unit is used.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)){
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }else{
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);

        // 页面维度默认值
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));

        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billstatus", getBillStatus());
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);

    }

    public void openReportRuleExecList() {
        // Needs a loaded report engine with a template model and spread manager. Members and
        // dimension views of the open report are passed as JSON.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        Map<String, Set<String>> allMembers = getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查询当前任务组织节点的orgview
     *
     * @return
     */
    private long getCurrentOrgNodeViewId() {
        // Org view of the current task and org; 0 when no decomposed task record matches.
        QFilter qFilter = new QFilter("task", "=", IDUtils.toLong(this.getPageCache().get("current_task")));
        QFilter qFilter1 = new QFilter("org", "=", IDUtils.toLong(this.getPageCache().get("current_org")));
        DynamicObject taskOrg = QueryServiceHelper.queryOne("eb_taskdecompose_entity", "orgview", new QFilter[]{qFilter, qFilter1});
        if (taskOrg == null)
            return 0;
        return taskOrg.getLong("orgview");
    }

    /**
     * 通过当前任务 获取数据类型、版本、期间的id
     *
     * @return
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        // Loads the task list each time; the map is empty when it is missing.
        Map<String, Long> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("current_taskp"), "eb_tasklist", "datatype.id,version.id,year.id");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }
        return map;
    }

    /**
     * 通过当前任务 获取数据类型、版本、期间的名称
     *
     * @return
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        Map<String, String> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("current_taskp"), "eb_tasklist", "datatype.name,version.name,year.name");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }
        return map;
    }

    /**
     * 获取已选择的报表流程ID
     *
     * @param taskProcessIdMap 任务流程id缓存
     * @return 选择的报表流程ID们
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {
        // Fills taskProcessIdMap as a side effect with report process id to task process id,
        // skipping rows without either id. For example, rows (tp 5, rp 9) and (tp 0, rp 8) return
        // [9] and a map of {9: 5}.
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }

        List<Long> processIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);

            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            if (IDUtils.isEmptyLong(taskProcessId))
                continue;
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            processIds.add(reportProcessId);
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        result = processIds;

        return result;
    }

    /**
     * 获取到所有的任务流程ID
     *
     * @return 任务流程ID缓存MAP   reportprocessid-taskprocessid
     */
    private Map<Long, Long> getAllTaskProcessIds() {
        // Same mapping as getSelectedReportProcessIdSet over every grid row, regardless of
        // selection.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        if (entity.size() == 0)
            return taskProcessIdMap;
        for (DynamicObject entryRowEntity : entity) {
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            if (IDUtils.isEmptyLong(taskProcessId))
                continue;
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return taskProcessIdMap;
    }

    /**
     * 当前左树的FocusNode是否是组织
     *
     * @return
     */
    private boolean checkCurrentLeftNodeIsOrg() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0)
            return false;
        // 节点id由三段组成，第三段为"2"时表示组织节点
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3)
            return false;
        if (!"2".equals(s[2]))
            return false;
        return true;
    }

    /**
     * 获取左树当前显示主体
     *
     * @return
     */
    private long getLeftCurrentEntityId() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0)
            return 0;
        // 组织节点id的第二段为主体id
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3)
            return 0;
        if (!"2".equals(s[2]))
            return 0;
        return IDUtils.toLong(s[1]);
    }

    /*
     * 获取当前展示维度成员字段关系
     * @param templateModel
     * @return
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        // For each template page dimension, finds the form field mapped to it in f7_mapping_cache
        // (field key to dimension number) and records the number of the selected member.
        // Dimensions with no mapped field or an empty value are left out. For example, mapping
        // {f7_a: Entity} with f7_a holding member E1 gives {Entity: E1}.
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            String f7serial = this.getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (org.apache.commons.lang3.StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }

            if (value == null)
                continue;


            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }

    public String getMoreModelNumber() {
        // Number of the current model.
        kd.epm.eb.common.ebcommon.common.util.QFBuilder qfBuilder = new kd.epm.eb.common.ebcommon.common.util.QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", this.getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter,
                qfBuilder.toArray());
        return dynamicObject.getString("number");
    }

    /**
     * 提交详情
     **/
    private void submitsDetailClick() {
        // Supervisors filter by supervisor entry, current task list and the selected tasks,
        // templates and orgs. Executors filter by the selected task process ids and themselves.
        // Zero process ids and zero org ids are left out.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //处理选中数据，通过ls_taskprocessid、template.id、org、task过滤
        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            if (dynamicObject.getLong("ls_taskprocessid") != 0){
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            tasks.add((Long) dynamicObject.get("ls_taskid"));
            templateids.add((Long) dynamicObject.get("ls_reportid"));
            if (!Objects.equals(dynamicObject.get("ls_orgid"),0L)){
                orgs.add((Long) dynamicObject.get("ls_orgid"));
            }
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        if (isSupervisorView()) {
            //监督角色
            qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            qFilters.add(new QFilter("id", "in", processids));
            qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
		switch (key) {
            // Steps backward or forward through the cached search hits and clicks the new hit.
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT));
                afterSearchTree();
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterSearchTree();
                break;
            case "expand_all":
                spreadAll();
                break;
            case "shrink_all":
                collapseAll();
                break;
            case "expand_current":
                expandCurrentNode();
                break;
            case "shrink_current":
                shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                statusNumberClick(key);
                break;
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                getReportProcessPlugin().showAttchement("","callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            // Exactly one selected org node is required, with a three-part id ending in type 2.
            // Its entity member number becomes select_org for the commit command.
            case "orgcommit": {
                // 找出所选的组织
                TreeView orgtree = getView().getControl("tasktree");
                getPageCache().put("submitType", "batchCommit");
                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();

                    if (selectedNodes.size() != 1) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Map<String, Object> map = selectedNodes.get(0);
                    String nodeId = (String) map.get("id");
                    String type = nodeId.substring(nodeId.length() - 1);
                    if (!"2".equals(type)) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                    String[] ids = map.get("id").toString().split("_");
                    if (ids.length != 3) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), Long.valueOf(ids[1]));
                    getPageCache().put("select_org", member.getNumber());

                    // 获取当前年度
                    DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                    String yearNumber = "";
                    if (year != null) {
                        yearNumber = year.getString("number");
                    }
                    // 数据锁定和审计追踪参数设置
                    Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                    // 子任务名称信息
                    TreeNode cacheLeftRoot = getCacheLeftRoot();

                    StringBuilder stringBuilder = new StringBuilder();
                    Set<Long> subTaskIds = new HashSet<Long>(16);

                    // Sub-task ids come from the second id part of the org node's children, and
                    // their names are joined with "、" for the prompt; the trailing separator is
                    // removed.
                    if (cacheLeftRoot != null) {
                        // nodeId是组织节点的Id
                        TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, MAXLEVEL);
                        List<TreeNode> children = treeNode.getChildren();
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (TreeNode child : children) {
                                stringBuilder.append(child.getText()).append("、");
                                String[] split = child.getId().split("_");
                                if (split.length == 3){
                                    subTaskIds.add(IDUtils.toLong(split[1]));
                                }
                            }
                        }
                    }

                    // 校验任务是否已禁用
                    String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(subTaskIds);
                    if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                        getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。",
                            "SaveCommand_2", "epm-eb-formplugin", new Object[] {closeTaskNameStr}));
                        return;
                    }

                    String taskName = "";
                    if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                        taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                    }
                    // 当前的任务包信息
                    Map<String, String> dvbNameByCurrentTaskp = getDVBNameByCurrentTaskp();
                    // 数据类型
                    String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                    String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());
                    // 不考虑数据锁定开关打开 展示的提示信息
                    String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织，其中子任务为“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？",
                            "BgTaskExecutePlugin_90", "epm-eb-formplugin", new Object[]{member.getName(),taskName, yearNumber, version, dataType});
                    // 数据锁定开关
                    if (Objects.nonNull(paramMap) && (Boolean)paramMap.get("datalockswitch") ) {
                        // 审计追踪信息
                        Map audittrail = (Map)paramMap.get("audittrail");
                        tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织，其中子任务为“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？",
                                "BgTaskExecutePlugin_91", "epm-eb-formplugin", new Object[]{member.getName(),taskName, yearNumber, version, dataType, ((Map)audittrail.get("name")).get(Lang.get().name())});
                    }

                    // beforeExecute prepares the command, and the report templates it collects go
                    // to the entity commit flow together with the prompt and the orgcommit key. A
                    // Yes then reaches doOrgCommit through confirmCallBack.
                    CommitCommandBGMTaskOrg commitCommandBGMTaskOrg = new CommitCommandBGMTaskOrg("orgcommit");
                    commitCommandBGMTaskOrg.beforeExecute(this);
                    Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMTaskOrg.getRptTemps("orgcommit", getView(), this, getPageCache());
                    // 批量提交
                    ApproveBillUtil.doEntityCommitClick(rptTemps, this,getView(), getPageCache(), getModelId(), getUserId(), tip, key);
                }
                break;
            }
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float": {
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            }
            case "lab_tasktransfer":
                showTaskTransferDialog();
                break;
            case "lab_all":
            case "lab_notprepared":
            case "lab_prepared":
            case "lab_submitted":
            case "lab_checked":
            case "lab_overdue":
            case "lab_readonly":
            case "lab_incomplete":
                clickStatusLab(key);
                break;
            case "designer_float": {
                CommandParam commandParam = new CommandParam("eb_executetask",
                        "eb_examine_report_sketch", "float");
                sendMsg(getView(), commandParam);
                break;
            }
            case "designer_switchlist": {
                CommandParam commandParam = new CommandParam("eb_executetask",
                        "eb_examine_report_sketch", "openList");
                sendMsg(getView(), commandParam);
                break;
            }
            default:
                // Filter label keys go to the shared report filter handling.
                if (key.startsWith("filter_")) {
                    RptPluginCommonLogic.getInstance(this).filterClick(evt);
                    break;
                }
        }
    }

    /**
     * 根据任务包获取业务模型Id
     * @param taskPackId 任务包
     * @return  long
     */
    protected long getBizModelByTaskPack(long taskPackId){
        // Business model of a task list; 0 when the task list is missing.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist",
            "id,bizmodel", new QFilter("id","=",taskPackId).toArray());
        if (dynamicObject != null){
            return dynamicObject.getLong("bizmodel.id");
        }
        return 0L;
    }

    /**
     * 锁定/取消锁定
     * @param key               锁定image key
     */
    private void lockunlockLeftTree(String key){
        // Clicking lockicon stores "false" and shows unlockicon; clicking unlockicon stores "true"
        // and shows lockicon. showFinReport collapses the left panel only while the value is not
        // "true".
        this.getPageCache().put("lockLeftTree","lockicon".equals(key) ? "false" : "true");
        // 锁定逻辑
        this.getView().setVisible(true, new String[]{"lockicon".equals(key) ? "unlockicon" : "lockicon"});
        this.getView().setVisible(false, new String[]{"lockicon".equals(key) ? "lockicon" : "unlockicon"});
    }

    private boolean isLeftTreeLocked(){
        return "true".equals(this.getPageCache().get("lockLeftTree"));
    }

    /**
     * 当前节点展开
     */
    private void expandCurrentNode() {
        // Needs a focused node. Opens it and all its descendants in the cached copy of the tree
        // and sends that subtree to the client.
        TreeView tree = (TreeView) this.getControl("tasktree");
        if(StringUtils.isBlank(tree.getTreeState().getFocusNodeId())){
            this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。", "BgTaskExecutePlugin_32", "epm-eb-formplugin"));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }

        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), MAXLEVEL);
        spreadOrcollapseAllNode(currentNode, true);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    /**
     * 当前节点收缩
     */
    private void shrinkCurrentNode() {
        TreeView tree = (TreeView) this.getControl("tasktree");
        if(StringUtils.isBlank(tree.getTreeState().getFocusNodeId())){
            this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。", "BgTaskExecutePlugin_33", "epm-eb-formplugin"));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), MAXLEVEL);
        spreadOrcollapseAllNode(currentNode, false);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    /**
     * Opens every node, then focuses and clicks the first task list, which reloads the grid for
     * it.
     */
    private void spreadAll() {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        spreadOrcollapseAllNode(root, true);
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void collapseAll() {
        // Keeps the root open but closes each second-level node and everything below it, then
        // focuses and clicks the first child.
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                spreadOrcollapseAllNode(node, false);
            }
        }
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void focusFirstChildNode(TreeView tree, TreeNode root) {
        if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
            tree.focusNode(root.getChildren().get(0));
            tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
        }
    }

    // 当前任务信息信息保存至缓存
    private void cacheLeftRoot(TreeNode rootleft) {
        // The tree is stored as JSON, gzip-compressed and then base64-encoded. Going over the
        // cache size limit ends in a specific message asking to reduce tasks or orgs. A
        // KDException with another code ends without storing; any other throwable is logged and
        // rethrown as a business error.
        try {
            String _cacheTreeNode = SerializationUtils.toJsonString(rootleft);
            getPageCache().put("tasktree", SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheTreeNode)));
        } catch (KDException exception) {
            if (exception.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(exception.getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。", "BgTaskExecutePlugin_100", "epm-eb-formplugin"));
            }
        } catch (Throwable ex) {
            log.error("my_task_cacheLeftRoot_error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    // 获取缓存的任务节点信息
    private TreeNode getCacheLeftRoot() {
        // Reverses cacheLeftRoot. If decompression fails, the raw cached text goes to the JSON
        // parser, and a parse failure returns null.
        String taskTreeCache = getPageCache().get("tasktree");
        if (StringUtils.isNotEmpty(taskTreeCache)) {
            TreeNode node = null;
            try {
                taskTreeCache = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(taskTreeCache));
            } catch (Exception ex) {
                log.error("gzip-uncompress-error:", ex);
            }
            try {
                node = SerializationUtils.fromJsonString(taskTreeCache, TreeNode.class);
            } catch (Exception ex) {
                log.error("json-parse-error:", ex);
            }
            return node;
        }
        return null;
    }

    /**
     * 展开或合并当节点
     *
     * @param treenode treenode
     * @param state    展开或合并状态
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
        // Sets the open flag recursively on the node and all its descendants; null does nothing.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                spreadOrcollapseAllNode(node, state);
            }
        }
    }

    /**
     * 点击选中状态
     *
     * @param key 点击的件数控件key
     */
    private void statusNumberClick(String key) {
        // A pending state preset such as "0,7" becomes an ls_taskstate in-filter cached as
        // qFilters. Without a preset, an older qFilters value stays. The chosen panel is then
        // highlighted, filterCache remembers the key, and the tree is rebuilt with a default
        // click.
        List<QFilter> qFilters = new ArrayList<QFilter>(2);

        String state = this.getPageCache().get("state");
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = transStateFilter(state);
            qFilters.add(qFilter);
        }

        if (!qFilters.isEmpty()) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }

        // 1、得到选中件数的panel Key
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        // 2、选中状态,刷新样式
        updateStatusNumberBC(panelKey);
        this.getPageCache().put("filterCache", key);
        // 3、刷新数据
        refreshTaskTree();
    }

    /**
     * 更新状态的背景颜色
     *
     * @param panelKey panel的名字
     */
    private void updateStatusNumberBC(String panelKey) {
        // The selected panel of the four status panels gets the gray background, and the others
        // are cleared.
        Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");// 清空

        Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");

        // 循环panel，选中的设置颜色，其余清空颜色
        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(panelKey)) {
                this.getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                this.getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }

    }

    /**
     * 流程状态变化
     */
    @Override
    public void workFlowStatusChanged(){
        // Runs only when a task process and a report are current. Relation-graph views become
        // read-only. Otherwise the report's bill state picks one of four layouts: no bill
        // (editable, commit), submitted (read-only, cancel-commit), completed (read-only, approved
        // marker), rejected (editable, commit again).
        if(notEmpty(getProcessId()) && StringUtils.isNotEmpty(this.getPageCache().get("current_rpt"))){
            if(isFromRelationGraph()){
                this.getView().setEnable(false,"save","delattachement","btn_import_data","btn_export_template","currency_convert","btn_attachement");
                this.getView().setVisible(false,"cancelcommit");
                this.getView().setVisible(false, "commit", "approved");
            }else {
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
                switch (existApproveBill) {
                    case EMPTY:
                        this.getView().setEnable(true, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert","btn_attachement");
                        this.getView().setVisible(true, "commit");
                        this.getView().setVisible(false, "cancelcommit", "approved");
                        break;
                    case SUBMIT:
                        this.getView().setEnable(false, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert");
                        this.getView().setVisible(true, "cancelcommit");
                        this.getView().setVisible(false, "commit", "approved");
                        break;
                    case COMPLETED:
                        this.getView().setVisible(true, "approved");
                        this.getView().setVisible(false, "commit", "cancelcommit");
                        this.getView().setEnable(false, "save", "delattachement", "btn_import_data","btn_export_template","approved","currency_convert");
                        break;
                    case REJECT:
                        this.getView().setEnable(true, "save", "delattachement", "btn_import_data","btn_export_template","currency_convert","btn_attachement");
                        this.getView().setVisible(false, "cancelcommit", "approved");
                        this.getView().setVisible(true, "commit");
                        break;
                    default:
                        throw new KDBizException("");
                }
            }
        }
    }

    /**
     * 确认框回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Yes with no savable changes closes the page; with changes, a second confirm
        // (confirmexit) asks about saving.
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (!isModified() || !canSaveReport()) {
                    this.getView().close();
                } else {
                    showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u62a5\u8868\uff1f", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "confirmexit");
                }
            }
        } else if(!"treeNodeClickCallback".equals(callBackId) && !"btncloseCallback".equals(callBackId) && !"confirmexit".equals(callBackId) && !"saveTipCallback".equals(callBackId)){
            if("callback_delete_attachement".equals(callBackId)||"callback_delete_cell_attachement".equals(callBackId)) {
                RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
            }else if("orgcommit".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    doOrgCommit();
                }
                return;
            } else if ("sortInfoConfirm".equals(callBackId)) {
                if (MessageBoxResult.Yes == e.getResult()) {
                    // 保存
                    this.getView().getPageCache().put("isFromItemClickSave","true");
                    new SaveCommand().execute(this);
                }else{
                    handleCommit("commit");
                }
            }
        } else if (e.getResult().equals(MessageBoxResult.Yes)) {
            if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getView().getPageCache().put("callbackflag", "false");
            this.getReportProcessPlugin().saveReportData();
            if ("treeNodeClickCallback".equals(callBackId)) {
                updateReportStatus();
                String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
                    // 设置新的 tab 为当前页签
                    this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
                    // 刷新页签状态
                    updateReportTabStatus();
                }
                this.fireClickNodeEvent();
            } else if ("saveTipCallback".equals(callBackId)) {
                handleCommit("commit");
            } else {
                updateReportStatus();
                this.getView().close();
            }
        } else {
            // No discards the changes by clearing the modified flag, then replays the click,
            // refreshes for saveTipCallback, or closes the page.
            if (isModified()) {
                this.getReportProcessPlugin().setModified(false);
            }
            if ("treeNodeClickCallback".equals(callBackId)) {
                this.fireClickNodeEvent();
            } else if ("saveTipCallback".equals(callBackId)) {
                this.clickRefresh();
            } else {
                this.getView().close();
            }
        }
        // Every callback also reaches the report engine, except the orgcommit branch and the
        // disabled-task return.
        this.getReportProcessPlugin().confirmCallBack(e);
    }

    /**
     * 字段值发生变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry is read; these fields change one at a time.
        Object ob = e.getChangeSet()[0].getNewValue();
        Object obOld = e.getChangeSet()[0].getOldValue();
        if (e.getProperty().getName().equals("model")) {
            // Clearing the model puts the old one back. A real switch saves the new model as the
            // user's selection and drops the saved selections of the old model.
            Long modelId = null == ob ? null : ((DynamicObject) ob).getLong("id");
            if (IDUtils.isNull(modelId) && obOld != null) {
                modelId = ((DynamicObject) obOld).getLong("id");
                setModelObject(obOld);
            }
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            if (obOld != null) {
                Long oldModelId = ((DynamicObject) obOld).getLong("id");
                UserSelectUtils.clearUserSelectByModel(this.getView(), oldModelId);
            }
            // Switching models clears every page-cache entry except a reserved set (show
            // parameter, tree lock, page-dim and filter state, status tab caches), because all
            // other keys refer to the old model.
            Set<String> keys = new HashSet<>(16);
            Set<String> cacheToReserve = Sets.newHashSet(
                    "FormShowParameter", "lockLeftTree", "isPageDimsVisible", "qFilters", "isShowExamineReportList" ,"filtercontainerap_cachedFilterValues");
            addStatusTabNeedReserveKey(cacheToReserve);
            getPageCache().getAll().keySet().forEach((key) -> {
                if (!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            keys.forEach((key) -> {
                getPageCache().remove(key);
            });
            // Panels are reset, the new model is cached, the default year is recalculated and set,
            // and the not-submitted list is reloaded.
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            showExamineReportListPanel(isShowExamineReportList());
            cacheModelId(modelId);
            updateModelLables();
            getModel().setValue("year",null);
            statusNumberClick("notsubmittednum");
            queryYear();
            getModel().setValue("year",IDUtils.toLong(this.getPageCache().get("lastYear")));
            ReportHelper.setLongNameNumDisVisible(modelId,getView());
        } else if ("year".equals(e.getProperty().getName())) {
            // Clearing the year puts the old one back. A real change reloads the not-submitted
            // list and, when a year was set before, saves the new period as the user's default.
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue = changeSet[0].getOldValue();
            if (newValue == null){
                getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
            }else{
                statusNumberClick("notsubmittednum");
                //记住选中的默认年
                if (oldValue != null){
                    WholeUserSelect userSelect = new WholeUserSelect();
                    userSelect.setModel(modelId);
                    userSelect.setPeriod(((DynamicObject) newValue).getLong("id"));
                    UserSelectUtils.saveWholeUserSelect(getView(),userSelect);
                }
            }
        } else if (e.getProperty().getName().startsWith("filter_") && ( ob == null || "".equals(ob))){
            RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
        }
        // A page-dimension F7 set to a member goes to the shared logic, which updates the report
        // for it.
        if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            RptPluginCommonLogic.getInstance(this).propertyChanged(e);
        }
    }

    /**
     * 增加状态页签的缓存Key, 缓存保留
     * @param cacheToReserve
     */
    private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
        // Both keys are derived from the status tab control key, so status tabs survive a model
        // switch.
        String statusTabInitializedCache = "cache_initialize_" + getStatusTabControlKey();
        String statusTabInfoCache = "cache_custom_tab_info_" + getStatusTabControlKey();
        cacheToReserve.add(statusTabInitializedCache);
        cacheToReserve.add(statusTabInfoCache);
    }

    /**
     * 刷新
     */
    @Override
    public void clickRefresh() {
        //判断是否修改了数据 如果修改提示
        if (isModified()){
            // Refreshing would drop unsaved changes, so it is refused until the user saves.
            this.getView().showErrorNotification(ResManager.loadKDString("\u6267\u884c\u5237\u65b0\u524d\u8bf7\u5148\u4fdd\u5b58\u3002","BgTaskExecutePlugin_31","epm-eb-formplugin",new Object[0]));
            return;
        }
        // Replays the current node click, which reloads the list or report from the database.
        this.fireCurrTreeNodeClick();
    }

    /**
     * 校验任务监控
     * @param taskIds 任务id
     * @param reportOperation 执行操作
     */
    public void checkPreTask(Set<Long>taskIds,ReportOperationEnum reportOperation){
        // Lets the task monitor service check the given tasks for the requested operation before
        // the action proceeds.
        BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(),taskIds,reportOperation);
    }

    /**
     * 关闭回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // True return data means an approval bill was created. In every case the status, node,
        // status panel and, during batch commit, the all filter are refreshed.
        if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u521b\u5efa\u5ba1\u6279\u5355\u6210\u529f", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            workFlowStatusChanged();
            fireCurrTreeNodeClick();
            refreshStatusPanel();
            clickStatusAll();
        }  else if ("modelclick".equals(key)) {
            // A model picked in the list dialog is set on the field, which runs the model switch
            // in propertyChanged.
            if(evt.getReturnData() instanceof ListSelectedRowCollection ){
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData.size()>0){
                    this.getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                    BgTaskExecuteHelper.hideExamineBtn(this.getView(),getModelId());
                }
            }
        }else if("floatpasteupdate".equals(key)||"insertFloatRows".equals(key)|| "customSort".equals(key)){
            this.getReportProcessPlugin().closedCallBack(evt);

        } else if ("currency_convert".equals(key)){
            //执行货币折算
            Object res = evt.getReturnData();
            if (res != null && StringUtils.isNotEmpty(res.toString())){
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(ResManager.loadKDString("\u6298\u7b97\u5b8c\u6bd5\uff0c\u8bf7\u5728\u6298\u7b97\u8868\u4e2d\u68c0\u67e5\u6570\u636e\u51c6\u786e\u6027.", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
                }catch (CurrencyConvertException e){
                    this.getView().showTipNotification(e.getMessage());
                }catch (Exception e){
                    log.error("bg-currency-convert-log : " , e );
                    throw new KDBizException(ResManager.loadResFormat("\u6267\u884c\u8d27\u5e01\u6298\u7b97\u51fa\u9519(%1),\u8be6\u60c5\u8bf7\u67e5\u770b\u8d27\u5e01\u6298\u7b97\u65e5\u5fd7\u3002", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
                }
            }
        } else if("callback_upload_cell_attchement".equals(key)){
            //处理附件回调标注
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if("callback_upload_attchement".equals(key)){
            // A finished upload marks the report's template attachment for the current page
            // members.
            Object backData = evt.getReturnData();
            if(backData != null) {
                long reportProcessId = this.getReportProcessId();
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(reportProcessId , pageMembersKey);
            }
        }else if("exportReport".equals(key)) {
            //do nothing
        } else if (key.equals("perioddistribution")) {
            ItemClickEvent changeEvent = new ItemClickEvent(evt.getSource(),"refresh","");
            this.itemClick(changeEvent);
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if (StringUtil.equals(key, "exportReportList")) {
            exportReportList(evt);
        } else if ("refreshCell".equals(key)) {
            if (abstractReportPlugin != null) {
                this.fireCurrTreeNodeClick();
            }
        } else if ("commit".equals(key)) {
            //提交完成后处理
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        }else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        }else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)){
            examineCheckReportCallBack(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if ("needCheckMetricNotNull".equals(key)){
            Object returnData = evt.getReturnData();
            if (returnData != null && "needCheckMetricNotNull".equals((String)returnData)){
                handleCommit("needCheckMetricNotNull");
            }
        }else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        }else if("transfer_callback".equals(key)){
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4efb\u52a1\u8f6c\u4ea4\u6d88\u606f\u5df2\u53d1\u9001\uff1b\u63a5\u6536\u4eba\u540c\u610f\u540e\uff0c\u4efb\u52a1\u8f6c\u4ea4\u6210\u529f\u3002",
                        "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin"));
            }
        }else if("examineCheckResult".equals(key)){
            // The check sketch is shown again for the reports cached under process type plus id.
            // The commit continues only when the check returned success and a pending bill is
            // cached in currBill.
            if (this.getReportProcessPlugin() != null ){
                String json = this.getPageCache().get(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)){
                    List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                    this.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
                }else{
                    this.getView().setVisible(false,"eb_dimcontentpanel");
                }
            }
            String returnData = (String)evt.getReturnData();
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = getPageCache().get("currBill");
            if (org.apache.commons.lang3.StringUtils.isEmpty(currBill)) {
                return;
            }
            ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
            CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(), "bgm_dimrangeselect", this);
        }else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(), this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            // Saves the user's do-not-prompt choice, and commits by org when the result is "true".
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    doOrgCommit();
                }
            }
        } else if ("predictDataCloseCallback".equals(key)) {
            if (Boolean.TRUE.equals(evt.getReturnData())) {
                doRefresh();
            }
        } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (this.getReportProcessPlugin() == null) {
                return;
            }
            String json = this.getPageCache().get(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = SerializationUtils.fromJsonString(json, List.class);
                this.showInContainerDesigner(ShowType.InContainer, examineReportProcessIds);
            } else {
                this.getView().setVisible(false, "eb_dimcontentpanel");
            }
        }
    }

    private void doOrgCommit(){
 
        // Reads the single selected org node again, which the orgcommit click already checked. It
        // gathers the sub-task ids from its children, runs the SUBMIT monitor check, and commits
        // with metric checking before refreshing.
        TreeView orgtree =  this.getView().getControl("tasktree");
        List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
        Map<String, Object> map = selectedNodes.get(0);
        String nodeId = (String)map.get("id");

        TreeNode cacheLeftRoot = getCacheLeftRoot();
        Set<Long> taskIds = new HashSet<>(16);
        if (cacheLeftRoot != null) {
            TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 100);
            List<TreeNode> children = treeNode.getChildren();
            if(CollectionUtils.isNotEmpty(children)){
                for (TreeNode child : children) {
                    String id = child.getId();
                    String[] s = id.split("_");
                    if(s.length==3){
                        taskIds.add(Long.parseLong(s[1]));
                    }
                }
            }
        }

        checkPreTask(taskIds,ReportOperationEnum.SUBMIT);
        this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);
        new CommitCommandBGMTaskOrg("orgcommit").execute(this);
        doRefresh();
    }

    private void refreshStatusPanel() {

        // Redraws the status counters with the current model, role and filter.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw( this.getModelId(), getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.refreshStatusPanel();

    }

    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {

        // Rebuilds the tree for the current model, role and filterCache, clears any search state,
        // and caches the tree for later requests.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw( this.getModelId(), getUserRole(),getPageCache().get("filterCache"),getView());
        //构建树
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();
        TreeSearchUtil.clearSearchPageCache(getPageCache(),
                new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
        //缓存树，用于搜索
        cacheLeftRoot(root);

        // With isClick and an empty tree, the report toolbar and panels are hidden.
        if ((root == null || (root.getChildren() == null || root.getChildren().size() == 0)) && isClick) {
            setItemvisible(false, enableToolbarItemList());
            setItemvisible(false, "flexpanelap1", "flexpanelap2","flexpanelap21", "multrptpanel");
        }
        TreeView tree = this.getControl("tasktree");
        // current_node_id is cleared before the default click, so the listener does not skip it as
        // a repeat click. Approval and relation-graph pages first try the org named in the show
        // parameters, else the first task list.
        if (defaultFocus && root != null && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {

            getPageCache().put("current_node_id", null);
            if (isApproveBill() || isFromRelationGraph()) {
                if (!clickTreeNodeByApprove(root,tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            } else {
                treeNodeClick(root, tree, root.getChildren().get(0));
            }

        }
    }

    private void treeNodeClick(TreeNode root, TreeView tree, TreeNode node) {
        // Focuses and clicks a node, with the root id as parent id.
        tree.focusNode(node);
        tree.treeNodeClick(root.getId(), node.getId());
    }

    private boolean clickTreeNodeByApprove (TreeNode root,TreeView tree) {

        // Looks for a task-list child with a two-part id whose first part equals taskListId, then
        // an org child with a three-part id whose middle part equals orgid. For example,
        // taskListId "12" and orgid "34" match "12_1" and then "12_34_2". The first task list node
        // is expanded before the click.
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = this.getView().getFormShowParameter().getCustomParam("taskListId");
        if (orgid instanceof String && taskListId instanceof String) {
            List<TreeNode> children = root.getChildren();
            if (children != null && children.size() > 0) {
                for (TreeNode cln : children) {
                    String[] split = cln.getId().split("_");
                    if (split.length==2 && StringUtil.equals(split[0],(String) taskListId)) {
                        for (TreeNode orgcln : cln.getChildren()) {
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length==3 &&  StringUtil.equals((String) orgid, strings[1])) {
                                tree.expand((root.getChildren().get(0)).getId());
                                treeNodeClick(root, tree, orgcln);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;

    }

	public void refreshTaskTree() {

        // Rebuilds the tree and clicks the default node.
        refreshTaskTree(true, true);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        // Hides the left split panel when the tree should not show.
        SplitContainer splitcontainerap = (SplitContainer) getControl("splitcontainerap");
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // Shows either the full left tree or the narrow switch panel, never both, and matches the
        // split container to it.
        this.getView().setVisible(true, showLeftTree ? "lefttreepanel" : "treepanelswitchpanelrpt");
        this.getView().setVisible(false, showLeftTree ? "treepanelswitchpanelrpt" : "lefttreepanel");
        switchLeftSplitContainer(showLeftTree);
    }

    private void fireClickNodeEvent() {
        // Replays the click parked before the save confirmation, without going through the tree
        // control.
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        clickTreeNode(event);
    }

    @Override
    public void fireCurrTreeNodeClick() {
        // Calls clickTreeNode directly, so the listener's same-node guard does not apply and the
        // node reloads.
        String nodeid = getPageCache().get("current_node_id");
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        // Null unless both an org and a template are current. Otherwise the filter limits to the
        // model, and when the template defines an org range, also to the current org or any org
        // number inside that range.
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();

        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", this.getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(this.getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin(){
        
        // Rebuilds the engine when it is missing or its class no longer fits the cached report
        // type.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin) ) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }

        return abstractReportPlugin;
    }

    private boolean matchPluginType(AbstractReportPlugin plugin) {

        String rpt_type = null;
        // No plugin, no cached type, or an unknown type all count as a match.
        if (plugin == null || (rpt_type = getPageCache().get("current_rpt_type")) == null) {
            return true;
        }

        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return plugin instanceof DynamicReportProcess;
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return plugin instanceof FixReportProcess;
        }

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // Grid links do nothing in admin mode.
        if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())){
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key){
            case "ls_reportname":
                //报告名称
                Object processid = this.getModel().getValue("ls_taskprocessid", rowIndex);
                // The row's org and report process are cached, then the report opens by clicking
                // its tree node.
                if (processid != null) {
                    cacheSubmitInfo(rowIndex);
                    openReportPage(processid.toString());
                }
                break;
            case "ls_assigner":
                //填报人
                Object userId = this.getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    openUserPage(userId.toString());
                }
                break;
            case "ls_executablecount":
            case "ls_completedcount":
                //已办 or 待办
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = this.getModel().getValue("ls_reportid", rowIndex);
                Object taskId = this.getModel().getValue("ls_taskid", rowIndex);
                Object orgId = this.getModel().getValue("ls_orgid", rowIndex);

                if ("ls_completedcount".equals(key)) {
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));//已办
                }
                if ("ls_executablecount".equals(key)) {
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));//待办
                }
                if(getPageCache().get("current_task")!=null){
                	qFilters.add(new QFilter("task", "=",IDUtils.toLong(getPageCache().get("current_task"))));//任务id
                }else if (taskId!=null) {
                    qFilters.add(new QFilter("task", "=",IDUtils.toLong(taskId)));//任务id
                }
                if(!Objects.equals(orgId,0L)){
                	  qFilters.add(new QFilter("org", "=",IDUtils.toLong(orgId)));//组织id
                }
                if(getPageCache().get("current_taskp")!=null){
                	qFilters.add(new QFilter("task.tasklist.id", "=",IDUtils.toLong(getPageCache().get("current_taskp"))));//方案id
                }
                
                if(templateid!=null){
                	qFilters.add(new QFilter("template.id", "=",IDUtils.toLong(templateid)));//模板id
                }
                if (isSupervisorView()) {
                    qFilters.add(new QFilter("entryentity.supervisor", "=",this.getUserId()));//跟踪人
                } else {
                	qFilters.add(new QFilter("executors.fbasedataid_id", "=",this.getUserId()));//填报人
                }

                openSubmitDetailPage(qFilters);
                break;
            case "splitbills":
            	 //跳转集中审批
            	 RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l",this.getView().getFormShowParameter().getFormId());
            	 // Opens the central approval list for the row's main bill, after a permission
            	 // check; a row without a bill does nothing.
            	 Long processId= (Long)getFocusEntryValue("entryentity", "reportprocess", "id");
            	 Long billId=ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
           		 if(billId==null ||billId==0L){
           			 return;
           		 }
           		 Map<Long, Long> approveMap = new HashMap<>(16);
           		 approveMap.put(processId, billId);
           		 CentralOptimization.getInstance().openCentralApproveList(getView(), this.getModelId(), approveMap, getPluginName(), true);
            	break;
            default:
            		break;
        }
    }

    public void cleanVirtualReportProcess() {
        // Removes the cached last Entity selection of the current report, so getHasPermOrg starts
        // again from the user's selection.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }

    private void openReportPage(String processid) {
        // Finds nodes whose processidall text contains the id and clicks the first; no match or no
        // cached tree does nothing.
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map dataMap = (Map) e.getData();
                return dataMap.containsKey("processidall") && dataMap.get("processidall").toString().contains(processid);
            }
            return false;
        }).collect(Collectors.toList());

        if (nodes != null && !nodes.isEmpty()) {
            cleanVirtualReportProcess();
            TreeView tree = this.getControl("tasktree");
            tree.focusNode(nodes.get(0));
            tree.treeNodeClick((root).getId(), (nodes.get(0)).getId());
        }
    }

    private void showModelForm() {
        // Model lookup list, single select, merged into the model field's existing filters and
        // limited to models where the user has tasks. The choice comes back through the modelclick
        // callback.
        ListShowParameter listShowParameter = new ListShowParameter();
        // 单据list
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        // 单选
        listShowParameter.setMultiSelect(false);
        // 是否显示标题
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("id","in",getModelIdsByTasks()));
        if (listShowParameter.getCustomParams() != null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        // 弹出单据列表界
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        // Yes/No confirm whose answer comes back to confirmCallBack under the given id.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    public String getSpreadKey() {

        return "report";
    }

    public String getModelSign(){
        return "model";
    }

    public boolean isReportNode(){
        // A report counts as open once current_rpt is cached; list-level clicks remove it.
        return  getPageCache().get("current_rpt")!=null;
    }

	protected boolean isModified() {
		// Errors from the engine are shown, and then count as not modified.
		if (isReportNode()) {
			try {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin == null) {
					return false;
				}

				return abstractReportPlugin.isModified();

			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
		}
		return false;
	}

    public TabManager getTaskTabManager(){
        // Restores the manager from the page cache once per request, or starts an empty one.
        if(taskTabManager != null){
            return  taskTabManager;
        }

        String str = getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if(StringUtils.isNotEmpty(str)){
            taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        }else{
            taskTabManager = new TabManager();
        }

        return taskTabManager;
    }

    protected void cacheTaskTabManager(){
        // Writes the manager back; a manager that was never loaded is not written.
        if(taskTabManager != null){
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY",
                    ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    private String getCacheCurrentNodeID() {
        return this.getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        // Compares with the full cached id, including any central-bill suffix.
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    private void setStatus(Object showtype) {
        // pendingnum selects not-submitted and caches states 0 and 7; submitnum selects submitted
        // and caches 3 and 5; anything else selects all. The state is cached after
        // statusNumberClick has run, so that call does not see it; filterContainerInit reads it
        // and clears it.
        try {
            String status = showtype.toString();
            if ("pendingnum".equals(status)) {
                statusNumberClick("notsubmittednum");
                getPageCache().put("state", "0,7");
            } else if ("submitnum".equals(status)) {
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            } else {
                statusNumberClick("allnum");
            }
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    private Long getReportProcessId() {
        // Report process cached by cacheCurrentReportId or cacheSubmitInfo; 0 when none.
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private void setCellTag(Object backData) {
        // With return data, the base64 map gives the member key and remark of the cell to tag.
        if(backData != null) {
            Map<String, Object> data = (Map)SerializationUtils.deSerializeFromBase64((String)backData);

            String memberskey = (String)data.get("memberskey");
            String remark = (String)data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            // Without return data, only the single most recently modified cell attachment of the
            // report is fetched. Its tag is removed when it belongs to the cached memberskey and
            // has neither remark nor attachments.
            String memberskey = getPageCache().get("memberskey");
            if(StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator iterator = dynamicObjects.stream().filter((e) -> {
                            return e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey);
                        }).iterator();

                        while (iterator.hasNext()) {
                            DynamicObject next = (DynamicObject) iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }

    }

    private boolean isApproveBill () {

        // Also caches isApproveBill=1 as a side effect, each time it finds the approveBill
        // parameter.
        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            this.getPageCache().put("isApproveBill","1");
        }
        return flag;
    }

    /**
     * 是否从关系图跳转的
     * @return
     */
    private boolean isFromRelationGraph(){
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * 是否为审批中的审批单
     * @return
     */
    private boolean isInProcessApproveBill() {
        // True only for a bill page whose bill exists and is past save status.
        String param = (String)this.getCustomFormParam("approveBill");
        if(notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    /**
     * 获取审批流状态
     */
    private String getBillStatus(){
        // Central bills report their own status. Otherwise the bill covering this report's
        // template, org, version, data type and period is looked up. When either the report
        // process or the bill is missing, the billstatus show parameter is returned, which may be
        // null.
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if(approveBillInfo!=null && approveBillInfo.isCentralBill()){
            return approveBillInfo.getBillStatus();
        }else{
            Long reportProcessId = this.getReportProcessId();
            QFilter qFilter = new QFilter("id", "=", reportProcessId);
            DynamicObject  reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
            if(reportprocess==null) {
                return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            }
            QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
            approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
            approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
            approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
            approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
            DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
            if (approvebill != null) {
                return approvebill.getString("billstatus");
            } else {
                return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            }
        }
    }

    /**
     * 设置按钮可见性和可编辑性
     * 根据该报表的审批流状态设置
     */
    private void setVisibleAndEnable() {
        //获取审批流据
        String billStatus = this.getBillStatus();
        //审批单界面
        if(this.isApproveBill()){
            // Approval pages hide the editing set that fits the bill status, plus model switching,
            // commit by org and task transfer.
            if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
            }
            this.getView().setVisible(Boolean.FALSE, new String[] { "modelswitch" });

            //审批流界面使用的，不需要提交
            this.getView().setVisible(Boolean.FALSE,new String[]{"orgcommit"});
            this.getView().setVisible(false,new String[]{"lab_tasktransfer"});

        }
        //审批流状态不为空
        if(org.apache.commons.lang3.StringUtils.isNotBlank(billStatus)){
            //审批流状态为提交或审核时：
            //可以导出模板 但不能导入数据
            if (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus)||ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus)) {
                // Submitted or audited reports may export templates but not import data.
                if (!this.isApproveBill()) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "btn_import_data", "btn_export_template" });
                }
                this.getView().setEnable(Boolean.FALSE,new String[]{"btn_import_data"});
                this.getView().setEnable(Boolean.TRUE,new String[]{"btn_export_template"});
            }
        }
        // Central bills never offer single import or export. Back-to-list appears only when the
        // page came from the central list and did not open everything.
        if (isCentralBill()) {
            this.getView().setVisible(CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()),new String[] { "btn_tolist" });
            this.getView().setVisible(false,new String[] { "btn_import_data", "btn_export_template" });
        }
    }

    /**
     * 如果从关系图跳转，隐藏按钮
     */
    private void setVisibleAndEnableByRelationGraph(){
        if(isFromRelationGraph()) {
            // Relation-graph pages are for viewing only, so every editing and submitting control
            // and model switching are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5", "batch_commit", "submits1", "commit", "cancelcommit", "approved", "submits",
                    "examine_check","currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"modelswitch"});
        }
    }

    /**
     * 消息管控界面特殊需求
     */
    private void setVisibleAndEnableByMag(){
        String approveBill = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        // approveBill "2" hides the task toolbar, commit by org and model switching.
        if(!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)){
            getView().setVisible(Boolean.FALSE,new String[]{"tasktool1"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"orgcommit"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"modelswitch"});
        }
    }

    private boolean canSaveReport(){
        //查看全局报表或从关系图进行跳转的，不能保存数据
        if(isSupervisorView() || "true".equals(getPageCache().get("lockedbymutex")) || BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))
                ||isFromRelationGraph()){
            return false;
        }
        //审批流中审核节点可以编辑
        if(isApproveBill()){
            // On approval pages the reject status decides; without one, only an auditor may save.
            // The approve-edit setting for non-leaf cells also allows saving.
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), getApproveBillInfo());
            if(processRejectStatus == null){
                return currentUserIsAuditor();
            }
            //审批流中是否允许编辑非叶子单元格
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.modelId);
            return processRejectStatus.getCanEdit() || approveEditNoLeaf;
        }else{
            // Outside approval, saving is allowed only when the report has no approval bill (value
            // 0).
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(), getApproveBillInfo());
            return existApproveBill.getValue()==0;
        }
    }

    private String getCurAuditNodeName() {
       // Null when the parameter is empty.
       String nodeName = (String)this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
       if(StringUtils.isNotEmpty(nodeName)){
           return nodeName;
       }
       return null;
    }

    /**
     * 当前用户为审核人
     * @return
     */
    private boolean currentUserIsAuditor(){
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

    /**
     * Ends audit-adjust mode for a task process; clickAuditIds is a JSON list of task process ids.
     */
    private void removeAuditId(String taskProId){
        if(StringUtils.isEmpty(taskProId)){
            return;
        }
        if(getPageCache().get("clickAuditIds") != null){
            List<String> clickAuditIds = getCacheAuditList();
            if(clickAuditIds != null && clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList(){
        // Null when no report has entered audit-adjust mode yet.
        if(getPageCache().get("clickAuditIds") == null){
            return null;
        }
        List<String> clickAuditIds = SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

    private void cacheAuditList(String taskProId){
        // Adds the task process to the audit-adjust list once, creating the list when needed.
        if(StringUtils.isEmpty(taskProId)){
            return;
        }
        List<String> clickAuditIds = null;
        if(getPageCache().get("clickAuditIds") != null){
            clickAuditIds = getCacheAuditList();
            if(clickAuditIds != null && !clickAuditIds.contains(taskProId)){
                clickAuditIds.add(taskProId);
            }
        }else{
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    /**
     * 审核后刷新任务执行列表，审核调整前需先保存
     *
     * @param isAudit 是否为审核调整
     */
    public void auditRefresh(boolean isAudit) {
        // Audit adjustment requires saved data first; the refresh then reloads the current node.
        if (isAudit && isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //任务执行界面刷新
        fireCurrTreeNodeClick();
    }

    /**
     * 根据审批单情况修复所选行的任务过程状态
     */
    private void updateProcessStatus() {

        // Maps each selected row's bill state to a task state (1 underway, 2 completed, else
        // unstarted), then saves only the task processes whose stored state differs. Rows without
        // a task process or template are ignored, and the success message shows even when nothing
        // changed.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows==null||rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String,String> map = new HashMap<>();
        for (int row : rows) {
            Long taskProcessid = (Long)this.getModel().getValue("ls_taskprocessid",row);
            Long templateId = (Long)this.getModel().getValue("ls_reportid",row);
            if (taskProcessid!=null && templateId!=null){
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill((Long) this.getModel().getValue("reportprocess", row));
                if (existApproveBill==1){
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.UNDERWAY.getNumber());
                }else if (existApproveBill==2){
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.COMPLETED.getNumber());
                }else{
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.UNSTARTED.getNumber());
                }
            }
        }
        Set<String> taskProcessIdSet = map.keySet();

        DynamicObjectType dynamicObjectType =  BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {

            String id = process.getString("id");
            if (StringUtils.isNotEmpty(map.get(id))&&!map.get(id).equals(process.getString("state"))){
                process.set("state",map.get(id));
                taskProcessSave.add(process);
            }
        }

        if (taskProcessSave.size()>0){
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功", "BgTaskExecutePlugin_77", "epm-eb-formplugin", new Object[0]));

    }

    /**
     *批量提交中时，切换到全部状态。
     */
    private void clickStatusAll() {
        // After a bill is created during batch commit, the list switches to all, so the committed
        // rows stay visible.
        String  isBatchCommit = getPageCache().get("isBatchCommit");
        if (Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick("allnum");
        }
    }

    /**
     * 过程明细穿透填报明细是否显示
     *
     * @param node
     */
    private void setWeaveVisible(TreeNode node) {
        // The weave description button appears only when the node's template has a weave
        // description; nodes without data hide it.
        Map<String, String> map = (Map<String, String>) node.getData();
        if (map == null || map.size() == 0) {
            setItemvisible(false, "btn_weavedesc");
            return;
        }
        String templateid = map.get("templateid");
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity",
                new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateid))});
        setItemvisible(exist, "btn_weavedesc");
    }

    /**
     * 需要加锁
     * 参数 isNeedMutexLock 为 false 或查看全局报表时不需要加锁
     * @return 是否需要加锁
     */
    @Override
    public boolean isNeedMutexLock() {
        // Pages opened with isNeedMutexLock "false" and supervisor views never lock.
        if ("false".equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock")) || isSupervisorView()) {
                return false;
        }
        return true;
    }

    @Override
    public String getMutexKey() {
        /*
        报表锁定键：组织+模板+版本+数据类型+期间
         */
        String orgId = getPageCache().get("current_org");
        String templateId = getPageCache().get("current_rpt");
        String versionId = null, dataTypeId = null, periodId = null;
        getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist");
        if (taskP != null) {
            versionId = taskP.getString("version.id");
            dataTypeId = taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        String key = addCentralBillInfo(String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId));
        return key;
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases this page's report lock when the page is released.
        super.pageRelease(e);

        if(isNeedMutexLock()){
            getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

	@Override
	public void destory() {
		// Releases resources of the report engine.
		if (abstractReportPlugin != null) {
			abstractReportPlugin.destory();
		}
	}

    private Map<String,Long> getDefaultFromCustomParam() {
        // JSON map of dimension number to member id; null when the parameter is absent or empty.
        String defDimMemberStr = (String)this.getView().getFormShowParameter().getCustomParam("defalutValue");
        if(defDimMemberStr==null||StringUtils.isEmpty(defDimMemberStr)){
            return  null;
        }
        Map<String,Long> defvalueMap = (Map<String,Long>)SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
        return defvalueMap;
    }

    private void cacheSubmitInfo(int rowIndex) {
        // 缓存组织ID
        getPageCache().put("curOrgId", this.getModel().getValue("ls_orgid", rowIndex).toString());
        Object reportprocess = this.getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。","","",new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        // 缓存当前报表实例ID
        getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent args) {
        // Colors the state cell of each bound row: unprepared or incomplete use COLOR[0],
        // completed uses COLOR[1], others COLOR[2]. Row indexes count from the event's start
        // index.
        List<RowDataEntity> rows = args.getRows();
        if (rows != null) {
            List<CellStyle> styleList = new ArrayList<CellStyle>(16);
            int i = args.getStartIndex();
            for (RowDataEntity entity : rows) {

                DynamicObject dataEntity = entity.getDataEntity();
                String status = dataEntity.getString("ls_taskstate");
                String color;
                if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
                    color = BgConstant.COLOR[0];
                }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    color = BgConstant.COLOR[1];
                }else{
                    color = BgConstant.COLOR[2];
                }
                CellStyle style =new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
            entryGrid.setCellStyle(styleList);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // Offers every displayable task state in both the common and the scheme filter, relabeling
        // incomplete.
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        String state = getPageCache().get("state");
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        taskState.setMulti(true);
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (value.isShow()){
                ComboItem item = new ComboItem();
                if(value == BgTaskStateEnum.INCOMPLETE){
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin", new Object[0])));
                }else{
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);
        // A pending state preset becomes the default selection and sets the status labels. It is
        // then cleared and needDefaultQuery set to false, so it applies once.
        if (StringUtils.isNotEmpty(state)){
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            handleStatusLabVisible(Arrays.asList(split));
            getPageCache().put("state","");
            getPageCache().put("needDefaultQuery","false");
        }
        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Reworks the filter panel's conditions into the page cache, then replays the focused node
        // so the list reloads with them.
        getPageCache().put("needDefaultQuery","false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        while (iterator.hasNext()){
            QFilter next = iterator.next();
            // State conditions are removed from the list. A multi-value list that includes overdue
            // is refused. The value is converted by transStateFilter into an ls_taskstate filter,
            // which is added back below.
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);

                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString(
                                "不支持多选“已逾期”。",
                                "BgTaskExecutePlugin_94", "epm-eb-formplugin", new Object[]{}));
                    }
                }
                String valueStr = String.valueOf(next.getValue());
                transStateFilter = transStateFilter(valueStr);



                iterator.remove();
            }

            // 模板是多选F7，需要特殊处理
            if("template.id".equals(next.getProperty())){
                // 如果是：( or or or )形式
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                } else { // 如果不是：( or or or )形式
                    Object value = next.getValue();
                    if (value instanceof MultiBaseDataFilterValue) {
                        Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                        if (trueValue instanceof ArrayList) {
                            List<Long> ids = new ArrayList<>(10);
                            for (Object id : (ArrayList) trueValue) {
                                ids.add(IDUtils.toLong(id));
                            }
                            trueValue = ids;
                        }
                        QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);
                        iterator.remove();
                        templateFilter.add(qFilter);
                    }
                }
            }
            if("template".equals(next.getProperty())){
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                }
            }

        }
        // The overdue flag is cached separately, because transStateFilter drops overdue from the
        // state filter.
        if(reportStates != null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())){
            getView().getPageCache().put("overdue", "1");
        } else {
            getView().getPageCache().remove("overdue");
        }
        if (transStateFilter != null){
            qFilters.add(transStateFilter);
        }
        // 根据模板id进行重新设置filter
        if (CollectionUtils.isNotEmpty(templateFilter)){
            qFilters.addAll(templateFilter);
        }
        // Fast filters and regular filters are cached base64-serialized, and an empty string
        // clears them.
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters",
                        SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters",
                    SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }
        TreeView control = (TreeView) this.getControl("tasktree");

        // The focused node is clicked again with searchClick set, so the same-node guard lets it
        // through. On first use no node has focus yet, so the first child is clicked to create
        // focus and then clicked again.
        Map<String, Object> focusNode = control.getTreeState().getFocusNode();
        if (focusNode == null) {
            // 第一次可能focusNode还没创建
            TreeNode root = getCacheLeftRoot();
            if (root != null) {
                List<TreeNode> children = root.getChildren();
                if(CollectionUtils.isNotEmpty(children)){
                    // 默认是会选中第一个子节点
                    treeNodeClick(root, control, root.getChildren().get(0));
                    focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");
                    getPageCache().put("searchClick", "true");
                    control.treeNodeClick(parentId, id);
                }}
        }else {
            String parentId = (String) focusNode.get("parentId");
            String id = (String) focusNode.get("id");
            getPageCache().put("searchClick", "true");
            control.treeNodeClick(parentId, id);
        }
        // 处置过程的是否显示
        handleStatusLabVisible(reportStates);

    }

    // 状态过滤器
    private QFilter transStateFilter(String value) {
        // Removes brackets, splits on commas, drops the overdue number and trims. For example,
        // "[0, 7]" gives ls_taskstate in ("0","7"). A value holding only overdue returns null.
        value = value.replace("[","");
        value = value.replace("]","");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<>(10);
        for (String s:split){
            // 把 逾期过滤掉保留逾期以外的过滤
            if (!ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)){
                strings.add(s.trim());
            }
        }
        QFilter qFilter = null;
        if(strings.size() > 0){
            qFilter = new QFilter("ls_taskstate", "in", strings);
        }
        return qFilter;
    }

    // 快速过滤
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Each fast filter value is "fields#text". Comma-separated fields and "\b"-separated texts
        // expand into every field and text LIKE pair, one list per fast filter. For example,
        // "name,number#ab" gives name LIKE ab and number LIKE ab.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)){
                String property = valueStr.substring(0,valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#")+1);
                if (property.contains(",")){
                    String[] propertySplit = property.split(",");
                    for(String s : propertySplit){
                        if(value.contains("\b")){
                            String[] strings = value.split("\b");
                            for(String string : strings){
                                QFilter qFilter = new QFilter(s, "LiKe", string);
                                filters.add(qFilter);
                            }
                        }else {
                            QFilter qFilter = new QFilter(s, "LiKe", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    // 可能value会存在多个值
                    if(value.contains("\b")){
                        String[] strings = value.split("\b");
                        for(String string : strings){
                            QFilter qFilter = new QFilter(property, "LiKe", string);
                            filters.add(qFilter);
                        }
                    }else {
                        QFilter qFilter = new QFilter(property, "LiKe", value);
                        filters.add(qFilter);
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName ,args);
    }

    //如果编制方案有搜索过滤 对应的专用过滤面板F7则需要过滤 否则不过滤
    private void setSchemeSearchFilter(String fieldName,BeforeFilterF7SelectEvent args) {
        // Limits the filter panel's template, task, org and assigner F7s to the id sets cached by
        // the list, when such a set exists; other fields get an empty filter list.
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private boolean isReadonly(){
        // Read-only flag cached by loadReport from the template.
        return "1".equals(getPageCache().get("isreadonly"));
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        // Import job result arrives as nested JSON: taskinfo, then data. A status key closes the
        // page silently. On failure an error file, if any, is downloaded and counted, with the
        // stored message cut to 2000 characters. The node is refreshed after success or failure.
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo == null || taskInfo.size() <= 0 || !taskInfo.containsKey("data")
                    || taskInfo.get("data") == null) {
                return;
            }
            Map<String, Object> data = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) taskInfo.get("data"), HashMap.class);
            if (data.containsKey("status")){
                // 返回了status时直接关闭页面，不给提示
                getView().close();
                return;
            }
            boolean success = (boolean) data.get("success");
            if (success) {
                getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01",
                                        "epm-eb-formplugin", new Object[0]));
            } else {
                String errorMessage = (String) data.get("errorMessage");
                String errorFileId = (String) data.get("errorFileId");
                // 存在错误文件
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId,
                            "eb_exportfilelist");
                    if (dynamicObject != null
                            && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                        ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask",
                                ApplicationTypeEnum.BGM.getAppnum(), 10000);
                        IClientViewProxy clientViewProxy = getView()
                                .getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", dynamicObject.getString("url"));
                        int download = dynamicObject.getInt("downloadcount") + 1;
                        dynamicObject.set("downloadcount", download);
                        dynamicObject.set("errormsg",
                                errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }
                getView()
                        .showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage)
                                ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1",
                                        "epm-eb-formplugin", new Object[0])
                                : errorMessage);
            }
            fireCurrTreeNodeClick();
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        // A returned file URL and custom parameters start the import as a background job, whose
        // result comes back as importDataCloseCallBack.
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String,Object> returnMap = (Map<String,Object>) backData;
            if(returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")){
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, getView(), getModelId());
                CloseCallBack closeCallBack = new CloseCallBack(this,"importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo,getView());
            }
        }
    }

    private void exportReportList(ClosedCallBackEvent event) {
        // Runs the chosen export requests. A success tip also opens the download centre; otherwise
        // any failure text is shown.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(),new CloseCallBack(this,"exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)){
                    this.getView().showSuccessNotification(success);
                    //打开下载中心界面
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)){
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData) {

        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo == null || taskInfo.size() <= 0) {
                return;
            }
            Map<String, String> data = (Map<String, String>) SerializationUtils
                    .fromJsonString((String) taskInfo.get("data"), HashMap.class);
            if (data == null || data.size() <= 0) {
                return;
            }
            String errorMessage = data.get("errorMessage");
            String exportFileId = data.get("exportFileId");
            // 存在错误信息
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)) {
                getView().showErrorNotification(errorMessage);
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId,
                        "eb_exportfilelist");
                if (dynamicObject != null
                        && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask",
                            ApplicationTypeEnum.BGM.getAppnum(), 10000);
                    IClientViewProxy clientViewProxy = getView()
                            .getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", dynamicObject.getString("url"));
                    getView()
                            .showSuccessNotification(
                                    ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10",
                                            "epm-eb-formplugin", new Object[0]));
                    int download = dynamicObject.getInt("downloadcount") + 1;
                    dynamicObject.set("downloadcount", download);
                    SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                }
            }
        }
    }

    /**
     * 展示审核错误报表清单
     */
    private void treeNodeForExamineReport() {
        // 展示审核错误报表页
        showExamineReportListPanel(true);
        // Shows the check report list panel and fills it for the current selection.
        BgExamineReportCommand examineReportCommand = new BgExamineReportCommand("examinereport_inlist");
        examineReportCommand.execute(this);
    }

    /**
     * 审核报表页面关闭回调：无返回数据时关闭当前页面，否则切回报表列表
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            getView().close();
            return;
        }

        showExamineReportListPanel(false);
    }

    /**
     * 显示审核错误报表清单面板
     */
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // The flag is stored as "1" or removed, so isShowExamineReportList and model switches see
        // the current state.
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap1"});
        // 做刷新状态的标记
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    // 是否处于审核错误报表清单界面
    private boolean isShowExamineReportList() {
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(getView(), com);
    }

    public void dealMsg(CommandParam com) {
        RptPluginCommonLogic.getInstance(this).dealMsg(com);
    }

    // 批量标记报表和指定报表
    @Override
    public void examineRemark(String number) {
        // Needs a live spread for the current report. Colors cells from this report's check
        // results, using each check's sign color; a non-empty number limits it to that check.
        if (getReportProcessPlugin().getSpreadManager() == null){
            getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。",
                        "ReportQueryProcess_72", "epm-eb-formplugin", new Object[] {}));
            return;
        }
        // 通过报表处理Id取批注结果
        final Long reportProcessId = getCurrentReportProcessId();
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(reportProcessId);

        // 有错误批注的时候报表，标记
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }else {
            // 如果不是按钮批量标记则只标记一张表
            if (StringUtils.isNotEmpty(number)){
                examineCheckReportV1List = examineCheckReportV1List.stream().filter(s
                        -> s.getExamineNumber().equals(number)).collect(Collectors.toList());
            }
            // 获取批注的颜色
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
            getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {

        // With check results, records which report the sketch shows (currentFloatId) and the
        // report list under process type plus id. It then closes any floating designer and opens
        // the sketch in the designer container, or floating with the examineFloatClose callback.
        // Without results the sketch is told to close.
        List<ExamineCheckReportV1> examineCheckReportV1s = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (CollectionUtils.isNotEmpty(examineCheckReportV1s)) {
            this.getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
            this.getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));
            this.getView().setVisible(true, new String[]{"eb_dimcontentpanel"});
            this.getPageCache().put("isExamineVisible", "true");
            FormShowParameter showParameter = new FormShowParameter();
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap()));
            String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_examine_report_sketch");
            this.beforeShowDesigner(pageId, false);
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("reportProcessIds", SerializationUtils.toJsonString(reportIds));
            showParameter.setFormId("eb_examine_report_sketch");
            showParameter.getOpenStyle().setShowType(showType);
            if (showType == ShowType.InContainer) {
                showParameter.getOpenStyle().setTargetKey("designer");
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            }
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        } else {
            CommandParam commandParam = new CommandParam("eb_executetask", "eb_examine_report_sketch", "closeTab", new Object[0]);
            sendMsg(this.getView(), commandParam);
        }
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        // A floating designer that is already open is closed first. isNoExecuteShowInDesigner is
        // set only during that close, and the new page id is remembered only for floating forms.
        IFormView view = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (view != null) {
            this.setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            this.getView().sendFormAction(view);
            this.clearCache("isNoExecuteShowInDesigner");
        }

        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private String getSortInfoKey() {
        // Sort order changes are cached per report process.
        return "sortInfo" + getCurrentReportProcessId();
    }

    private void handleCommit(String commit) {
        // Unsaved savable changes first ask to save; saveTipCallback comes back here. From the
        // handled-list page, commit only resets the reject status and swaps commit for
        // cancel-commit.
        if (isModified() && canSaveReport()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "saveTipCallback");
        } else if (isFromHasDealPage()) {
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getReportProcessId(), this.getApproveBillId());
            getView().setVisible(false, "commit");
            getView().setVisible(true, "cancelcommit");
        } else {
            // Re-entry after the metric check removes the flag and reruns the batch or single
            // command according to submitType. A fresh commit sets submitType, updates status, and
            // keeps the flag only during the command.
            if ("needCheckMetricNotNull".equals(commit)) {
                this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
                if ("batchCommit".equals(this.getPageCache().get("submitType"))) {
                    this.getCommitPlugin("batch_commit").execute(this);
                } else {
                    this.getCommitPlugin("commit").execute(this);
                }
            } else {
                this.getPageCache().put("submitType", "commit");
                updateReportStatus();
                // 提交时要求校验指标非空
                this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                this.getCommitPlugin("commit").execute(this);
                this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
            }
        }
    }

    protected CommitCommandBGMTask getCommitPlugin(String key) {
        // Subclasses can supply a different commit command.
        return new CommitCommandBGMTask(key);
    }

    protected void afterCancelCommit() {
        // Refreshes buttons, report, status panel and tree without a default click, after
        // cancel-commit.
        workFlowStatusChanged();
        fireCurrTreeNodeClick();
        refreshStatusPanel(); // 刷新状态面板
        refreshTaskTree(true, false);
    }

    protected Set<Long> getTaskIds() {
        // Returns null rather than an empty set when nothing is selected, so callers must check.
        // Duplicate task ids collapse into one.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行。", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        Set<Long> set = new HashSet<>(16);
        for (int row : rows) {
            Long taskId = (Long) this.getModel().getValue("ls_taskid", row);
            set.add(taskId);
        }
        return set;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshTaskTree();
                break;
            case "open": {
                Donothing operate = (Donothing) args.getSource();
                OperateOption option = operate.getOption();
                // The open operation may carry the report processes and bills to open, which
                // CentralOptimization reads from the page cache.
                String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
                if (StringUtils.isNotEmpty(params)) {
                    // 存打开报表涉及的 processId 和 billId
                    this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
                }
                openRpt(CentralOptimization.getInstance().isFromCentralList(this.getView()));
                break;
            }
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject": {
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                // Reject from the list uses the selected rows' report processes and lets the
                // parent refresh.
                List<Long> selectedProcessIds = getSelectedProcessIds();
                ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), this.getApproveBillId(), getModelId(), selectedProcessIds);
                // 刷新父页面
                this.getView().sendFormAction(parentView);
                break;
            }
            case "rejectonreport": {
                // 单报表驳回
                List<Long> _selectedProcessIds = getSelectedProcessIds();
                ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), getPluginName(), this.getApproveBillId(), getModelId(), _selectedProcessIds);
                break;
            }
            default:
                break;
        }
    }

    private void openRpt(boolean isAll) {
        // 获取所有处理任务及其对应的状态
        Map<Long, String> taskProcessStatusMap = this.getTaskProcessStatus(isAll);
        if (taskProcessStatusMap.size() == 0) {
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        Set<Long> processIds = new HashSet<>(getAllProcessIds(true)); // 存在全局过滤时，按过滤中的 processIds 再次过滤
        Set<Long> bills = new HashSet<>(16);
        List<Long> filterProcessIds = new ArrayList<>(16);
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.getView());
        processBillMap.forEach((key, value) -> {
            filterProcessIds.add(ConvertUtils.toLong(key));
            bills.addAll(value);
        });
        if (processBillMap.size() != 0) {
            processIds.retainAll(filterProcessIds);
        }
        // 获取 taskProcess 和 报表 process 的映射关系
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(taskProcessStatusMap.keySet());
        String centralBillStatus = getCentralBillStatus();
        TreeNode finalRoot = root;
        List<TreeNode> allNodes = TreeSearchUtil.getNodeList(finalRoot);
        List<TreeNode> nodes = allNodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) e.getData();
                if (dataMap.containsKey("processidall") && contains(dataMap.get("processidall").toString(), taskProcessStatusMap.keySet())) {
                    if (notEmpty(centralBillStatus)) {
                        // 集中审批时，显示的状态是单据的状态
                        dataMap.put("reportProcessStatus", centralBillStatus);
                    } else {
                        dataMap.put("reportProcessStatus", taskProcessStatusMap.get(IDUtils.toLong(dataMap.get("processid"))));
                    }
                    Long reportProcessId = taskProcessToReportProcessMap.get(IDUtils.toLong(dataMap.get("processid")));
                    Long bill = ConvertUtils.toLong(dataMap.get(CentralOptimization.CENTRAL_BILL));
                    if (reportProcessId != null && reportProcessId != 0L && processIds.contains(reportProcessId)) {
                        // 存在单据过滤时，需要判断 单据是否存在
                        if (bill != 0L && !bills.contains(bill)) {
                            return false;
                        }
                        dataMap.put("reportProcessId", reportProcessId);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }).collect(Collectors.toList());
        List<TabInfo> tabInfos = getTabInfos(nodes);
        handleTab(tabInfos);
        Tab reporttab = this.getControl("reporttab");
        TabInfo selectedTabInfo = this.getTaskTabManager().getSelectedTabInfo();
        // If the selected tab is already current, clickTreeNode is called directly; otherwise
        // activating it leads through reportTabSelected.
        if (selectedTabInfo != null) {
            String currentTab = reporttab.getCurrentTab();
            String toSelectTab = selectedTabInfo.getTabKey();
            if (currentTab.equals(toSelectTab)) {
                clickTreeNode(new TreeNodeEvent(this.getControl("tasktree"), "0", toSelectTab));
            } else {
                reporttab.activeTab(toSelectTab);
            }
        }
    }

    private void activeSelectedTab() {
        // 激活上一次所选中的Tab
        Tab reporttab = this.getControl("reporttab");
        TabInfo selectedTabInfo = this.getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            reporttab.activeTab(selectedTabInfo.getTabKey());
            Long centralBill = ConvertUtils.toLong(selectedTabInfo.getUserObject(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0L) {
                this.cacheApproveBillId(centralBill);
                Map<Long, Boolean> inProcessApproveBills = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(centralBill));
                boolean isInProcess = inProcessApproveBills.getOrDefault(centralBill, false);
                if (isInProcess) {
                    ApproveUtils.getInstance().saveCurApproveBillReadRecord(centralBill, getReportProcessId());
                }
            }
        }
    }

    private boolean contains(String processIdAll, Set<Long> processIds) {
        // True when the text contains the decimal form of any of the ids.
        for (Long processId : processIds) {
            if (processIdAll.contains(processId.toString())) {
                return true;
            }
        }
        return false;
    }

    private void setParentPageItemVisible(boolean visible) {
        // On approval pages, toggles the parent's list panel and, on the audit page, its submit
        // and cancel buttons the other way round, then sends the change to the parent.
        if (this.isApproveBill()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            parentView.setVisible(visible, "flexpanelap");
            if (isFromAuditPage()) {
                parentView.setVisible(!visible, "btn_submit", "btn_cancel");
            }
            getView().sendFormAction(parentView);
            setCollapsible("splitcontainerap", "splitpanelap", visible);
        }
    }

    /**
     * @param containerKey 容器控件标识
     * @param panelKey     容器面板标识
     * @param collapsible  是否可折叠
     */
    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    private List<Long> getSelectedProcessIds() {
        // Report process ids of the selected rows.
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        return getSelectedProcessIds(rows, true);
    }

    private List<Long> getSelectedProcessIds(int[] rows, boolean isReportProcessId) {
        // isReportProcessId picks the reportprocess id or the ls_taskprocessid value of each row;
        // an empty selection returns an empty list.
        List<Long> processIds = new ArrayList<>(16);
        if (rows.length == 0) {
            return processIds;
        }
        for (int row : rows) {
            String fieldName = "ls_taskprocessid";
            String propertyName = null;
            // isReportProcessId 用于标识获取汇报树还是任务树的 Id
            if (isReportProcessId) {
                fieldName = "reportprocess";
                propertyName = "id";
            }
            Object fieldValue = this.getModel().getValue(fieldName, row);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        }
        return processIds;
    }

    private List<Long> getAllProcessIds(boolean isReportProcessId) {
        // Same as getSelectedProcessIds over every row.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            return new ArrayList<>(16);
        }
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return getSelectedProcessIds(rows, isReportProcessId);
    }

    private void invokeParentOperation(String operateKey) {
        RptPluginCommonLogic.getInstance(this).invokeParentOperation(operateKey);
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        TabManager tabManager = this.getTaskTabManager();
        List<CustomStatusTab> customStatusTabs = this.getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        map.put(this.getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = this.getControl("reporttab");
        if (StringUtils.isNotEmpty(statusTabId) && reportTab != null) {
            reportTab.activeTab(statusTabId);
            this.updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * 更新已读状态信息
     *
     * @param cusControlKey 自定义容器key
     * @param statusTabId   更新的打开的标签tabId
     */
    private void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        // 未开启多状态标签功能/未初始化多状态标签/非审批流程下 状态栏不显示已读未读状态信息
        if (!isOpenStatusTab() || !this.curCustomInitialized(cusControlKey) || !this.isInProcessApproveBill()) {
            // Read marks only apply with status tabs on, initialised, and on a bill in process.
            return;
        }
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab tabItemInfo = customStatusTabInfo.getStatusTabByTabId(statusTabId);
        if (tabItemInfo == null || StringUtils.isEmpty(tabItemInfo.getTabName())) {
            // 当前切换的标签不存在 不需要更新已读未读状态信息
            return;
        }

        // 清空状态名称
        tabItemInfo.setTabStatusName("");
        this.updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
    }

    @Override
    public void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {
        // Converts the closed ids into the closeTabs event payload, so they follow the normal tab
        // closing path.
        if (CollectionUtils.isEmpty(statusTabIds)) {
            return;
        }

        List<Map<String, Object>> closeInfo = new ArrayList<>(statusTabIds.size());
        for (String tabId : statusTabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            map.put("closable", true);

            closeInfo.add(map);
        }

        this.customEvent(new CustomEventArgs(this.getView().getControl(this.getStatusTabControlKey()), cusControlKey, "closeTabs", SerializationUtils.toJsonString(closeInfo)));
    }

    // 获取任务处理的状态
    private Map<Long, String> getTaskProcessStatus(boolean isAll) {
        // Maps task process id to its grid state, for all rows or only the selected ones.
        Map<Long, String> processStatusMap = new HashMap<>(16);
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        for (int i = 0; i < rowCount; i++) {
            if (isAll || selectRows.contains(i)) {
                String fieldName = "ls_taskprocessid";
                String propertyName = null;
                Object fieldValue = this.getModel().getValue(fieldName, i);
                if (fieldValue instanceof DynamicObject) {
                    fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
                }
                String processStatus = (String) this.getModel().getValue("ls_taskstate", i);
                processStatusMap.put(ConvertUtils.toLong(fieldValue), processStatus);
            }
        }
        return processStatusMap;
    }

    /**
     * 如果页签有变化 执行重新渲染
     */
    public void statusTabReLoad() {
        // Compares the serialized old and new tab lists. A changed id set re-renders everything;
        // the same ids with other content update only the tabs; no change but a moved focus
        // updates focus only.
        TabManager tabManager = getTaskTabManager();
        String statusTabControlKey = getStatusTabControlKey();
        if (!isOpenStatusTab() || !this.curCustomInitialized(statusTabControlKey)) {
            return;
        }

        // 源数据
        String sourceFocusTabKey = this.getCurSelStatusTabId(statusTabControlKey);
        String targetFocusTabKey = tabManager.getSelectedTabInfo() != null ? tabManager.getSelectedTabInfo().getTabKey() : null;

        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        List<CustomStatusTab> sourceCustomStatusTabs = this.getCustomStatusTabInfo(statusTabControlKey).getCustomStatusTabs();

        // 页签的焦点发生变化
        boolean focusChange = !StringUtil.equals(sourceFocusTabKey, targetFocusTabKey);

        boolean tabInfoChange = !StringUtil.equals(SerializationUtils.toJsonString(sourceCustomStatusTabs),
                SerializationUtils.toJsonString(customStatusTabs));

        if (tabInfoChange && CollectionUtils.isNotEmpty(customStatusTabs)) {
            // 页签集合变化时重新渲染custom控件
            if (compareTabIdsChange(customStatusTabs, sourceCustomStatusTabs)) {
                statusTabReLoad(statusTabControlKey, customStatusTabs, targetFocusTabKey);
            } else {
                //否则只更新区别页签的状态
                updateStatusTabs(statusTabControlKey, new HashSet<>(customStatusTabs), targetFocusTabKey);
            }
        } else if (!tabInfoChange && focusChange) {
            // 仅焦点变化，更新焦点
            focusStatusTab(statusTabControlKey, targetFocusTabKey);
        }
    }

    /**
     * 将tabManager中的tabs转为statusTabReLoad需要的参数
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        //页签显示的名称 1表简单名称 2表全名
        String reportTitleShowType = "2";
        //页签是否展示状态
        boolean isShowReportStatus = true;
        // Title style and status display come from the param setting row for this model (node 16
        // for BG models, else 11). Without a row, full names and statuses are shown.
        int nodeId =  ModelUtil.isBGModel(getModelId()) ? 16 : 11;
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        try (DataSet ds  = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql , new Object[]{nodeId, modelId} )) {
            Map<String, Object> paramMap = null;
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String paramJson = row.getString("fparams");
                if (StringUtils.isNotEmpty(paramJson)) {
                    paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
                    if (paramMap.get("reporttitle") != null) {
                        reportTitleShowType = String.valueOf(paramMap.get("reporttitle"));
                    }
                    if (paramMap.get("reporttabshowstatus") != null) {
                        isShowReportStatus = (Boolean) paramMap.get("reporttabshowstatus");
                    }
                }
            }
        }

        // Read records and in-process state come from the page's bill, or per tab from its central
        // bill when opened from the central list.
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());

        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        Set<Long> centralBills = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tabs)) {
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
            if (fromCentralList) {
                tabs.forEach(e -> centralBills.add(ConvertUtils.toLong(e.getUserObject(CentralOptimization.CENTRAL_BILL))));
                readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(centralBills, UserUtils.getUserId());
                inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(centralBills);
            }

            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            String entityName = "";
            for (TabInfo tab : tabs) {
                Member member = modelCacheHelper.getMember("Entity", (String)tab.getUserObject("orgNumber"));
                if (member != null) {
                    entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ?
                            member.getSimpleName() : member.getName();
                }
                String tabName =  entityName + " " + tab.getTabName();

                if (fromCentralList) {
                    approveBillId = ConvertUtils.toLong(tab.getUserObject(CentralOptimization.CENTRAL_BILL));
                }

                List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);
                String statusNumber;
                // Outside an in-process bill the tab shows its report status. Inside one, an
                // unread tab that is not selected shows UNREAD, and any other tab shows no status.
                if (!isInProcess) {
                    statusNumber = (String) tab.getUserObject("reportProcessStatus");
                } else {
                    if (!hasReadProcessIds.contains(IDUtils.toLong(tab.getUserObject("reportProcessId")))
                            && !tab.isSelected()) {
                        statusNumber = BgTaskStateEnum.UNREAD.getNumber();
                    } else {
                        statusNumber = null;
                    }
                }
                String statusName = isShowReportStatus ?  BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                String statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                CustomStatusTab customStatusTab = new CustomStatusTab(tab.getTabKey(),
                        tabName,
                        statusName,
                        statusColor,
                        true);
                customStatusTabs.add(customStatusTab);
            }
            return customStatusTabs;
        }
        return new ArrayList<>(0);
    }

    private void initStatusTabs() {
        // Initialises the status tab control once, when it is enabled and a model is known.
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId()) && !this.curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    private void updateReportTabStatus() {
        // Sets the selected status tab's label and color from the report status, or from the
        // central bill, and stores that status on the managed tab.
        if (!isOpenStatusTab()) {
            return;
        }
        String statusTabControlKey = getStatusTabControlKey();
        String curSelStatusTabId = this.getCurSelStatusTabId(statusTabControlKey);
        String statusStr;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                    new QFilter("id", "=", getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }
        CustomStatusTab curSelStatusTab = this.getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);
        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            this.updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);
            TabInfo tabInfo = this.getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                this.cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        // Reads the isOpenStatusTab switch from the form model.
        return (Boolean) getModel().getValue("isOpenStatusTab");
    }

    private void showTaskTransferDialog() {
        // Needs the cached task list; builds the transfer list for the selected year, and
        // transfer_callback reports the result.
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = getModel().getDataEntity().getDynamicObject("year");
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString(
                "转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin"));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    private void updateStateCount() {
        // Labels are first reset to zero counts, then filled from the counts of the cached task
        // list.
        this.resetOtherLab("lab_all");
        for (String labKey : LAB_KEYS) {
            Label label = (Label) getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey, 0));
        }
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        Map<String, Integer> stateCountMap = BgTaskExecuteHelper.getStateCountMap(myTaskList, LAB_KEYS);

        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                Integer integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                Label label = (Label) getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey, integer));
            }
        }
    }

    /**
     * 处理状态标签可见
     */
    private void handleStatusLabVisible(List<String> reportStates) {
        // Null or all shows every label; otherwise only the labels for the chosen states are
        // shown.
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            this.getView().setVisible(true, LAB_KEYS);
            this.resetOtherLab("lab_all");
        } else {
            this.getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                keys.add(ReportQueryStatusEnum.getKeyByNumber(reportState));
            }
            this.getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    private void clickStatusLab(String labKey) {
        // Highlights the clicked label and refills the grid for it.
        this.resetOtherLab(labKey);
        fillEntryEntity(labKey);
    }

    private void resetOtherLab(String key) {
        // The chosen label gets the theme color and all others the default text color.
        for (String labKey : LAB_KEYS) {
            if (!key.equals(labKey)) {
                setLabelForceColor(labKey,"#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap<>(1);
        oldMap.put("fc", colorCode);
        this.getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        // Rebuilds the grid rows from the cached task list, filtered by label, in one batch
        // between beginInit and endInit, and applies the state colors.
        getModel().deleteEntryData("entryentity");
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList =
                (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        BgTaskExecuteHelper.filterMyTaskList(myTaskList, labKey);
        Map<String, Set<Integer>> colorMap = new HashMap<>(myTaskList.size());
        getModel().beginInit();
        TableValueSetter setter = BgTaskExecuteHelper.getTableValueSetter(myTaskList, colorMap);
        setStateColor(colorMap);
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", setter);
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        // No style list means nothing to color.
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)){
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public Long getApproveBillId() {
        // Approval pages take the bill from the bill interface; other pages ask
        // CentralOptimization.
        if (isApproveBill()) {
            return ApproveBillEditSupport.super.getApproveBillId();
        } else {
            return ApproveOptimization.getInstance().getApproveId(this.getView());
        }
    }

    private String getCentralBillStatus() {
        // Null unless the page shows a central bill.
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        return approveBillInfo != null && approveBillInfo.isCentralBill() ? approveBillInfo.getStatus4Rpt() : null;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        // Refreshes the report, status panel and tree, with a default click only after batch
        // commits, then shows the operation result or a plain success.
        if (returnData == null) { return; }
        RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
        String operationResultStr = returnDataMap.getOpResult();

        clickRefresh();
        refreshStatusPanel();
        this.refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
        OperationResult operationResult;
        // 提示信息
        if (operationResultStr != null) {
            operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
            this.getView().showOperationResult(operationResult);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
        }
    }
}
