/*
 * Marks spreadsheet data read-only when the budget data-lock cache reports a combination of
 * control-dimension members as locked. It builds a member array, indexed by the control-dimension
 * map, from the sheet's page-view dimensions. If that array is complete, one lookup decides
 * whether the whole sheet is locked. Otherwise each multi-area adds its own page-view members and
 * then either locks its whole value area, or fills the remaining slots from row and/or column
 * partition members to lock matching rows, columns or single cells. Every lock is recorded as a
 * style range on the shared FixSpreadLockContext.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 页签锁定，包括条件锁定和单元格锁定，列锁定
 * 
 */
public class FixDataLockCellLockController implements ISpreadLockControl {
	// region Private Fields

	private static final Log log = LogFactory.getLog(FixDataLockCellLockController.class);

	// endregion Private Fields

	// region Public Methods

	@Override
	public void controlfix(FixSpreadLockContext styleControlContext) {

		Long bizModel = styleControlContext.getEbSpreadManager().getBusModelid();
		Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();

		IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModel);

		// Maps each control dimension number to its slot in the array passed to isDataLock; the
		// map size fixes the array length.
		Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();

		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();

		// Slots for control dimensions that are not on the page stay null, and a null slot marks
		// the combination as incomplete.
		String[] members = new String[controlDimNumbers.size()];
		for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
			String dimNumber = entry.getKey();
			String memNumber = (entry.getValue() != null) ? entry.getValue().getNumber() : null;

			if (controlDimNumbers.containsKey(dimNumber)) {
				// A page dimension with no member writes null here, so its slot still counts as
				// incomplete.
				members[controlDimNumbers.get(dimNumber)] = memNumber;
			}
		}
		// When the page alone fills every slot, one lookup decides for the whole sheet; if it
		// reports unlocked, the else branch is skipped and no area, row or column is checked.
		boolean isAllPag = checkFull( members);
		if (isAllPag){
			if (dataLockCache.isDataLock(members)) {
				// Locks all data with the given color and returns at once, so per-area checks
				// never run for a locked sheet.
				styleControlContext.lockAllData(null, "#E6E8EE");
				log.info("locked by FixDataLockCellLockController");
				return;
			}
		} else {
		for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
			// Each area starts from a fresh copy of the sheet-level array, so one area's page
			// members never carry over into the next area.
			String[] members2 = copyMembers(members);
			Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
			for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				String memNumber = (entry.getValue() != null) ? entry.getValue().getNumber() : null;

				if (controlDimNumbers.containsKey(entry.getKey())) {
					members2[controlDimNumbers.get(dimNumber)] = memNumber;
				}
			}
			// If the area's page members complete the array, one lookup decides the whole value
			// area, and the continue skips row and column checks whether or not it was locked.
			if (checkFull(members2)) {
				if (dataLockCache.isDataLock(members2)) {
					MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();

					// Counts rows from the first data row to the area end inclusive; for example,
					// y_end 20 and data_row_start 5 give 16 rows.
					int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;//从实际数据开始行计算
					int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;//从实际数据开始列计算
					// 局部加锁获取样式对象
					
					AreasStyle areasStyle = multiAreaManager.isUserStyle() ? styleControlContext.getAreaStyle() : styleControlContext.getAreaStyle(null, "#FFF8E1");
					// CellArea takes the start row, start column, row count and column count,
					// covering the value area from its data start to the area end.
					CellArea cellArea = new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols);
					areasStyle.getRange().add(cellArea);
					styleControlContext.getAreasStyles().add(areasStyle);

					log.info(multiAreaManager.getAreaRange() + " locked by FixDataLockCellLockController " + Arrays.toString(members2) + " cellArea=" + cellArea);
				}
				continue;
			}

			List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
			List<String> rowdimnumbers = multiAreaManager.getRowpartitionDims();

			List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
			List<String> coldimnumbers = multiAreaManager.getColpartitionDims();

			// Each pair holds a dimension's position in that axis's partition list and its slot in
			// the member array; dimensions not under data-lock control are left out.
			List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowdimnumbers);
			List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, coldimnumbers);
			
			// When both axes have no control dimension, this branch still runs on the columns with
			// no pairs, so each non-empty column is looked up with members2 unchanged.
			if(rowPairs.isEmpty()){//行为空就认为是列维度锁定，列整列锁
				genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, coldimmems,colPairs, members2, false);
			} else if(colPairs.isEmpty()){//	列维度成员为空就认为是行维度整行锁
				genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, rowdimmems,rowPairs, members2, true);
			}else {
				// Control dimensions on both axes need every row-column intersection checked
				// separately.
				genCellDataLockByTwoAxis(styleControlContext, multiAreaManager, dataLockCache, rowPairs, colPairs, members2);
			}
		}}
	}

	
	/**
	 * For each row (isRow true) or column of the area, fills this axis's control slots in a copy
	 * of the base array, and locks that whole row or column through lockRowCol when the cache
	 * reports the combination locked.
	 */
	private void genCellDataLockByOneAxis(FixSpreadLockContext styleControlContext, MultiAreaManager multiAreaManager, IBgmdDataLockCache dataLockCache,
			List<List<CellDimMember>> rowcoldimmems, List<Pair<Integer, Integer>> rowcolPairs, String[] members, boolean isRow) {

		for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
			List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);

			if (CollectionUtils.isEmpty(cellDimMembers)) {
				continue;
			}
			String[] currentMembers = copyMembers(members);
			boolean isFack = false;
			for (Pair<Integer, Integer> pair : rowcolPairs) {
				// pair.p1 indexes this row's or column's partition members; a null member means no
				// value for that control dimension, so the flag is set and this row or column is
				// not looked up.
				CellDimMember cellDimMember = cellDimMembers.get(pair.p1);
				if (cellDimMember == null) {
					isFack = true;
					break;
				}
				currentMembers[pair.p2] = cellDimMember.getDimMemberNumber();
			}
			if (!isFack) {

			
				if (dataLockCache.isDataLock(currentMembers)) {
					// rowcol is the partition index, and lockRowCol receives it together with the
					// area and the axis flag.
					styleControlContext.lockRowCol(null, "#FFF8E1", rowcol, multiAreaManager, isRow);
					log.info("locked by FixDataLockCellLockController " + Arrays.toString(currentMembers) + ( isRow ? " row=" : " col=") + rowcol );
				}
			}
		}

	}

	/**
	 * Fills the row slots once per row, then fills the column slots in a separate copy for each
	 * column, so every cell gets its own full combination; locked cells are collected as 1x1
	 * ranges in a single AreasStyle.
	 */
	private void genCellDataLockByTwoAxis(FixSpreadLockContext styleControlContext, MultiAreaManager multiAreaManager,
			IBgmdDataLockCache dataLockCache, List<Pair<Integer, Integer>> rowPairs, List<Pair<Integer, Integer>> colPairs,
			String[] members) {
		
		List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
		List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();

		AreasStyle areasStyle = multiAreaManager.isUserStyle() ? styleControlContext.getAreaStyle() : styleControlContext.getAreaStyle(null, "#FFF8E1");
		MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
		for (int row = 0; row < rowdimmems.size(); row++) {
			List<CellDimMember> cellDimMembers = rowdimmems.get(row);

			if (CollectionUtils.isEmpty(cellDimMembers)) {
				continue;
			}
			String[] currentMembers = copyMembers(members);
			boolean isFack = false;
			for (Pair<Integer, Integer> firstPair : rowPairs) {
				CellDimMember cellDimMember = cellDimMembers.get(firstPair.p1);
				if (cellDimMember == null) {
					isFack = true;
					break;
				}
				currentMembers[firstPair.p2] = cellDimMember.getDimMemberNumber();
			}

			if (!isFack) {
				for (int col = 0; col < coldimmems.size(); col++) {
					List<CellDimMember> cellDimMembers2 = coldimmems.get(col);
					if (CollectionUtils.isEmpty(cellDimMembers2)) {
						continue;
					}
					String[] currentMembers2 = copyMembers(currentMembers);
					// The flag is reset for every column; it is already false here, because the
					// row members were all present.
					isFack = false;
					for (Pair<Integer, Integer> secondPair : colPairs) {
						CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
						if (cellDimMember == null) {
							isFack = true;
							break;
						}
						currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
					}

					if (!isFack) {
						if (dataLockCache.isDataLock(currentMembers2)) {
							// Offsets the cell from the value area's data start; for example, a
							// start of (5, 2) with row 3 and col 1 gives the cell at (8, 3).
							CellArea cellArea = new CellArea(valueAreaPoint.getData_row_start() + row,
									valueAreaPoint.getData_col_start() + col, 1, 1);
							areasStyle.getRange().add(cellArea);
							log.info(multiAreaManager.getAreaRange() + " locked by FixDataLockCellLockController " + Arrays.toString(currentMembers2) + " cellArea=" + cellArea);
						}
					}

				}
			}

		}

		 // The style is added to the context only when at least one cell was locked, so an area
		 // with no locked cells adds nothing.
		 if(!areasStyle.getRange().isEmpty()){
		 styleControlContext.getAreasStyles().add(areasStyle);
		 }

	}

	/**
	 * Example: partition dims [A, B, C] with control map {B→0, C→2} give [(1,0), (2,2)]; the list
	 * keeps the order of the partition dims.
	 */
	private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
		List<Pair<Integer, Integer>> colPairs = new ArrayList<>(10);
		for (int i = 0; i < colpartitionDims.size(); i++) {
			String dimNumber = colpartitionDims.get(i);
			if (controlDimNumbers.containsKey(dimNumber)) {
				colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
			}
		}
		return colPairs;
	}
	
	/**
	 * Each lookup gets its own array, so filling slots for one row, column or cell never changes
	 * the base array shared by the others.
	 */
	private String[] copyMembers(String[] members) {
		String[] currentMembers = new String[members.length];
		System.arraycopy(members, 0, currentMembers, 0, members.length);
		return currentMembers;
	}

	/**
	 * Returns false at the first null slot; an array with no slots counts as full.
	 */
	private boolean checkFull(String[] members) {
		for (String m : members) {
			if (m == null) {
				return false;
			}
		}

		return true;
	}

	// endregion Public Methods
}
