/*
 * Registers a save validator for catalog records, giving it the type name of the first record so
 * its existence queries target that same entity.
 */
package kd.epm.eb.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class BgTemplateCatalogSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = e.getDataEntities()[0].getDynamicObjectType().getName();
        BgTemplateCatalogSaveValidator validator = new BgTemplateCatalogSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
