/*
 * Locks data cells of the first sheet that carry a non-leaf or label row/column member, keyed as
 * "dimension|member". The whole check is skipped unless the context says to continue. Entity
 * members are ignored under process CSTE or when isCWP is true, and a matched cell stays unlocked
 * whenever ctx.checkBboy returns true.
 */
package kd.epm.eb.budget.formplugin.report.style;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

/**
 * @Description 锁定非末级成员对应的单元格，不可录入
 */
public class CellLockController implements IStyleController{
	
	@Override
	public void controlStyle(StyleContext ctx, IClientViewProxy view) {

		if(!ctx.isContinueCommand()){
			return;
		}
		String processNumber = ctx.getProcessMemberNumber();
		boolean isCWP = ctx.isCWP();
		ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {
			if(!c.isMdDataDomain()) {
				return;
			}
			boolean anyMatch = c.getMemberFromUserObject().stream().anyMatch(m -> {
				// CSTE 或 CWP 下不校验组织维
				if(("CSTE".equals(processNumber) || isCWP)
						&& DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())){
					return false;
				}
				return ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber()+"|"+m.getNumber());
			});
			if(anyMatch && !ctx.checkBboy(c)) {
				ctx.lockCell(c);
			}
		});
	}

}
