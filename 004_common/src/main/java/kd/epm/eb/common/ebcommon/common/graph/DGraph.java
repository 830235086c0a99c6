package kd.epm.eb.common.ebcommon.common.graph;

import java.util.List;

/**
 * description: 有向图对象
 *
 * @param <V> 节点的数据类型.
 */
public interface DGraph<V> {

	/**
	 * @param elem 新加入的数据.
	 * @return 返回所在数组的索引
	 */
	int add(V elem);

	/**
	 * 添加一条边.
	 */
	void add(Edge<V> edge);

	/**
	 * 删除数据.
	 *
	 * @return 被删除的数据.
	 */
	V remove(V elem);

	/**
	 * 删除一条边
	 */
	Edge<V> remove(Edge<V> edge);

	/**
	 * 根据索引获取对象
	 */
	V get(int index);

	/**
	 * 根据首尾节点查找边.
	 *
	 * @return 如果没找到则返回 null.
	 */
	Edge<V> get(int head, int foot);

	/**
	 * description:从head结点到foot结点的最短路径
	 * @param head 头结点
	 * @param foot 尾节点
	 * @return 返回头尾最短标识之间的所有节点数据
	 */
	List<V> visit(V head, V foot);

	/**
	 * 指定首尾节点,返回路径列表
	 */
	List<List<V>> visitAllRoad(V head, V foot);
}
