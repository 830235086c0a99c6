/*
 * Holds the matched row positions of a search and a cursor into them. getCurrentRow reads the row
 * under the cursor, and upCurrentRowIndex moves the cursor one step and returns the new row. The
 * row list is created on first read, so getRowsIndex never returns null.
 */
package kd.epm.eb.common.pojo.serch;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedList;
import java.util.List;

public class EntrySearchInfo {
	
	private List<Integer> rowsIndex;
	private int currentIndex=0;
	
	public List<Integer> getRowsIndex() {
		if(rowsIndex==null){
			rowsIndex=new LinkedList<Integer>();
		}
		return rowsIndex;
	}
	public void setRowsIndex(List<Integer> rowsIndex) {
		this.rowsIndex = rowsIndex;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	@JSONField(serialize = false, deserialize = false)
	public Integer getCurrentRow() {
		// A cursor outside the list, including any cursor on an empty list, yields null instead of
		// throwing.
		if(currentIndex<0 || currentIndex>=getRowsIndex().size()){
			return null;
		}
		return getRowsIndex().get(currentIndex);
	}
	/**
	 * true steps up and false steps down; e.g. with 3 rows and cursor 2, false returns null and
	 * the cursor stays at 2.
	 */
	public Integer upCurrentRowIndex(boolean preOrNext) {
		if(preOrNext&&currentIndex>0){//向上
			currentIndex--;
			return getRowsIndex().get(currentIndex);
		}else if(!preOrNext&&currentIndex<getRowsIndex().size()-1){//向下
			currentIndex++;
			return getRowsIndex().get(currentIndex);
		}
		return null;
	}

}
