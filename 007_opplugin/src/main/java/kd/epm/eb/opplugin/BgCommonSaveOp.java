/*
 * Registers one BgCommonSaveValidator for this operation, so number rules and number or name
 * duplicates are checked before saving.
 */
package kd.epm.eb.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class BgCommonSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        BgCommonSaveValidator bgCommonSaveValidator = new BgCommonSaveValidator();
        e.addValidator(bgCommonSaveValidator);
    }
}
