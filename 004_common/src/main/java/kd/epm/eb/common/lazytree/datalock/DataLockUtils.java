/*
 * Builds EntityTree structures for the data-lock grid from a model's Entity and Period dimensions.
 * dataLockData maps an entity number to the set of period numbers enabled for it. An entity found
 * in the map gets a PeriodEnable list with one entry per non-root Period member; other entities
 * get null and inherit from their ancestors. buildTree loads the whole Entity hierarchy from the
 * model cache, while buildPageTree reads entity rows from the database one page at a time and adds
 * a placeholder node when more rows remain. getPeriods and the row-based getPeriodEnables convert
 * between grid rows and flag lists.
 */
package kd.epm.eb.common.lazytree.datalock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ITreeNode;

import org.apache.commons.collections4.CollectionUtils;

public class DataLockUtils {

    /**
     * Columns read from the entity member table; isleaf decides whether a paged node gets an empty
     * child list.
     */
    private final static String selectFields = "id,name,number,parent,longnumber,isleaf";

    /**
     * Rows per page; each query fetches one extra row to detect that another page exists.
     */
    public final static int PAGE_SIZE = 1000;

    /**
     * Number given to the placeholder node that stands for the next page.
     */
    private final static String LOAD_MORE_NUMBER = "...loadMore...";

    private final static Log log = LogFactory.getLog(DataLockUtils.class);

    /**
     * 构建树
     */
    public static EntityTree buildTree(long modelId, Map<String, Set<String>> dataLockData) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The Entity dimension's root member is looked up by the dimension's own number.
        Member rootMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());

        List<Member> members = modelCache.getMembers(SysDimensionEnum.Period.getNumber());
        // Drops the Period dimension's root member so the flag lists hold only real period
        // members, in the cache's order. Every list built from this one shares that order, and the
        // index-based merging in EntityTree relies on it.
        members = members.stream().filter(member -> !member.getNumber().equals(SysDimensionEnum.Period.getNumber())).collect(Collectors.toList());

        List<PeriodEnable> beginPeriodEnables;
        // The root always gets a full list, all false when it has no entry, so any descendant
        // holding null finds a list by walking up.
        if (dataLockData.containsKey(rootMember.getNumber())) {
            Set<String> periods = dataLockData.get(rootMember.getNumber());
            beginPeriodEnables = getPeriodEnables(members, periods);
        } else {
            beginPeriodEnables = getDefaultPeriodEnables(members);
        }

        EntityTree rootTree = new EntityTree(rootMember.getId(), rootMember.getName(), rootMember.getNumber(), null, null, beginPeriodEnables);
        // Children are built after the root exists because each child needs its parent reference.
        rootTree.setChildren(createChildren(rootTree, rootMember, members, dataLockData));
        return rootTree;
    }

    /**
     * 分页构建树
     *
     * @param off          off为0 则代表第一页
     */
    public static EntityTree buildPageTree(EntityTree parent, long modelId, Map<String, Set<String>> dataLockData, QFilter qFilter, int off, Boolean isSearch) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Member> members = modelCache.getMembers(SysDimensionEnum.Period.getNumber());
        members = members.stream().filter(member -> !member.getNumber().equals(SysDimensionEnum.Period.getNumber())).collect(Collectors.toList());

        // With no parent given, the model's level-1 entity is fetched and wrapped as the root for
        // the first page.
        if (parent == null) {
            QFilter qFilter1 = new QFilter("level", "=", 1);
            qFilter1.and("model", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), selectFields, qFilter1.toArray());
            String rootNumber = dynamicObject.getString("number");
            List<PeriodEnable> beginPeriodEnables;
            if (dataLockData.containsKey(rootNumber)) {
                Set<String> periods = dataLockData.get(rootNumber);
                beginPeriodEnables = getPeriodEnables(members, periods);
            } else {
                beginPeriodEnables = getDefaultPeriodEnables(members);
            }
            parent = new EntityTree(dynamicObject.getLong("id"), dynamicObject.getString("name"), rootNumber, null, null, beginPeriodEnables);
        }
        // Adds the model condition to the caller's filter object itself, so that QFilter still
        // carries the condition after return.
        qFilter.and("model", "=", modelId);
        initPageChildren(parent, members, dataLockData, qFilter, off, isSearch);
        return parent;
    }

    public static DynamicObjectCollection queryPage(String memberKey, String selectFields, QFilter[] filters, String orderBys, int off, int len) {
        ORM orm = ORM.create();

        // off is a page index: off * PAGE_SIZE is passed as the start row and len as the row
        // count, so off 2 starts at row 2000. Any failure is logged and rethrown as a
        // KDBizException that carries only the message.
        try (DataSet ds = orm.queryDataSet("kd.epm.eb.common.datalock.DataLockUtils", memberKey, selectFields, filters, orderBys, off * PAGE_SIZE, len)) {
            return orm.toPlainDynamicObjectCollection(ds);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public static List<PeriodEnable> getPeriodEnables(List<Member> members, Set<String> periods) {
        // Yields one entry per member, in members' order. The stored number is lowercased because
        // it becomes a grid column key, but the membership check against periods uses the original
        // case. Example: member M01 with periods {M01} gives (m01, true); with periods {m01} it
        // gives (m01, false).
        List<PeriodEnable> periodEnables = new ArrayList<>(members.size());
        members.forEach(member -> {
            String periodNumber = member.getNumber();
            periodEnables.add(new PeriodEnable(periodNumber.toLowerCase(), periods.contains(periodNumber)));
        });
        return periodEnables;
    }

    /**
     * 分页初始孩子节点
     *
     * @param off          off为0时代表第一页
     * @param isSearch     当前页是否搜索页，当前页为搜索页时，所有节点按叶子结点显示
     */
    private static EntityTree initPageChildren(EntityTree parent, List<Member> members, Map<String, Set<String>> dataLockData, QFilter qFilter, int off, Boolean isSearch) {
        // Reads PAGE_SIZE + 1 rows ordered by level, then dseq; the extra row only signals that a
        // further page exists.
        DynamicObjectCollection query = DataLockUtils.queryPage(SysDimensionEnum.Entity.getMemberTreemodel(), selectFields, qFilter.toArray(), "level,dseq", off, PAGE_SIZE + 1);
        if (CollectionUtils.isNotEmpty(query)) {
            List<ITreeNode> entityTrees = new ArrayList<>(query.size());
            int i = 0;
            for (DynamicObject dynamicObject : query) {
                //下一页
                if (i == DataLockUtils.PAGE_SIZE) {
                    // For the 1001st row a placeholder is added in place of a real node. It takes
                    // that row's id, the load-more number, null children (so it is a leaf) and
                    // null flags, and reading stops there.
                    EntityTree entityTree = new EntityTree(dynamicObject.getLong("id"), ResManager.loadKDString("...加载更多...", "RuleControlAllotOrgPlugin_0", "epm-eb-formplugin"), DataLockUtils.LOAD_MORE_NUMBER, parent, null, null);
                    entityTree.setChildren(null);
                    entityTrees.add(entityTree);
                    break;
                }
                String number = dynamicObject.getString("number");
                // On a search page every node is treated as a leaf, so matches get no child list.
                Boolean isleaf = isSearch ? true : dynamicObject.getBoolean("isleaf");
                List<PeriodEnable> periodEnables;
                if (dataLockData.containsKey(number)) {
                    Set<String> periods = dataLockData.get(number);
                    periodEnables = DataLockUtils.getPeriodEnables(members, periods);
                } else {
                    // Null flags make the node inherit its nearest ancestor's list.
                    periodEnables = null;
                }
                EntityTree entityTree = new EntityTree(dynamicObject.getLong("id"), dynamicObject.getString("name"), number, parent, null, periodEnables);
                if (!isleaf) {
                    // A non-leaf gets an empty, non-null child list so it counts as a non-leaf
                    // before its children are loaded.
                    entityTree.setChildren(new ArrayList<>(16));
                }
                entityTrees.add(entityTree);
                i++;
            }
            // A parent with no children, or an empty list, takes the new list directly; otherwise
            // the page's nodes are appended after the existing ones.
            if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
                parent.setChildren(entityTrees);
            } else {
                parent.getChildren().addAll(entityTrees);
            }
        }

        return parent;
    }

    private static List<ITreeNode> createChildren(EntityTree parent, Member rootMember, List<Member> members, Map<String, Set<String>> dataLockData) {
        // Recurses depth-first over the cached member hierarchy, giving each node the map's flags
        // or null.
        List<Member> children = rootMember.getChildren(true);

        if (CollectionUtils.isNotEmpty(children)) {
            List<ITreeNode> entityTrees = new ArrayList<>(children.size());
            for (Member child : children) {
                List<PeriodEnable> periodEnables;
                if (dataLockData.containsKey(child.getNumber())) {
                    Set<String> periods = dataLockData.get(child.getNumber());
                    periodEnables = getPeriodEnables(members, periods);
                } else {
                    periodEnables = null;
                }
                EntityTree entityTree = new EntityTree(child.getId(), child.getName(), child.getNumber(), parent, null, periodEnables);
                entityTree.setChildren(createChildren(entityTree, child, members, dataLockData));
                entityTrees.add(entityTree);
            }
            return entityTrees;
        }
        // Returning null for a member without children makes that node a leaf, since
        // EntityTree.isLeaf tests for null.
        return null;
    }

    /**
     * An all-false list, used when the root has no entry in dataLockData, so every period starts
     * disabled.
     */
    public static List<PeriodEnable> getDefaultPeriodEnables(List<Member> members) {
        List<PeriodEnable> periodEnables = new ArrayList<>(members.size());
        members.forEach(member -> periodEnables.add(new PeriodEnable(member.getNumber().toLowerCase(), false)));
        return periodEnables;
    }

    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean isLow) {
        // Starts at the Period member numbered "Period" and collects every descendant's number
        // depth-first, parent before children, skipping the root itself. isLow lowercases the
        // numbers so they match the grid column keys.
        Member rootMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), "Period");
        List<String> periods = new ArrayList<>(16);
        getPeriods(rootMember, periods, isLow);
        return periods;
    }

    private static void getPeriods(Member rootMember, List<String> periods, boolean isLow) {
        String number = rootMember.getNumber();
        if (!"Period".equals(number)) {
            if (isLow) {
                periods.add(number.toLowerCase());
            } else {
                periods.add(number);
            }
        }

        List<Member> children = rootMember.getChildrenNotWithCosmic();
        if (CollectionUtils.isNotEmpty(children)) {
            for (Member child : children) {
                getPeriods(child, periods, isLow);
            }
        }
    }

    /**
     * Reads a grid row back into flags. Each name in periods must be a boolean field on the row,
     * and the result follows the order of periods.
     */
    public static List<PeriodEnable> getPeriodEnables(DynamicObject currRow, List<String> periods) {
        List<PeriodEnable> periodEnables = new ArrayList<>(16);
        for (String period : periods) {
            periodEnables.add(new PeriodEnable(period, currRow.getBoolean(period)));
        }

        return periodEnables;
    }
}
