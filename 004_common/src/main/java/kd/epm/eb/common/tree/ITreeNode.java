/*
 * Contract for serializable tree nodes with an id, name, payload, parent link, child set and open
 * flag, plus a default leaf test and a depth-limited walk.
 */
package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

public interface ITreeNode<T> extends Serializable {
	Long getId();

	String getName();

	T getData();

	ITreeNode<T> getParent();

	void setParent(ITreeNode<T> parent);

	Set<ITreeNode<T>> getChildren();

	void addChild(ITreeNode<T> child);

	boolean removeChild(ITreeNode<T> child);

	boolean isOpened();

	default boolean isLeaf() {
		if(getChildren()==null || getChildren().size() == 0) {
			return true;
		}
		// A child set that holds only null entries still counts as a leaf.
		for(ITreeNode<T> node : getChildren()) {
			if(node != null) {
				return false;
			}
		}
		return true;
	}

	default void iterate(int maxLevel, Consumer<ITreeNode<T>> callback) {
		callback.accept(this);
		// Pre-order walk: maxLevel 0 visits only this node, 1 adds the direct children, and 2 adds
		// the grandchildren.
		if (maxLevel <= 0) {
			return;
		}
		if(getChildren()==null){
			return;
		}
		for (ITreeNode<T> child : getChildren()) {
			child.iterate(maxLevel - 1, callback);
		}
	}
}
