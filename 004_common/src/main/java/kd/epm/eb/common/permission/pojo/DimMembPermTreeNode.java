/*
 * Node of a dimension member permission tree. Each node holds its member's id, number and name,
 * one permission byte per permission group, a linked list of children with back links to the
 * parent, a display seq used for ordering and an optional custom data map. Permission bits are
 * read and written through DimMembPermType for a given group index. Indexes at or beyond the array
 * length are ignored by setters and read as no permission by getters. iterate and
 * getChildNodeByNodeId walk the subtree depth first.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员权限树节点，按权限分组保存节点的权限值
 */
@Deprecated
public class DimMembPermTreeNode implements Comparable, Serializable {
    /**
     * The length is fixed by permSize at construction. The index checks below only test the upper
     * bound, so a negative group index raises ArrayIndexOutOfBoundsException.
     */
    private byte[] permNums;
    private String membNumber;
    private Long membId;
    private String membName;
    private List<DimMembPermTreeNode> children = new LinkedList<>();
    private Map<String, Object> customData;
    /**
     * compareTo orders nodes by this value, ascending.
     */
    private int dseq = 0;
    private DimMembPermTreeNode parent;
    private boolean enable = true;
    private int globalSeq;

    public int getGlobalSeq() {
        return this.globalSeq;
    }

    public void setGlobalSeq(int globalSeq) {
        this.globalSeq = globalSeq;
    }

    public DimMembPermTreeNode(Long membId, String membNum, String membName, int permSize) {
        this.membId = membId;
        this.membName = membName;
        this.membNumber = membNum;
        this.permNums = new byte[permSize];
    }

    public byte[] getPermNums() {
        return permNums;
    }

    public void setPermNums(byte[] permNums) {
        this.permNums = permNums;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getMembNumber() {
        return membNumber;
    }

    public void setMembNumber(String membNumber) {
        this.membNumber = membNumber;
    }

    /**
     * This returns the same list as getChildren.
     */
    public List<DimMembPermTreeNode> getChilds() {
        return children;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Long getMembId() {
        return membId;
    }

    public String getMembName() {
        return membName;
    }

    /**
     * This returns the custom data map typed as Object.
     */
    public Object getData() {
        return customData;
    }

    public DimMembPermTreeNode getParent() {
        return parent;
    }

    public void setParent(DimMembPermTreeNode parent) {
        this.parent = parent;
    }

    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }

    /**
     * There is no duplicate check, and the child's parent link is reassigned to this node.
     */
    public void addChild(DimMembPermTreeNode child) {
        this.children.add(child);
        child.setParent(this);
    }

    public boolean removeChild(DimMembPermTreeNode child) {
        // Every direct child with the same member id is removed, matched by id rather than
        // identity. The removed node's parent link is left as it was. child.getMembId() must not
        // be null.
        return this.children.removeIf(p -> child.getMembId().equals(p.getMembId()));
    }

    /**
     * Null entries do not count as children, so a node whose list holds only nulls is a leaf.
     */
    public boolean isLeaf() {
        if (this.getChildren() == null || this.getChildren().size() == 0) {
            return true;
        }
        for (DimMembPermTreeNode node : this.getChildren()) {
            if (node != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从当前节点开始按层向下遍历树
     *
     * @param maxLevel 最大遍历层级
     * @param callback 处理函数，具体处理时，需要进行自定义
     */
    public void iterate(int maxLevel, Consumer<DimMembPermTreeNode> callback) {
        // The walk is pre-order: the node itself comes first, then each child with one level less.
        // With maxLevel 0 only this node is visited, and with maxLevel 1 this node and its direct
        // children are visited.
        callback.accept(this);
        if (maxLevel > 0 && this.getChildren() != null) {
            for (DimMembPermTreeNode child : this.getChildren()) {
                child.iterate(maxLevel - 1, callback);
            }
        }
    }

    public void setMembName(String membName) {
        this.membName = membName;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    @Override
    public int compareTo(Object o) {
        // The subtraction gives a negative result when this node's dseq is smaller, so sorting
        // puts lower dseq first.
        return this.getDseq() - ((DimMembPermTreeNode) o).getDseq();
    }

    /**
     * 查询当前节点下是否包括membId的节点，如果有就返回该节点，否则返回null
     */
    public DimMembPermTreeNode getChildNodeByNodeId(Long nodeId) {
        DimMembPermTreeNode node = null;
        // nodeId must be non-null. The search checks this node first, then searches each child's
        // subtree in list order and stops at the first match.
        if (nodeId.equals(this.getMembId())) {
            node = this;
        } else if (this.getChildren() != null) {
            Iterator<DimMembPermTreeNode> iterator = this.getChildren().iterator();
            while (iterator.hasNext()) {
                DimMembPermTreeNode childNode = iterator.next();
                if ((node = childNode.getChildNodeByNodeId(nodeId)) != null) {
                    break;
                }
            }
        }

        return node;
    }

    /**
     * The result is true if the type's bit is set in any group.
     */
    public boolean hasPerm(DimMembPermType permType) {
        for (byte permNum : this.permNums) {
            if (permType.hasPerm(permNum)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPerm(DimMembPermType permType, int groupIndex) {
        if (groupIndex < this.permNums.length) {
            byte permNum = this.permNums[groupIndex];
            return permType.hasPerm(permNum);
        }
        return false;
    }

    /**
     * The group's byte is read, the type's bit is set or cleared through DimMembPermType, and the
     * byte is written back, leaving the other bits as they were.
     */
    public void setPerm(int groupIndex, DimMembPermType permType, boolean hasPerm) {
        if (groupIndex < this.permNums.length) {
            byte permNum = this.permNums[groupIndex];
            permNum = permType.setPermValue(permNum, hasPerm);

            this.permNums[groupIndex] = permNum;
        }
    }

    public void setPerm(int groupIndex, byte permVal) {
        if (groupIndex < this.permNums.length) {
            this.permNums[groupIndex] = permVal;
        }
    }

    /**
     * The result is 0 when the node has no permission groups.
     */
    public byte getFirstPermVal() {
        return this.getPermVal(0);
    }

    public byte getPermVal(int groupIndex) {
        if (groupIndex < this.permNums.length) {
            return this.permNums[groupIndex];
        }
        return 0;
    }

    /**
     * The node can extend when the DATAPERMEXTENDS bit is set in the given group.
     */
    public boolean canExtends(int groupIndex) {
        return hasPerm(DimMembPermType.DATAPERMEXTENDS, groupIndex);
    }

    public void setExtends(int groupIndex, boolean canExtends){
        setPerm(groupIndex, DimMembPermType.DATAPERMEXTENDS, canExtends);
    }

    /**
     * The result is 0 when there is no custom data, and null when the map has no "creator" entry.
     * A stored value must be a Long or the cast fails.
     */
    public Long getMembCreator() {
        if (customData == null) {
            return 0L;
        }

        return (Long) customData.get("creator");
    }
}
