/*
 * Adds a guard to the single-member F7 picker so the root node cannot be returned. It checks the
 * tree entry's current row before handing control to the parent's exitAndReturn.
 */
package kd.epm.eb.budget.formplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

public class SingleMemberF7EntryPlugin extends SingleMemberF7Plugin{
	@Override
	protected void exitAndReturn(IDataModel iDataModel) {
		int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
		DynamicObject rowEntity = iDataModel.getEntryRowEntity("treeentryentity", row);
		// When no row entity is found, the root check is skipped and the parent's return goes
		// ahead.
		if(rowEntity != null ) {
			String number = rowEntity.getString("number");
			// 选择Entity节点
			if("Entity".equals(number)) {
				// Throwing here means super.exitAndReturn is never reached for the root row.
				throw new KDBizException(ResManager.loadKDString("不能选择根节点", "SingleMemberF7EntryPlugin_0", "epm-eb-budget", new Object[0]));
			}
		}
		super.exitAndReturn(iDataModel);
	}
	
}
