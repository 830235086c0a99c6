/*
 * Parses spreadsheet coordinates such as "C7" or "B2:D5" into zero-based, inclusive column (x) and
 * row (y) bounds. It then answers containment questions, lists the covered cells, rows and
 * columns, and formats the bounds back into coordinates through ExcelUtils. The string constructor
 * runs each half of a range through getColAxisIndex to find where the letters end, then passes the
 * letters to pos2X and the digits to pos2Y. Instances can be changed through two equivalent sets
 * of setters, and equals and hashCode compare only the four bounds.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class RangeModel{
	/**
	 * x bounds are zero-based column indexes and y bounds are zero-based row indexes; both ends
	 * are inclusive.
	 */
	private int x_start = 0;
	
	public void setXStart(int xStart) {
		x_start = xStart;
	}

	public int getXStart() {
		return x_start;
	}

	private int x_end = 0;
	
	public void setXEnd(int xEnd) {
		x_end = xEnd;
	}

	public int getXEnd() {
		return x_end;
	}

	private int y_start = 0;
	
	public void setYStart(int yStart) {
		y_start = yStart;
	}

	public int getYStart() {
		return y_start;
	}

	private int y_end = 0;
	
	/**
	 * Character code of '0', subtracted from a digit character to get its numeric value.
	 */
	private static final int ZeroCharValue = '0';

	public void setYEnd(int yEnd) {
		y_end = yEnd;
	}

	public int getYEnd() {
		return y_end;
	}

	/**
	 * 获取索引列字母部分的起止位置
	 */
	private static int getColAxisIndex(String pos, int start, int end) {
		// Returns the index of the first non-letter between start and end, which is where the row
		// digits begin. This fast path covers a single leading letter, e.g. "B12" gives 1.
		if (end - start > 1 && Character.isLetter(pos.charAt(start)) && !Character.isLetter(pos.charAt(start + 1))) {
			return start + 1;
		}
		// Otherwise the scan starts at the third character, so the first two are taken as letters;
		// "AB12" gives 2. If no non-letter is found before end, as in "ABC", it throws.
		for (int index = start + 2; index < end; index++) {
			if (!Character.isLetter(pos.charAt(index))) {
				return index;
			}
		}
		throw new KDBizException((ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0","epm-eb-common", pos)));
	}

	/**
	 * A~Z，返回下标x索引值（0~n）如：A:0 AA:26
	 */
	private static int pos2X(String pos, int start, int colAxisIndex) {

		// Starting at -1 turns the base-26 letter value, where A is 1, into a zero-based index:
		// "A" gives 1-1=0 and "AA" gives 26+1-1=26. The exponent counts positions left of
		// colAxisIndex, so it also works when start lies after the colon.
		int count = -1;
		for (int i = start; i < colAxisIndex; i++) {
			char c = pos.charAt(i);
			// Lower-case letters are scaled from 'a' and everything else from 'A', so "aa" and
			// "AA" give the same index. The compound assignment narrows the double product back to
			// int.
			if(c >= 97 && c <= 122){
				count += (c - 96) * Math.pow(26, colAxisIndex - 1 - i);
			}
			else {
                count += (c - 64) * Math.pow(26, colAxisIndex - 1 - i);
            }
		}

		return count;
	}

	/**
	 * 0~n，返回下标Y索引值（0~n）
	 */
	private static int pos2Y(String pos, int colAxisIndex, int end) {

		// Digits are read right to left, with j as the place value 1, 10, 100 and so on. Any
		// non-digit throws IllegalArgumentException.
		int result = 0;
		int j = 1;
		for (int i = end - 1; i >= colAxisIndex; i--) {

			char c = pos.charAt(i);

			if (c < '0' || c > '9') {
				throw new IllegalArgumentException((ResManager.loadResFormat("表格坐标无效![%1]", "RangeModel_1","epm-eb-common",pos)));
			}

			result += (c - ZeroCharValue) * j;
			j *= 10;
		}
		// 返回的是率值下标，而非计数值
		return result - 1;
	}
	
	/**
	 * A null area throws NullPointerException. Without a colon the string is one cell, so start
	 * equals end on both axes; e.g. "B3" gives x 1..1 and y 2..2.
	 */
	public RangeModel(String area) {
		Objects.requireNonNull(area);
		int colonIndex = area.indexOf(':');
		if(colonIndex < 0) {
			int colAxisIndex = getColAxisIndex(area, 0, area.length());
			x_start = x_end = pos2X(area, 0, colAxisIndex);
			y_start = y_end = pos2Y(area, colAxisIndex, area.length());
		}else if(colonIndex <= 0) {
			throw new IllegalArgumentException(ResManager.loadResFormat("表格区域坐标无效![%1]", "RangeModel_0", "epm-eb-common", area));
		}else {
			// Each half is parsed on its own, bounded by the colon; "B2:D5" gives x 1..3 and y
			// 1..4. The halves are not reordered, so "D5:B2" leaves each start greater than its
			// end.
			int colAxisIndex = getColAxisIndex(area, 0, colonIndex);
			x_start = pos2X(area, 0, colAxisIndex);
			y_start = pos2Y(area, colAxisIndex, colonIndex);
			colAxisIndex = getColAxisIndex(area, colonIndex + 1, area.length());
			x_end = pos2X(area, colonIndex + 1, colAxisIndex);
			y_end = pos2Y(area, colAxisIndex, area.length());
		}
	}

	public RangeModel(int x_start,int x_end,int y_start,int y_end) {
		this.x_start = x_start;
		this.x_end =  x_end;
		this.y_start = y_start;
		this.y_end = y_end;
	}


	/**
	 * True when this range lies wholly inside range, with inclusive bounds, so a range equal to
	 * range also counts as inside.
	 */
	public boolean checkIsInArea(RangeModel range) {
		if (x_start >= range.x_start && y_start >= range.y_start && x_end <= range.x_end && y_end <= range.y_end) {
			return true;
		}
		return false;
	}


	public boolean isRowInArea(int idx) {
		if (y_start <= idx && y_end>= idx) {
			return true;
		}
		return false;
	}	
	
	public boolean isColInArea(int idx) {
		if (x_start <= idx && x_end>= idx) {
			return true;
		}
		return false;
	}	

	/**
	 * The first offset is subtracted from x and the second from y. A single cell is formatted as
	 * one coordinate, anything larger as "start:end".
	 */
	public String getLeft_UpOne(int rowOffset,int colOffset) {
		if(x_start == x_end && y_start == y_end) {
			return ExcelUtils.xy2Pos(x_start -rowOffset, y_start -colOffset);
		}else {
			return ExcelUtils.xy2Pos(x_start -rowOffset, y_start -colOffset)+":"+ExcelUtils.xy2Pos(x_end -rowOffset, y_end -colOffset);
		}
	}
	
	/**
	 * Keys are "x_y" for every cell; "A1:B2" yields "0_0", "0_1", "1_0" and "1_1". The set is
	 * empty when a start exceeds its end.
	 */
	public Set<String> getCombination() {
		Set<String> set = new HashSet<String>();
		for (int i = x_start; i <= x_end; i++) {
			for (int j = y_start; j <= y_end; j++) {
				set.add(i+"_"+j);
			}
		}
		return set;
	}
	
	/**
	 * Row labels are one-based, so y 2..3 yields "3" and "4".
	 */
	public Collection<String> spiltToRow(){
		Collection<String> collection = new ArrayList<String>(y_end-y_start+1);
		for (int i = y_start; i <= y_end; i++) {
			collection.add(String.valueOf(i+1));
		}
		return collection;
	}
	
	public Collection<String> spiltToCol(){
		Collection<String> collection = new ArrayList<String>(y_end-y_start+1);
		for (int i = x_start; i <= x_end; i++) {
			collection.add(ExcelUtils.int2pos(i));
		}
		return collection;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + x_start;
		result = prime * result + x_end;
		result = prime * result + y_start;
		result = prime * result + y_end;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof RangeModel) {
			RangeModel other = (RangeModel) obj;
			return other.x_start == this.x_start && other.x_end == this.x_end && other.y_start == this.y_start && other.y_end == this.y_end;
		}else {
			return false;
		}
	}
	
	/**
	 * Filled by toString on its first call and returned unchanged afterwards.
	 */
	private String displayName = null;
	
	public String toString() {
		if (null == displayName) {
			String startPos = ExcelUtils.xy2Pos(x_start, y_start), endPos = ExcelUtils.xy2Pos(x_end, y_end);
			// A single cell prints as one coordinate rather than, say, "C3:C3".
			if (startPos.equals(endPos)) {
				displayName = startPos;
			} else {
				displayName = ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
			}
		}
		return displayName;
	}

	/**
	 * Reads the same fields as getXStart and the other camel-case accessors.
	 */
	public int getX_start() {
		return x_start;
	}

	public int getX_end() {
		return x_end;
	}

	public int getY_start() {
		return y_start;
	}

	public int getY_end() {
		return y_end;
	}

	public void setX_start(int x_start) {
		this.x_start = x_start;
	}

	public void setX_end(int x_end) {
		this.x_end = x_end;
	}

	public void setY_start(int y_start) {
		this.y_start = y_start;
	}

	public void setY_end(int y_end) {
		this.y_end = y_end;
	}
	
	

}
