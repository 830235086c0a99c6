/*
 * Reuses the base member save validator by supplying the model field key, its id path and false
 * for the number case flag. validate only delegates to the base.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.epm.eb.cube.dimension.savevalidator.BaseMemberSaveValidator;

/**
 * @description 编码重复校验
 */
public class IntegrationMapCatValidator extends BaseMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    protected String getModelFieldKey() {
        return "modelid";
    }

    @Override
    protected String getModelIdFieldKey() {
        return "modelid.id";
    }

    @Override
    protected boolean isCheckNumberIgnIgnoreCase() {
        return false;
    }
}
