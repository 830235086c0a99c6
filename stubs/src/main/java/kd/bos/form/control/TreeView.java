/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import java.util.List;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import java.util.ArrayList;
import java.util.Map;
import kd.bos.form.IFormView;

public class TreeView extends Control {

    /** The client's tree state: the node last focused. */
    private final TreeState treeState = new TreeState();

    public void deleteAllNodes() {
    }

    public void addNode(TreeNode treeNode) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void showNode(Object id) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void collapse(String nodeId) {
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
        treeState.focusNodeId = treeNode == null ? null : treeNode.getId();
    }

    public void treeNodeClick(String parentid, String id) {
    }

    public void updateNode(TreeNode node) {
    }

    public void addNodes(List _childrens) {
    }

    public void checkNodesWithoutChild(List selected) {
    }

    public static class TreeState {

        private String focusNodeId;

        public List<String> getSelectedNodeId() {
            return new ArrayList<>();
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return new ArrayList<>();
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return new ArrayList<>();
        }
    
        public Map<String, Object> getFocusNode() {
            return null;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>();
        }
}

    public void updateNodes(ArrayList arrayList) {
    }

    public void unCheckNodeWithoutChild(String nodeId) {
    }

    public void addTreeNodeClickListener(Object reportListPlugin) {
    }

    public void addTreeNodeQueryListener(Object value) {
    }


    public void checkNode(TreeNode next) {
    }

    public void checkNodes(List selNodes) {
    }

    public void addTreeNodeCheckListener(Object reportSchemeEditPlugin) {
    }

    public void deleteNode(String value) {
    }

    public void uncheckNodes(Object selectedNodeId) {
    }

    public void uncheckNode(String id) {
    }

    public void treeNodeCheck(String value, String value2, Boolean value3) {
    }

    public IFormView getView() {
        return null;
    }
}
