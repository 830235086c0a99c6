/*
 * Save-operation plugin that adds a validator when validators are registered, then, when the
 * operation transaction ends, sets each entity's status field and saves the entities again.
 */
package kd.epm.eb.budget.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizRuleCatalogSaveOp extends AbstractOperationServicePlugIn{
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizRuleCatalogSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Sets status "C" on the entities after the save and writes them back to the database.
        DynamicObject[] dataentites = e.getDataEntities();
        // A null or empty array skips the loop and the extra save entirely.
        if(dataentites != null && dataentites.length > 0){
            for(DynamicObject dataentite : dataentites){
                dataentite.set("status", "C");
            }
            // One batch call after the loop writes every updated entity together.
            SaveServiceHelper.save(dataentites);
        }
    }

}
