/*
 * Collects UI state changes for a form as key sets: visibility, editability, read-only columns,
 * and locked row indexes per entry key. Hide/show and enable/disable are kept as opposing pairs,
 * where adding a key to one side removes it from the other, so the last call for a key wins.
 */
package kd.epm.eb.common.applybill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 记录界面变化状态，前端根据变化UI状态
 */
public class BillFieldStatus {
	private Set<String> hideKeys;
	private Set<String> showKeys;
	private Set<String> enableKeys;
	private Set<String> disableKeys;

	//只读
	private Set<String> columnDisableKeys;

	//key实体唯一标识 对rowIndex锁定
	private Map<String,Set<Integer>> disableRowIndex;

	public BillFieldStatus(){
		hideKeys = new HashSet<>(16);
		showKeys = new HashSet<>(16);
		
		enableKeys = new HashSet<>(16);
		disableKeys = new HashSet<>(16);
		
		columnDisableKeys = new HashSet<>(16);
		disableRowIndex = new HashMap<String, Set<Integer>>(16);
	}

	/**
	 * For example, addShowKeys("a") followed by addHideKeys("a") leaves "a" only in hideKeys.
	 * Passing a null array throws NullPointerException from the loop.
	 */
	public void addHideKeys(String ...keys){
		for(String key : keys){
			this.hideKeys.add(key);
			this.showKeys.remove(key);
		}
	}
	
	public void addShowKeys(String ...keys){
		for(String key : keys){
			this.hideKeys.remove(key);
			this.showKeys.add(key);	
		}
	}
	
	public void addEnableKeys(String ...keys){
		for(String key : keys){
			this.disableKeys.remove(key);
			this.enableKeys.add(key);
		}
	}
	
	public void addDisableKeys(String ...keys){
		for(String key : keys){
			this.enableKeys.remove(key);
			this.disableKeys.add(key);			
		}
	}

	/**
	 * Has no opposing set, so keys added here are never removed by another add method.
	 */
	public void addColumnDisableKeys(String ...keys){
		for(String key : keys){
			this.columnDisableKeys.add(key);
		}
	}

	public Set<String> getHideKeys() {
		return hideKeys;
	}

	public Set<String> getShowKeys() {
		return showKeys;
	}

	public Set<String> getEnableKeys() {
		return enableKeys;
	}

	public Set<String> getDisableKeys() {
		return disableKeys;
	}

	public Set<String> getColumnDisableKeys() {
		return columnDisableKeys;
	}

	public Map<String, Set<Integer>> getDisableRowIndex() {
		return disableRowIndex;
	}

	//行锁定
	public void addLockRow( String entryKey , int rowIndex){
		// computeIfAbsent creates the index set the first time an entry key is used, and the set
		// ignores a repeated row index.
		Set<Integer> rowIndexs = this.disableRowIndex.computeIfAbsent(entryKey,k -> new HashSet<>(16));
		rowIndexs.add(rowIndex);
	}
}
