/*
 * Runs the page where a user creates or edits a target issuance record of type
 * bgm_targetschemerecord. The user sets the target control, data type, version and audit trail,
 * then moves entity members from a left tree of the model's entities into a right tree of
 * allocated organisations, and saves or issues the record. Both trees are kept in the page cache
 * as JSON, so each button handler reads the cached tree, edits it, redraws the control and writes
 * the cache back. cacheSchemeInfo must run first because the model, business model, scheme and
 * pkId cache keys it fills are read by nearly every other method. Each change to the right tree
 * ends in setEntity, which writes the chosen member numbers into the comma-joined entity field and
 * redraws the right tree from that field. Issuing saves first, then checks the stored status, the
 * target data and the dimension mappings before it opens a message form or a confirm form.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 目标下达新增页面
 */
public class TargetSchemeRecordAddPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, TreeNodeClickListener, TreeNodeCheckListener {

    // 目标方案
    public static final String TARGET_SCHEME = "targetscheme";

    // 目标控制
    public static final String BIZCTRL = "bizctrl";

    // 数据类型
    public static final String DATATYPE = "datatype";

    // 版本
    public static final String VERSION = "version";

    // 审计跟踪
    public static final String AUDITTRAIL = "audittrail";

    // 操作栏
    public static final String TOOLBARAP = "toolbarap";

    // 下达
    public static final String ISSUED = "issued";

    // 刷新
    public static final String REFRESH = "refresh";

    // 左侧树
    public static final String TREE_LEFT = "treeleft";

    // 右侧树
    public static final String TREE_RIGHT = "treeright";

    // 模型
    public static final String MODEL = "model";

    // 左树缓存key
    public static final String LEFT_TREE_CACHE = "lefttreecache";

    // 右树缓存key
    public static final String RIGHT_TREE_CACHE = "righttreecache";

    // 左树搜索缓存
    public static final String L_LIST = "llist";

    /**
     * Page-cache keys that TreeSearchUtil uses to keep the left tree's search focus and previously
     * highlighted node apart from the right tree's.
     */
    public static final String L_FOCUS = "lfocus";

    public static final String L_OLD_NODE_CACHE = "loldnode";

    // 右树搜索缓存
    public static final String R_LIST = "rlist";

    /**
     * Right-tree counterparts of the left search keys, so the two search boxes never share state.
     */
    public static final String R_FOCUS = "rfocus";

    public static final String R_OLD_NODE_CACHE = "roldnode";

    /**
     * Depth limit passed to TreeNode.getTreeNode when singleMoveRight looks up a selected node in
     * the cached left tree.
     */
    public static final int MAX_LEVEL = 20;

    public static final String GET_LOOK_UP_LIST = "getLookUpList";

    public static final String CLICK = "click";

    /**
     * Field name used both as a query column and as the key of the id entry in the node data maps.
     */
    public static final String ID = "id";

    /**
     * Action id for the close callback of the unmatched-mapping message form opened by
     * openTargetSchemeIssueMessage.
     */
    public static final String TARGET_SCHEME_MESSAGE = "targetSchemeMessage";

    /**
     * Action id for the close callback of the issue confirm form; closedCallBack reads that form's
     * return code under this id.
     */
    public static final String TARGET_SCHEME_ISSUED_CONFIRM = "targetSchemeIssuedConfirm";

    /**
     * Wires the F7 filters, the button clicks, a check listener on the left tree, a click listener
     * on the right tree, and the Enter handlers of both search boxes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, new String[]{BIZCTRL, DATATYPE, VERSION, AUDITTRAIL, TARGET_SCHEME});
        // The save button is handled as a plain click, so click routes it to saveData rather than
        // relying only on the platform Save operation.
        addClickListeners(new String[]{ISSUED, "save"});
        TreeView treeLeft = this.getView().getControl(TREE_LEFT);
        TreeView treeRight = this.getView().getControl(TREE_RIGHT);
        // treeNodeCheck is empty; the move buttons read checked or selected ids from the tree
        // state when they are pressed.
        treeLeft.addTreeNodeCheckListener(this);
        treeRight.addTreeNodeClickListener(this);
        addClickListeners(new String[]{"btngo", "btnallgo", "btnback", "btnallback"});
        addClickListeners(new String[]{"allexpand", "allshrink"});

        // searchbefore1 and searchnext1 step through left-tree matches, searchbefore and
        // searchnext through right-tree matches, as the switch in click shows.
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");

        IPageCache pageCache = this.getPageCache();
        IFormView view = this.getView();

        Search sl = this.getControl("searchapleft");
        // The text is lower-cased and trimmed before matching, and the parameter object names the
        // tree control plus its four cache keys so each tree's search runs against its own cached
        // copy.
        sl.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, new TreeSearchUtil.TreeSearchParam(TREE_LEFT, LEFT_TREE_CACHE, L_LIST, L_FOCUS, L_OLD_NODE_CACHE)));

        Search sr = this.getControl("searchapright");
        sr.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, new TreeSearchUtil.TreeSearchParam(TREE_RIGHT, RIGHT_TREE_CACHE, R_LIST, R_FOCUS, R_OLD_NODE_CACHE)));

    }

    /**
     * cacheSchemeInfo comes first because fillSchemeInfo reads the scheme, business model and
     * model ids it caches. The right tree is built before the left one here; getRightRoot consults
     * the cached left tree only when the entity field is non-empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 缓存目标方案基本信息
        cacheSchemeInfo();
        // 填充目标方案基本信息
        fillSchemeInfo();
        // 初始化右侧树形
        initRightTree();
        // 初始化左侧树形
        initLeftTree();
        // 设置目标方案、业务模型、编号不可编辑
        this.getView().setEnable(false, TARGET_SCHEME, "businessmodel", "number");
    }

    /**
     * Rebuilds the right tree from the entity field and caches it before drawing. It runs after
     * every entity change, after any of the four settings changes, and in refresh for records in
     * the save status.
     */
    private void initRightTree() {
        TreeView rightTree = (TreeView) this.getControl(TREE_RIGHT);
        rightTree.deleteAllNodes();
        // 设已经分配的成员树
        TreeNode root = getRightRoot();
        // 缓存右树
        cacheRightRoot(root);
        // The tree is cached before it is drawn, so later handlers read the same structure that is
        // on screen.
        rightTree.addNode(root);
        // 展开根节点
        rightTree.expand(root.getId());
    }

    /**
     * Stores the right tree as JSON and, separately, a map from node id to node text that
     * setEntity and checkInfo read. Each child also gets its parent's id as parentid, so the JSON
     * carries parent links.
     */
    protected void cacheRightRoot(TreeNode rootRight) {
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
        // 缓存每一个节点的id和名字
        Map<String, String> textMap = new HashMap<>(16);
        // The map is keyed by node id, so a node recorded once as a child and again when the queue
        // yields it is stored once.
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            // The synthetic root is skipped, so its own children are recorded only when the queue
            // yields them. An empty root leaves the map empty, which checkInfo treats as no
            // organisation chosen.
            if (StringUtils.equals(node.getId(), rootRight.getId())) continue;
            textMap.put(node.getId(), node.getText());
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                    textMap.put(child.getId(), child.getText());
                }
            }
        }
        // The tree goes in as JSON and the map as a byte-serialized string; getCacheRightRoot and
        // getRightTreeNodeIds read them back in the same formats.
        this.getPageCache().put(RIGHT_TREE_CACHE, SerializationUtils.toJsonString(rootRight));
        this.getPageCache().put("rightTreeNodeIds", ObjectSerialUtil.toByteSerialized(textMap));
    }

    /**
     * Builds a synthetic root with id "-1" and adds one flat child for each entity number that is
     * found in the cached left tree. Numbers missing from the left tree are silently left out.
     */
    protected TreeNode getRightRoot() {
        TreeNode rightTreeNode = new TreeNode();
        // The left tree has to be cached first, because saved numbers are matched against the data
        // maps of its nodes.
        TreeNode leftTreeNode = getCacheLeftRoot();
        // 定义缓存的成员树
        rightTreeNode.setId("-1");
        rightTreeNode.setText(ResManager.loadKDString("已分配组织", "TargetSchemeRecordAddPlugin_12", "epm-eb-formplugin", new Object[0]));
        rightTreeNode.setData(new HashMap<>(16));
        String entity = (String) this.getModel().getValue("entity");
        // The member cache is looked up by the model id from the page cache, which getModelId
        // returns as 0 when nothing is cached.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // When the business model has an Entity view bound, each number is resolved inside that
        // view; otherwise it is resolved in the plain Entity dimension.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getCacheModelId("businessmodel"), false);
        Long view = viewIds.get("Entity");
        // A new record with an empty entity field gets only the root.
        if (!StringUtils.isEmpty(entity)) {
            String[] split = entity.split(",");
            for (String s : split) {
                Member member;
                if (view != null) {
                    member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view, s);
                } else {
                    member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), s);
                }
                List<TreeNode> children = leftTreeNode.getChildren();
                // The comparison uses member.getNumber() rather than the raw string, so the number
                // must resolve to a member.
                if (!CollectionUtils.isEmpty(children)){
                    TreeNode treeNode = getCheckedNode(children, member.getNumber());
                    if (treeNode != null) {
                        // copyTreeNode keeps only id and text, so a saved parent shows up without
                        // its descendants and without a data map.
                        rightTreeNode.addChild(copyTreeNode(treeNode));
                    }
                }
            }
        }
        return rightTreeNode;
    }

    /**
     *
     * 描述: 在传入节点树中查找值为number的树节点， 找不到返回null
     */
        private TreeNode getCheckedNode(List<TreeNode> children, String number) {
            for (TreeNode child : children) {
                Map<String, String> tempMap = (Map<String, String>) child.getData();
                // Nodes without a data map are skipped along with their subtree. Nodes built by
                // setEntryNode always carry one.
                if (tempMap != null) {
                    String tempNumber = tempMap.get("number");
                    if (StringUtils.equals(number, tempNumber)){
                        return child;
                    } else {
                        // The search is depth-first in list order, and the first match wins. For
                        // example, with children [A [A1, A2], B], looking for A2's number checks
                        // A, then A1, then returns A2 before B is reached.
                        if (!CollectionUtils.isEmpty(child.getChildren())){
                            TreeNode checkedNode = getCheckedNode(child.getChildren(), number);
                            if (checkedNode != null){
                                return checkedNode;
                            }
                        }
                    }
                }
            }
            return null;
        }

    private void initLeftTree() {
        // Rebuilds the left tree from the database on every call, so any expand state set by
        // spreadAll is lost.
        TreeView leftTree = (TreeView) this.getControl(TREE_LEFT);
        TreeNode root = getLeftRoot();
        leftTree.deleteAllNodes();
        // 缓存左节点树
        cacheLeftRoot(root);
        leftTree.addNode(root);
        // 展开根节点
        leftTree.expand(root.getId());

        // The tree was just replaced, so cached search hits from the previous tree are cleared.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT, LEFT_TREE_CACHE));
    }

    protected void cacheLeftRoot(TreeNode rootLeft) {
        // spreadAll, collapseAll, both right moves and getRightRoot all read this JSON back.
        this.getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(rootLeft));
    }

    /**
     *  展示组织
     *
     *  epm_entitymembertree : 实体成员树
     *  eb_dimensionview : 业务字典视图表
     *  eb_viewmember : 业务字典视图成员关联表
     */
    protected TreeNode getLeftRoot() {
        TreeNode memberTree = new TreeNode();
        // The model id comes from the page cache key written by cacheSchemeInfo.
        Long modelID = Long.valueOf(getCacheModelId(MODEL).toString());

        QFilter qFilter = new QFilter(MODEL, "=", modelID);
        // Members whose source is the analysis view are excluded in both query branches.
        qFilter.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String memberKey = "epm_entitymembertree";
        // 判断是否绑定实体业务字典维度
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getCacheModelId("businessmodel"), false);
        // With an Entity view bound, members come from the view-member table filtered by that
        // view. Without one, they come from the entity member tree with exchange-rate members
        // removed.
        Object viewId = viewIds.get("Entity");
        if (viewId != null){
            QueryServiceHelper.queryOne("eb_dimensionview", "id,name", new QFilter[]{new QFilter(ID, "=", viewId)});
            qFilter.and("view", "=", viewId);
            memberKey = "eb_viewmember";
        } else {
            qFilter.and("isexchangerate", "!=", "1");
        }

        // Sorting by level then number puts a top-level member first; the code treats that first
        // row as the root, so the query must return at least one row.
        DynamicObjectCollection org = QueryServiceHelper.query(memberKey, "id,number,name,parent",
                new QFilter[]{qFilter}, "level,number");

        // 缓存根节点信息
        Map<String, String> treeRootNode = new HashMap<>(16);
        // Root id, number and name are cached under treeRootNode as a byte-serialized map.
        treeRootNode.put(ID, org.get(0).getString(ID));
        treeRootNode.put("number", org.get(0).getString("number"));
        treeRootNode.put("name", org.get(0).getString("name"));
        this.getPageCache().put("treeRootNode", ObjectSerialUtil.toByteSerialized(treeRootNode));

        String rootID = org.get(0).getString(ID);
        memberTree.setId(rootID);
        memberTree.setText(org.get(0).getString("name"));

        // The root row is removed so that the remaining rows are attached beneath it.
        org.remove(0);
        // The ids returned here form the excluded set in getMemberList: those members are dropped
        // and their children are re-hung under the root.
        Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(
            SysDimensionEnum.Entity.getNumber(), modelID,
            getCacheModelId("businessmodel"), false);
        List<Map<String, String>> memberList = getMemberList(org, noPermMembIds, rootID);
        this.setEntryNode(memberTree, memberList, rootID);
        return memberTree;
    }

    /**
     * Recursively attaches each row whose parentid equals headId, building the row's own subtree
     * before appending it. Every node rescans the whole list, so work grows with the square of the
     * row count. Rows whose parent is never reached never appear.
     */
    public TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        for (Map<String, String> map : rootNodeList) {
            if (map.get("parentid").equals(headId)) {
                TreeNode entry = new TreeNode();

                entry.setParentid(headId);
                entry.setId(map.get(ID));
                entry.setText(map.get("name"));
                String entryHeadId = map.get(ID);
                // This writes into the row map itself, and the same map becomes the node data, so
                // getCheckedNode later reads its number entry.
                map.put("isNew", "1");
                entry.setData(map);
                this.setEntryNode(entry, rootNodeList, entryHeadId);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<TreeNode>(10);
                    root.setChildren(children);
                }
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * Turns query rows into maps of id, number, display text and parentid, leaving out the
     * excluded members. A null set is treated as empty.
     */
    private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId) {
        List<Map<String, String>> memberList = new ArrayList<>(10);
        if (noPermMembId == null) {
            noPermMembId = new HashSet<Long>(10);
        }
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                String id = task.getString(ID);
                // 无权限成员，跳过
                if (noPermMembId.contains(Long.valueOf(id))) {
                    // The member is dropped entirely, and its children are re-hung under the root
                    // by the parent check below.
                    continue;
                }
                Map<String, String> memberMap = new HashMap<String, String>(16);
                memberMap.put(ID, task.get(ID).toString());
                memberMap.put("number", task.getString("number"));
                // The display text is the number, a blank line, then the name, for example
                // "1001\n\nSales". setEntity splits on "\n\n" to recover "1001".
                memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));

                String pid = task.getString("parent");
                // 无权限的父节点，在树中将其置为可显示的根节点
                if (noPermMembId.contains(Long.valueOf(pid))) {
                    // Only the direct parent is checked. If P is excluded and child C has parent
                    // P, C is shown directly under the root. A grandchild of P keeps C as its
                    // parent.
                    pid = rootId;
                }
                memberMap.put("parentid", pid);
                memberList.add(memberMap);
            }
        }
        return memberList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches on the control key. Keys not listed here fall through to nothing.
        Control c = ((Control) evt.getSource());
        final String key = c.getKey();
        switch (key){
            // 单笔向右移动已选切换
            case  "btngo" :
                this.singleMoveRight();
                break;
            // 所有向右移动已选操作
            case  "btnallgo" :
                this.allMoveRight();
                break;
            // 展开全部节点
            case  "allexpand" :
                this.spreadAll();
                break;
            // 折叠全部节点
            case  "allshrink" :
                this.collapseAll();
                break;
            // 单笔向左移动已选切换
            case  "btnback" :
                this.singleMoveLeft();
                break;
            // 所有向左移动已选操作
            case  "btnallback" :
                this.allMoveLeft();
                break;
            // 搜索框前一个按钮
            case  "searchbefore1" :
                // In the search parameter, SearchBtnStatus LEFT is paired with the before buttons
                // and RIGHT with the next buttons.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT, LEFT_TREE_CACHE, L_LIST, L_FOCUS, L_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            // 搜索框后一个按钮
            case  "searchnext1" :
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT, LEFT_TREE_CACHE, L_LIST, L_FOCUS, L_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            // 搜索框前一个按钮
            case  "searchbefore" :
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_RIGHT, RIGHT_TREE_CACHE, R_LIST, R_FOCUS, R_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            // 搜索框后一个按钮
            case  "searchnext" :
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TREE_RIGHT, RIGHT_TREE_CACHE, R_LIST, R_FOCUS, R_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            // 下达
            case ISSUED :
                // The key is passed on, and doSaveData shows its success notice only for "save",
                // so issuing saves without that notice.
                this.issued(key);
                break;
            // 保存
            case "save" :
                this.saveData(key);
                break;
            default :
                break;
        }
    }

    /**
     * 作用于左侧树
     *
     * 展开全部节点
     */
    protected void spreadAll() {
        // Works on a fresh copy from the cache and never writes it back, so the cached left tree
        // keeps its original opened flags.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null){
            return ;
        }
        TreeView treeLeft = (TreeView) this.getView().getControl(TREE_LEFT);
        // 将children非空的点设置可展开
        if (leftRoot.getChildren() != null){
            // Only nodes whose children list is not null are opened; leaves are left alone.
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot);
        }
        // The whole tree is redrawn, because isOpened is set on the node objects rather than
        // through the control.
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftRoot);
    }

    protected void spreadChild(TreeNode leftRoot){
        leftRoot.getChildren().forEach( t -> {
            // 将children非空的点设置可展开
            if (t.getChildren() != null){
                t.setIsOpened(true);
                spreadChild(t);
            }
        });
    }

    /**
     * 作用于左侧树
     *
     * 折叠树的所有子节点
     */
    protected void collapseAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null){
            return ;
        }
        TreeView treeLeft = (TreeView) this.getView().getControl(TREE_LEFT);
        // 将children非空的点设置折叠
        if (leftRoot.getChildren() != null){
            // The root itself is not set closed; only its descendants with children are.
            collapseChild(leftRoot);
        }
        treeLeft.deleteAllNodes();
        // The result is redrawn but not cached, like spreadAll.
        treeLeft.addNode(leftRoot);
    }

    protected void collapseChild(TreeNode leftRoot){
        leftRoot.getChildren().forEach( t -> {
            // 将children非空的点设置折叠
            if (t.getChildren() != null){
                t.setIsOpened(false);
                collapseChild(t);
            }
        });
    }

    private void singleMoveLeft(){
        if (!beforeSetEntityCheck()) return;
        TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
        // The right tree uses checked ids, while singleMoveRight uses the left tree's selected
        // ids.
        List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
        if (checkOrgIds.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择右侧树的一个节点", "TargetSchemeRecordAddPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode rightTreeNode = getCacheRightRoot();
        // Each checked id is deleted from the cached copy. Right-tree nodes are flat copies under
        // the root, so the ids refer to its direct children.
        checkOrgIds.forEach(rightTreeNode::deleteChildNode);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        // The edited tree is cached so that setEntity reads the reduced id-to-text map.
        cacheRightRoot(rightTreeNode);
        // 设置组织字段
        this.setEntity();
    }

    private void allMoveLeft(){
        if (!beforeSetEntityCheck()) return;
        TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
        TreeNode rightTreeNode = getCacheRightRoot();
        // Dropping all children leaves the root only, so setEntity sees an empty map and sets
        // entity to an empty string.
        rightTreeNode.setChildren(null);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        cacheRightRoot(rightTreeNode);
        // 设置组织字段
        this.setEntity();
    }

    // 目标控制、数据类型、版本、审计跟踪为空时，进行提示
    private boolean beforeSetEntityCheck() {
        Object bizctrl = this.getModel().getValue(BIZCTRL);
        Object datatype = this.getModel().getValue(DATATYPE);
        Object version = this.getModel().getValue(VERSION);
        Object audittrail = this.getModel().getValue(AUDITTRAIL);
        // handleEntity reads the id of each of these four fields, so moves are blocked until all
        // of them are set.
        if (bizctrl ==null || datatype == null || version==null || audittrail ==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先填好目标承接设置后再进行操作", "TargetSchemeRecordAddPlugin_11", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    // 设置目标下达记录的entity字段
    private void setEntity() {
        // The map values are node texts in the "number\n\nname" form written by getMemberList.
        Map<String, String> rightTreeNodeIds = getRightTreeNodeIds();
        Set<String> values = new HashSet<>(16);
        for (Map.Entry<String, String> entry : rightTreeNodeIds.entrySet()) {
            String value = entry.getValue();
            // Taking the part before the first blank line turns "1001\n\nSales" into "1001". The
            // Set drops duplicate numbers.
            values.add(value.split("\n\n")[0]);
        }
        // Because values is a HashSet, the order of numbers in the joined entity string follows
        // hash iteration order.
        List<String> entities = handleEntity(values);
        if (!CollectionUtils.isEmpty(entities)){
            this.getModel().setValue("entity",String.join(",", entities));
        }else {
            // Empty input, or a conflict with another record, leaves the field empty.
            this.getModel().setValue("entity","");
        }
        // The right tree is rebuilt from the value just written, so what the move drew is replaced
        // by flat nodes for the numbers that were kept.
        initRightTree();
    }

    /**
     * 加载数据之后
     *
     * @param e 事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Page-cache keys must be filled before the trees are built, because both tree builders
        // read the model ids from the cache.
        super.afterLoadData(e);
        // 缓存方案的相关信息： 业务模型、 模型、 目标方案、 记录id
        this.cacheSchemeInfo();

        // 获取当前单据的目标方案
        DynamicObject targetScheme = (DynamicObject) this.getModel().getValue(TARGET_SCHEME);
        // The business model is reset from the cached string, and the scheme is set again by its
        // own id.
        this.getModel().setValue("businessmodel", getCacheInfo("businessmodel"));
        this.getModel().setValue(TARGET_SCHEME, targetScheme.getLong(ID));

        // Scheme, number and business model stay read-only on loaded records as well as on new
        // ones.
        this.getView().setEnable(false, TARGET_SCHEME, "number", "businessmodel");

        // 初始化左侧树形
        initLeftTree();
        // 初始化右侧树形
        initRightTree();

        // 状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view mode every editable field and move button is locked, and the save, issue and
        // refresh buttons are hidden.
        if (status.getValue() == OperationStatus.VIEW.getValue()) {
            // 设置界面组件可用性
            this.setEnable();
            this.getView().setVisible(false, "save", "issued", REFRESH);
        }
        // Clears the modified flag so that the values set programmatically above do not mark the
        // form as edited.
        getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the refresh toolbar item is handled here.
        String itemKey = evt.getItemKey();
        if (REFRESH.equals(itemKey)) {
            this.refresh();
        }
    }

    private void saveData(String key) {
        // checkInfo returns true to mean cancel. In that case saveSuccess is cleared, so issued
        // sees an empty flag and stops.
        boolean isCancel = checkInfo();
        if (!isCancel) {
            this.doSaveData(key);
        } else {
            // 用于判断下达的时候保存是否成功
            this.getPageCache().put("saveSuccess", "");
        }

    }

    private void doSaveData(String key) {
        // The record is inserted when no pkId is cached and updated otherwise. doSaveData stores
        // pkId after the first save, so later saves update the same row.
        String pkId = this.getPageCache().get("pkId");
        Long userId = UserUtils.getUserId();
        // The empty object is built only to get the entity type for new DynamicObject instances
        // and for save.
        DynamicObjectType dataEntityType = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemerecord").getDataEntityType();
        DynamicObject dynamicObject;
        if (StringUtils.isEmpty(pkId)) {
            // Id, creator, create date, number, scheme, model and status are set only on insert;
            // an update keeps the stored values.
            dynamicObject = new DynamicObject(dataEntityType);
            // 全局ID
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set(ID, id);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createdate", new Date());
            // 编号
            dynamicObject.set("number", this.getModel().getValue("number"));
            // 目标方案
            dynamicObject.set(TARGET_SCHEME, this.getModel().getValue(TARGET_SCHEME));
            // 模型
            dynamicObject.set(MODEL, this.getModel().getValue(MODEL));
            // 状态
            dynamicObject.set("status", this.getModel().getValue("status"));
        } else {
            // Loads the stored row so that only the editable fields below are overwritten.
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(pkId)), "bgm_targetschemerecord");
        }
        // 描述
        dynamicObject.set("desc", this.getModel().getValue("desc"));
        // 目标控制
        dynamicObject.set(BIZCTRL, this.getModel().getValue(BIZCTRL));
        // 数据类型
        dynamicObject.set(DATATYPE, this.getModel().getValue(DATATYPE));
        // 版本
        dynamicObject.set(VERSION, this.getModel().getValue(VERSION));
        // 审计跟踪
        dynamicObject.set(AUDITTRAIL, this.getModel().getValue(AUDITTRAIL));
        // 实体组织
        dynamicObject.set("entity", this.getModel().getValue("entity"));
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifydate", new Date());
        // The rest of the method runs only if save returns without throwing, so saveSuccess is
        // "true" only after a completed save.
        BusinessDataServiceHelper.save(dataEntityType, new Object[]{dynamicObject});
        this.getPageCache().put("saveSuccess", "true");
        // The pkId is cached so that issued can reload the row and later saves take the update
        // path.
        this.getPageCache().put("pkId", String.valueOf(dynamicObject.getLong(ID)));
        if ("save".equals(key)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TargetSchemeRecordAddPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        getModel().setDataChanged(false);
        // refresh locks the page if the stored status is issued, or rebuilds the right tree if it
        // is the save status.
        this.refresh();
        // The pkId read before saving decides the log text, so a first save is logged as new and
        // later saves as modifications.
        if (StringUtils.isEmpty(pkId)) {
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    ResManager.loadKDString("新增保存", "TargetSchemeRecordAddPlugin_16", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，保存成功", "TargetSchemeRecordAddPlugin_18", "epm-eb-formplugin", new Object[]{this.getModel().getValue("number")}));
        } else {
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    ResManager.loadKDString("修改保存", "TargetSchemeRecordAddPlugin_17", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，保存成功", "TargetSchemeRecordAddPlugin_18", "epm-eb-formplugin", new Object[]{this.getModel().getValue("number")}));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The platform Save operation gets the same organisation check and is cancelled when no
        // organisation is chosen. saveSuccess is cleared here and set to "true" by
        // afterDoOperation on success.
        if (args.getSource() instanceof Save) {
            boolean isCancel = checkInfo();
            args.setCancel(isCancel);
            // 用于判断下达的时候保存是否成功
            this.getPageCache().put("saveSuccess", "");
        }
    }

    private boolean checkInfo() {
        boolean isCancel = false;
        // 判断组织不能为空
        Map<String, String> rightTreeNodeIds = getRightTreeNodeIds();
        // Emptiness is judged from the cached right-tree id map, not from the entity field. After
        // allMoveLeft the map is empty because the root is skipped, so the save is cancelled.
        if (CollectionUtils.isEmpty(rightTreeNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织后再进行操作。", "TargetSchemeRecordAddPlugin_1", "epm-eb-formplugin", new Object[0]));
            isCancel = true;
        } 
        return isCancel;
    }

    private List<String> handleEntity(Set<String> strings) {
        // Two phases. First, the chosen numbers are reduced so that a parent and its child are not
        // both kept. Then null is returned if any kept number overlaps, through parent or child
        // lists, with another record's entities under the same model, scheme and four settings.
        List<String> entities = new ArrayList<>(10);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Members are resolved in the bound Entity view when there is one, the same way as in
        // getRightRoot.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getCacheModelId("businessmodel"), false);
        Long viewId = viewIds.get("Entity");

        for (String string : strings) {
            Member member;
            if (viewId != null){
                member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, string);
            } else {
                member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), string);
            }
            // Parent and child numbers are gathered with the false flag here and with the true
            // flag in the conflict check below.
            List<Member> parents = cacheHelper.getParents(member, false);
            List<String> collect = parents.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            List<Member> children = cacheHelper.getChildren(member, false);
            List<String> collect1 = children.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // Example, provided A is in A1's parent list and A1 is in A's child list. If A comes
            // first, the list becomes [A]; then A1 finds A among its parents, A is removed and the
            // list becomes [A1]. If A1 comes first, A later finds A1 among its children and is not
            // added. Either way the result is [A1].
            if (!CollectionUtils.isEmpty(entities)) {
                if (!Collections.disjoint(entities, collect)) {
                    // 若该成员的父成员已在下达实体中，则从实体中剔除这些父成员，改为加入该成员
                    List<String> retainAll = retainAll(entities, collect);
                    entities.removeAll(retainAll);
                    entities.add(string);
                } else {
                    // 父成员不在下达实体中时，若其子成员也不在，则将其自身作为下达实体
                    if (Collections.disjoint(entities, collect1)) {
                        // A member with a child already kept is skipped, so the lower member wins.
                        entities.add(string);
                    }
                }
            } else {
                // The first member is always kept.
                entities.add(string);
            }
        }
        // 校验下达组织与相同承接设置下其他下达记录的组织不能存在上下级重合，防止数据重复
        DynamicObject targetScheme = (DynamicObject) this.getModel().getValue(TARGET_SCHEME);
        // These casts assume the four settings and the scheme are set. beforeSetEntityCheck guards
        // the four settings before any move.
        DynamicObject bizctrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
        DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE);
        DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
        DynamicObject audittrail = (DynamicObject) this.getModel().getValue(AUDITTRAIL);
        QFilter schemeFilter = new QFilter(TARGET_SCHEME, "=", targetScheme.getLong(ID));
        QFilter bizctrlFilter = new QFilter(BIZCTRL, "=", bizctrl.getLong(ID));
        QFilter datatypeFilter = new QFilter(DATATYPE, "=", datatype.getLong(ID));
        QFilter versionFilter = new QFilter(VERSION, "=", version.getLong(ID));
        QFilter audittrailFilter = new QFilter(AUDITTRAIL, "=", audittrail.getLong(ID));
        // The model id comes from the page cache, like every other lookup in this class.
        QFilter model = new QFilter("model", "=", getModelId());
        String id = getCacheInfo("pkId");
        model.and(schemeFilter).and(bizctrlFilter).and(datatypeFilter).and(versionFilter).and(audittrailFilter);
        // When editing, this record's own stored row is excluded so that it does not conflict with
        // itself.
        if (!StringUtils.isEmpty(id)) {
            QFilter idQFilter = new QFilter(ID, "!=", Long.valueOf(id));
            model.and(idQFilter);
        }
        // Each matching record stores its organisations as comma-joined numbers, the same format
        // that setEntity writes.
        DynamicObjectCollection query = QueryServiceHelper.query("bgm_targetschemerecord", "id,entity", new QFilter[]{model});
        if (!CollectionUtils.isEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                String entity = dynamicObject.getString("entity");
                if (!StringUtils.isEmpty(entity)) {
                    String[] split = entity.split(",");
                    for (String s : split) {
                        Member member;
                        if (viewId != null){
                            member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, s);
                        } else {
                            member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), s);
                        }
                        List<Member> parents = cacheHelper.getParents(member, true);
                        List<Member> children = cacheHelper.getChildren(member, true);
                        List<String> parent = parents.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        List<String> child = children.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        // Any other record's member whose parent or child numbers intersect the
                        // new list causes a notice and a null result, and setEntity then clears
                        // the field.
                        if (!Collections.disjoint(parent, entities) || !Collections.disjoint(child, entities)) {
                            this.getView().showTipNotification(ResManager.loadKDString("目标下达方案所选的下达组织已存在下达记录，不允许重新下达，请检查。", "TargetSchemeRecordAddPlugin_2", "epm-eb-formplugin", new Object[0]));
                            return null;
                        }
                    }
                }
            }
        }
        return entities;
    }

    private List<String> retainAll(List<String> collection, List<String> retain) {
        // Keeps the elements of collection that also appear in retain, in collection's order and
        // with its duplicates. The initial capacity is the smaller of the two sizes.
        List<String> list = new ArrayList<>(Math.min(collection.size(), retain.size()));
        for (String obj : collection) {
            if (retain.contains(obj)) {
                list.add(obj);
            }
        }
        return list;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a successful platform save, the first success pk is cached as pkId, the same key
        // doSaveData writes, and the page is refreshed.
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "save")) {
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getPageCache().put("pkId", String.valueOf(successPkIds.get(0)));
                // 用于判断下达的时候保存是否成功
                this.getPageCache().put("saveSuccess", "true");
                this.refresh();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Routes by field name. The target scheme is registered for F7 in registerListener but has
        // no branch here.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key){
            case BIZCTRL:
                this.switchBizctrl(beforeF7SelectEvent);
            break;
            case DATATYPE:
                this.switchDataType(beforeF7SelectEvent);
            break;
            case VERSION:
                this.switchVersion(beforeF7SelectEvent);
            break;
            case AUDITTRAIL:
                this.switchAudittaril(beforeF7SelectEvent);
            break;
            default:
                // do nothing
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps the data type, version and audit trail control keys to dimension numbers. Any other
        // key, including bizctrl, gives null.
        if (DATATYPE.equals(controlKey))
            return "DataType";
        if (VERSION.equals(controlKey))
            return "Version";
        if (AUDITTRAIL.equals(controlKey))
            return "AuditTrail";
        return null;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the confirm form's return is handled: "1", "2" and "3" each select a notice. Any
        // other value shows nothing.
        String actionId = e.getActionId();
        if (TARGET_SCHEME_ISSUED_CONFIRM.equals(actionId)) {
            String returnData = (String) e.getReturnData();
            if ("1".equalsIgnoreCase(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已自动启用分解方案执行", "TargetSchemeRecordAddPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else if ("2".equalsIgnoreCase(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已暂存分解方案，可按需启用执行", "TargetSchemeRecordAddPlugin_9", "epm-eb-formplugin", new Object[0]));
            }else if ("3".equalsIgnoreCase(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分解方案已自动分解完成", "TargetSchemeRecordAddPlugin_10", "epm-eb-formplugin", new Object[0]));
            }
            // The page is refreshed whatever the return value, so an issued status locks it.
            this.refresh();
            // The issue is logged only when the confirm form returned a non-empty value, so
            // closing without a value leaves no log entry.
            if(StringUtils.isNotEmpty(returnData)) {
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("编号%1，下达成功", "TargetSchemeRecordAddPlugin_20", "epm-eb-formplugin", new Object[]{this.getModel().getValue("number")}));
            }
        }
    }
    
    
    /**
     * 下达操作
     * 1. 保存记录，保存失败则不下达
     * 2. 已下达时提示
     * 3. 未下达时：
     *    1) 无目标数据则提示
     *    2) 维度承接映射未匹配则弹出提示信息界面
     *    3) 否则弹出下达确认界面
     */
    private void issued(String key) {
        // 保存记录
        this.saveData(key);
        // saveData leaves saveSuccess as "true" after a completed save and as "" when checkInfo
        // cancels, so either an empty flag or a missing pkId stops issuing here.
        String pkId = this.getPageCache().get("pkId");
        String saveSuccess = this.getPageCache().get("saveSuccess");
        if (StringUtils.isEmpty(pkId) || StringUtils.isEmpty(saveSuccess)) {
            return;
        }
        // 判断状态是否为已下达状态
        long id = Long.parseLong(this.getPageCache().get("pkId"));
        // The row is reloaded so that the decision uses the stored status rather than the form's
        // value.
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bgm_targetschemerecord");
        String status = targetSchemeRecord.getString("status");
        String number = targetSchemeRecord.getString("number");
        // 若是已下达，则提示
        if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)) {
            String message = ResManager.loadKDString("目标方案已下达", "TargetSchemeRecordAddPlugin_7", "epm-eb-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    ResManager.loadKDString("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，下达失败，%2", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin", new Object[]{number, message}));
        } else {
            TargetSchemeService instance = TargetSchemeService.getInstance();
            // An empty list of source cells means the chosen organisations have no target data,
            // which is handled in the last branch.
            List<IKDCell> srcOlap = instance.getSrcOlap(id);
            if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(srcOlap)) {
                // 1. 校验目标下达的承接设置与目标方案的相匹配
                DynamicObject targetScheme = (DynamicObject) this.getModel().getValue(TARGET_SCHEME);

                // 业务模型
                DynamicObject bizModel = targetScheme.getDynamicObject("bizmodel");
                // The scheme's business model, the form's business model (source) and the selected
                // target control (target) are passed together to the mapping check.
                long bizModelId = bizModel.getLong("id");
                DynamicObject srcBizCtrl = (DynamicObject) this.getModel().getValue("businessmodel");
                long srcBizCtrlId = srcBizCtrl.getLong(ID);
                DynamicObject tarBizCtrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
                long tarBizCtrlId = tarBizCtrl.getLong(ID);
                Long modelId = getModelId();
                // A non-empty result lists the unmatched dimension mappings; an empty result
                // allows issuing.
                List<TargetSchemeDimMapper> checkDimMappers = instance.checkDimMapper(srcOlap, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);

                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(checkDimMappers)) {
                    String message = ResManager.loadKDString("维度承接映射未匹配", "TargetSchemeRecordAddPlugin_22", "epm-eb-formplugin", new Object[0]);
                    // The message form opens, and the failure is logged straight away, since this
                    // path ends without issuing.
                    this.openTargetSchemeIssueMessage(id, checkDimMappers, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);
                    OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                            ResManager.loadKDString("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("编号%1，下达失败，%2", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin", new Object[]{number, message}));
                } else {
                    // 2. 弹出下达确认界面
                    this.openTargetSchemeIssuedConfirm(id, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);
                }
            } else {
                // No target data: the user sees a notice and the failure is logged under the
                // record number.
                String message = ResManager.loadKDString("目标下达选择的组织，没有目标数据，请检查", "TargetSchemeRecordAddPlugin_6", "epm-eb-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("编号%1，下达失败，%2", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin", new Object[]{number, message}));
            }
        }
    }

    // 弹出目标方案下达提示信息界面
    private void openTargetSchemeIssueMessage(long id, List<TargetSchemeDimMapper> checkDimMappers, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        Map<String, Object> params = new HashMap<>(16);
        // The unmatched mappings travel to the message form as a fastjson string; the ids go in as
        // plain longs.
        params.put("dimMappers", JSON.toJSONString(checkDimMappers));
        params.put("modelId", modelId);
        params.put("bizModelId", bizModelId);
        params.put("srcBizCtrlId", srcBizCtrlId);
        params.put("tarBizCtrlId", tarBizCtrlId);
        params.put("recordId", id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetschemmessage");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("目标方案下达提示信息", "TargetSchemeRecordAddPlugin_13", "epm-eb-formplugin", new Object[0]));
        // Opens in a new main tab, and the callback carries TARGET_SCHEME_MESSAGE as its action
        // id.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_MESSAGE);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    // 弹出下达操作确认界面
    private void openTargetSchemeIssuedConfirm(long id, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        Map<String, Object> params = new HashMap<>(16);
        // Same ids as the message form but without mappings; the confirm form's return code is
        // read in closedCallBack.
        params.put("modelId", modelId);
        params.put("bizModelId", bizModelId);
        params.put("srcBizCtrlId", srcBizCtrlId);
        params.put("tarBizCtrlId", tarBizCtrlId);
        params.put("recordId", id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetissuedconfirm");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("下达操作确认", "TargetSchemeRecordAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_ISSUED_CONFIRM);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void refresh() {
        // Without a cached pkId nothing happens, so an unsaved page is left unchanged.
        String pkId = this.getCacheInfo("pkId");
        if (!StringUtils.isEmpty(pkId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(pkId)), "bgm_targetschemerecord");
            // 判断是状态是否是已下达
            if (StringUtils.equals(TargetSchemeRecordStatusEnum.ISSUED.getValue(), dynamicObject.getString("status"))) {
                //设置界面组件可用
                this.setEnable();
                // Issued records are locked and lose their save, issue and refresh buttons. Saved
                // records get their right tree rebuilt. Any other status changes nothing.
                this.getView().setVisible(false, "save", "issued", REFRESH);
            }else if(StringUtils.equals(TargetSchemeRecordStatusEnum.SAVE.getValue(),dynamicObject.getString("status"))){
                // 暂存状态，重新初始化已分配树形
                this.initRightTree();
            }
        }
    }

    private void setEnable() {
        // Locks the header fields, the four settings and the four move buttons. Search and expand
        // or collapse stay usable.
        this.getView().setEnable(false, "number", "desc", TARGET_SCHEME, "businessmodel", BIZCTRL, DATATYPE, VERSION, AUDITTRAIL, "btngo", "btnallgo", "btnback", "btnallback");
    }

    private void switchAudittaril(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The audit trail and version lists are scoped by the selected target-control id, while the
        // data type list uses the business model.
        DynamicObject bizctrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
        // With no target control chosen, the id passed on is 0.
        long businessModel = bizctrl == null ? 0L : bizctrl.getLong(ID);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ParameterF7Builder builder = new ParameterF7Builder("left");

        // Only leaf members can be picked.
        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        showParameter.getListFilterParameter().getQFilters().add(isLeaf);

        // The id and a left-tree F7 parameter are handed to the inherited switchLeftTreeF7.
        switchLeftTreeF7(beforeF7SelectEvent, businessModel, (LeftTreeF7Parameter) builder.build());
    }

    private void switchVersion(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject bizctrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
        // Like the audit trail list, the version list is scoped by the chosen target control's id.
        long businessModel = bizctrl == null ? 0L : bizctrl.getLong(ID);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        // Besides the leaf filter, the member numbered "ACTUAL" is excluded from the version list.
        QFilter qFilter = new QFilter("number", "!=", "ACTUAL");

        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(isLeaf);
        qFilters.add(qFilter);

        ParameterF7Builder builder = new ParameterF7Builder("left");

        switchLeftTreeF7(beforeF7SelectEvent, businessModel, (LeftTreeF7Parameter) builder.build());
    }

    private void switchDataType(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Unlike version and audit trail, the data type list is scoped by the cached source
        // business model.
        long businessModel = getCacheModelId("businessmodel");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        showParameter.getListFilterParameter().getQFilters().add(isLeaf);
        ParameterF7Builder builder = new ParameterF7Builder("left");
        switchLeftTreeF7(beforeF7SelectEvent, businessModel, (LeftTreeF7Parameter) builder.build());
    }

    private void switchBizctrl(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Target controls are limited to the same model and exclude the record's own business
        // model, so the target always differs from the source.
        QFilter qf = new QFilter(MODEL, "=", this.getModelId());

        DynamicObject businessModel = (DynamicObject) this.getModel().getValue("businessmodel");
        QFilter qFilter = new QFilter(ID, "!=", businessModel.getLong(ID));

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(qf);
        qFilters.add(qFilter);
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model id is cached, for example before cacheSchemeInfo has run.
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }
    
    private Long getCacheModelId(String key) {
        // Parses a cached id string with IDUtils.toLong; this is used for the businessmodel, model
        // and targetscheme keys.
        String s = this.getPageCache().get(key);
        return IDUtils.toLong(s);
    }

    /**
     * 缓存信息：businessmodel, model, targetschemeid, pkId
     */
    private void cacheSchemeInfo() {
        // The caller must pass businessmodel and model as strings and targetschemeid and pkId as
        // Long, matching these casts.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String businessmodel = (String) customParams.get("businessmodel");
        String model = (String) customParams.get(MODEL);
        Long targetschemeid = (Long) customParams.get("targetschemeid");
        Long pkId = (Long) customParams.get("pkId");
        this.getPageCache().put(MODEL, model);
        this.getPageCache().put("businessmodel", businessmodel);
        this.getPageCache().put(TARGET_SCHEME, String.valueOf(targetschemeid));
        // pkId is cached only when given, so a new record has none until its first save, and
        // doSaveData then inserts it.
        if (pkId != null) {
            this.getPageCache().put("pkId", String.valueOf(pkId));
        }
    }
    
    private void fillSchemeInfo() {
        // 获取目标方案信息
        Long id = Long.valueOf(this.getCacheInfo(TARGET_SCHEME));
        // If the scheme is not found, nothing is filled and no number is generated.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,datatype,version,audittrail", new QFilter[]{new QFilter(ID, "=", id)});
        // 添加到model
        if (dynamicObject != null) {
            // Copies the cached ids into the form, then takes the scheme's data type, version and
            // audit trail as the defaults for the four settings.
            this.getModel().setValue("businessmodel", Long.valueOf(this.getCacheInfo("businessmodel")));
            this.getModel().setValue(MODEL, this.getCacheInfo(MODEL));
            this.getModel().setValue(TARGET_SCHEME, this.getCacheModelId(TARGET_SCHEME));
            // The scheme number is kept in the page cache under schemeNumber.
            this.getPageCache().put("schemeNumber", dynamicObject.getString("number"));
            this.getModel().setValue(DATATYPE, Long.valueOf(dynamicObject.getLong(DATATYPE)));
            this.getModel().setValue(VERSION, Long.valueOf(dynamicObject.getLong(VERSION)));
            this.getModel().setValue(AUDITTRAIL, Long.valueOf(dynamicObject.getLong(AUDITTRAIL)));
            setRecordNumber();
            // Pushes the values set above to the client in one update.
            this.getView().updateView();
        }
    }
    
    private String getCacheInfo(String key) {
        return this.getPageCache().get(key);
    }

    private void setRecordNumber() {
        // Builds a transient record with the scheme set, so the code rule can draw on the scheme
        // when it generates the number.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemerecord");
        DynamicObject targetScheme = (DynamicObject) this.getModel().getValue(TARGET_SCHEME);
        object.set(TARGET_SCHEME, targetScheme);
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // The number comes from the code-rule service for the record entity; the page shows it
        // read-only.
        String number = service.getNumber("bgm_targetschemerecord", object, null);
        this.getModel().setValue("number", number);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    /**
     * 作用于左侧树
     * 单笔已选向右移动操作
     */
    private void singleMoveRight() {
        // Selected left nodes are copied flat under the right root, the cache is updated, and
        // setEntity then reduces the set and redraws.
        if (!beforeSetEntityCheck()) return;
        TreeView leftTree = (TreeView) this.getView().getControl(TREE_LEFT);
        TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();
        // This is a fresh copy from the cache, so the root entry added next never reaches the
        // cached map.
        Map<String, String> rightTreeNodeIds = getRightTreeNodeIds();
        // Adding the left root's id means selecting the root is ignored rather than copied.
        rightTreeNodeIds.put(leftTreeRoot.getId(), "");
        List<String> selectIds = leftTree.getTreeState().getSelectedNodeId();
        selectIds.forEach(selectId -> {
            // Ids already on the right are skipped, so pressing twice adds no duplicates.
            if (!rightTreeNodeIds.containsKey(selectId)) {
                // The lookup searches at most 20 levels deep.
                TreeNode node = leftTreeRoot.getTreeNode(selectId, MAX_LEVEL);
                // Only id and text are copied, with no children and no data map.
                rightTreeRoot.addChild(copyTreeNode(node));
            }
        });
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        cacheRightRoot(rightTreeRoot);
        // 设置组织字段
        this.setEntity();
    }

    /**
     * 作用于左侧树
     * 所有向右移动操作
     */
    private void allMoveRight() {
        if (!beforeSetEntityCheck()) return;
        // Replaces the right children with a full copy of the left hierarchy under the right root.
        // setEntity then reduces it and redraws it flat.
        TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();
        rightTreeRoot.setChildren(null);
        // The left root itself is not copied, only its descendants.
        copyWholeTree(leftTreeRoot, rightTreeRoot);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        cacheRightRoot(rightTreeRoot);
        // 设置组织字段
        this.setEntity();
    }



    protected TreeNode getCacheLeftRoot() {
       // Returns null when nothing is cached; spreadAll and collapseAll then do nothing.
       if (StringUtils.isNotEmpty(this.getPageCache().get(LEFT_TREE_CACHE))) {
           return SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_TREE_CACHE), TreeNode.class);
       }
       else return null;
    }

    protected TreeNode getCacheRightRoot() {
        // Assumes the right tree is cached, which initRightTree does in both load paths.
        return SerializationUtils.fromJsonString(this.getPageCache().get(RIGHT_TREE_CACHE), TreeNode.class);
    }

    private Map<String, String> getRightTreeNodeIds() {
        // If the map is missing, an empty one is created and cached. Each call deserializes a new
        // map, so changes made by callers are not written back.
        Object nodeIdsStr = this.getPageCache().get("rightTreeNodeIds");
        Map<String, String> nodeMap;
        if (nodeIdsStr == null) {
            nodeMap = new HashMap<>(16);
            this.getPageCache().put("rightTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeMap));
        } else {
            String s = (String) nodeIdsStr;
            nodeMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(s);
        }
        return nodeMap;
    }

    private TreeNode copyTreeNode(TreeNode node){
        // Copies only id and text; data, parentid and children are left unset.
        TreeNode newNode = new TreeNode();
        newNode.setId(node.getId());
        newNode.setText(node.getText());
        return newNode;
    }

    public void copyWholeTree(TreeNode fromTree, TreeNode toTree){
        // Depth-first: each copy gets its subtree before it is attached, so the copy has the same
        // shape as the source below its root.
        List<TreeNode> children = fromTree.getChildren();
        if (children != null) {
            children.forEach(child -> {
                TreeNode copyChild = copyTreeNode(child);
                copyWholeTree(child, copyChild);
                toTree.addChild(copyChild);
            });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing any of the four settings clears the entity field and rebuilds the right tree
        // with its root only. The conflict check in handleEntity depends on these settings, so
        // organisations must be chosen again.
        String name = e.getProperty().getName();
        if (BIZCTRL.equals(name) || DATATYPE.equals(name) || VERSION.equals(name) || AUDITTRAIL.equals(name)) {
            this.getModel().setValue("entity", "");
            this.initRightTree();
        }
    }
}
