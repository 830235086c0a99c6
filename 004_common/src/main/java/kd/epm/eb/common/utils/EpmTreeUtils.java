/*
 * Builds and expands TreeNode hierarchies from flat rows. setEntryNode groups rows by their
 * "parentid" value, then createNode recursively attaches the rows whose parent is the given head
 * id, using each row's "id" as the head for its own children.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public  class EpmTreeUtils {

	/**
	 * 树全部展开
	 */
	public static void spreadAllNode(TreeNode treenode) {
		// Marks the node and every descendant as opened, depth first.
		if (treenode == null) {
			return;
		}
		treenode.setIsOpened(true);
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode t : nodes) {
				spreadAllNode(t);
			}
		}
	}

	/**
	 * 构建分录树型结构
	 * 
	 * @param root
	 * @return
	 */
	public static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList,String headId) {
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
		return createNode(root, nodeMap,headId);
	}

	private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap,String headId) {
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
				// Example: rows {id 1, parentid 0} and {id 2, parentid 1} with headId "0" give
				// root → 1 → 2; rows whose parent is never reached are left out.
				createNode(entry, nodeMap, entryHeadId);
				children.add(entry);
			}

		}
		return root;
	}
}
