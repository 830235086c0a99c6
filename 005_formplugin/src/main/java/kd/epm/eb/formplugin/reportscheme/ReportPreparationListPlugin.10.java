package kd.epm.eb.formplugin.reportscheme;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. It swaps in a custom entry grid, keeps row selection across
 * pages, and sets up buttons for normal, approval, message-approval and relation-graph entry.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport , FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    /**
     * Created lazily by getReportProcessPlugin and replaced when the report type no longer
     * matches.
     */
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());
            entryGrid.addDataBindListener(this);
            // Selection is kept across pages as a set of process ids in the page cache under
            // "totalSelect". Rows that left the selection are removed before new ones are added,
            // so a row in both lists stays selected.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });

            // The replacement grid must carry over the columns and page size of the designed grid,
            // or it would render empty. When the event has no control yet, the form tree is
            // searched for it.
            Control oldGrid = e.getControl();

            if (oldGrid == null) {
                oldGrid = findControl(key);
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }

            e.setControl(entryGrid);
        }else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
                || e.getKey().startsWith("cellf7")) {
            // Controls with these key prefixes belong to the report area and are resolved by the
            // report plugin.
            getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * Does nothing when nothing is cached yet. Rows with no entity are skipped. Only process ids
     * are stored, so two rows of the same process count as one.
     */
    private void clearOldSelectIds(List<Integer> oldRows) {
        String totalSelect = getView().getPageCache().get("totalSelect");
        if(StringUtils.isNotEmpty(totalSelect)){
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
                if(entryRowEntity!=null){
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            getView().getPageCache().put("totalSelect",SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * Starts from an empty set when the cache is empty, then merges the new ids into what earlier
     * pages left there.
     */
    private void cacheSelectIds(List<Integer> rows) {
        //总行ids
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
            if(entryRowEntity!=null){
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        totalIds.addAll(ids);

        getView().getPageCache().put("totalSelect",SerializationUtils.serializeToBase64(totalIds));
    }

    /**
     * 遍历结构树找到指定key的控件
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot)getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 递归寻找指定key的控件
     */
    private Control findControl(String key, List<Control> items) {
        // Searches depth first, and the first control whose key matches wins. Returns null when no
        // control in the tree has the key.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        if(status != null){
            getPageCache().put("status", String.valueOf(status));
        }
        getView().setEnable(false, "year", "version", "datatype");
        getView().setVisible(false, "eb_dimcontentpanel");
        getPageCache().put("isExamineVisible", "false");
        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = isCentralBill();
        if (isApproveBill) {
            // An approval bill needs all four parameters. Without them the method returns before
            // the template upgrade and page data load, so the page stays uninitialised.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[]{}));
                return;
            }

            // Only the value "1" opens in full approval mode. Any other value is treated as a
            // message approval, which also locks the scheme filters and hides the toolbar and
            // template tab.
            if ("1".equals(getApproveBill())) {
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                getView().setEnable(false, "year", "version", "datatype", "schemecondition", "schemeassign");
                getView().setVisible(false, "toolbarap" ,"templatetab");
            }
            getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            // These ids are cached before initModel because getModelId and the other lookups read
            // them back from the page cache.
            getPageCache().put("modelid", modeIdObj.toString());
            getPageCache().put("source", schemeId.toString());
            getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            initModel();
            initSearchValueFromApprove();

            String curAuditNodeName = getCurAuditNodeName();
            if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)){
                getPageCache().put("curAuditNodeName", curAuditNodeName);
            }

            if ("excel".equals(customParams.get("sourceFrom"))) {
                getPageCache().put("sourceFrom", "excel");
                itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
            }

        } else if(isFromRelationGraph()){
            getView().setEnable(false, "year", "version", "datatype", "schemecondition", "schemeassign");
            getView().setVisible(false, "toolbarap" ,"templatetab");
            getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            getPageCache().put("modelid", modeIdObj.toString());
            getPageCache().put("source", schemeId.toString());
            getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            initModel();
            initSearchValueFromApprove();

            getPageCache().put("current_taskp", String.valueOf(getSchemeId()));

            getRptPluginCommonLogic().batchOpenReports(new HashSet<>(getRptProcessIdListFromApprove()));

        } else if (!isFromExamineCheckReport()) {
            getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            initModel();
            initSearchValue();
        }
        // A failed upgrade stops page loading. A KDBizException shows its own message; any other
        // exception shows a generic one.
        try{
            //集团报表模板引用指向更新
            new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId(), false);
        }catch (Exception exp){
            log.error(exp);
            String errorInfo = ResManager.loadKDString("模板引用升级发生异常，请稍后再试。", "ReportPreparationListPlugin_42", "epm-eb-formplugin", new Object[]{});
            if (exp instanceof KDBizException) {
                errorInfo= exp.getMessage();
            }
            getView().showTipNotification(errorInfo);
            return;
        }
        
        initPageData(true, true);

        // 更新审批单单据状态
        if (getRptPluginCommonLogic().isInProcessApproveBill()){
            updateApproveBillStatusLabel();
        }

        setVisible();
        boolean fromAuditPage=isFromAuditPage();
        if (isApproveBill) {
            IFormView iFormView = this.getView().getParentView();
            if (iFormView == null) {
                return;
            }
            // The flag comes from the parent view. When it is set and the page is not a central
            // bill, the list side is collapsed. Otherwise every report is opened at once.
            String isShowList = (String) iFormView.getPageCache().get("isShowList");//是否显示左边列表区域
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {//集中编制不走这里
                setCollapsible("splitcontainerap1", "splitpanelap2", true);
                getView().setVisible(false, "btn_tolist");
            } else {
                openAllRpt();
                boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(getView())
                                                    && !CentralOptimization.getInstance().isCentralOpenAll(getView()));
                getView().setVisible(visible, "btn_tolist");
            }
            setCollapsible("splitcontainerap", "splitpanelap", true);
            if(fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()){
                getView().setVisible(false, "exit");
            }
        } else {
        	getView().setVisible(false, "btn_tolist");
        }
        //报表打开汇总审批 驳回意见是否可见
        boolean rejectOpinion = ApproveUtils.getInstance().getApproveParam(this.getModelId(), "rejectopinion");
		if (fromAuditPage) {
		    getView().setVisible(ApproveUtils.getInstance().getApproveParam(this.getModelId(), "shrink"), "btn_approve");
        	//报表打开汇总审批按钮 是否添加 驳回到报表 按钮  是否添可见的条件
        	boolean rejectOnReport = ApproveUtils.getInstance().getApproveParam(this.getModelId(), "rejectonreport");//控制驳回到报表是否可见
        	boolean fromHasDealPage = isFromHasDealPage();//是否从审批历史过来
            String billStatus = (String)getView().getFormShowParameter().getCustomParam("billstatus");
            // Reject buttons only apply to a bill in status "B" that was not opened from the
            // handled history. Reject is shown if either parameter is on, but enabled only with
            // "rejectopinion".
            boolean isSubmit = "B".equals(billStatus) && !fromHasDealPage;
            getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");//集中编制不走这里
            ApproveOptimization.getInstance().setWfRefBtnVisible(getView().getParentView(),getView());
        } else {
            getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        }
        getView().setVisible(isApproveBill, "btn_approveopinion", "exportdownloadlist");
        getView().setVisible(!isApproveBill, "btn_import_data", "btn_export_template", "audittype", "auditor");
        getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");
        // Trial recalculation is offered only outside approval and central bills, and only when
        // the model allows it.
        boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(this.getModelId());//集中编制不走这里
        getView().setVisible(reCalcVisible, "btn_recalc");// 没有审批单，才会显示试算按钮
        //设置 是否显示 标识简称，编码
        ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
    }
    
    private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {

        DynamicObjectCollection schemeAssignRecord = getSchemeAssignRecord();
        if(CollectionUtils.isEmpty(schemeAssignRecord)){
            return null;
        }
        DynamicObject schemeAssignObj = getDefaultSchemeAssignRecord();

        if(schemeAssignObj != null){
            return new ReportPreparationSchemeAssignFilter(
                    schemeAssignObj.getLong("id"),
                    schemeAssignObj.getLong("scheme"),
                    schemeAssignObj.getLong("year"),
                    schemeAssignObj.getLong("datatype"),
                    schemeAssignObj.getLong("version"));
        }else {
            Map<String,Long> userSelect= UserSelectUtils.getWholeUserSelectByBusinessModelId(getView(),getModelId(),Map.class);
            if(userSelect!=null && userSelect.get("schemeassign")!=null){
                //条件都选中即可，因为这里的选中是用户切换过来的，所以不需要管审核状态是否对
                return new ReportPreparationSchemeAssignFilter(
                    userSelect.get("schemeassign"),
                    userSelect.get("schemecondition"),
                    userSelect.get("year"),
                    userSelect.get("datatype"),
                    userSelect.get("version"));
            }
            DynamicObject newestSchemeAssign = getNewestSchemeAssign();
            if (newestSchemeAssign != null) {
                return new ReportPreparationSchemeAssignFilter(
                        newestSchemeAssign.getLong("id"),
                        newestSchemeAssign.getLong("scheme"),
                        newestSchemeAssign.getLong("year"),
                        newestSchemeAssign.getLong("datatype"),
                        newestSchemeAssign.getLong("version"));
            }
        }
        return null;
    }

    /**
     * 更新审批单状态
     */
    private void updateApproveBillStatusLabel() {
        // Maps bill status "B", "C" and "E" to their labels; other statuses show no label. The
        // tree switch is hidden whenever the bill exists, whatever its status.
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                new QFilter("id", "=", approveBillId).toArray());
        if (approveBill != null) {
            String billStatus = approveBill.getString("billstatus");
            if ("B".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","unapprovestatus");
            } else if ("C".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","incompletestatus");
            } else if ("E".equals(billStatus)) {
                getView().setVisible(true, "approvebillstatus","completestatus");
            }
            getView().setVisible(false, "treepanelswitchrpt");
        }
    }

    /**
     * The scheme field is always hidden. Batch import is shown only on approval bills.
     */
    private void setVisible() {
        if (this.isApproveBill()) {
            getView().setVisible(true, "btn_batch_import_data");
        }
        getView().setVisible(false, "scheme");
    }


    /**
     * The id cached in the page wins. An empty cached id opens the tip page and returns 0, not
     * null. Otherwise the id is resolved from the user's selection and cached for later calls.
     */
    @Override
    public Long getModelId() {
        /**
         * 以防万一，这里还是先从缓存当中先去一次
        **/
        String modelidStr = getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if (IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }

        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model",false);
        if (IDUtils.isEmptyLong(modelId)) {
            //模型为空
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
            return 0L;
        }
        getPageCache().put("modelid", modelId + "");
        return modelId;
    }


    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }

    /**
     * 修改报表状态时的动作
     */
    @Override
    public void workFlowStatusChanged() {
        // The list is reloaded first so that the report panel refresh sees the new statuses.
        refreshReportList();
        // 如果报表面板展示，则进行刷新
        if (reportPanelIsVisible()) {
            itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }

    /**
     * 获取组织范围
     */
    @Override
    public QFilter setEntityFilter() {
        // Returns null unless both the current org and the current template are cached. With both,
        // orgs are limited to the current one plus any org whose number is in the template's
        // range. If that range is empty, only the model filter applies.
        QFilter qFilter;
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(getPageCache().get("current_processid"));
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        } else {
            qFilter = null;
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {

        // The plugin is rebuilt when none exists or when the cached report type switched between
        // dynamic and fixed since it was made.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            // 初始化报表平台插件
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return this.abstractReportPlugin;
    }

    /**
     * 判断插件类型和报表类型是否匹配
     * @param plugin 当前插件
     * @return true 匹配，或者无法判断
     */
    private boolean matchPluginType(AbstractReportPlugin plugin){
        String rpt_type = null;
        if(plugin != null && (rpt_type = getPageCache().get("current_rpt_type")) != null) {
            if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)){
                return plugin instanceof DynamicReportProcess;
            }else if(BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)){
                return plugin instanceof FixReportProcess;
            }else{
                return true;
            }
        }else {
            return true;
        }
    }


    /**
     * Stores the code of the entry point under "enterPageFrom".
     */
    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }



}
