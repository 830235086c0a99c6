/*
 * Keeps the node ids found by a tree search and the position of the selected one.
 * getNodeId(boolean) steps to the neighbouring id and moves the cursor only when that position
 * holds an id, so the stored index stays valid for the next step.
 */
package kd.epm.eb.common.pojo.serch;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class TreeSearchInfo {
	
	private List<String> nodeIds;
	private int currentIndex=0;
	
	public List<String> getNodeIds() {
		if(nodeIds==null){
			nodeIds=new ArrayList<String>(16);
		}
		return nodeIds;
	}
	public void setNodeIds(List<String> nodeIds) {
		this.nodeIds = nodeIds;
	}
	
	@JSONField(serialize = false, deserialize = false)
	public String getCurrentId() {
		return getNodeId(currentIndex);
	}
	
	@JSONField(serialize = false, deserialize = false)
	private String getNodeId(int nodeIndex) {
		
		// Out-of-range positions, such as -1 before the first id, give null.
		if(nodeIndex<0 || nodeIndex>=nodeIds.size()){
			return null;
		}
		return nodeIds.get(nodeIndex);
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	@JSONField(serialize = false, deserialize = false)
	public String getNodeId(boolean preOrNext) {
		// true asks for the previous id and false for the next; e.g. cursor 0 with true asks for
		// index -1, gets null and leaves the cursor at 0.
		int index=preOrNext?currentIndex-1:currentIndex+1;
		String nodeId=getNodeId(index);
		if(nodeId!=null){
			setCurrentIndex(index);
			return nodeId;
		}else{
			return null;
		}
	}

}
