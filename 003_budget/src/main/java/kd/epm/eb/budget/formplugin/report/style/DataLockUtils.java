/*
 * Static helpers for the data-lock feature. They build a tip string of the controlled dimension
 * members for a spreadsheet cell and build EntityTree trees of entity members whose nodes carry
 * per-period enable flags. They also map period members to their parents or children and turn an
 * edited tree back into DataLockEntry rows. Tree nodes take their flags from dataLockData, which
 * is keyed by entity number and holds the editable period numbers; a node with null flags inherits
 * from its parent. getNeedSaveList walks the tree top-down and encodes each node's flags as a bit
 * mask in the order getPeriods returns, keeping only nodes whose mask differs from the parent's.
 */
package kd.epm.eb.budget.formplugin.report.style;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.datalock.DataLockEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.datalock.EntityTree;
import kd.epm.eb.common.lazytree.datalock.PeriodEnable;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataLockUtils {

    /**
     * Fixed order of the five tip parts in getTips: year, period, currency, version, entity; the
     * array there has exactly this many slots.
     */
    private static final List<String> controlDimensionList = Arrays.asList(SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Entity.getNumber());

    /**
     * 查询字段
     */
    private static final String selectFields = "id,name,number,parent,longnumber,isleaf";

    /**
     * Rows per page in initPageChildren, and the multiplier queryPage applies to its page index.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Number of the placeholder node that initPageChildren appends when a query returns more than
     * one page; that method writes the same literal directly.
     */
    public static final String LOAD_MORE_NUMBER = "...loadMore...";

    /**
     * 获取样式提示
     * @param ctx 样式配置上下文
     * @param cell 当前单元格
     * @param modelId 模型
     * @return 受控维度成员名称，按年、期间、币别、版本、组织以分号拼接
     */
    public static String getTips(StyleContext ctx, Cell cell, long modelId) {

        // The view point area is applied first, so page members replace view members of the same
        // dimension in controlMaps.
        List<IDimMember> viewMembers = ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers(); //视图
        List<IDimMember> pageMembers = ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers(); // 页面域

        // 受控维度成员，单元格上的成员覆盖视图与页面域
        Map<String, String> controlMaps = Maps.newHashMapWithExpectedSize(5);
        for (IDimMember iDimMember : viewMembers) {
            if (DataLockController.controlDimensionMap.containsKey(iDimMember.getDimension().getNumber())) {
                controlMaps.put(iDimMember.getDimension().getNumber(), iDimMember.getName());
            }
        }
        for (IDimMember iDimMember : pageMembers) {
            if (DataLockController.controlDimensionMap.containsKey(iDimMember.getDimension().getNumber())) {
                controlMaps.put(iDimMember.getDimension().getNumber(), iDimMember.getName());
            }
        }

        // Cell members are applied last, so they win over both areas; their names are read from
        // the model cache by dimension and member number, not taken from the cell.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<IDimMember> members = cell.getMemberFromUserObject();
        for (IDimMember iDimMember : members) {
            if (DataLockController.controlDimensionMap.containsKey(iDimMember.getDimension().getNumber())) {
                Member member = modelCache.getMember(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                controlMaps.put(iDimMember.getDimension().getNumber(), member.getName());
            }
        }
        // A dimension with no member leaves its slot null, which StringUtils.join writes as empty;
        // with only year Y and period P the result is "Y;P;;;".
        String[] strings = new String[5];
        for (int i = 0; i < controlDimensionList.size(); i++) {
            strings[i] = controlMaps.get(controlDimensionList.get(i));
        }
        return StringUtils.join(strings, ";");

    }

    /**
     * 根树展开
     *
     * @param modelId 模型
     * @return 树结构
     */
    public static EntityTree buildTree(long modelId, Map<String, Set<String>> dataLockData) {

        // 缓存Cache
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The tree root is the entity member whose number equals the Entity dimension number.
        Member rootMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());

        List<Member> members = modelCache.getMembers(SysDimensionEnum.Period.getNumber());
        // Drops the Period dimension root so that only real period members get flags.
        members = members.stream().filter(member -> !member.getNumber().equals(SysDimensionEnum.Period.getNumber())).collect(Collectors.toList());

        List<PeriodEnable> beginPeriodEnables; // 期初可编辑
        // Unlike child nodes, the root never has null flags: without a dataLockData entry every
        // period starts disabled.
        if (dataLockData.containsKey(rootMember.getNumber())) {
            beginPeriodEnables = getPeriodEnables(members, dataLockData.get(rootMember.getNumber()));
        } else {
            beginPeriodEnables = getDefaultPeriodEnables(members);
        }
        EntityTree rootTree = new EntityTree(rootMember.getId(), rootMember.getName(), rootMember.getNumber(),
                null, null, beginPeriodEnables);
        // The whole subtree is built eagerly from the model cache.
        rootTree.setChildren(createChildren(rootTree, rootMember, members, dataLockData));
        return rootTree;

    }

    /**
     * Loads one level of the entity tree from the database instead of the cache. With no parent it
     * loads the level-1 entity member of the model as a new root with full flags. It then fills
     * the parent's children with the first page matching qFilter plus the model condition. Returns
     * null only when no level-1 member is found.
     */
    public static EntityTree buildPageTree(long modelId, Map<String, Set<String>> dataLockData, QFilter qFilter, EntityTree parent, Boolean isSearch) {

        // 缓存Cache
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCache.getMembers(SysDimensionEnum.Period.getNumber());

        // 未指定父节点时，查询第一层作为根节点
        if (parent == null) {

            // Level 1 is taken as the top of this model's entity tree.
            QFilter qFilter1 = new QFilter("level", "=", 1).and("model", "=", modelId);

            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
                    selectFields,
                    qFilter1.toArray());
            if (dynamicObject == null) {
                return null;
            }

            members = members.stream().filter(member -> !member.getNumber().equals(SysDimensionEnum.Period.getNumber())).collect(Collectors.toList());
            // 默认展开
            String rootNumber = dynamicObject.getString("number");
            List<PeriodEnable> beginPeriodEnables;
            if (dataLockData.containsKey(rootNumber)) {
                beginPeriodEnables = getPeriodEnables(members, dataLockData.get(rootNumber));
            } else {
                beginPeriodEnables = getDefaultPeriodEnables(members);
            }
            parent = new EntityTree(dynamicObject.getLong("id"), dynamicObject.getString("name"),
                    rootNumber, null, null, beginPeriodEnables);
        }

        // Restricts the caller's filter to this model; page index 0 loads the first page.
        QFilter qFilter2 = qFilter.and("model", "=", modelId);
        // 默认仅仅展开第一层
        initPageChildren(parent, members, dataLockData, qFilter2, 0, isSearch);

        return parent;
    }

    /**
     * Runs a paged query. off is a page index, so rows start at off times PAGE_SIZE, while len is
     * a row count; for example, off 2 with len 1001 reads rows 2000 to 3000. try-with-resources
     * closes the DataSet after it is copied into a plain collection, and any failure is rethrown
     * as KDBizException with the same message.
     */
    public static DynamicObjectCollection queryPage(String memberKey, String selectFields, QFilter[] filters,
                                              String orderBys, int off, int len) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("kd.epm.eb.common.datalock.DataLockUtils", memberKey, selectFields, filters,
                orderBys, off * PAGE_SIZE, len)) {
            return orm.toPlainDynamicObjectCollection(ds);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 可编辑期间
     *
     * @param members 期间Members
     * @param periods 可编辑期间
     * @return 对应对象
     */
    public static List<PeriodEnable> getPeriodEnables(List<Member> members, Set<String> periods) {

        // Flag numbers are lowercased to match getPeriods(modelCache, true) in getPeriodInt, but
        // periods is checked against the original case, so its entries must match member numbers
        // exactly.
        List<PeriodEnable> periodEnables = new ArrayList<>(members.size());
        members.forEach(member -> {
            String periodNumber = member.getNumber();
            periodEnables.add(new PeriodEnable(periodNumber.toLowerCase(), periods.contains(periodNumber)));
        });
        return periodEnables;
    }

    /**
     * Replaces parent's children with one page of entity members ordered by level and dseq. One
     * row more than PAGE_SIZE is requested so that a further page can be detected without a count
     * query; that extra row becomes a load-more node. On an empty result parent's children are
     * left as they were. Returns parent in every case.
     */
    private static EntityTree initPageChildren(EntityTree parent, List<Member> members,
                                               Map<String, Set<String>> dataLockData, QFilter qFilter, int off, Boolean isSearch) {

        DynamicObjectCollection query = queryPage(SysDimensionEnum.Entity.getMemberTreemodel(), selectFields,
                qFilter.toArray(), "level,dseq", off, PAGE_SIZE + 1);
        if (CollectionUtils.isNotEmpty(query)) {
            List<ITreeNode> entityTrees = new ArrayList<>(query.size());
            int i = 0;
            for (DynamicObject dynamicObject : query) {
                // 超出一页时追加“加载更多”节点
                if (i == PAGE_SIZE) {
                    // The placeholder reuses the extra row's id, has null children so it is shown
                    // as a leaf, and has no flags.
                    EntityTree entityTree = new EntityTree(dynamicObject.getLong("id"),
                            ResManager.loadKDString("...加载更多...", "RuleControlAllotOrgPlugin_0", "epm-eb-formplugin", new Object[0]), "...loadMore...", parent, null, null);
                    entityTree.setChildren(null);
                    entityTrees.add(entityTree);
                    break;
                }

                String number = dynamicObject.getString("number");


                // Search results are all treated as leaves, so they cannot be expanded.
                Boolean isleaf = isSearch ? true : dynamicObject.getBoolean("isleaf");

                List<PeriodEnable> periodEnables;
                if (dataLockData.containsKey(number)) {
                    periodEnables = getPeriodEnables(members, dataLockData.get(number));
                } else {
                    // Null flags mean the node inherits its parent's mask when saved.
                    periodEnables = null;
                }

                EntityTree entityTree = new EntityTree(dynamicObject.getLong("id"), dynamicObject.getString("name"), number,
                        parent, null, periodEnables);
                // 非叶子节点预留
                if (!isleaf) {
                    // An empty list marks the node as expandable; its children are loaded later.
                    entityTree.setChildren(new ArrayList<>(16));
                }
                entityTrees.add(entityTree);
                i++;
            }
            parent.setChildren(entityTrees);
            return parent;
        }

        return parent;
    }

    /**
     * Recursively builds nodes for the cache children of rootMember, depth first. Returns null
     * rather than an empty list for a member without children, and getPeriodInt treats that as a
     * leaf.
     */
    private static List<ITreeNode> createChildren(EntityTree parent, Member rootMember,
                                                  List<Member> members, Map<String, Set<String>> dataLockData) {

        List<Member> children = rootMember.getChildren(true);
        if (CollectionUtils.isNotEmpty(children)) {

            List<ITreeNode> entityTrees = new ArrayList<>(children.size());
            for (Member child : children) {

                List<PeriodEnable> periodEnables;
                if (dataLockData.containsKey(child.getNumber())) {
                    periodEnables = getPeriodEnables(members, dataLockData.get(child.getNumber()));
                } else {
                    // Null flags mean the node inherits its parent's mask when saved.
                    periodEnables = null;
                }
                EntityTree entityTree = new EntityTree(child.getId(), child.getName(), child.getNumber(),
                        parent, null, periodEnables);
                entityTree.setChildren(createChildren(entityTree, child, members, dataLockData));
                entityTrees.add(entityTree);
            }
            return entityTrees;
        }
        return null;
    }

    /**
     * Flag list with every period disabled, its numbers lowercased as in getPeriodEnables.
     */
    public static List<PeriodEnable> getDefaultPeriodEnables(List<Member> members) {

        List<PeriodEnable> periodEnables = new ArrayList<>(members.size());
        members.forEach(member -> periodEnables.add(new PeriodEnable(member.getNumber().toLowerCase(), false)));
        return periodEnables;
    }

    /**
     * 获取期间上层节点Mappings
     *
     * @param modelCache 模型缓存
     * @return 期间对应上层节点Mappings
     */
    public static Map<String, String> getPeriod2ParentMapping(IModelCacheHelper modelCache) {

        // Starts at the Period root; its lowercased number becomes the parent of the top-level
        // periods.
        Member rootMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), "Period");
        Map<String, String> periodMapping = new HashMap<>(16);
        getPeriod2ParentMapping(rootMember, periodMapping);
        return periodMapping;
    }

    /**
     * Depth-first walk that maps each child's lowercased number to its direct parent's. Year-total
     * members are never keys, but their own children are still added with the year total as
     * parent. A number seen again overwrites the earlier entry.
     */
    private static void getPeriod2ParentMapping(Member rootMember, Map<String, String> periodMapping) {

        List<Member> children = rootMember.getChildrenNotWithCosmic();
        if (CollectionUtils.isNotEmpty(children)) {

            String parentNumber = rootMember.getNumber().toLowerCase();
            for (Member child : children) {

                String number = child.getNumber().toLowerCase(Locale.getDefault());
                // 年合计不管
                if (!number.endsWith("yeartotal")) {
                    periodMapping.put(number, parentNumber);
                }
                getPeriod2ParentMapping(child, periodMapping);
            }
        }
    }

    /**
     * 获取期间下层节点Mappings
     *
     * @param modelCache 模型缓存
     * @return 期间对应下层节点Mappings
     */
    public static Map<String, Set<String>> getPeriodMapping(IModelCacheHelper modelCache) {
        Member rootMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), "Period");
        Map<String, Set<String>> periodMapping = new HashMap<>(16);
        gePeriodMapping(rootMember, periodMapping);
        return periodMapping;
    }

    /**
     * Maps each member that has children, except the Period root, to the set of its direct
     * children's lowercased numbers; leaves get no entry. For example, Q1 with children M01 to M03
     * gives q1 -> {m01, m02, m03}.
     */
    private static void gePeriodMapping(Member rootMember, Map<String, Set<String>> periodMapping) {

        List<Member> children = rootMember.getChildrenNotWithCosmic();
        if (CollectionUtils.isNotEmpty(children)) {

            String number = rootMember.getNumber().toLowerCase(Locale.getDefault());
            if (!"period".equals(number)) {
                periodMapping.put(number, children.stream().map(member -> member.getNumber().toLowerCase()).collect(Collectors.toSet()));
            }


            for (Member child : children) {
                gePeriodMapping(child, periodMapping);
            }
        }

    }

    /**
     * 所有的子节点期间
     *
     * @param modelCache 模型缓存
     * @param isLow      是否转成小写
     * @return 期间成员Members
     */
    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean isLow) {

        // Period numbers in the cache's sort order for range ALL_EXCLUDE; this order fixes the bit
        // positions in getPeriodInt.
        List<Member> periodSort = modelCache.getMemberSort(SysDimensionEnum.Period.getNumber(), "Period", RangeEnum.ALL_EXCLUDE.getIndex());
        List<String> collect = periodSort.stream().map(Member::getNumber).collect(Collectors.toList());
        if (isLow) {
            collect = collect.stream().map(String::toLowerCase).collect(Collectors.toList());
        }

        return collect;
    }

    /**
     * 可编辑期间
     *
     * @param currRow 当前行
     * @param periods 所有叶子节点
     * @return 对应对象
     */
    public static List<PeriodEnable> getPeriodEnables(DynamicObject currRow, List<String> periods) {

        // Reads one boolean property per period from the row, so each entry in periods must be a
        // property name of that row.
        List<PeriodEnable> periodEnables = new ArrayList<>(16);
        for (String period : periods) {
            periodEnables.add(new PeriodEnable(period, currRow.getBoolean(period)));
        }
        return periodEnables;
    }

    /**
     * 获取需要保存的List
     *
     * @param treeRoot 组织树根节点
     * @return 数据
     */
    public static List<DataLockEntry> getNeedSaveList(EntityTree treeRoot, IModelCacheHelper modelCache) {


        // Lowercased so they match the lowercased numbers held in PeriodEnable.
        List<String> periods = getPeriods(modelCache, true);
        // The root is compared with the all-disabled mask, so it is saved only if at least one of
        // its periods is enabled.
        int emptyPeriodInt = getEmptyPeriodInt(periods);

        List<DataLockEntry> dataLockEntitys = new ArrayList<>(16);
        getPeriodInt(treeRoot, periods, dataLockEntitys, emptyPeriodInt, emptyPeriodInt);
        return dataLockEntitys;
    }

    /**
     * 构建空的PeriodInt
     *
     * @param allLeafMembers 所有叶子节点期间
     * @return 空的PeriodInt
     */
    private static int getEmptyPeriodInt(List<String> allLeafMembers) {
        // A leading 1 keeps the width fixed so that leading disabled periods are not lost; n
        // periods give 1 followed by n zeros, so 3 periods give binary 1000, which is 8.
        StringBuilder sb = new StringBuilder();
        sb.append('1');
        for (int i = 0; i < allLeafMembers.size(); i++) {
            sb.append('0');
        }
        return Integer.parseInt(sb.toString(), 2);
    }

    private static void getPeriodInt(EntityTree treeNode, List<String> addMembers,
                                     List<DataLockEntry> dataLockEntitys, int emptyPeriodInt, int parentPeriodInt) {

        List<PeriodEnable> periodEnables = treeNode.getPeriodEnables();

        // Null flags inherit the parent's mask.
        int periodInt = parentPeriodInt;
        if (periodEnables != null) {

            // Bits follow the order of addMembers after the leading 1; with periods m1, m2, m3 and
            // m1 and m3 enabled the string is 1101, which is 13.
            StringBuilder sb = new StringBuilder();
            sb.append('1');

            Map<String, Boolean> collect = periodEnables.stream()
                    .collect(Collectors.toMap(PeriodEnable::getPeriodNumber, PeriodEnable::isEnable));

            for (String periodNumber : addMembers) {

                sb.append(collect.get(periodNumber) ? '1' : '0');
            }
            periodInt = Integer.parseInt(sb.toString(), 2);
        }

        // 与上级不同时才需要保存
        if (periodInt != parentPeriodInt) {
            // Only nodes whose mask differs from the parent's effective mask are stored; a node
            // that matches its parent relies on inheritance.
            dataLockEntitys.add(new DataLockEntry(treeNode.getId(), periodInt));
        }

        List<ITreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (ITreeNode child : children) {

                // Children compare against this node's mask, whether it is inherited or its own.
                getPeriodInt((EntityTree) child, addMembers, dataLockEntitys, emptyPeriodInt, periodInt);
            }
        }
    }


}
