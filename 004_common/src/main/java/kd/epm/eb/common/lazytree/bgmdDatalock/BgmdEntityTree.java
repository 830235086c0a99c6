/*
 * Node of an entity tree in which each node holds its own lock integer, or null to inherit one.
 * Parent and children are separate fields set through the constructor or setters.
 * getPeriodIntegerCascadeSuper reads upward through parent, while getChildrenPeriodInteger and
 * getNodeByNumber read downward through children. Equality and hash use only id.
 */
package kd.epm.eb.common.lazytree.bgmdDatalock;

import java.util.List;

import kd.epm.eb.common.lazytree.ITreeNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BgmdEntityTree implements ITreeNode<BgmdEntityTree> {

    private static final long serialVersionUID = -2192737512515571676L;

    private long id;
    private String name;
    private String number;

    private BgmdEntityTree parent;

    private List<BgmdEntityTree> children;

    /**
     * Null means the node has no setting of its own and takes its ancestors' value.
     */
    private Integer periodInteger;

    public BgmdEntityTree(long id, String name, String number, BgmdEntityTree parent, List<BgmdEntityTree> children, Integer periodInteger) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parent = parent;
        this.children = children;
        this.periodInteger = periodInteger;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BgmdEntityTree getParent() {
        return parent;
    }

    public void setParent(BgmdEntityTree parent) {
        this.parent = parent;
    }

    @Override
    public List<BgmdEntityTree> getChildren() {
        return children;
    }

    public void setChildren(List<BgmdEntityTree> children) {
        this.children = children;
    }

    public Integer getPeriodInteger() {
        return periodInteger;
    }

    public void setPeriodInteger(Integer periodInteger) {
        this.periodInteger = periodInteger;
    }

    @Override
    public long getParentId() {
        // A root reports parent id 0.
        return parent == null ? 0L : parent.getId();
    }

    /**
     * 级联上级，如果当前没有，递归到上级，没有就返回默认的
     */
    public int getPeriodIntegerCascadeSuper() {

        // Example: if this node and its parent are both null and the grandparent holds 5, the
        // result is 5; if every node up to the root is null, the result is 0.
        if (getPeriodInteger() != null) {
            return getPeriodInteger();
        }
        //递归到上级
        if (getParent() != null) {
            return getParent().getPeriodIntegerCascadeSuper();
        }

        return 0;
    }

    /**
     * 用于计算直接子节点所有周期的交集
     */
    public Integer getChildrenPeriodInteger() {
        // Starts null, so the first child's value is taken as it is and later values are ANDed in.
        // Example: children resolving to 6 and 3 give 6 & 3 = 2. Each child resolves through
        // getPeriodIntegerCascadeSuper, so a child holding null inherits from this node. With no
        // children the result stays null.
        Integer periodInteger = null;
        if (CollectionUtils.isNotEmpty(getChildren())) {
            for (BgmdEntityTree child : getChildren()) {
                Integer childPeriodInteger = child.getPeriodIntegerCascadeSuper();
                if (periodInteger == null) {
                    periodInteger = childPeriodInteger;
                } else {
                    periodInteger = periodInteger & childPeriodInteger;
                }
            }
        }

        return periodInteger;
    }

    @Override
    public boolean isLeaf() {
        // Both a null and an empty child list count as a leaf.
        return children == null || children.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BgmdEntityTree that = (BgmdEntityTree) o;

        // Two nodes with the same id are equal whatever their name, number or links, and hashCode
        // agrees with this.
        return new EqualsBuilder()
                .append(id, that.id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .toHashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public BgmdEntityTree getNodeByNumber(String number) {
        // Depth-first, pre-order search that returns the first node whose number matches, or null
        // if none in the subtree does. Because equals is called on this node's number, that number
        // must be non-null.
        if (this.number.equals(number)) {
            return this;
        }
        if (getChildren() != null) {
            for (BgmdEntityTree child : getChildren()) {
                BgmdEntityTree nodeByNumber = child.getNodeByNumber(number);
                if (nodeByNumber != null) {
                    return nodeByNumber;
                }
            }
        }
        return null;
    }
}
