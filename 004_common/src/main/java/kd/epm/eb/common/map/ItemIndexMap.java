/*
 * Gives each distinct key a small integer index and maps in both directions. Only indexKeyMap is
 * serialized; the key-to-index map is transient and rebuilt from it on first use, so lookups call
 * initKeyIndexMap before reading it.
 */
package kd.epm.eb.common.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 成员数据key索引数组
 */
public class ItemIndexMap<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private transient Map<T,Integer> keyIndexMap;
	private Map<Integer,T> indexKeyMap = new HashMap<>(16);
	
	public Map<T, Integer> getKeyIndexMap() {
		// May be null until a lookup or initKeyIndexMap runs.
		return keyIndexMap;
	}

	public void setKeyIndexMap(Map<T, Integer> keyIndexMap) {
		this.keyIndexMap = keyIndexMap;
	}

	public Integer getIndexByKey(T key) {
		initKeyIndexMap();
		return keyIndexMap.get(key);
	}
	
	public Integer getOrPutIndexByKey(T key) {
		Integer index = getIndexByKey(key);
		if (index == null) {
			index = putNewKey(key);
		}
		return index;
	}
	
	private Integer putNewKey(T key) {
		// Indexes start at 1 and grow by one: on an empty map "a" gets 1, then "b" gets 2. This
		// relies on keyIndexMap having been built by getIndexByKey.
		Integer index = keyIndexMap.size() + 1;
		keyIndexMap.put(key, index);
		indexKeyMap.put(index, key);
		return index;
	}

	public T getKeyByIndex(Integer index) {
		return indexKeyMap.get(index);
	}
	
	public void initKeyIndexMap() {
		if (keyIndexMap == null) {
			keyIndexMap = new HashMap<>(16);
			indexKeyMap.forEach((index,key)->keyIndexMap.put(key, index));
		}
	}
	
	public void batPutKey(Iterable<T> keys) {
		initKeyIndexMap();
		// Keys already present, or repeated within keys, keep their existing index.
		keys.forEach(this::getOrPutIndexByKey);
	}

}
