/*
 * Supports a data-lock entry form in which budget periods are columns, entity members are rows and
 * each cell holds a Boolean lock flag. Period members and entity members are each turned into
 * directed parent-to-child edges and wrapped in a GraphHelper. getValueGraphArray combines lists
 * of lock and unlock edges into a 0/1 matrix indexed by entity and period, and setValue writes
 * back only the cells whose flag differs from the model. buildEntryEntityColumn maps the case's
 * period entries onto placeholder columns and stores the resulting period ColumnPojo list and
 * lookup maps in the DataLockEntityContext. The scope helpers read base-data ids from multi-select
 * collections on the case object.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.GraphUtils;
import kd.epm.eb.common.utils.base.helper.GraphHelper;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockConstant;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 动态单据体工具类
 */
public class DataLockEntityUtils implements DataLockConstant {

    /**
     * 获取期间方向图相关对象
     * 
     * @param modelCacheHelper 模型缓存帮助类
     * @param periodColumnPojoList 期间的Pojo列表
     * @return 期间方向图帮助类
     */
    public static GraphHelper getPeriodGraphHelper(IModelCacheHelper modelCacheHelper,
                                                   List<ColumnPojo> periodColumnPojoList) {
        //将待构建的期间成员列表(无序)收集起来
        List<Member> collectPeriodMemberList = new LinkedList<>();

        //遍历已有的列 用于筛选出父成员
        //于此同时，将已遍历的成员收集起来，用于加速
        Set<String> visitedPeriodNumberStringSet = new HashSet<>(16);
        // For each column, climb from its period member through its parents, marking each number
        // as visited, until reaching a top-level member, whose parent number is the BudgetPeriod
        // dimension number, or a member already visited. For example, with columns M01 and M02
        // both under Q1 under FY, M01 visits M01, Q1 and FY and collects FY, and M02 is then
        // skipped because Q1 is already visited.
        for (ColumnPojo columnPojoOut : periodColumnPojoList) {
            //当前成员
            Member currentMemberOut = modelCacheHelper.getMember(
                    SysDimensionEnum.BudgetPeriod.getNumber(), columnPojoOut.getNumberString());
            //父成员已处理过，直接排除
            if (visitedPeriodNumberStringSet.contains(currentMemberOut.getParentNumber())) {
                continue;
            }

            //记录已处理的成员，若出现重复 则终断此次循环，防止死循环
            do {
                visitedPeriodNumberStringSet.add(currentMemberOut.getNumber());

                //若是期间顶层 则跳出循环
                if (SysDimensionEnum.BudgetPeriod.getNumber()
                        .equals(currentMemberOut.getParentNumber())) {
                    // Only top-level members are collected, and getEdgePojoMap walks their whole
                    // child subtree, so the graph can contain periods that have no column.
                    collectPeriodMemberList.add(currentMemberOut);
                    break;
                }

                // The loop condition stops the climb at an ancestor visited by an earlier column,
                // because that ancestor's top-level member has already been added.
                currentMemberOut = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        currentMemberOut.getParentNumber());
            } while (!visitedPeriodNumberStringSet.contains(currentMemberOut.getNumber()));
        }

        //构建期间方向图
        return GraphHelper.init(getEdgePojoMap(collectPeriodMemberList).values());
    }
    
    /**
     * 根据成员列表获取成员边(树状递归)
     * 
     * @param memberList 成员列表
     * @return 成员边Map
     */
    public static Map<String, EdgePojo> getEdgePojoMap(List<Member> memberList) {
        return getEdgePojoMap(memberList, new HashMap<>(16));
    }
    
    /**
     * 根据成员列表获取成员边(树状递归)
     * 
     * @param memberList 成员列表
     * @param edgePojoMap 成员边的Map
     * @return 成员边Map
     */
    public static Map<String, EdgePojo> getEdgePojoMap(List<Member> memberList, Map<String, EdgePojo> edgePojoMap) {
        // A null or empty child list ends this branch of the recursion and returns the shared map
        // unchanged.
        if (CollectionUtils.isEmpty(memberList)) {
            return edgePojoMap;
        }

        // Each edge is keyed "parent!child", such as "Q1!M01", and putIfAbsent keeps the first
        // edge for a key. A top-level period also gets an edge from the dimension number to
        // itself.
        for (Member member : memberList) {
            //Map加速项构建 已存在的边不重复记录
            edgePojoMap.putIfAbsent(member.getParentNumber() + "!" + member.getNumber(), new EdgePojo()
                    .setFromString(member.getParentNumber()).setToString(member.getNumber()));
            // Depth-first: the member's edge is recorded before the edges of its children.
            getEdgePojoMap(member.getChildren(), edgePojoMap);
        }

        return edgePojoMap;
    }

    /**
     * 获取值(0/1) 图数组
     * 
     * @param entityGraphHelper 实体的图帮助类
     * @param periodGraphHelper 期间的图帮助类
     * @param addEdgePojoList 加锁的边列表
     * @param removeEdgePojoList 解锁的边列表
     * @return 值图数组
     */
    public static int[][] getValueGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper,
                                             List<EdgePojo> addEdgePojoList, List<EdgePojo> removeEdgePojoList) {
        //构建初始值：全部为0
        int[][] resultGraphArray = new int[entityGraphHelper.getSizeInt()][periodGraphHelper.getSizeInt()];
        //加锁操作 仅操作加锁的边
        GraphUtils.getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, resultGraphArray, true,
                addEdgePojoList);
        //解锁操作 仅操作解锁的边
        GraphUtils.getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, resultGraphArray, false,
                removeEdgePojoList);

        //重建全图，保证全局一致性
        GraphUtils.rebuildGraphArray(entityGraphHelper, periodGraphHelper, resultGraphArray);

        // Rows follow the index order of entityGraphHelper and columns follow that of
        // periodGraphHelper. The cells start at 0, are switched by the lock and unlock edge lists
        // in that order, and are then passed to rebuildGraphArray.
        return resultGraphArray;
    }

    /**
     * 刷值
     * 
     * @param dataModel 数据实体
     * @param entityGraphHelper 实体图
     * @param periodColumnPojoList 期间列列表
     * @param periodGraphHelper 期间图
     * @param resultGraphArray 计算结果 值(0/1)的图数组
     * @param entityDataLockRowNodeList 当前页面存在的实体锁节点
     */
    public static void setValue(IDataModel dataModel, GraphHelper entityGraphHelper,
                                List<ColumnPojo> periodColumnPojoList, GraphHelper periodGraphHelper,
                                int[][] resultGraphArray, Collection<DataLockRowNode> entityDataLockRowNodeList) {

        //将待处理的值，按【期间列，值，行号】临时维护 然后统一去赋值，确保有变化才刷值
        List<Triple<String, Boolean, Integer>> triples = new LinkedList<>();

        //遍历当前已存在的实体节点
        for (DataLockRowNode dataLockRowNode : entityDataLockRowNodeList) {
            // A node without a row index has no grid row to write, so it is skipped.
            if (dataLockRowNode.getRowIndex() == null) {
                continue;
            }
            //遍历当前已存在的期间列
            for (ColumnPojo periodColumnPojo : periodColumnPojoList) {
                // Each row's entity number and each column's period number must be present in
                // their graphs, because a null index would fail when unboxed to read the array.
                Integer entityIndexInteger = entityGraphHelper.getIndexInteger(dataLockRowNode.getEntityNumber());
                Integer periodIndexInteger = periodGraphHelper.getIndexInteger(periodColumnPojo.getNumberString());
                boolean newEnableBoolean = resultGraphArray[entityIndexInteger][periodIndexInteger] == 1;

                //对比值，若无变化则不设值
                boolean oldEnableBoolean = Boolean.TRUE
                        .equals(dataModel.getValue(periodColumnPojo.getColumnString(), dataLockRowNode.getRowIndex()));
                // The stored value counts as true only when it equals Boolean.TRUE, so null reads
                // as unlocked. Unchanged cells are skipped so that setValue runs only for real
                // changes.
                if (newEnableBoolean == oldEnableBoolean) {
                    continue;
                }

                triples.add(Triple.of(periodColumnPojo.getColumnString(), newEnableBoolean, dataLockRowNode.getRowIndex()));
            }
        }

        // Writes are deferred until all comparisons are done, so every comparison reads the model
        // as it was before this method began.
        for (Triple<String, Boolean, Integer> triple : triples) {
            dataModel.setValue(triple.getLeft(), triple.getMiddle(), triple.getRight());
        }
    }

    /**
     * 构建期间列
     * 
     * @param view 当前视图
     * @param entryGrid 当前表格
     * @param dataLockEntityContext 当前数据锁实体上下文
     * @param dataLockCaseDynamicObject 数据锁情景动态对象
     * @param periodPlaceholderColumnStringList 期间占位字段列表
     */
    public static void buildEntryEntityColumn(IFormView view, EntryGrid entryGrid,
                                              DataLockEntityContext dataLockEntityContext,
                                              DynamicObject dataLockCaseDynamicObject,
                                              List<String> periodPlaceholderColumnStringList) {

        //根据顺序获取 期间动态对象 列
        DynamicObjectCollection dynamicObjectCollection = dataLockCaseDynamicObject
                .getDynamicObjectCollection("period");
        int periodSizeInt = dynamicObjectCollection.size();
        int schemePeriodSizeInt = periodPlaceholderColumnStringList.size();

        // If the case has more periods than there are placeholder columns (for example 13 against
        // 12), only a tip is shown, and neither column visibility nor the context is changed.
        if (periodSizeInt > schemePeriodSizeInt) {
            view.showTipNotification(
                    ResManager.loadKDString("当前页面单据体期间列不能超过%s列，请缩减方案中的列。",
                            "DataLockService_18", "epm-eb-common",
                            new Object[] { schemePeriodSizeInt }));
            return;
        }

        List<ColumnPojo> periodColumnPojoList = new ArrayList<>(periodSizeInt);
        Map<String, String> periodNumberToColumnMap = new HashMap<>(periodSizeInt);
        Map<String, String> periodColumnToNumberMap = new HashMap<>(periodSizeInt);

        //处理期间动态对象的列
        for (int i = 0; i < schemePeriodSizeInt; i++) {
            // Placeholder i is paired with the case's i-th period entry, so the column order
            // follows the order of the period collection.
            String periodColumnString = periodPlaceholderColumnStringList.get(i);
            // Surplus placeholders are hidden. For example, with 3 periods and 5 placeholders, the
            // fourth and fifth columns are hidden.
            if (i >= periodSizeInt) {
                //若已处理完，只需设置不可见
                view.setVisible(false, periodColumnString);
                continue;
            }

            DynamicObject periodDynamicObject = dynamicObjectCollection.get(i);
            view.setVisible(true, periodColumnString);

            // Each row of the period collection is a multi-select entry whose referenced period
            // record is read through fbasedataid.
            periodDynamicObject = periodDynamicObject.getDynamicObject("fbasedataid");

            ColumnPojo columnPojo = new ColumnPojo().setNumberString(periodDynamicObject.getString("number"))
                    .setColumnString(periodColumnString);
            periodColumnPojoList.add(columnPojo);

            // If the same period number appears twice, the number-to-column map keeps the later
            // column, while the pojo list keeps both entries.
            periodNumberToColumnMap.put(columnPojo.getNumberString(), columnPojo.getColumnString());
            periodColumnToNumberMap.put(columnPojo.getColumnString(), columnPojo.getNumberString());

            // The column header shows the period name in place of the placeholder's header.
            entryGrid.setColumnProperty(periodColumnString, "header", new LocaleString(periodDynamicObject.getString("name")));
        }

        // The context is updated only on this path, after every visible column has been mapped.
        dataLockEntityContext.setPeriodNumberToColumnMap(periodNumberToColumnMap);
        dataLockEntityContext.setPeriodColumnToNumberMap(periodColumnToNumberMap);
        dataLockEntityContext.setPeriodColumnPojoList(periodColumnPojoList);
    }

    /**
     * 获取实体树的n叉树结构，辅以Map加速构建效率
     * 
     * @param member 当前遍历成员
     * @return 构建完成的Map key->成员节点
     */
    public static Map<String, DataLockRowNode> getDataLockRowNodeMap(Member member) {
        return getDataLockRowNodeMap(member, new HashMap<>(16));
    }

    /**
     * 获取实体树的n叉树结构，辅以Map加速构建效率
     * 
     * @param member 当前遍历成员
     * @param dataLockRowNodeMap 已构建的节点Map
     * @return 构建完成的Map 封装了Node节点本身
     */
    public static Map<String, DataLockRowNode> getDataLockRowNodeMap(Member member,
                                                              Map<String, DataLockRowNode> dataLockRowNodeMap) {
        //根据当前成员构建数据锁节点
        DataLockRowNode dataLockRowNode = new DataLockRowNode();
        // Builds a fresh node for every member visited. The map is keyed by member number, so a
        // repeated number replaces the earlier node in the map.
        dataLockRowNode.setId(member.getId());
        dataLockRowNode.setEntityName(member.getName());
        dataLockRowNode.setEntityNumber(member.getNumber());

        //查找当前维护的父节点，维护父子关系
        String parentNumberString = member.getParentNumber();
        // A parent is linked only if it is already in the map. Because a parent is stored before
        // its children are visited, every descendant of the starting member is linked, but the
        // starting member stays parentless unless the caller's map already held its parent.
        if (StringUtils.isNotEmpty(parentNumberString) && dataLockRowNodeMap.containsKey(parentNumberString)) {
            DataLockRowNode parentDataLockRowNode = dataLockRowNodeMap.get(parentNumberString);
            dataLockRowNode.setParent(parentDataLockRowNode);
            dataLockRowNode.setParentId(parentDataLockRowNode.getId());

            parentDataLockRowNode.addChild(dataLockRowNode);
        }

        //Map的key是成员Number
        dataLockRowNodeMap.put(member.getNumber(), dataLockRowNode);

        //继续递归子项
        for (Member childMember : member.getChildrenNotWithCosmic(true)) {
            // The recursion is pre-order: a member's node is stored before any of its children are
            // processed.
            getDataLockRowNodeMap(childMember, dataLockRowNodeMap);
        }

        return dataLockRowNodeMap;
    }

    /**
     * 根据实体树根节点，获取单向边列表及节点列表，设置实体方向图需要
     * 
     * @param rootDataLockRowNode 根实体锁节点对象
     * @return 边EdgePojo列表与实体锁节点列表
     */
    public static Pair<List<EdgePojo>, List<DataLockRowNode>> getEdgeListAndNodeMapPair(DataLockRowNode rootDataLockRowNode) {
        // Walks the tree breadth-first, one level at a time, adding an edge from each node to each
        // of its children. For example, for a root A with children B and C, where B has child D,
        // the edges are A→B and A→C, then B→D, and then the loop ends.
        List<EdgePojo> entityEdgePojoList = new LinkedList<>();

        Map<String, DataLockRowNode> dataLockRowNodeMap = new HashMap<>(16);
        dataLockRowNodeMap.put(rootDataLockRowNode.getEntityNumber(), rootDataLockRowNode);

        //将根节点用来迭代
        List<DataLockRowNode> dataLockRowNodeList = new LinkedList<>();
        dataLockRowNodeList.add(rootDataLockRowNode);

        //子节点收集器
        List<DataLockRowNode> _dataLockRowNodeList = new LinkedList<>();

        //迭代本层所有节点，收集子节点(可以是任意树结构，非等层)
        while (true) {
            // Edges are added for every child, even when a node with the same number was collected
            // earlier.
            for (DataLockRowNode dataLockRowNode : dataLockRowNodeList) {
                for (DataLockRowNode childDataLockRowNode : dataLockRowNode.getChildren()) {
                    entityEdgePojoList.add(
                            new EdgePojo().setFromString(dataLockRowNode.getEntityNumber()).setToString(childDataLockRowNode.getEntityNumber()));
                    _dataLockRowNodeList.add(childDataLockRowNode);
                }
            }

            //出口：若无子节点，则直接返回
            if (_dataLockRowNodeList.isEmpty()) {
                // The walk stops at the first level whose nodes have no children. The returned
                // node list comes from HashMap values, so it is not in tree order.
                return Pair.of(entityEdgePojoList, new ArrayList<>(dataLockRowNodeMap.values()));
            }

            //真正下降的点
            for (DataLockRowNode dataLockRowNode : _dataLockRowNodeList) {
                // putIfAbsent keeps the first node seen for each entity number, so the root and
                // any earlier node keep their place in the map.
                dataLockRowNodeMap.putIfAbsent(dataLockRowNode.getEntityNumber(), dataLockRowNode);
            }

            //替换主节点，开始下一次迭代，同时清空子节点收集器
            dataLockRowNodeList.clear();
            dataLockRowNodeList.addAll(_dataLockRowNodeList);
            _dataLockRowNodeList.clear();
        }
    }
    
    /**
     * 范围值发生变化
     * 
     * @param memberIdLongList 成员ID
     * @param fieldString 字段名(实体名)
     * @param dataLockCaseDynamicObject 动态单据体
     * @return true：发生改变，false：未发生改变
     */
    public static boolean memberScopeChangedBoolean(List<Long> memberIdLongList, String fieldString,
                                                    DynamicObject dataLockCaseDynamicObject) {
        // Both sides are compared as sets, so order and duplicates are ignored. For example, [1,
        // 2, 2] against stored ids {2, 1} reports no change.
        return !getScopeIdLongSet(dataLockCaseDynamicObject, fieldString).equals(new HashSet<>(memberIdLongList));
    }
    
    /**
     * 获取期间范围IDList
     * 
     * @param dataLockCaseDynamicObject 动态单据体
     * @return 期间范围List
     */
    public static Set<Long> getPeriodScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        // Like the version, data-type and audit-trail helpers below, this fixes only the field
        // name passed to getScopeIdLongSet.
        return getScopeIdLongSet(dataLockCaseDynamicObject, "period");
    }
    
    /**
     * 获取版本范围IDList
     * 
     * @param dataLockCaseDynamicObject 动态单据体
     * @return 版本范围List
     */
    public static Set<Long> getVersionScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "version");
    }
    
    /**
     * 获取数据类型范围IDList
     * 
     * @param dataLockCaseDynamicObject 动态单据体
     * @return 数据类型范围List
     */
    public static Set<Long> getDatatypeScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "datatype");
    }
    
    /**
     * 获取审批轮次IDList
     * 
     * @param dataLockCaseDynamicObject 动态单据体
     * @return 审批轮次List
     */
    public static Set<Long> getAudittrailScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "audittrail");
    }

    /**
     * 获取范围IDList
     * 
     * @param dataLockCaseDynamicObject 动态单据体
     * @param fieldString 字段名字
     * @return 范围IDList
     */
    public static Set<Long> getScopeIdLongSet(DynamicObject dataLockCaseDynamicObject, String fieldString) {
        DynamicObjectCollection dynamicObjectCollection = dataLockCaseDynamicObject.getDynamicObjectCollection(fieldString);
        // Reads the fbasedataid_id of every row in the multi-select collection. Duplicate ids
        // collapse into one entry, and an empty collection yields an empty set.
        return dynamicObjectCollection.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }
}
