package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    private Map<Long, Set<Long>> entityIdQuoteInTemplate;
    private TemplateUserQueryResult userTemplatePermDetails = null;

    private Map<Long, Integer> orgSeqOfDeep = null;
    protected ReportPreparationListLocal reportPreparationListLocal;

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;


    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId, Long dataTypeId, int startPage,
            int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter filter, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim) {
        if ("orgtab".equals(this.getCurrentTab())) {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds,
                    filterTemplateIds, filter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, true);
        }
        return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds,
                filterTemplateIds, filter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, false);
    }

    /**
     * 按组织顺序分页取出可显示的报表填报ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
            Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Object>> templateEntityRangeMap,
            Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);
        int rowIndex = -1;
        // Rows are counted across all entities in sorted order, so the page offset is a row count
        // and not an entity count. For example, startPage 3 and pageSize 20 give startRowIndex 40.
        int startRowIndex = (startPage - 1) * pageSize;
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        // Entities are ordered by their depth sequence from getOrgSeqOfDeep. When either entity
        // has no sequence, the comparator returns -1 without comparing further.
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if (orgSeq1 != null && orgSeq2 != null) {
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            // The page is checked as full before this entity's rows are counted, so once pageSize
            // ids are collected, no further entity is examined.
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            // This skips whole entities cheaply. rowIndex moves past all of the entity's rows, and
            // if the last row is still before the page start, the entity is skipped and the
            // advance is kept. For example, 30 rows already counted plus 15 more gives 44, which
            // is not below 40, so the entity is entered.
            rowIndex += maps.size();
            if (rowIndex < startRowIndex) {
                continue;
            }
            // Rewinds to just before this entity's first row so the loop below can count row by
            // row. In the example it goes back to 29, then rows 30 to 39 are skipped and rows 40
            // to 44 are considered.
            rowIndex -= maps.size();
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                // Every row consumes a position, including rows later rejected by
                // canAddReportProcess. A page can therefore hold fewer than pageSize ids even when
                // more data follows.
                rowIndex++;
                if (rowIndex < startRowIndex) {
                    continue;
                }
                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }
                // entityRangeCache is shared across all rows of this call, so member ranges are
                // looked up once per call.
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId,
                        quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, getModelCacheHelper(), getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }
        entityRangeCache = null;
        return reportProcessIdByPage;
    }

    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        // Loads lazily from the page cache JSON. When nothing is cached, the new empty instance
        // lives only in this field until the setter writes it back.
        if (this.reportPreparationListLocalSmall == null) {
            String reportPreparation = this.getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                this.reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }

        }

        return this.reportPreparationListLocalSmall;
    }

    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        // Passing null clears both the field and the page cache entry, so the next get starts from
        // a fresh empty instance.
        if (reportPreparationListLocalSmall == null) {
            this.getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            this.getPageCache().putBigObject("reportPreparationListLocalSmall", SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        // Same lazy load as the small variant. Changes made through the returned object reach the
        // page cache only when the setter is called.
        if (this.reportPreparationListLocal == null) {
            String reportPreparation = this.getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
            }

        }

        return this.reportPreparationListLocal;
    }

    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal = reportPreparationListLocal;
        if (reportPreparationListLocal == null) {
            this.getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            this.getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    /**
     * 刷新界面数据
     *
     * @param reBuildTree         报表树是否重建
     * @param reRebuildCatalogTree 模型模板目录树复建
     */

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        //考虑到左侧树如果重建的话，焦点节点变更
        if(reBuildTree){
            // A rebuilt left tree may not contain the previously focused node, so the stored focus
            // id is dropped before rebuilding.
            this.getPageCache().remove("leftTreeFocusId");
        }
        //清理页面缓存
        this.clearPageCache();
        // Both DTOs are reset before any loading, so the tree and list steps below fill fresh
        // instances instead of stale page state.
        this.setReportPreparationListLocal(null);
        this.setReportPreparationListLocalSmall(null);
        //树形数据加载
        this.initTreeData();
        //左侧组织维度树创建
        if (reBuildTree) {
            this.buildLeftTree();
        }
        // The catalog tree is rebuilt only on the org tab and only when requested.
        if (StringUtils.equals(this.getCurrentTab(), "orgtab") && reRebuildCatalogTree) {
            //左侧模板目录树
            this.reBuildTemplateCatalogTreeBySelOrg();
        }
        if(this.isShowExamineReportList()){
            this.showExamineReportListPanel(true);
            this.treeNodeForExamineReport();
        }else{
            //界面数据加载
            this.renderRightList();
        }

        // The getters only update the fields. Setting the same objects back writes whatever the
        // loading steps put into them to the page cache for later requests.
        ReportPreparationListLocal reportPreparationListLocal = this.getReportPreparationListLocal();
        this.setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = this.getReportPreparationListLocalSmall();
        this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    private void clearPageCache() {
        this.getPageCache().remove("hasBuildTemplateTree");
        //清理缓存的模型模板目录数据
        this.getPageCache().remove("allCatalog");
    }


    /**
     * 创建模板目录树的数据
     */
    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        this.deleteAllNodeInCache("templatecatalogtree");
        // 组装左侧树
        TreeNode node = this.buildTemplateCataNodes();
        // The root node is updated before it is added, then the whole node map is cached so node
        // clicks can be resolved without rebuilding.
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap(16);
        this.cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        // The serialized root is what rebuildTemplateCataLogTreeNodeCache restores from on later
        // requests.
        this.getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        this.focusLeftTreeNode(treeView, node);//节点焦点定位
    }

    /**
     * 组装模板分类树节点
     */
    private TreeNode buildTemplateCataNodes() {

        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");
        // 根节点即模板分类
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin"));
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        // With no templates, or with no catalog data after the cache attempts, an id-less "模板分类"
        // root is returned.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        // 模板分类
        IPageCache pageCache = this.getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        if (StringUtils.isEmpty(templatecatalogStr)) {
            this.cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        // 缓存所有的模型模板目录数据
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
            allCatalog = this.cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }

        Set<Long> ids = SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = SerializationUtils.deSerializeFromBase64(allCatalog);

        List<DynamicObject> dynamicObjects = new ArrayList(10);
        Set<Long> hasBuild = new HashSet(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        // The model's catalog with number "root" is always included so the tree has its top node.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter,
                modelFilter});
        dynamicObjects.add(root);
        // Each used catalog pulls in its whole ancestor chain, giving a connected tree without
        // loading unused branches.
        for (Long id : ids) {
            this.findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        // 通过数据组装树
        List<DynamicObject> dynamicObjectList = new ArrayList(dynamicObjects);
        // The sort is by level, then by sequence, so parents come before their children and
        // siblings keep their configured order.
        dynamicObjectList.sort(
                (o1, o2) -> {
                    int level = o1.getInt("level") - o2.getInt("level");
                    if (level == 0) {
                        return o1.getInt("sequence") - o2.getInt("sequence");
                    }
                    return level;
                });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return (TreeNode) treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }


    // This walks from a catalog up through its parents. hasBuild stops repeats and loops, and the
    // walk ends at a parent id that is absent from allCatalogMap.
    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {
        Map<String, Object> map = allCatalogMap.get(id);
        if (map != null) {
            if (hasBuild.add(id)) {
                DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
                dynamicObject.set("id", map.get("id"));
                dynamicObject.set("name", map.get("name"));
                dynamicObject.set("number", map.get("number"));
                Object parent = map.get("parent");
                dynamicObject.set("parent", parent);
                dynamicObject.set("sequence", map.get("sequence"));
                dynamicObject.set("longnumber", map.get("longnumber"));
                dynamicObject.set("level", map.get("level"));
                dynamicObjects.add(dynamicObject);
                if (!hasBuild.contains(IDUtils.toLong(parent))) {
                    findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
                }
            }
        }
    }

    /**
     * 缓存所有的模板目录
     */
    private String cacheAllTemplateCatalog() {
        // All catalogs of the current model are cached as an id to seven-field map,
        // Base64-serialized under "allCatalog". clearPageCache removes it.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level",
                new QFilter("model", "=", this.getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        this.getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    /**
     * 页面模型值加载
     */
    private void initModel() {
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", getModelId(), "id,number,name");
        this.getModel().getDataEntity().set("model", modelObj); // 模型中带入模型主键
        this.updateModelLables();
        // 控制审核按钮的显示
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());
    }


    /**
     * 创建模板树的数据(报表)
     */
    private void buildTemplateTree() {
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        this.deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = this.buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // A LinkedHashMap keeps cacheAllNode's traversal order, which the focus loop below depends
        // on.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
        this.getPageCache().put("templatetree", SerializationUtils.toJsonString(catalogRootNode));

        //节点焦点定位
        List<TreeNode> children = catalogRootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            // Template nodes carry no data, while catalog nodes carry a hasTemplate map. The loop
            // expands catalog nodes in order and focuses the first template node it reaches.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                if(data == null){
                    this.focusLeftTreeNode(treeView,value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        }else{
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }

        // On the template tab, export and batch import are both disabled and hidden.
        if (this.getCurrentTab().equals("templatetab")) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    /**
     * 根据页面缓存模板树，重新创建模板树的cache
     */
    private void rebuildTemplateTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatetree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    /**
     * 根据页面缓存模板分类树，重新创建模板树的cache
     */
    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatecatalogtree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    // 组装模板树
    private TreeNode buildTemplateNodes() {
        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
        Long modelId = this.getModelId();
        // 根节点即模板分类
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        // 根据模板查询业务模板分类
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }
        Map<String, TreeNode> catalogMap = new HashMap(16);

        QFilter filter = new QFilter("model", "=", this.getModelId());
        // Ordering by level and sequence makes children get attached to their parents in sequence
        // order.
        DynamicObjectCollection templateCatalog = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent",
                filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }

        Object catalogId;
        String parentId;
        String name;
        String number;
        TreeNode node;
        // The first pass creates every catalog node, so parent lookups in the second pass do not
        // depend on query order.
        for (DynamicObject catalogObjValue : templateCatalog) {
            catalogId = catalogObjValue.get("id");
            parentId = catalogObjValue.getString("parent");
            name = catalogObjValue.getString("name");
            node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }

        TreeNode parentNode;
        Map<String, String> data;
        for (DynamicObject catalogObjValue : templateCatalog) {
            catalogId = catalogObjValue.get("id");
            parentId = catalogObjValue.getString("parent");
            number = catalogObjValue.getString("number");
            node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap(16);
            // Every catalog node starts with hasTemplate "0". Only catalogs that directly receive
            // a template are set to "1".
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            parentNode = catalogMap.get(parentId);
            // The model's root catalog (number "root", parent "0") replaces the helper's root only
            // when that root has no id. It is then detached from any parent.
            if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                catalogRootNode.setParentid("");
                continue;
            }
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        String templatecatalog;
        TreeNode catalogNode;
        DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity", "id,name,number,templatecatalog",
                filter1.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            templatecatalog = templateObj.getString("templatecatalog");
            node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            node.setLongNumber(templateObj.getString("number"));
            catalogNode = catalogMap.get(templatecatalog);
            // A template whose catalog is not among this model's catalogs hangs directly under the
            // root.
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
                continue;
            }
            data = (Map)catalogNode.getData();
            data.put("hasTemplate", "1");
            catalogNode.addChild(node);
        }

        List<TreeNode> needToDeleteNodes = new ArrayList(16);
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            this.templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            // Nodes collected by templateCatalogNodeHasTemp are removed from the tree by id.
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }
}
