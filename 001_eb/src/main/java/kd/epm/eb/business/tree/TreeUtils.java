/*
 * Helpers for ordering the direct children of a tree node. One sorts them in place with a given
 * comparator; the other builds a comparator that pushes nodes of one member source after the rest.
 */
package kd.epm.eb.business.tree;

import java.util.Comparator;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class TreeUtils {
	
	/**
	 * 对节点的子级排序
	 * @param node
	 * @param comparable
	 */
	public static void sortNodes(TreeNode node, Comparator comparable){
		// Does nothing when the node is null, has no children, or no comparator is given. Only
		// direct children are sorted, not deeper levels.
		if(node == null || CollectionUtils.isEmpty(node.getChildren()) || comparable == null){
			return;
		}
		node.getChildren().sort(comparable);
	}


	public static Comparator<TreeNode> getSortByMemberSource(boolean isView) {
		// Nodes whose data is not a map compare as equal, and List.sort is stable, so their order
		// is kept. With isView true and sources [PRESET, other], the result is [other, PRESET].
		Comparator<TreeNode> comp = (n1, n2) -> {
			if (n1.getData() instanceof Map && n2.getData() instanceof Map) {
				Map n1Data = (Map<String, Object>) n1.getData();
				Map n2Data = (Map<String, Object>) n2.getData();
				if (n1Data == null || n2Data == null) {
					return 0;
				}
				String n1Source = (String) n1Data.get("membersource");
				String n2Source = (String) n2Data.get("membersource");
				boolean isViewMember1 = isViewMember(isView, n1Source);
				boolean isViewMember2 = isViewMember(isView, n2Source);
				if (isViewMember1 == isViewMember2) {
					return 0;
				}
				return isViewMember1 ? 1 : -1;
			}
			return 0;
		};
		return comp;
	}

	private static boolean isViewMember(boolean isView, String source) {
		boolean isViewMember;
		// With isView set, PRESET members count as view members; otherwise ANALYZE_VIEW members
		// do.
		if (isView) {
			isViewMember = StringUtils.equals(source, MemberSourceEnum.PRESET.getIndex());
		} else {
			isViewMember = StringUtils.equals(source, MemberSourceEnum.ANALYZE_VIEW.getIndex());
		}
		return isViewMember;
	}
}
