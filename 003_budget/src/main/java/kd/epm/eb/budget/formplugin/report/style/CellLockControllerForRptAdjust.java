/*
 * Applies adjustment-mode locking, and only when the context reports an adjustment. It first runs
 * BeforeController, which reverses and clears the recorded lock lists. It then locks each data
 * cell of the first sheet that has a non-leaf or label member on a dimension outside dims.
 */
package kd.epm.eb.budget.formplugin.report.style;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

public class CellLockControllerForRptAdjust implements IStyleController {

    /**
     * The non-leaf check ignores the eleven dimensions in this set, so a cell is locked only
     * through its other dimensions.
     */
    public static final Set<String> dims = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(),
            DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.DATATYPE.getNumber(), DimTypesEnum.METRIC.getNumber());

    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy view) {
        if (!ctx.isAdjust()) {
            return;
        }
        BeforeController controller = new BeforeController();
        controller.controlStyle(ctx, view);

        ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {
            if (!c.isMdDataDomain()) {
                return;
            }
            boolean anyMatch = c.getMemberFromUserObject().stream().anyMatch(m -> {
                if (dims.contains(m.getDimension().getNumber())) {
                    return false;
                }
                return ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber());
            });
            if (anyMatch) {
                ctx.lockCell(c);
            }
        });
    }

}
