package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
        MainPage, ApproveBillEditSupport {


    private List<ReportProcess> reportProcessList = new ArrayList<>(16);

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;



    /**
     * Resolves the scheme assignment from the F7 and fills the search fields from it. A selected
     * row wins over typed input. With neither, or with no matching eb_schemeassign record, nothing
     * is changed. A primary key or input that is not numeric makes Long.parseLong throw
     * NumberFormatException.
     */
    private void loadF7BySchemeAssign(AfterF7SelectEvent afterF7SelectEvent){
        Long schemeAssignId = null;
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        Object inputValue = afterF7SelectEvent.getInputValue();
        if(listSelectedRow!=null){
            schemeAssignId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        }else if(inputValue!=null){
            schemeAssignId =  Long.parseLong(inputValue.toString());
        }
        if(schemeAssignId!=null){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                    new QFilter[]{new QFilter("id", "=", schemeAssignId)});
            if(dynamicObject!=null){
                Long yearId = dynamicObject.getLong("year");
                Long versionId = dynamicObject.getLong("version");
                Long datatypeId = dynamicObject.getLong("datatype");
                long schemeId = dynamicObject.getLong("scheme");
                setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
            }
        }
    }


    private void loadF7ByScheme(AfterF7SelectEvent afterF7SelectEvent){

    }

    /**
     * listener click the tree node
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt)
    {
        Object nodeId = evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        // Only String node ids are handled. In admin mode, a click that needs an admin result is
        // cancelled before any cache changes.
        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),getView())) {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key);
        }
    }

    /**
     * With no selected rows, the previously cached selection is left untouched.
     */
    private void cacheCurrentSelectedRows(){
        MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }
    }



    /**
     * focus the given left tree node
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        if (node == null || treeView == null) {
            return;
        }
        treeView.focusNode(node);
        String key = treeView.getKey();
        if(!StringUtils.equals("templatecatalogtree",key)){
            this.getPageCache().put("leftTreeFocusId", node.getId());
        }
    }

    /**
     * tree node click event
     * @param nodeId : the clicked node
     * @param key : key of the tree that was clicked
     */
    private void treeNodeClick(String nodeId, String key) {

        if (nodeId == null) {
            return;
        }
        // Clicks in the template catalog tree never overwrite leftTreeFocusId, so the cached focus
        // always stays on the org or template tree node.
        if(!StringUtils.equals("templatecatalogtree",key)){
            this.getPageCache().put("leftTreeFocusId", nodeId);
        }

        // examine report list
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        setExportBtnEnableByNodeId(nodeId);

        setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        setItemvisible(false, "multrptpanel");
        // Selected rows are cached before the list is re-rendered below, because re-rendering
        // would lose the current selection.
        cacheCurrentSelectedRows();
        if(StringUtils.equals("templatecatalogtree",key)){
            cacheTemplateEntityId(nodeId);
        }
        // The catalog tree is rebuilt for the clicked org only when the all-children box is
        // unchecked and the model has more than one template catalog. With a single catalog,
        // rebuilding would not narrow anything.
        if(StringUtils.equals("orgtree",key)
                && !getOrgAllChildChkValue()
                && hasMultiTemCatalog()){
            reBuildTemplateCatalogTreeBySelOrg();
        }
        searchRenderReportList();
    }

    /**
     * returns true if the model has more than one template catalog
     */
    private boolean hasMultiTemCatalog() {
        QFilter modelFilter = new QFilter("model","=",this.getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        // More than one catalog row is required. A null result counts as no catalogs.
        if(query != null && query.size() > 1){
            return true;
        }
        return false;
    }


    /**
     * Recomputes the template catalog cache from the reports of the current left entity, then
     * rebuilds the catalog tree. When the all-children box is checked, the template ids already
     * held locally are used instead.
     */
    private void reBuildTemplateCatalogTreeBySelOrg(){
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        List<ReportProcess> reportProcessList ;
        if(!getOrgAllChildChkValue()){
            if (!isApproveBill()&&!isFromRelationGraph()){
                reportProcessList = getCurrentEntityAllReportProcessList();
            }
            else {
                reportProcessList = getReportProcessFromApprove(null);
                reportProcessList = reportProcessList.stream().filter(e->e.getEntityId()==getLeftCurrentEntityId()).collect(Collectors.toList());
            }
            if(reportProcessList!=null){
                templateIdSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if(CollectionUtils.isNotEmpty(templateIdSet)){
            cacheTemplateCataLog(templateIdSet);
        }
        else{
            String s = SerializationUtils.serializeToBase64(templateIdSet);
            getPageCache().put("templatecatalog", s);
        }
        buildTemplateCatalogTree();
        // Drops the catalog filter from a previous catalog click, so it cannot restrict the list
        // for the newly chosen org.
        getPageCache().remove("templateEntityIds");
    }



    /**
     * Caches the ids of template entities under the clicked catalog and all of its descendants.
     * The catalog numbered "root" clears the filter instead.
     */
    private void cacheTemplateEntityId(String nodeId){
        if(StringUtils.isEmpty(nodeId)){
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if(dynamicObject==null){
            return;
        }
        String number = dynamicObject.getString("number");
        if(StringUtils.equals("root",number)){
            getPageCache().remove("templateEntityIds");
        }
        else{
            Set<Long> catalogIds = new HashSet<>(16);
            String treeString = getPageCache().get("templatecatalogtree");
            if(StringUtils.isNotEmpty(treeString)){
                TreeNode catalogNode = (TreeNode) SerializationUtils.fromJsonString(treeString, TreeNode.class);
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode,catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // When no template entity matches, for example because the catalog tree is not cached,
            // the previous templateEntityIds entry is kept unchanged.
            if(objects.size()==0){
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * Collects ids post-order, with the node itself added last, and every node id must parse as a
     * long. Example: root 1 with children 2 and 3, where 3 has child 4, adds 2, 4, 3 and then 1.
     */
    private Set<Long> findAllChildren(TreeNode node,Set<Long> ids){
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                findAllChildren(child,ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }


    /**
     * cache template catalog id by templateId
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet){
        if(CollectionUtils.isNotEmpty(templateIdSet)){
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if(load.size() > 0 ){
                Set<Long> templatecatalog = load.stream().map(e -> e.getLong("templatecatalog.id")).collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(templatecatalog)){
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }
            }
        }
    }
    /**
     * get business data according to tree node nodeId
     *
     */
    private void searchRenderReportList() {
        // Only the org tab refreshes the current left entity ids, and the all-children checkbox
        // decides which tree node ids are taken.
        if ("orgtab".equalsIgnoreCase(getCurrentTab())) {
            Boolean allChildOrgValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(allChildOrgValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }


    /**
     * search bar input
     *
     * @param searchEnterEvent : search bar input text
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The tree node caches are rebuilt first, so the search runs against the trees as
        // currently built.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        String lefttab = this.getCurrentTab();
        // the searchBar key
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        // get search text
        String text = searchEnterEvent.getText();

        // Empty text only shows a hint and searches nothing.
        if (StringUtils.isNotEmpty(text)) {
            // search boxes of the org and template trees
            if (StringUtils.equals("searchap", key) || StringUtils.equals("searchap1", key)) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    // With no cached nodes, the search ends silently.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "templatetree", treeNodesMap);
                }
            }
            else if(StringUtils.equals("tsearchap", key)){
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入编码或名称后按回车键。",
                            "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent's closing logic runs first, and the relation cache is removed afterwards.
        super.beforeClosed(e);
        removeRelationCache();
    }

    /**
     * whether the tab select event needs handling
     */
    private boolean isNeedTabSelect = true;
}
