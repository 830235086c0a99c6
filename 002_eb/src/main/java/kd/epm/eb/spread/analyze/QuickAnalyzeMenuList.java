/*
 * Builds the quick-analysis context menu for a spreadsheet and installs it on the container.
 * displayMenuItems first removes every top-level item whose id is in LV1MENUS, then adds whatever
 * build returns, scoped to the viewport and both headers. build picks a path by the manager's
 * concrete type: dynamic sheets go through dyBuild and fixed report templates through fixBuild,
 * while any other type, a null manager or a null selector gives null. Both paths need the row
 * partition to be Account alone or Account with Metric, and the selection has to sit inside the
 * value area. In either path only a column selection adds an item, the period comparison menu.
 */
package kd.epm.eb.spread.analyze;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class QuickAnalyzeMenuList {

	private static final String LV1MENU_PERIOD = "LV1MENU_PERIOD"; // 期间比较
	private static final String LV1MENU_RATIO = "LV1MENU_RATIO"; // 占比
	private static final String LV1MENU_RANK = "LV1MENU_RANK"; // 排名
	private static final String LV1MENU_CALCOL = "LV1MENU_CALCOL"; // 当前列运算
	private static final String LV1MENU_CALROW = "LV1MENU_CALROW"; // 当前行运算
	private static final String LV1MENU_VERSION_COMPARE = QuickAnalyzeActionEnum.VERSION_COMPARE.getNumber(); // 版本比较

	/**
	 * Ids of every top-level quick-analysis menu; displayMenuItems deletes by these before adding,
	 * so a new top-level id left out of this array would pile up on each call.
	 */
	private static final String[] LV1MENUS = { LV1MENU_PERIOD, LV1MENU_RATIO, LV1MENU_RANK, LV1MENU_CALCOL, LV1MENU_CALROW, LV1MENU_VERSION_COMPARE };

	/**
	 * Set once by the constructor and read by build; a null manager or selector makes build return
	 * null.
	 */
	private IEbSpreadManager spreadManager;
	private SpreadSelector selector;
	private ISpreadContainer spreadContainer;

	public QuickAnalyzeMenuList(IEbSpreadManager spreadManager, SpreadSelector selector, ISpreadContainer spreadContainer) {
		this.spreadManager = spreadManager;
		this.selector = selector;
		this.spreadContainer = spreadContainer;
	}

	/**
	 * 展示菜单项
	 */
	public void displayMenuItems() {
		spreadContainer.deleteContextMenuItems(LV1MENUS);							// 移除之前的快捷分析
		// The menu is enabled in the cell viewport and on both the column and row headers.
		ContextMenuWorkArea contextMenuWorkArea = new ContextMenuWorkArea();
		contextMenuWorkArea.setViewport(true);
		contextMenuWorkArea.setColHeader(true);
		contextMenuWorkArea.setRowHeader(true);
		// build may give null or an empty list, and either one is passed straight to the
		// container.
		spreadContainer.addContextMenuItems(build(), contextMenuWorkArea);
	}

	/**
	 * A null result means no menu applies: missing inputs, an unsupported manager type, or the
	 * chosen builder rejected the selection. An empty list means the selection qualified but no
	 * item fits its orientation.
	 */
	public List<MenuItem> build() {
		if (spreadManager == null || selector == null) {
			return null;
		}

		if (spreadManager instanceof EbSpreadManager) {
			return dyBuild((EbSpreadManager) spreadManager, selector);
		} else if (spreadManager instanceof FixSpreadManager) {
			return fixBuild((FixSpreadManager) spreadManager, selector);
		}

		return null;
	}

	/**
	 * 报表模版快捷分析菜单项构造
	 * 
	 * @param fixSpreadManager
	 *            报表
	 * @param selector
	 *            当前所选
	 */
	private List<MenuItem> fixBuild(FixSpreadManager fixSpreadManager, SpreadSelector selector) {

		// A null area list is treated the same as having no qualifying area.
		if (fixSpreadManager == null || selector == null || fixSpreadManager.getMultiAreaManager() == null) {
			return null;
		}

		List<MenuItem> menuItems = null;

		// Orientation comes from the shape of the selection: 10 rows by 2 columns gives 10 >= 2, a
		// column selection; 1 row by 5 columns gives 1 < 5, a row selection; a square such as 3 by
		// 3 counts as a column.
		int selectColCnt = selector.getEndCol() - selector.getStartCol() + 1;
		int selectRowCnt = selector.getEndRow() - selector.getStartRow() + 1;
		boolean colSelected = selectRowCnt >= selectColCnt; // 选择了列
		boolean rowSelected = !colSelected;					// 选择了行

		List<MultiAreaManager> qualifiedAreas = new LinkedList<>();

		for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {					// 遍历区域

			// True only when the row dims are Account alone or Account plus Metric: [Account,
			// Metric] has size 2 and passes; [Account, Entity] has no Metric, so it needs size 1
			// and fails; a list without Account fails in every case.
			boolean onlyAccountInRow = multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Account.getNumber())
					&& multiAreaManager.getRowpartitionDims().size() == (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber()) ? 2 : 1);

			if (!onlyAccountInRow) {																		// 只支持行上有科目维和指标维
				continue;
			}

			// The value area runs from its data start cell to the end of the area range, with X
			// bounding columns and Y bounding rows.
			MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
			int valueColStart = valueStart.getData_col_start();
			int valueColEnd = multiAreaManager.getAreaRange().getX_end();
			int valueRowStart = valueStart.getData_row_start();
			int valueRowEnd = multiAreaManager.getAreaRange().getY_end();

			// Only the axis that matches the orientation is checked: a column selection has to lie
			// within the value columns and a row selection within the value rows, and the other
			// axis is left unbounded.
			if ((colSelected && (selector.getStartCol() < valueColStart || selector.getEndCol() > valueColEnd))
					|| (rowSelected && (selector.getStartRow() < valueRowStart || selector.getEndRow() > valueRowEnd))) { // 区分行列选择
				continue;
			}

			// Each area is judged on its own, and one qualifying area is enough to offer the menu.
			qualifiedAreas.add(multiAreaManager);
		}

		if (qualifiedAreas.isEmpty()) {																	// 判断是否有合格的区域
			return null;
		}

		// From here the result is non-null; a row selection returns it empty.
		menuItems = new LinkedList<>();

		if (colSelected) {																				// 选择了列
			menuItems.add(getPeriodMenuItem());
		}

		return menuItems;
	}

	/**
	 * 动态表快捷分析菜单项构造
	 * 
	 * @param ebSpreadManager
	 *            动态表
	 * @param selector
	 *            当前所选
	 */
	private List<MenuItem> dyBuild(EbSpreadManager ebSpreadManager, SpreadSelector selector) {
		if (ebSpreadManager == null || selector == null) {
			return null;
		}

		List<MenuItem> menuItems = null;
		// The same Account-only or Account-plus-Metric test as fixBuild, applied to the row dims
		// of the whole sheet.
		boolean onlyAccountInRow = ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Account.getNumber())
				&& ebSpreadManager.getRowpartitionDims().size() == (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber()) ? 2 : 1);

		if (!onlyAccountInRow) {
			return null;
		}

		// Only the first sheet is measured.
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		int maxRows = sheet.getRealMaxRows();
		int maxCols = sheet.getRealMaxCols();
		// With 20 real rows, selecting rows 0 to 19 gives a count of 20 and sets colSelected;
		// selecting the whole sheet sets both flags.
		boolean colSelected = maxRows == (selector.getEndRow() - selector.getStartRow() + 1); // 选择了全行列，表示选择了一整列
		boolean rowSelected = maxCols == (selector.getEndCol() - selector.getStartCol() + 1); // 选择了全列行，表示选择了一整行

		if (!colSelected && !rowSelected) {
			return null;
		}

		// Only the start index is compared with the start of the value area, so a selection that
		// begins in the header rows or columns is rejected; when both flags are set, both starts
		// have to pass.
		if ((colSelected && selector.getStartCol() < sheet.getValueAreaColStart()) || (rowSelected && selector.getStartRow() < sheet.getValueAreaRowStart())) {
			return null;
		}

		menuItems = new LinkedList<>();
		// A row-only selection returns an empty list rather than null.
		if (colSelected) {
			menuItems.add(getPeriodMenuItem());
		}

		return menuItems;
	}

	/**
	 * The top-level label is loaded through ResManager under the key DiffMenuList_1; the two
	 * children, year-on-year and month-on-month, take their id and label from
	 * QuickAnalyzeActionEnum.
	 */
	private MenuItem getPeriodMenuItem() {
		MenuItem periodMenu = new MenuItem(LV1MENU_PERIOD, ResManager.loadKDString("期间比较", "DiffMenuList_1", "epm-eb-spread"));
		periodMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.YEAR_ON_YEAR.getNumber(), QuickAnalyzeActionEnum.YEAR_ON_YEAR.getName()));
		periodMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.MONTH_ON_MONTH.getNumber(), QuickAnalyzeActionEnum.MONTH_ON_MONTH.getName()));
		return periodMenu;
	}

	/**
	 * Six ratio children in a fixed order: the three DMEM variants for the current row, column and
	 * sheet, then plain row, column and sheet.
	 */
	private MenuItem getRatioMenuItem() {
		MenuItem ratioMenu = new MenuItem(LV1MENU_RATIO, ResManager.loadKDString("占比", "DiffMenuList_2", "epm-eb-spread"));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_CURROW_DMEM.getNumber(), QuickAnalyzeActionEnum.RATIO_CURROW_DMEM.getName()));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_CURCOL_DMEM.getNumber(), QuickAnalyzeActionEnum.RATIO_CURCOL_DMEM.getName()));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_CURSHEET_DMEM.getNumber(), QuickAnalyzeActionEnum.RATIO_CURSHEET_DMEM.getName()));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_ROW.getNumber(), QuickAnalyzeActionEnum.RATIO_ROW.getName()));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_COL.getNumber(), QuickAnalyzeActionEnum.RATIO_COL.getName()));
		ratioMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RATIO_SHEET.getNumber(), QuickAnalyzeActionEnum.RATIO_SHEET.getName()));
		return ratioMenu;
	}

	/**
	 * cnt is compared with 2: exactly two gives four children (sum, product, difference, ratio),
	 * and any other value gives only sum and product.
	 */
	private MenuItem getColCalMenuItem(int cnt) {
		MenuItem calColMenu = new MenuItem(LV1MENU_CALCOL, ResManager.loadKDString("当前列运算", "DiffMenuList_3", "epm-eb-spread"));
		calColMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURCOL_CAL_SUM.getNumber(), QuickAnalyzeActionEnum.CURCOL_CAL_SUM.getName()));
		calColMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURCOL_CAL_MUL.getNumber(), QuickAnalyzeActionEnum.CURCOL_CAL_MUL.getName()));
		if (cnt == 2) {
			calColMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURCOL_CAL_DIFF.getNumber(), QuickAnalyzeActionEnum.CURCOL_CAL_DIFF.getName()));
			calColMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURCOL_CAL_RATIO.getNumber(), QuickAnalyzeActionEnum.CURCOL_CAL_RATIO.getName()));
		}
		return calColMenu;
	}

	/**
	 * Row counterpart of getColCalMenuItem, with the same rule on cnt.
	 */
	private MenuItem getRowCalMenuItem(int cnt) {
		MenuItem calRowMenu = new MenuItem(LV1MENU_CALROW, ResManager.loadKDString("当前行运算", "DiffMenuList_4", "epm-eb-spread"));
		calRowMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURROW_CAL_SUM.getNumber(), QuickAnalyzeActionEnum.CURROW_CAL_SUM.getName()));
		calRowMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURROW_CAL_MUL.getNumber(), QuickAnalyzeActionEnum.CURROW_CAL_MUL.getName()));
		if (cnt == 2) {
			calRowMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURROW_CAL_DIFF.getNumber(), QuickAnalyzeActionEnum.CURROW_CAL_DIFF.getName()));
			calRowMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.CURROW_CAL_RATIO.getNumber(), QuickAnalyzeActionEnum.CURROW_CAL_RATIO.getName()));
		}
		return calRowMenu;
	}

	/**
	 * Six rank children: the three DMEM variants for the current column, row and sheet, then plain
	 * column, row and sheet.
	 */
	private MenuItem getRankMenuItem() {
		MenuItem rankMenu = new MenuItem(LV1MENU_RANK, ResManager.loadKDString("排名", "DiffMenuList_5", "epm-eb-spread"));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_CURCOL_DMEM.getNumber(), QuickAnalyzeActionEnum.RANK_CURCOL_DMEM.getName()));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_CURROW_DMEM.getNumber(), QuickAnalyzeActionEnum.RANK_CURROW_DMEM.getName()));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_CURSHEET_DMEM.getNumber(), QuickAnalyzeActionEnum.RANK_CURSHEET_DMEM.getName()));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_COL.getNumber(), QuickAnalyzeActionEnum.RANK_COL.getName()));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_ROW.getNumber(), QuickAnalyzeActionEnum.RANK_ROW.getName()));
		rankMenu.addSubMenuItem(new MenuItem(QuickAnalyzeActionEnum.RANK_SHEET.getNumber(), QuickAnalyzeActionEnum.RANK_SHEET.getName()));
		return rankMenu;
	}

	/**
	 * A single leaf item with no children; its id is the same value as LV1MENU_VERSION_COMPARE, so
	 * the deletion in displayMenuItems covers it.
	 */
	private MenuItem getVersionCompareMenuItem() {
		return new MenuItem(QuickAnalyzeActionEnum.VERSION_COMPARE.getNumber(), QuickAnalyzeActionEnum.VERSION_COMPARE.getName());
	}
}
