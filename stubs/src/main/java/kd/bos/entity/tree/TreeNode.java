/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** A node of a tree control: id, parent id, text, data, children. */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private Boolean leaf;
    private String longNumber;
    private String longText;
    private String type;
    private String color;
    private boolean disabled;
    private boolean expend;

    public TreeNode() {
    }

    public TreeNode(Object parentid, Object id, Object text) {
        this.parentid = parentid == null ? null : String.valueOf(parentid);
        this.id = id == null ? null : String.valueOf(id);
        this.text = text == null ? null : String.valueOf(text);
    }

    public TreeNode(Object parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text, String type) {
        this(parentid, id, text);
        this.type = type;
    }

    public TreeNode(String parentid, String id, String text, Map data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id == null ? null : String.valueOf(id);
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(Object parentid) {
        this.parentid = parentid == null ? null : String.valueOf(parentid);
    }

    public String getText() {
        return text;
    }

    public void setText(Object text) {
        this.text = text == null ? null : String.valueOf(text);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }

    @SuppressWarnings("unchecked")
    public TreeNode addChildren(List list) {
        if (list != null) {
            for (Object o : list) {
                addChild((TreeNode) o);
            }
        }
        return this;
    }

    public TreeNode deleteChildNode(String childId) {
        if (children != null) {
            for (TreeNode c : children) {
                if (childId.equals(c.getId())) {
                    children.remove(c);
                    return c;
                }
                TreeNode d = c.deleteChildNode(childId);
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The node of this id in this subtree. */
    public TreeNode getTreeNode(Object nodeId) {
        return getTreeNode(nodeId == null ? null : String.valueOf(nodeId), Integer.MAX_VALUE);
    }

    /** The node of this id within the given depth of this subtree. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode c : children) {
                TreeNode f = c.getTreeNode(nodeId, depth - 1);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public int getNodeLevel(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int l = c.getNodeLevel(nodeId, level + 1);
                if (l >= 0) {
                    return l;
                }
            }
        }
        return -1;
    }

    /** The nodes from this one down to the node of the id. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (pathTo(nodeId, path)) {
            return path;
        }
        return new ArrayList<>();
    }

    private boolean pathTo(String nodeId, List<TreeNode> path) {
        path.add(this);
        if (nodeId != null && nodeId.equals(id)) {
            return true;
        }
        if (children != null) {
            for (TreeNode c : children) {
                if (c.pathTo(nodeId, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    /** Visits this subtree to the given depth. */
    public void iterate(int depth, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (depth > 0 && children != null) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(depth - 1, consumer);
            }
        }
    }

    /** Adds to hits the nodes whose text contains the search text, to the given depth. */
    @SuppressWarnings("unchecked")
    public void getTreeNodeListByText(List hits, String search, int depth) {
        if (text != null && search != null && text.contains(search)) {
            hits.add(this);
        }
        if (depth > 0 && children != null) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(hits, search, depth - 1);
            }
        }
    }

    public void setIsOpened(boolean opened) {
        this.isOpened = opened;
    }

    public boolean isExpend() {
        return expend || isOpened;
    }

    public void setLeaf(Object leaf) {
        this.leaf = leaf == null ? null : Boolean.valueOf(String.valueOf(leaf));
    }

    public Boolean isLeaf() {
        return leaf == null ? children == null || children.isEmpty() : leaf;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
