/*
 * Save operation plugin that registers TaskPackSaveValidator, so each task pack save runs its
 * number check.
 */
package kd.epm.eb.opplugin.task;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TaskPackSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskPackSaveValidator());
    }
}
