/*
 * Locks whole rows or columns of a spreadsheet's value area when their header dimension members
 * must not be edited. control checks column headers first and then row headers. For each header,
 * checkRowColsLock first applies fixed member rules, then, if needed, a write-permission check per
 * permission group. A locked header greys every value cell on that line and records it in the
 * context's lockCells map, which maps a row index to its locked column indexes. The set of offset
 * audit-trail members is loaded once per instance and reused.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class NoLeafCellLockController implements ISpreadLockControl {

	private static final Log log = LogFactory.getLog(NoLeafCellLockController.class);

	@Override
	public void control(SpreadLockContext styleControlContext) {
		// Without a context or spread manager there is nothing to inspect, so no cell is locked.
		if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
			return;
		}
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		// 列成员
		List<List<CellDimMember>> colpartitionDimMems = ebSpreadManager.getColpartitionDimMems();
		// Columns and rows write into the same lockCells map, so a cell crossed by a locked row
		// and a locked column is recorded once per pass but stays a single entry.
		checkRowColsLock(colpartitionDimMems, styleControlContext, false);
		// 行成员
		List<List<CellDimMember>> rowpartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
		checkRowColsLock(rowpartitionDimMems, styleControlContext, true);
	}

	private void checkRowColsLock(List<List<CellDimMember>> rowcoldimmems, SpreadLockContext styleControlContext,
			boolean isrow) {
		IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
		
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		DimMemberPermChecker writePermChecker = MemPermControllerHelper.getWritePermChecker(ebSpreadManager);
		// When no checker exists or it grants all permissions, only the member rules below can
		// lock a line.
		boolean needCheckMemPerm = (writePermChecker != null && !writePermChecker.hasAllPerm());
		List<PermDimGroup> permDimGroups = null;
		Map<String, Member> pageViewDimMemIds = null;
		
		IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
		// Falls back to the model cache looked up by the model's id.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
		}
		Set<String> needCheckAnalyseView = modelCacheHelper.getDimensionList().stream().filter(
				dimension -> !dimension.isPreset() || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()))
				.map(BaseCache::getNumber).collect(Collectors.toSet());
		Map<String, Long> dimensionViews = null;
		if (ebSpreadManager != null) {
			dimensionViews = ebSpreadManager.getDimemsionViews();
		}
		
		
		
		List<String> dimnumbers = null;
		// The dimension list of the axis being checked is paired by position with each header's
		// members through index i, so both must be in the same order.
		if (!isrow) {
			dimnumbers = ebSpreadManager.getColpartitionDims();
		} else {
			dimnumbers = ebSpreadManager.getRowpartitionDims();
		}
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		List<String> rowDims = ebSpreadManager.getRowpartitionDims();
		List<String> colDims = ebSpreadManager.getColpartitionDims();
		// The header index rowcol is used directly as the sheet row (for rows) or sheet column
		// (for columns).
		for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
			List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
			if (cellDimMembers == null || cellDimMembers.size() == 0) {
				continue;
			}
			// Stops at the first member that matches a rule; the log names the rule found first in
			// the order changeType, onlyReadPerm, offsetOrg, offsetAT, e.g. Entity member
			// "A_offsetentry" logs offsetOrg.
			boolean lock = false;
			int i = 0;
			for (CellDimMember cellDimMember : cellDimMembers) {
				
				String dimnumber = dimnumbers.get(i);
				String memNumber = cellDimMember.getDimMemberNumber();
				i++;

				// 变动类型折算维，计入的维度成员不可编辑
				boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)
						&& ("Occupation".equals(memNumber) || "Execute".equals(memNumber));

				// 只读权限
				boolean onlyReadPerm = memberPermCache.isOnlyReadperm(dimnumber, memNumber);

				// 抵消单位成员不可编辑
				boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry")
						&& SysDimensionEnum.Entity.getNumber().equals(dimnumber);

				// 自动抵消、分拆成员不可编辑
				boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimnumber)
						&& isOffsetAuditTrail(memNumber, styleControlContext);
				if (changeType || onlyReadPerm || offsetOrg || offsetAT) {
					lock = true;
					log.info("locked by "+(changeType?"changeType":(
							onlyReadPerm?"onlyReadPerm":(
									offsetOrg?"offsetOrg":(
											offsetAT?"offsetAT":"notPossible"))))+(isrow?" row=":" col=")+rowcol+" dimNumber="+dimnumber+" memNumber="+memNumber);
					break;
				}
				
			}
			
			// The permission check runs only when no member rule already locked the line; the
			// permission groups are fetched on first need and reused for later headers of the same
			// axis.
			if (lock==false && needCheckMemPerm) {
				if (permDimGroups == null) {
					permDimGroups = MemPermControllerHelper.getRowColPermGroup(styleControlContext.getEbSpreadManager(), isrow);
				}
				for (PermDimGroup permDimGroup : permDimGroups) {
					// Each group's dimensions are widened with the axis's own dimensions so the
					// header members are always part of the checked combination.
					Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums()); 
					dimNumSet.addAll(isrow ? rowDims : colDims); //编辑维度放入memberGroup中
					Map<String, MemberItem> memberGroup = new HashMap<>(16);
					
					// Page and view members are fetched once per call and copied into every new
					// memberGroup before the header members are added.
					if (pageViewDimMemIds == null) {
						pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
					}
					pageViewDimMemIds.forEach((k, v) -> {
						MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
					});
					MemPermControllerHelper.putInMemberGroup(modelCacheHelper, dimensionViews, isrow ? rowDims : colDims, cellDimMembers,dimNumSet, memberGroup);
					// A single failing group is enough to lock the line, so the remaining groups
					// are skipped.
					if (!writePermChecker.check(memberGroup)) {
						lock = true;
						log.info("locked by writePermChecker.check "+memberGroup.toString()+(isrow?" row=":" col=")+rowcol);
						break;
					}
				}
			}
			
			if (lock) {
				if (isrow) {
					// A locked row covers each column from the value-area start up to, but not
					// including, getRealMaxCols.
					for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
						StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
						styleCell.setLocked(true);
						styleCell.setBackColor("#FFF8E1");
						Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(rowcol,
								t -> new HashSet<>(16));
						cols.add(col);
					}
				} else {
					// A locked column adds this column index to the set of every value row from
					// the value-area start up to getRealMaxRows.
					for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
						StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
						styleCell.setLocked(true);
						styleCell.setBackColor("#FFF8E1");
						Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row,
								t -> new HashSet<>(16));
						cols.add(rowcol);
					}
				}
			}

		}
	}

	/**
	 * Null until the first AuditTrail member is checked; it then keeps the AUTO_OFFSET and
	 * DECOMPOSE member numbers for all later calls on this instance.
	 */
	private Set<String> offsetAuditTrails = null;

	private boolean isOffsetAuditTrail(String memNumber, SpreadLockContext styleControlContext) {
		if (offsetAuditTrails == null) {
			IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
			if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
				modelCacheHelper = ModelCacheContext
						.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
			}
			// Returns false without filling the cache, so the next call tries to load the model
			// again.
			if (modelCacheHelper == null) {
				return false;
			}
			// Keeps the numbers of AuditTrail members whose use code is either auto offset or
			// decompose.
			offsetAuditTrails = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber()).stream()
					.filter(e -> AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse())
							|| AuditTrailUseEnum.DECOMPOSE.getCode().equals(e.getAuditTrailUse()))
					.map(BaseCache::getNumber).collect(Collectors.toSet());
			return offsetAuditTrails.contains(memNumber);
		} else {
			return offsetAuditTrails.contains(memNumber);
		}
	}
}
