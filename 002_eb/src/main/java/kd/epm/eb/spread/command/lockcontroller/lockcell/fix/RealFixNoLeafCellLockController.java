/*
 * Applies edit locks to the value areas of a fixed spreadsheet, following the non-leaf storage
 * rules held in one NoLeafStorageLockControllerHelper. controlfix first initialises the helper for
 * the whole sheet with the approveAdjust parameter, then passes the context to the inner strategy.
 * The strategy checks the page-wide state first. A whole-page lock locks all data and sets the
 * stop flag. Either a whole-page lock or whole-page editing skips the per-area pass. Otherwise the
 * helper is re-initialised for each area in turn, so its answers describe the area most recently
 * passed to init.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafStorageLockControllerHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

public class RealFixNoLeafCellLockController implements ISpreadLockControl {

	private static final Log log = LogFactory.getLog(RealFixNoLeafCellLockController.class);

	/**
	 * The outer controller and the inner strategy share this helper. Each init call overwrites its
	 * state, so every query must come after the matching init.
	 */
	private final NoLeafStorageLockControllerHelper controllerHelper = new NoLeafStorageLockControllerHelper();
	/**
	 * An inner class, so it can reach the outer helper and lock methods. It expects the helper to
	 * be initialised for the whole sheet before controlfix is called.
	 */
	class CanEditNoLeafStrategy implements ISpreadLockControl{

		@Override
		public void controlfix(FixSpreadLockContext spreadLockContext) {
			if (spreadLockContext == null || spreadLockContext.getEbSpreadManager() == null) {
				return;
			}
			log.info("RealFixNoLeafCellLockController.controlfix controllerHelper = "
					+ controllerHelper);
			// The page check must read the sheet-level state before the loop below re-initialises
			// the helper for each area.
			if (!checkPageViewLockNoleafEdit(spreadLockContext)) {
				for (MultiAreaManager multiAreaManager : spreadLockContext
						.getEbSpreadManager().getMultiAreaManager()) {
					controllerHelper.init(multiAreaManager);
					if (controllerHelper.isWholeAreaLock()) {
						// 整个区域锁定
						lockArea(spreadLockContext,multiAreaManager);
						log.info("locked Area by RealFixNoLeafCellLockController isWholeAreaLock");
					} else if(!controllerHelper.isWholeAreaCanEdit()){
						spreadLockContext.lockRowCol("#000000","#FFF8E1",multiAreaManager,true,
								controllerHelper.getLockRows(),controllerHelper.getLockRowCols());
						spreadLockContext.lockRowCol("#000000","#FFF8E1",multiAreaManager,false,
								controllerHelper.getLockCols(),controllerHelper.getLockColRows());
						log.info("fixCheckRowColsLockNoleafEdit after init "+multiAreaManager.getAreaRange() + ":"
								+controllerHelper);

					}

				}
			}
		}
	}
	@Override
	public void controlfix(FixSpreadLockContext spreadLockContext) {
		if (spreadLockContext == null || spreadLockContext.getEbSpreadManager() == null) {
			return;
		}
		// Any failure in init or in the strategy is logged with its full stack trace and rethrown
		// as a KDBizException that carries only the message.
		try {
			init(spreadLockContext);
			ISpreadLockControl spreadLockControl = new CanEditNoLeafStrategy();
			spreadLockControl.controlfix(spreadLockContext);
		} catch (Exception e) {
			log.error("RealFixNoLeafCellLockController:"
					+ CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(e.getMessage());
		}
	}

	private void init(FixSpreadLockContext spreadLockContext){
		// Stays false when the params map has no approveAdjust entry. A value of another type
		// fails the cast, and that failure surfaces through the catch in controlfix.
		Boolean approveAdjust = false;
		if(spreadLockContext.getParams().get("approveAdjust")!=null){
			approveAdjust = (Boolean)spreadLockContext.getParams().get("approveAdjust");
		}

		controllerHelper.init(spreadLockContext.getEbSpreadManager(),approveAdjust);
	}

	/**
	 * 整页锁定或整页可编辑时返回 true；整页锁定时锁住全部数据并停止后续命令
	 */
	public boolean checkPageViewLockNoleafEdit(FixSpreadLockContext spreadLockContext) {

		if (spreadLockContext == null || spreadLockContext.getEbSpreadManager() == null) {
			return false;
		}

		// Without the sheet-level init, the helper answers for whatever it was last initialised
		// with. The null style argument leaves only the fill color set for the whole-data lock.
		if (controllerHelper.isWholePageLock()) {
			// 全部锁住
			spreadLockContext.lockAllData(null,"#FFF8E1");
			spreadLockContext.setStopcommand(true);
			log.info("locked All by checkPageViewLockNoleafEdit");
		}
		return controllerHelper.isWholePageLock() || controllerHelper.isWholePageCanEdit();
	}

	private void lockArea(FixSpreadLockContext spreadLockContext,MultiAreaManager multiAreaManager){
		MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
		// 最后一行 - 开始行
		int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
		// 最后一列 - 开始列
		int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
		// Areas with user styling keep the context's default area style. Other areas get the same
		// color pair used for partial locks.
		AreasStyle areasStyle = multiAreaManager.isUserStyle() ? spreadLockContext.getAreaStyle() :
				spreadLockContext.getAreaStyle("#000000","#FFF8E1");
		// A fresh range list makes this style cover only this area's data block before it is added
		// to the context's styles.
		areasStyle.setRange(new ArrayList<>());
		areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
		spreadLockContext.getAreasStyles().add(areasStyle);
	}

}
