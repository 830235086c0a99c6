/*
 * Holds the shared mutable state passed to each ISpreadStyleControl.control call while a spread is
 * built from a model. Controllers append style areas, enum cells, autofit rows and columns, and
 * row heights and column widths, and the collected lists are read back through the getters. The
 * add methods only append, so duplicates are kept. The constructor sets only the spread manager,
 * so the template model stays null until setTemplateModel is called.
 */
package kd.epm.eb.spread.command.stylecontroller;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * @description : Spread样式控制上下文
 */
public class SpreadStyleControlContext {
	private IEbSpreadManager ebSpreadManager;
	private ITemplateModel templateModel;
	// 样式关联的单元格区域
	private List<AreasStyle> areasStyles = new ArrayList<>();
	// 自适应高度的行
	private List<Integer> autofitrows = new ArrayList<>();

	/**
	 * Columns to autofit, filled through addAutofitcols.
	 */
	private List<Integer> autofitcols = new ArrayList<>();
	// 需要设置的行、行宽
	private List<RowColsWidth> rowsheigths = new ArrayList<>();
	
	// 需要设置的列、列宽
	private List<RowColsWidth> colsWidths = new ArrayList<>();

	/**
	 * Enum-metric cells are added straight to this list by EnumMetricCellController.
	 */
	private List<ECell> enumCells = new ArrayList<>();
	public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
	}
	public IEbSpreadManager getEbSpreadManager() {
		return ebSpreadManager;
	}
	public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
	}
	
	public List<Integer> getAutofitrows() {
		return autofitrows;
	}

	/**
	 * Appends to the existing list rather than replacing it, so repeated calls from several
	 * controllers build up.
	 */
	public void addAutofitrows(List<Integer> autofitrows) {
		this.autofitrows.addAll(autofitrows);
	}
	public List<Integer> getAutofitcols() {
		return autofitcols;
	}
	public void addAutofitcols(List<Integer> autofitcols) {
		this.autofitcols.addAll(autofitcols);
	}
	public List<RowColsWidth> getRowsheigths() {
		return rowsheigths;
	}
	public void addRowsheigths(List<RowColsWidth> rowsheigths) {
		this.rowsheigths.addAll(rowsheigths);
	}
	public List<RowColsWidth> getColsWidths() {
		return colsWidths;
	}
	public void addColsWidths(List<RowColsWidth> colsWidths) {
		this.colsWidths.addAll(colsWidths);
	}
	public ITemplateModel getTemplateModel() {
		return templateModel;
	}
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}
	public List<AreasStyle> getAreasStyles() {
		return areasStyles;
	}

	public List<ECell> getEnumCells() {
		return enumCells;
	}

	/**
	 * One size value shared by a group of row or column indexes; the same type serves both row
	 * heights and column widths.
	 */
	public static class RowColsWidth{
		private List<Integer> rowcols = new ArrayList<>();

		private int width;

		/**
		 * The caller's list is stored as given, not copied, so later changes to it show up here.
		 */
		public RowColsWidth(List<Integer> rowcols, int width) {
			this.rowcols = rowcols;
			this.width = width;
		}

		/**
		 * The single-index form wraps the index in a new mutable list.
		 */
		public RowColsWidth(Integer rowcol, int width) {
			this.rowcols = Lists.newArrayList(rowcol);
			this.width = width;
		}
		public List<Integer> getRowcols() {
			return rowcols;
		}

		public int getWidth() {
			return width;
		}
		
	}
}
