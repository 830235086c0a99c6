package kd.epm.eb.formplugin.dimension.view;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * @description: 组织视图编辑
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    // 组织成员的合并节点及内外部往来属性
    private static final String[] property = {"isinnerorg", "isouterorg", "mergernode"};
    // 复制内部往来默认成员时读取的字段
    private static final String[] fieldsArr = {"id", "number", "name", "longnumber", "dseq", "level", "aggoprt",
            "isleaf", "parent"};

    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);

    /**
     * 同步内部往来组织维度到OLAP
     *
     * @param viewId 视图ID
     */
    private void syncOlapDataIcEntity(Long viewId) {
        Long modelId = getModelId();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(modelObj, viewId);
        // Pushes the inner-company dimension of the given view to OLAP for every dataset of that
        // view using the model's default config.
        ShrekOlapServiceHelper.updateDimension(Model.of(modelObj), datasets, SysDimensionEnum.InternalCompany.getNumber(), config);
    }

    /**
     * 处理关联内部往来组织视图的关联的组织视图成员
     *
     * @param viewMembers   组织视图成员
     * @param updateParentIds 收集内部往来组织视图分录成员ID
     * @return {@link List}<{@link DynamicObject}> 组织视图成员
     */
    private List<DynamicObject> packageRefICViewMember(List<DynamicObject> viewMembers,
                                                       List<Long> updateParentIds) {
        String number = getModel().getValue("number").toString();
        String ICViewNumber = "IC_" + number;
        Long modelId = getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview",
                "id", "number,model", new Object[]{ICViewNumber, modelId});
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter qFilter = new QFilter("number", "in", new String[]{"ICEntity", "ICOEntity"});
        qFilter.and("view", "=", viewId);
        DynamicObjectCollection parents = QueryServiceHelper.query("eb_viewmember", "id, number, longnumber",
                new QFilter[]{modelFilter, qFilter});
        // Both entry nodes are needed to attach organization members; if neither exists the save
        // is stopped here.
        if (parents.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未获取到内部往来组织和外部往来组织的视图成员",
                    "OrganizationViewEditPlugin_47", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, DynamicObject> parentKeyMap = new HashMap<>(16);
        parents.forEach(e -> {
            parentKeyMap.put(e.getString("number"), e);
            updateParentIds.add(e.getLong("id"));
        });
        List<DynamicObject> refICViewMembers = new ArrayList<>(16);
        for (DynamicObject viewMember : viewMembers) {
            boolean isInnerOrg = viewMember.getBoolean("isinnerorg");
            boolean isOuterOrg = viewMember.getBoolean("isouterorg");
            // An organization marked both inner and outer is placed only under the inner entry.
            if (isInnerOrg) {
                // If only one of the two entry nodes exists, parentKeyMap.get returns null for the
                // other and createICMember fails on it.
                refICViewMembers.add(createICMember(viewId, parentKeyMap.get("ICEntity"), modelId, viewMember));
            } else if (isOuterOrg) {
                refICViewMembers.add(createICMember(viewId, parentKeyMap.get("ICOEntity"), modelId, viewMember));
            }
        }
        return refICViewMembers;
    }

    /**
     * 创建内部往来组织视图分录下的组织成员
     *
     * @param viewId 关联的内部往来组织视图ID
     * @param parent 分录节点成员
     * @param modelId modelId
     * @param viewMember viewMember
     * @return {@link DynamicObject} 内部往来组织视图成员
     */
    private DynamicObject createICMember(Long viewId, DynamicObject parent, Long modelId, DynamicObject viewMember) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
        long parentId = parent.getLong("id");
        String name = viewMember.getString("name");
        String number = viewMember.getString("number");
        member.set("parent", parentId);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("membersource", 0);
        member.set("model", modelId);
        member.set("dimension", CommonServiceHelper.getValueFromDB("epm_dimension", "id",
                "number,model", new Object[]{SysDimensionEnum.InternalCompany.getNumber(), modelId}));
        member.set("enable", 1);
        member.set("status", "C");
        // Level 4 places the member under the entry node within the inner-company view tree.
        member.set("level", 4);
        member.set("memberid", DimensionServiceHelper.getOrNewICBaseMember(number, modelId));
        member.set("view", viewId);
        // The long number extends the parent's long number with "!" as the separator, as in
        // "!IC_X!ICEntity!1001" for a member 1001.
        member.set("longnumber", parent.getString("longnumber") + "!" + number);
        member.set("aggoprt", viewMember.get("aggoprt"));
        member.set("name", name);
        // The sequence is one past the current maximum among siblings already stored, so members
        // built in the same batch with no save in between get the same dseq.
        member.set("dseq", CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember", parentId, null) + 1);
        member.set("isleaf", 1);
        member.set("number", number);
        member.set("modifier", UserUtils.getUserId());
        member.set("modifydate", TimeServiceHelper.now());
        member.set("disable", viewMember.getBoolean("disable"));
        return member;
    }

    private List<DynamicObject> packageViewMember(List<TreeNode> nodes,
                                                  Map<String, Map<String, String>> properMap) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        Long viewId = IDUtils.toLong(getPageCache().get("viewId"));
        Long userId = UserUtils.getUserId();
        Date modifyDate = TimeServiceHelper.now();
        String dimNumber = getDimensionNumber();
        for (TreeNode treeNode : nodes) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            Map<String, String> nodeData = (Map<String, String>) treeNode.getData();
            member.set("parent", nodeData.get("parent"));
            member.set("longnumber", nodeData.get("longnumber"));
            String number = nodeData.get("number");
            member.set("id", nodeData.get("id"));
            member.set("name", nodeData.get("name"));
            member.set("number", number);
            member.set("aggoprt", nodeData.get("aggoprt"));
            member.set("enable", nodeData.get("enable"));
            member.set("status", nodeData.get("status"));
            member.set("memberid", nodeData.get("memberid"));
            member.set("isleaf", Boolean.valueOf(nodeData.get("isleaf")));
            // dseq and level must be numeric strings in the node data; a missing value throws
            // NumberFormatException and stops the whole batch.
            member.set("dseq", Integer.parseInt(nodeData.get("dseq")));
            member.set("level", Integer.parseInt(nodeData.get("level")));
            member.set("membersource", "0");
            member.set("model", modelId);
            member.set("dimension", dimensionId);
            member.set("view", viewId);
            member.set("modifier", userId);
            member.set("modifydate", modifyDate);
            member.set("disable", Boolean.valueOf(nodeData.get("disable")));
            if (null != properMap) {
                Map<String, String> mainSubModelProp = properMap.get(number);
                if (null != mainSubModelProp) {
                    member.set("syncstatus", mainSubModelProp.get("syncstatus"));
                }
            }
            // Merger and inner or outer flags are copied only for the Entity dimension and only
            // when property data exists; an Entity node with no entry in properMap keeps the flags
            // unset instead of "0".
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && null != properMap && properMap.size() > 0) {
                Map<String, String> map = properMap.get(number);
                if (null != map) {
                    member.set("mergernode", map.get("mergernode"));
                    member.set("isinnerorg", map.get("isinnerorg"));
                    member.set("isouterorg", map.get("isouterorg"));
                    // Merge nodes are stored as "1" or "true" depending on the source, so both
                    // spellings are checked; each one adds an offset entry ahead of the member
                    // itself in the returned list.
                    if ("1".equals(map.get("mergernode")) || "true".equals(map.get("mergernode"))) {
                        DynamicObject offsetEntry = createOffsetEntry(member);
                        dynamicObjectList.add(offsetEntry);
                    }
                }
            } else {
                member.set("mergernode", "0");
                member.set("isinnerorg", "0");
                member.set("isouterorg", "0");
            }
            // Simple name is kept for Entity and for any dimension that is not a system dimension.
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) ||
                    !SysDimensionEnum.include(dimNumber, true)) {
                member.set("simplename", nodeData.get("simplename"));
            }
            dynamicObjectList.add(member);
        }
        return dynamicObjectList;
    }

    /**
     * @param members 要处理的集合
     * @return {@link Map}<{@link String}, {@link Map}<{@link String}, {@link String}>>
     */
    private Map<String, Map<String, String>> getPropertyMap(DynamicObjectCollection members) {
        Map<String, Map<String, String>> map = new HashMap<>(16);
        if (members == null || members.size() == 0) {
            return map;
        }
        List<String> list = Arrays.asList(property);
        for (DynamicObject member : members) {
            String number = member.getString("number");
            Map<String, String> propertyMap = new HashMap<>(list.size());
            for (String string : list) {
                propertyMap.put(string, member.getString(string));
            }
            // Sync status and date are carried only when not copying, so a copied view starts
            // without the source's sync state.
            if (!isCopy()) {
                propertyMap.put("syncstatus", member.getString("syncstatus"));
                propertyMap.put("syncdate", member.getString("syncdate"));
            }
            map.put(number, propertyMap);
        }
        return map;
    }

    /**
     * 根据树结构root和指定的层级值，返回该层级的节点map，key值为树节点的id
     * 保持原有节点顺序
     *
     * @param root            树结构根节点
     * @param levelCount      指定的层级值
     * @return 该层级的节点map，key值为树节点id  <TreeNode.id, TreeNode>
     */
    protected Map<String, TreeNode> getNodesByLevel(TreeNode root, int levelCount) {
        // LinkedHashMap keeps breadth-first insertion order, so callers see nodes level by level,
        // left to right.
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(1000);

        if (root == null) {
            return nodeMap;
        }

        int level = 0;

        // A levelCount of 0 returns just the root without walking the tree.
        if (level == levelCount) {
            nodeMap.put(root.getId(), root);
            return nodeMap;
        }

        TreeNode nextLevelFirstNode = root;

        //使用LinkedList保持原有顺序
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(root);

        while (!queue.isEmpty()) {
            TreeNode head = queue.poll();

            // The first node dequeued whose id matches the recorded first child of the previous
            // level marks a level boundary; level 1 is the root, so level k+1 holds nodes at depth
            // k from the root.
            if (nextLevelFirstNode != null && Objects.equals(head.getId(), nextLevelFirstNode.getId())) {
                level++;
                nextLevelFirstNode = null;
            }

            // Nodes are collected while level is at most levelCount + 1, so the map holds every
            // node from the root down to depth levelCount, not only that depth; with levelCount 2
            // it keeps root, children and grandchildren, and returns as soon as the first node one
            // level deeper is reached.
            if (level > levelCount + 1) {
                return nodeMap;
            }

            nodeMap.put(head.getId(), head);

            if (head.getChildren() != null && head.getChildren().size() > 0) {
                for (TreeNode child : head.getChildren()) {
                    queue.offer(child);
                    // Only the first child queued after a boundary is recorded, which is the
                    // leftmost node of the next level because the queue is first-in first-out; if
                    // no node at a level has children, nextLevelFirstNode stays null and the scan
                    // runs to the end of the queue.
                    if (nextLevelFirstNode == null) {
                        nextLevelFirstNode = child;
                    }
                }
            }
        }
        return nodeMap;
    }

    /**
     * 保存时按分录维度保存视图基本信息
     *
     * @param dialogReturnData 视图ID，为空时新建视图
     */
    private void saveByEntryView(String dialogReturnData) {
        IDataModel dataModel = this.getModel();
        Long userId = UserUtils.getUserId();
        DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");
        String viewId;
        DynamicObject view;
        // An empty dialog result means a new view, whose id is also cached for later member
        // building.
        if (StringUtils.isEmpty(dialogReturnData)) {
            viewId = String.valueOf(GlobalIdUtil.genGlobalLongId());
            getPageCache().put("viewId", viewId);
            // 创建视图管理新视图
            view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            view.set("id", viewId);
            view.set("creater", userId);
            view.set("createdate", TimeServiceHelper.now());
            String number = (String) dataModel.getValue("number");
            view.set("number", number);
            view.set("name", dataModel.getValue("name"));
            view.set("model", this.getModelId());
            view.set("dimension", dimension.get("id"));
            // A root-level view has parent 0, level 1 and long number "!" plus its number.
            view.set("longnumber", "!" + number);
            Long parentId = 0L;
            Integer parentLevel = 0;
            view.set("level", parentLevel + 1);
            view.set("parent", parentId);
            int dseq = this.getMaxDseq(parentId, dimension.getLong("id"));
            view.set("dseq", dseq + 1);
        } else {
            view = BusinessDataServiceHelper.loadSingle(dialogReturnData, "eb_dimensionview");
        }
        view.set("source", 0);
        view.set("modifier", userId);
        view.set("modifydate", TimeServiceHelper.now());
        view.set("isleaf", Boolean.valueOf(true));
        view.set("usage", "0");

        // Save errors, including those raised while syncing the inner-company view, are only
        // logged, so the user is not notified of a failed save.
        try {
            SaveServiceHelper.save(new DynamicObject[]{view});
            //保存后事件处理
            this.afterSaveView(view, dimension);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 保存组织视图后事件处理 ：内部往来组织视图关联处理
     *
     * @param viewObj      视图实体
     * @param dimensionObj 视图维度
     */
    private void afterSaveView(DynamicObject viewObj, DynamicObject dimensionObj) {
        String dimNum = dimensionObj.getString("number");
        // Only views of the Entity dimension keep a paired inner-company view.
        if (dimNum.equals(SysDimensionEnum.Entity.getNumber())) {
            updateRefICView(viewObj);
        }
    }

    /**
     * 关联更新内部往来组织视图，编码为"IC_"加组织视图编码，名称与组织视图一致
     *
     * @param entityViewObj 实体视图
     */
    private void updateRefICView(DynamicObject entityViewObj) {
        String entityViewNum = entityViewObj.getString("number");
        String entityViewName = entityViewObj.getString("name");
        String icViewNum = "IC_" + entityViewNum;
        Long modelId = getModelId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "=", icViewNum);
        // Only the name is loaded, so only the name may be changed and saved on an existing view.
        DynamicObject icViewObj = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "name", qfBuilder.toArrays());
        if (icViewObj != null) {
            // An existing inner-company view is renamed to follow its organization view; its
            // members are not rebuilt here.
            if (!entityViewName.equals(icViewObj.getString("name"))) {
                icViewObj.set("name", entityViewName);
                SaveServiceHelper.save(new DynamicObject[]{icViewObj});
            }
        } else {
            icViewObj = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            icViewObj.set("name", entityViewName);
            icViewObj.set("number", icViewNum);
            icViewObj.set("id", GlobalIdUtil.genGlobalLongId());
            icViewObj.set("parent", 0L);
            icViewObj.set("model", modelId);
            icViewObj.set("source", 0);
            boolean usage = isUsage();
            // The usage value is the inverse of isUsage for the new view.
            if (usage) {
                icViewObj.set("usage", "0");
            } else {
                icViewObj.set("usage", "1");
            }
            Long userId = UserUtils.getUserId();
            icViewObj.set("creater", userId);
            icViewObj.set("createdate", TimeServiceHelper.now());
            icViewObj.set("isleaf", Boolean.valueOf(true));
            Long dimensonId = (Long) CommonServiceHelper.getValueFromDB("epm_dimension", "id",
                    "model,number", new Object[]{this.getModelId(), SysDimensionEnum.InternalCompany.getNumber()});
            icViewObj.set("dimension", dimensonId);
            int dseq = this.getMaxDseq(0L, dimensonId);
            icViewObj.set("dseq", dseq + 1);
            icViewObj.set("level", 1);
            icViewObj.set("longnumber", "!" + icViewObj.getString("number"));
            SaveServiceHelper.save(new DynamicObject[]{icViewObj});
            // Default members are added only when the inner-company view is first created.
            this.addDefaultICViewMember(userId, icViewObj.getString("id"), modelId, dimensonId);
        }
    }

    /**
     * 为内部往来组织新增的默认的成员
     *
     * @param userId 用户Id
     * @param viewId 视图Id
     * @param modelId modelId
     * @param dimensionId dimensionId
     */
    private void addDefaultICViewMember(Long userId, String viewId, Long modelId, Long dimensionId) {
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("dimension", "=", dimensionId);
        qb.add("number", "in", new String[]{"InternalCompany", "ICTotal", "ICNone",
                "ICEntity", "ICOEntity"});
        List<DynamicObject> saveICmembObj = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getDefaultIcMember",
                SysDimensionEnum.InternalCompany.getMemberTreemodel(), String.join(",", fieldsArr), qb.toArrays(), null)) {
            Map<Long, Long> idMap = new HashMap<>(16);
            for (Row row : dataSet) {
                DynamicObject membObj = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                // The source id becomes memberid and a fresh global id is issued for the view
                // member, so the copied members point at the base members rather than reuse their
                // ids.
                for (String key : fieldsArr) {
                    if ("id".equals(key)) {
                        Long newId = GlobalIdUtil.genGlobalLongId();
                        membObj.set("id", newId);
                        membObj.set("memberid", row.getLong(key));
                        idMap.put(row.getLong(key), newId);
                    } else {
                        membObj.set(key, row.get(key));
                    }
                }
                saveICmembObj.add(membObj);
            }
            // Parent ids are remapped in a second pass because a parent row may come after its
            // child in the data set; a parent outside the five queried numbers has no entry in
            // idMap and leaves the parent empty.
            for (DynamicObject memb : saveICmembObj) {
                Long parentId = memb.getLong("parent");
                memb.set("parent", idMap.get(parentId));
                memb.set("membersource", 0);
                memb.set("model", modelId);
                memb.set("dimension", dimensionId);
                memb.set("enable", 1);
                memb.set("status", "C");
                memb.set("view", viewId);
                memb.set("modifier", userId);
                memb.set("modifydate", TimeServiceHelper.now());
                String number = memb.getString("number");
                // The inner and outer entry nodes are forced to leaves because a new view starts
                // with no organization members under them.
                if ("ICEntity".equals(number) || "ICOEntity".equals(number)) {
                    memb.set("isleaf", Boolean.valueOf(true));
                }
            }
        }
        if (!saveICmembObj.isEmpty()) {
            // Runs only when at least one default member was found; toArray fills the array to the
            // list size, so the length 1 here does not limit the count.
            SaveServiceHelper.save(saveICmembObj.toArray(new DynamicObject[1]));
        }
    }

    protected void search(String btnKey) {

        TreeSearchUtil.SearchBtnStatus index = null;
        // The button key suffix picks the direction and its prefix picks the tree; a key matching
        // neither leaves index null.
        if (btnKey.endsWith("pre")) {
            index = TreeSearchUtil.SearchBtnStatus.LEFT;
        } else if (btnKey.endsWith("next")) {
            index = TreeSearchUtil.SearchBtnStatus.RIGHT;
        }

        if ("leftpre".equals(btnKey) || "leftnext".equals(btnKey)) {
            TreeSearchUtil.TreeSearchParam LParam = new TreeSearchUtil.TreeSearchParam("lefttreeview", "lefttreeview", "lresult", "lfocus", "loldcache", index);
            TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), LParam);
        }
        if ("rightpre".equals(btnKey) || "rightnext".equals(btnKey)) {
            TreeSearchUtil.TreeSearchParam RParam = new TreeSearchUtil.TreeSearchParam("righttreeview", "righttreeview", "rresult", "rfocus", "roldcache", index);
            TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), RParam);
        }
    }

    protected void initLeftTree() {
        // 初始化左树
        TreeView tree = this.getControl("lefttreeview");
        tree.deleteAllNodes();
        TreeNode rootLeft = new TreeNode();

        Long dimensionId = this.getDimensionId();
        // A missing or zero dimension id stops the tree build with a tip.
        if (dimensionId == null || dimensionId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取维度失败", "OrganizationViewEditPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String selectFields = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource,disable";
        // 获取根节点数据
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, true);

        if (members.isEmpty()) {
            return;
        }
        // The first row returned is taken as the root, so the query must return the root first.
        DynamicObject leftRoot = members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(this.createMap(leftRoot));
        // 根节点结构
        this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));

        // 构造Ids集合对象
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        // 递归树结构
        this.setTreeNode((TreeNode) rootLeft, memberMapList, leftIds);
        // 缓存左树的ids集合
        this.cacheIdsMap("lefttreeids", leftIds);

        tree.addNode((TreeNode) rootLeft);
        this.setTreeCache("lefttreeview", (TreeNode) rootLeft);
        // 缓存基础树
        this.cacheBaseTreeNode(dimensionId, selectFields);

        this.getPageCache().put("left_curNode", rootLeft.getId());
        this.getPageCache().put("left_rootNodeId", rootLeft.getId());
        // Opened and focused after the tree was cached and added, so the cached copy does not
        // record the opened state.
        rootLeft.setIsOpened(Boolean.valueOf(true));
        tree.focusNode(rootLeft);
    }

    protected void cacheBaseTreeNode(Long dimensionId, String selectFields) {
        // 初始化基础树
        TreeNode rootLeft = new TreeNode();

        // 获取根节点数据
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, false);

        if (members.isEmpty()) {
            return;
        }
        DynamicObject leftRoot = members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(this.createMap(leftRoot));

        // 构造Ids集合对象
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        // 递归树结构
        this.setTreeNode((TreeNode) rootLeft, memberMapList, leftIds);
        this.setTreeCache("baseNode", (TreeNode) rootLeft);
    }

    protected void cacheIdsMap(String number, Map<String, String> nodeIds) {
        this.getPageCache().put(number, SerializationUtils.toJsonString(nodeIds));
    }

    /**
     * Pre-order recursion appends the node and then each subtree into the given list, which is
     * also returned; deep trees use one stack frame per level.
     */
    public List<TreeNode> getAllNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getAllNode(child, treeNodes);
            }
        }
        return treeNodes;
    }

    protected void setTreeCache(String treeNumber, TreeNode root) {
        this.getPageCache().put(treeNumber, SerializationUtils.toJsonString(root));
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    protected TreeNode getCacheTree(String treeNumber) {
        return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(treeNumber), TreeNode.class);
    }
}
