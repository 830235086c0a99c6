package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener
            , TabSelectListener
            , BeforeF7SelectListener
            , AfterF7SelectListener
            , ClickListener
            , ItemClickListener
            , TreeNodeClickListener
            , IReportBySchemePlugin
            , EbMembPerm
            , IRptMutexSupport
            , FilterContainerInitListener
            , EntryGridBindDataListener
            , MainPage
        , ApproveBillEditSupport
{

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    private void setExportBtnEnableByNodeId(String nodeId) {
        String currentTab = this.getCurrentTab();
        //nodeId不为空且在组织树下可以导出数据和批量导入数据
        boolean enable = false;
        boolean visible = false;
        // The export and import buttons are enabled and shown only on the org tab, with a focused
        // node and a cached org tree whose root has children. Otherwise all three are disabled and
        // hidden together.
        if(StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)){
            String orgtree = this.getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(orgtree, TreeNode.class);
                List<TreeNode> children = rootNode.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    enable = true;
                    visible = true;
                }
            }
        }
        this.getView().setEnable(enable, "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
        this.getView().setVisible(visible, "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
    }

    private void openExportDataByOrgPage() {

        if(!checkCurrentLeftNodeIsOrg()){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("schemeId", getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
        formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(
                this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        this.openExportDataPage(exportTypeEnum, true);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        // checkCurrentLeftNodeIsOrg runs first and shows its tip on failure. Only the by-org
        // export may go on without an org node.
        if(!checkCurrentLeftNodeIsOrg() && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){
            return;
        }
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport();
        boolean isApproveBill = isApproveBill();
        // An empty selection stops the export, except for by-org exports and approve bills. There
        // the dialog opens with an empty reportProcessIdSet.
        if(CollectionUtils.isEmpty(selectedReportProcessIdSet)
                &&  exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG
                && !isApproveBill){
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 导出：弹窗
        if(isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin"));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //此标识处于导出弹框判断是否是主动上报后的导出，如果是从单据进入，导出当前条数据
            Long currentReportProcessId = 0L;
            // The current report process id is passed only when not opened from the approve page;
            // otherwise curProcessId stays 0.
            if(isNotFromApprovePage) {
                currentReportProcessId = this.getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("addItems", "true");
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("processtype",
                SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet",SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin"));
        }
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG){
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        // 获取过滤条件
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null){
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin().getFilterWithFilterAndCentralized();
            if(CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }
        this.getView().showForm(formShowParameter);
    }

    private boolean isShowEmptyRow() {
        // With no cached flag, empty rows are shown. Any cached value other than "true" hides
        // them.
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        if(StringUtils.isEmpty(isEmptyrowsVisible)){
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    private boolean isShowEmptyCol() {
        // With no cached flag, empty columns are shown. Any cached value other than "true" hides
        // them.
        String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
        if(StringUtils.isEmpty(isEmptycolsVisible)){
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    private Object getOrgViewId() {
        Object scheme = this.getModel().getValue("schemecondition");
        // With no scheme chosen, 0 stands for "no org view".
        if (scheme == null){
            return 0L;
        }
        return ((DynamicObject)scheme).getLong("orgview.id");
    }

    private List<Long> getSelectedReportProcessIdSetForExport() {
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        // With nothing selected, an empty list is returned. The tip is suppressed for approve
        // bills because they may export with no selection.
        int[] selectRows = control.getSelectRows();
        if(selectRows == null || selectRows.length == 0) {
            if(!isApproveBill()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin"));
            }
            return result;
        }
        boolean isExistUnProcess = false;
        for(int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");
            // Rows without a saved process are skipped, and a single tip is shown however many
            // there are. The saved rows are still returned.
            if(IDUtils.isEmptyLong(reportProcessId)){
                isExistUnProcess = true;
            }else{
                result.add(reportProcessId);
            }
        }
        if(isExistUnProcess){
            this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin"));
        }
        return result;
    }

    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        // Shows the tip itself, so callers only need to return on false.
        if(StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    //获取左树当前节点的真实实体id
    protected long getLeftCurrentEntityId(){
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if(StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0") || !StringUtils.equals(currentTab, "orgtab")){
            return 0;
        }
        // Org node ids have the form "prefix#entityId", so "a#1001" yields 1001. An id without '#'
        // yields 0, as do a blank id, "0" or a tab other than orgtab.
        String[] split = focusNodeId.split("#");
        if (split.length < 2) {
            return 0;
        }
        return IDUtils.toLong(split[1]);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree){
        this.setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        this.setItemvisible(!showLeftTree,"multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        // 显示左树时恢复列表选中行，并清空报表区域
        if(showLeftTree) {
            this.selectRow();
            // When the tree comes back, the report area is reset to an empty workbook with zero
            // sheets. The cached spread manager is dropped so the old report is not reused.
            ISpreadContainer spreadContainer = new SpreadContainer(getView(), "report");
            spreadContainer.rebuildSpread(
                    "{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
            // This key must be removed together with the rebuild above, or later actions would
            // still see the cleared report.
            this.getPageCache().remove("spread_mananger_cache_key");
            String[] f7Keys = BgTaskConstant.getInstance().getF7Keys();
            getView().setVisible(false, f7Keys);
            String[] filterKeys = BgTaskConstant.getInstance().getFilterKeys();
            getView().setVisible(false, filterKeys);
            refreshReportList();
            this.setParentPageItemVisible(true);
        }
    }

    public void selectRow(){
        // 先取缓存中的选中行
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds = SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        // 从下标0开始代表第一行，从1开始代表第二行，依此类推
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        //每页行数
        int pageRow = control.getPageRow();
        // The cached currentPageIndex is 1-based, while the grid expects row indexes counted
        // across all pages. With no cached value the first page is assumed.
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            //currentPageIndex为从1开始，所以要标识第几页的时候，需要currentPageIndex-1，这样才表示第几页
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }
        DynamicObjectCollection entryEntity =this.getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);
        int j = 0;
        for (; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject != null){
                long processId = dynamicObject.getLong("process.id");
                if(processIds.contains(processId)){
                    // Converts the row on the current page to an absolute grid index. For example,
                    // cached page "3" with 20 rows per page and j = 4 gives 2 * 20 + 4 = 44.
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }
        if (containIndex.size() > 0){
            int i = 0;
            int [] rows = new int[containIndex.size()];
            for (; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            // The first matching row becomes the focus row. When no cached process id appears on
            // this page, the else branch clears any selection instead.
            control.selectRows(rows, rows[0]);
        } else {
            control.clearEntryState();
        }
    }

    //判断报表面板是否显示
    private boolean reportPanelIsVisible(){
        Control control = this.getView().getControl("multrptpanel");
        return control != null;
    }

    //上报、驳回、审批后状态同步刷新到多报表tab
    private void updateReportStatus(){
        String processid = this.getPageCache().get("current_report_id");
        String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
        // Both the report id and the org view must be cached, or there is nothing to sync.
        // Long.parseLong throws on non-numeric cached text.
        if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId)){
            return;
        }
        ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid), Long.parseLong(orgViewId));
        updateReportTabStatus();
    }


    protected void updateReportTabStatus(){
        //刷新报表tab状态
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    //审核状态透出
    public void auditRefresh(boolean isAudit) {
        // Audit adjustment is refused while the report has unsaved changes. A plain refresh goes
        // ahead regardless.
        if (isAudit && isModified()){
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.clickRefresh();
    }

    protected boolean isModified() {
        try {
            return (this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified());
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    //根据单据id查询虚实打通的真实单据id
    private Long getVirtualReportProcess() {
        Long reportProcessId = getCurrentReportProcessId();
        // Without an open report the plain current process id is used unchanged.
        if (this.getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(this.getTemplateId(), this.getPeriodId(),
                    this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, this.getApproveBillId(), spreadManager, processQInfo);
        }
        return reportProcessId;
    }

    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getVirtualReportProcess();
        // An id of 0 means there is no report process, which counts as passing. Statuses "B" and
        // "E" fail the check.
        if (! reportProcessId.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, getApproveBillId());
            if (StringUtils.equals(approveBillStatus, "B") ||
                    StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }
        return true;
    }

    //单据审核通过则不允许修改，驳回时按是否需要处理驳回判断
    private Boolean checkReportProcessStatusAndApproveEdit() {
        Long reportProcess = getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        if (! reportProcess.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess, approveBillId);
            // An audited bill can never be edited. Status "B" defers to the reject-handling rule,
            // and every other status allows editing.
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())) {
                return false;
            }

            if (StringUtils.equals(approveBillStatus, "B")) {
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess
                        , ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }

    private boolean canSaveReport() {
        // Checks run in order: a mutex lock, then opening from the relation graph, and both forbid
        // saving before any approve-bill lookup.
        if("true".equals(this.getPageCache().get("lockedbymutex"))) return false;
        if(isFromRelationGraph()) return false;

        if(getRptPluginCommonLogic().isApproveBill()) {
            RejectStatus processRejectStatus = ApproveUtils.getInstance()
                    .getProcessRejectStatus(this.getProcessId(), this.getApproveBillInfo());

            // With no reject status recorded, only the auditor may save. With one, saving needs
            // the reject status to allow edits or the model to allow editing non-leaf cells.
            if (processRejectStatus == null) {
                return currentUserIsAuditor();
            } else {
                boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.getModelId());
                return processRejectStatus.getCanEdit() || approveEditNoLeaf;
            }
        }
        return true;
    }

    private boolean currentUserIsAuditor() {
        return getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg,
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue(){
        initSearchValue();
    }



    /**
     * 根据条件在树中查询对应的节点数据并展开到该节点
     * @param text 输入的过滤条件
     * @param treeName tree名称
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap){
        TreeView treeView = this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        SearchResult result = null;
        Map<Long, Member> memberMap = buildOrgMemberMap();
        // If the tree was never cached, the search does nothing and leaves the cached search
        // result unchanged.
        if(rootNodeCache != null){
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            // Name matches are tried first, up to 999 nodes; only when none match does the search
            // fall back to node numbers.
            root.getTreeNodeListByText(hitNode, text, 999);
            if(CollectionUtils.isEmpty(hitNode)){
                searchTreeByNumber(root, hitNode, text);
            }
            if(hitNode.size() > 0){
                result = new SearchResult(hitNode);

                // Only the first hit is focused. The full result is cached below so later searches
                // can step through the remaining hits.
                TreeNode next = result.next(1);
                if(StringUtils.equals("templatecatalogtree",treeName)){
                    //将treenode.id转为实体id缓存
                    cacheTemplateEntityId(next.getId());
                }
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                this.focusLeftTreeNode(treeView,next);
                //刷新结果展示
                searchRenderReportList();
                // Unlike setExportBtnEnableByNodeId, this checks only the tab, and
                // btn_batch_export_template is left unchanged.
                this.getView().setEnable(this.getCurrentTab().equals("orgtab"), "btn_export_data", "btn_batch_import_data");
                this.getView().setVisible(this.getCurrentTab().equals("orgtab"), "btn_export_data", "btn_batch_import_data");
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。",
                        "TemplateUserPermPlugin_5", "epm-eb-formplugin"));
            }
            // A failed search stores null, which clears the stepping state of any earlier search
            // on this tree.
            getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }
}
