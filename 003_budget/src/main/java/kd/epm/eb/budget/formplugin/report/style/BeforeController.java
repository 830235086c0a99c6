/*
 * Reverses the locks recorded in a StyleContext's lock list and then empties both its lock and
 * unlock lists. A "lock_all" entry unlocks the whole sheet at once. Every other "row,col" entry is
 * unlocked as a single cell, and all of these go out in one batched client call.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class BeforeController implements IStyleController{

	@Override
	public void controlStyle(StyleContext ctx, IClientViewProxy view) {

		List<Map<String,Object>> cells = new ArrayList<>();
		ctx.getLockStatus().forEach(e -> {
			if ("lock_all".equals(e)){
				SpreadClientInvoker.invokeUnLockSheetMethod(view,ctx.getSpreadKey());
			}else {
				String[] split = e.split(",");
				Map<String,Object> cell = new HashMap<>();
				cell.put(SpreadProperties.LockCellMethod.R.k(),Integer.valueOf(split[0]));
				cell.put(SpreadProperties.LockCellMethod.C.k(),Integer.valueOf(split[1]));
				cell.put(SpreadProperties.LockCellMethod.RC.k(),1);
				cell.put(SpreadProperties.LockCellMethod.CC.k(),1);
				cells.add(cell);
			}
		});

		if (!cells.isEmpty()){
			SpreadClientInvoker.invokeUnLockCellMethod(view,ctx.getSpreadKey(),cells);
		}

		// Both lists are cleared even when nothing was sent, so the context holds no recorded
		// status afterwards.
		ctx.getLockStatus().clear();
		ctx.getUnLockStatus().clear();

	}

}
