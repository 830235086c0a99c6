/*
 * Holds the shared state of a tree node: an id, a display name, an optional parent link, a mutable
 * child list, a payload and an opened flag. Subclasses inherit the child bookkeeping and may
 * override it to keep extra counts, as OrgTreeNode does.
 */
package kd.epm.eb.budget.formplugin.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 抽象提供super方式的添加子节点，带层级信息
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected ITreeNode<T> parent;
    /**
     * getChildren returns this list itself, so callers that change it directly skip addChild and
     * its parent link.
     */
    protected List<ITreeNode<T>> children = new ArrayList<>();
    private T userData;
    private boolean isOpened = false;

    public AbstractTreeNode(String id, String name) {
        this(id, name, null);
    }

    public AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public T getData() {
        return userData;
    }

    public void setData(T userData) {
        this.userData = userData;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        children.add(child);
        // Sets the back link after the add, so the child then reports this node as its parent.
        child.setParent(this);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {
        // Matches by id, not identity, so every child sharing the given id is removed; the removed
        // nodes keep their parent link.
        return children.removeIf((p) -> child.getId().equals(p.getId()));
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public boolean removeAll() {
        // Swaps in a fresh list instead of clearing, so a list obtained earlier from getChildren
        // still holds the old children.
        children = new ArrayList<>();
        return true;
    }

    @Override
    public boolean addAllChild(List<ITreeNode<T>> children) {
        // Appends the nodes without setting their parent, unlike addChild.
        return this.children.addAll(children);
    }
}
