/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import java.util.List;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.LinkedHashMap;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree: the nodes the plug-in gave it, the node the user focused, and its click listeners. */
public class TreeView extends Control {

    /** The client's tree state: the node last focused. */
    private final TreeState treeState = new TreeState();

    /** The nodes shown, by id (children included). */
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    /** Clicks asked for while the listeners hear of one: the client sends them after it. */
    private List<String[]> pendingClicks;

    private void keep(TreeNode node) {
        if (node != null && node.getId() != null) {
            nodes.put(node.getId(), node);
            if (node.getChildren() != null) {
                for (TreeNode child : node.getChildren()) {
                    keep(child);
                }
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode treeNode) {
        keep(treeNode);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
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

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
    }

    public void setRootVisible(boolean showRoot) {
    }

    public void focusNode(TreeNode treeNode) {
        keep(treeNode);
        treeState.focus(treeNode == null ? null : treeNode.getParentid(), treeNode == null ? null : treeNode.getId());
    }

    /** Clicks a node: it becomes the focused and selected node, and the click listeners hear of it. */
    public void treeNodeClick(String parentid, String id) {
        if (pendingClicks != null) {
            pendingClicks.add(new String[] {parentid, id});
            return;
        }
        pendingClicks = new ArrayList<>();
        try {
            click(parentid, id);
            while (!pendingClicks.isEmpty()) {
                String[] next = pendingClicks.remove(0);
                click(next[0], next[1]);
            }
        } finally {
            pendingClicks = null;
        }
    }

    private void click(String parentid, String id) {
        // a click on no node (a replayed click of none yet) leaves the node focused as it is
        if (id != null) {
            treeState.focus(parentid, id);
        }
        TreeNodeEvent event = new TreeNodeEvent(this, parentid, id);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    public void updateNode(TreeNode node) {
        keep(node);
    }

    public void addNodes(List _childrens) {
        if (_childrens != null) {
            for (Object child : _childrens) {
                if (child instanceof TreeNode) {
                    keep((TreeNode) child);
                }
            }
        }
    }

    public void checkNodesWithoutChild(List selected) {
    }

    /** The client's state of the tree: the focused node (also the one selected). */
    public class TreeState {

        private String focusNodeId;
        private String focusParentId;

        private void focus(String parentId, String id) {
            focusNodeId = id;
            focusParentId = parentId;
        }

        /** A node as the client hands it back: its id, parent id and text (whether it has children, and whether it is a leaf, when it was told). */
        private Map<String, Object> node(String parentId, String id) {
            Map<String, Object> map = new LinkedHashMap<>();
            TreeNode node = nodes.get(id);
            map.put("id", id);
            String parent = node != null && node.getParentid() != null ? node.getParentid() : parentId;
            // a root node has no parent: the client gives empty text
            map.put("parentid", parent == null ? "" : parent);
            map.put("text", node == null ? null : node.getText());
            if (node != null) {
                map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
            }
            if (node != null && node.isLeaf() != null) {
                map.put("leaf", node.isLeaf());
            }
            return map;
        }

        /** The nodes selected: those ticked in a tree with check boxes, else the focused node. */
        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>(checkedIds);
            if (ids.isEmpty() && focusNodeId != null) {
                ids.add(focusNodeId);
            }
            return ids;
        }

        /** The nodes selected, as getSelectedNodeId gives them: those ticked in a tree with check boxes, else the focused node. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = getCheckedNodes();
            if (selected.isEmpty() && focusNodeId != null) {
                selected.add(node(focusParentId, focusNodeId));
            }
            return selected;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> checked = new ArrayList<>();
            for (String id : checkedIds) {
                checked.add(node(null, id));
            }
            return checked;
        }
    
        public Map<String, Object> getFocusNode() {
            return focusNodeId == null ? null : node(focusParentId, focusNodeId);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedIds);
        }
}

    public void updateNodes(ArrayList arrayList) {
    }

    public void unCheckNodeWithoutChild(String nodeId) {
    }

    public void addTreeNodeClickListener(Object reportListPlugin) {
        if (reportListPlugin instanceof TreeNodeClickListener) {
            addTreeNodeClickListener((TreeNodeClickListener) reportListPlugin);
        }
    }

    public void addTreeNodeQueryListener(Object value) {
    }


    /** The ids of the nodes ticked, in the order ticked. */
    private final List<String> checkedIds = new ArrayList<>();

    public void checkNode(TreeNode next) {
        if (next != null && next.getId() != null && !checkedIds.contains(next.getId())) {
            checkedIds.add(next.getId());
        }
    }

    /** Ticks the nodes given (nodes or their ids). */
    public void checkNodes(List selNodes) {
        for (Object node : selNodes) {
            checkNode(node instanceof TreeNode ? (TreeNode) node : new TreeNode(null, node, null));
        }
    }

    public void addTreeNodeCheckListener(Object listener) {
        if (listener instanceof TreeNodeCheckListener) {
            addTreeNodeCheckListener((TreeNodeCheckListener) listener);
        }
    }

    public void deleteNode(String value) {
        nodes.remove(value);
    }

    public void uncheckNodes(Object selectedNodeId) {
        if (selectedNodeId instanceof List) {
            for (Object id : (List<?>) selectedNodeId) {
                checkedIds.remove(String.valueOf(id));
            }
        }
    }

    public void uncheckNode(String id) {
        checkedIds.remove(id);
    }

    /** A node is ticked or unticked: the tree's check listeners hear of it. */
    public void treeNodeCheck(String parentId, String nodeId, Boolean checked) {
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new kd.bos.form.control.events.TreeNodeCheckEvent(this, parentId, nodeId, Boolean.TRUE.equals(checked)));
        }
    }
}
