/*
 * Builds a tree of entity members whose nodes carry an int bitmask of locked periods. It edits
 * that tree when a user locks or unlocks a period, then flattens it back into maps from member
 * number to mask. buildTree reads saved masks from a map. changeNodePeriodStatus recalculates one
 * node, pushes the change down through changeEntityChildrenPeriodStatus and then reconciles the
 * ancestors. buildLockDataMap collects the nodes that hold their own mask. Period bits come from
 * the period tree supplied by BgmdDataLockPeriodPolymer, and the class also builds cache keys, the
 * locked-combination message and a period-code index.
 */
package kd.epm.eb.common.bgmddatalock;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class BgmdDataLockUtils {
    private final static String BGMD_DATA_LOCK_CACHE = "BGMD_DATA_LOCK_CACHE";
    public final static String BGMD_DATA_LOCK_LIST = "bgmd_datalocklist";
    /**
     * Fixed index per control dimension number; the first four follow the same order as the
     * backtick cache key (period, version, data type, audit trail). getControlDimNumberMap returns
     * this map itself, so a caller that changes it changes it for every caller.
     */
    private final static Map<String,Integer> controlDimension = new HashMap<>(16);

    static {
        controlDimension.put(SysDimensionEnum.BudgetPeriod.getNumber(),0);
        controlDimension.put(SysDimensionEnum.Version.getNumber(),1);
        controlDimension.put(SysDimensionEnum.DataType.getNumber(),2);
        controlDimension.put(SysDimensionEnum.AuditTrail.getNumber(),3);
        controlDimension.put(SysDimensionEnum.Entity.getNumber(),4);
    }

    public static BgmdEntityTree buildTree(Long modelId, long businessModelId, Map<String, Integer> dataLockData, Long viewId) {
        // With no model or a zero business model, a lone placeholder root is returned with id -1,
        // mask 0 and no children, and the model cache is not read.
        if(IDUtils.isEmptyLong(modelId) || businessModelId == 0L) {
            return new BgmdEntityTree(-1L, SysDimensionEnum.Entity.getChineseName(), SysDimensionEnum.Entity.getNumber(), null, null, 0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member rootMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, SysDimensionEnum.Entity.getNumber());
        // When a lock map is given, the root always gets a concrete mask (0 if it has no entry).
        // Children are built with null and then look up their own entry, so a child with no entry
        // stays null; with no map every node is null.
        Integer periodInteger = dataLockData == null ? null : (dataLockData.get(rootMember.getNumber()) == null? Integer.valueOf(0) : dataLockData.get(rootMember.getNumber()));
        return createBgmdEntityTree(dataLockData, null, rootMember, periodInteger);
    }

    /**
     * Depth-first build: each node is created before its children so every child can hold it as
     * its parent.
     */
    private static BgmdEntityTree createBgmdEntityTree(Map<String, Integer> dataLockData, BgmdEntityTree parent, Member member, Integer periodInteger) {
        if (periodInteger == null) {
            periodInteger = dataLockData == null ? null : dataLockData.get(member.getNumber());
        }
        BgmdEntityTree rootTree = new BgmdEntityTree(member.getId(), member.getName(), member.getNumber(), parent, null, periodInteger);
        rootTree.setChildren(createChildren(rootTree, member, dataLockData));
        return rootTree;
    }

    private static List<BgmdEntityTree> createChildren(BgmdEntityTree parent, Member parentMember,
                                                       Map<String, Integer> dataLockData) {
        List<Member> children = parentMember.getChildren(true);
        if(CollectionUtils.isNotEmpty(children)) {
            List<BgmdEntityTree> entityTrees = Lists.newArrayListWithExpectedSize(children.size());
            for (Member child : children) {
                entityTrees.add(createBgmdEntityTree(dataLockData, parent, child, null));
            }
            return entityTrees;
        }
        // Leaves get null children, not an empty list; changeEntityChildrenPeriodStatus and
        // buildLockDataMap both guard for that.
        return null;
    }

    public static String getCacheKey(IModelCacheHelper modelCache, DataLockPageUserSelect dataLockPageUserSelect){
        Member budgetPeriod = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), dataLockPageUserSelect.getPeriod());
        Member version = modelCache.getMember(SysDimensionEnum.Version.getNumber(), dataLockPageUserSelect.getVersion());
        Member dataType = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), dataLockPageUserSelect.getDataType());
        Member auditTrail = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), dataLockPageUserSelect.getAuditTrail());

        // A selected id that does not resolve to a member yields null rather than a partial key.
        if(budgetPeriod == null || version == null || dataType == null || auditTrail == null) {
            return null;
        }
        return getCacheKey(budgetPeriod.getNumber(),version.getNumber(),dataType.getNumber(),auditTrail.getNumber());

    }
    /**
     * Example: period P1, version V1, data type D1 and audit trail A1 give P1`V1`D1`A1.
     */
    public static String getCacheKey(String yearNumber, String versionNumber, String dataTypeNumber, String auditTrailNumber) {
        return yearNumber + "`" + versionNumber + "`" + dataTypeNumber + "`" + auditTrailNumber;
    }
    /**
     * The prefix is followed directly by both ids with no separator, e.g. model 5 and business
     * model 7 give BGMD_DATA_LOCK_CACHE57.
     */
    public static String getCacheKey(Long modelId, Long businessModelId) {
        return BGMD_DATA_LOCK_CACHE + modelId + businessModelId;
    }

    public static String getCacheKey(Long modelId) {
        return BGMD_DATA_LOCK_CACHE + modelId;
    }

    public static List<BgmdDataLockPeriodTreeNode> getPeriodNumberList() {
        return BgmdDataLockPeriodPolymer.getTreeNodeSort();
    }

    public static Map<String, BgmdDataLockPeriodTreeNode> getPeriodNumberMap() {
        return BgmdDataLockPeriodPolymer.getTreeNodeMap();
    }

    public static BgmdDataLockPeriodTreeNode getPeriodTreeNode(String periodNumber) {
        Map<String, BgmdDataLockPeriodTreeNode> treeNodeMap = BgmdDataLockPeriodPolymer.getTreeNodeMap();
        // The key is looked up in lower case; a null number throws NullPointerException.
        return treeNodeMap.get(periodNumber.toLowerCase());
    }

    /**
     * True when the masks share at least one bit, e.g. 6 & 4 = 4 gives true and 6 & 1 = 0 gives
     * false. If the only shared bit is bit 31, the result is negative and so gives false.
     */
    public static boolean checkLock(int source, int compare) {
        int enable = source & compare;
        return enable > 0;
    }

    /**
     * Starts from the node's effective mask (getPeriodIntegerCascadeSuper), not its stored value,
     * so a node that held null starts from what it showed.
     */
    public static void changeNodePeriodStatus(BgmdEntityTree currentNode, String periodNumber, boolean newVal, String usage) {
        int periodInteger = currentNode.getPeriodIntegerCascadeSuper();
        BgmdDataLockPeriodTreeNode periodTreeNode = getPeriodNumberMap().get(periodNumber);
        periodInteger = genNewPeriodInteger(newVal, periodInteger, periodTreeNode);
        // A node whose new mask matches its parent's effective mask stores null rather than a
        // copy; the root has no parent and always stores the value.
        if(currentNode.getParent() != null && (periodInteger == currentNode.getParent().getPeriodIntegerCascadeSuper())) {
            currentNode.setPeriodInteger(null);
        } else {
            currentNode.setPeriodInteger(periodInteger);
        }

        // Children are updated first with the node's new mask, then the ancestors are reconciled
        // from the parent upward. The parent step reads the children's state, so this order
        // matters.
        changeEntityChildrenPeriodStatus(currentNode, newVal, periodTreeNode, periodInteger, usage);
        changeEntityParentPeriodStatus(currentNode.getParent(), usage);
    }

    /**
     * Same calculation that changeNodePeriodStatus applies to a node, here for a bare mask with no
     * tree. newVal and periodInteger are unboxed, so null for either throws NullPointerException.
     */
    public static Integer getNewValue(Boolean newVal, String periodNumber, Integer periodInteger) {
        BgmdDataLockPeriodTreeNode periodTreeNode = getPeriodNumberMap().get(periodNumber);
        return genNewPeriodInteger(newVal, periodInteger, periodTreeNode);
    }

    /**
     * Walks upward from the given node. When the node's effective mask differs from
     * getChildrenPeriodInteger, the node takes the children's value, and its children are
     * rewritten so each still shows what it showed before. Recursion stops at the first ancestor
     * whose mask already matches, or past the root.
     */
    private static void changeEntityParentPeriodStatus(BgmdEntityTree currentNode, String usage) {
        if(currentNode == null) {
            return;
        }

        int periodInteger = currentNode.getPeriodIntegerCascadeSuper();
        Integer childrenPeriodInteger = currentNode.getChildrenPeriodInteger();

        if(periodInteger != childrenPeriodInteger) {
            currentNode.setPeriodInteger(childrenPeriodInteger);
            for (BgmdEntityTree child : currentNode.getChildren()) {
                Integer childPeriodInteger = child.getPeriodInteger();

                // A child that inherited gets the node's old mask written explicitly, since the
                // node itself has just changed.
                if(childPeriodInteger == null) {
                    child.setPeriodInteger(periodInteger);
                } else {
                    // Children now equal to the node go back to inheriting, except under the
                    // ANALYSIS usage, where explicit values are kept.
                    if(childPeriodInteger.equals(childrenPeriodInteger)) {
                        if(!ViewUsageEnum.ANALYSIS.getIndex().equals(usage)) {
                            child.setPeriodInteger(null);
                        }
                    }
                }
            }
            changeEntityParentPeriodStatus(currentNode.getParent(),usage);
        }
    }

    /**
     * Applies the same toggle to every descendant. parentPeriodInteger is the mask the current
     * node now shows, and each child passes on the mask it ends up with.
     */
    private static void changeEntityChildrenPeriodStatus(BgmdEntityTree currentNode, boolean newVal, BgmdDataLockPeriodTreeNode periodTreeNode, int parentPeriodInteger, String usage) {
        List<BgmdEntityTree> children = currentNode.getChildren();
        if(children != null) {
            for (BgmdEntityTree child : children) {
                // Reset per child so one sibling's result does not carry over to the next.
                int beginParentPeriodInteger = parentPeriodInteger;
                Integer childPeriodInteger = child.getPeriodInteger();
                if(childPeriodInteger != null) {
                    childPeriodInteger = genNewPeriodInteger(newVal, childPeriodInteger, periodTreeNode);
                    // Under ANALYSIS, leaves always keep an explicit mask; otherwise a result
                    // equal to the parent's mask is stored as null.
                    if(ViewUsageEnum.ANALYSIS.getIndex().equals(usage) && child.isLeaf()) {
                        beginParentPeriodInteger = childPeriodInteger;
                        child.setPeriodInteger(childPeriodInteger);
                    } else {
                        if(beginParentPeriodInteger == childPeriodInteger) {
                            child.setPeriodInteger(null);
                        } else {
                            beginParentPeriodInteger = childPeriodInteger;
                            child.setPeriodInteger(childPeriodInteger);
                        }
                    }
                } else {
                    // A child with no mask of its own gets the parent's mask written explicitly,
                    // except an ANALYSIS non-leaf, which stays null.
                    if(ViewUsageEnum.ANALYSIS.getIndex().equals(usage) && child.isLeaf()) {
                        child.setPeriodInteger(beginParentPeriodInteger);
                    } else {
                        if(!ViewUsageEnum.ANALYSIS.getIndex().equals(usage)) {
                            child.setPeriodInteger(beginParentPeriodInteger);
                        }
                    }
                }
                changeEntityChildrenPeriodStatus(child,newVal,periodTreeNode,beginParentPeriodInteger,usage);
            }
        }
    }

    /**
     * Setting ORs in the period and all its descendant bits, then lets changePeriodParent add
     * ancestors whose children are now all locked. Clearing removes the period, its descendants
     * and its ancestors, and also bit 31 via 0x7fffffff. Example with made-up bits: mask 0b1111,
     * descendants 0b0110 and ancestors 0b1000 clear to 0b0001.
     */
    private static int genNewPeriodInteger(boolean newVal, int periodInteger, BgmdDataLockPeriodTreeNode periodTreeNode) {
        if(newVal) {
            periodInteger |= periodTreeNode.getPeriodsCascadeChildren();//  向下联动：同时标记全部子级
            periodInteger = changePeriodParent(periodTreeNode.getParent(), periodInteger);//	向上联动：子级全部标记时父级也标记
        } else {
            periodInteger &= 0x7fffffff & (~periodTreeNode.getPeriodsCascadeChildren()) & (~periodTreeNode.getPeriodsCascadeParents());// 去除可能存在的父子级锁定
        }
        return periodInteger;
    }

    /**
     * Checks each ancestor from the given one up to the root. If every child shares a bit with the
     * mask, the ancestor's own bits are added, and the updated mask is used at the next level. So
     * locking the last month of a quarter can also lock the quarter and then its half year. An
     * ancestor with no children counts as fully locked, and the walk always reaches the root even
     * where an ancestor is left unset.
     */
    public static int changePeriodParent(BgmdDataLockPeriodTreeNode parent, int periodInteger) {
        if (parent == null) {
            return periodInteger;
        }
        boolean checked = true;
        for (BgmdDataLockPeriodTreeNode child : parent.getChildren()) {
            if (!checkLock(periodInteger, child.getPeriods())) {
                checked = false;
                break;
            }
        }
        if (checked) {
            periodInteger = periodInteger | parent.getPeriods();
        }
        periodInteger = changePeriodParent(parent.getParent(), periodInteger);
        return periodInteger;

    }

    /**
     * Pre-order walk that collects only nodes with their own non-null mask, keyed by member
     * number, so inheriting nodes are left out. Under ANALYSIS usage, leaves go to newLockData and
     * other nodes go to newNoLeafLockData; in any other usage every collected node goes to
     * newLockData. A repeated number overwrites the earlier entry.
     */
    public static void buildLockDataMap(BgmdEntityTree entityTree, Map<String, Integer> newLockData,
                                        Map<String, Integer> newNoLeafLockData,
                                        String usage) {
        Integer periodInteger = entityTree.getPeriodInteger();
        if (periodInteger != null) {
            if (ViewUsageEnum.ANALYSIS.getIndex().equals(usage)) {
                if (entityTree.isLeaf()) {
                    newLockData.put(entityTree.getNumber(), periodInteger);
                } else {
                    newNoLeafLockData.put(entityTree.getNumber(), periodInteger);
                }
            } else {
                newLockData.put(entityTree.getNumber(), periodInteger);
            }
        }
        if (CollectionUtils.isNotEmpty(entityTree.getChildren())) {
            for (BgmdEntityTree child : entityTree.getChildren()) {
                buildLockDataMap(child, newLockData, newNoLeafLockData, usage);
            }
        }
    }

    public static Map<String,Integer> getControlDimNumberMap() {
        return controlDimension;
    }

    /**
     * 生成数据组合已被锁定的提示信息
     */
    public static String getTips(Long modelId, final Map<String, String> memberMapByCell) {
        // Returns null without touching the model cache when there is no model or no members to
        // describe.
        if (IDUtils.isEmptyLong(modelId) || MapUtils.isEmpty(memberMapByCell)) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Placeholders are filled in the order period, version, entity, data type, audit trail;
        // memberMapByCell is keyed by dimension number.
        return ResManager.loadResFormat("维度组合：%1； %2； %3； %4； %5，数据组合已被锁定，请申请解锁。", "BgmdDataLockUtils_1", "epm-eb-common",
                tryToGetName(memberMapByCell, modelCache, SysDimensionEnum.BudgetPeriod.getNumber()),
                tryToGetName(memberMapByCell, modelCache, SysDimensionEnum.Version.getNumber()),
                tryToGetName(memberMapByCell, modelCache, SysDimensionEnum.Entity.getNumber()),
                tryToGetName(memberMapByCell, modelCache, SysDimensionEnum.DataType.getNumber()),
                tryToGetName(memberMapByCell, modelCache, SysDimensionEnum.AuditTrail.getNumber())
        );
    }

    /**
     * Yields null when the model cache finds no member for the number the cell holds under this
     * dimension.
     */
    private static String tryToGetName(Map<String, String> memberMapByCell, IModelCacheHelper modelCache, String number) {
        Member member = modelCache.getMember(number, memberMapByCell.get(number));
        if (member == null) {
            return null;
        } else {
            return member.getName();
        }
    }

    /**
     * Indexes run backwards from M12 = 0 through M01 = 11, then Q4 = 12 to Q1 = 15, HF2 = 16, HF1
     * = 17 and YEAR_TOTAL = 18; e.g. M03 gives 9. Any other code gives null, and a null code
     * throws NullPointerException from the string switch.
     */
    public static Integer getApplyPeriodByNumber(String number){
        switch (number) {
            case "M12": return 0;
            case "M11": return 1;
            case "M10": return 2;
            case "M09": return 3;
            case "M08": return 4;
            case "M07": return 5;
            case "M06": return 6;
            case "M05": return 7;
            case "M04": return 8;
            case "M03": return 9;
            case "M02": return 10;
            case "M01": return 11;
            case "Q4": return 12;
            case "Q3": return 13;
            case "Q2": return 14;
            case "Q1": return 15;
            case "HF2": return 16;
            case "HF1": return 17;
            case "YEAR_TOTAL": return 18;
            default: return null;
        }
    }
}
