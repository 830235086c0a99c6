package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog,EBPermission, TreeNodeClickListener, HyperLinkClickListener,  SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

    private void clearCache(String start, String end) {
        Set<String> allCacheKeys = getPageCache().getAll().keySet();
        List<String> keys = null;
        if (StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end)) {
            // Keys must match every non-empty bound. If both bounds are empty, nothing is removed.
            keys = allCacheKeys.stream().filter(e -> e.startsWith(start) && e.endsWith(end)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(start)) {
            keys = allCacheKeys.stream().filter(e -> e.startsWith(start)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(end)) {
            keys = allCacheKeys.stream().filter(e -> e.endsWith(end)).collect(Collectors.toList());
        }

        if (keys != null && keys.size() > 0) {
            this.getPageCache().batchRemove(keys);
        }
    }

    private void myInterestNodeClick(TreeNodeEvent evt, TreeNode root) {
        String shareName = ResManager.loadKDString("分享给我的", "TemplateCataLogTreeBuilder_1", "epm-eb-common");
        String nodeId = (String) evt.getNodeId();
        TreeNode curNode = root.getTreeNode(nodeId,10);
        if( curNode == null){
            return;
        }
        // Share nodes are relabelled before updateNode so the tree shows the localized share
        // caption instead of the stored name.
        dealNode(curNode, shareName);
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        treeView.updateNode(curNode);
        String shareSign = "";
        if ( this.isCatalog(curNode)) {
            this.setShowDimPanel(false);
            // Reloads the "treelist" page cache from the current model's catalogs before the bill
            // list is refreshed, so descendant lookups see fresh data.
            this.treeInit();
            String algoKey = getCache("cache_tab");
            getView().setVisible(true, "myinterestpanel");
            getView().setVisible(false, "templatelistpanelap", "accountpanel", "myreportlistpanel");
            Boolean isShare = this.checkShareNode(curNode.getId());
            if (isShare) {
                this.getView().setVisible(true, "billlistap2");
                this.getView().setVisible(false, "billlistap1");
                shareSign = "share";
            } else {
                this.getView().setVisible(false, "billlistap2");
                this.getView().setVisible(true, "billlistap1");
            }
            this.refreshBillList(nodeId, algoKey, shareSign);
        } else {
            // Leaf nodes are reports. Their id is cached before the report loads so later actions
            // know which report is open.
            this.setCache("reportqueryid", curNode.getId());
            this.setShowDimPanel(true);
            ReportQueryHelper.initReportContent(this.getView());
            this.showReport(curNode);
            String templatemodleCache = this.getCache("TemplateModel");
            // The operation panel is shown only after a template model has been cached for this
            // report.
            if (!StringUtils.isEmpty(templatemodleCache)) {
                this.getView().setVisible(true, "eb_dopanel");
            }
        }
    }

    private void dealNode(TreeNode curNode, String shareName) {
        // Recursion stops at the first share node on each branch; its descendants are never
        // visited or renamed.
        Boolean isShare = this.checkShareNode(curNode.getId());
        if (isShare) {
            curNode.setText(shareName);
            curNode.setLongText(shareName);
        }else{
            List<TreeNode> children = curNode.getChildren();
            if(children != null){
                for(TreeNode child : children){
                    dealNode(child, shareName);
                }
            }
        }
    }

    private void isShowAllDimPanel(Boolean isShowAll) {
        this.getView().setVisible(isShowAll, "eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel");
    }

    private void isShowBillList(Boolean isShow) {
        IFormView view = this.getView();
        view.setVisible(isShow, "billlistpanel");
        // The bill list and the report area are mutually exclusive. Leaving the list view also
        // shows the dimension content and records that in "cache_dimcontent_visiable".
        view.setVisible(!isShow, "reportpanel", "floatmenuap", "flexpanelap6");
        if(!isShow){
            this.getView().setVisible(true, "eb_dimcontentpanel");
            setCache("cache_dimcontent_visiable", "1");
        }
    }

    private void refreshBillList(String nodeId, String tabap, String shareSign) {
        QFilter qFilter = null;
        BillList billList = null;
        if ("share".equals(shareSign)) {
            // The shared list shows only entries received by the current user, with share status
            // "A", in the current model, and excluding template types "M" and "E".
            QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
            QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
            QFilter qFilter3 = new QFilter("modelid", "=", this.getModelId());
            QFilter qFilter4 = new QFilter("templatetype", "not in", new String[]{"M", "E"});
            qFilter = qFilter1.and(qFilter2).and(qFilter3).and(qFilter4);
            billList = (BillList) this.getView().getControl("billlistap2");
        } else {
            qFilter = this.getInterestFilter(nodeId);
            billList = (BillList) this.getView().getControl("billlistap1");
        }
        billList.setFilter(qFilter);
        // Clears the previous selection so rows picked under another node are not carried into the
        // new filter.
        billList.setClearSelection(true);
        // Sorted by number, then by creation time ascending.
        billList.setOrderBy("number,createtime asc");
        billList.refresh();
    }

    private QFilter getqFilter(String nodeId) {
        if (StringUtils.isNotEmpty(nodeId)) {
            String treeListValue = getCache("treelist");
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Long.parseLong(nodeId));
            QFilter qFilter2 = null;
            if (StringUtils.isNotEmpty(treeListValue)) {
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(treeListValue, List.class);
                List<String> list = new ArrayList(16);
                queryAllChildNodeList(nodeId, treeList, list);//送入节点参数，查找所有子节点。
                if (list.size() > 0) {
                    qFilter2 = new QFilter("templatecatalog", "in", ReportQueryHelper.getLongList(list));
                }
            }
            // The filter matches the catalog itself or any descendant, e.g. templatecatalog = 1 OR
            // templatecatalog in (2, 3). Without a cached "treelist" only the node itself matches.
            // An empty nodeId gives null, and a non-numeric one makes Long.parseLong throw.
            qFilter1 = qFilter2 == null ? qFilter1 : qFilter1.or(qFilter2);
            return qFilter1;
        }
        return null;
    }

    private void treeInit() {
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", this.getModelId());
        QFilter[] filter = new QFilter[]{fmodelid};
        // Rows come back ordered by "sequence", so the cached list keeps sibling order. Each row's
        // "parent" field is stored as "parentid", the key queryAllChildNodeList reads.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "eb_templatecatalog", selectFields, filter, "sequence");
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (doc != null && doc.size() > 0) {
            for (DynamicObject templateObj : doc) {
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put("id", templateObj.getString("id"));
                memberMap.put("name", templateObj.getString("name"));
                memberMap.put("number", templateObj.getString("number"));
                memberMap.put("parentid", templateObj.getString("parent"));
                treeList.add(memberMap);
            }
            setCache("treelist", SerializationUtils.toJsonString(treeList));
        } else {
            // An empty model stores null, which makes getqFilter fall back to the single-node
            // filter.
            setCache("treelist", null);
        }
    }

    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            // Depth-first walk over the flat catalog list: each child whose "parentid" matches is
            // added, then its own children. For rows 1→2 and 2→3, nodeId "1" collects ["2", "3"].
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * 开启所有报表菜单
     * 开启所有RowCol右键菜单
     */
    private void enableAllReportToolbar() {
        // An empty first list with every enum value in the second is how all toolbar and context
        // menu items are opened, as the doc comment states.
        getSpreadContainer().lockToolbarItems(new ArrayList(16),Lists.newArrayList(ToolBarItemsEnum.values()));
        getSpreadContainer().hideContextMenuItems(new ArrayList(16),Lists.newArrayList(ContextMenuItemsEnum.values()));
    }

    private void showReport(TreeNode node) {
        enableAllReportToolbar();//开启所有报表菜单
        Map<?, ?> dataMap = (Map<?, ?>) node.getData();
        // The toolbar is already enabled when a node without "templatetype" returns here.
        if (!dataMap.containsKey("templatetype")) {
            return;
        }
        // The custom dimension filter is cached per report, or cleared, so getCustomDimMember
        // never reads a filter left by a previously opened report.
        if(dataMap.containsKey("customdimfielter")){
            this.setCache("customdimfielter",dataMap.get("customdimfielter").toString());
        }else{
            this.clearCache("customdimfielter");
        }
        dataMap.get("number").toString();
        String templateType = (String) dataMap.get("templatetype");
        // Reports without a dataset are cached with "0" so the "dataset" cache key is always set.
        String datasetId = dataMap.containsKey("dataset")? (String) dataMap.get("dataset") : "0";
        setCache("templatetype", templateType);
        setCache("dataset", datasetId);
        // Only types "1" and "4" load content. Other types still update the "templatetype" and
        // "dataset" cache but show nothing.
        switch (templateType) {
            case "1":// 查询报表
                String tabKey = getCache("cache_tab");
                if (tabKey.equals("tab_myinterest")) {
                    String rptQueryId = node.getId();
                    // Reports carrying "sharers" are loaded from the share entity rather than the
                    // report query entity, and only on the my-interest tab.
                    if (dataMap.containsKey("sharers")) {
                        this.loadReportById(rptQueryId, "eb_reportshare");
                    } else {
                        if (tabKey.equals("tab_myinterest")) {
                            this.loadReportById(rptQueryId, "eb_reportquery");
                        }
                    }
                }
                break;
            case "4":
                String rptQueryId = node.getId();
                this.loadFixReportById(rptQueryId);
                break;
        }
    }

    /**
     * 获取控件选中的多维模型所有自定义维度的切片对象，维度 成员
     */
    private Map<String,Long> getCustomDimMember(){
        Map<String,Long> customDimMember = new HashMap<>(16);
        String filterStr = this.getCache("customdimfielter");
        if(!StringUtils.isEmpty(filterStr)){
            // The cached filter maps each dimension to a list of member numbers. Only the first
            // number counts, and an empty list maps to 0. For example, {"D": ["m1", "m2"]} yields
            // D → id of m1.
            Map<String,List<String>> dimMemberMap = (Map<String,List<String>>) SerializationUtils.fromJsonString(filterStr,Map.class);
            for(Map.Entry<String,List<String>> entry : dimMemberMap.entrySet()){
                Long value = 0L;
                if(entry.getValue().size() > 0){
                    String memNum = entry.getValue().get(0);
                    Member member = this.getModelCacheHelper().getMember(entry.getKey(),memNum);
                    value = member.getId();
                }
                customDimMember.put(entry.getKey(),value);
            }
        }
        return customDimMember;
    }
    private TreeNode getCacheTreeNode() {
        String tabKey = this.getCache("cache_tab");
        if (StringUtils.isNotEmpty(tabKey)) {
            // Returns null when no tab is cached or the tab has no serialized tree.
            TreeNode cacheTreeNode = this.getCacheTreeNode(tabKey);
            return cacheTreeNode;
        }
        return null;
    }

    private TreeNode getCacheTreeNode(String tabKey) {
        String treeNodeName = getTreeNodeCacheName(tabKey);
        String treeNodeStr = this.getCache(treeNodeName);
        if (StringUtils.isNotEmpty(treeNodeStr)) {
            TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString(treeNodeStr, TreeNode.class);
            return leftRoot;
        }
        return null;
    }


    private void newReportCatalog(boolean isAddNew) {
        String nodeId = ((TreeView) getControl("treeviewap")).getTreeState().getFocusNodeId();
        String tabKey = this.getCache("cache_tab");
        String treeNodeName = getTreeNodeCacheName(tabKey);
        String treeNodeStr = this.getCache(treeNodeName);
        // With no focused node, the user is asked to pick one only if a tree is cached. With no
        // cached tree, "0" is used as the parent so a first catalog can still be created.
        if (StringUtils.isEmpty(nodeId)) {
            if (!StringUtils.isEmpty(treeNodeStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin"));
                return;
            }
            nodeId = "0";
        }
        if (!isCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
            return;
        }
        if (nodeId == null) {
            return;
        }
        Map<String, Object> params = new HashMap(16);
        params.put("model", getModelId().toString());
        params.put("user", String.valueOf(getUserId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "catalog_close");
        long curNodeId = Long.parseLong(nodeId);
        TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
        if (isAddNew) {
            // The catalog numbered "share" (case-insensitive) may neither receive children nor be
            // edited.
            if ((curReportCataLogTree != null) && (curReportCataLogTree.getNumber().equalsIgnoreCase("share"))) {
                this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能作为父节点。", "ReportQueryProcess_9", "epm-eb-formplugin"));
                return;
            }
            params.put("parent", curNodeId);
            // 0L opens the catalog form for a new entry under "parent". An existing id opens that
            // catalog for editing. The outcome comes back through the "catalog_close" callback.
            showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, 0L);
        } else {
            if (isRootCatalog(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ReportQueryProcess_10", "epm-eb-formplugin"));
                return;
            }
            if ((curReportCataLogTree != null) && (curReportCataLogTree.getNumber().equalsIgnoreCase("share"))) {
                this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能修改。", "ReportQueryProcess_11", "epm-eb-formplugin"));
                return;
            }
            long id = Long.parseLong(nodeId);
            showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, id);
        }
    }

    private void deleteReportCatalog() {
        String nodeId = ((TreeView) getControl("treeviewap")).getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin"));
            return;
        }
        // Checks run in order: a selection exists, it is not the root, it is a catalog, and it is
        // not the share catalog. Only then is confirmation requested.
        if (isRootCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ReportQueryProcess_12", "epm-eb-formplugin"));
            return;
        }
        if (!isCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
            return;
        }
        Long currentnodeid = Long.parseLong(nodeId);
        TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
        if (curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
            this.getView().showTipNotification(ResManager.loadKDString("我的分享节点不能删除。", "ReportQueryProcess_13", "epm-eb-formplugin"));
            return;
        }
        // Nothing is deleted here. Removal happens in the "delete_reportcatalog_comfirm" callback
        // after the user accepts.
        this.getView().showConfirm(ResManager.loadKDString("被删报表分类下的报表将会被移动到其直接上级报表分类上，是否继续删除？", "ReportQueryProcess_14", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_reportcatalog_comfirm", this));
    }

    /*
    排序
     */
    private void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        if (StringUtils.isEmpty(selectNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个分类节点。", "ReportQueryProcess_15", "epm-eb-formplugin"));
            return;
        } else {
            if (!isCatalog(selectNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin"));
                return;
            }
            Long currentnodeid = Long.parseLong(selectNodeId);
            TreeModel<?> treemodel = TreeModel.toTreeModel(this.getPageCache());
            TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
            TemplateCataLogTree parent = (TemplateCataLogTree) curReportCataLogTree.getParent();//获取父亲节点
            boolean isroot = true;
            // A node without a parent is treated as already at the top.
            if ((parent == null) || (parent.getChildren().size() == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin"));
                return;
            } else if (parent.getChildren().size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移下移。", "ReportQueryProcess_17", "epm-eb-formplugin"));
                return;
            } else {
                // Siblings are copied so the index lookup and neighbour pick do not depend on the
                // live child list.
                List<TemplateCataLogTree> brothers = new ArrayList(parent.getChildren());
                int index = brothers.indexOf(curReportCataLogTree);
                // "btn_up" swaps with the previous sibling and "btn_down" with the next. The first
                // and last positions are rejected beforehand so the index stays in range.
                if (("btn_up".equals(key))&&(index == 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin"));
                    return;
                } else if ("btn_down".equals(key)&&(index == brothers.size()-1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最下层，不能下移。", "ReportQueryProcess_18", "epm-eb-formplugin"));
                    return;
                } else {
                    TemplateCataLogTree toswap = null;
                    if ("btn_up".equals(key)) {
                        toswap = (TemplateCataLogTree) brothers.get(index - 1);
                    } else {
                        toswap = (TemplateCataLogTree) brothers.get(index + 1);
                    }
                    swapTemplateCatalog(curReportCataLogTree, toswap);
                }
                isroot = false;
            }
            if (!isroot) {
                // The refresh node is built from the parent id and the moved node's id so the tree
                // reloads that parent's children.
                TreeNode selecttreeNode = new TreeNode(String.valueOf(curReportCataLogTree.getParent().getId()), selectNodeId,null);
                this.refreshTree(selecttreeNode);
            }
        }
    }
}
