/*
 * Holds the ids found by a search and the position of the one in focus; it is serialized to Base64
 * in the page cache so the next and previous moves can resume from it.
 */
package kd.epm.eb.common.lazytree;

import java.io.Serializable;
import java.util.List;

public class SearchInfo implements Serializable {

	private static final long serialVersionUID = -4899075669362169961L;

	/**
	 * 当前检索的匹配索引结果
	 */
	private int currentMatchIndex;

	/**
	 * 检索出满足条件的节点id列表
	 */
	private List<Long> matchNodes;

	public SearchInfo(int currentMatchIndex, List<Long> matchNodes) {
		this.currentMatchIndex = currentMatchIndex;
		this.matchNodes = matchNodes;
	}

	public int getCurrentMatchIndex() {
		return currentMatchIndex;
	}

	public void setCurrentMatchIndex(int currentMatchIndex) {
		this.currentMatchIndex = currentMatchIndex;
	}

	public List<Long> getMatchNodes() {
		return matchNodes;
	}

	public void setMatchNodes(List<Long> matchNodes) {
		this.matchNodes = matchNodes;
	}
}
