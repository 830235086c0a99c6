/*
 * Appends a new node to a path list, deriving its node index and data index from the current last
 * node.
 */
package kd.epm.eb.common.applybill;

import java.util.List;

public class ApplyBillPathNodeHelper {

	/**
	 * 添加新节点
	 * 
	 * @param isUp
	 * @param rowId
	 * @param nodeText
	 * @param nodeRefDimColumn
	 * @param nodes
	 */
	public static void addNewPathNode(boolean isUp, Long rowId, String nodeText, String nodeRefDimColumn,
			List<EntityPathNode> nodes) {
		// The list must not be empty.
		EntityPathNode lastNode = nodes.get(nodes.size() - 1);
		String newNodeKey = getNewPathNodeKey();
		EntityPathNode newNode = new EntityPathNode(newNodeKey, rowId, nodeText);
		// Going up starts a new snapshot, e.g. last data index 2 gives 3 with node index 1.
		// Otherwise the node keeps data index 2 and takes the last node index plus one.
		if (isUp) {
			newNode.setNodeIndex(1);
			newNode.setNodeDataIndex(lastNode.getNodeDataIndex() + 1);
		} else {
			newNode.setNodeDataIndex(lastNode.getNodeDataIndex());
			newNode.setNodeIndex(lastNode.getNodeIndex() + 1);
		}
		newNode.setRefDimColumnKey(nodeRefDimColumn);

		nodes.add(newNode);
	}

	/**
	 * 获得新节点Key
	 *
	 * @return 新节点Key
	 */
	public static String getNewPathNodeKey() {
		// Keys are "path_" plus the nanosecond timer, which makes keys created in sequence
		// distinct in practice.
		return "path_" + System.nanoTime();
	}
}
