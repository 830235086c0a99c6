/*
 * Holds a spreadsheet's workbook, its filter view and its multi-area position manager, and finds
 * which dynamic base-point region contains a given cell. The lookups use three transient sorted
 * maps built from every base point of every position in the area manager. A lookup builds these
 * maps when they are null, such as after Java deserialization. Only rebuildBasePointInfoLookupMap
 * ever assigns them, so it must be called again after the positions change. A second transient
 * cache maps filter dimension numbers to member numbers, and resetAllCachedMemberList drops it.
 * JSON conversion goes through the serializer and deserializer classes named on the class.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.IDimMember;

@JsonSerialize(using = SpreadManagerSerializer.class)
@JsonDeserialize(using = SpreadManagerDeserializer.class)
public class SpreadManager implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 数据模型定义类{sheet:row-cell}
	 */
	private Book book;
	/**
	 * 筛选数据视图
	 */
	private FilterView filter = null;
	/**
	 * 行列相对区域管理对象
	 */
	private MultiAreaPositionsManager pm;

	/**
	 * BasePoint InnerLine Return Empty
	 */
	private static final BasePointInnerLineInfo[] EmptyBasePointInnerLineInfo = new BasePointInnerLineInfo[0];

	/**
	 * Maps each filter dimension number to its member number and is filled by
	 * getCachedSpreadModelAllFilterDimNumbers. It is transient and JSON-ignored, so it starts null
	 * again after a restore.
	 */
	@JsonIgnore
	private transient Map<String, String> cachedSpreadModelAllFilterDimNumbers;
    /**
     * Holds base-point regions keyed by start row, then by start column. The rows are in
     * descending order, so tailMap(row) yields the start rows at or above row, nearest first.
     */
    @JsonIgnore
	private transient NavigableMap<Integer, TreeMap<Integer, RangeModelWrap>> basePointRangeModelRowIndexMap;
    /**
     * Keeps only the first region registered for each start row; later base points starting on the
     * same row are not kept here.
     */
    @JsonIgnore
	private transient TreeMap<Integer, RangeModelWrap> positionRangeModelRowIndexMap;
    /**
     * Keeps only the first region registered for each start column, in the same first-wins way as
     * the row map.
     */
    @JsonIgnore
	private transient TreeMap<Integer, RangeModelWrap> positionRangeModelColumnIndexMap;

    /**
     * Replaces all three lookup maps, walking positions and base points in the area manager's
     * iteration order. The keys come from the start of the direction range, which always equals
     * the start of the base point's own range.
     */
    public void rebuildBasePointInfoLookupMap() {
		TreeMap<Integer, TreeMap<Integer, RangeModelWrap>> tempBuf = new TreeMap<>();
		positionRangeModelRowIndexMap = new TreeMap<>();
		positionRangeModelColumnIndexMap = new TreeMap<>();
		for (PositionInfo positionInfo : getAreaManager().getPostionInfoSet()
				) {
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()
					) {
				RangeModelWrap rangeModelWrap = new RangeModelWrap(positionInfo, basePointInfo);
				int x = rangeModelWrap.basePointDirectionRange.getX_start();
				int y = rangeModelWrap.basePointDirectionRange.getY_start();
				TreeMap<Integer, RangeModelWrap> tempBufRangeModelMap = null;
				// Creates the row bucket the first time a start row is seen. A second base point
				// with the same start row and start column replaces the earlier one in that
				// bucket.
				if ((tempBufRangeModelMap = tempBuf.get(y)) == null){
					tempBufRangeModelMap = new TreeMap<>();
					tempBuf.put(y,tempBufRangeModelMap);
				}
				tempBufRangeModelMap.put(x,rangeModelWrap);
				if ( !positionRangeModelRowIndexMap.containsKey(y))
					positionRangeModelRowIndexMap.put(y,rangeModelWrap); // positionRangeModelRowIndexMap没有多个值
				if ( !positionRangeModelColumnIndexMap.containsKey(x))
					positionRangeModelColumnIndexMap.put(x,rangeModelWrap);
			}
		}
		// descendingMap is a reversed view over tempBuf, so no copy is made.
		basePointRangeModelRowIndexMap = tempBuf.descendingMap();
	}

	/**
	 * 查找包含(row, column)的BasePoint区域
	 * @param row
	 * @param column
	 * @return
	 */
	public RangeModelWrap getInAreaRangeModelWrapByXY(int row, int column){
		if ( basePointRangeModelRowIndexMap == null)
			rebuildBasePointInfoLookupMap();
		// tailMap on the descending view gives start rows up to row, largest first. Within each
		// row, floorEntry picks the region with the greatest start column up to column, and only
		// that region is checked against the base point's own end row and end column. Example:
		// regions start at (5,2) ending (6,4) and at (3,1) ending (8,9). For cell (6,3), the row-5
		// bucket gives the (5,2) region, which contains the cell and is returned.
		NavigableMap<Integer, TreeMap<Integer, RangeModelWrap>> matchRowMap = basePointRangeModelRowIndexMap.tailMap(row, true);
		if ( !matchRowMap.isEmpty()){
			for (Map.Entry<Integer,TreeMap<Integer,RangeModelWrap>> rowEn :
					matchRowMap.entrySet()) {
				Map.Entry<Integer, RangeModelWrap> matchRangeEntryBuf;
				if ((matchRangeEntryBuf = rowEn.getValue().floorEntry(column)) != null ){
					RangeModelWrap result = matchRangeEntryBuf.getValue();
					RangeModel basePointInfoRange = result.getBasePointInfoRange();
					if (basePointInfoRange.getY_end() >= row &&
							basePointInfoRange.getX_end() >= column  )
						return result;
				}
			}
		}
		// Returns null when no region contains the cell, including when the area manager has no
		// base points.
		return null;
	}

	/**
	 * This and the next two accessors each run a full area lookup and return null when the cell
	 * lies outside every base point.
	 */
	public BasePointInfo getInAreaBasePointInfoByXY(int row, int column){
		RangeModelWrap wrap = getInAreaRangeModelWrapByXY(row, column);
		return  wrap != null ? wrap.getBasePointInfo() : null;
	}

	public PositionInfo getInAreaPositionInfoByXY(int row, int column){
		RangeModelWrap wrap = getInAreaRangeModelWrapByXY(row, column);
		return  wrap != null ? wrap.getPositionInfo() : null;
	}

	public PositionInfo.FloatMemDisplayPattern getInAreaFloatMemDisplayPatternByXY(int row, int column){
		PositionInfo position = getInAreaPositionInfoByXY(row, column);
		return  position != null ? position.getFloatMemDisplayPattern() : null;

	}

    /**
     * 按行(水平)或列查找展开方向上包含(row, column)的区域
     * @param horizontalMode
     * @param row
     * @param column
     * @return
     */
	public RangeModelWrap getInDirectionBasePointInfoAndPositionInfobyXY(boolean horizontalMode, int row, int column) {
        // Only the first region per start row or start column can be found here. floorEntry finds
        // it, and then the whole direction range is checked on both axes.
        if ( positionRangeModelRowIndexMap == null ||
                positionRangeModelColumnIndexMap == null )
            rebuildBasePointInfoLookupMap();
        Map.Entry<Integer, RangeModelWrap> matchMapEntry;
        // Horizontal mode searches by start row; otherwise the search is by start column.
        if ( horizontalMode ){ // 水平方向
            matchMapEntry = positionRangeModelRowIndexMap.floorEntry(row);
        }else
            matchMapEntry = positionRangeModelColumnIndexMap.floorEntry(column);
        // Example: a direction range covering rows 5-6 and columns 2-10 is returned for (6,9) in
        // horizontal mode. For (7,9) the result is null, because row 7 is past the end row.
        if ( matchMapEntry != null ){
            RangeModel basePointDirectionRange = matchMapEntry.getValue().basePointDirectionRange;
            if (basePointDirectionRange.getY_start() <= row && basePointDirectionRange.getY_end() >= row &&
                    basePointDirectionRange.getX_start() <= column && basePointDirectionRange.getX_end() >= column  )
                return matchMapEntry.getValue();
        }
	    return null;
	}

	/**
	 * 获取(row, column)所在BasePoint内偏移位置与该行或列匹配的内部行信息
	 * @param row
	 * @param column
	 * @return
	 */
	public BasePointInnerLineInfo[] getBasePointInnerLineInfos(int row, int column) {
		// Uses the same containment lookup as getInAreaRangeModelWrapByXY, so a cell outside every
		// region gets the shared empty array.
		RangeModelWrap basePointInfo = getInAreaRangeModelWrapByXY(row, column);
		if (basePointInfo == null)
			return EmptyBasePointInnerLineInfo;
		int basePos, comparePos;
		// Direct value 2 measures inner-line offsets along columns from the region's start column;
		// any other value measures them along rows from the start row. Example: with start row 5
		// and row 7, inner lines with offset 2 are kept.
		if ( basePointInfo.getBasePointInfo().getDirect() == 2) {
			basePos = basePointInfo.getBasePointInfoRange().getX_start();
			comparePos = column;
		}else{
			basePos = basePointInfo.getBasePointInfoRange().getY_start();
			comparePos = row;
		}
		List<BasePointInnerLineInfo> items = new ArrayList<BasePointInnerLineInfo>();
		for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInfo().getBasePointInnerLineInfo()
				) {
			if ( basePos + innerInfo.getOffset() == comparePos)
				items.add(innerInfo);
		}
		// When nothing matched, toArray hands back the zero-length constant itself; otherwise it
		// allocates a new array of the right size.
		return items.toArray(EmptyBasePointInnerLineInfo);
	}

	/**
	 * Starts with a one-sheet book named sheetName and an empty position manager. The lookup maps
	 * stay null until their first use.
	 */
	public SpreadManager(String sheetName, FilterView filter){
		this.filter = filter;
		this.book = new Book();
		book.addSheet(new Sheet(sheetName));
		this.pm = new MultiAreaPositionsManager();
	}

	public MultiAreaPositionsManager getAreaManager(){
		return pm;
	}
	
	public void setAreaManager(MultiAreaPositionsManager pm){
		this.pm = pm;
	}

	public FilterView getFilter() {
		return filter;
	}

	public void setFilter(FilterView filter) {
		this.filter = filter;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	/**
	 * Returns true as soon as any sheet reports a change for isOnlyMd. A book with no sheets gives
	 * false.
	 */
	public boolean hasModified(boolean isOnlyMd){
		for(int i = 0; i < book.getSheetCount(); i++) {
			if(book.getSheet(i).hasModified(isOnlyMd)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Calls getFilter() and both of its domains without null checks, so it needs a filter with
	 * page and view-point domains. Clearing the dimension-number map makes the next getter call
	 * rebuild it.
	 */
	public void resetAllCachedMemberList() {
		getFilter().getPageDomain().resetCachedMemberList();
		getFilter().getViewPointDomain().resetCachedMemberList();
		cachedSpreadModelAllFilterDimNumbers = null;
	}

	@JsonIgnore
	public Map<String, String> getCachedSpreadModelAllFilterDimNumbers() {
		// Built once and then returned as the same mutable map until resetAllCachedMemberList
		// runs. With a null filter, the cached map stays empty.
		if ( cachedSpreadModelAllFilterDimNumbers == null ){
			cachedSpreadModelAllFilterDimNumbers = new HashMap<>();
			if ( filter!= null ) {
				List<IDimMember> listMemmber;
				if (filter.getPageDomain() != null &&
						(listMemmber = filter.getPageDomain().getAllMembers()) != null) {
					for (IDimMember member :
							listMemmber) {
						cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
					}
				}

				// View-point members are put after page members, so a dimension present in both
				// ends up with the view-point member's number.
				List<IDimMember> listMemmber1;
				if (filter.getViewPointDomain() != null &&
						(listMemmber1 = filter.getViewPointDomain().getAllMembers()) != null) {
					for (IDimMember member :
							listMemmber1) {
						cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
					}

				}
			}
		}
		return cachedSpreadModelAllFilterDimNumbers;
	}

	/**
	 * Pairs a base point with its position and precomputes three ranges: the base point's own
	 * dynamic range, the position's whole area, and the direction range that stretches the base
	 * point to the edge of that area.
	 */
	public static class RangeModelWrap {
		private PositionInfo positionInfo;
		private BasePointInfo basePointInfo;
		private RangeModel positionInfoRange;
		private RangeModel basePointInfoRange;
		private RangeModel basePointDirectionRange;
		private int _cachedHashCode = -1;

		public PositionInfo getPositionInfo() {
			return positionInfo;
		}

		public BasePointInfo getBasePointInfo() {
			return basePointInfo;
		}

		public RangeModel getPositionInfoRange() {
			return positionInfoRange;
		}

		public RangeModel getBasePointInfoRange() {
			return basePointInfoRange;
		}

		public RangeModel getBasePointDirectionRange() {
			return basePointDirectionRange;
		}

		public RangeModelWrap(PositionInfo positionInfo, BasePointInfo basePointInfo) {
			this.positionInfo = positionInfo;
			this.basePointInfo = basePointInfo;
			basePointInfoRange = new RangeModel(basePointInfo.getDynaRange());
			positionInfoRange = new RangeModel(positionInfo.getAreaRange());
	        // Direct 1 keeps the base point's rows and stretches the end column to the area's end
	        // column. Any other value keeps its columns and stretches the end row to the area's
	        // end row. Example: base rows 5-6 and columns 2-4 in an area ending at column 10 and
	        // row 20. Direct 1 gives rows 5-6, columns 2-10; otherwise the result is rows 5-20,
	        // columns 2-4.
	        if ( basePointInfo.getDirect() == 1 ) {
	            basePointDirectionRange = new RangeModel(basePointInfoRange.getX_start(),
	                    positionInfoRange.getX_end(), basePointInfoRange.getY_start(), basePointInfoRange.getY_end());
	        }else {
	            basePointDirectionRange = new RangeModel(basePointInfoRange.getX_start(),
	                    basePointInfoRange.getX_end(), basePointInfoRange.getY_start(), positionInfoRange.getY_end());
	        }
	        // The hash comes only from the base point's dynamic range, not from the position.
	        _cachedHashCode = basePointInfo.getDynaRange().hashCode();
		}
		
		@Override
		public int hashCode() {
			return _cachedHashCode;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality compares hash codes only, so two wraps whose dynamic ranges hash alike are
			// equal whatever their positions.
			if ( obj instanceof RangeModelWrap){
				return _cachedHashCode == ((RangeModelWrap) obj).hashCode();
			}
			return false;
		}

	}
}
