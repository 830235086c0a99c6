/*
 * Locks each cell on the first sheet whose user object has locked set to true.
 */
package kd.epm.eb.budget.formplugin.report.style;

import kd.bos.form.IClientViewProxy;

/**
 * 样式锁定Style
 */
public class EbSheetStyleLockController implements IStyleController {

    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy clientViewProxy) {
        ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {
            // The null check comes first because an absent key cannot be cast and unboxed to a
            // boolean.
            if(c.getUserObject().get("locked")!=null&&(Boolean)c.getUserObject().get("locked")){
                ctx.lockCell(c);
            }
        });
    }
}
