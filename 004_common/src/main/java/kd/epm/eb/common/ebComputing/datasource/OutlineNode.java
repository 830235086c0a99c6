/*
 * Models one member of a dimension outline tree whose children are loaded lazily from the tree
 * structure service and attached as further OutlineNode objects. extendDirectChildren fills one
 * level and extendAllChildren walks the whole subtree, holding a lock on the model id object. Once
 * the tree is loaded, a bottom-up level is computed per node: leaves are 0 and each parent is one
 * more than its highest child. collectNodesByLevel groups non-leaf nodes by that level. A shared
 * node takes its children-independent data, such as its level, from the base member it points to.
 */
package kd.epm.eb.common.ebComputing.datasource;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.ebComputing.util.TreeStructureServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.utils.ToStringHelper;

import org.apache.commons.lang3.StringUtils;

public class OutlineNode {
    private long id;
    private String number;
    private String aggOprt;
    private int seq;
    private int level;
    private DimensionInfo dimensionInfo;
    private StorageTypeEnum storageType;
    private boolean isShare = false;
    /**
     * Volatile so the unlocked first check in extendAllChildren sees values written by another
     * thread inside the synchronized block.
     */
    private volatile boolean hasExtend = false;
    private volatile boolean hasExtendAllChildren = false;
    private OutlineNode parent;
    private TreeMap<Integer, OutlineNode> children;
    private List<OutlineNode> directChildren = new ArrayList<>(0);
    private boolean isLeaf;
    private Object modelId;
    private OutlineNode baseMember;
    private boolean isSkipAggOprt = false;
    /**
     * -100 marks the level as not yet computed; getEssBaseLevel fills it on first use and returns
     * the cached value afterwards.
     */
    private int essBaseLevel = -100;
    private int sibling;


    public OutlineNode getBaseMember() {
        return baseMember;
    }

    public void setBaseMember(OutlineNode baseMember) {
        this.baseMember = baseMember;
    }

    public List<OutlineNode> getDirectChildren() {
        return directChildren;
    }

    public boolean hasExtend() {
        return hasExtend;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public long getId() {
        return id;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        Preconditions.checkArgument(number != null);
        this.number = number;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public boolean isSkipAggOprt() {
        return isSkipAggOprt;
    }

    public int getSeq() {
        return seq;
    }

    public int getLevel() {
        return level;
    }

    private int getEssBaseLevel() {
        if (essBaseLevel == -100) {
            essBaseLevel = builtinEssBaseLevel();
        }
        return essBaseLevel;
    }

    /**
     * Example: a leaf gives 0, a parent of two leaves gives 1, and a node whose children have
     * levels 0 and 2 gives 3. Each child's level is itself cached, so a subtree is only walked
     * once.
     */
    private int builtinEssBaseLevel() {
        // A shared node has no children of its own here and reports its base member's level. It
        // throws if extendDirectChildren has not yet set that base member.
        if (this.isShare) {
            if (this.baseMember == null) {
                throw new RuntimeException(ResManager.loadKDString("共享节点未设置指向的节点.", "OutlineNode_0", "epm-eb-common", new Object[0]));
            }
            return this.baseMember.getEssBaseLevel();
        } else {
            if (this.isLeaf) {
                return 0;
            } else {
                int max = Integer.MIN_VALUE;
                for (OutlineNode node : this.directChildren) {
                    int t = node.getEssBaseLevel();
                    if (t > max) {
                        max = t;
                    }
                }
                return max + 1;
            }
        }
    }

    public String getDimension() {
        return this.dimensionInfo.getDimensionNumber();
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public OutlineNode getParent() {
        return parent;
    }

    public void setParent(OutlineNode parent) {
        this.parent = parent;
    }

    public TreeMap<Integer, OutlineNode> getChildren() {
        return children;
    }

    public void setChildren(TreeMap<Integer, OutlineNode> children) {
        Preconditions.checkArgument(children != null);
        this.children = children;
    }

    public int getSibling() {
        return sibling;
    }

    public void setSibling(int sibling) {
        this.sibling = sibling;
    }

    /**
     * The root of a dimension carries the dimension's own number, which is how it is told apart
     * from ordinary members.
     */
    public MetadataTypes getNodeType() {
        return number.equals(dimensionInfo.getDimensionNumber()) ? MetadataTypes.Dimension : MetadataTypes.Member;
    }

    public OutlineNode(long id, String number, String aggOprt,
                       int seq, int level, DimensionInfo dimensionInfo,
                       StorageTypeEnum storageType,
                       boolean isLeaf,
                       boolean isShare,
                       Object modelId) {
        this.id = id;
        this.number = number;
        this.aggOprt = aggOprt;
        // The skip flag is fixed at construction because aggOprt has no setter.
        // collectNodesByLevel reads it to decide whether a shared node is followed.
        this.isSkipAggOprt = AggOprtEnum.SKIP.getName().equals(aggOprt);
        this.seq = seq;
        this.level = level;
        this.dimensionInfo = dimensionInfo;
        this.storageType = storageType;
        this.isLeaf = isLeaf;
        this.isShare = isShare;
        this.modelId = modelId;
    }


    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public boolean isDynamicType() {
        return storageType == StorageTypeEnum.DYNAMIC;
    }

    /**
     * Non-account nodes are queried at most once. For the account tree entity the query runs on
     * every call, and even for leaves, because those children depend on the runtime year and
     * period. For a shared node, the base node is looked up by this node's number and fully
     * extended before this node's own children are read.
     */
    public void extendDirectChildren() {
        String entityNumber = dimensionInfo.getEntityNumber();
        if (!hasExtend || "epm_accountmembertree".equals(entityNumber)) {
            IOutline outline = dimensionInfo.getOutline();
            if (!isShare) {
                if (!isLeaf || "epm_accountmembertree".equals(entityNumber)) {
                    queryDirectChildren(entityNumber, this.id, outline);
                }
            } else {
                OutlineNode baseNode = outline.getAggNode(dimensionInfo.getDimensionNumber(), this.number);
                setBaseMember(baseNode);
                baseNode.extendAllChildren();
                if (!isLeaf || "epm_accountmembertree".equals(entityNumber)) {
                    queryDirectChildren(entityNumber, this.id, outline);
                }
            }
            // The leaf flag is recomputed from what was actually loaded. For example, a
            // non-account node marked non-leaf whose query returns nothing becomes a leaf.
            this.isLeaf = directChildren.isEmpty();
            hasExtend = true;
        }
    }

    /**
     * Double-checked locking: the flags are read once without the lock and again inside it. Every
     * node holding the same modelId object shares the lock, and because Java monitors are
     * reentrant, the recursive calls on children do not block each other. Account-tree nodes skip
     * both checks and are re-extended on every call.
     */
    public void extendAllChildren() {
        boolean isaccount = "epm_accountmembertree".equals(dimensionInfo.getEntityNumber());
        if (!hasExtendAllChildren || isaccount) {
            synchronized (modelId) {
                if (!hasExtendAllChildren || isaccount) {
                    if (!hasExtend || isaccount) {
                        extendDirectChildren();
                    }
                    List<OutlineNode> directChildren = this.getDirectChildren();
                    if (!directChildren.isEmpty()) {
                        directChildren.forEach(OutlineNode::extendAllChildren);
                    }
                    hasExtendAllChildren = true;
                }
            }
        }
    }

    /**
     * Children are visited before this node, so the whole subtree's levels are cached bottom-up.
     * Leaves (level 0) are never added. Shared nodes are not added themselves; they forward to
     * their base member unless their aggregation is skip.
     */
    public void collectNodesByLevel(Map<Integer, Set<OutlineNode>> essBaseLevelMap) {
        if (isShare) {
            if (!isSkipAggOprt()) {
                getBaseMember().collectNodesByLevel(essBaseLevelMap);
            }
        } else {
            List<OutlineNode> directChildren = this.getDirectChildren();
            if (!directChildren.isEmpty()) {
                directChildren.forEach(child -> child.collectNodesByLevel(essBaseLevelMap));
            }
            int essLevel = this.getEssBaseLevel();
            if (essLevel > 0) {
                // The per-level set is a HashSet, so nodes that are equal by number are stored
                // only once per level even if reached through several shared paths.
                Set<OutlineNode> outlineNodeSet = essBaseLevelMap.computeIfAbsent(essLevel, k -> new HashSet<>());
                outlineNodeSet.add(this);
            }
        }
    }

    private void queryDirectChildren(String entityNumber, Object pid, IOutline outline) {
        // The year and period are only passed on for the account tree query.
        String year = outline.getComputingContext().getRuntimeFy();
        String period = outline.getComputingContext().getRuntimePeriod();
        List<IDNumberTreeNode> chidren = entityNumber.equals("epm_accountmembertree")
                ? TreeStructureServiceHelper.getAccountDirectChild(pid, dimensionInfo.getOutline().getModelNum(), year, period)
                : TreeStructureServiceHelper.getDirectChild(entityNumber, pid, getSelectFields(), dimensionInfo.getOutline().getModelNum());
        // Clearing first makes a repeated query, as happens for account trees, replace the list
        // rather than append duplicates.
        directChildren.clear();
        chidren.forEach(entry -> {
            //共享成员
            if (entry.isShare()) {
                directChildren.add(dimensionInfo.getOutline().trans2OutlineNode(entry));
            } else {
                directChildren.add(dimensionInfo.getOutline().getOrCreateOutlineNode(entry));
            }
        });
    }

    public OutlineNode convert2OutlineNode(DynamicObject obj) {
        return dimensionInfo.getOutline().trans2OutlineNode(obj);
    }

    private String getSelectFields() {
        return Outline.getSelectFields();
    }

    /**
     * Equality uses only the member number, so a shared node and the base node it was resolved
     * from, which carry the same number, compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OutlineNode bean = (OutlineNode) obj;
        return StringUtils.equals(bean.number, number);
    }

    /**
     * Matches equals by hashing only the number; Objects.hashCode gives 0 for a null number.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

}
