/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import java.util.List;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView {

    public void deleteAllNodes() {
    }

    public void addNode(TreeNode treeNode) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void showNode(Object id) {
    }

    public Object getTreeState() {
        return null;
    }

    public void expand(String value) {
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
    }

    public void setRootVisible(boolean showRoot) {
    }

    public void focusNode(TreeNode treeNode) {
    }

    public void treeNodeClick(String parentid, String id) {
    }

    public void updateNode(TreeNode node) {
    }

    public void addNodes(List _childrens) {
    }

    public void checkNodesWithoutChild(List selected) {
    }
}
