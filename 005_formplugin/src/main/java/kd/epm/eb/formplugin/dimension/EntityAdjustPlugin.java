/*
 * Drives a form that moves organization members of one model and dimension under new parents,
 * optionally within a chosen dimension view. Two member trees are built from the same parameters:
 * checked nodes on the left tree are the members to move, and the focused node on the right tree
 * is the destination. A move click runs checkCanMove and then moveNode, which updates both tree
 * controls and both page-cached tree copies. It also records pending moves in the page cache as
 * JSON mapping memberId to "oldParent@newParent". Submit, after a confirmation, passes the
 * memberId to newParent map to MoveBatchMoveAction, then releases the dimension mutex and closes;
 * switching views first discards the pending moves and cached trees.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.MoveBatchMoveAction;
import kd.epm.eb.formplugin.dimension.utils.CheckDecomposeUtils;
import kd.epm.eb.formplugin.dimension.utils.CheckOffsetUtils;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 组织批量调整
 */
public class EntityAdjustPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Receives move and submit errors at error level, plus the info-level timing lines written on
     * every tree cache read or write.
     */
    private final static Log log = LogFactory.getLog(EntityAdjustPlugin.class);

    /**
     * Control keys of the two tree views; they also form the suffix of the two page-cache keys
     * below.
     */
    private final static String LEFT_TREE = "lefttree";
    private final static String RIGHT_TREE = "righttree";

    private final static String BTN_MOVE = "btnmove";
    private final static String BTN_SUBMIT = "btnsubmit";
    private final static String BTN_CANCEL = "btncancel";

    /**
     * Callback ids for the three confirmations; confirmCallBack routes on these after a Yes
     * answer.
     */
    private final static String CALLBACK_SUBMIT = "callBack_submit";
    private final static String CALLBACK_CANCEL = "callBack_cancel";
    private final static String CALLBACK_SWITCH_F7 = "callBack_switchF7";

    /**
     * Page-cache keys holding the serialized left and right trees, formed as the shared prefix
     * plus "_" plus the tree key; getTreeCache reads them, and each move overwrites them.
     */
    private final static String LEAF_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA" + "_" + LEFT_TREE;
    private final static String RIGHT_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA" + "_" + RIGHT_TREE;

    /**
     * Page-cache key of the pending move record, a JSON object such as {"101":"11@22"}, meaning
     * member 101 moves from parent 11 to parent 22.
     */
    private final static String ENTITY_MOVE_NODE_IDS = "entityMoveNodeIds";

    @Override
    public void initialize() {
        super.initialize();
        getPageCache().put("model", IDUtils.toString(PluginUtils.getCustomParams(getView(), "model")));
        // The F7 listener is added only when the form has a "view" control, so that beforeF7Select
        // can intercept the view picker.
        BasedataEdit _f7View = getView().getControl("view");
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);//--设置视图主数据过滤条件
        }

        // Sends the three button clicks to click(), which switches on the control key.
        addClickListeners(BTN_MOVE, BTN_SUBMIT, BTN_CANCEL);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 初始化新的数据，初始化界面
     *
     * @param e a <tt>CreateNewDataEventArgs</tt> that contains the event data
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // initView may fill the view field first, but the trees built here are given no view id.
        initView();
        initTree(null);
    }

    /**
     * The caches are cleared before building so that no pending moves or tree copies from an
     * earlier view survive into the new trees.
     */
    private void initTree(Long viewId) {
        clearCache();
        initLeftTree(viewId);
        initRightTree(viewId);
    }

    private void clearCache() {
        putMoveNodeIds(null);//--清除缓存数据

        putLeftTreeCache(null);//清除缓存tree数据
        putRightTreeCache(null);//清除缓存tree数据
    }

    private void initView() {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        //--构造视图过滤条件
        QFBuilder builder = new QFBuilder();
        // Looks for views of this model and dimension whose source is '1'.
        builder.add("model", QCP.equals, modelId);
        builder.add("dimension", QCP.equals, dimensionId);
        builder.add("source", QCP.equals, '1');

        // At most one primary key is fetched and no order is given, so when several views match,
        // the query decides which one is returned; when none match, the field stays empty.
        List<Object> viewIds = QueryServiceHelper.queryPrimaryKeys("queryViewIds",
                "eb_dimensionview",
                builder.toArrays(), null, 1);
        if (!viewIds.isEmpty()) {
            getModel().setValue("view", viewIds.get(0));
        }
    }

    /**
     * Left tree, the move source: function type 1, the root cannot be selected, and offset entries
     * are excluded.
     */
    private void initLeftTree(Long viewId) {
        MemberF7Parameter f7Param = getF7Param(viewId);

        f7Param.setFunctionType(1);
        f7Param.setCanSelectRoot(false);//--不能选择根节点
        f7Param.addCustomCommFilter(new QFilter("isoffsetentry", QCP.equals, '0'));

        MemberTreeBuilder.get(f7Param)
                .setTreeKey(LEFT_TREE)
                .buildTree(getControl(LEFT_TREE), getPageCache());
    }

    /**
     * Right tree, the destination: the same base parameters without the function type or root
     * restriction, so the root itself can be focused as the destination.
     */
    private void initRightTree(Long viewId) {
        MemberF7Parameter f7Param = getF7Param(viewId);
        //--过滤抵消实体
        f7Param.addCustomCommFilter(new QFilter("isoffsetentry", QCP.equals, '0'));

        MemberTreeBuilder.get(f7Param)
                .setTreeKey(RIGHT_TREE)
                .buildTree(getControl(RIGHT_TREE), getPageCache());
    }

    /**
     * Each call returns a new parameter object, so the filters added by the left and right
     * builders never mix. The view id is set only when IDUtils.isNotNull accepts it. Permission
     * checks are off, the tree is not cut, and leaves are shown.
     */
    protected MemberF7Parameter getF7Param(Long viewId) {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        String dimensionNumber = PluginUtils.getCustomParams(getView(), "dimensionNumber");
        String dimensionName = PluginUtils.getCustomParams(getView(), "dimensionName");

        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimensionId);
        f7Param.setDimensionNumber(dimensionNumber);
        f7Param.setDimensionName(dimensionName);

        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }

        f7Param.setEntityNumber(SysDimensionEnum.Entity.getMemberTreemodel());
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);//--不剪枝
        f7Param.setShowLeaf(true);
        return f7Param;
    }

    /**
     * 由插件触发,跳转界面之前被触发此事件
     * @see kd.bos.form.field.events.BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the "view" field gets special handling; other F7 fields open unchanged.
        String fieldName = evt.getProperty().getName();

        if ("view".equals(fieldName)) {
            beforeF7Select_view(evt);
        }
    }

    /**
     * 选择视图之前的操作
     * @param evt
     */
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        // Pending moves raise a confirmation instead of the view list; the records are cleared,
        // and the view list opened again, only if the user answers yes.
        Map<String, String> moveNodeIds = getMoveNodeIds();
        if (moveNodeIds != null && !moveNodeIds.isEmpty()) {
            String title = ResManager.loadKDString("当前视图有成员移动记录，是否放弃当前的移动记录并且切换视图？", "EntityAdjustPlugin_12",
                    "epm-eb-formplugin");
            getView().showConfirm(title, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACK_SWITCH_F7, this));
            evt.setCancel(true);
            return;
        }

        // When there are no pending moves, the view list is limited to this model and dimension
        // and to views whose parent is 0, appended to any filters the control already has.
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
        // getQFilters may return null, so a new list is started in that case.
        if (filters == null) {
            filters = new ArrayList<>();
        }

        filters.add(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("dimension", QCP.equals, dimensionId));
        filters.add(new QFilter("parent", QCP.equals, Long.valueOf("0")));

        ListFilterParameter filterParameter = new ListFilterParameter(filters, null);
        showParameter.setListFilterParameter(filterParameter);
    }

    /**
     * 属性值改变事件
     *
     * @param evt a <tt>PropertyChangedArgs</tt> that contains the event data
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        String propertyName = evt.getProperty().getName();
        if ("view".equals(propertyName)) {
            propertyChanged_view(evt);
        }
    }

    /**
     * 视图改变事件
     *
     * @param evt
     */
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        // A change event without a change set is ignored; only the first change entry is used.
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = evt.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Clearing the field is not allowed. The old view is put back directly on the data entity
        // and the field is refreshed; the trees, their caches and the pending moves are kept.
        if (newValue == null && changeData.getOldValue() != null) {
            getModel().getDataEntity().set("view", changeData.getOldValue());
            getView().updateView("view");
            return;
        }
        // Pending moves and cached trees belong to the old view, so they are discarded before
        // the trees are rebuilt.
        clearCache();   //-- 清理缓存并重建树

        // After the clear, trees are rebuilt only when the new value is a DynamicObject; any other
        // value leaves the caches empty and the trees as they were.
        if (newValue instanceof DynamicObject) {
            initTree(((DynamicObject) newValue).getLong("id"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Keys other than the three buttons fall through the switch and do nothing.
        final Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case BTN_MOVE: {
                click_move();
                break;
            }
            case BTN_SUBMIT: {
                click_submit();
                break;
            }
            case BTN_CANCEL: {
                click_cancel();
                break;
            }
        }
    }

    /**
     * 移动组织
     */
    protected void click_move() {
        // Any exception from the checks or the move is logged and shown as an error notification
        // built from the exception message; nothing is rethrown.
        try {
            TreeInfo info = checkCanMove();
            if (info.canMove) {
                moveNode(info);
            }
        } catch (Exception ex) {
            log.error("move-error", ex);
            String message = ResManager.loadResFormat("组织批量调整错误（%1）", "MoveBatchMoveAction_0", "epm-eb-formplugin",
                    ex.getMessage());
            getView().showErrorNotification(message);
        }
    }

    /**
     * 点击 提交
     */
    protected void click_submit() {
        // With no pending moves, submit stops at a tip shown for 2000 ms and no confirmation
        // appears.
        Map<String, String> moveNodeIds = getMoveNodeIds();
        if (moveNodeIds == null || moveNodeIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有需要移动的组织，请检查。", "EntityAdjustPlugin_11",
                    "epm-eb-formplugin"), 2000);
            return;
        }
        String title = ResManager.loadKDString("提交后当前组织视图会按调整后的组织树进行更新，该调整不可撤销，是否进行调整操作？",
                "EntityAdjustPlugin_5", "epm-eb-formplugin");
        String description = ResManager.loadKDString("请检查审视组织调整对以下方面的影响：\\r\\n"
                + "1、与调整组织相关的编制视图或统计分析视图；\\r\\n"
                + "2、与调整组织相关的业务规则、勾稽关系；\\r\\n"
                + "3、与调整组织相关的预算控制维度成员映射；\\r\\n"
                + "4、与调整组织相关的维度成员关系。", "EntityAdjustPlugin_10", "epm-eb-formplugin");

        // The description lists the areas to review; only a Yes answer reaches callBack_submit.
        getView().showConfirm(title,
                description,
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK_SUBMIT, this));
    }

    /**
     * 组织维度成员批量调整取消
     */
    protected void click_cancel() {
        // An empty map means no pending moves, so the form closes at once without refreshing the
        // parent; otherwise the user must confirm leaving.
        Map<Long, Long> memberParentMap = getMemberParentMap();
        if (memberParentMap.isEmpty()) {
            closeAndReleaseMutex(false);
        } else {
            String title = ResManager.loadKDString("还有未提交的移动操作，是否继续退出？",
                    "EntityAdjustPlugin_13", "epm-eb-formplugin");
            getView().showConfirm(title,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK_CANCEL, this));
        }
    }

    /**
     * 关闭并且释放互斥锁
     */
    protected void closeAndReleaseMutex(boolean refreshParent) {
        // The mutex released is the "modify" lock on "epm_dimension" for this dimension id. The
        // finally block closes the view even when the release throws, and when refreshParent is
        // true it first returns "refreshMemberCloseBack" to the parent.
        try {
            String dimensionId = IDUtils.toString(PluginUtils.getCustomParams(getView(), "dimensionId"));
            MutexHelper.release("epm_dimension", "modify", dimensionId);
        } finally {
            if (refreshParent) {
                getView().returnDataToParent("refreshMemberCloseBack");
            }
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Any answer other than Yes ends here; for the view switch this means the picker stays
        // cancelled and the move record is kept.
        if (MessageBoxResult.Yes != event.getResult()) {
            return;
        }

        switch (event.getCallBackId()) {
            case CALLBACK_SUBMIT: {
                callBack_submit();
                break;
            }
            case CALLBACK_CANCEL: {
                callBack_cancel();
                break;
            }
            case CALLBACK_SWITCH_F7: {
                // On yes the move record is dropped, the trees of the current view are rebuilt (a
                // picker closed without a new view leaves them usable) and the view list opens again.
                // The trees are rebuilt for a new view when the view change event arrives.
                DynamicObject view = (DynamicObject) getModel().getValue("view");
                initTree(view != null ? view.getLong("id") : null);//--存在移动记录，但是，切换视图
                ((BasedataEdit) getControl("view")).click();
            }
        }
    }

    /**
     * 回调--取消
     */
    protected void callBack_cancel() {
        closeAndReleaseMutex(false);
    }

    /**
     * 回调--提交调整
     */
    protected void callBack_submit() {
        // The view id passed to the action is 0 when no view is selected.
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));

        DynamicObject view = (DynamicObject) getModel().getValue("view");

        try {
            //1-- 获取(member,newParent)组织节点的父节点
            Map<Long, Long> memberParentMap = getMemberParentMap();
            // When the record has emptied between confirmation and callback, the method returns
            // without running the action and without closing.
            if (memberParentMap.isEmpty()) {//--没有变动
                return;
            }
            //2-- 添加组织节点的父节点更新任务
            DimManagerInfo dimInfo = new DimManagerInfo();
            dimInfo.setModel(modelId);
            dimInfo.setDimension(dimensionId);
            dimInfo.setView(view != null ? view.getLong("id") : 0L);

            // The action gets the view, this plugin, the model, the page cache and the model,
            // dimension and view ids, plus the member to new-parent map.
            MoveBatchMoveAction batchMove = new MoveBatchMoveAction(getView(), this, getModel(), getPageCache(), dimInfo);
            batchMove.setMemberParentMap(memberParentMap);

            LogStats stats = new LogStats("member-log:");///统计耗时
            stats.addInfo("begin-batchMove-entity.");
            batchMove.setStats(stats);
            // doAction runs only when beforeAction marks the action as passed. The finally block
            // runs afterAction, closes with a parent refresh and releases the mutex, then logs
            // timings, whether or not the action ran or threw. An exception still reaches the
            // outer catch afterwards.
            try {
                batchMove.beforeAction();
                if (batchMove.isBeforeAction()) {
                    batchMove.doAction();
                }
            } finally {
                batchMove.afterAction();
                closeAndReleaseMutex(true);//--返回数据到父界面，本操作只有在操作阶段存在数据改变，因此，需要刷新。并且，退出后，去除互斥锁。
                log.info(stats.toString()); //--耗时
            }
        } catch (Exception ex) {
            log.error("move-submit-error:", ex);
            String message = ResManager.loadResFormat("组织批量调整错误（%1）", "MoveBatchMoveAction_0", "epm-eb-formplugin",
                    ex.getMessage());
            getView().showErrorNotification(message);
        }
    }

    /**
     * 获取组织Id和父组织Id的映射关系
     *
     * @return
     */
    protected Map<Long, Long> getMemberParentMap() {
        // Turns the cached record into member id to new parent id in record order, and drops the
        // old parent. For example {"101":"11@22"} becomes {101:22}. With no record, an immutable
        // empty map is returned.
        Map<String, String> moveNodeIds = getMoveNodeIds();
        if (moveNodeIds == null || moveNodeIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Long> memberParentMap = Maps.newLinkedHashMapWithExpectedSize(moveNodeIds.size());
        String[] parents;
        for (Map.Entry<String, String> entry : moveNodeIds.entrySet()) {
            //--key memberId,value:oldParent@newParent
            parents = entry.getValue().split("@");
            memberParentMap.put(IDUtils.toLong(entry.getKey()), IDUtils.toLong(parents[1]));
        }
        return memberParentMap;
    }

    //region ---移动组织

    /**
     * tree移动信息
     */
    public static class TreeInfo {
        //--待移动节点id
        public List<String> srcNodeIds = null;
        //--srcNodeIds下的所有子节点
        public Set<String> srcAllNodeIds = null;
        //--左树
        public TreeNode leftTree = null;

        //--目标节点id
        public String destNodeId = null;
        //--右树
        public TreeNode rightTree = null;

        //--是否可以移动
        public boolean canMove = false;
    }

    /**
     * 检查是否可以移动
     *
     * @return TreeInfo <tt>TreeInfo</tt>
     */
    protected TreeInfo checkCanMove() {
        // Checks run in a fixed order, and the first failure shows its message and returns with
        // canMove false: a source selected, no root member selected, a destination focused, the
        // offset and decompose rules, the two leaf rules, the destination not inside a moved
        // subtree and not already a source parent, and inner-org conflicts on the base view.
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        DynamicObject view = (DynamicObject) getModel().getValue("view");// --视图,当前可能没有选择到任何视图

        // With no view selected, or a view that View.checkHasSysView accepts, the root member
        // numbered "Entity" is read from the member tree entity. Otherwise it is read from the
        // view members of that view, with memberid aliased to id so that both paths give an "id"
        // column.
        boolean hasBaseView = view == null || View.checkHasSysView(view);
        // 0 stands for "no view" in the checks below.
        Long viewId = view != null ? view.getLong("id") : 0L;

        QFBuilder builder = new QFBuilder();
        builder.add("model", QCP.equals, modelId);
        builder.add("dimension", QCP.equals, dimensionId);
        builder.add("number", QCP.equals, "Entity");

        String entityNumber;
        DynamicObject root;
        if (hasBaseView) {
            entityNumber = SysDimensionEnum.Entity.getMemberTreemodel();
            root = QueryServiceHelper.queryOne(entityNumber, "id", builder.toArray());
        } else {
            entityNumber = "eb_viewmember";// --获取视图成员
            builder.add("view", QCP.equals, viewId);
            root = QueryServiceHelper.queryOne(entityNumber, "memberid as id", builder.toArray());
        }

        // getTreeInfo and filterTreeInfo are overridable hooks; filterTreeInfo runs once after the
        // sources are set and again after the destination is set.
        TreeInfo treeInfo = getTreeInfo();
        treeInfo.leftTree = getLeftTreeCache();
        treeInfo.srcAllNodeIds = Sets.newLinkedHashSet();

        //--左树需要移动的节点
        treeInfo.srcNodeIds = getLeftCheckedNodeIds(treeInfo.leftTree);
        filterTreeInfo(treeInfo);

        String message;
        Set<String> srcParentIds = Sets.newLinkedHashSet();
        if (CollectionUtils.isEmpty(treeInfo.srcNodeIds)) {
            message = ResManager.loadKDString("请选择左树上需要移动的组织成员。", "EntityAdjustPlugin_0",
                    "epm-eb-formplugin");
            getView().showTipNotification(message, 2000);
            return treeInfo;
        }

        //--判断srcNodeIds，所有节点
        for (String srcNodeId : treeInfo.srcNodeIds) {
            // The root is detected by comparing each source node id with the queried root id as
            // strings.
            TreeNode node = treeInfo.leftTree.getTreeNode(srcNodeId);
            if (StringUtils.equals(node.getId(), root.getString("id"))) {
                message = ResManager.loadKDString("根成员不可移动。", "EntityAdjustPlugin_6", "epm-eb-formplugin");
                getView().showTipNotification(message, 2000);
                return treeInfo;
            }

            // Parents are collected for the "already under this parent" check. The ids under each
            // source gathered into srcAllNodeIds are used to reject a destination inside a moved
            // subtree.
            srcParentIds.add(node.getParentid());//--记录待移动成员的上级节点
            TreeNodeUtils.getChildrenNodeIds(node, treeInfo.srcAllNodeIds);
        }

        //--获取右树目标节点
        treeInfo.rightTree = getRightTreeCache();
        // The destination is the right tree's focused node, not a checked node.
        treeInfo.destNodeId = getRightSelectedNodeId();
        filterTreeInfo(treeInfo);

        TreeNode desNode = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
        if (StringUtils.isEmpty(treeInfo.destNodeId) || desNode == null) {//--得到目标节点
            message = ResManager.loadKDString("请选择右树上目标组织成员。", "EntityAdjustPlugin_1", "epm-eb-formplugin");
            getView().showTipNotification(message, 2000);
            return treeInfo;
        }
        MemberCheckUtils utils = MemberCheckUtils.get();
        try {
            //--是否可以移动：判断抵消组织
            Set<Long> _srcNodeIds = new HashSet<>(IDUtils.toLongs(treeInfo.srcNodeIds));
            boolean isOffset = CheckOffsetUtils.get().checkParent(modelId, dimensionId, _srcNodeIds);
            if (isOffset) {
                message = ResManager.loadKDString("移动成员的父成员下只有当前组织且父成员是合并节点，不允许移动。",
                        "EntityAdjustPlugin_15", "epm-eb-formplugin");
                getView().showTipNotification(message, 2000);
                return treeInfo;
            }

            //--分解移动节点或者父成员不能移动
            isOffset = CheckDecomposeUtils.get().checkParent(modelId, dimensionId, viewId, _srcNodeIds);
            if (isOffset) {
                message = ResManager.loadKDString("移动成员是分解成员或者移动成员的父成员下只有当前组织且父成员是分解节点，不允许移动。",
                        "EntityAdjustPlugin_16", "epm-eb-formplugin");
                getView().showTipNotification(message, 2000);
                return treeInfo;
            }

            //--目标成员能否调整为非明细成员
            if (!utils.checkIsLeaf(modelId, dimensionId, viewId, CollectionUtils.asSet(IDUtils.toLong(treeInfo.destNodeId)))) {
                message = ResManager.loadKDString("目标成员已经有数据或者控制记录、控制映射、调整记录、申报数据，不能调整成非明细成员。", "EntityAdjustPlugin_2", "epm-eb-formplugin");
                getView().showTipNotification(message, 2000);
                return treeInfo;
            }

            //-- 在其它视图是明细成员，拦截。
            if (utils.checkIsAllLeaf(modelId, dimensionId, viewId, CollectionUtils.asSet(IDUtils.toLong(treeInfo.destNodeId)))) {
                message = ResManager.loadKDString("目标成员在其它视图也是明细成员，不能调整成非明细成员。", "EntityAdjustPlugin_14", "epm-eb-formplugin");
                getView().showTipNotification(message, 2000);
                return treeInfo;
            }
        } catch (Exception ex) {
            getView().showTipNotification(ex.getMessage());
            return treeInfo;
        }
        // Example: moving member 11 onto its own child 22 is rejected because 22 is among the ids
        // gathered under 11.
        if (treeInfo.srcAllNodeIds.contains(treeInfo.destNodeId)) {//--自己或自己的子成员
            message = ResManager.loadKDString("需要移动的成员不能移动到自己或者自己的下级成员下面。", "EntityAdjustPlugin_3",
                    "epm-eb-formplugin");
            getView().showTipNotification(message, 2000);
            return treeInfo;
        }
        // Example: member 101 with parent 11 cannot be moved onto 11, because it would land where
        // it already is.
        if (srcParentIds.contains(treeInfo.destNodeId)) {//--当前成员的父成员
            message = ResManager.loadKDString("移动的成员不能移动到当前成员的父成员的下级。", "EntityAdjustPlugin_4",
                    "epm-eb-formplugin");
            getView().showTipNotification(message, 2000);
            return treeInfo;
        }

        // The inner-org conflict check runs only on the base view (or when no view is selected).
        if (hasBaseView) {
            //2--目标成员所有上级节点和目标非明细移动的节点，不能有内部来往组织设置！
            //--内部来往
            builder.clear();
            builder.add("model", QCP.equals, modelId);
            builder.add("dimension", QCP.equals, dimensionId);
            builder.add("isinnerorg", QCP.equals, '1');//--内部来往主体
            // First finds the members flagged isinnerorg = '1' among the moved subtrees. Only if
            // there are any are the destination and its ancestors in the right tree checked for
            // the same flag.
            builder.add("id", QCP.in, IDUtils.toLongs(treeInfo.srcAllNodeIds));

            List<Map<String, Object>> children;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryInnerOrg", entityNumber,
                    "id,number,name",
                    builder.toArrays(), null)) {
                children = CommonServiceHelper.transDataSet(ds);
            }

            if (!children.isEmpty()) {
                Set<String> parentIds = TreeNodeUtils.getParentIds(treeInfo.destNodeId, treeInfo.rightTree);
                parentIds.add(treeInfo.destNodeId);

                // --过滤当前总组织，总组织是可以设置内部来往的。
                parentIds.remove(root.getString("id"));
                builder.clear();
                builder.add("model", QCP.equals, modelId);
                builder.add("dimension", QCP.equals, dimensionId);
                builder.add("isinnerorg", QCP.equals, '1');//--内部来往主体
                builder.add("id", QCP.in, IDUtils.toLongs(parentIds));

                List<Map<String, Object>> parents;
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryInnerOrg", entityNumber,
                        "id,number,name",
                        builder.toArrays(), null)) {
                    parents = CommonServiceHelper.transDataSet(ds);
                }

                if (!parents.isEmpty()) {
                    String title = ResManager.loadKDString("内部往来组织设置存在冲突，不允许上下级组织同时有往来组织属性。",
                            "EntityAdjustPlugin_7", "epm-eb-formplugin");

                    // Both sides are shown as sets of "number-name" strings, so duplicates
                    // collapse, and each side is joined with commas on its own line.
                    StringBuilder body = new StringBuilder();
                    Set<String> childStr = new HashSet<>(children.size());
                    for (Map<String, Object> entry : children) {
                        childStr.add((String) entry.get("number") + '-' + entry.get("name"));
                    }
                    Set<String> parentStr = new HashSet<>(parents.size());
                    for (Map<String, Object> entry : parents) {
                        parentStr.add((String) entry.get("number") + '-' + entry.get("name"));
                    }
                    body.append(ResManager.loadResFormat("下级组织(%1)", "EntityAdjustPlugin_8",
                            "epm-eb-formplugin", StringUtils.join(childStr, ',')));
                    body.append("\r\n");
                    body.append(ResManager.loadResFormat("上级组织(%1)", "EntityAdjustPlugin_9",
                            "epm-eb-formplugin", StringUtils.join(parentStr, ',')));

                    getView().showMessage(title, body.toString(), MessageTypes.Default);
                    return treeInfo;
                }
            }
        }

        // Reached only when every check above has passed.
        treeInfo.canMove = true;
        return treeInfo;
    }

    /**
     * Subclasses can return a subtype to carry extra data between the check and the move.
     */
    protected TreeInfo getTreeInfo() {
        return new TreeInfo();
    }

    /**
     * Empty hook that lets subclasses adjust the sources or destination after each of the two
     * selection steps.
     */
    protected void filterTreeInfo(TreeInfo treeInfo) {
        //do nothing
    }

    /**
     * 移动节点
     *
     * @param treeInfo {@link TreeInfo} <tt>TreeInfo</tt>
     */
    protected void moveNode(TreeInfo treeInfo) {
        //--移动后需要调整的维度成员id
        Map<String, String> oldParentMap = Maps.newLinkedHashMap();

        // Each source is removed from both tree controls and both cached trees, reparented to the
        // destination, then added back to all four, so the two views and their caches stay in
        // step.
        TreeView leftTree = getControl(LEFT_TREE);
        TreeView rightTree = getControl(RIGHT_TREE);

        for (String srcNodeId : treeInfo.srcNodeIds) {
            TreeNode srcNode = treeInfo.leftTree.getTreeNode(srcNodeId);
            oldParentMap.put(srcNode.getId(), srcNode.getParentid());

            //1--从左右树删除节点
            leftTree.deleteNode(srcNodeId);
            rightTree.deleteNode(srcNodeId);

            treeInfo.leftTree.deleteChildNode(srcNodeId);
            treeInfo.rightTree.deleteChildNode(srcNodeId);
            //--srcNode原父节点
            TreeNode srcParent = treeInfo.leftTree.getTreeNode(srcNode.getParentid());
            // Looks up the source's old parent in the right cached tree, so that an emptied parent
            // can be cleaned in that tree as well.
            TreeNode destParent = treeInfo.rightTree.getTreeNode(srcNode.getParentid());

            // --剪切时会把父节点的children设置为空，若父节点的children不设置为null，则会新增一个空节点
            if (srcParent != null && srcParent.getChildren().isEmpty()) {
                srcParent.setChildren(null);
                // --需要更新一下
                leftTree.updateNode(srcParent);
            }

            if (destParent != null && destParent.getChildren().isEmpty()) {
                destParent.setChildren(null);
                // --需要更新一下
                rightTree.updateNode(destParent);
            }

            // The same node object is added to both controls and both cached trees, with its
            // parent id already changed to the destination.
            srcNode.setParentid(treeInfo.destNodeId);

            //--添加到目标树
            leftTree.addNode(srcNode);
            rightTree.addNode(srcNode);

            //--更新缓存lefttree，此处应该是可以成功的。
            TreeNode destNode = treeInfo.leftTree.getTreeNode(treeInfo.destNodeId);
            // The destination may be missing from a cached tree; in that case the cache update is
            // skipped for that tree only.
            if (destNode != null) {
                destNode.addChild(srcNode);
            }

            //--右树，此处可能不成功的。
            destNode = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
            if (destNode != null) {
                destNode.addChild(srcNode);
            }
        }

        // Merges this move into the record. A new member gets "old@dest". A member moved back to
        // its recorded old parent is removed. Otherwise the first old parent is kept and the new
        // parent replaced. Example: "11@22", then a move to 11 removes the entry, while a move to
        // 33 gives "11@33".
        Map<String, String> moveNodeIds = getMoveNodeIds();
        String _parent;
        for (String _srcNodeId : treeInfo.srcNodeIds) {
            //--key memberId,value:oldParent@newParent
            _parent = moveNodeIds.get(_srcNodeId);
            if (_parent == null) {
                moveNodeIds.put(_srcNodeId, oldParentMap.get(_srcNodeId) + '@' + treeInfo.destNodeId);
                continue;
            }
            //--移回原父节点，则移除之前的记录
            if (StringUtils.equals(_parent,
                    treeInfo.destNodeId + '@' + oldParentMap.get(_srcNodeId))) {
                moveNodeIds.remove(_srcNodeId);
                continue;
            }

            //--更新map值
            String[] _parents = _parent.split("@");
            moveNodeIds.put(_srcNodeId, _parents[0] + '@' + treeInfo.destNodeId);
        }
        //--更新缓存到form；因为gettreeview，拿着path上的缓存树，因此，还要缓存
        putMoveNodeIds(moveNodeIds);
        putLeftTreeCache(treeInfo.leftTree);
        putRightTreeCache(treeInfo.rightTree);
    }

    /**
     * 获取左树勾选节点
     * @param treeRoot
     * @return List<String> <tt>List<String></tt>
     */
    protected List<String> getLeftCheckedNodeIds(TreeNode treeRoot) {
        // With no left tree control, the checked list is null, and the filter turns that into an
        // empty list.
        TreeView leftTree = getControl(LEFT_TREE);
        List<String> selectedNodes = null;
        if (leftTree != null) {
            selectedNodes = leftTree.getTreeState().getCheckedNodeIds();
        }
        return filterSelectedNodeIds(selectedNodes, treeRoot);
    }

    /**
     * 去包含子节点
     *
     * @param selectedNodes
     * @param treeNode
     * @return List<String> <tt>List<String></tt>
     */
    protected List<String> filterSelectedNodeIds(List<String> selectedNodes, TreeNode treeNode) {
        // An empty or null selection gives an immutable empty list.
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> parentIds = Lists.newArrayListWithExpectedSize(32);
        Set<String> selectedNodeIds = Sets.newLinkedHashSetWithExpectedSize(selectedNodes.size());
        // The first checked id is always kept. Each later id is checked with
        // CollectionUtils.include against its ancestor ids in the given tree and kept only when
        // that returns false. Kept ids stay in checked order without duplicates.
        for (String nodeId : selectedNodes) {
            if (selectedNodeIds.isEmpty()) {
                //--初始化
                selectedNodeIds.add(nodeId);
                continue;
            }
            // The ancestor list is reused across iterations, so it must be cleared before each
            // lookup.
            parentIds.clear();
            TreeNodeUtils.getParentIds(nodeId, treeNode, parentIds);
            //--父包含节点；此场景，禁止
            if (!CollectionUtils.include(selectedNodeIds, parentIds)) {
                selectedNodeIds.add(nodeId);
            }
        }
        return new ArrayList<>(selectedNodeIds);
    }

    /**
     * 获取缓存的左树
     *
     * @return TreeNode <tt>TreeNode</tt>
     */
    protected TreeNode getLeftTreeCache() {
        // Returns the left tree as last written to the page cache, by the tree builder or by
        // moveNode.
        return getTreeCache(LEAF_CACHE_KEY);
    }

    /**
     * 获取缓存的右树
     *
     * @return TreeNode <tt>TreeNode</tt>
     */
    protected TreeNode getRightTreeCache() {
        return getTreeCache(RIGHT_CACHE_KEY);
    }

    @SuppressWarnings("All")
    private TreeNode getTreeCache(@NotNull String cacheKey) {
        // Every cache read logs its timing at info level, even when the read throws.
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cache-tree.");
        try {
            return F7TreeUtils.getCacheTreeNodeData(getPageCache(), cacheKey, stats);
        } finally {
            stats.addInfo("end-load-cache-tree.");
            log.info(stats.toString());
        }
    }

    /**
     * Null removes the cache entry, which is how clearCache empties it; otherwise the tree is
     * serialized under the left key.
     */
    protected void putLeftTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            getPageCache().remove(LEAF_CACHE_KEY);
            return;
        }
        putTreeCache(LEAF_CACHE_KEY, treeNode);
    }

    /**
     * Same as the left tree, but for the right cache key.
     */
    protected void putRightTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            getPageCache().remove(RIGHT_CACHE_KEY);
            return;
        }
        putTreeCache(RIGHT_CACHE_KEY, treeNode);
    }

    /**
     * Serialization is done by F7TreeUtils, with begin and end markers logged in a finally block.
     */
    private void putTreeCache(@NotNull String cacheKey, @NotNull TreeNode treeNode) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-put-cache-tree.");
        try {
            F7TreeUtils.cacheTreeNodeData(getPageCache(), cacheKey, treeNode, stats);
        } finally {
            stats.addInfo("end-put-cache-tree.");
            log.info(stats.toString());
        }
    }

    /**
     * Returns the focused node of the right tree, or null when the control is missing; the local
     * variable holds the right tree control.
     */
    protected String getRightSelectedNodeId() {
        TreeView leftTree = getControl(RIGHT_TREE);
        if (leftTree != null) {
            return leftTree.getTreeState().getFocusNodeId();
        }
        return null;
    }

    /**
     * 缓存需要更新的id和父id映射关系
     *
     * @param moveNodeIds
     */
    protected void putMoveNodeIds(Map<String, String> moveNodeIds) {
        // Null deletes the record, which clearCache does; any map, even an empty one, is stored as
        // JSON.
        if (moveNodeIds == null) {
            getPageCache().remove(ENTITY_MOVE_NODE_IDS);
        } else {
            //--key memberId,value:oldParent@newParent
            getPageCache().put(ENTITY_MOVE_NODE_IDS, JSON.toJSONString(moveNodeIds));
        }
    }

    /**
     * 获取需要更新的id和父id映射关系
     *
     * @return Map<String, String> <tt>Map<String, String></tt>
     */
    protected Map<String, String> getMoveNodeIds() {
        //--key memberId,value:oldParent@newParent
        String _cacheStr = getPageCache().get(ENTITY_MOVE_NODE_IDS);
        if (StringUtils.isNotEmpty(_cacheStr)) {
            return JSON.parseObject(_cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

}
