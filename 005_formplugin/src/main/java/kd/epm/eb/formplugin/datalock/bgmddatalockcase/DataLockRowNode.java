/*
 * Tree node of the lock table. Each node knows its parent id, its parent and children, the period
 * keys locked for it, and the table row it was placed in. Parent and child links are set
 * separately: addChild does not set the child's parent.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.lazytree.ITreeNode;

/**
 * 数据锁定实体树的一个节点：组织及其锁定的期间；行号为节点在表格中的行（未加载时为空）.
 */
public class DataLockRowNode implements ITreeNode<DataLockRowNode> {

    private static final long serialVersionUID = 1L;

    private Long id;

    private long parentId;

    private String entityName;

    private String entityNumber;

    private DataLockRowNode parent;

    private final List<DataLockRowNode> children = new ArrayList<>(16);

    /**
     * Insertion-ordered and free of duplicates; callers change it through the returned live set.
     */
    private final Set<String> lockPeriods = new LinkedHashSet<>(16);

    private Integer rowIndex;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        // A null parent id is stored as 0, since the field is a primitive long.
        this.parentId = parentId == null ? 0L : parentId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DataLockRowNode getParent() {
        return parent;
    }

    public void setParent(DataLockRowNode parent) {
        this.parent = parent;
    }

    @Override
    public List<DataLockRowNode> getChildren() {
        return children;
    }

    public void addChild(DataLockRowNode child) {
        children.add(child);
    }

    @Override
    public boolean isLeaf() {
        // A node counts as a leaf whenever its children list is empty, including before any
        // children are added.
        return children.isEmpty();
    }

    public Set<String> getLockPeriods() {
        return lockPeriods;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    @Override
    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }
}
