package kd.epm.eb.common.lazytree;

import java.io.Serializable;
import java.util.List;

/**
 * 懒加载节点需要实现的接口
 *
 */
public interface ITreeNode<T extends ITreeNode> extends Serializable {

	/**
	 * 当前节点在表格中的顺序
	 *
	 * @param rowIndex
	 */
	default void setRowIndex(Integer rowIndex) {

	}

	/**
	 * 节点id
	 * @return
	 */
	Long getId();

	/**
	 * 父节点id
	 * @return
	 */
	long getParentId();

	/**
	 * 获取子节点列表
	 * @return
	 */
	List<T> getChildren();

	/**
	 * 当前节点是否是叶子节点
	 * @return
	 */
	boolean isLeaf();

}
