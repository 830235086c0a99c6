/*
 * Converts spreadsheet cell references such as "AB12" into zero-based column and row indexes and
 * back again, and checks and expands ranges written as "start:end". getColAxisIndex finds where
 * the leading letters end. pos2X reads those letters as a bijective base-26 number, and pos2Y
 * reads the trailing digits; both results are shifted so they start at zero. int2pos and xy2Pos
 * reverse the conversion, so the offset and range methods parse a reference, adjust the indexes
 * and rebuild it. Malformed references raise IllegalArgumentException with a localized message.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class ExcelUtils {
	/**
	 * Character code of '0'. Subtracting it from a digit character gives that digit's numeric
	 * value.
	 */
	private static final int ZeroCharValue = '0';
	
	public static int pos2X(String pos) {
		int colAxisIndex = getColAxisIndex(pos);
		return pos2X(pos, colAxisIndex);
	}

	/**
	 * Starting at -1 makes the column zero-based. Lower and upper case letters weigh the same. For
	 * "AB", the result is -1 + 1*26 + 2 = 27. Math.pow returns a double, and the compound
	 * assignment narrows the sum back to int.
	 */
	private static int pos2X(String pos, int colAxisIndex) {
		int fPos = -1;
		char c;
		for (int i = 0; i < colAxisIndex; ++i) {
			c = pos.charAt(i);
			if (c >= 'a' && c <= 'z') {
				fPos += (c - 'a' + 1) * Math.pow(26, colAxisIndex - 1 - i);
			} else {
				fPos += (c - 'A' + 1) * Math.pow(26, colAxisIndex - 1 - i);
			}
		}
		return fPos;
	}

	public static int pos2Y(String pos) {
		int colAxisIndex = getColAxisIndex(pos);
		return pos2Y(pos, colAxisIndex);
	}

	/**
	 * Builds the number from the last character backwards, with j as the place value (1, 10, 100,
	 * …), and stops at the first digit. For "B12" this gives 2 + 1*10 = 12, returned as row index
	 * 11. Any non-digit after the letters throws.
	 */
	private static int pos2Y(String pos, int colAxisIndex) {
		int result = 0;
		char c;
		for (int i = pos.length() - 1, j = 1; i >= colAxisIndex; --i) {
			c = pos.charAt(i);
			if (c < '0' || c > '9') {
				throw new IllegalArgumentException(
						ResManager.loadResFormat("表格坐标无效! [%1]", "ExcelUtils_0", "epm-eb-common", pos));
			}
			result += (c - ZeroCharValue) * j;
			j *= 10;
		}

		return result - 1;
	}

	/**
	 * 获取列坐标有效位数。
	 */
	private static int getColAxisIndex(String pos) {
		Preconditions.checkArgument(pos.length() > 1, ResManager.loadResFormat("表格坐标无效! [%1]",
				"ExcelUtils_0", "epm-eb-common", pos));
		Preconditions.checkArgument(Character.isLetter(pos.charAt(0)),
				ResManager.loadResFormat("表格坐标无效! [%1]",
						"ExcelUtils_0", "epm-eb-common", pos));
		if (!Character.isLetter(pos.charAt(1))) {
			return 1;
		}
		for (int index = 2; index < pos.length(); index++) {
			if (!Character.isLetter(pos.charAt(index))) {
				return index;
			}
		}
		throw new IllegalArgumentException(ResManager.loadResFormat("表格坐标无效! [%1]",
   				"ExcelUtils_0", "epm-eb-common", pos));
	}

	/**
	 * @return x,y
	 */
	@Deprecated
	public static int[] pos2XY(String pos) {
		int[] xy = new int[2];

		int colAxisIndex = getColAxisIndex(pos);
		xy[0] = pos2X(pos, colAxisIndex);
		xy[1] = pos2Y(pos, colAxisIndex);

		return xy;
	}

	public static Point pos2Point(String pos) {
		int colAxisIndex = getColAxisIndex(pos);
		return new Point(pos2X(pos, colAxisIndex), pos2Y(pos, colAxisIndex));
	}

	/**
	 * Both references are parsed as ranges. The rectangles overlap when, on each axis, the larger
	 * start is not past the smaller end. Bounds are inclusive, so ranges sharing only an edge cell
	 * count as overlapping.
	 */
	public static boolean isOverlap(String rec1, String rec2) {
		RangeModel rangeModel1 = new RangeModel(rec1);
		RangeModel rangeModel2 = new RangeModel(rec2);
		return Math.max(rangeModel1.getX_start(), rangeModel2.getX_start()) <= Math
				.min(rangeModel1.getX_end(), rangeModel2.getX_end())
				&& Math.max(rangeModel1.getY_start(), rangeModel2.getY_start()) <= Math
						.min(rangeModel1.getY_end(), rangeModel2.getY_end());
	}

	/**
	 * 
	 * @param x
	 *            数组索引
	 * @param y
	 *            数组索引
	 */
	public static String xy2Pos(int x, int y) {
		// Only the column is checked. xy2Pos(0, 0) yields "A1".
		Preconditions.checkArgument(x >= 0, ResManager.loadKDString("表格坐标无效!", "ExcelUtils_3", "epm-eb-common"));
		String xAxis = ExcelUtils.int2pos(x);
		return xAxis + (y + 1);
	}

	/**
	 * 0-A
	 */
	public static String int2pos(int intVal) {

		// Negative indexes map to null instead of a column name.
		if(intVal < 0){
			return null;
		}
		
		// Shifted to one-based so that the remainder 0 can stand for 'Z'. A zero remainder borrows
		// one from the quotient. Tracing index 26: 27 gives q=1, r=1, so 'A', then 1 gives 'A', so
		// "AA". Tracing index 25: 26 gives r=0, which becomes 'Z' with q=0, so "Z". Letters fill
		// the 30-char buffer from the right.
		intVal += 1;
		char tmp[] = new char[30];
		int i = tmp.length - 1;
		while (i >= 0) {
			int q = intVal / 26;
			int r = intVal % 26;
			if (r < 1) {
				r = 26;
				q -= 1;
			}
			tmp[i--] = (char) ('A' + r - 1);
			if (q == 0)
				break;
			intVal = q;
		}
		// i is pre-incremented back to the last letter written, so the string starts there and
		// runs to the end of the buffer.
		int len = tmp.length - (++i);
		return new String(tmp, i, len);
	}

	/**
	 * Returns an empty string when the range runs from top-left to bottom-right and dataPos lies
	 * inside it, with inclusive bounds. Otherwise it returns one localized message. The
	 * containment check runs only when the range itself is valid.
	 */
	public static String checkPosValidata(String startPos, String endPos, String dataPos) {
		int startPosX = ExcelUtils.pos2X(startPos);
		int startPosY = ExcelUtils.pos2Y(startPos);

		int endPosX = ExcelUtils.pos2X(endPos);
		int endPosY = ExcelUtils.pos2Y(endPos);

		int dataPosX = ExcelUtils.pos2X(dataPos);
		int dataPosY = ExcelUtils.pos2Y(dataPos);
		StringBuilder msg = new StringBuilder();
		if (endPosX < startPosX || endPosY < startPosY) {
			msg.append(ResManager.loadKDString("区域范围无效,结束单元格必须在开始单元格右下方", "ExcelUtils_1", "epm-eb-common"));
		} else {
			if (dataPosX < startPosX || dataPosY < startPosY || dataPosX > endPosX || dataPosY > endPosY) {
				msg.append(ResManager.loadKDString("数据开始单元格不在区域范围内!", "ExcelUtils_2", "epm-eb-common"));
			}
		}
		return msg.toString();
	}

	/**
	 * areaRange must contain a colon, such as "A1:C4". The check passes when checkPosValidata
	 * reports no message.
	 */
	public static boolean isWithInScope(String areaRange, String startPosition) {
		String[] arrs = areaRange.split(":");
		return StringUtils.isEmpty(checkPosValidata(arrs[0], arrs[1], startPosition));
	}

	/**
	 * @param areaRange
	 *            A1:C4
	 */
	public static String[] calColAxisSerial(String areaRange) {
		// For "B1:D4" this yields ["B","C","D"]. The start column is expected not to lie right of
		// the end column.
		String[] splitArr = areaRange.split(":");
		int colstart = ExcelUtils.pos2X(splitArr[0]);
		int colend = ExcelUtils.pos2X(splitArr[1]);
		List<String> colAxisSerial = new ArrayList<>(colend - colstart + 1);
		for (int i = colstart; i <= colend; i++)
			colAxisSerial.add(ExcelUtils.int2pos(i));
		return colAxisSerial.toArray(new String[0]);
	}

	/**
	 * @param areaRange
	 *            A1:C4
	 */
	public static String[] calRowAxisSerial(String areaRange) {
		// For "A2:C4" this yields ["2","3","4"]. The values are one-based row labels rebuilt from
		// the zero-based indexes.
		String[] splitArr = areaRange.split(":");
		int rowstart = ExcelUtils.pos2Y(splitArr[0]);
		int rowend = ExcelUtils.pos2Y(splitArr[1]);
		List<String> colAxisSerial = new ArrayList<>(rowend - rowstart + 1);
		for (int i = rowstart; i <= rowend; i++)
			colAxisSerial.add(String.valueOf(i + 1));
		return colAxisSerial.toArray(new String[0]);
	}

	/**
	 * D6 向下偏移2行
	 */
	public static String offsetAxisByRow(String pos, int offset) {
		// For "D6" with offset 2, the result is "D8". A negative offset moves upward.
		int y = ExcelUtils.pos2Y(pos);
		int x = ExcelUtils.pos2X(pos);
		y += offset;
		return ExcelUtils.xy2Pos(x, y);
	}

	/**
	 * B6 向右偏移2列
	 */
	public static String offsetAxisByCol(String pos, int offset) {
		// For "B6" with offset 2, the result is "D6". A negative offset that goes left of column A
		// fails the check in xy2Pos.
		int y = ExcelUtils.pos2Y(pos);
		int x = ExcelUtils.pos2X(pos);
		x += offset;
		return ExcelUtils.xy2Pos(x, y);
	}
}
