/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.tree;

import java.util.List;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.Map;

public class TreeNode {

    public TreeNode() {
    }

    public TreeNode(Object id, String value, String name, boolean value2) {
    }

    public TreeNode(Object value, Object value2, String text) {
    }

    public TreeNode(Object value, String value2, Object value3) {
    }

    public void setIsOpened(boolean opened) {
    }

    public List<TreeNode> getChildren() {
        return null;
    }

    public void setChildren(List children) {
    }

    public void setParentid(Object headId) {
    }

    public void setId(Object id) {
    }

    public void setText(Object text) {
    }

    public String getId() {
        return null;
    }

    public void setData(Object data) {
    }

    public void addChild(TreeNode child) {
    }

    public void setColor(String color) {
    }

    public TreeNode getTreeNode(String key, int value) {
        return null;
    }

    public String getParentid() {
        return null;
    }

    public Object getText() {
        return null;
    }

    public void setLeaf(Object leaf) {
    }

    public Object isLeaf() {
        return null;
    }

    public Object getData() {
        return null;
    }

    public void addChildren(List list) {
    }

    public TreeNode getTreeNode(Object nodeId) {
        return null;
    }

    public void setLongNumber(String number) {
    }

    public void setDisabled(boolean disabled) {
    }

    public boolean isDisabled() {
        return false;
    }

    public Collection<? extends TreeNode> getChildPathNodes(String id) {
        return null;
    }

    public boolean isExpend() {
        return false;
    }

    public Object getType() {
        return null;
    }

    public void iterate(int value, Consumer consumer) {
    }

    public void getTreeNodeListByText(List hitNode, String search, int value) {
    }

    public void setType(String storagetype) {
    }

    public TreeNode(String value, String value2, String value3, String value4) {
    }

    public TreeNode(String value, String id, String value2, Map dataMap) {
    }

    public int getNodeLevel(String key, int value) {
        return 0;
    }

    public String getLongNumber() {
        return null;
    }

    public TreeNode deleteChildNode(String id) {
        return null;
    }

    public void setLongText(String shareName) {
    }

    public void addChild(int i, TreeNode levelThreeNode) {
    }
}
