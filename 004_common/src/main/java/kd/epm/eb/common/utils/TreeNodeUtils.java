/*
 * Builds, copies, flattens and sorts TreeNode hierarchies whose data is a HashMap of named
 * properties. createTreeNodeByObject makes unlinked nodes from DynamicObjects. createTree and
 * createTreeContainShare link a map of such nodes, keyed by id, under their parents, and the share
 * variant then sorts each level by "dseq" and id. Property access casts node data to a map, so
 * every node handled must carry one.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

@SuppressWarnings("rawtypes")
public class TreeNodeUtils {
	
	
    /**
     * Children are not copied. A HashMap payload is copied into a new map, so puts on the clone
     * leave the original's map unchanged, while any other data type is not carried over.
     */
    public static TreeNode cloneNode(TreeNode node) {
        TreeNode newNode = new TreeNode();
        newNode.setId(node.getId());
        newNode.setParentid(node.getParentid());
        newNode.setText(node.getText());
        newNode.setLeaf(node.isLeaf());
        Object data = node.getData();
        if(data instanceof HashMap) {
        	Map<String, Object> map = new HashMap<>((HashMap)data);
        	newNode.setData(map);
        }
        return newNode;
    }

    /**
     * A source node with null children keeps null children rather than an empty list.
     */
    public static TreeNode cloneTree(TreeNode node) {
        TreeNode treeNode = cloneNode(node);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            List<TreeNode> newChilden = new ArrayList<>(10);
            treeNode.setChildren(newChilden);
            for (TreeNode child : children) {
                newChilden.add(cloneTree(child));
            }
        }
        return treeNode;
    }

    /**
     * Node data that is null causes a NullPointerException, and data that is not a HashMap causes
     * a ClassCastException. A value of the wrong type for T fails only where the caller uses it.
     */
    public static <T> T getNodeProperties(String key, TreeNode node) {
        Map<String, Object> data = (HashMap) node.getData();
        return (T) data.get(key);
    }

    public static void writeProperties(String key, Object value, TreeNode node) {
        Map<String, Object> data = (HashMap) node.getData();
        data.put(key, value);
    }

    // 将树转为list，注意跳过前端需要的虚节点非叶子
    public static void treeConvertList(TreeNode root, List<TreeNode> list) {
        // The root is always added in preorder, and a skipped child drops its whole subtree.
        list.add(root);
        List<TreeNode> children = root.getChildren();
        if (children!=null) {
            for (TreeNode child : children) {
                // 跳过加载节点
                if("-2".equals(child.getId()))
                    continue;
                treeConvertList(child, list);
            }
        }
    }

    public static TreeNode createTreeNodeByObject(DynamicObject object, String text, String... properties) {
        // Property names are trimmed, so " name" is read and stored under "name".
        TreeNode node = new TreeNode(object.getString("parent"), object.getString("id"), text);
        Map<String, Object> data = new HashMap<>(16);

        for (String property : properties) {
            String trim = property.trim();
            data.put(trim, object.get(trim));
        }
        node.setData(data);

        return node;

    }

    /**
     * Nodes with parent id "0" are left unattached, and the root's own entry is skipped so it is
     * not added under itself. Nodes whose parent is missing from the map go under root. Siblings
     * follow the map's iteration order.
     */
    public static TreeNode createTree(Map<String, TreeNode> map, TreeNode root) {
        for (Map.Entry<String, TreeNode> entry : map.entrySet()) {
            if (entry.getKey().equals(root.getId())) {
                continue;
            }
            TreeNode node = entry.getValue();
            String parentid = node.getParentid();
            if ("0".equals(parentid)) {
                continue;
            }
            TreeNode parent = map.get(parentid);
            if (parent == null) {
                parent = root;
            }
            List<TreeNode> children = parent.getChildren();
            if (children == null) {
                children = new ArrayList<>(10);
                parent.setChildren(children);
            }
            children.add(node);
        }
        return root;
    }

    public static TreeNode createTreeContainShare(Map<String, TreeNode> members, TreeNode root, Map<String, List<TreeNode>> shareMemberGroupByParent) {
        for (Map.Entry<String, TreeNode> entry : members.entrySet()) {
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            // Share nodes are attached before the root and "0" checks, so even the root and
            // top-level members receive theirs.
            List<TreeNode> shareNodes = shareMemberGroupByParent.get(id);
            if (shareNodes != null) {
                node.addChildren(shareNodes);
                writeProperties("isleaf", false, node);
            }
            String parentId = node.getParentid();
            if ("0".equals(parentId) || id.equals(root.getId())) {
                continue;
            }
            TreeNode parent = members.get(parentId);
            if (parent == null) {
                parent = root;
            }
            List<TreeNode> children = parent.getChildren();
            if (children == null) {
                children = new ArrayList<>(10);
                parent.setChildren(children);
            }
            children.add(node);
        }

        // Sorting at the end makes sibling order independent of map iteration order and of when
        // share nodes were added.
        ListSortByDseq(root);
        return root;
    }

    public static void ListSortByDseq(TreeNode root) {
        List<TreeNode> children = root.getChildren();
        if (children != null && children.size() > 0) {
            children.sort(getDseqComparator());
            for (TreeNode child : children) {
                ListSortByDseq(child);
            }
        }
    }

    public static int getTreeNodesCount(TreeNode root) {
        List<TreeNode> children = root.getChildren();
        int count = 1;
        if (children != null) {
            for (TreeNode child : children) {
                count += getTreeNodesCount(child);
            }
        }
        return count;
    }


    public static Comparator getDseqComparator() {
        Comparator<TreeNode> comparator = new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                // With dseq 3 against 5 the result is -2, so the first node sorts earlier. When
                // dseq is equal, ids "12" and "9" compare as the numbers 12 and 9. A missing dseq
                // or a non-numeric id throws during the sort.
                int dseq = ((Integer) getNodeProperties("dseq", o1)) - ((Integer) getNodeProperties("dseq", o2));
                if (dseq == 0) {
                    Long id1 = Long.parseLong(o1.getId());
                    Long id2 = Long.parseLong(o2.getId());
                    return id1.compareTo(id2);
                }
                return dseq;
            }
        };
        return comparator;
    }


    /**
     * One list is passed down the recursion and returned, collecting non-null values for key in
     * preorder.
     */
    public static List<? extends Object> getPropertiesFromTree(List<? extends Object> list, TreeNode root, String key) {
        if (list == null) {
            list = new ArrayList<>(10);
        }

        if (getNodeProperties(key, root) != null) {
            list.add(getNodeProperties(key, root));
        }
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getPropertiesFromTree(list, child, key);
            }
        }

        return list;
    }
}
