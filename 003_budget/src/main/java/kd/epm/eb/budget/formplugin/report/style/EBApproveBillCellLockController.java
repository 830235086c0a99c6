/*
 * Style controller that makes the whole first sheet read-only when an approval bill of the given
 * app contains the current template's task process; otherwise it changes nothing.
 */
package kd.epm.eb.budget.formplugin.report.style;

import kd.bos.form.IClientViewProxy;

public class EBApproveBillCellLockController implements IStyleController {

    private String appID = "";

    public EBApproveBillCellLockController(String appID) {
        this.appID = appID;
    }

    /**
     * 工作流单据锁定单元格
     *
     * @param ctx  样式配置上下文
     * @param view 视图对象
     */
    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy view) {
        EBApproveBillGetCellDim getCellDim = new EBApproveBillGetCellDim();
        Boolean approveDimSetMap = getCellDim.getApproveDim(ctx, appID);
        if (approveDimSetMap) {
            // Marks the context as committed before locking each cell of the first sheet.
            ctx.setIsCommitted(true);
            ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(cell -> ctx.lockCell(cell));
        }

    }
}
