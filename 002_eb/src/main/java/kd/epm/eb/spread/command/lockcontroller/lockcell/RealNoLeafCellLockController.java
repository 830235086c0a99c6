/*
 * Locks non-leaf cells on the first sheet. `control` first initialises the shared helper from the
 * spread manager and the optional `approveAdjust` parameter, then runs the inner strategy. The
 * strategy either locks the whole page, stops because the whole page is editable, or locks the
 * helper's rows and columns cell by cell. Locked cells are recorded in the context's lock-cell
 * map, keyed by row. Any exception is logged and rethrown as `KDBizException`.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * description: 非叶子单元格锁定类：整页锁定，或按行、列锁定非叶子单元格。
 */
public class RealNoLeafCellLockController implements ISpreadLockControl {

    private static final Log log = LogFactory.getLog(RealNoLeafCellLockController.class);

    /**
     * Holds the computed lock sets and the whole-page flags; it must be initialised before the
     * strategy reads them, and the same instance is reused on every `control` call.
     */
    private final NoLeafStorageLockControllerHelper controllerHelper = new NoLeafStorageLockControllerHelper();

    /**
     * `init` must run before the strategy because the strategy reads only from `controllerHelper`.
     */
    @Override
    public void control(SpreadLockContext spreadLockContext) {
        // 校验
        if (null == spreadLockContext || null == spreadLockContext.getEbSpreadManager()) {
            return;
        }
        ISpreadLockControl spreadLockControl;
        try {
            init(spreadLockContext);
        	spreadLockControl = new CanEditNoLeafStrategy();
            spreadLockControl.control(spreadLockContext);
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
            // Exceptions from `init` are wrapped in the same way as those from the strategy.
            throw new KDBizException(e.getMessage());
        }
    }

    private void init(SpreadLockContext spreadLockContext){
        // Defaults to false when the parameter is absent; a non-Boolean value throws
        // `ClassCastException`, which `control` logs and rethrows.
        Boolean approveAdjust = false;
        if(spreadLockContext.getParams().get("approveAdjust") != null) {
            approveAdjust = (Boolean) spreadLockContext.getParams().get("approveAdjust");
        }
        controllerHelper.init(spreadLockContext.getEbSpreadManager() , approveAdjust);
    }
    
    // 非叶子节点加锁
    class CanEditNoLeafStrategy implements ISpreadLockControl {

        private static final long serialVersionUID = -7331390069306445051L;

        @Override
        public void control(SpreadLockContext spreadLockContext) {
            // 校验
            if (null == spreadLockContext || null == spreadLockContext.getEbSpreadManager()) {
                return;
            }

            log.info("RealNoLeafCellLockController.control controllerHelper = " + controllerHelper);

            boolean checkPageViewLock = checkPageViewLock(spreadLockContext);
            // Whole-page locking or whole-page editability makes the row and column passes
            // unnecessary.
            if (checkPageViewLock) {
                return;
            }
            // 获取到 sheet
            ISheet sheet = spreadLockContext.getEbSpreadManager().getEbook().getSheet(0);
            // 锁定行和列
            lockRowCol(spreadLockContext, sheet, true, controllerHelper.getLockRows(),
                    controllerHelper.getLockRowCols());
            // Rows are processed before columns, and both passes add into the same row-keyed
            // lock-cell map.
            lockRowCol(spreadLockContext, sheet, false, controllerHelper.getLockCols(),
                    controllerHelper.getLockColRows());
        }
    }

    /**
     * 整页锁定检查
     */
    private boolean checkPageViewLock(SpreadLockContext spreadLockContext) {
        if (spreadLockContext == null || spreadLockContext.getEbSpreadManager() == null) {
            return false;
        }
        // 全部锁定
        if (controllerHelper.isWholePageLock()) {
            spreadLockContext.lockAllData(null, "#FFF8E1");
            spreadLockContext.setStopcommand(true);
            log.info("locked All by checkPageViewLock");
        }
        // 返回 true 时整页已锁定或整页可编辑，无需再按行列锁定
        return controllerHelper.isWholePageLock() || controllerHelper.isWholePageCanEdit();
    }

    /**
     * When `isrow` is true, `locks` holds row indices, each locked across columns from the
     * value-area column start up to, but not including, the real maximum column count, and
     * `lockRowCols` maps a row to specific columns; when false, rows and columns are swapped. For
     * example, with `isrow` true, locks {5}, column start 2 and real max cols 6, cells (5,2) to
     * (5,5) are locked and lockCells[5] gains {2,3,4,5}.
     */
    private void lockRowCol(SpreadLockContext spreadLockContext, ISheet sheet, boolean isrow, Set<Integer> locks,
                            Map<Integer, Set<Integer>> lockRowCols) {
        if (sheet == null) {
            return;
        }
        int start = isrow ? sheet.getValueAreaColStart() : sheet.getValueAreaRowStart();
        int size = isrow ? sheet.getRealMaxCols() : sheet.getRealMaxRows();
        // 先锁定整行或整列
        if (locks != null) {
            for (Integer lock : locks) {
                for (int i = start; i < size; i++) {
                    // 区分是行还是列
                    StyleCell styleCell = (StyleCell) sheet.getECell(isrow ? lock : i, isrow ? i : lock);
                    styleCell.setLocked(true);
                    styleCell.setForeColor("#000000");
                    styleCell.setBackColor("#FFF8E1");
                    // 添加到锁定区域：行号 -> 列号集合
                    Set<Integer> cols = spreadLockContext.getLockCells().computeIfAbsent(isrow ? lock : i, t -> new HashSet<>(16));
                    if (isrow) {
                        cols.add(i);
                    } else {
                        cols.add(lock);
                    }
                }
            }
        }
        if (lockRowCols == null) {
            return;
        }
        // 再锁定指定行或列内的指定单元格
        for (Map.Entry<Integer, Set<Integer>> entry : lockRowCols.entrySet()) {
            Integer lock = entry.getKey();
            Set<Integer> set = entry.getValue();
            for (Integer i : set) {
                StyleCell styleCell;
                if (isrow) {
                    styleCell = (StyleCell) sheet.getECell(lock, i);
                } else {
                    styleCell = (StyleCell) sheet.getECell(i, lock);
                }
                styleCell.setLocked(true);
                styleCell.setForeColor("#000000");
                styleCell.setBackColor("#FFF8E1");
                // The cell is recorded under its row, with the column added, exactly as in the
                // first pass.
                Set<Integer> cols = spreadLockContext.getLockCells().computeIfAbsent(isrow ? lock : i, t -> new HashSet<>(16));
                cols.add(isrow ? i : lock);
            }
        }
    }
    
}
