/*
 * Tracks a navigation path over entry data. nodes is the path in order, and nodeEntityData holds
 * the data snapshots that nodes point to through their data index. Truncation by key cuts both
 * lists after the matched node, so the last node and the last snapshot are the current ones.
 * Several nodes can share one snapshot.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 申报单单个分录数据封装类，包含路径节点封装
 *
 */
public class ApplyBillEntityNodeData implements Serializable {

	private static final long serialVersionUID = 1L;
	List<ApplyBillEntityData> nodeEntityData;
	List<EntityPathNode> nodes;

	public ApplyBillEntityNodeData() {
		nodeEntityData = new ArrayList<ApplyBillEntityData>(16);
		nodes = new ArrayList<EntityPathNode>(16);
	}


	public List<ApplyBillEntityData> getNodeEntityData() {
		return nodeEntityData;
	}

	public List<EntityPathNode> getNodes() {
		return nodes;
	}

	/**
	 * 根据节点按key移除该节点之后的所有数据
	 * 
	 * @param nodeKey
	 */
	public void removeNodeDataByKey(String nodeKey) {
		if (nodeKey != null) {
			EntityPathNode nodeByKey = getNodeByKey(nodeKey);
			if (nodeByKey != null) {
				// Keeps snapshots up to and including the node's data index; the subList is copied
				// into a new list, so later changes do not go through a view of the old list. The
				// data index must be less than the list size.
				this.nodeEntityData = new ArrayList<>(
						nodeEntityData.subList(0, nodeByKey.getNodeDataIndex() + 1));
				int index = nodes.indexOf(nodeByKey);
				if (index < nodes.size()) {
					this.nodes = new ArrayList<>(nodes.subList(0, index + 1));
				}
			}
		}
	}

	public ApplyBillEntityData getNodeDataByKey(String nodeKey) {
		ApplyBillEntityData entityData = null;
		if (nodeKey != null) {
			EntityPathNode node = getNodeByKey(nodeKey);
			if (node != null) {
				int nodeDataIndex = node.getNodeDataIndex();
				// A data index past the stored snapshots yields null rather than an exception.
				if (nodeDataIndex < nodeEntityData.size()) {
					entityData = nodeEntityData.get(nodeDataIndex);
				}
			}
		}

		return entityData;
	}

	public EntityPathNode getNodeByKey(String nodeKey) {
		for (EntityPathNode pathNode : nodes) {
			if (pathNode.getNodeKey().equals(nodeKey)) {
				return pathNode;
			}
		}

		return null;
	}

	public String getCurrentDimColumnKey() {
		String currentDimColumnKey = null;
		if (nodes.size() > 0) {
			// The current key comes from the last node; with no nodes the result is null.
			currentDimColumnKey = nodes.get(nodes.size() - 1).getRefDimColumnKey();
		}

		return currentDimColumnKey;
	}

	public void addNodeData(ApplyBillEntityData nodeData) {
		nodeEntityData.add(nodeData);
	}

	public void addNode(EntityPathNode node) {
		nodes.add(node);
	}

	public ApplyBillEntityData getCurrentNodeData() {

		// Requires at least one snapshot; an empty list throws.
		return nodeEntityData.get(nodeEntityData.size() - 1);
	}

	public ApplyBillEntityData getPreNodeData() {
		// With only one snapshot, that same snapshot is returned as the previous one.
		if (nodeEntityData.size() > 1) {
			return nodeEntityData.get(nodeEntityData.size() - 2);
		}

		return nodeEntityData.get(nodeEntityData.size() - 1);
	}

	/**
	 * 移除从关联维度列匹配的节点开始之后的所有节点
	 *
	 * @param refDimColKey
	 */
	public void removeNodeByRefDimColKey(String refDimColKey) {
		// Removes the first node whose key matches and every node after it; with no match the path
		// is unchanged. refDimColKey must not be null.
		Iterator<EntityPathNode> iterator = nodes.iterator();
		boolean match = false;
		while (iterator.hasNext()) {
			if (refDimColKey.equals(iterator.next().getRefDimColumnKey())) {
				match = true;
			}
			if (match) {
				iterator.remove();
			}
		}
	}

	public EntityPathNode getCurrentNode() {

		// Requires a non-empty path.
		return nodes.get(nodes.size() - 1);
	}
}
