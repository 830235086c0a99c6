package kd.epm.eb.budget.formplugin.tree;

import java.io.Serializable;
import java.util.List;

/**
 * Tree node contract; implementations must be serializable because whole trees are serialized into
 * the page cache.
 */
public interface ITreeNode<T> extends Serializable {

    /**
     * id standard interface
     * 
     * @return
     */
    public String getId();

    /**
     * name standard interface
     * 
     * @return
     */
    public String getName();

    /**
     * user data standard interface
     * 
     * @return
     */
    public T getData();

    /**
     * standard getter interface
     * 
     * @return
     */
    public ITreeNode<T> getParent();
    
    /**
     * set parent object reference
     * @param parent
     */
    public void setParent(ITreeNode<T> parent);

    /**
     * get children node
     * @return
     */
    public List<ITreeNode<T>> getChildren();

    /**
     * add child node
     * 
     * @param child
     */
    public void addChild(ITreeNode<T> child);

    /**
     * remove child node
     * @param child
     * @return is remove successfully
     */
    public boolean removeChild(ITreeNode<T> child);
    /**
     * remove all child node
     * @return is remove successfully
     */
    public boolean removeAll();
    /**
     * add child node in bulk
     * @param children
     * @return is add successfully
     */
    public boolean addAllChild(List<ITreeNode<T>> children);
    
    /**
     * get the status the tree node if opened
     * @return
     */
    public boolean isOpened();

    /**
     * build in default method
     * @return node is leaf
     */
    public default boolean isLeaf(){
        // A null children list counts as a leaf, as does an empty one.
        return this.getChildren() == null || this.getChildren().size() == 0;
    }
}
