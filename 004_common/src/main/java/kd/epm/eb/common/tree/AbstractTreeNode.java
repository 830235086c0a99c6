/*
 * Holds one node of a generic tree: an id, a name, a parent link, an insertion-ordered set of
 * children, an attached data object and an open flag. addChild is the one method that links both
 * directions, while setParent, getChildren and removeChild each touch only one side, so code that
 * edits the tree through them must keep the other side in step itself.
 */
package kd.epm.eb.common.tree;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * @description 树节点的基础实现：id、名称、父节点、按加入顺序保存的子节点、附带数据与展开状态
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;

    protected Long id;
    protected String name;
    protected ITreeNode<T> parent;
    /**
     * Set membership uses the children's equals and hashCode, which this class does not override,
     * so for nodes that keep identity equality the same instance is stored once, but two instances
     * with one id are both kept.
     */
    protected Set<ITreeNode<T>> children = new LinkedHashSet<>();
    private T userData;
    private boolean isOpened = false;

    public AbstractTreeNode() {
    }

    public AbstractTreeNode(Long id, String name) {
        this(id, name, null);
    }

    public AbstractTreeNode(Long id, String name, ITreeNode<T> parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
    public Set<ITreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Adds the child and makes this node its parent.
     */
    @Override
    public void addChild(ITreeNode<T> child) {
        // The child is not taken out of an earlier parent's set, so moving a node needs a
        // removeChild on the old parent first.
        children.add(child);
        child.setParent(this);
    }

    /**
     * Removes every child whose id equals the given child's id, not only the same instance.
     */
    @Override
    public boolean removeChild(ITreeNode<T> child) {
        // Removed nodes keep their parent link; a null id matches only children whose id is also
        // null.
        return children.removeIf(p -> child.getId() == null ? p.getId() == null : child.getId().equals(p.getId()));
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + "}";
    }
}
