/*
 * Drives the data lock entity page. initEntity loads a case, builds its period columns and
 * organization tree, and seeds lock edges from the saved details. It then works out each
 * organization's locked periods and caches both the context and the serialized root node in the
 * page cache. Lock state is derived from two graphs, one over organizations built from the tree's
 * parent-child edges and one over periods. The context's add and remove edges are laid onto these
 * graphs and resolved into a matrix indexed [entity][period], where 1 means locked.
 * updateEntityStatus re-applies that matrix to the nodes and grid rows after a change, and
 * saveDataLockCaseDetail turns it back into edges stored as case details. lastRootNode keeps the
 * root read in this request, so every later read and cacheRootDataLockRowNode work on the same
 * instance.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.GraphUtils;
import kd.epm.eb.common.utils.base.helper.GraphHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockCaseService;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockConstant;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockPageCache;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.LazyTreeHandler;

/**
 * Base of the data lock entity page: builds the organization tree of the case (lazy tree grid,
 * one column per period of the case), computes the lock state of every cell from the stored
 * case details plus the pending lock/unlock clicks, and saves the result as case details.
 */
public abstract class AbstractDataLockEntityPlugin extends AbstractBasePlugin implements DataLockConstant, DataLockPageCache {

    /**
     * Loaded by id in initEntity; its model, business model and entity view references and its
     * member scopes fill the context.
     */
    private static final String CASE_ENTITY = "bgmd_datalockcase";

    /**
     * Each detail row holds one entity and period pair of the case; they are read as strings and
     * become the initial add edges.
     */
    private static final String CASE_DETAIL_ENTITY = "bgmd_datalockcasedetail";

    /**
     * 期间占位列：period1..period{n}，按方案的期间依次使用.
     */
    protected static final String PERIOD_COLUMN_PREFIX = "period";

    /**
     * Number of placeholder columns, so getPeriodPlaceholderColumnStringList yields period1
     * through period24.
     */
    protected static final int PERIOD_COLUMN_SIZE = 24;

    /**
     * Parent number used only when the tree gives no edges (a single organization), so the entity
     * graph still has one edge; edges starting from it are removed before saving, so it never
     * reaches the case details.
     */
    private static final String VIRTUAL_ROOT = "#root";

    /**
     * The root read (or built) in this request: the lazy tree and the cell updates work on it,
     * and it is the one cached again.
     */
    private transient DataLockRowNode lastRootNode;

    /**
     * Only subclasses that also implement TreeNodeQueryListener get tree node queries from the
     * entry grid; for the others nothing extra is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (this instanceof TreeNodeQueryListener) {
            TreeEntryGrid treeEntryGrid = this.getControl(entryentity);
            treeEntryGrid.addTreeNodeQueryListener((TreeNodeQueryListener) this);
        }
    }

    /**
     * Builds the names in column order; with a size of 24 the list is period1, period2, ...,
     * period24.
     */
    protected List<String> getPeriodPlaceholderColumnStringList() {
        List<String> columns = new ArrayList<>(PERIOD_COLUMN_SIZE);
        for (int i = 1; i <= PERIOD_COLUMN_SIZE; i++) {
            columns.add(PERIOD_COLUMN_PREFIX + i);
        }
        return columns;
    }

    /**
     * 页面上的方案范围与数据库中保存的一致.
     */
    public boolean sameParamBetweenPageAndDb(DynamicObject dataLockCaseDynamicObject) {
        // Single references are compared by id; Objects.equals treats two nulls as equal, so an
        // empty page field matches an empty case field.
        if (!Objects.equals(getIdByKey(MODEL), getRefId(dataLockCaseDynamicObject, MODEL))
                || !Objects.equals(getIdByKey(BIZMODEL), getRefId(dataLockCaseDynamicObject, BIZMODEL))
                || !Objects.equals(getIdByKey(ENTITYVIEW), getRefId(dataLockCaseDynamicObject, ENTITYVIEW))) {
            return false;
        }
        // The four multi-valued scopes are checked through DataLockEntityUtils against the stored
        // case, and the first changed scope ends the check with false.
        for (String key : new String[]{PERIOD, VERSION, DATATYPE, AUDITTRAIL}) {
            if (DataLockEntityUtils.memberScopeChangedBoolean(new ArrayList<>(getIdSetByKey(key)), key, dataLockCaseDynamicObject)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 页面上的方案范围与查询时（上下文中）的一致.
     */
    public boolean sameParamBetweenPageAndContext(DataLockEntityContext dataLockEntityContext) {
        // Context sets that were never set count as empty, so an empty page selection matches
        // them; the page side is never null because getIdSetByKey always returns a set.
        return Objects.equals(getIdByKey(MODEL), dataLockEntityContext.getModelIdLong())
                && Objects.equals(getIdByKey(BIZMODEL), dataLockEntityContext.getBusinessModelIdLong())
                && Objects.equals(getIdByKey(ENTITYVIEW), dataLockEntityContext.getEntityViewIdLong())
                && Objects.equals(getIdSetByKey(PERIOD), nullToEmpty(dataLockEntityContext.getPeriodIdLongSet()))
                && Objects.equals(getIdSetByKey(VERSION), nullToEmpty(dataLockEntityContext.getVersionIdLongSet()))
                && Objects.equals(getIdSetByKey(DATATYPE), nullToEmpty(dataLockEntityContext.getDatatypeIdLongSet()))
                && Objects.equals(getIdSetByKey(AUDITTRAIL), nullToEmpty(dataLockEntityContext.getAudittrailIdLongSet()));
    }

    /**
     * 查询方案：生成期间列和组织树，按保存的明细显示锁定状态.
     */
    public void initEntity(Long dataLockCaseIdLong) {
        // A case that was deleted after the page opened gives null, and the page shows a tip
        // instead of building the tree.
        DynamicObject dataLockCase = BusinessDataServiceHelper.loadSingle(dataLockCaseIdLong, CASE_ENTITY);
        if (dataLockCase == null) {
            getView().showTipNotification(ResManager.loadKDString("锁定方案可能已经被删除，请重新进入页面。",
                    "DataLockService_28", "epm-eb-common", new Object[]{}));
            return;
        }
        DataLockEntityContext context = new DataLockEntityContext();
        context.setModelIdLong(getRefId(dataLockCase, MODEL))
                .setBusinessModelIdLong(getRefId(dataLockCase, BIZMODEL))
                .setEntityViewIdLong(getRefId(dataLockCase, ENTITYVIEW))
                .setDataLockCaseIdLong(dataLockCaseIdLong)
                .setPeriodIdLongSet(DataLockEntityUtils.getPeriodScopeIdLongSet(dataLockCase))
                .setVersionIdLongSet(DataLockEntityUtils.getVersionScopeIdLongSet(dataLockCase))
                .setDatatypeIdLongSet(DataLockEntityUtils.getDatatypeScopeIdLongSet(dataLockCase))
                .setAudittrailIdLongSet(DataLockEntityUtils.getAudittrailScopeIdLongSet(dataLockCase));

        EntryGrid entryGrid = this.getControl(entryentity);
        // Fills the context's period columns and its period-number-to-column map; without period
        // columns nothing else is built or cached.
        DataLockEntityUtils.buildEntryEntityColumn(getView(), entryGrid, context, dataLockCase, getPeriodPlaceholderColumnStringList());
        if (context.getPeriodColumnPojoList() == null) {
            return;
        }

        // 已保存的锁定（组织 -> 期间）作为初始的加锁边
        DynamicObjectCollection details = QueryServiceHelper.query(CASE_DETAIL_ENTITY, "entity,period",
                new QFilter("case", "=", dataLockCaseIdLong).toArray());
        // Each saved detail becomes one add edge from the detail's entity value to its period
        // value.
        List<EdgePojo> lockEdges = new LinkedList<>();
        for (DynamicObject detail : details) {
            lockEdges.add(new EdgePojo().setFromString(detail.getString("entity")).setToString(detail.getString("period")));
        }
        // Remove edges and the changed flag are cleared, so a freshly loaded case counts as having
        // no unsaved change in couldExitWithoutConfirmBoolean.
        context.setAddEdgePojoList(lockEdges).setRemoveEdgePojoList(null).setDataChangedBoolean(null);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(context.getModelIdLong());
        String entityDim = SysDimensionEnum.Entity.getNumber();
        // The root member of the entity view is looked up by the entity dimension number; if it is
        // missing, the tree is built with a null root and the cached root is removed.
        Member rootMember = modelCache.getMember(entityDim, context.getEntityViewIdLong(), entityDim);
        DataLockRowNode rootNode = null;
        if (rootMember != null) {
            // Nodes are keyed by member number, so the root node is taken by the root member's
            // number.
            Map<String, DataLockRowNode> nodeMap = DataLockEntityUtils.getDataLockRowNodeMap(rootMember);
            rootNode = nodeMap.get(rootMember.getNumber());
            applyLockPeriods(context, rootNode);
        }

        // The handler gets the period-to-column map, so each row gets one boolean per period
        // column of the case.
        LazyTreeContainer container = new LazyTreeContainer(getModel(), getView(),
                new LazyTreeHandler(context.getPeriodNumberToColumnMap()), rootNode);
        container.initTree();
        getView().setVisible(true, new String[]{flexpanelap4, entryentity, toolbarap});
        // The context is cached for later requests; the root is cached serialized, or its old
        // entry is removed so getRootDataLockRowNode cannot return a tree from an earlier case.
        CacheUtils.put(getPageCache(), context);
        lastRootNode = rootNode;
        if (rootNode == null) {
            getPageCache().remove(CACHE_ROOT);
        } else {
            cacheRootDataLockRowNode();
        }
    }

    /**
     * 按上下文中的加锁/解锁边计算每个组织锁定的期间，记到节点上.
     */
    private int[][] applyLockPeriods(DataLockEntityContext context, DataLockRowNode rootNode) {
        // Every node's lockPeriods is cleared and refilled. A node missing from the entity graph
        // keeps an empty set, and a period missing from the period graph is skipped. For example,
        // if result[3][5] is 1 and period column P maps to index 5, P is added to the node at
        // entity index 3. The matrix is returned so updateEntityStatus can reuse it.
        Pair<GraphHelper, GraphHelper> graphs = getGraphs(context, rootNode);
        int[][] result = getResultArray(context, graphs);
        Pair<List<EdgePojo>, List<DataLockRowNode>> edgesAndNodes = DataLockEntityUtils.getEdgeListAndNodeMapPair(rootNode);
        for (DataLockRowNode node : edgesAndNodes.getRight()) {
            node.getLockPeriods().clear();
            Integer entityIndex = graphs.getLeft().getIndexInteger(node.getEntityNumber());
            if (entityIndex == null) {
                continue;
            }
            for (ColumnPojo column : context.getPeriodColumnPojoList()) {
                Integer periodIndex = graphs.getRight().getIndexInteger(column.getNumberString());
                if (periodIndex != null && result[entityIndex][periodIndex] == 1) {
                    node.getLockPeriods().add(column.getNumberString());
                }
            }
        }
        return result;
    }

    private Pair<GraphHelper, GraphHelper> getGraphs(DataLockEntityContext context, DataLockRowNode rootNode) {
        // A copy of the tree's edge list is taken, so adding the virtual edge does not change the
        // list returned by DataLockEntityUtils.
        List<EdgePojo> entityEdges = new ArrayList<>(DataLockEntityUtils.getEdgeListAndNodeMapPair(rootNode).getLeft());
        if (entityEdges.isEmpty()) {
            // 只有一个组织时用虚拟的上级节点构图
            entityEdges.add(new EdgePojo().setFromString(VIRTUAL_ROOT).setToString(rootNode.getEntityNumber()));
        }
        GraphHelper entityGraph = GraphHelper.init(entityEdges);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(context.getModelIdLong());
        // The period graph is built from the model cache over the case's period columns only, so
        // its indexes cover only those periods.
        GraphHelper periodGraph = DataLockEntityUtils.getPeriodGraphHelper(modelCache, context.getPeriodColumnPojoList());
        return Pair.of(entityGraph, periodGraph);
    }

    private int[][] getResultArray(DataLockEntityContext context, Pair<GraphHelper, GraphHelper> graphs) {
        // The add and remove edges are laid onto both graphs as a value array, and GraphUtils
        // resolves it into the final matrix; the same path feeds both display and saving, so they
        // always agree.
        int[][] valueArray = DataLockEntityUtils.getValueGraphArray(graphs.getLeft(), graphs.getRight(),
                context.getAddEdgePojoList(), context.getRemoveEdgePojoList());
        return GraphUtils.getResultGraphArray(graphs.getLeft(), graphs.getRight(), valueArray);
    }

    /**
     * 保存锁定结果：按当前状态算出最少的（组织，期间）边作为方案明细.
     */
    public void saveDataLockCaseDetail(DataLockEntityContext dataLockEntityContext) {
        // Without a current or cached tree there is nothing to save, and no notification is shown.
        DataLockRowNode rootNode = getRootDataLockRowNode();
        if (rootNode == null) {
            return;
        }
        Pair<GraphHelper, GraphHelper> graphs = getGraphs(dataLockEntityContext, rootNode);
        int[][] result = getResultArray(dataLockEntityContext, graphs);
        Set<String> periodNumbers = dataLockEntityContext.getPeriodColumnPojoList().stream()
                .map(ColumnPojo::getNumberString).collect(Collectors.toSet());
        // The result matrix is turned back into edges over the case's period numbers; edges from
        // the virtual root are then dropped, so a single-organization case saves only real
        // organizations.
        List<EdgePojo> lockEdges = GraphUtils.getByResultEdgePojoList(periodNumbers, graphs.getLeft(), graphs.getRight(), result);
        lockEdges.removeIf(edge -> VIRTUAL_ROOT.equals(edge.getFromString()));
        // The computed edges replace the pending clicks as the add list, with no remove list,
        // before the service stores them.
        dataLockEntityContext.setAddEdgePojoList(lockEdges).setRemoveEdgePojoList(null);
        DataLockCaseService.getInstance().saveCaseDetail2(dataLockEntityContext);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataLockService_14", "epm-eb-common", new Object[]{}));
    }

    /**
     * 没有未保存的修改时可直接退出.
     */
    public boolean couldExitWithoutConfirmBoolean(DataLockEntityContext dataLockEntityContext) {
        // A null context, or a changed flag that is null or false, allows leaving the page without
        // a prompt.
        return dataLockEntityContext == null || !Boolean.TRUE.equals(dataLockEntityContext.getDataChangedBoolean());
    }

    public DataLockRowNode getRootDataLockRowNode() {
        // Read from the page cache once per request and kept in lastRootNode; a missing entry
        // leaves it null, and the next call reads the cache again.
        if (lastRootNode == null) {
            String root = getPageCache().get(CACHE_ROOT);
            lastRootNode = root == null ? null : SerializationUtils.deSerializeFromBase64(root);
        }
        return lastRootNode;
    }

    public void cacheRootDataLockRowNode() {
        // Serializes the instance held in lastRootNode, so changes made to it during this request
        // are written back; a null root leaves the cache as it is.
        DataLockRowNode root = getRootDataLockRowNode();
        if (root != null) {
            getPageCache().put(CACHE_ROOT, SerializationUtils.serializeToBase64(root));
        }
    }

    /**
     * 刷新表格上已加载的组织行的锁定状态.
     *
     * @param dataChanged 是否由页面修改触发（是时重新计算节点上的锁定期间）
     */
    public void updateEntityStatus(DataLockEntityContext dataLockEntityContext, boolean dataChanged) {
        DataLockRowNode rootNode = getRootDataLockRowNode();
        // Nothing is refreshed before initEntity has built the period columns and the tree.
        if (rootNode == null || dataLockEntityContext == null || dataLockEntityContext.getPeriodColumnPojoList() == null) {
            return;
        }
        Pair<GraphHelper, GraphHelper> graphs = getGraphs(dataLockEntityContext, rootNode);
        // applyLockPeriods refreshes every node's lockPeriods and returns the matrix; setValue
        // then writes the cells of the loaded rows, using the graph indexes built just above.
        int[][] result = applyLockPeriods(dataLockEntityContext, rootNode);
        List<DataLockRowNode> nodes = DataLockEntityUtils.getEdgeListAndNodeMapPair(rootNode).getRight();
        DataLockEntityUtils.setValue(getModel(), graphs.getLeft(), dataLockEntityContext.getPeriodColumnPojoList(),
                graphs.getRight(), result, nodes);
        // Only page-driven changes write the root back; a plain refresh leaves the cached copy
        // unchanged.
        if (dataChanged) {
            cacheRootDataLockRowNode();
        }
    }

    public DataLockRowNode getChildNodeByRowIndex(int rowIndexInt, DataLockRowNode rootDataLockRowNode) {
        if (rootDataLockRowNode == null) {
            return null;
        }
        // Breadth-first search, since the LinkedList is used as a queue; it returns the first node
        // whose cached row index equals rowIndexInt, skips nodes that were never given a row, and
        // returns null when none match.
        List<DataLockRowNode> stack = new LinkedList<>(Collections.singletonList(rootDataLockRowNode));
        while (!stack.isEmpty()) {
            DataLockRowNode node = stack.remove(0);
            if (node.getRowIndex() != null && node.getRowIndex() == rowIndexInt) {
                return node;
            }
            stack.addAll(node.getChildren());
        }
        return null;
    }

    /**
     * The id of a single base-data field on the page, or null when the field is empty.
     */
    private Long getIdByKey(String key) {
        Object value = getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
    }

    /**
     * Collects the ids of a multi-select base-data field through fbasedataid_id; any other value
     * gives an empty set, never null.
     */
    private Set<Long> getIdSetByKey(String key) {
        Set<Long> ids = new HashSet<>(16);
        Object value = getModel().getValue(key);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }

    /**
     * Handles both forms a reference can take: a loaded DynamicObject gives its id, and any other
     * non-null value is read as a raw id with getLong; an empty field gives null.
     */
    private static Long getRefId(DynamicObject dynamicObject, String key) {
        Object value = dynamicObject.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : dynamicObject.getLong(key);
    }

    /**
     * Lets null context sets compare equal to an empty page selection.
     */
    private static Set<Long> nullToEmpty(Set<Long> ids) {
        return ids == null ? new HashSet<>(0) : ids;
    }
}
