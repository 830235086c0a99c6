/*
 * Node of the period-lock entity tree, holding its own list of PeriodEnable flags or null to
 * inherit. Flag lists are combined by position, so every list in one tree must share the same
 * period order and length; DataLockUtils gets this by building all of them from one member list.
 * getPeriodEnablesCascadeSuper reads upward to find the effective list,
 * getPeriodEnablesCascadeChildren ANDs a subtree's explicit flags together, and
 * getPeriodEnablesCascadeSuperAndChildren merges the two for display. Equality and hash use only
 * id.
 */
package kd.epm.eb.common.lazytree.datalock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.lazytree.ITreeNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EntityTree implements ITreeNode {

    private static final long serialVersionUID = 7492864465757451767L;

    private long id;
    private String name;
    private String number;

    private EntityTree parent;

    /**
     * Null marks a leaf; an empty list marks a non-leaf whose children may not be loaded yet.
     */
    private List<ITreeNode> children;

    /**
     * Null means no setting of its own; values then come from the nearest ancestor.
     */
    private List<PeriodEnable> periodEnables;

    public EntityTree(long id, String name, String number, EntityTree parent, List<ITreeNode> children, List<PeriodEnable> periodEnables) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parent = parent;
        this.children = children;
        this.periodEnables = periodEnables;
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

    public EntityTree getParent() {
        return parent;
    }

    public void setParent(EntityTree parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ITreeNode> children) {
        this.children = children;
    }

    public List<PeriodEnable> getPeriodEnables() {
        return periodEnables;
    }

    public void setPeriodEnables(List<PeriodEnable> periodEnables) {
        this.periodEnables = periodEnables;
    }

    @Override
    public long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public List<PeriodEnable> getPeriodEnablesCascadeSuperAndChildren() {
        // Starts from the effective inherited list. The result is a new list only when at least
        // one child subtree has explicit flags; otherwise the start list itself is returned.
        List<PeriodEnable> startPeriodEnable = getPeriodEnablesCascadeSuper();
        List<PeriodEnable> returnPeriodEnable = new ArrayList<>(startPeriodEnable.size());

        PeriodEnable rootPeriodEnable, childPeriodEnable;
        if (children != null) {
            for (ITreeNode child : children) {
                EntityTree _child = (EntityTree) child;
                List<PeriodEnable> childPeriodEnables = _child.getPeriodEnablesCascadeChildren();
                // A child whose whole subtree has no explicit flags does not narrow the result.
                if (childPeriodEnables == null || childPeriodEnables.isEmpty()) {
                    continue;
                }
                //计算交集
                if (returnPeriodEnable.isEmpty()) {
                    // For the first contributing child this builds new PeriodEnable objects, so
                    // the ancestor's stored flags stay unchanged. The loop runs over the start
                    // list's length, so the child's list must be at least that long.
                    for (int i = 0; i < startPeriodEnable.size(); i++) {
                        rootPeriodEnable = startPeriodEnable.get(i);
                        childPeriodEnable = childPeriodEnables.get(i);
                        //如果都返回true，则为true
                        returnPeriodEnable.add(new PeriodEnable(rootPeriodEnable.getPeriodNumber(), rootPeriodEnable.isEnable() && childPeriodEnable.isEnable()));
                    }
                } else {
                    // Example: with start [m01 true, m02 true], a first child giving [true, false]
                    // and a second giving [false, true], the result is [false, false].
                    for (int i = 0; i < returnPeriodEnable.size(); i++) {
                        rootPeriodEnable = returnPeriodEnable.get(i);
                        childPeriodEnable = childPeriodEnables.get(i);
                        //因为返回的是真正的树集合，直接计算交集会导致数据更改
                        rootPeriodEnable.setEnable(rootPeriodEnable.isEnable() && childPeriodEnable.isEnable());
                    }
                }
            }
        }
        // With no contributing child, the inherited list itself is returned, so writing to it
        // changes the stored flags.
        if (returnPeriodEnable.isEmpty()) {
            returnPeriodEnable = startPeriodEnable;
        }
        return returnPeriodEnable;
    }

    public List<PeriodEnable> getPeriodEnablesCascadeChildren() {
        // Never reads the parent. If no child contributes, the result is this node's own list,
        // which may be null.
        List<PeriodEnable> returnPeriodEnable = new ArrayList<>(16);
        if (children != null) {
            for (ITreeNode child : children) {
                EntityTree _child = (EntityTree) child;
                List<PeriodEnable> childPeriodEnables = _child.getPeriodEnablesCascadeChildren();
                //叶子结点或没有值
                if (childPeriodEnables == null || childPeriodEnables.isEmpty()) {
                    continue;
                }

                PeriodEnable rootPeriodEnable, childPeriodEnable;
                //计算交集
                //如果自身没有值
                if (this.periodEnables == null) {
                    // Without flags of its own, the node copies the first contributing child's
                    // list and ANDs later children into the copy.
                    if (returnPeriodEnable.isEmpty()) {
                        for (int i = 0; i < childPeriodEnables.size(); i++) {
                            childPeriodEnable = childPeriodEnables.get(i);
                            returnPeriodEnable.add(new PeriodEnable(childPeriodEnable.getPeriodNumber(), childPeriodEnable.isEnable()));
                        }
                    } else {
                        for (int i = 0; i < returnPeriodEnable.size(); i++) {
                            rootPeriodEnable = returnPeriodEnable.get(i);
                            childPeriodEnable = childPeriodEnables.get(i);
                            //因为返回的是真正的树集合，直接计算交集会导致数据更改
                            rootPeriodEnable.setEnable(rootPeriodEnable.isEnable() && childPeriodEnable.isEnable());
                        }
                    }
                }
                //如果自身有值
                else {
                    // With flags of its own, the node ANDs the first contributing child's list
                    // with them into a new list and ANDs later children in place. Example: own
                    // [true, true], child X giving [true, false] and child Y with no flags give
                    // [true, false].
                    if (returnPeriodEnable.isEmpty()) {
                        for (int i = 0; i < childPeriodEnables.size(); i++) {
                            rootPeriodEnable = periodEnables.get(i);
                            childPeriodEnable = childPeriodEnables.get(i);
                            //如果都返回true，则为true
                            returnPeriodEnable.add(new PeriodEnable(childPeriodEnable.getPeriodNumber(), rootPeriodEnable.isEnable() && childPeriodEnable.isEnable()));
                        }
                    } else {
                        for (int i = 0; i < returnPeriodEnable.size(); i++) {
                            rootPeriodEnable = returnPeriodEnable.get(i);
                            childPeriodEnable = childPeriodEnables.get(i);
                            //因为返回的是真正的树集合，直接计算交集会导致数据更改
                            rootPeriodEnable.setEnable(rootPeriodEnable.isEnable() && childPeriodEnable.isEnable());
                        }
                    }
                }
            }
        }
        // A leaf, or a node whose children contribute nothing, reports its own stored list. A
        // parent only reads a child's list and copies values before changing them.
        if (returnPeriodEnable.isEmpty()) {
            returnPeriodEnable = periodEnables;
        }
        return returnPeriodEnable;
    }

    public List<PeriodEnable> getPeriodEnablesCascadeSuper() {
        // Returns the first non-null list found walking up; if no node up to the root has one, the
        // result is an immutable empty list.
        if (periodEnables != null) {
            return periodEnables;
        }
        //递归到上级
        if (this.parent != null) {
            return this.parent.getPeriodEnablesCascadeSuper();
        }

        return Collections.emptyList();
    }

    @Override
    public boolean isLeaf() {
        // Only null children make a leaf; an empty list keeps the node expandable.
        return children == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EntityTree that = (EntityTree) o;

        // Nodes with the same id are equal whatever their other fields hold.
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
}
