package kd.epm.eb.common.tree;

import java.util.Set;
import kd.epm.eb.common.tree.model.ExpenseItemTree;

public abstract class AbstractTreeNode<T> {

    public AbstractTreeNode() {
        // GAP: body to write
    }

    public AbstractTreeNode(Long id, String name) {
        // GAP: body to write
    }

    public AbstractTreeNode(Long id, String name, ITreeNode parent) {
        // GAP: body to write
    }

    public void addChild(ITreeNode<Object> child) {
        // GAP: body to write
    }

    public boolean removeChild(ITreeNode<Object> child) {
        // GAP: body to write
        return false;
    }

    public Set<ExpenseItemTree> getChildren() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setParent(AbstractTreeNode parent) {
        // GAP: body to write
    }

    public void addChild(Object child) {
        // GAP: body to write
    }

    public void SetIsOpened(boolean value) {
        // GAP: body to write
    }
}
