package kd.epm.eb.formplugin.dimension.view;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 组织自定义视图Plugin
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    /**
     * Collects "number-name" for every node that has children and whose number is in
     * existDataNumbers; leaves are never added. Returns without work when the tree or either input
     * set is null, or when existDataNumbers is empty.
     */
    protected void filterNoLeafNode(TreeNode root, Set<String> existDataNumbers, Set<String> noLeafNumbers){
        if (root==null || existDataNumbers==null || existDataNumbers.isEmpty() || noLeafNumbers==null){
            return;
        }
        // Only nodes with children are visited recursively, so a leaf ends the descent without
        // being checked.
        if (root.getChildren()!=null && !root.getChildren().isEmpty()) {
            if (root.getData() instanceof Map) {
                Map data = (Map) root.getData();
                String number = (String)data.get("number");
                String name = (String)data.get("name");
                if (existDataNumbers.contains(number)){
                    // Entry format is number joined to name by a hyphen, e.g. "1001-Head office".
                    noLeafNumbers.add(number+'-'+name);
                }
            }
            for (TreeNode child : root.getChildren()) {
                filterNoLeafNode(child, existDataNumbers, noLeafNumbers);
            }
        }
    }

    /**
     * Adds to noExistNumbers each number from existDataNumbers that appears on no node of the
     * tree. No null checks: a null set or tree fails here.
     */
    protected void filterNotExistNode(TreeNode root, Set<String> existDataNumbers, Set<String> noExistNumbers){
        Set<Object> _allNumbers = TreeNodeUtils.getNodeProperty(root, "number");
        existDataNumbers.forEach(num->{
            if (!_allNumbers.contains(num)){
                noExistNumbers.add(num);
            }
        });
    }

    /*
    * 校验新增成员的父成员是否已存在数据或被控制记录、控制映射、调整记录、申报数据引用，
    * 若已存在，则不允许新增下级成员
    * */
    private void checkTreeNodeHasDataOrRef(String viewId,DynamicObjectCollection entity) {
        // Nothing to validate for an empty or null entry list.
        if(entity==null || entity.isEmpty()){
            return;
        }
        IModelCacheHelper modelCache = getModelCache(getModelId(), false);
        Dimension dimension = modelCache.getDimension(getDimensionNumber());

        // Keyed by parent id, so when several new members share a parent only the last child's
        // number is kept; only the key set is used below.
        Map<Long,String> parentMap = Maps.newHashMapWithExpectedSize(entity.size());

        Map<String, String> initRightIds = this.getInitRightIds();
        for (DynamicObject entry : entity) {
            String memberId = entry.getString("memberid");
            // Members already present when the page was initialised are skipped; only newly added
            // entries must pass the parent check.
            if(initRightIds.containsKey(memberId)){// 初始化的节点  不用校验
                continue;
            }
            Member member = dimension.getMember(IDUtils.toLong(memberId));
            // A member id absent from the cached dimension stops the save instead of being
            // ignored.
            if(member==null){
                throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败，请检查","OrganizationViewEditPlugin_48",
                        "epm-eb-formplugin", new Object[0]));
            }
            parentMap.put(member.getParentId(),member.getNumber());
        }

        if(!parentMap.isEmpty()){// 判断父成员是否已经存在数据或者控制记录、控制映射、调整记录、申报数据
            Set<Long> memberIds = new HashSet<>(parentMap.keySet());
            Long modelId = this.getModelId();
            Long dimensionId = this.getDimensionId();
            Long _viewId = IDUtils.toLong(viewId);
            // checkIsLeaf returning false means at least one parent already holds data or is
            // referenced, so children cannot be added under it.
            boolean isRefLeaf = !MemberCheckUtils.get().checkIsLeaf(modelId,dimensionId,_viewId,memberIds);
            if (isRefLeaf) {// 已存在数据
                throw new KDBizException(ResManager.loadKDString("新增成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，不可新增下级成员，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。","OrganizationViewEditPlugin_54",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Cached per plugin instance; the modelId argument is ignored once a cache exists unless
     * reBuilder is true.
     */
    private IModelCacheHelper modelCache = null;
    /**
     * 获取模型缓存
     */
    public IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        if(this.modelCache==null || reBuilder){
            modelCache = ModelCacheContext.getOrCreate(modelId, reBuilder);
        }
        return modelCache;
    }
    /**
     * 判断树结构是否包含成员使用范围内的成员
     * @param entity
     * @return
     */
    private boolean checkTreeNodeContains(DynamicObjectCollection entity) {
        // Returns true as soon as one new entry's member set overlaps a set already collected,
        // either from initial entries or from earlier new entries in the list.
        Set<String> tmpSets = Sets.newLinkedHashSet();
        Map<String, String> initRightIds = this.getInitRightIds();

        Long modelId = this.getModelId();
        String dimensionNumber = this.getDimensionNumber();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId, false);

        // Seeded with the expanded members of the initial entries, so new entries are compared
        // against them first.
        Set<String> allNumbers = this.getAllSelectedMemberNumbers(entity, initRightIds.keySet(),modelCacheHelper,dimensionNumber);

        for (DynamicObject entry : entity) {
            String memberId = entry.getString("memberid");
            if(initRightIds.containsKey(memberId)){// 初始化的节点  不用校验
                continue;
            }
            // 判断范围内的成员是否存在
            Member member = modelCacheHelper.getMember(dimensionNumber, Long.parseLong(memberId));
            if(member==null){
                throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败，请检查","OrganizationViewEditPlugin_48",
                        "epm-eb-formplugin", new Object[0]));
            }
            // Reused per entry; must be cleared so members from the previous entry are not counted
            // twice.
            tmpSets.clear();
            int range = entry.getInt("range");
            // Range 0 means the member alone; otherwise the member is expanded over all
            // descendants down to the given level count.
            if(range==0){// 自定义节点  仅判断自身节点
                tmpSets.add(member.getNumber());
            }else{//判断范围内
                int level = entry.getInt("level");
                List<Member> _members = modelCacheHelper.getMember(dimensionNumber, 0L, member.getNumber(), RangeEnum.ALL.getIndex(), level);
                tmpSets.addAll(_members.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            // Checked before merging, so an entry is compared only with earlier entries and not
            // with itself.
            if(kd.epm.eb.common.utils.CollectionUtils.include(allNumbers,tmpSets)){
                return true;
            }
            allNumbers.addAll(tmpSets);
        }
        return false;
    }

    private Set<String> getAllSelectedMemberNumbers(DynamicObjectCollection entries, Set<String> memberIds,IModelCacheHelper modelCacheHelper,String dimensionNumber){
        // Returns an immutable empty set here; the caller adds to the result, which would fail on
        // an empty entry list.
        if(entries==null || entries.isEmpty()){
            return Collections.emptySet();
        }
        Set<String> numbers = Sets.newLinkedHashSet();
        for (DynamicObject entry : entries) {
            // Only entries whose member id is in the given set are expanded; here that set is the
            // initial member ids.
            if(memberIds.contains(entry.getString("memberid"))){
                String memberNumber = entry.getString("vnumber");
                int range = entry.getInt("range");
                if(range==0){
                    numbers.add(memberNumber);
                    continue;
                }
                int level = entry.getInt("level");
                List<Member> _members = modelCacheHelper.getMember(dimensionNumber, 0L, memberNumber, RangeEnum.ALL.getIndex(), level);
                numbers.addAll(_members.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));

            }
        }
        return numbers;
    }

    private boolean checkUsedInBizModel(Long viewId) {
        boolean hasRefByBusModel = false;
        // top 1 is enough, because only whether any view entry references the view matters.
        try (DataSet ds = DB.queryDataSet("queryRefBusModel", BgBaseConstant.epm, "select top 1 fviewid from t_eb_viewentry where fviewid = ?", new Object[]{viewId})) {
            if (ds == null || !ds.hasNext()) {
                return false;
            }

            hasRefByBusModel = true;

        }
        return hasRefByBusModel;
    }

    private void syncOlapData(String viewId, Map<String, Member> oldMembers) {
        Long modelId = this.getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        // OLAP dimension sync runs only for a saved view on a model that needs OLAP updates, and
        // only when the view has datasets.
        if(StringUtils.isNotEmpty(viewId) && ShrekOlapServiceHelper.needDMLOlap(model)){
            List<Dataset> datasets =  DatasetServiceHelper.getDatasets(model, Long.valueOf(viewId));
            if(datasets.isEmpty()){
                return ;
            }
            String dimNumber = ((DynamicObject)this.getModel().getValue("dimension")).getString("number");
            ShrekOlapServiceHelper.updateDimension(Model.of(model),datasets, dimNumber,oldMembers, ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    /**
     * 查询视图中已有的维度成员，左树且未勾选显示禁用时过滤禁用成员
     */
    private DynamicObjectCollection getViewExistDimMembers(Long viewId,boolean isLeftTree) {
        QFilter viewQf = new QFilter("view", "=", viewId);
        viewQf.and(new QFilter("model", "=", this.getModelId()));
        // For the entity dimension, offset entries are always excluded from the view members.
        if (SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
            viewQf.and(new QFilter("isoffsetentry", "=", false));
        }
        Boolean showDisable= (Boolean) this.getModel().getValue("cbshowdisable");
        // A null cbshowdisable value would throw on unboxing when isLeftTree is true.
        if(isLeftTree && !showDisable){
            viewQf.and("disable", "=", false);
        }

        QFilter[] filters = {viewQf};
        String selectFields = "id,memberid,number,name,simplename,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,isinnerorg,isouterorg,mergernode,membersource,disable";
        // Sync status fields are read only when the page is not in copy mode.
        if (!isCopy()) {
            selectFields += ",syncstatus,syncdate";
        }
        // Sorted by parent then dseq, so siblings come back in display order.
        return QueryServiceHelper.query("eb_viewmember", selectFields, filters, "parent,dseq");
    }

    private void saveSelect() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        String viewId = getPageCache().get("viewId");
        if (StringUtils.isEmpty(viewId)) {
            this.getView().showTipNotification(ResManager.loadKDString("视图为空", "OrganizationViewEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Existing selections for the view are deleted before the new list is saved, so the stored
        // selection always mirrors the current entry rows; an empty entry list clears them.
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : dynamicObjects) {

            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_membersaveselect");
            save.set("memberid", object.getString("memberid"));
            save.set("dimension", this.getDimensionId());
            save.set("range", object.getString("range"));
            save.set("levelcount", object.getString("level"));
            save.set("curlevel", object.getInt("curlevel"));
            save.set("source", object.getString("source"));
            save.set("view", viewId);
            list.add(save);
        }
        QFilter qFilter = new QFilter("view", "=", Long.parseLong(viewId));
        DeleteServiceHelper.delete("eb_membersaveselect", new QFilter[]{qFilter});
        SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
    }

    private TreeNode dealTreeNode(Map<String, TreeNode> nodeMap) {
        if (nodeMap == null || nodeMap.isEmpty()) {
            return null;
        }
        // One new id per node, used in nodeMap iteration order, so nodeMap must keep a stable
        // order, as the LinkedHashMap from resolvingData does.
        long[] ids = DBServiceHelper.genLongIds("t_eb_viewmember", nodeMap.size());
        int index = 0;

        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(nodeMap.size());
        Map<String, TreeNode> newNodeMap = Maps.newLinkedHashMapWithExpectedSize(nodeMap.size());
        List<TreeNode> roots = new ArrayList<>();

        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            String newId = String.valueOf(ids[index++]);
            idMap.put(entry.getKey(), newId);
            TreeNode node = copy(entry.getValue());
            Map<String, String> mapData = (Map<String, String>) node.getData();
            mapData.put("id", newId);
            // The original key becomes memberid, and idMap keeps old id to new id for re-linking
            // parents.
            mapData.put("memberid", entry.getKey());
            newNodeMap.put(newId, node);
        }

        for (TreeNode _node : newNodeMap.values()) {
            Map<String, String> mapData = (Map<String, String>) _node.getData();
            String parentId = mapData.get("parent");
            // A parent that is empty or "0" makes the node a root.
            if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
                roots.add(_node);
                continue;
            }
            parentId = idMap.get(parentId);
            if (parentId != null) {
                mapData.put("parent", parentId);
                TreeNode parent = newNodeMap.get(parentId);
                if (parent != null) {
                    parent.addChild(_node);
                }
            } else {
                // A parent reference that points outside this node set discards the whole tree,
                // and the method returns null.
                return null;
            }
        }

        for (TreeNode _root : roots) {
            dealTreeNode(_root);
        }
        // Only the first root is returned, although every root got its level, longnumber and order
        // fixed.
        return roots.isEmpty() ? null : roots.get(0);
    }

    private TreeNode copy(@NotNull TreeNode node) {
        TreeNode _node = new TreeNode();
        _node.setId(node.getId());
        _node.setText(node.getText());
        _node.setParentid(node.getParentid());
        if (node.getData() instanceof Map) {
            // Data map is copied shallowly, so changing the copy does not change the cached left
            // tree's node data.
            _node.setData(new HashMap<>((Map) node.getData()));
        }
        return _node;
    }

    private void dealTreeNode(TreeNode node) {
        if (node == null) {
            return;
        }

        Map<String, String> mapData = (Map<String, String>) node.getData();
        // isleaf is derived from actual children after re-linking, not taken from the source node.
        mapData.put("isleaf", String.valueOf(node.getChildren() == null || node.getChildren().isEmpty()));

        TreeNode child;
        Map<String, String> childData;
        if (node.getChildren() != null) {
            for (int i = 0, in = node.getChildren().size(); i < in; i++) {
                child = node.getChildren().get(i);
                childData = (Map<String, String>) child.getData();
                // Paths grow with "!": a parent longnumber "!A" and child number "B" give "!A!B";
                // level is parent level plus one and dseq is the 1-based position among siblings.
                // The parent must carry level and longnumber, or parseInt fails.
                childData.put("longnumber", mapData.get("longnumber") + '!' + childData.get("number"));
                childData.put("level", String.valueOf(Integer.parseInt(mapData.get("level")) + 1));
                childData.put("dseq", String.valueOf(i + 1));
                dealTreeNode(child);
            }
        }
    }

    /**
     * 将分录中选择的成员及其范围解析为按层级排序的树节点集合
     *
     * @param dynamicObjects
     * @return
     */
    public Map<String, TreeNode> resolvingData(DynamicObjectCollection dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new LinkedHashMap<>();
        }
        TreeNode leftRoot = (TreeNode) this.getCacheTree("baseNode");
        Map<String, Integer> levelMap = new HashMap<>(dynamicObjects.size());
        Map<String, Integer> rangeMap = new HashMap<>(dynamicObjects.size());
        boolean rootIsSelf = false;
        boolean isUserDim = this.isUserDimension();
        String noneMemberId = null;
        String rootId = "";
        // Builds the map members are inserted from in ascending curlevel order, so parents come
        // before children. An empty string in level means range 0, the member alone.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 自定义维度第二层的自定义成员单独处理，避免同层重复生成
            if (isUserDim && 2 == dynamicObject.getInt("curlevel") && "1".equals(dynamicObject.getString("source"))) {
                noneMemberId = dynamicObject.getString("memberid");
                continue;
            }
            levelMap.put(dynamicObject.getString("memberid"), dynamicObject.getInt("curlevel"));
            if (StringUtils.isEmpty(dynamicObject.getString("level"))) {
                // Only the first user-defined (source 1) node with no level is taken as the root.
                if (!rootIsSelf && "1".equals(dynamicObject.getString("source"))) {//用户自定义根节点可能有多个
                    rootIsSelf = true;
                    rootId = dynamicObject.getString("memberid");
                }
                rangeMap.put(dynamicObject.getString("memberid"), 0);
            } else {
                rangeMap.put(dynamicObject.getString("memberid"), dynamicObject.getInt("level"));
            }
        }
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();

        Map<String, Integer> mapLevelOrder = MapUtils.sortByValueAsc(levelMap);
        int secondLevel = -1;
        // With a user-defined root, the first member of level greater than 2 among the first two
        // in sorted order is moved under that root, and every member at that same level is
        // re-parented to it.
        if (rootIsSelf && mapLevelOrder.size() > 1) {// 根为自定义成员时，前两个成员中层级大于2的层级挂到根节点下
            int i = 2;
            for (Map.Entry<String, Integer> entry : mapLevelOrder.entrySet()) {
                if (i > 0 && entry.getValue() > 2) {
                    secondLevel = entry.getValue();
                    break;
                }
                i--;
            }
        }
        for (Map.Entry<String, Integer> entry : mapLevelOrder.entrySet()) {
            String memberId = entry.getKey();
            TreeNode node = leftRoot.getTreeNode(memberId);
            if (secondLevel == entry.getValue() && node != null) {
                ((Map<String, Object>) node.getData()).put("parent", rootId);
            }
            int level = rangeMap.get(memberId);
            Map<String, TreeNode> map = this.getNodesByLevel(node, level);
            // The first member's nodes are taken without checking that they connect.
            if (nodeMap.size() == 0) {
                nodeMap.putAll(map);
                continue;
            }
            for (Map.Entry<String, TreeNode> nodeEntry : map.entrySet()) {
                Map<String, String> dataMap = (Map<String, String>) nodeEntry.getValue().getData();
                if (nodeMap.containsKey(nodeEntry.getKey())) {
                    continue;
                }
                if (dataMap != null && nodeMap.containsKey(dataMap.get("parent"))) {
                    nodeMap.put(nodeEntry.getKey(), nodeEntry.getValue());
                    continue;
                }
                // A node whose parent is not yet collected makes the method return just that node
                // as a one-entry map instead of the tree; callers can tell from this that the
                // selection is not connected.
                Map<String, TreeNode> data = new HashMap<>(1);
                data.put(nodeEntry.getKey(), nodeEntry.getValue());
                return data;
            }
        }
        if (StringUtils.isNotEmpty(noneMemberId)) {
            TreeNode noneNode = leftRoot.getTreeNode(noneMemberId);
            Map<String, TreeNode> nodeMap1 = new LinkedHashMap<>();
            // The second-level user-defined member is placed right after the first (root) entry so
            // it keeps its place in the order.
            if (nodeMap.entrySet().iterator().hasNext()) {
                Map.Entry<String, TreeNode> rootEntry = nodeMap.entrySet().iterator().next();//全员的根成员
                nodeMap1.put(rootEntry.getKey(), rootEntry.getValue());
                nodeMap1.put(noneMemberId, noneNode);
                nodeMap.remove(rootEntry.getKey());
                nodeMap1.putAll(nodeMap);
                return nodeMap1;
            }
        }
        return nodeMap;
    }

    protected boolean isUserDimension() {
        return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNumber()));
    }

    private void saveByTreeView(String id) {
        IDataModel dataModel = (IDataModel) this.getModel();
        DynamicObject view;
        if (StringUtils.isEmpty(id)) {
            // A new view gets a global id, and that id is cached as viewId so later steps on the
            // page use it.
            id = String.valueOf(GlobalIdUtil.genGlobalLongId());
            this.getPageCache().put("viewId", id);
            view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            view.set("id", Long.parseLong(id));
        } else {
            view = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview");

        }
        Long userId = UserUtils.getUserId();
        String number = (String) dataModel.getValue("number");
        DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");

        view.set("number", number);
        view.set("name", dataModel.getValue("name"));
        view.set("model", this.getModelId());
        view.set("dimension", dimension.get("id"));
        view.set("source", 0);
        // Creator and creation date are overwritten on every save, including edits of an existing
        // view.
        view.set("creater", userId);
        view.set("createdate", TimeServiceHelper.now());
        view.set("modifier", userId);
        view.set("modifydate", TimeServiceHelper.now());
        view.set("isleaf", true);
        // parentId is fixed at 0, so dseq counts from the highest sequence among top-level views
        // of this dimension, while parent is set to the base view.
        Long parentId = 0L;
        int parentLevel = 0;
        view.set("usage", "1");
        view.set("longnumber", "!" + number);
        view.set("level", parentLevel + 1);
        Long baseViewId = this.getBaseViewId();
        view.set("baseview", baseViewId);
        view.set("parent", baseViewId);
        int dseq = this.getMaxDseq(parentId, dimension.getLong("id"));
        view.set("dseq", dseq + 1);

        SaveServiceHelper.save(new DynamicObject[]{view});
    }

    private Long getBaseViewId() {
        String combofield = (String) this.getModel().getValue("combofield");
        // combofield "0" uses the dimension's base view; any other value uses the view chosen for
        // analysis.
        if ("0".equals(combofield)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId());
        } else {
            return this.getAnalyzeByViewId();
        }
    }

}
