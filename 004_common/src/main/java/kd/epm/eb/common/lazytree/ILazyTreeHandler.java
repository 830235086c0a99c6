package kd.epm.eb.common.lazytree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 懒加载树节点接口 回填树节点时不需要填充pid，方法内已处理
 *
 */
public interface ILazyTreeHandler extends Matchable {

	/**
	 * 获取树节点表格的key
	 * 
	 * @return
	 */
	String getEntryKey();

	/**
	 * 根节点是否显示，默认显示
	 * 
	 * @return
	 */
	default boolean isRootVisable() {
		return true;
	}

	/**
	 * 待插入表格的树节点是否需要缓存rowIndex，默认不缓存
	 *
	 * @return
	 */
	default boolean needCacheRowIndex() {
		return false;
	}

	/**
	 * 是否需要折叠所有节点，默认不需要
	 * 
	 * @return
	 */
	default boolean collapseAll() {
		return false;
	}

	/**
	 * 是否需要缓存根节点，默认需要缓存
	 *
	 * @return
	 */
	default boolean cacheRootAfterInit() {
		return true;
	}

	/**
	 * 按序号填充动态行 <br>
	 * 插件实现时，需要实现doFillEntryRow()回填节点的非通用信息，否则节点信息无法回填
	 * @param index
	 * @param row
	 * @param tree
	 */
	default void fillEntryRow(int index, DynamicObject row, ITreeNode tree) {
		// 回填非通用信息
		this.doFillEntryRow(row, tree);

		// 回填通用信息
		this.afterFillEntryRow(index, row, tree);
		// Recorded only after both fill steps, so the node's row index is set once the row is
		// fully populated; the default setRowIndex in ITreeNode ignores it.
		tree.setRowIndex(index);
	}

	/**
	 * 填充特殊字段，pid、isGroupNode除外 <br>
	 * 需要在实现类中填充所插入的树节点信息，否则节点信息无法回填
	 * @param row
	 * @param tree
	 */
	void doFillEntryRow(DynamicObject row, ITreeNode tree);

	/**
	 * 填充通用树字段pid和isGroupNode。可在实现类中重写，扩展需要填充的非通用树字段信息
	 *
	 * @param row
	 * @param tree
	 */
	default void afterFillEntryRow(int index, DynamicObject row, ITreeNode tree) {
		// Parent id comes from the node itself, so implementations of doFillEntryRow need not set
		// pid.
		row.set("pid", tree.getParentId());

		boolean isLeaf = tree.isLeaf();
		// Group flag is the inverse of isLeaf: any non-leaf node, even one with no loaded
		// children, is shown as expandable.
		row.set("isGroupNode", Boolean.valueOf(!isLeaf));
	}
	/**
	 * 用于搜索，当前节点和关键字是否匹配
	 * @param node
	 * @param searchText
	 * @return
	 */
	@Override
	public boolean match(ITreeNode node, String searchText);

	/**
	 * 定位当前选中节点的各级父节点
	 * @param nodeId 当前选中的节点id
	 * @return 当前选中节点的各级父节点
	 */
	List<ITreeNode> findNodeCascadeSuper(Long nodeId, ITreeNode root);

	/**
	 * Page cache key for SearchInfo; handlers sharing one view need distinct keys or their
	 * searches overwrite each other.
	 */
	default String getSearchCacheKey() {
		return  "searchInfo";
	}
}
