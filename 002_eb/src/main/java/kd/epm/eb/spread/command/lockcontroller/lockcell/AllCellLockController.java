/*
 * Locks all data in either the dynamic or the fixed spread context with the DARKCOLOR background,
 * passing null as the first argument of lockAllData. It then sets the context's stop-command flag
 * and logs the lock. Both entry points do these same three steps.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

public class AllCellLockController implements ISpreadLockControl {

    private static final Log log = LogFactory.getLog(AllCellLockController.class);

    @Override
    public void control(SpreadLockContext styleControlContext) {

        styleControlContext.lockAllData(null, DARKCOLOR);

        styleControlContext.setStopcommand(true);

        log.info("locked by AllCellLockController");
    }

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        styleControlContext.lockAllData(null, DARKCOLOR);
        styleControlContext.setStopcommand(true);
        log.info("locked by AllCellLockController");
    }

    /**
     * This is the same color string that the other lock controllers pass as a literal.
     */
    public final static String DARKCOLOR = "#E6E8EE";
}
