/*
 * Holds one entry grid by column rather than by row. Row ids, change flags, and one list per
 * base-data column and per other column are all addressed by the same row position. Cells are
 * inserted at a row position, and removeRow deletes one position from every list, so the lists
 * must stay the same length. removeRowDataByRowIds depends on that alignment when it deletes rows
 * by id.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 申报单分录数据，基础数据和非基础数据，行Id单独封装存储
 *
 */
public class ApplyBillEntityData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> rowIds;
	private Map<String, List<EntityCellBaseData>> basedata;
	private Map<String, List<Object>> otherData;
	// 行发生变化
	private List<Boolean> rowChanged;

	public ApplyBillEntityData() {
		rowIds = new LinkedList<Long>();
		basedata = new HashMap<String, List<EntityCellBaseData>>();
		otherData = new HashMap<String, List<Object>>();
		rowChanged = new LinkedList<Boolean>();
	}

	public void registBaseData(String... keys) {

	}


	public void setRowChanged(int rowIndex, boolean changed) {
		// An index at or past the current size is ignored, so this never grows the list.
		if (rowIndex < rowChanged.size()) {
			rowChanged.set(rowIndex, changed);
		}
	}

	public List<Long> getRowIds() {
		return rowIds;
	}

	public void addCellBaseData(int rowIndex, String baseDataKey, EntityCellBaseData cellData) {
		// The column list is created the first time its key is used. List.add(index, …) inserts
		// and shifts later cells, and throws if rowIndex is greater than the column's size.
		List<EntityCellBaseData> vals = basedata.computeIfAbsent(baseDataKey, key -> new ArrayList<>(16));
		vals.add(rowIndex, cellData);
	}

	public void addCellOtherData(int rowIndex, String columnKey, Object cellData) {
		List<Object> vals = otherData.computeIfAbsent(columnKey, key -> new ArrayList<>(16));
		vals.add(rowIndex, cellData);
	}

	public void addRowId(int rowIndex, Long rowId) {
		// An index equal to the size appends. A larger index is silently ignored, unlike the cell
		// adders, which throw.
		if (rowIndex <= this.rowIds.size()) {
			this.rowIds.add(rowIndex, rowId);
		}
	}
	
	public int getRowIndexByRowId(Long rowId) {
		// Returns the first position holding the id, or -1 when it is absent.
		return this.rowIds.indexOf(rowId);
	}

	public EntityCellBaseData getCellBaseData(int rowIndex, String baseDataKey) {
		List<EntityCellBaseData> entityCellBaseData = basedata.get(baseDataKey);
		// A missing column or an out-of-range position returns null instead of throwing.
		if (entityCellBaseData != null && rowIndex < entityCellBaseData.size() && rowIndex > -1) {
			return entityCellBaseData.get(rowIndex);
		}

		return null;
	}

	public Object getCellOtherData(int rowIndex, String key) {
		List<Object> objects = otherData.get(key);
		if (objects != null && rowIndex < objects.size() && rowIndex > -1) {
			return objects.get(rowIndex);
		}

		return null;
	}

	public Set<String> getBaseDataKeys() {
		return basedata.keySet();
	}

	public Set<String> getOtherDataKeys() {
		return otherData.keySet();
	}

	public List<EntityCellBaseData> getListDataOfColumn(String baseDataKey) {
		return basedata.get(baseDataKey);
	}

	public List<Object> getOtherDataOfColumn(String key) {
		return otherData.get(key);
	}

	public Long getRowIbByIndex(int index) {

		// An index at or beyond the row count returns null.
		if (index < rowIds.size()) {
			return rowIds.get(index);
		}

		return null;
	}

	public List<Boolean> getRowChanged() {
		return rowChanged;
	}

	/**
	 * index counts only kept rows, because each removal shifts later rows down. Example: with ids
	 * [10,20,30] and {20} deleted, row 10 leaves index at 1, row 20 is removed at 1, and row 30 is
	 * then found at 1. The id is removed through the iterator, so the row-id list is not changed
	 * behind the loop.
	 */
	public void removeRowDataByRowIds(Set<Long> deledRowIds) {
		int index = 0;
		for (Iterator<Long> rowIdsIterator = getRowIds().iterator(); rowIdsIterator.hasNext();) {
			Long rowId = rowIdsIterator.next();
			if (deledRowIds.contains(rowId)) {
				removeRow(index, false);
				rowIdsIterator.remove();
			} else {
				index++;
			}
		}
	}

	/**
	 * Every column list and the change-flag list must have an element at index; pass includeId
	 * false only when the caller removes the row id itself.
	 */
	public void removeRow(int index, boolean includeId) {

		for (String key : getOtherDataKeys()) {
			List<Object> otherDataOfColumn = getOtherDataOfColumn(key);
			otherDataOfColumn.remove(index);
		}

		for (String key : getBaseDataKeys()) {
			List<EntityCellBaseData> cellBaseDataList = getListDataOfColumn(key);
			cellBaseDataList.remove(index);
		}

		getRowChanged().remove(index);
		if (includeId) {
			getRowIds().remove(index);
		}
	}


}
