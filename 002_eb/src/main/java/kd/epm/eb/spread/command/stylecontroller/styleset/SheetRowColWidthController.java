/*
 * Copies the row heights and column widths stored in the template model's style info onto the
 * style context, columns first and then rows. The stored map keys are row or column indexes held
 * as text. Entries with a null key, a null value or a non-numeric key are skipped, and nothing is
 * added when no entry remains. A missing style info is replaced by a new StyleInfo before reading.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext.RowColsWidth;
import kd.epm.eb.spread.template.spread.style.StyleInfo;

public class SheetRowColWidthController implements ISpreadStyleControl {

	@Override
	public void control(SpreadStyleControlContext styleControlContext) {
		setColAutoFit(styleControlContext);
		setRowAutoFit(styleControlContext);
	}



	/**
	 * 设置数据区所有列的列宽
	 * 
	 * @param styleControlContext
	 */
	private void setColDimColWidth(SpreadStyleControlContext styleControlContext) {

		// 所有列的宽度设置为90
		int valuecolstart = styleControlContext.getEbSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int colstart = valuecolstart;
		int colsend = styleControlContext.getEbSpreadManager().getEbook().getSheet(0).getRealMaxCols()-1;
		List<Integer> cols = new ArrayList<>(colsend);
		for(int i=colstart;i<=colsend;i++) {
			cols.add(i);
		}
		styleControlContext.addColsWidths(Lists.newArrayList(new RowColsWidth(cols, 90)));
	}

	/**
	 * 设置所有行的高度
	 * 
	 * @param styleControlContext
	 */
	private void setRowAutoFit(SpreadStyleControlContext styleControlContext) {
		StyleInfo styleInfo = styleControlContext.getTemplateModel().getStyleInfo();
		if (styleInfo == null)
			styleInfo = new StyleInfo();
		List<RowColsWidth> rowsHeights = new ArrayList<>();
		for (Entry<String, Integer> entry : styleInfo.getRowHeigths().entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				try {
					// Example: key "3" with value 40 becomes index 3 with height 40, while a key
					// such as "a" throws NumberFormatException and that entry is dropped.
					rowsHeights.add(new RowColsWidth(Integer.valueOf(entry.getKey()), entry.getValue().intValue()));
				} catch (NumberFormatException e) {
				}
			}
		}
		// An empty list is not passed to the context.
		if (rowsHeights.size() > 0) {
			styleControlContext.addRowsheigths(rowsHeights);
		}
	}

	/**
	 * 设置所有列的列宽
	 * 
	 * @param styleControlContext
	 */
	private void setColAutoFit(SpreadStyleControlContext styleControlContext) {
		StyleInfo styleInfo = styleControlContext.getTemplateModel().getStyleInfo();
		if (styleInfo == null)
			styleInfo = new StyleInfo();
		List<RowColsWidth> colsWidths = new ArrayList<>();
		for (Entry<String, Integer> entry : styleInfo.getColWidths().entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				try {
					// Same parsing as for row heights: key "2" with value 120 sets column 2 to
					// width 120.
					colsWidths.add(new RowColsWidth(Integer.valueOf(entry.getKey()), entry.getValue().intValue()));
				} catch (NumberFormatException e) {
				}
			}
		}
		if (colsWidths.size() > 0) {
			styleControlContext.addColsWidths(colsWidths);
		}
	}

}
