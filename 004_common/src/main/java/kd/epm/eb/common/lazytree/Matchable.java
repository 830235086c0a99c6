package kd.epm.eb.common.lazytree;

/**
 * 查询条件匹配方法，如果查询条件满足返回true，否则返回false
 */
@FunctionalInterface
public interface Matchable {

	/**
	 * 用于搜索，当前节点和关键字是否匹配
	 * @param node
	 * @param searchText
	 * @return
	 */
	boolean match(ITreeNode node, String searchText);
}
