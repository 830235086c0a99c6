/*
 * Builds and reshapes TreeNode trees. setEntryNode and setEntryNodeWithBreak group flat rows of
 * string maps by parentid and pass the groups to createNode, which recursively hangs rows under
 * headId as new nodes. spreadAllNode marks a whole subtree as opened. filterTree prunes leaves
 * that fail a predicate and edits the given tree in place.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;

public class BCMTreeUtils {

    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
            return;
        } else {
            treenode.setIsOpened(true);
            if (null != treenode.getChildren()) {
                List<TreeNode> nodes = treenode.getChildren();
                for (TreeNode t : nodes) {
                    spreadAllNode(t);
                }
            }
        }
    }

    /**
     * Rows whose parentid chain never reaches headId are left out. New nodes are appended to any
     * children root already has.
     */
    public static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /**
     * 分割断点节点挂到树上（末默认挂在最上层
     * 注意：字符串类型id
     */
    public static TreeNode setEntryNodeWithBreak(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        Set<String> membIds = new HashSet<>();

        rootNodeList.forEach((memb) -> {
            membIds.add(memb.get("id"));
        });

        for (Map<String, String> node : rootNodeList) {
            // 判断是否为断点
            String parentId = node.get("parentid");
            // A row whose parent is not among the row ids is a break point and hangs directly
            // under headId. For example, if A has parent X and X is absent, and B has parent A,
            // then A goes under the head and B goes under A.
            if (!membIds.contains(parentId)) {
                parentId = headId;
            }

            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /**
     * 将树过滤，数据符合规则
     */
    public static TreeNode filterTree(final TreeNode root, final Predicate<? super TreeNode> predicate) {

        if (root == null || predicate == null) throw new IllegalArgumentException();

        // wayStack is the path from the root to the current node. indexStack holds, for each node
        // entered, the index of the child visited last. Equal sizes mean the top node has not been
        // entered yet; one extra index means the scan is back at it after a child.
        Stack<TreeNode> wayStack = new Stack<>();

        Stack<Integer> indexStack = new Stack<>();

        wayStack.push(root);

        indexStack.push(0);

        while (wayStack.size() != 0) {

            TreeNode current = wayStack.peek();

            if (current.getChildren() != null && current.getChildren().size() > 0) {
                if (wayStack.size() == indexStack.size()) {
                    wayStack.push(current.getChildren().get(0));
                    indexStack.push(0);
                } else if (wayStack.size() + 1 == indexStack.size()) {
                    int nextPoint = indexStack.peek() + 1;
                    if (nextPoint < current.getChildren().size()) {
                        indexStack.pop();
                        wayStack.push(current.getChildren().get(nextPoint));
                        indexStack.push(nextPoint);
                    } else {
                        indexStack.pop();
                        wayStack.pop();
                    }
                } else {
                    continue;
                }
            } else {

                if (current.getChildren() != null && current.getChildren().size() != 0) continue;

                // Only leaves are tested. Inner nodes whose children survive are kept without a
                // test, while a node whose children were all removed becomes a leaf and is tested
                // itself.
                boolean CouldView = predicate.test(current);
                if (!CouldView) {

                    TreeNode self = wayStack.pop();
                    int selfIndex = indexStack.pop();

                    // A root leaf that fails the test leaves nothing, so null is returned.
                    if (wayStack.size() == 0) return null;

                    TreeNode parent = wayStack.peek();

                    // The child's index was popped with it, so the scan restarts at the parent's
                    // first child, and siblings already kept are tested again.
                    parent.getChildren().remove(selfIndex);

                } else {
                    wayStack.pop();
                }
            }
        }

        return root;

    }

    /**
     * Sets parentid, and sets id and text from the row's id and name keys, recursing on each row's
     * id before adding the node. If no group exists under headId, root is returned unchanged.
     */
    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();

                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

}
