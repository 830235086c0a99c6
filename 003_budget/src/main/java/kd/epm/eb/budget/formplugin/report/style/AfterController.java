/*
 * Sends the cell lock and unlock lists held in a StyleContext to the spreadsheet client. Each list
 * entry is a "row,col" string that is parsed into a one-cell map. Each list becomes a single
 * batched client call, with locks sent first and unlocks second.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class AfterController implements IStyleController{

	/**
	 * Because unlocks are sent after locks, a cell listed in both ends with the unlock call issued
	 * last.
	 */
	@Override
	public void controlStyle(StyleContext ctx, IClientViewProxy view) {
		// 先锁定单元格
		this.lockCell(ctx,view);
		// 解锁单元格
		this.unlockCell(ctx,view);
	}

	private void lockCell(StyleContext ctx, IClientViewProxy view){
		List<Map<String,Object>> cells = new ArrayList<>();
		ctx.getLockStatus().forEach(e -> {
			String[] split = e.split(",");
			Map<String,Object> cell = new HashMap<>();
			// For entry "3,5" the R key gets 3 and C gets 5, while RC and CC are fixed at 1; an
			// entry without a comma or with a non-numeric part throws.
			cell.put(SpreadProperties.LockCellMethod.R.k(),Integer.valueOf(split[0]));
			cell.put(SpreadProperties.LockCellMethod.C.k(),Integer.valueOf(split[1]));
			cell.put(SpreadProperties.LockCellMethod.RC.k(),1);
			cell.put(SpreadProperties.LockCellMethod.CC.k(),1);
			cells.add(cell);
		});
		if (!cells.isEmpty()){
			SpreadClientInvoker.invokeLockCellMethod(view,ctx.getSpreadKey(),cells);
		}
	}

	private void unlockCell(StyleContext ctx, IClientViewProxy view){
		List<Map<String,Object>> cells = new ArrayList<>();
		ctx.getUnLockStatus().forEach(e -> {
			String[] split = e.split(",");
			Map<String,Object> cell = new HashMap<>();
			cell.put(SpreadProperties.LockCellMethod.R.k(),Integer.valueOf(split[0]));
			cell.put(SpreadProperties.LockCellMethod.C.k(),Integer.valueOf(split[1]));
			cell.put(SpreadProperties.LockCellMethod.RC.k(),1);
			cell.put(SpreadProperties.LockCellMethod.CC.k(),1);
			cells.add(cell);
		});
		if (!cells.isEmpty()){
			SpreadClientInvoker.invokeUnLockCellMethod(view, ctx.getSpreadKey(),cells);
		}
	}

}
