/*
 * Locks and hides spreadsheet data cells that the current user may not write or see, unless the
 * user has root permission on the template's model. A permission level starts at READWRITE and is
 * passed through cycleComparedPermType for the view-point and page members, which the whole sheet
 * shares. On a per-cell copy, the level is then passed through again for each data cell's own
 * members. NOPERM cells are locked and their values replaced with the placeholder from
 * getNullValue, while READONLY cells are only locked. The replaced values go to the client in one
 * batch and, for the POI report plugin, also into its spread container. The base
 * cycleComparedPermType leaves the level unchanged, so subclasses supply the actual rules.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.budget.formplugin.report.export.POICslReportProcessPlugin;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * <h1>权限单元格控制</h1>
 */
public class PermissionLockController implements IStyleController {

	/**
	 * Only sheet 0 is scanned, and only cells in the multidimensional data domain are changed;
	 * every other cell is left as the earlier controllers set it.
	 */
	@Override
	public void controlStyle(StyleContext ctx, IClientViewProxy view) {
		// 管理员则跳过
		long userId = UserUtils.getUserId();
		String modelId = String.valueOf(ctx.getTemplate().getModelId());
		if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
			return;
		}

		// Each entry holds a hidden cell's row, column and placeholder value, keyed by the
		// update-method keys the client expects.
		List<Map<String, Object>> encryptCells = new ArrayList<Map<String, Object>>();
		// Starting at READWRITE means a cell stays writable unless a pass through the members
		// lowers the level to READONLY or NOPERM.
		PermTypePack pack = new PermTypePack();
		pack.permType = PermEnum.READWRITE;
		cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers(), pack);
		cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers(), pack);

		ctx.getSpreadManager().getBook().getSheet(0).iteratorCells((c) -> {
			if (c.isMdDataDomain()) {
				boolean isLockCell = false, isEncryptedCell = false;
				// When the shared members alone already give NOPERM, every data cell is locked and
				// hidden without checking its own members.
				if (PermEnum.NOPERM == pack.permType) {
					isLockCell = true;
					isEncryptedCell = true;
				} else {
					// Works on a copy so that one cell's members never change the shared level
					// used for the next cell.
					PermTypePack newPack = pack.copyPack();
					cycleComparedPermType(ctx, c.getMemberFromUserObject(), newPack);
					if (PermEnum.NOPERM == newPack.permType) {
						isLockCell = true;
						isEncryptedCell = true;
					} else if (PermEnum.READONLY == newPack.permType) {
						isLockCell = true;
						isEncryptedCell = false;
					}
				}

				if (isLockCell) {
					ctx.lockCell(c);
				}

				if (isEncryptedCell) {
					Map<String, Object> valMap = new HashMap<>();
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(), c.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), getNullValue());
					encryptCells.add(valMap);
				}
			}
		});

		// When nothing is hidden, no update is sent.
		if (!encryptCells.isEmpty()) {
			// The POI report plugin keeps its own spread container, which is given the same
			// placeholder values in addition to the client update below.
			if (ctx.getFormPlugin() instanceof POICslReportProcessPlugin) {
				POICslReportProcessPlugin formPlugin = ((POICslReportProcessPlugin) ctx.getFormPlugin());
				formPlugin.getSpreadContainer().updateCellValue(encryptCells);
			}
			SpreadClientInvoker.invokeUpdataValueMethod(view, ctx.getSpreadKey(), encryptCells);
		}
	}

	/**
	 * Value written into hidden cells in place of their data; subclasses may return a different
	 * placeholder.
	 */
	protected Object getNullValue() {
		return Variant.encryptVariant.toString();
	}

	/**
	 * Recomputes the shared level and the level for the one cell at row and col. If either is
	 * NOPERM or READONLY, it shows the same warning and returns true. Cells outside the data
	 * domain, and cells whose levels are both READWRITE, return false with no message.
	 */
	public boolean controlSingleCellTips(StyleContext ctx, IFormView view, int row, int col) {
		Cell cell = ctx.getSpreadManager().getBook().getSheet(0).getCell(row, col);
		if (cell.isMdDataDomain()) {
			PermTypePack pack = new PermTypePack();
			pack.permType = PermEnum.READWRITE;
			cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers(), pack);
			cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers(), pack);
			PermTypePack newPack = pack.copyPack();
			cycleComparedPermType(ctx, cell.getMemberFromUserObject(), newPack);

			if (PermEnum.NOPERM == pack.permType) {
				view.showTipNotification(ResManager.loadKDString("当前成员组合的成员权限不足，请检查相关维度成员的成员权限。",
						"PermissionLockController_0", "epm-eb-budget"));
				return true;
			} else if (PermEnum.READONLY == pack.permType) {
				view.showTipNotification(ResManager.loadKDString("当前成员组合的成员权限不足，请检查相关维度成员的成员权限。",
						"PermissionLockController_0", "epm-eb-budget"));
				return true;
			} else if (PermEnum.NOPERM == newPack.permType) {
				view.showTipNotification(ResManager.loadKDString("当前成员组合的成员权限不足，请检查相关维度成员的成员权限。",
						"PermissionLockController_0", "epm-eb-budget"));
				return true;
			} else if (PermEnum.READONLY == newPack.permType) {
				view.showTipNotification(ResManager.loadKDString("当前成员组合的成员权限不足，请检查相关维度成员的成员权限。",
						"PermissionLockController_0", "epm-eb-budget"));
				return true;
			}
		}
		return false;
	}

	// 默认不改变权限
	protected void cycleComparedPermType(StyleContext ctx, List<IDimMember> membs, PermTypePack remainPack) {
	}

	private PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
		return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType : targPermType;
	}

	/**
	 * Mutable holder, so that cycleComparedPermType can lower the level in place; the outer class
	 * reads and writes permType directly.
	 */
	public static class PermTypePack {
		private PermEnum permType;

		public void setPermType(PermEnum permType) {
			this.permType = permType;
		}

		public PermEnum getPermType() {
			return permType;
		}

		/**
		 * Copies only the level, so the copy can be changed without touching the original.
		 */
		public PermTypePack copyPack() {
			PermTypePack copy = new PermTypePack();
			copy.permType = this.permType;
			return copy;
		}
	}
}
