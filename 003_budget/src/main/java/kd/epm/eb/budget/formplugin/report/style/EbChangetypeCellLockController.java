/*
 * Style controller that locks data-domain cells on the first sheet whose change-type member the
 * context reports as actual or as data integration. Cells for which ctx.checkBboy returns true are
 * skipped.
 */
package kd.epm.eb.budget.formplugin.report.style;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

/**
 * 单元格锁定-数据变动类型是已分配、数据集成
 */
public class EbChangetypeCellLockController implements IStyleController {
    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy clientViewProxy) {
        // 锁定变动类型为已分配或数据集成的数据单元格
        ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {
            // All three conditions must hold, and the member test looks only at members of the
            // change-type dimension.
            if(c.isMdDataDomain()
                    && c.getMemberFromUserObject().stream().anyMatch(m -> {
                String memberNumber = m.getNumber();
                return DimTypesEnum.CHANGETYPE.getNumber().equals(m.getDimension().getNumber())
                         && (ctx.isActual(memberNumber) ||  ctx.isDataIntegration(memberNumber));
            } )
                    &&  !ctx.checkBboy(c)){
                ctx.lockCell(c);
            }


        });
    }
}
