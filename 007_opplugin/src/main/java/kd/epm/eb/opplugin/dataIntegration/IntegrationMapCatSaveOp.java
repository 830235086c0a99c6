/*
 * Save plug-in for member maps that only registers the shared number duplicate validator.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 成员映射保存插件
 */
public class IntegrationMapCatSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IntegrationMapCatValidator());
    }

}
