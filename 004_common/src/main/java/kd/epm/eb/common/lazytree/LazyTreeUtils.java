/*
 * Depth-first walks over an ITreeNode tree: one finds the node with a given id, the other collects
 * the ids of nodes a Matchable accepts, root first and then each child's subtree in list order. A
 * null child list ends a branch.
 */
package kd.epm.eb.common.lazytree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 懒加载树工具类
 *
 */
public class LazyTreeUtils {
	
	/**
	 * 在指定树中查找指定节点id的节点
	 * @param nodeId
	 * @param root
	 * @return
	 */
	public static ITreeNode getChildNodeByNodeId(Long nodeId, ITreeNode root) {
		ITreeNode node = null;
		// Returns the first node in pre-order whose id equals nodeId, or null when none does;
		// Long.equals is called on nodeId, so it must not be null.
		if (nodeId.equals(root.getId())) {
			node = root;
		} else if (root.getChildren() != null) {
			for (Iterator<Object> iterator = root.getChildren().iterator(); iterator.hasNext();) {
				Object childNode = iterator.next();
				node = getChildNodeByNodeId(nodeId, (ITreeNode) childNode);
				if (node != null) {
					break;
				}
			}
		}
		return node;
	}

	/**
	 * 按匹配条件搜索
	 *  @param rootNode 根节点树
	 * @param searchText
	 */
	public static List<Long> searchMember(ITreeNode rootNode, String searchText, Matchable matchable) {
		List<Long> matchNode = new ArrayList<>(16);
		// Order example: root R with children A (child A1) and B, where only A1 and B match, gives
		// [A1, B]; an empty list means nothing matched.
		if (matchable.match(rootNode, searchText)) {
			matchNode.add(rootNode.getId());
		}
		// 查找子集是否满足
		searchChild(rootNode, searchText, matchable, matchNode);

		return matchNode;
	}

	/**
	 * 递归查询子节点是否匹配
	 * @param rootNode
	 * @param searchText
	 * @param matchNode
	 */
	private static void searchChild(ITreeNode rootNode, String searchText,Matchable matchable, List<Long> matchNode) {
		List children = rootNode.getChildren();
		if (children != null && !children.isEmpty()) {
			children.forEach(treeNode -> {
				ITreeNode _treeNode = (ITreeNode) treeNode;
				if (matchable.match(_treeNode, searchText)) {
					matchNode.add(_treeNode.getId());
				}
				// 查找子集是否满足
				searchChild(_treeNode, searchText, matchable, matchNode);
		    });
		}
	}

}
