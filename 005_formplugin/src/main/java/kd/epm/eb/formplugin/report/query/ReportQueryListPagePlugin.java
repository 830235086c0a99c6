/*
 * Drives a report-query list page: six filter F7 fields (model, business model, org view, period,
 * version, data type) plus seven status checkboxes decide which report processes are listed, and
 * opened reports are hosted in report tabs. When the filters change, filterChange reads task
 * processes and report processes for the chosen filters and works out which orgs and templates the
 * user may see, then builds the org tree and the template catalog tree. The permitted id sets and
 * the tree node maps travel through the page cache as Base64-serialized values. verifyQuery turns
 * the focused tree nodes, the ticked statuses and the highlighted status label into the custom
 * parameters of each list query. Opened reports are handled by RptPluginCommonLogic and by a fixed
 * or dynamic AbstractReportPlugin, chosen from the cached report type.
 */
package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.helper.TemplateHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 报表列表自定义事件
 * 1.获取控件
 * 2.获取过滤条件
 * 3.定制列功能
 */
public class ReportQueryListPagePlugin extends ReportFormPlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, SearchEnterListener, IBgTaskExecutePlugin, MainPage {

    private static final Log log = LogFactory.getLog(ReportQueryListPagePlugin.class);
    private static final String MODEL_F7 = "filterf7_model";//报表列表的体系
    private static final String BUSINESS_MODEL_F7 = "filterf7_businessmodel";//报表列表的业务模型
    private static final String ENTITY_MEMBER_F7 = "filterf7_entitymember";//报表列表的组织
    private static final String PERIOD_MEMBER_F7 = "filterf7_periodmember";//报表列表的年度
    private static final String VERSION_MEMBER_F7 = "filterf7_versionmember";//版本
    private static final String DATA_TYPE_MEMBER_F7 = "filterf7_datatypemember";//数据类型

    private static final String TEMP_ORG_LAB = "orglab";
    private static final String TEMP_TEMPLATE_LAB = "templatelab";
    /**
     * ORG_TREE_VIEW and TEMP_TREE_VIEW are the keys of the two tree controls, and they are also
     * page-cache keys holding each tree's root node as JSON, which searchTree and searchNext read
     * back for text search.
     */
    private static final String ORG_TREE_VIEW = "orgtreeview";
    private static final String TEMP_TREE_VIEW = "temptreeview";
    private static final String BTN_BATCHOPEN = "btn_batchopen";

    //状态复选框
    private static final String READONLY = "readonly";
    /**
     * Together with READONLY above, these are the model keys of the status checkboxes; each LAB_
     * key below is "lab_" followed by one of them, and getCheckStatus depends on that by stripping
     * the prefix to reach the matching checkbox.
     */
    private static final String CHECKED = "checked";
    private static final String SUBMITTED = "submitted";
    private static final String PREPARED = "prepared";
    private static final String NOTPREPARED = "notprepared";
    private static final String ALL = "all";
    private static final String INCOMPLETE="incomplete";

    /**
     * Clickable status labels; queryDataListEvent writes a per-status count into their text, and
     * handleClick colours the selected one.
     */
    private static final String LAB_ALL = "lab_all";
    private static final String LAB_NOTPREPARED = "lab_notprepared";
    private static final String LAB_PREPARED = "lab_prepared";
    private static final String LAB_SUBMITTED = "lab_submitted";
    private static final String LAB_CHECKED = "lab_checked";
    private static final String LAB_READONLY = "lab_readonly";
    private static final String LAB_INCOMPLETE = "lab_incomplete";
    /**
     * Page-cache key holding the key of the currently highlighted status label; checkParams turns
     * it into the "currentStatus" query parameter, and it is removed when the matching checkbox is
     * unticked.
     */
    private static final String SELECTED_LAB = "select_lab";

    private static final String TABAP = "tabap";
    private static final String ORGTABPAGE = "orgtabpage";
    private static final String TEMPTABPAGE = "temptabpage";
    /**
     * Holds the key of the tree control that belongs to the selected side tab; refreshTabInfo and
     * refreshTree keep it in step with TABSELECTED.
     */
    private static final String TREEVIEW_ID_CACHE = "treeEntity";
    /**
     * Holds the key of the selected side tab page (org or template); search and searchNext use it
     * to pick which tree and node map to search.
     */
    private static final String TABSELECTED = "tabSelected";

    //权限相关的缓存
    private static final String ORGIDSET = "orgIdSet";
    /**
     * Permission caches, each a Base64-serialized Set of Long ids: the plain keys hold the union
     * used to build the trees, the HASPERM keys hold ids permitted through normal permissions, and
     * the NOPERM keys hold ids reachable only because the user executes or supervises the task
     * process.
     */
    private static final String TEMPLATEIDSET = "templateIdSet";
    private static final String HASPERMORGIDSET = "hasPermOrgIdSet";
    private static final String HASPERMTEMPLATEIDSET = "hasPermtTemplateIdSet";
    private static final String NOPERMORGIDSET = "noPermOrgIdSet";
    private static final String NOPERMTEMPLATEIDSET = "noPermtTemplateIdSet";

    //查询
    private static final String ORG_SERCH_BEFORE = "org_serch_before";
    /**
     * Previous/next buttons of the two tree searches; click maps the "before" keys to a step of -1
     * and the "next" keys to a step of +1.
     */
    private static final String ORG_SERCH_NEXT = "org_serch_next";
    private static final String TEMP_SERCH_BEFORE = "temp_serch_before";
    private static final String TEMP_SERCH_NEXT = "temp_serch_next";

    private static final String ORG_SEARCH = "orgsearch";
    private static final String TEMP_SEARCH = "tempsearch";
    /**
     * Cleared whenever the trees are rebuilt or the list is reset, so a stale search does not
     * carry over.
     */
    private static final String SEARCH_TEXT_CACHE = "searchTextCache";

    //树节点焦点
    private static final String LFOCUS = "lfocus";
    /**
     * LFOCUS and RFOCUS hold the id of the focused node in the org tree and the template tree;
     * getCustomParam looks those ids up in the node maps to decide which orgs and templates to
     * query.
     */
    private static final String RFOCUS = "rfocus";

    //树节点缓存
    private static final String ORGNODE = "orgnode";
    /**
     * ORGNODE and TEMPLATENODE hold a Base64-serialized map from node id to TreeNode, filled by
     * cacheAllNode when a tree is built and read on every node click, search and query.
     */
    private static final String TEMPLATENODE = "templatenode";

    private static final String REPORT_FILTER_AP = "reportfilterap";
    /**
     * Set when the All checkbox is ticked and removed at the end of every verifyQuery.
     */
    private static final String SELECT_ALL = "selectall";

    /**
     * The iteration order of this list is the order in which getCheckStatus reads the checkboxes,
     * queryDataListEvent fills label counts and resetOtherLab repaints labels.
     */
    public static final List<String> LAB_KEYS = Arrays.asList(LAB_ALL,LAB_NOTPREPARED,LAB_PREPARED,LAB_SUBMITTED
            ,LAB_CHECKED,LAB_READONLY,LAB_INCOMPLETE);

    // 本页签维度过滤f7
    public static final List<String> FILTER_MEMBER_F7 = Arrays.asList( MODEL_F7,BUSINESS_MODEL_F7,ENTITY_MEMBER_F7
                                                        , PERIOD_MEMBER_F7,VERSION_MEMBER_F7,DATA_TYPE_MEMBER_F7);

    /**
     * Created by initReportPlugin for the fixed or dynamic report type; it stays null when neither
     * type applies, in which case a spread action service is registered instead.
     */
    private AbstractReportPlugin abstractReportPlugin = null;
    /**
     * Set by searchSchemeValue only when an assigned scheme exists, which makes afterCreateNewData
     * skip the task-based defaults.
     */
    private Boolean isloaded=false;

    /**
     * Decides the custom parameters of every list query: after a reset, or once right after a
     * filter F7 was cleared, they are set to null; otherwise the current selection is saved, built
     * by getCustomParam and checked by checkParams, and any missing filter or unticked status set
     * also yields null.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // isReset is put by afterDoOperation on "reset" and only removed at the end of
        // filterChange, so every query in between runs without parameters.
        if (StringUtils.isNotEmpty(getPageCache().get("isReset"))) {
            queryParam.setCustomParam(null);
        } else {
            // clearF7 is put by propertyChanged when a filter F7 is emptied and is consumed here,
            // so only the next query goes without parameters.
            if (StringUtils.isNotEmpty(getPageCache().get("clearF7"))) {
                queryParam.setCustomParam(null);
                getPageCache().remove("clearF7");
            } else {
                // checkmodel only shows tips for missing filters; it does not stop the query,
                // which is why checkParams repeats the null checks.
                checkmodel();
                // The selection is saved before validation, so an incomplete selection is stored
                // with 0 ids for the empty F7 fields.
                setUserSelect();
                Map<String, Object> customParam = getCustomParam();
                boolean b = checkParams(customParam);
                if (!b) {
                    queryParam.setCustomParam(null);
                } else {
                    queryParam.setCustomParam(customParam);
                }
            }
        }
        // The SELECT_ALL flag only lives until the next query.
        getPageCache().remove(SELECT_ALL);
        return super.verifyQuery(queryParam);
    }

    /**
     * Lets the user sort and filter each list column except "repstatus", which is left with the
     * base settings.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        // 开启排序|过滤功能

        for (SortAndFilterEvent event : list) {
            if ("repstatus".equals(event.getColumnName())) {    // 填报状态特殊处理
                continue;
            }
            event.setSort(true);
            event.setFilter(true);
        }

    }

    @Override
    public void beforeCreateFilterInfo(CreateFilterInfoEvent event) {
        super.beforeCreateFilterInfo(event);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);

        filterChange();
        updateModelLables();
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("repstatus");
        cellStyleRule1.setForeColor(BgConstant.COLOR[0]);
        // Rows whose repstatus is '0' or '11' get the first colour of BgConstant.COLOR; rows with
        // '5' get the second.
        cellStyleRule1.setCondition("repstatus == '0' || repstatus == '11'");
        cellStyleRules.add(cellStyleRule1);

        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("repstatus");
        cellStyleRule2.setForeColor(BgConstant.COLOR[1]);
        cellStyleRule2.setCondition("repstatus == '5'");
        cellStyleRules.add(cellStyleRule2);
    }

    /**
     * On the "reset" operation the five F7 fields after the model are emptied while the model is
     * kept.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if ("reset".equals(key)) {
            // The flag is set before the fields are cleared so that propertyChanged returns at
            // once for each null value instead of setting clearF7 or reloading trees.
            getPageCache().put("isReset", "true");
            List<String> list = Arrays.asList(BUSINESS_MODEL_F7, ENTITY_MEMBER_F7
                    , PERIOD_MEMBER_F7, VERSION_MEMBER_F7, DATA_TYPE_MEMBER_F7);
            resetF7Value(list);
            // With the business model now empty, filterChange skips its query block and only marks
            // the page initialised and removes isReset.
            filterChange();
        }
        super.afterDoOperation(e);
    }

    /**
     * Fills customParam with the six F7 ids and two status sets: "status" holds every ticked
     * status and "currentStatus" the statuses of the highlighted label; returns false when the map
     * is null, any F7 is empty, or no checkbox is ticked.
     */
    public boolean checkParams(Map<String, Object> customParam) {
        if (customParam == null) {
            return false;
        }
        DynamicObject model_f7 = (DynamicObject) getModel().getValue(MODEL_F7);
        if (model_f7 == null) {
            return false;
        } else {
            customParam.put("model", model_f7.getLong("id"));
        }
        DynamicObject business_model_f7 = (DynamicObject) getModel().getValue(BUSINESS_MODEL_F7);
        if (business_model_f7 == null) {
            return false;
        } else {
            customParam.put("businessModel", business_model_f7.getLong("id"));
        }
        DynamicObject entitymember_f7 = (DynamicObject) getModel().getValue(ENTITY_MEMBER_F7);
        if (entitymember_f7 == null) {
            return false;
        } else {
            customParam.put("view", entitymember_f7.getLong("id"));
        }
        DynamicObject periodmember_f7 = (DynamicObject) getModel().getValue(PERIOD_MEMBER_F7);
        if (periodmember_f7 == null) {
            return false;
        } else {
            customParam.put("period", periodmember_f7.getLong("id"));
        }
        DynamicObject versionmember_f7 = (DynamicObject) getModel().getValue(VERSION_MEMBER_F7);
        if (versionmember_f7 == null) {
            return false;
        } else {
            customParam.put("version", versionmember_f7.getLong("id"));
        }
        DynamicObject datatypemember_f7 = (DynamicObject) getModel().getValue(DATA_TYPE_MEMBER_F7);
        if (datatypemember_f7 == null) {
            return false;
        } else {
            customParam.put("datatype", datatypemember_f7.getLong("id"));
        }

        Boolean allValue = (Boolean) getModel().getValue(ALL);
        Boolean notpreparedValue = (Boolean) getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean) getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean) getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean) getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean) getModel().getValue(READONLY);
        Boolean inCompleteValue =(Boolean) getModel().getValue(INCOMPLETE);



        // With no checkbox ticked there is nothing to list, so the query goes without custom
        // parameters.
        if (!allValue && !notpreparedValue && !preparedValue && !submittedValue && !checkedValue && !readonlyValue&&!inCompleteValue) {
            return false;
        }

        // The set is put into the map before it is filled; the map keeps the reference, so the
        // later additions still reach the query.
        Set<String> status = new HashSet<>(16);
        customParam.put("status", status);
        Set<String> currentStatus = new HashSet<>(16);
        // Only the first ticked status, in the order All, not prepared, prepared, submitted,
        // checked, read-only, incomplete, is auto-highlighted when no label was selected yet.
        // Example: All unticked, prepared and submitted ticked, nothing selected: status becomes
        // {PREPARED, SUBMITTED}, lab_prepared is highlighted and currentStatus is {PREPARED}.
        boolean isFirst = true;
        String currentLab = getPageCache().get(SELECTED_LAB);
        Set<String> checkStatus = getCheckStatus();
        // When a label is already selected, currentStatus comes only from that label, whichever
        // checkboxes are ticked.
        if (StringUtils.isNotEmpty(currentLab)) {
            switch (currentLab) {
                // The All label stands for the individually ticked boxes, not for every status in
                // the enum.
                case LAB_ALL:
                    currentStatus.addAll(checkStatus);
                    break;
                case LAB_NOTPREPARED:
                    currentStatus.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());
                    break;
                case LAB_PREPARED:
                    currentStatus.add(ReportQueryStatusEnum.PREPARED.getNumber());
                    break;
                case LAB_SUBMITTED:
                    currentStatus.add(ReportQueryStatusEnum.SUBMITTED.getNumber());
                    break;
                case LAB_CHECKED:
                    currentStatus.add(ReportQueryStatusEnum.CHECKED.getNumber());
                    break;
                case LAB_READONLY:
                    currentStatus.add(ReportQueryStatusEnum.READONLY.getNumber());
                    break;
                case LAB_INCOMPLETE:
                    currentStatus.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());
                    break;
                default:
                    break;
            }
        }
        // With All ticked the status set is taken from the six boxes and the method returns before
        // the single-status branches.
        if (allValue) {
            // 状态查询条件
            status.addAll(checkStatus);
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_ALL);
                currentStatus.addAll(checkStatus);
                isFirst = false;
            }
            customParam.put("currentStatus", currentStatus);
            return true;
        }
        if (notpreparedValue) {
            status.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_NOTPREPARED);
                currentStatus.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());
                isFirst = false;
            }
        }
        if (preparedValue) {
            status.add(ReportQueryStatusEnum.PREPARED.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_PREPARED);
                currentStatus.add(ReportQueryStatusEnum.PREPARED.getNumber());
                isFirst = false;
            }
        }
        if (submittedValue) {
            status.add(ReportQueryStatusEnum.SUBMITTED.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_SUBMITTED);
                currentStatus.add(ReportQueryStatusEnum.SUBMITTED.getNumber());
                isFirst = false;
            }
        }
        if (checkedValue) {
            status.add(ReportQueryStatusEnum.CHECKED.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_CHECKED);
                currentStatus.add(ReportQueryStatusEnum.CHECKED.getNumber());
                isFirst = false;
            }
        }
        if (readonlyValue) {
            status.add(ReportQueryStatusEnum.READONLY.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_READONLY);
                currentStatus.add(ReportQueryStatusEnum.READONLY.getNumber());
                isFirst = false;
            }
        }
        if (inCompleteValue) {
            status.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());
            if (isFirst && StringUtils.isEmpty(currentLab)) {
                handleClick(LAB_INCOMPLETE);
                currentStatus.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());
                isFirst = false;
            }
        }

        customParam.put("currentStatus", currentStatus);
        return true;
    }

    /**
     * Collects the status numbers of the ticked boxes by stripping "lab_" from each label key to
     * get the checkbox key; lab_all is skipped. Example: with only "submitted" ticked,
     * lab_submitted maps to the SUBMITTED number and the result holds that one value.
     */
    private Set<String> getCheckStatus() {
        Set<String> set = new HashSet<>(LAB_KEYS.size());
        for (String labKey : LAB_KEYS) {
            if (!labKey.equals(LAB_ALL) && (Boolean) getModel().getValue(labKey.replace("lab_", ""))) {
                set.add(ReportQueryStatusEnum.getNumberByKey(labKey));
            }
        }
        return set;
    }

    /**
     * Builds the org and template id sets from the focused tree nodes and the permission caches,
     * plus the period, version and data-type ids; returns null when the org node map is empty or
     * no model is chosen, which makes checkParams reject the query.
     */
    private Map<String, Object> getCustomParam() {
        Map<String, Object> params = new HashMap<>(16);

        // 组织范围
        String orgrange = (String) getModel().getValue("orgrange");

        // 左树节点id
        String orgSelect = getPageCache().get(LFOCUS);
        String orgNode = getPageCache().get(ORGNODE);
        // The org part is only added when a range, a focused org node and the org node map all
        // exist; otherwise no org keys go into the map.
        if (StringUtils.isNotEmpty(orgrange) && StringUtils.isNotEmpty(orgSelect) && StringUtils.isNotEmpty(orgNode)) {
            // orgrange "1" to "4" select ONLY, DIRECTSUB, ALL and ALL_DETAIL_INCLUDE; any other
            // value keeps ONLY.
            RangeEnum rangeEnum = RangeEnum.ONLY;
            switch (orgrange) {
                case "1":
                    rangeEnum = RangeEnum.ONLY;
                    break;
                case "2":
                    rangeEnum = RangeEnum.DIRECTSUB;
                    break;
                case "3":
                    rangeEnum = RangeEnum.ALL;
                    break;
                case "4":
                    rangeEnum = RangeEnum.ALL_DETAIL_INCLUDE;
                    break;
                default:
                    break;
            }

            Map<String, TreeNode> orgMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgNode);
            if (orgMap == null || orgMap.size() == 0 || getModelId() == 0) {
                return null;
            }
            TreeNode treeNode = orgMap.get(orgSelect);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

            // A long number lists ancestor numbers separated by "!", so its last segment is the
            // member's own number; for example "A!B!C" yields "C". The tree root has long number
            // "Entity" without a separator and is used as it stands.
            String longNumber = treeNode.getLongNumber();
            String number;
            if (longNumber.contains("!")) {
                String[] split = longNumber.split("!");
                number = split[split.length - 1];
            } else {
                number = longNumber;
            }
            // Expands the focused member to every member of the chosen range inside the org view
            // of the entity F7.
            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getIdFormDynamicObject(ENTITY_MEMBER_F7), number, rangeEnum.getIndex());
            if (!members.isEmpty()) {
                // "orgId" keeps the range members permitted by normal permissions; the key is left
                // out when none overlap.
                String hasPermOrgIdSetStr = getPageCache().get(HASPERMORGIDSET);
                if (StringUtils.isNotEmpty(hasPermOrgIdSetStr)) {
                    Set<Long> hasPermOrgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasPermOrgIdSetStr);
                    Set<Long> collect = members.stream().filter(x -> hasPermOrgIdSet.contains(x.getId())).map(x -> x.getId()).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("orgId", collect);
                    }
                }

                // "noPermOrgId" keeps the range members the user reaches only as executor or
                // supervisor.
                String noPermOrgIdSetStr = getPageCache().get(NOPERMORGIDSET);
                if (StringUtils.isNotEmpty(noPermOrgIdSetStr)) {
                    Set<Long> noPermOrgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(noPermOrgIdSetStr);
                    Set<Long> collect = members.stream().filter(x -> noPermOrgIdSet.contains(x.getId())).map(x -> x.getId()).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("noPermOrgId", collect);
                    }
                }
            }
        }

        // 右树节点id
        String tempSelect = getPageCache().get(RFOCUS);
        // For the template tree the focused node and all of its descendants are collected, so
        // focusing a catalog takes every template below it.
        String templatenode = getPageCache().get(TEMPLATENODE);
        if (StringUtils.isNotEmpty(templatenode) && StringUtils.isNotEmpty(tempSelect)) {

            Map<String, TreeNode> templateMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(templatenode);

            TreeNode treeNode = templateMap.get(tempSelect);
            if (treeNode != null) {
                HashSet<Long> templateId = new HashSet<>(16);
                // Catalog nodes are collected too; the intersections below keep only ids present
                // in the cached template sets.
                getTemplateId(treeNode, templateId);

                // "tempId" and "noPermTempId" are filled the same way as the org keys, from the
                // permitted and executor/supervisor template caches.
                String hasPermTemplateIdSetStr = getPageCache().get(HASPERMTEMPLATEIDSET);
                if (StringUtils.isNotEmpty(hasPermTemplateIdSetStr)) {
                    Set<Long> hasPermTemplateIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasPermTemplateIdSetStr);
                    Set<Long> collect = templateId.stream().filter(x -> hasPermTemplateIdSet.contains(x)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("tempId", collect);
                    }
                }

                String noPermTemplateIdSetStr = getPageCache().get(NOPERMTEMPLATEIDSET);
                if (StringUtils.isNotEmpty(noPermTemplateIdSetStr)) {
                    Set<Long> noPermTemplateIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(noPermTemplateIdSetStr);
                    Set<Long> collect = templateId.stream().filter(x -> noPermTemplateIdSet.contains(x)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("noPermTempId", collect);
                    }
                }

            }

        }
        // These three keys are only added when all three fields have values; checkParams puts the
        // same keys again from the same fields.
        Object periodValue = getModel().getValue(PERIOD_MEMBER_F7);
        Object versionValue = getModel().getValue(VERSION_MEMBER_F7);
        Object dataTypeValue = getModel().getValue(DATA_TYPE_MEMBER_F7);
        if (periodValue != null && versionValue != null && dataTypeValue != null) {
            params.put("period", ((DynamicObject) periodValue).getLong("id"));
            params.put("version", ((DynamicObject) versionValue).getLong("id"));
            params.put("datatype", ((DynamicObject) dataTypeValue).getLong("id"));
        }
        return params;
    }

    /**
     * Depth-first walk adding the id of the node and of every descendant to templateSet.
     */
    private void getTemplateId(TreeNode treeNode, HashSet<Long> templateSet) {
        templateSet.add(IDUtils.toLong(treeNode.getId()));
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                getTemplateId(child, templateSet);
            }
        }
    }

    /**
     * Fills the filters when the page opens: a saved whole user selection is restored as it was;
     * otherwise defaults come from the user's last model, the latest assigned scheme, the latest
     * task (only when no scheme was found), permission checks, and all statuses ticked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The saved selection is the FilterParamPOJO written by setUserSelect in each verifyQuery.
        FilterParamPOJO filterParamPOJO = (FilterParamPOJO) UserSelectUtils.getWholeUserSelect(getView(), FilterParamPOJO.class);
        // initF7 suppresses filterChange in most propertyChanged branches while the fields are
        // filled one by one, so the trees are built once at the end.
        getPageCache().put("initF7", "true");
        if (filterParamPOJO != null) {
            initF7(filterParamPOJO);
        } else {
            // Setting the model fires the model branch of propertyChanged, which clears the other
            // F7 fields and applies setDefaultF7 before the scheme and task values overwrite them.
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_F7, false);
            getModel().setValue(MODEL_F7, modelId);
            filterParamPOJO = new FilterParamPOJO();
            // Scheme values come first; searchTaskValue only runs when no scheme with a business
            // model was found.
            searchSchemeValue(filterParamPOJO);  //方案下发
            if(!isloaded){
                searchTaskValue(filterParamPOJO); //任务下发
            }
            // A version or data type the user may not read is replaced by a readable one before
            // the fields are set.
            valideValue(filterParamPOJO);//判断版本跟数据类型是否有权限访问
            initF7(filterParamPOJO);

            setCheckBoxVal(true, true, true, true, true, true, true);
        }

        // The org tab is taken as selected on open.
        getPageCache().put(TABSELECTED, ORGTABPAGE);
        updateModelLables();
        // isInit is put by filterChange; if a field change already ran filterChange during init,
        // it is not run again.
        if (StringUtils.isEmpty(getPageCache().get("isInit"))) {
            filterChange();
        }

        // From here on property changes rebuild the trees again.
        getPageCache().remove("initF7");

        ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
    }


    /**
     * 判断版本和数据类型是否有权限访问
     *
     * @param paramPOJO
     */
    private void valideValue(FilterParamPOJO paramPOJO) {
        // An empty or null permission set leaves the value untouched; otherwise an unreadable id
        // is swapped for the first element of the set, whose order follows the HashSet.
        Set<Long> readVersions = getPermMembs(SysDimensionEnum.Version.getNumber());
        if (CollectionUtils.isNotEmpty(readVersions) && !readVersions.contains(paramPOJO.getVersionId())) {
            List<Long> versionList = new ArrayList<>(readVersions);
            paramPOJO.setVersionId(versionList.get(0));
        }
        Set<Long> readDataTypes = getPermMembs(SysDimensionEnum.DataType.getNumber());
        if (CollectionUtils.isNotEmpty(readDataTypes) && !readDataTypes.contains(paramPOJO.getDataTypeId())) {
            List<Long> dataTypeList = new ArrayList<>(readDataTypes);
            paramPOJO.setDataTypeId(dataTypeList.get(0));
        }

    }

    /**
     * 获取有权限的成员
     * @param dimCode 维度号
     * @return
     */
    private Set<Long> getPermMembs(String dimCode) {
        // Readable member ids of the dimension in the current model, asked with business model id
        // 0.
        return DimMembPermHelper.getPermMembIds(dimCode, getModelId(),0L, DimMembPermType.READ,true);
    }


    /**
     * 任务下发
     */
    private FilterParamPOJO searchTaskValue(FilterParamPOJO paramPOJO) {
        // Takes the most recently modified task of the model, then its task list for business
        // model, year, version and data type, then the most recently modified task-org row of that
        // list for the org view; any missing record leaves those fields as they were.
        paramPOJO.setModelId(getModelId());
        QFilter filter=new QFilter("model","=",getModelId());
        // Loads at most one record, ordered by modifydate descending.
        DynamicObject[] task=BusinessDataServiceHelper.load("eb_task", "id,tasklist", filter.toArray(),"modifydate desc",1);
        if(task != null && task.length != 0){
            DynamicObject value=task[0];
            QFilter taskfilter=new QFilter("id","=",value.getLong("tasklist.id"));
            DynamicObject[] tasklist=BusinessDataServiceHelper.load("eb_tasklist", "id,bizmodel,year,version,datatype", taskfilter.toArray());
            if(tasklist != null && tasklist.length != 0){
                DynamicObject taskListValue=tasklist[0];
                paramPOJO.setBusinessId(taskListValue.getLong("bizmodel.id"));
                paramPOJO.setPeriodId(taskListValue.getLong("year.id"));
                paramPOJO.setVersionId(taskListValue.getLong("version.id"));
                paramPOJO.setDataTypeId(taskListValue.getLong("datatype.id"));
                QFilter disfilter=new QFilter("task","=",taskListValue.getLong("id"));
                DynamicObject[] taskOrgList=BusinessDataServiceHelper.load("eb_taskorg", "id,distorgview", disfilter.toArray(),"modifydate desc",1);
                if(taskOrgList != null && taskOrgList.length != 0){
                    DynamicObject obj=taskOrgList[0];
                    paramPOJO.setOrgId(obj.getLong("distorgview.id"));
                }
            }
        }

        // All seven status flags are ticked whatever was found.
        setCheckValue(paramPOJO);
        return paramPOJO;
    }
    /**
     * 查询方案下发值
     * @param paramPOJO
     * @return
     */
    private FilterParamPOJO searchSchemeValue(FilterParamPOJO paramPOJO) {
        // Takes the most recently assigned scheme of the model for year, version and data type;
        // business model and org view come from the scheme itself when it is set.
        QFilter filter=new QFilter("model","=",getModelId());
        paramPOJO.setModelId(getModelId());
        DynamicObject[] recordList=BusinessDataServiceHelper.load("eb_schemeassign", "id,scheme,year,version,datatype", filter.toArray(),"assigntime desc",1);
        if(recordList != null && recordList.length != 0){
            DynamicObject value=recordList[0];
            paramPOJO.setPeriodId(value.getLong("year.id"));
            paramPOJO.setVersionId(value.getLong("version.id"));
            paramPOJO.setDataTypeId(value.getLong("datatype.id"));
            DynamicObject scheme= value.getDynamicObject("scheme");
            // Only a scheme that is present sets isloaded, so a bare assignment record still lets
            // afterCreateNewData apply task defaults.
            if(scheme!=null) {
                paramPOJO.setBusinessId(scheme.getLong("bizrange.id"));
                paramPOJO.setOrgId(scheme.getLong("orgview.id"));
                isloaded = true;
            }
        }
         // All seven status flags are ticked whatever was found.
         setCheckValue(paramPOJO);
        return paramPOJO;
    }

    /**
     * Ticks all seven status flags in the POJO.
     */
    private void setCheckValue(FilterParamPOJO paramPOJO) {
        paramPOJO.setAll(true);
        paramPOJO.setPrepared(true);
        paramPOJO.setNotprepared(true);
        paramPOJO.setReadonly(true);
        paramPOJO.setSubmitted(true);
        paramPOJO.setChecked(true);
        paramPOJO.setIncomplete(true);
    }

    /**
     * Writes the seven checkbox values; each setValue can fire propertyChanged, whose All branch
     * and status branches react unless isReset is set.
     */
    private void setCheckBoxVal(boolean all_Val, boolean prepared_Val, boolean readonly_Val, boolean checked_Val, boolean submitted_Val, boolean notprepared_Val, boolean incomplete_Val) {
        getModel().setValue(ALL, all_Val);
        getModel().setValue(PREPARED, prepared_Val);
        getModel().setValue(READONLY, readonly_Val);
        getModel().setValue(CHECKED, checked_Val);
        getModel().setValue(SUBMITTED, submitted_Val);
        getModel().setValue(NOTPREPARED, notprepared_Val);
        getModel().setValue(INCOMPLETE,incomplete_Val);
    }

    /**
     * Wires the F7 fields, status labels, search buttons and panel switches, the side tabs, both
     * trees and search boxes, the toolbars and the report tab to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addF7SelectListener(this, new String[]{MODEL_F7, BUSINESS_MODEL_F7, ENTITY_MEMBER_F7,
                PERIOD_MEMBER_F7, VERSION_MEMBER_F7, DATA_TYPE_MEMBER_F7});

        addClickListeners(new String[]{LAB_ALL,LAB_NOTPREPARED,LAB_PREPARED,LAB_SUBMITTED,LAB_CHECKED
                ,LAB_READONLY,LAB_INCOMPLETE,ORG_SERCH_BEFORE, ORG_SERCH_NEXT, TEMP_SERCH_BEFORE
                , TEMP_SERCH_NEXT, "treepanelswitchrpt", "showhidedetail",
                "btn_pagedim_float"});

        //查询
        Tab tab = this.getControl(TABAP);
        // The side tab is listened to for both item clicks and tab selection; tabSelected tells it
        // apart from the report tab by the source key.
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        TreeView templateTreeView = getControl("temptreeview");
        TreeView orgTreeView = getControl("orgtreeview");

        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);

        Search sl = this.getControl(ORG_SEARCH);
        Search sr = this.getControl(TEMP_SEARCH);
        sl.addEnterListener(this);
        sr.addEnterListener(this);

        // "orgrange" is added with the toolbars so its item clicks reach itemClick.
        addItemClickListeners(new String[]{"toolbarap", "toolbaraprpt", "floatmenuap","orgrange"});
        Tab reporttab = getControl("reporttab");
        if (null != reporttab) {
            // The report tab goes through the same tabSelected method, which then loads the chosen
            // report.
            reporttab.addTabSelectListener(this::tabSelected);
        }
        // Task-related F7 keys only get a listener when the control exists on this form.
        for(String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(key);
            if(basedataEdit!=null){
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
        // Hyperlink clicks on list rows open the report through hyperLinkClick.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);

        // Filter controls of the report page dimensions route to click, which hands "filter_" keys
        // to RptPluginCommonLogic.
        addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
    }


    /**
     * 计算各个状态的数量
     *
     * @param event 参数
     */
    @Subscribe
    public void queryDataListEvent(ReportListDataChangeEvent event) {
        // Receives the per-status counts published on the event bus and writes each count into its
        // label text, with 0 for a status missing from the map; the plugin then unregisters, and
        // initialize registers it again, so each registration handles at most one event.
        Map<String, Integer> statusMap = event.getStatusMap();
        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                // Labels whose key has no status enum get no count.
                Integer statusCount = statusMap.getOrDefault(enumByKey.getNumber(), 0);
                Label label = this.getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey, statusCount));
            }
        }
        //避免重复注册
        EventBusUtil.unregister(this);
    }

    /**
     * Hides the loading mask that the "orgrange" change shows before refreshing the list.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        this.getView().hideLoading();
    }

    /**
     * Restricts the F7 lists before they open: most filter F7 fields need a model and a business
     * model first, the period, version and data-type lists switch to a permission-checked single
     * tree, the org view list is limited to the business model's views, and the model list is
     * limited by ModelUtil.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();

        DynamicObject modelDy = (DynamicObject) getModel().getValue(MODEL_F7);
        // bol is true when no model is chosen yet.
        boolean bol = modelDy == null;
        switch (key) {
            case BUSINESS_MODEL_F7:
            case PERIOD_MEMBER_F7:
            case VERSION_MEMBER_F7:
            case DATA_TYPE_MEMBER_F7:
                // Without a model these four pickers are cancelled with a tip.
                if (bol) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportQueryListPagePlugin_0", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    //对f7添加过滤条件
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                        // The control's own filters are kept and the model filter is added to
                        // them.
                        ListShowParameter showParameter_1 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                        if (qFilterList == null) {
                            qFilterList = new ArrayList<>(16);
                        }
                        qFilterList.add(new QFilter("model", "=", Long.valueOf(modelDy.getLong("id"))));
                        // Adds a write-permission id filter for version and data type only.
                        addPermFilter(qFilterList, key);
                        showParameter_1.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                    }
                }
                // 业务模型没有值，那么 年、版本、数据类型 没有值
                if (!key.equals(BUSINESS_MODEL_F7)) {
                    // Period, version and data type also need a business model, because their
                    // single tree is built per business model.
                    Object value = getModel().getValue(BUSINESS_MODEL_F7);
                    if (value == null || bol) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    } else {
                        DynamicObject dy = (DynamicObject) value;
                        long businessId = dy.getLong("id");

                        // 单树f7
                        SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
                        // Shows non-leaf members as well and keeps the tree shape, with permission
                        // filtering on.
                        singleTreeF7Parameter.setCheckPerm(true);// 权限过滤
                        singleTreeF7Parameter.setOnlyLeaf(false);
                        singleTreeF7Parameter.setKeepTree(true);
                        switchSingleTreeF7(beforeF7SelectEvent, businessId, singleTreeF7Parameter);
                    }
                }
                break;
            // The org view picker needs a business model, because the allowed views hang under
            // that model's base entity view.
            case ENTITY_MEMBER_F7:
                Object value = getModel().getValue(BUSINESS_MODEL_F7);
                // 业务模型没有值，那么组织视图 没有值
                if (value == null || bol) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                        ListShowParameter showParameter3 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                        if (qFilterList == null) {
                            qFilterList = new ArrayList<>(16);
                        }

                        DynamicObject dy = (DynamicObject) value;
                        long businessId = dy.getLong("id");
                        // getOrgId returns the base entity view of the business model, or 0 when
                        // the model has no views.
                        long orgId = getOrgId(businessId);
                        qFilterList.add(new QFilter("model", "=", Long.valueOf(modelDy.getLong("id"))));
                        // Only the base view itself or its direct children can be picked.
                        qFilterList.add(new QFilter("parent", "=", Long.valueOf(orgId)).or("id", "=", Long.valueOf(orgId)));
                        showParameter3.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                    }
                }
                break;
            case MODEL_F7:
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter showParameter2 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                    if (qFilterList == null) {
                        qFilterList = new ArrayList<>(16);
                    }
                    // Non-new forms are further limited to models whose reporttype is "7".
                    qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                    if (!isNewEbForm()) {
                        QFilter filter = new QFilter("reporttype", "=", "7");
                        qFilterList.add(filter);
                    }
                    showParameter2.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
                break;
            default:
                // Other keys starting with "ebf7_" are page-dimension F7 fields handled by the
                // shared report logic.
                if (beforeF7SelectEvent.getProperty().getName().startsWith("ebf7_")) {
                    getRptPluginCommonLogic().beforeF7Select(beforeF7SelectEvent);
                }
                break;
        }
    }

    /**
     * Routes closed dialogs by action id: the model picker writes the first selected key back to
     * the model field, sorting goes to the report plugin, filters and the floating page-dimension
     * form go to RptPluginCommonLogic, and the export dialog goes to exportReportList.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (MODEL_F7.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                if (result.size() > 0) {
                    getModel().setValue(MODEL_F7, result.get(0).getPrimaryKeyValue());
                }
            }
        } else if ("customSort".equals(actionId)) {
            getReportProcessPlugin().closedCallBack(closedCallBackEvent);
        } else if (actionId.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(closedCallBackEvent);
        } else if (actionId.equals("callback_float_pagedim")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(closedCallBackEvent);
        } else if ("exportReportList".equals(actionId)) {
            // "exportReportList" is the callback set by openExportDataPage.
            exportReportList(closedCallBackEvent);
        }
    }
    /**
     * Hands the requests returned by the export dialog to the export controller and shows its
     * result: a success text also opens the download page, otherwise a failure text is shown as a
     * tip.
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (null != returnData) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            // The returned map holds "success" and "failed" message texts, either of which may be
            // blank.
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }
    /**
     * Adds an "id in" filter of the members the user may write, for the version and data-type
     * pickers only, under the chosen business model or 0 when none is chosen.
     */
    private void addPermFilter(List<QFilter> listQFilter, String key) {
        String dimensionNumber = "";
        Long businessmodel_id = 0l;
        DynamicObject businessmodel = (DynamicObject) getModel().getValue(BUSINESS_MODEL_F7);
        if (businessmodel != null) {
            businessmodel_id = businessmodel.getLong("id");
        }
        switch (key) {
            case VERSION_MEMBER_F7:
                //版本
                dimensionNumber = "Version";
                break;
            case DATA_TYPE_MEMBER_F7:
                //数据类型
                dimensionNumber = "DataType";
                break;
            default:
                break;
        }
        if (!"".equals(dimensionNumber)) {
            // Uses WRITE permission here, whereas valideValue checks READ with business model 0.
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, this.getModelId(), businessmodel_id, DimMembPermType.WRITE, true);
            // A null set adds no filter, which leaves the list unrestricted by permission.
            if (permMembIds != null) {
                listQFilter.add(new QFilter("id", "in", permMembIds));
            }
        }
    }

    /**
     * Reacts to filter and checkbox changes: most branches clear or default dependent fields, then
     * call filterChange unless initF7 is set; during a reset every change is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is looked at.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        // During a reset the fields are cleared on purpose, so nothing reloads here.
        if (StringUtils.isNotEmpty(getPageCache().get("isReset"))) {
            return;
        }

        // An emptied filter F7 only marks clearF7, so the next query runs without parameters
        // instead of with stale ids.
        if (newValue == null && FILTER_MEMBER_F7.contains(key)) {
            getPageCache().put("clearF7", "true");
            return;
        }
        // Non-empty while afterCreateNewData fills the fields.
        String initF7 = getPageCache().get("initF7");
        switch (key) {
            // A new model invalidates everything below it: the five dependent fields are emptied,
            // the list and trees are cleared, defaults are looked up, the model label is updated
            // and the open report tabs are dropped.
            case MODEL_F7:  // 体系改变
                DynamicObject modelDy = (DynamicObject) getModel().getValue(MODEL_F7);

                if (modelDy != null) {
                    List<String> list = Arrays.asList(BUSINESS_MODEL_F7, ENTITY_MEMBER_F7
                            , PERIOD_MEMBER_F7, VERSION_MEMBER_F7, DATA_TYPE_MEMBER_F7);
                    resetF7Value(list);
                    Long modelId = modelDy.getLong("id");
                    // setDefaultF7 sets fields through setValue, so their own branches of this
                    // method run as well.
                    setDefaultF7(modelId);
                    updateModelLables();
                    // Open report tabs belong to the old model, so the tab manager is cleared.
                    getRptPluginCommonLogic().clearTabManager();
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                    ReportHelper.setLongNameNumDisVisible(this.getModelId(), this.getView());
                }
                break;
            // A new business model only matters when an org view is chosen; without one this
            // branch does nothing.
            case BUSINESS_MODEL_F7: // 业务模型改变
                DynamicObject orgViewF7 = (DynamicObject) getModel().getValue(ENTITY_MEMBER_F7);
                if (newValue instanceof DynamicObject && orgViewF7 != null) { // 业务模型改变
                    Long oldOrgViewId = orgViewF7.getLong("id");
                    Long newBusmodelid = ((DynamicObject) newValue).getLong("id");
                    // The base entity view of the new business model, or 0 when it has none.
                    Long orgViewId = getOrgId(newBusmodelid);
                    // The org view is kept if it is the new base view or one of its direct
                    // children. Example: old view 100, new base view 200 whose children include
                    // 100: the field is kept; if 100 is not among them it is cleared.
                    if (!IDUtils.equals(orgViewId, oldOrgViewId)) {
                        // Child views are read from the cache by parent id.
                        Map<Object, DynamicObject> childViews = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id", new QFilter[]{new QFilter("parent", "=", orgViewId)});
                        // 原来的组织视图，不是业务模型的组织下，那么要重置
                        if (childViews == null || !childViews.containsKey(oldOrgViewId)) {
                            resetF7Value(Collections.singletonList(ENTITY_MEMBER_F7));
                        }
                    }
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
                break;

            // Ticking All ticks each status box, and each of those changes runs
            // handelCheckBoxChange; unticking All leaves the boxes as they are and only hides its
            // label.
            case ALL:   // 全选
                if (newValue != null && Boolean.parseBoolean(newValue.toString())) {
                    getPageCache().put(SELECT_ALL, "1");
                    getModel().setValue(NOTPREPARED, true);
                    getModel().setValue(PREPARED, true);
                    getModel().setValue(SUBMITTED, true);
                    getModel().setValue(CHECKED, true);
                    getModel().setValue(READONLY, true);
                    getModel().setValue(INCOMPLETE,true);
                    getView().setVisible(true, LAB_ALL);
                } else {
                    // A highlighted All label is dropped so checkParams picks a new first label.
                    if (LAB_ALL.equals(getCurrentLab())) {
                        getPageCache().remove(SELECTED_LAB);
                    }
                    getView().setVisible(false, LAB_ALL);
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
                break;
            case NOTPREPARED:
                handelCheckBoxChange(newValue, LAB_NOTPREPARED);
                break;
            case PREPARED:
                handelCheckBoxChange(newValue, LAB_PREPARED);
                break;
            case SUBMITTED:
                handelCheckBoxChange(newValue, LAB_SUBMITTED);
                break;
            case CHECKED:
                handelCheckBoxChange(newValue, LAB_CHECKED);
                break;
            case READONLY:
                handelCheckBoxChange(newValue, LAB_READONLY);
                break;
            case INCOMPLETE:
                handelCheckBoxChange(newValue, LAB_INCOMPLETE);
                break;
            // Changing the org range only refreshes the list; packageData hides the loading mask
            // when the data arrives.
            case "orgrange":
                this.getView().showLoading(ResManager.getLocaleString("正在加载...", "ICustomStatusTabAp_7", "epm-eb-formplugin"));
                IReportView view = this.getView();
                view.refresh();
                break;
            // A level-1 period member is the dimension root and is refused by writing the old
            // value back; the list is refreshed afterwards either way.
            case PERIOD_MEMBER_F7:
                if (newValue instanceof DynamicObject) {
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member periodMember = getIModelCacheHelper().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getMember(id);
                    // getMember returns null for ids not in the cached dimension, and those are
                    // accepted without the root check.
                    if (periodMember != null && periodMember.getLevel() == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能选择根节点。", "ReportQueryListPagePlugin_10", "epm-eb-formplugin", new Object[0]));
                        // Writing the old value back fires this method again with that value.
                        getModel().setValue(PERIOD_MEMBER_F7, changeData.getOldValue());
                    }
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
                break;
            // Same root check for versions; this branch calls filterChange without looking at
            // initF7.
            case VERSION_MEMBER_F7:
                if (newValue instanceof DynamicObject) {
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member versionMember = getIModelCacheHelper().getDimension(SysDimensionEnum.Version.getNumber()).getMember(id);
                    if (versionMember != null && versionMember.getLevel() == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能选择根节点。", "ReportQueryListPagePlugin_10", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue(VERSION_MEMBER_F7, changeData.getOldValue());
                    }
                    filterChange();
                }
                break;
            case DATA_TYPE_MEMBER_F7:
                if (newValue instanceof DynamicObject) {
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member dataTypeMember = getIModelCacheHelper().getDimension(SysDimensionEnum.DataType.getNumber()).getMember(id);
                    if (dataTypeMember != null && dataTypeMember.getLevel() == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能选择根节点。", "ReportQueryListPagePlugin_10", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue(DATA_TYPE_MEMBER_F7, changeData.getOldValue());
                    }
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
                break;
            // Other keys: task F7 fields go through the shared report logic, cleared "filter_"
            // page dimensions refresh the report, and a new org view rebuilds the trees.
            default:
                // 设置f7的前置条件
                if (BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {

                    // A cleared task F7 is ignored.
                    Object changedValue = e.getChangeSet()[0].getNewValue();
                    if (changedValue == null) {
                        return;
                    }

                    getRptPluginCommonLogic().propertyChanged(e);
                    if (StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                } else if (key.startsWith("filter_")) {
                    // 清空本页签维度的情况
                    if (newValue == null || "".equals(newValue)) {
                        // An emptied page-dimension filter makes the shared logic refresh the open
                        // report for the reset value.
                        RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
                        return;
                    }
                } else if(key.equals(ENTITY_MEMBER_F7)){
                    // Reached only with a non-null org view, because clearing it returned earlier
                    // through clearF7.
                    filterChange();
                }
                break;
        }
    }

    /**
     * 清空报表列表的信息
     */
    private void resetList() {
        // Clears what the list page shows: re-runs the filter search, expands the filter panel,
        // empties both trees and the search condition on the server and in the client control.
        ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
        reportFilterAp.search();
        reportFilterAp.setCollapse(false);


        // Drops the tree search text along with the trees.
        getPageCache().put(SEARCH_TEXT_CACHE, null);
        // 清空树节点
        TreeView orgTree = getControl(ORG_TREE_VIEW);
        orgTree.deleteAllNodes();
        TreeView templateTree = getControl(TEMP_TREE_VIEW);
        templateTree.deleteAllNodes();
        getView().getPageCache().put("searchCondition", "");
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // The client filter control is told to show an empty search condition as well.
        clientViewProxy.preInvokeControlMethod(REPORT_FILTER_AP, "updateSearchCondition", new Object[]{""});

    }

    /**
     * Shows or hides the status label of a ticked or unticked box, keeps All in step, and
     * refreshes the list; the statusChange flag makes filterChange keep the current trees, since
     * the org and template sets do not depend on status.
     */
    private void handelCheckBoxChange(Object newValue, String labKey) {
        getPageCache().put("statusChange", "true");
        //取消选中
        if (newValue != null && !Boolean.parseBoolean(newValue.toString())) {
            // A highlighted label whose box is unticked is dropped so checkParams picks a new one.
            if (labKey.equals(getCurrentLab())) {
                getPageCache().remove(SELECTED_LAB);
            }
            // Any unticked box means not every status is chosen, so All is unticked too.
            getModel().setValue(ALL, false);
            getView().setVisible(false, labKey);
            getView().setVisible(false, LAB_ALL);
        } else {
            // A ticked box shows its label, and All is ticked once all six are ticked.
            getView().setVisible(true, labKey);
            handleAllSelect();
        }
        filterChange();
    }

    /**
     * Ticks All and shows its label when all six status boxes are ticked; it never unticks All.
     */
    public void handleAllSelect() {
        Boolean notpreparedValue = (Boolean) getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean) getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean) getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean) getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean) getModel().getValue(READONLY);
        Boolean inCompleteValue = (Boolean) getModel().getValue(INCOMPLETE);
        if (notpreparedValue && preparedValue && submittedValue && checkedValue && readonlyValue && inCompleteValue) {
            getModel().setValue(ALL, true);
            getView().setVisible(true, LAB_ALL);
        }
    }

    /**
     * The same all-six test as handleAllSelect, without changing anything.
     */
    public boolean isallChecked() {
        Boolean notpreparedValue = (Boolean) getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean) getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean) getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean) getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean) getModel().getValue(READONLY    );
        Boolean inCompleteValue =(Boolean) getModel().getValue(INCOMPLETE);
        return notpreparedValue && preparedValue && submittedValue && checkedValue && readonlyValue&&inCompleteValue;
    }

    /**
     * Reloads the data behind the trees when all six filter fields are set: task processes of the
     * selection, the orgs and templates the user executes or supervises, and the orgs and
     * templates of the matching report processes feed the permission caches and both trees, then
     * the list search is run again.
     */
    private void filterChange() {

        Object modelValue = getModel().getValue(MODEL_F7);
        Object businessValue = getModel().getValue(BUSINESS_MODEL_F7);
        Object entityValue = getModel().getValue(ENTITY_MEMBER_F7);
        Object periodValue = getModel().getValue(PERIOD_MEMBER_F7);
        Object versionValue = getModel().getValue(VERSION_MEMBER_F7);
        Object dataTypeValue = getModel().getValue(DATA_TYPE_MEMBER_F7);

        // With any filter empty only the flags at the end are updated.
        if (modelValue != null && businessValue != null && entityValue != null && periodValue != null && versionValue != null && dataTypeValue != null) {

            Set<Long> noCheckPermtemplate = new HashSet<>(16);
            Set<Long> noCheckPermOrg = new HashSet<>(16);
            Set<Long> porocessIdSet = new HashSet<>(16);

            // Task processes of the task lists that match model, business model, year, version and
            // data type.
            String taskOrgSql = "select tet.fid from  \n" +
                    "t_eb_taskprocess tet \n" +
                    "left join t_eb_task tet2  on tet.ftaskid = tet2.fid \n" +
                    "left join t_eb_tasklist tet3 on tet3.fid  = tet2.ftasklistid\n" +
                    "where  tet3.fmodelid  =? and tet3.fbizmodelid  = ? and \n" +
                    "tet3.fyearid  =? and tet3.fversionid = ?  and tet3.fdatetypeid  =?";

            DB.query(DBRoute.of("epm"), taskOrgSql,
                    new Object[]{((DynamicObject) modelValue).getLong("id"),
                            ((DynamicObject) businessValue).getLong("id"),
                            ((DynamicObject) periodValue).getLong("id"),
                            ((DynamicObject) versionValue).getLong("id"),
                            ((DynamicObject) dataTypeValue).getLong("id")
                    }, rs -> {
                        while (rs.next()) {
                            porocessIdSet.add(rs.getLong("fid"));
                        }
                        return null;
                    });

            // Executor and supervisor sets are only looked up when at least one task process
            // matched.
            if (CollectionUtils.isNotEmpty(porocessIdSet)) {
                queryExecutes(noCheckPermtemplate, noCheckPermOrg, porocessIdSet);
            }

            // Report processes are matched on model, period, version and data type; the business
            // model is not part of this filter.
            QFilter qFilter = new QFilter("model", "=", ((DynamicObject) modelValue).getLong("id"));
            qFilter.and(new QFilter("period", "=", ((DynamicObject) periodValue).getLong("id")));
            qFilter.and(new QFilter("version", "=", ((DynamicObject) versionValue).getLong("id")));
            qFilter.and(new QFilter("datatype", "=", ((DynamicObject) dataTypeValue).getLong("id")));

            // Each row gives an org id and a template id, collected into two sets below.
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_reportprocess", "id, template.id as templateid,entity as entityid ", qFilter.toArray(), null);
            Iterator<Row> iterator = dataSet.iterator();
            Set<Long> orgSet = new HashSet<>(16);
            Set<Long> templateSet = new HashSet<>(16);
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Map<String, Long> temp = new HashMap<>(2);
                temp.put("orgid", next.getLong("entityid"));
                temp.put("templateid", next.getLong("templateid"));
                orgSet.add(next.getLong("entityid"));
                templateSet.add(next.getLong("templateid"));
            }

            // After a status checkbox change the trees stay as they are; only the list is searched
            // again.
            String statusChange = getPageCache().get("statusChange");
            // buildTreeCache must run before refreshTree, because the tree builders read the id
            // sets it caches.
            if (StringUtils.isEmpty(statusChange)) {
                buildTreeCache(null, orgSet, templateSet, noCheckPermOrg, noCheckPermtemplate);
                refreshTree(getModelId());
            }
            getPageCache().remove("statusChange");
            // The list query goes through verifyQuery, which reads the caches and focus just
            // written.
            ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
            reportFilterAp.search();
            reportFilterAp.setCollapse(false);
        }
        // isInit tells afterCreateNewData that filterChange already ran; isReset ends here, after
        // a reset's own filterChange call.
        getPageCache().put("isInit", "true");
        getPageCache().remove("isReset");

    }

    /**
     * Collects orgs and templates of the task processes in porocessIdSet where the current user is
     * an executor or a supervisor within the chosen org view.
     */
    private void queryExecutes(Set<Long> noCheckPermtemplate, Set<Long> noCheckPermOrg, Set<Long> porocessIdSet) {

        // 当前用户作为执行人或监督人的任务过程
        String sql = "select tp.forgid,tp.ftemplateid,tp.fid as fid from t_eb_taskprocess tp left join t_eb_taskproces_executors tes on tp.fid = tes.fid  " +
                "left join t_eb_taskprosupervisor tep on tp.fid = tep.fid where tp.forgviewid = ?  and ( tes.fbasedataid = ? or tep.fsupervisorid = ?) ";
        // The user id fills both the executor and the supervisor parameter.
        DataSet dataSet = DB.queryDataSet("queryExecutes", DBRoute.of("epm"), sql, new Object[]{
                getIdFormDynamicObject(ENTITY_MEMBER_F7), UserUtils.getUserId(), UserUtils.getUserId()});
        // Builds an in-expression from the ids; for ids {5, 9} it yields "fid in ( 5,9" before the
        // closing bracket is appended. The caller only calls this with a non-empty set.
        StringBuilder sqlBd = new StringBuilder("fid in ( ");
        porocessIdSet.forEach(m -> {
            sqlBd.append(m).append(",");
        });
        String substring = sqlBd.substring(0, sqlBd.length() - 1);
        // The DataSet is filtered in memory to the given task processes.
        DataSet filter = dataSet.filter(substring + ")");
        Iterator<Row> iterator = filter.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            noCheckPermOrg.add(next.getLong("forgid"));
            noCheckPermtemplate.add(next.getLong("ftemplateid"));
        }
    }


    /**
     * Gives the dimension number of an F7 control: the spread F7 uses the number cached under
     * "spreadf7_dimNumber", filter F7 fields for version, data type and period are mapped to their
     * system dimension numbers, and other keys pass through as returned by BgTaskExecuteHelper.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        String dimNumber = BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(),controlKey);
        // Other "filterf7_" keys keep the value returned by BgTaskExecuteHelper.
        if(dimNumber.startsWith("filterf7_")){
//          filter的维度，dimNumber需要转换成没有前缀的
            dimNumber = dimNumber.equals(VERSION_MEMBER_F7) ? SysDimensionEnum.Version.getNumber()
                    :dimNumber.equals(DATA_TYPE_MEMBER_F7) ? SysDimensionEnum.DataType.getNumber()
                    :dimNumber.equals(PERIOD_MEMBER_F7) ? SysDimensionEnum.BudgetPeriod.getNumber()
                    :dimNumber;
        }
        return dimNumber;
    }

    /**
     * 更新左上方的体系
     */
    private void updateModelLables() {
        // The label keeps its old text when no model is chosen.
        Object modelObj = getModel().getValue(MODEL_F7);
        if (modelObj instanceof DynamicObject) {
            String modelname = ((DynamicObject) modelObj).getString("name");
            Label modelLabel = (Label) this.getControl("modellabelrpt");
            if (modelLabel != null) {
                modelLabel.setText(modelname);
            }
        }
    }

    /**
     * 设置默认的过滤值
     * <p>
     * ① 业务模型：体系下仅有一个业务模型时取该值
     * ② 组织视图：业务模型的组织视图及其下级中仅有一条时取该值
     * ③ 预算期间：月度当月
     * ④ 数据类型： 预算
     *
     * @param modelId
     */
    private void setDefaultF7(Long modelId) {
        // Each default is written through setValue, so propertyChanged reacts to it; every default
        // is looked up within the new model only.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // 设置业务模型的默认值
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id", modelFilter.toArray());
        long businessId = 0l;
        // A default business model is only set when the model has exactly one.
        if (!query.isEmpty() && query.size() == 1) {
            DynamicObject dynamicObject = query.get(0);
            businessId = dynamicObject.getLong("id");

            getModel().setValue(BUSINESS_MODEL_F7, businessId);
        }

        // 设置组织视图的默认值
        QFBuilder qfBuilder = new QFBuilder();
        // Without a single business model no org view default is set.
        if (businessId != 0l) {
            Long baseEntityId = getOrgId(businessId);
            // Candidate views are the base entity view and its direct children, the same set the
            // org view picker allows; a default is set only when exactly one matches.
            QFilter orgFilter = new QFilter("parent", "=", baseEntityId).or("id", "=", baseEntityId);
            qfBuilder.add(modelFilter);
            qfBuilder.add(orgFilter);
            DynamicObjectCollection orgDy = QueryServiceHelper.query("eb_dimensionview", "id", qfBuilder.toArray());
            if (!orgDy.isEmpty() && orgDy.size() == 1) {
                String orgId = orgDy.get(0).getString("id");
                getModel().setValue(ENTITY_MEMBER_F7, orgId);
            }
        }

        // 设置预算期间的默认值，月度计算当前月
        Date[] month = BgPeriodUtils.getPeriodOnMonth();
        // The period member whose start and end dates equal those returned by
        // BgPeriodUtils.getPeriodOnMonth; nothing is set when none exists.
        QFilter periodFilter = new QFilter("startdate", "=", month[0]);
        periodFilter.and("enddate", "=", month[1]);
        qfBuilder.clear();
        qfBuilder.add(modelFilter);
        qfBuilder.add(periodFilter);
        DynamicObject periodDy = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id", qfBuilder.toArray());
        if (periodDy != null) {
            String periodId = periodDy.getString("id");
            getModel().setValue(PERIOD_MEMBER_F7, periodId);
        }

        // 设置数据类型的默认值，取预算
        QFilter dataTypeFilter = new QFilter("number", "=", "Budget");
        qfBuilder.clear();
        qfBuilder.add(modelFilter);
        qfBuilder.add(dataTypeFilter);
        // The data-type default is the member numbered "Budget", if present.
        DynamicObject dataTypeDy = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qfBuilder.toArray());
        if (dataTypeDy != null) {
            String dataTypeId = dataTypeDy.getString("id");
            getModel().setValue(DATA_TYPE_MEMBER_F7, dataTypeId);
        }

    }

    /**
     * Returns the view id stored under "Entity" for the business model, or 0 when the model has no
     * views.
     */
    private Long getOrgId(Long businessId){
        Map<String, Long> viewsByBusModel = getIModelCacheHelper().getViewsByBusModelIncludeBase(businessId);
        Long baseEntityId = 0l;
        if(MapUtils.isNotEmpty(viewsByBusModel)){
            baseEntityId = viewsByBusModel.get("Entity");
        }
        return baseEntityId;
    }

    /**
     * 初始化 体系、业务模型、组织、期间、版本、数据类型、全部 的值
     *
     * @param paramPOJO
     */
    private void initF7(FilterParamPOJO paramPOJO) {
        // Fields are set top-down so each one's dependency is already present when its change
        // handler runs.
        getModel().setValue(MODEL_F7, paramPOJO.getModelId());
        getModel().setValue(BUSINESS_MODEL_F7, paramPOJO.getBusinessId());
        getModel().setValue(ENTITY_MEMBER_F7, paramPOJO.getOrgId());
        getModel().setValue(PERIOD_MEMBER_F7, paramPOJO.getPeriodId());
        getModel().setValue(VERSION_MEMBER_F7, paramPOJO.getVersionId());
        getModel().setValue(DATA_TYPE_MEMBER_F7, paramPOJO.getDataTypeId());
        setCheckBoxVal(paramPOJO.getAll(), paramPOJO.getPrepared(), paramPOJO.getReadonly(), paramPOJO.getChecked(), paramPOJO.getSubmitted(), paramPOJO.getNotprepared(),paramPOJO.getIncomplete());
    }

    /**
     * 缓存用户的多种选择调用对应的服务缓存
     */
    private void setUserSelect() {
        // Saves the current filters and checkbox states, with 0 for each empty F7, as the user's
        // whole selection, which afterCreateNewData restores next time.
        FilterParamPOJO paramPOJO = new FilterParamPOJO();
        Long modelId = getIdFormDynamicObject(MODEL_F7);
        paramPOJO.setModelId(modelId);
        paramPOJO.setBusinessId(getIdFormDynamicObject(BUSINESS_MODEL_F7));
        paramPOJO.setOrgId(getIdFormDynamicObject(ENTITY_MEMBER_F7));
        paramPOJO.setPeriodId(getIdFormDynamicObject(PERIOD_MEMBER_F7));
        paramPOJO.setVersionId(getIdFormDynamicObject(VERSION_MEMBER_F7));
        paramPOJO.setDataTypeId(getIdFormDynamicObject(DATA_TYPE_MEMBER_F7));
        paramPOJO.setAll(Boolean.parseBoolean(getModel().getValue(ALL).toString()));
        paramPOJO.setNotprepared(Boolean.parseBoolean(getModel().getValue(NOTPREPARED).toString()));
        paramPOJO.setPrepared(Boolean.parseBoolean(getModel().getValue(PREPARED).toString()));
        paramPOJO.setSubmitted(Boolean.parseBoolean(getModel().getValue(SUBMITTED).toString()));
        paramPOJO.setChecked(Boolean.parseBoolean(getModel().getValue(CHECKED).toString()));
        paramPOJO.setReadonly(Boolean.parseBoolean(getModel().getValue(READONLY).toString()));
        paramPOJO.setIncomplete(Boolean.parseBoolean(getModel().getValue(INCOMPLETE).toString()));

        //保存体系信息
        UserSelectUtils.saveUserSelectModelId(getView(), modelId);
        // The whole selection is stored per model id.
        UserSelectUtils.saveWholeUserSelect(getView(), getModelId(), paramPOJO);
    }

    /**
     * 从f7控件取出id
     *
     * @param key
     * @return
     */
    private Long getIdFormDynamicObject(String key) {
        // Returns 0 for an empty F7, which checkmodel and the save path treat as "not chosen".
        IDataModel dataModel = getModel();
        DynamicObject dynamicObject = (DynamicObject) dataModel.getValue(key);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        } else {
            return 0L;
        }

    }

    /**
     * 重置f7字段的值
     *
     * @param list
     */
    private void resetF7Value(List<String> list) {
        // Each setValue(null) fires propertyChanged; outside a reset that marks clearF7 for the
        // next query.
        list.forEach(key -> getModel().setValue(key, null));
        // Emptying filters also empties the trees and the list's search condition.
        resetList();
    }

    /**
     * 构建模板树
     */
    private void buildTemplateTree() {
        // Rebuilds the template catalog tree from TEMPLATEIDSET, caches its nodes and root,
        // focuses the root and records it as the template focus.
        TreeView treeView = getControl(TEMP_TREE_VIEW);
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatetab");
        // buildTemplateNodes returns at least a bare root node.
        TreeNode catalogRootNode = buildTemplateNodes();
        if (catalogRootNode == null) return;
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        // cacheAllNode leaves a childless root out of the map, so with no templates TEMPLATENODE
        // holds an empty map and getCustomParam adds no template keys.
        cacheAllNode(catalogRootNode, treeNodeMap);
        // The node map is used by clicks and queries; the root JSON below is used by text search.
        getPageCache().put(TEMPLATENODE, SerializationUtils.serializeToBase64(treeNodeMap));
        getPageCache().put(TEMP_TREE_VIEW, SerializationUtils.toJsonString(catalogRootNode));
        // The root is focused, so a fresh tree queries every template below it.
        treeView.focusNode(catalogRootNode);
        Label label = (Label) this.getControl("templatelab");
        label.setText(catalogRootNode.getText());

        //焦点
        getPageCache().put(RFOCUS, catalogRootNode.getId());
    }

    @Override
    public void clickRefresh() {

    }

    /**
     * Returns 0 when no model is chosen; getCustomParam and many lookups treat 0 as "no model".
     */
    @Override
    public Long getModelId() {
        Object value = getModel().getValue(MODEL_F7);
        if (value == null) {
            return 0L;
        }
        DynamicObject modelDy = (DynamicObject) value;
        return modelDy.getLong("id");
    }

    @Override
    public void workFlowStatusChanged() {

    }

    @Override
    public void fireCurrTreeNodeClick() {

    }

    @Override
    public QFilter setEntityFilter() {
        return null;
    }


    /**
     * Registers for the next status-count event and rebuilds the report plugin for the report type
     * cached by the previous request.
     */
    @Override
    public void initialize() {
        super.initialize();
        EventBusUtil.register(this);
        // The cached type decides between the fixed and dynamic report plugin.
        initReportPlugin(getPageCache().get("current_rpt_type"));
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {

        // A cached plugin of the wrong type is replaced so that a tab switch to another report
        // type gets the matching plugin.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    /**
     * Treats any state it cannot check as a match: no plugin, no cached type, or a type other than
     * dynamic and fixed.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rptType = null;
        if (plugin == null || (rptType = getPageCache().get("current_rpt_type")) == null) {
            return true;
        }
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rptType)) {
            return plugin instanceof DynamicReportProcess;
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rptType)) {
            return plugin instanceof FixReportProcess;
        } else {
            return true;
        }
    }

    /**
     * Creates the fixed or dynamic report plugin for the type; for any other type a spread action
     * service is registered and the field keeps its previous value. An existing plugin gets the
     * view and the report, task-process and process-type values cached by tabSelected.
     */
    @Override
    public void initReportPlugin(String reporttype) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);

        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        } else {
            // The spread action forwards allowed client calls to abstractReportPlugin.
            this.getView().addService(ISpreadAction.class, new ReportQueryListSpreadAction(this));
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            Long processId = IDUtils.toLong(getPageCache().get("current_report_id"));
            abstractReportPlugin.setProcessId(processId);
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(getPageCache().get("current_processtype"));
        }
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {

    }


    /**
     * Shows either the list panels with the filter or the multi-report panel, never both.
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        setItemvisible(showLeftTree, "listpanel", "btnpanel", "reportfilterap");
        setItemvisible(!showLeftTree, "multrptpanel");
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }


    /**
     * 构建组织树
     */
    private void buildOrgTree() {

        // 构建树对象
        TreeView orgView = this.getView().getControl("orgtreeview");

        // Rebuilds the org tree from ORGIDSET, caches its nodes and root JSON, and focuses the
        // first top-level org, or the root when there is none.
        orgView.deleteAllNodes();
        deleteAllNodeInCache("orgtab");
        // buildOrgNodes returns a root with id "-1" even when no org is permitted.
        TreeNode node = buildOrgNodes();
        orgView.updateNode(node);
        orgView.addNode(node);
        orgView.expand(node.getId());


        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        // The node map feeds getCustomParam and tree clicks; a childless root is not put into it.
        cacheAllNode(node, treeNodesCache);
        getPageCache().put(ORGNODE, SerializationUtils.serializeToBase64(treeNodesCache));
        getPageCache().put(ORG_TREE_VIEW, SerializationUtils.toJsonString(node));


        // Focusing the first child keeps a new tree from querying the whole root range at once.
        if (node != null && node.getChildren() != null && node.getChildren().size() > 0) {
            node = node.getChildren().get(0);
        }
        orgView.focusNode(node);
        Label label = (Label) this.getControl("orglab");
        label.setText(node.getText());

        //焦点
        getPageCache().put(LFOCUS, node.getId());

    }

    /**
     * 使用深度优先搜索，缓存所有结点
     *
     * @param node
     * @param treeNodesCache
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        // Only nodes with children are put by themselves; leaf nodes are put by their parent, so a
        // root without children leaves the map empty.
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        // 缓存当前结点信息
        treeNodesCache.put(node.getId(), node);
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            cacheAllNode(child, treeNodesCache);
        }

    }


    /**
     * 清空树节点缓存
     *
     * @param tabName 树节点类型
     */
    private void deleteAllNodeInCache(String tabName) {

        // Removes the cached root JSON only when tabName equals one of the two tab page keys.
        if (ORGTABPAGE.equals(tabName)) {
            getPageCache().remove(ORG_TREE_VIEW);
        } else if (TEMPTABPAGE.equals(tabName)) {
            getPageCache().remove(TEMP_TREE_VIEW);
        }

    }


    /**
     * 页签点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar and menu items: batch open, floating page dimensions, examine commands, exit,
        // tab close, weave description, refresh, attachments, data export, list refresh and flow
        // chart; other keys go to the report plugin.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Opens the reports of every selected list row, read from each row's "repid".
            case BTN_BATCHOPEN: // 批量打开
                ReportList reportList = this.getView().getControl("reportlistap");
                if(reportList!=null){
                    // With no selected row a message is shown and nothing opens.
                    int[] selectedRows = reportList.getEntryState().getSelectedRows();
                    if(selectedRows!=null && selectedRows.length> 0){
                        Set<Long> ids = new HashSet<>(16);
                        for (int i : selectedRows) {
                            DynamicObject rowData = reportList.getReportModel().getRowData(i);
                            if(rowData!=null){
                                ids.add(IDUtils.toLong(rowData.get("repid")));
                            }
                        }

                        RptPluginCommonLogic.getInstance(this).batchOpenReports(ids);
                    }else{
                        this.getView().showMessage(ResManager.loadKDString("请选择报表", "ReportQueryListPagePlugin_7", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
                break;
            case "floatmenuitemap"://浮动菜单显示名称/显示数据
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            case "examine_check":  // 审核
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            case "examine_report": // 批注退回
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "exit":   // 关闭退出按钮
                showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportQueryListPagePlugin_9", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "btn_close":
                // Closes the current report tab through customEvent and drops that report's cached
                // sort info.
                customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
                getView().getPageCache().remove(getSortInfoKey());//去除排序
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "refresh1":// 刷新浮动菜单项
                // Re-selects the current report tab so the report is loaded again.
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (tabInfo != null) {
                    fireReportTabSelectedEvent(tabInfo.getTabKey());

                    // For an approval bill the save button is shown only when the current report
                    // id is in the cached audit list.
                    if (getRptPluginCommonLogic().isApproveBill()) {
                        List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
                        if (cacheAuditList == null || !cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                        } else {
                            getView().setVisible(Boolean.TRUE, "save");
                        }
                    }
                }
                break;
            case "btn_attachement":
            case "upattachement":  // 附件
                getRptPluginCommonLogic().showAttchement(Boolean.TRUE);
                break;
            case "delattachement": // 删除附件
                getRptPluginCommonLogic().deleteAttachment();
                break;
            case "exportdata": { // 导出数据
                TabManager tabManager = RptPluginCommonLogic.getInstance(this).getTabManager();
                TabInfo selectedTab;
                // Export needs an open tab; its "reportProcess" user object supplies ids for the
                // dialog.
                if (tabManager != null && (selectedTab = tabManager.getSelectedTabInfo()) != null) {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, (ReportProcess) selectedTab.getUserObject("reportProcess"));
                }
                break;
            }
            case "refresh":  // 刷新左上角 刷新
                // Rebuilds trees and list, then collapses the filter panel.
                filterChange();
                closeCondition();
                break;
            case "btn_viewflowchart":// 查看流程图
                try {
                    ReportList rptList = getView().getControl("reportlistap");
                    int[] selectedRows = rptList.getEntryState().getSelectedRows();
                    // Exactly one row must be selected; the tip shows how many are.
                    if (selectedRows == null || selectedRows.length != 1) {
                        int selectRows = 0;
                        if (selectedRows != null) {
                            selectRows = selectedRows.length;
                        }
                        getView().showTipNotification(ResManager.loadResFormat("请选择一行数据，当前选择了[%1]行。",
                                "ReportQueryListPagePlugin_15", "epm-eb-formplugin", new Object[]{selectRows}));
                        return;
                    }
                    DynamicObject rowData = rptList.getReportModel().getRowData(selectedRows[0]);
                    if (rowData != null) {
                        Long repid = rowData.getLong("repid");
                        getRptPluginCommonLogic().viewRptFlowChart(repid);
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("选择的报表不存在，请刷新列表后再试。", "ReportQueryListPagePlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    log.error(e);
                    getView().showTipNotification(ResManager.loadKDString("查看流程图发生异常，请联系管理员查看。", "ReportQueryListPagePlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                break;
            default:
                // Unit buttons are remembered so the data export passes the chosen unit.
                if (itemKey.startsWith("btn_unit")) {
                    cacheCurrentDataUnitKey(itemKey);
                }
                AbstractReportPlugin plugin = getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Showing empty rows is followed by clickRefresh.
                    if ("btn_showemptyrows".equals(itemKey)) {
                        clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
                break;
        }
    }

    /**
     * Blocks "exportexcel" when the list is empty or no row is selected, then lets AdminModelUtil
     * check admin mode for every item except "close" and "exit".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("exportexcel".equals(itemKey)) {
            ReportList billList = getView().getControl("reportlistap");
            ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
            // An empty list gets a confirmation box; an empty selection gets a tip.
            if (billList.getReportModel().getRowCount() < 1) {
                getView().showConfirm(ResManager.loadKDString("没有可以引出的数据，请先查询后再引出。", "ReportQueryListPagePlugin_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK);
                evt.setCancel(true);

            } else if (selRows == null || selRows.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要导出的行", "ReportQueryListPagePlugin_12", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("close", "exit"));
    }

    /**
     * Keeps only exported rows whose "fseq" is among the selected rows; for selected rows [1, 3],
     * rows with fseq 1 and 3 stay and others are removed through the iterator.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        ReportList billList = getView().getControl("reportlistap");
        ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
        if (!data.isEmpty() && selRows.size() > 0) {
            Iterator<DynamicObject> dataIterator = data.iterator();
            while (dataIterator.hasNext()) {
                DynamicObject dyo = dataIterator.next();
                int fseq = (int) dyo.get("fseq");
                // selRows holds row sequence numbers, matched against each row's "fseq".
                if (!selRows.contains(fseq)) {
                    dataIterator.remove();
                }
            }
        }
    }

    /**
     * Collapses the filter panel.
     */
    private void closeCondition() {
        ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
        reportFilterAp.setCollapse(true);
    }

    /**
     * Clicks on labels and buttons: a status label becomes highlighted and the list refreshes, so
     * verifyQuery sends that label's status as currentStatus; filter labels, detail toggle,
     * floating page dimensions, tree search steps and the panel switch are routed below.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (LAB_KEYS.contains(key)) {
            handleClick(key);
            getView().refresh();
        } else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).filterClick(evt);
        } else if ("showhidedetail".equals(key)) {
            RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
        } else if ("btn_pagedim_float".equals(key)) { // 浮动打开本页签维度
            // The floating page-dimension form gets a page id cached under "eb_rptpagedim_float".
            String pageId = getPageIdAndCache(this.getPageCache(), "eb_rptpagedim_float");
            RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
        } else {
            switch (key) {
                case ORG_SERCH_BEFORE:
                case TEMP_SERCH_BEFORE:
                    // Steps to the previous search hit in the current tab's tree.
                    searchNext(-1);
                    break;
                case ORG_SERCH_NEXT:
                case TEMP_SERCH_NEXT:
                    searchNext(1);
                    break;
                case "treepanelswitchrpt":
                    switchShowLeftPanel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 打开数据导出页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, ReportProcess reportProcess) {
        // Opens the export dialog for the report of the selected tab, passing model, template,
        // entity, task assignment and org view ids, display settings, data unit, bill status and
        // the current page-dimension members.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", reportProcess.getTemplateId());
        formShowParameter.setCustomParam("entityId", reportProcess.getEntityId());
        // 取报表的任务分配id
        formShowParameter.setCustomParam("processId", reportProcess.getProcessQuote().getSourceId2());
        formShowParameter.setCustomParam("reportProcessId", reportProcess.getId());
        formShowParameter.setCustomParam("entityName", reportProcess.getEntityName());
        // 获取版本名称
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", reportProcess.getProcessQuote().getSourceId3());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") :
                ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));
        // Both flags default to true when nothing is cached.
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());

        //指标和维成员展示方式 ：ALIAS，CODE,NAME
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        ITemplateModel templateModel = getReportProcessPlugin().getTemplateModel();
        // Without a template model the dialog is not opened.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        if(org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)){
            // The unit is the last character of the cached unit button key; a key ending in "2"
            // passes "2". Without a cached key the template's own data unit is used.
            String changeunit=currentDataUnitKey.substring(currentDataUnitKey.length()-1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }else{
             formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", reportProcess.getProcessQuote().getProcessTypeEnum());
        // The bill status is looked up for the current report id.
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId()));
        Map<String, String> defaultDimMemberMap = new HashMap<>(16);
        // 获取当前维度成员快照 -- 数据导出时候，使用本页签维度的默认值
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        // dimNumIdMap is filled by the call but not passed to the dialog.
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The report's filter and centralized settings are passed byte-serialized when there are
        // any.
        if (CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // A template export replaces the caption set above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }
    /**
     * Loads the current report process to read its version name; returns "" when no report is
     * current or it cannot be loaded.
     */
    private String getExportDataVersionName() {

        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }

        // 根据报表ID获取 报表实体
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(
                currentReportProcessId,
                "eb_reportprocess"
        );

        if (reportProcessObj == null) {
            return "";
        }

        return reportProcessObj.getString("version.name");
    }

    /**
     * Reads the display type cached per report process id; an absent value or an index matching no
     * enum value gives NAME.
     */
    private MemberDisplayTypeEnum getShowDimType() {

        String str = getPageCache().get("MemberDisplayType"+getCurrentReportProcessId());
        if(str != null){
            int i = Integer.parseInt(str);
            for(MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()){
                if(value.index == i){
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * An unset value counts as true; otherwise only the exact text "true" does.
     */
    private boolean isShowEmptyRow() {

        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * An unset value counts as true; otherwise only the exact text "true" does.
     */
    private boolean isShowEmptyCol() {

        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 获取当前维度成员快照 -- 数据导出时候，使用本页签维度的默认值
     *
     * @param templateModel
     * @return
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {

        // For each page dimension of the template, finds an F7 key mapped to that dimension in
        // "f7_mapping_cache" and takes the member it holds; dimensions without a mapped, filled F7
        // are left out. The member number goes into the result and the member id into dimIdMap.
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The mapping is read and deserialized again on each page dimension.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dimF7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dimF7KeyMap.entrySet()) {
                    String entryValue = entry.getValue();
                    String entryKey = entry.getKey();
                    // The first F7 key mapped to the dimension wins.
                    if (org.apache.commons.lang3.StringUtils.equals(entryValue, number)) {
                        value = getModel().getValue(entryKey);
                        break;
                    }
                }
            }
            // Unmapped or empty dimensions are skipped, so the dialog falls back to its own
            // defaults for them.
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }


    /**
     * Opens the report of the clicked list row, unless admin mode blocks the model.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        ReportList reportList = this.getView().getControl("reportlistap");
        HashSet<Long> set = new HashSet<Long>(1);
        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
        // A row without data leaves the set empty, and the shared logic is called with it anyway.
        if(rowData!=null){
            set.add(IDUtils.toLong(rowData.get("repid")));
        }

        RptPluginCommonLogic.getInstance(this).batchOpenReports(set);
    }

    /**
     * 人为触发报表页签的选中事件
     */
    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a selection event for the report tab and runs tabSelected directly, so the report
        // reloads as if the user clicked the tab.
        TabSelectEvent event = new TabSelectEvent(this.getView().getControl("reporttab"), tabKey);
        tabSelected(event);
    }


    /**
     * Shows a Yes/No box whose answer comes back to confirmCallBack with callBackId.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes to the "exit" box closes the page.
        if ("exit".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().close();
        }
    }

    /**
     * Records a clicked tree node as the focus of its tree and refreshes the list, so the next
     * verifyQuery queries that node's orgs or templates.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView source = (TreeView) evt.getSource();
        String key = source.getKey();
        String nodeId = (String) evt.getNodeId();
        if (ORG_TREE_VIEW.equals(key)) {
            // The raw node id is cached before the lookup.
            getPageCache().put("orgSelectedNode", nodeId);
            String orgnode = getPageCache().get(ORGNODE);


            //节点焦点
            if (StringUtils.isNotEmpty(orgnode)) {
                // The focus is only moved when the node map exists and is non-empty.
                Map<String, TreeNode> orgMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgnode);
                if (orgMap == null || orgMap.size() == 0) {
                    return;
                }
                TreeNode treeNode = orgMap.get(nodeId);
                Label label = getControl("orglab");
                label.setText(treeNode.getText());
                getPageCache().put(LFOCUS, treeNode.getId());
            }

        } else if (TEMP_TREE_VIEW.equals(key)) {
            // Same handling for the template tree, using RFOCUS.
            getPageCache().put("templateSelectedNode", nodeId);
            String templatenode = getPageCache().get(TEMPLATENODE);

            if (StringUtils.isNotEmpty(templatenode)) {

                Map<String, TreeNode> templateMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(templatenode);
                if (templateMap == null || templateMap.size() == 0) {
                    return;
                }
                TreeNode treeNode = templateMap.get(nodeId);

                Label label = getControl("templatelab");
                label.setText(treeNode.getText());
                getPageCache().put(RFOCUS, treeNode.getId());
            }

        }
        // The refresh runs for any tree, even when the focus was not moved.
        IReportView view = this.getView();
        view.refresh();
    }

    /**
     * Handles both tab controls: the report tab loads the chosen report and caches its ids, while
     * the side tab records which tree is active.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // tabKey can be null; such events fall to the side-tab branch.
        if (tabKey != null && "reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // The tab manager's selection is updated before the report loads.
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
            TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
            if (tabInfo != null) {
                Object reportProcess = tabInfo.getUserObject("reportProcess");
                if (reportProcess instanceof ReportProcess) {
                    // Only tabs that carry a ReportProcess load a report.
                    getRptPluginCommonLogic().setAppId();
                    try {
                        getView().setVisible(true, "flexpanelap9", "flexpanelap10");
                        // Loading can throw KDBizException; the catch below hides the report
                        // panels and stops, so no tab state is cached for a failed load.
                        getRptPluginCommonLogic().loadReport((ReportProcess) reportProcess);
                        AbstractReportPlugin plugin = this.getReportProcessPlugin();
                        if (plugin != null) {
                            // These ids are read back by initReportPlugin on the next request.
                            getPageCache().put("current_processtype", plugin.getProcessType());
                            getPageCache().put("current_report_id", plugin.getProcessId() == null ? null : String.valueOf(plugin.getProcessId()));
                            getPageCache().put("current_processid", plugin.getTaskProcessId() == null ? null : String.valueOf(plugin.getTaskProcessId()));
                        }
                    } catch (KDBizException ex) {
                        getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                        getView().showErrorNotification(ex.getMessage());
                        return;
                    }
                    // The tab manager and the last active tab are cached only after a load
                    // succeeded.
                    getRptPluginCommonLogic().cacheTabManager();
                    getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                    getRptPluginCommonLogic().addContextMenuItems();
                    getRptPluginCommonLogic().workFlowStatusChangedRpt(BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id"))));

                    BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());

                    // Empty-row buttons apply only to dynamic reports.
                    getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, "btn_hideemptyrows", "btn_showemptyrows");
                    getView().setVisible(false, "unaudit", "showbizrulepanel", "eb_dimcontentpanel");
                    getView().setVisible(false, "unlock");
                    setWeaveVisible();
                }
            }
        } else {
            // checkmodel only shows tips for missing filters.
            checkmodel();
            String currentTab = tabSelectEvent.getTabKey();
            getPageCache().put(TABSELECTED, currentTab);
            refreshTabInfo(currentTab);
        }
    }

    /**
     * Keeps TREEVIEW_ID_CACHE in step with the selected side tab; other tab keys leave it as it
     * was.
     */
    private void refreshTabInfo(String currentTab) {
        if (ORGTABPAGE.equals(currentTab)) {
            getPageCache().put(TREEVIEW_ID_CACHE, ORG_TREE_VIEW);
        } else if (TEMPTABPAGE.equals(currentTab)) {
            getPageCache().put(TREEVIEW_ID_CACHE, TEMP_TREE_VIEW);
        }
    }


    /**
     * 通过当前左树节点以及右树节点信息，构造对应的报表列表信息
     */
    private void refreshTree(Long modelid) {

        // A null model id falls back to the model field.
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue(MODEL_F7);
            if (modelDynamicObject != null) {
                modelid = modelDynamicObject.getLong("id");
            }
        }

        // On first use the selected side tab is read from the control and cached with its tree
        // key.
        String currentTab = getPageCache().get(TABSELECTED);
        if (currentTab == null) {
            Tab tab = (Tab) getControl("tabap");
            currentTab = tab.getCurrentTab();
            getPageCache().put(TABSELECTED, currentTab);
            if (ORGTABPAGE.equals(currentTab)) {
                getPageCache().put(TREEVIEW_ID_CACHE, ORG_TREE_VIEW);
            } else if (TEMPTABPAGE.equals(currentTab)) {
                getPageCache().put(TREEVIEW_ID_CACHE, TEMP_TREE_VIEW);
            }
        }

        // Without a model or org view both trees are emptied instead of built.
        Object value = getModel().getValue(ENTITY_MEMBER_F7);
        if (modelid == null || value == null) {
            TreeView orgTree = (TreeView) getControl(ORG_TREE_VIEW);
            orgTree.deleteAllNodes();
            TreeView templateTree = (TreeView) getControl(TEMP_TREE_VIEW);
            templateTree.deleteAllNodes();

        } else {
            // The tab is passed as null, so both trees are rebuilt.
            buildLeftTree(modelid, null);
        }

        // 清空查询缓存
        getPageCache().put(SEARCH_TEXT_CACHE, null);
    }

    /**
     * Builds only the tree of the given tab page, or both when currentTab is null or another key.
     */
    private void buildLeftTree(Long modelid, String currentTab) {

        if (ORGTABPAGE.equals(currentTab)) {
            buildOrgTree();
        } else if (TEMPTABPAGE.equals(currentTab)) {
            buildTemplateTree();
        } else {
            buildOrgTree();
            buildTemplateTree();
        }

    }

    /**
     * 此处将所有的权限信息处理完，缓存对应的组织、模板分类树
     *
     * @param orgSet
     * @param templateSet
     * @param noCheckPermOrg
     * @param noCheckPermTemplate
     */
    private void buildTreeCache(String currentTab, Set<Long> orgSet, Set<Long> templateSet, Set<Long> noCheckPermOrg, Set<Long> noCheckPermTemplate) {

        // Caches the permitted org sets, then the template sets; the template permission query is
        // given the same orgSet, which the org step does not change.
        initOrgCache(orgSet, noCheckPermOrg);

        initTemplateCache(templateSet, noCheckPermTemplate, orgSet);

    }


    /**
     * 模板权限信息缓存
     * - 设置表单初始化模板分类树的缓存数据集合
     * - 设置表单加载的模板ID集合【区分读写集合】
     * - 设置没有权限的模板ID集合【分开对待】
     *
     * @param templateSet
     * @param noCheckPermTemplate
     */
    private void initTemplateCache(Set<Long> templateSet, Set<Long> noCheckPermTemplate, Set<Long> orgSet) {
        // Old sets are removed first, so an empty templateSet leaves no template ids and the tree
        // shows only its root.
        getPageCache().remove(TEMPLATEIDSET);
        getPageCache().remove(HASPERMTEMPLATEIDSET);
        getPageCache().remove(NOPERMTEMPLATEIDSET);

        if (templateSet.size() == 0) {
            return;
        }
        // Model managers see every template assigned to the model and business model; other users
        // get their template permissions for these templates and orgs.
        boolean modelManager = ModelServiceHelper.isModelManager(getModelId());

        Set<Long> hasPermTemplateIdSet = new HashSet<>(16);
        if (modelManager) {
            //查询模板分配信息
            hasPermTemplateIdSet = TemplateHelper.queryTemplateId(getIdFormDynamicObject(MODEL_F7), getIdFormDynamicObject(BUSINESS_MODEL_F7));
        } else {
            // A null result leaves the permitted set empty.
            TemplateUserQueryResult userTemplatePerm = TemplatePermServiceHelper.getUserTemplatePerm(getIdFormDynamicObject(MODEL_F7), TemplateTypeEnum.BUDGET, templateSet, orgSet);
            if (userTemplatePerm != null) {
                hasPermTemplateIdSet = userTemplatePerm.getTemplates();
            }
        }

        //与模板分配表中的模板求交集
        templateSet.retainAll(hasPermTemplateIdSet);

        // The intersection of the report templates with the permitted ones is cached as HASPERM;
        // the executor/supervisor templates are cached as NOPERM without intersection, and
        // TEMPLATEIDSET gets the union. Example: templates {1,2,3}, permitted {2,3,4}, executor
        // {5}: HASPERM {2,3}, NOPERM {5}, TEMPLATEIDSET {2,3,5}.
        getPageCache().put(HASPERMTEMPLATEIDSET, SerializationUtils.serializeToBase64(templateSet));
        getPageCache().put(NOPERMTEMPLATEIDSET, SerializationUtils.serializeToBase64(noCheckPermTemplate));
        // retainAll and addAll change the caller's templateSet in place.
        templateSet.addAll(noCheckPermTemplate);
        getPageCache().put(TEMPLATEIDSET, SerializationUtils.serializeToBase64(templateSet));
    }


    /**
     * 获取当前用户有权限的组织树视图
     * - 设置表单初始化组织视图集合
     * - 设置有权限的组织成员
     * - 设置没有权限的组织信息
     *
     * @param orgSet
     * @param noCheckPermOrg 当前用户作为执行人或监督人的组织成员列表
     */
    private void initOrgCache(Set<Long> orgSet, Set<Long> noCheckPermOrg) {
        // Old sets are removed first, so an empty orgSet leaves no org ids and the tree shows only
        // its root.
        getPageCache().remove(ORGIDSET);
        getPageCache().remove(HASPERMORGIDSET);
        getPageCache().remove(NOPERMORGIDSET);

        if (orgSet.size() == 0) {
            return;
        }

        boolean modelManager = ModelServiceHelper.isModelManager(getModelId());

        //当前用户对应的组织视图内的组织成员列表
        Set<Long> hasPermOrgIdSet = new HashSet<>(16);
        // Members of the chosen org view below the Entity root, in the ALL_EXCLUDE range, bound
        // what any user can see.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getIdFormDynamicObject(ENTITY_MEMBER_F7), SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        Set<Long> collect = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // Model managers get every view member; other users get their permitted orgs limited to
        // the view.
        if (modelManager) {
            //体系管理员，直接拥有组织视图内的所有成员权限
            if (CollectionUtils.isNotEmpty(members)) {
                hasPermOrgIdSet.addAll(collect);
            }
        } else {
            //获取有权限的组织成员
            hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(getIdFormDynamicObject(MODEL_F7), getIdFormDynamicObject(BUSINESS_MODEL_F7));
            //与当前组织视图中的信息求交集
            hasPermOrgIdSet.retainAll(collect);
            log.info("modelid:{}, businessmodelid：{} orgIdSet:{}", getIdFormDynamicObject(MODEL_F7), getIdFormDynamicObject(BUSINESS_MODEL_F7), hasPermOrgIdSet);

            // The Entity dimension root is removed from a non-empty permitted set.
            if (CollectionUtils.isNotEmpty(hasPermOrgIdSet)) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
                if (member != null) {
                    hasPermOrgIdSet.remove(member.getId());
                }
            }
        }

        if (hasPermOrgIdSet != null) {
            //保证拥有权限的组织成员一定在查询到的报表组织中
            hasPermOrgIdSet.retainAll(orgSet);
            // Permitted orgs are limited to those that have report processes for the filters
            // before caching. Example: report orgs {10,11,12}, view members {10,11,12,13},
            // permitted {11,13}, executor {12,14}: HASPERM {11}, NOPERM {12}, ORGIDSET {11,12}.
            getPageCache().put(HASPERMORGIDSET, SerializationUtils.serializeToBase64(hasPermOrgIdSet));
            // Executor/supervisor orgs are limited to the view members, not to the report orgs,
            // and are added to the tree set.
            if (noCheckPermOrg != null && noCheckPermOrg.size() > 0) {
                noCheckPermOrg.retainAll(collect);
                getPageCache().put(NOPERMORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));
                hasPermOrgIdSet.addAll(noCheckPermOrg);
            }
            log.info("hasPermOrgIdSet size:{}", hasPermOrgIdSet.size());
            getPageCache().put(ORGIDSET, SerializationUtils.serializeToBase64(hasPermOrgIdSet));
        } else if (noCheckPermOrg != null && noCheckPermOrg.size() > 0) {
            // Executor/supervisor orgs limited to the view make up both the tree set and NOPERM.
            noCheckPermOrg.retainAll(collect);
            log.info("noCheckPermOrg size:{}", noCheckPermOrg.size());
            getPageCache().put(ORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));
            getPageCache().put(NOPERMORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));

        }
    }

    /**
     * 此处符合权限的模板信息构造模板分类树
     * - 创建根节点
     * - 创建所有的分类信息
     * - 将有权限的模板挂到所属分类下
     * - 删除不包含模板的分类节点
     *
     * @return
     */
    private TreeNode buildTemplateNodes() {
        // 创建一个树对象
        TreeNode catalogRootNode = new TreeNode();
        // 设置根节点
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));

        // ---------------------------- 构造模板分类的表单数据 -----------------------------------//

        //通过当前表单缓存，获取所有有权限的模板集合
        String templateIdSetStr = getPageCache().get(TEMPLATEIDSET);
        // With no cached template ids the placeholder root is returned alone.
        if (StringUtils.isEmpty(templateIdSetStr)) {
            return catalogRootNode;
        }
        Set<Long> templateIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateIdSetStr);
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }

        // 新建模板分类，基于每个模板目录id作为map集合key，树节点作为value。

        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // 获取到当前体系下的所有分类信息
        QFilter filter = new QFilter("model", "=", getModelId());
        // Catalogs of the model ordered by level and sequence; each becomes a node keyed by its
        // id.
        Map<Object, DynamicObject> templateCatalog = BusinessDataServiceHelper.loadFromCache("eb_templatecatalog", "id,name,number,parent", filter.toArray(), "level,sequence");

        //遍历所有的模板分类
        if (templateCatalog == null) {
            // With no catalogs the placeholder root is returned alone.
            return catalogRootNode;
        }
        for (Map.Entry<Object, DynamicObject> catalogObj : templateCatalog.entrySet()) {
            Object catalogId = catalogObj.getKey();
            DynamicObject catalogObjValue = catalogObj.getValue();

            String parentId = catalogObjValue.getString("parent_id");  // 目录的父节点
            String name = catalogObjValue.getString("name");
            // 封装树对象
            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }


        // 创建父子层级关系
        for (Map.Entry<Object, DynamicObject> catalogObj : templateCatalog.entrySet()) {
            // Second pass: every catalog starts marked hasTemplate "0" and is hung under its
            // parent catalog when that parent exists.
            Object catalogId = catalogObj.getKey();
            DynamicObject catalogObjValue = catalogObj.getValue();
            String parentId = catalogObjValue.getString("parent_id");
            String number = catalogObjValue.getString("number");
            TreeNode node = catalogMap.get(catalogId.toString());

            // 默认标记为不含模板
            Map<String, String> dataMap = new HashMap<>(16);
            // The data map is what templateCatalogNodeHasTemp reads and updates.
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);


            // Catalogs whose parent is not among the loaded catalogs stay detached unless they are
            // the root.
            TreeNode parentNode = catalogMap.get(parentId);

            //表示是根节点
            if (org.apache.commons.lang3.StringUtils.equals("root", number) && org.apache.commons.lang3.StringUtils.equals("0", parentId) && org.apache.commons.lang3.StringUtils.isEmpty(catalogRootNode.getId())) {
                // The first catalog numbered "root" with parent "0" replaces the placeholder;
                // later matches no longer qualify because the root then has an id.
                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        // ---------------------------- 构造模板分类相关的数据信息 -----------------------------------//

        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        //获取所有有权限的模板
        Map<Object, DynamicObject> templateEntity = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id,name,number,templatecatalog", filter1.toArray(), "number");
        // Each permitted template becomes a leaf under its catalog, which is then marked
        // hasTemplate "1"; templates of unknown catalogs hang under the root.
        for (Map.Entry<Object, DynamicObject> templateEntry : templateEntity.entrySet()) {
            Object templateId = templateEntry.getKey();
            DynamicObject templateObj = templateEntry.getValue();
            String templatecatalog = templateObj.getDynamicObject("templatecatalog").getString("id");

            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);

            // Template leaves carry no data map, so the pruning pass skips them.
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode != null) {

                // 1代表包含有模板
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");

                catalogNode.addChild(node);
            } else {
                catalogRootNode.addChild(node);
            }


        }

        // ---------------------------- 删除不存在模板的分类节点 -----------------------------------//
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        // Runs the pruning walk from every catalog, which marks ancestors of catalogs with
        // templates and collects catalogs left at "0".
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            // 递归判断分类下是否含有模板
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            TreeNode treeNode = catalogRootNode.getTreeNode(id, 20);

            // Each collected catalog is removed by id from the whole tree.
            catalogRootNode.deleteChildNode(id);
        }
        return catalogRootNode;
    }


    /**
     * 递归排除模板分类树
     * - 收集不包含模板的分类节点
     * - 子节点含有模板时，将父节点也标记为含有模板
     *
     * @param catalogNode
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        // Post-order walk: children are resolved first, so a catalog marked "1" by a deeper
        // template marks its parent before the parent is checked. Example: Root to A to B with a
        // template under B: B is "1", then A becomes "1", and neither is collected.
        if (catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
            return;
        }
        List<TreeNode> children = catalogNode.getChildren();
        for (TreeNode child : children) {
            // Recursion first, so the child's mark is final before it is read.
            templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map<String, String>) child.getData();
            if (data == null) continue;
            String hasTemplate = data.get("hasTemplate");
            // A child containing templates marks its parent as containing templates.
            if (org.apache.commons.lang3.StringUtils.equals("1", hasTemplate)) {
                Map<String, String> parentData = (Map<String, String>) catalogNode.getData();
                parentData.put("hasTemplate", "1");
            } else {
                // A catalog still at "0" is collected; the same node can be collected more than
                // once because the walk starts from every catalog.
                needToDeleteNodes.add(child);
            }

        }
    }

    /**
     * 此处符合权限的组织构造组织树--正常流程
     *
     * @return
     */
    private TreeNode buildOrgNodes() {

        // 创建一个树对象
        TreeNode rootNode = new TreeNode();
        // 设置根节点
        rootNode.setText(ResManager.loadKDString("组织", "ReportQueryListPagePlugin_8", "epm-eb-formplugin", new Object[0]));
        // The placeholder root has id "-1" and long number "Entity", which getCustomParam uses as
        // the member number when the root is focused.
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setLongNumber(SysDimensionEnum.Entity.getNumber());

        // With no cached org ids the root is returned alone.
        String orgIdSetStr = getPageCache().get(ORGIDSET);
        if (StringUtils.isEmpty(orgIdSetStr)) {
            return rootNode;
        }
        Set<Long> orgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgIdSetStr);
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return rootNode;
        }

        // First pass creates a node per permitted org; the second pass links each node to its
        // parent.
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Long idFormDynamicObject = getIdFormDynamicObject(ENTITY_MEMBER_F7);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        for (Long entityId : orgIdSet) {
            // Members are resolved within the chosen org view; ids not found there are skipped.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), idFormDynamicObject, entityId);
            if (member == null) continue;
            Long parentId = member.getParentId();
            TreeNode treeNode = buildOrgTreeNode(parentId, entityId, member.getName(), member.getLongNumber());
            treeNodeMap.put(entityId, treeNode);
        }

        // Second pass: nodes whose direct parent is not permitted attach to their nearest
        // permitted ancestor, or to the root.
        for (Long entityId : orgIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), idFormDynamicObject, entityId);
            if (member == null) continue;
            Long parentId = member.getParentId();
            TreeNode parentNode = treeNodeMap.get(parentId);

            TreeNode node = treeNodeMap.get(entityId);

            if (parentNode == null) {
                //找到有权限的父级组织
                Member orgParentMember = null;
                // Ancestors are checked in the order getParents returns them, and the first
                // permitted one is taken.
                List<Member> parents = modelCacheHelper.getParents(idFormDynamicObject, member, false);
                for (Member parent : parents) {
                    if (orgIdSet.contains(parent.getId())) {
                        orgParentMember = parent;
                        break;
                    }
                }
                //构造没有任何父级的组织树节点对象：【区分是否有相关的父级组织】
                if (orgParentMember == null) {
                    // No permitted ancestor: the org becomes a top-level node.
                    rootNode.addChild(node);
                } else {   //构造包含有父节点的组织，将当前结点构造到对应的父级节点上
                    TreeNode orgParentNode = treeNodeMap.get(orgParentMember.getId());
                    if (orgParentNode == null) {
                        rootNode.addChild(node);
                    } else {
                        orgParentNode.addChild(node);
                    }
                }
            } else {//根据上一级的父节点信息，追加当前节点
                parentNode.addChild(node);
            }
        }


        //按组织维度的成员顺序递归排序
        sortOrgNodeByDimManger(rootNode, getOrgSeqOfDeep());

        // Children were sorted by the dimension order just before returning; this sort is only
        // reached after ORGIDSET was found non-empty, so the order map is not null.
        return rootNode;
    }

    /**
     * 构建TreeNode对象
     *
     * @param parentId
     * @param orgId
     * @param nodeName
     * @param longNumber
     * @return
     */
    private TreeNode buildOrgTreeNode(Long parentId, Long orgId, String nodeName, String longNumber) {

        // Builds a node whose id, parent id, text and long number come from the org member.
        TreeNode treeNode = new TreeNode();
        treeNode.setId(orgId.toString());
        treeNode.setText(nodeName);
        treeNode.setParentid(parentId.toString());
        treeNode.setLongNumber(longNumber);

        return treeNode;
    }

    /**
     * 此处模型代表组织
     *
     * @param entity
     * @param orgMemberMap
     * @return
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {

        // Finds the deepest member of orgMemberMap that lies above entity in the tree; returns
        // null when there is none or an input is null. Example: entity at level 4 with ancestors
        // at levels 2 and 3 in the map: the level-3 member is returned.
        if (orgMemberMap == null || entity == null) {
            return null;
        }
        // 选择出所有组织中的所有父级组织
        List<Member> allParentMembers = new ArrayList<>(16);
        for (Member value : orgMemberMap.values()) {

            if (value.getId().equals(entity.getId())) {
                continue;
            }
            // Only members on a shallower level can be ancestors.
            if (value.getLevel() >= entity.getLevel()) {
                continue;
            }

            // A non-null result means entity lies somewhere below value.
            Member member = compareAllChildIsParent(value, entity);
            if (member == null) {
                continue;
            }
            allParentMembers.add(value);

        }

        // 取出最深层级的父节点信息
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }


    /**
     * 逐级比较父级成员和自己成员是否在同一个分支中
     *
     * @param parent
     * @param entity
     * @return
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        // 比较所有的子节点，是否包含有该父节点
        if (parent == null || entity == null) {
            // Searches parent's subtree depth-first and returns the direct parent of entity when
            // found below, parent itself when parent is a leaf with entity's id, and null
            // otherwise.
            return null;
        }
        List<Member> children = parent.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            if (parent.getId().equals(entity.getId())) {
                return parent;
            }
            return null;
        }

        // The first branch containing entity ends the search.
        for (Member child : children) {
            if (child.getId().equals(entity.getId())) {
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if (member != null) {
                return member;
            }
        }
        return null;
    }


    /**
     * 获取组织成员在维度中的顺序，用于排序比较
     *
     * @return
     */
    private Map<Long, Integer> getOrgSeqOfDeep() {
        // Maps each cached org id to its position in the sorted Entity dimension member list;
        // returns null when ORGIDSET is not cached.
        String orgIdSetStr = getPageCache().get(ORGIDSET);
        if (StringUtils.isEmpty(orgIdSetStr)) {
            return null;
        }

        Set<Long> orgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgIdSetStr);
        Map<Long, Integer> orgSeqMap = new HashMap<>(16);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();

        List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        if (CollectionUtils.isNotEmpty(memberSort)) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                Long memberId = member.getId();
                // Members outside ORGIDSET get no position.
                if (orgIdSet.contains(memberId)) {
                    orgSeqMap.put(memberId, i);
                }
            }
        }
        return orgSeqMap;
    }

    /**
     * 根据组织维度中的顺序，对树中所有的结点进行排序
     * 使用深度优先算法递归每个结点所关联的子节点
     *
     * @param node
     * @param entityViewMemberSeq
     */
    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
        // Sorts children bottom-up so every level follows the dimension's member order, smaller
        // positions first.
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            // Subtrees are sorted before their parent's child list.
            sortOrgNodeByDimManger(child, entityViewMemberSeq);
        }
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(o1.getId()));
                Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(o2.getId()));
                if (seq1 == null || seq2 == null) {
                    return -1;
                }

                if (seq1.compareTo(seq2) == 0) {
                    return -1;
                }

                return seq1.compareTo(seq2);
            }
        });
    }


    /**
     * 状态标签的筛选
     *
     * @param key
     */
    private void handleClick(String key) {

        // Remembers the label as selected so checkParams uses it for currentStatus, then repaints
        // the labels.
        getPageCache().put(SELECTED_LAB, key);

        resetOtherLab(key);
    }

    /**
     * Paints the selected label with "themeColor" and every other status label with "#212121".
     */
    private void resetOtherLab(String key) {
        for(String labKey : LAB_KEYS){
            if(!key.equals(labKey)){
                setLabelForceColor(labKey, "#212121");
            }else{
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    /**
     * The colour is sent as the label's "fc" metadata.
     */
    private void setLabelForceColor(String labKey, String color) {
        Map<String, Object> labelMetadata = new HashMap<>(1);
        labelMetadata.put("fc", color);
        getView().updateControlMetadata(labKey, labelMetadata);
    }

    private String getCurrentLab() {
        return getPageCache().get(SELECTED_LAB);
    }


    /**
     * f7的信息判断, 防止为空
     */
    private void checkmodel() {
        // Shows a tip for each empty filter field, hiding the loading mask for some of them; it
        // never cancels anything, so callers must check the fields themselves.
        long modelId = getIdFormDynamicObject(MODEL_F7);
        if (modelId == 0) {
            getView().hideLoading();
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportQueryListPagePlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        long businessId = getIdFormDynamicObject(BUSINESS_MODEL_F7);
        if (businessId == 0) {
            getView().hideLoading();
            getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        long entityId = getIdFormDynamicObject(ENTITY_MEMBER_F7);
        if (entityId == 0) {
            getView().hideLoading();
            getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "ReportQueryListPagePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        long periodId = getIdFormDynamicObject(PERIOD_MEMBER_F7);
        if (periodId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择预算期间。", "ReportQueryListPagePlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        long versionId = getIdFormDynamicObject(VERSION_MEMBER_F7);
        if (versionId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择版本。", "ReportQueryListPagePlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        long datatypeId = getIdFormDynamicObject(DATA_TYPE_MEMBER_F7);
        if (datatypeId == 0) {
            getView().hideLoading();
            getView().showTipNotification(ResManager.loadKDString("请先选择数据类型。", "ReportQueryListPagePlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 搜索监听事件
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Searches the tree of the selected side tab; nothing happens when that tree's node map is
        // missing or empty.
        String currentTab = getPageCache().get(TABSELECTED);
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {

            if (ORGTABPAGE.equals(currentTab)) {

                String orgNode = getPageCache().get(ORGNODE);
                if (StringUtils.isEmpty(orgNode)) {
                    return;
                }

                Map<String, TreeNode> treeNodesMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgNode);
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, ORG_TREE_VIEW, treeNodesMap);
            } else if (TEMPTABPAGE.equals(currentTab)) {
                //过滤模板分类树
                String tempNode = getPageCache().get(TEMPLATENODE);
                if (StringUtils.isEmpty(tempNode)) {
                    return;
                }

                Map<String, TreeNode> treeNodesMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(tempNode);
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, TEMP_TREE_VIEW, treeNodesMap);
            }

        } else {
            // An empty search text only shows a tip.
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {

        // Finds nodes whose text contains the search text in the cached root JSON, focuses the
        // first hit, moves the label and focus cache to it, expands its ancestors and caches the
        // hit list for searchNext.
        TreeView treeView = getControl(treeName);
        String rootNodeCache = getPageCache().get(treeName);
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if (rootNodeCache != null) {
            // The tree is searched in the JSON copy cached when it was built, up to a depth of
            // 999.
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            // 查询包含有该文本的所有节点信息
            root.getTreeNodeListByText(hitNode, text, 999);

            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // next(1) gives the first hit of a fresh result.
                TreeNode next = result.next(1);
                treeView.focusNode(next);

                if (TEMP_TREE_VIEW.equals(treeName)) {
                    Label  label = getControl("templatelab");
                    label.setText(next.getText());
                    getPageCache().put(RFOCUS, next.getId());
                } else {
                    Label  label = getControl("orglab");
                    label.setText(next.getText());
                    getPageCache().put(LFOCUS, next.getId());
                }



                // Ancestors are expanded so the focused node is visible.
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            // A search without hits stores null, so searchNext asks for a new search.
            getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    private Map<Long, Member> buildOrgMemberMap() {
        //获取有权限的
        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        // Maps each cached org id to its Entity dimension member; used to find permitted ancestors
        // for nodes whose parent is not in the tree.
        String orgIdSet = getPageCache().get(ORGIDSET);
        if (StringUtils.isEmpty(orgIdSet)) {
            return orgMemberMap;
        }
        Set<Long> entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgIdSet);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        for (Long entityId : entityIdSet) {
            // Members are looked up in the whole Entity dimension, not per view.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
            orgMemberMap.put(entityId, member);
        }
        return orgMemberMap;
    }


    /**
     * 展开父级树节点提供搜索
     *
     * @param treeView 树对象
     * @param node     搜索的结点信息
     * @param treeName 树控件标识信息
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {

        // Expands node and walks up its parent ids through the node map, stopping at a node with
        // empty parent id such as the root.
        if (node == null || treeView == null || org.apache.commons.lang3.StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
            return;
        }
        // The root is only passed on the first call; recursive calls pass null.
        if (rootNode != null) {
            treeView.expand(rootNode.getId());
        }
        // 通过父结点id获取到父节点的树对象
        String cacheKey = node.getParentid();
        treeView.expand(node.getId());

        // A cached parent is expanded and then walked from in turn.
        TreeNode parentNode = treeNodesMap.get(cacheKey);
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
        }

        //缓存中取不到父节点时，查找有权限的上级组织
        else {
            // Only the org tree has a fallback, because its nodes can hang under a permitted
            // ancestor instead of their direct parent.
            if (!ORG_TREE_VIEW.equals(treeName)) {
                return;
            }

            String nodeId = node.getId();
            if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
                return;
            }
            // The nearest permitted ancestor is looked up from the member map and walked from if
            // it is in the node map.
            Member member = memberMap.get(IDUtils.toLong(node));
            Member orgParentMember = getOrgParentMember(member, memberMap);
            if (orgParentMember == null || orgParentMember.getId() == null) {
                return;
            }
            cacheKey = String.valueOf(orgParentMember.getId());

            parentNode = treeNodesMap.get(cacheKey);
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
            }
        }
    }

    private void searchNext(int i) {

        // Moves through the cached search result by i steps (-1 or 1), focusing the hit and
        // expanding its ancestors.
        Map<Long, Member> memberMap = buildOrgMemberMap();

        String currentTab = getPageCache().get(TABSELECTED);
        // When the tab is neither org nor template the key stays "orgtree", under which no result
        // is cached, so a tip asks to search first.
        String treeName = "orgtree";
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        if (ORGTABPAGE.equals(currentTab)) {

            //过滤组织树节点
            String orgNode = getPageCache().get(ORGNODE);
            if (StringUtils.isEmpty(orgNode)) {
                return;
            }
            treeNodesMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgNode);
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
            treeName = ORG_TREE_VIEW;
        } else if (TEMPTABPAGE.equals(currentTab)) {

            //过滤模板分类树
            String tempNode = getPageCache().get(TEMPLATENODE);
            if (StringUtils.isEmpty(tempNode)) {
                return;
            }
            treeNodesMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(tempNode);
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
            treeName = TEMP_TREE_VIEW;
        }

        // The result cached by searchTree, or by an earlier step, holds the current position.
        String searchResultCache = getPageCache().get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = (TreeView) getControl(treeName);
            // A null step means the start or the end of the hits was reached; the tip depends on
            // the direction.
            if (next == null) {
                if (i > 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "fi_bcm_formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "fi_bcm_formplugin", new Object[0]));
                }

            } else {
                tree.focusNode(next);


                if (TEMP_TREE_VIEW.equals(treeName)) {
                    Label  label = getControl("templatelab");
                    label.setText(next.getText());
                    getPageCache().put(RFOCUS, next.getId());
                } else {
                    Label  label = getControl("orglab");
                    label.setText(next.getText());
                    getPageCache().put(LFOCUS, next.getId());
                }


                //展开左右节点的状态
                String rootNodeCache = getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                }

                // The result is cached again so its moved position survives to the next click.
                getPageCache().put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));

            }
        } else {
            // Without a cached result the user is asked to search first.
            getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "fi_bcm_formplugin", new Object[0]));
        }
    }

    /**
     * 缓存点击到的单位按钮
     */
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        // Stores the last clicked unit button key; openExportDataPage takes its last character as
        // the data unit.
        getPageCache().put("currrentDataUnitKey",dataUnitKey);
    }

    /**
     * 获取到缓存的单位按钮
     */
    private String getCurrentDataUnitKey() {
        return getPageCache().get("currrentDataUnitKey");
    }


    /**
     * Grid buttons whose keys start with "formult`", "showpath-name" or "cellf7" are handed to the
     * report plugin.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        //处理表格上的按钮事件
        if (e.getKey().startsWith("formult`") ||
                e.getKey().startsWith("showpath-name") ||
                e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }


    /**
     * "closeTab" closes one report tab and clears its drill cache and selection; "closeTabs" takes
     * a JSON list of objects with "id" and closes each one.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            // The drill cache is keyed by the current report id, not by the tab being closed.
            getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");// 清空当前的钻取信息缓存
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);
        } else if ("closeTabs".equals(name)) {
            Set<String> keys = new HashSet<>(16);
            // Example: '[{"id":"12"},{"id":"15"}]' yields keys {"12","15"}; items that are not
            // maps or lack "id" are skipped.
            Object jsonObj = JSONUtils.parse(key, Object.class);
            Object idObj;
            if (jsonObj instanceof List) {
                List jsonList = (List) jsonObj;
                for (Object item : jsonList) {
                    if (item instanceof Map && null != (idObj = ((Map) item).get("id"))) {
                        keys.add(String.valueOf(idObj));
                    }
                }
            }
            // Nothing is closed when no key was found.
            if (keys.size() > 0) {
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);
            }
        }
    }

    /**
     * Shows the weave description button only when a weave description exists for the cached
     * template "current_rpt".
     */
    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }


        getView().setVisible(exist, new String[]{"btn_weavedesc"});
    }

    /**
     * Created on first use by getRptPluginCommonLogic; other paths call
     * RptPluginCommonLogic.getInstance directly.
     */
    private RptPluginCommonLogic rptPluginCommonLogic=null;
    private RptPluginCommonLogic getRptPluginCommonLogic() {
        if(rptPluginCommonLogic==null){
            rptPluginCommonLogic=RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    /**
     * Also destroys the report plugin; getReportProcessPlugin can create one first when none
     * matches the cached type.
     */
    @Override
    public void destory() {
        super.destory();
        AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    /**
     * Sort info is cached per current report process id.
     */
    private String getSortInfoKey() {
        return "sortInfo" + getCurrentReportProcessId();
    }

    /**
     * The current report id is cached by tabSelected as a string.
     */
    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    /**
     * Sends the command through this page's view.
     */
    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    }
    /**
     * Incoming commands are handled by the shared report logic.
     */
    public void dealMsg(CommandParam com) {
        RptPluginCommonLogic.getInstance(this).dealMsg(com);
    }

    @Override
    public void examineRemark(String number) {
    }


    /**
     * Spread action used when no fixed or dynamic report plugin exists; it forwards client calls
     * named in "invokemethod" to abstractReportPlugin by reflection.
     */
    private class ReportQueryListSpreadAction extends SpreadActionAdapter implements ISpreadAction {

        public ReportQueryListSpreadAction(AbstractFormPlugin plugin) {
            super(plugin);
        }

        /**
         * The whole invoke-parameter map is passed as the single argument of the called method.
         */
        public void invokePluginMethod(SpreadEvent event) {
            String methodname = (String) event.getPostData().getInvokeParams().get("invokemethod");
            Object params = event.getPostData().getInvokeParams();
            // Only method names listed in SpreadJsAction.CLIENT_METHODS may be called; any other
            // name throws a KDBizException.
            if (!SpreadJsAction.CLIENT_METHODS.contains(methodname)) {
                throw new KDBizException("method not invokable:" + methodname);
            }
            try {
                // With no report plugin the call does nothing.
                if (abstractReportPlugin != null) {
                    MethodUtils.invokeMethod(abstractReportPlugin, methodname, params);
                }

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }

        }

        public void showFormulaPanel(SpreadEvent event) {

        }

        public void f7Click(SpreadEvent event) {

        }

        public void cellIsLocked(SpreadEvent event) {

        }

        public void getLookupData(SpreadEvent event) {

        }

        public void setItemByIdFromClient(SpreadEvent event) {

        }

        public void askExecute(SpreadEvent event) {

        }
    }
}
