/*
 * Keeps one key-to-index table per dimension number and creates a dimension's ItemIndexMap on
 * first write. The same key can therefore hold different indexes in different dimensions.
 */
package kd.epm.eb.common.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 成员编码, 成员数据key 互弄的数据
 */
public class ItemGroupIndexMap<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Map<String, ItemIndexMap<T>> memberIndexMap = new HashMap<>(16);

	public Map<String, ItemIndexMap<T>> getMemberIndexMap() {
		return memberIndexMap;
	}

	public void setMemberIndexMap(Map<String, ItemIndexMap<T>> memberIndexMap) {
		this.memberIndexMap = memberIndexMap;
	}
	
	public Integer getOrPutIndex(String dimNum,T key) {
		ItemIndexMap<T> memberIndex = memberIndexMap.computeIfAbsent(dimNum, dn->new ItemIndexMap<>()); 
		return memberIndex.getOrPutIndexByKey(key);
	}
	
	/**
	 * Returns null when the dimension has no table yet or the index was never assigned.
	 */
	public T getKeyByIndex(String dimNum,Integer index) {
		ItemIndexMap<T> itemIndexMap = memberIndexMap.get(dimNum);
		if (itemIndexMap != null) {
			return itemIndexMap.getKeyByIndex(index);
		}
		return null;
	}
	
	/**
	 * Creates the dimension's table if needed, then hands all keys to batPutKey.
	 */
	public void batPutKeys(String dimNum,Iterable<T> keys){
		ItemIndexMap<T> memberIndex = memberIndexMap.computeIfAbsent(dimNum, dn -> new ItemIndexMap<>());
		memberIndex.batPutKey(keys);
	}
}
