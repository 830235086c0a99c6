/*
 * Save plug-in for data integration query conditions that registers one validator. The validator
 * checks the number of every data entity against the shared number rule. It reports a separate
 * error for each entity that fails.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 数据集成-查询条件保存插件
 */
public class DataIntegrationQuerySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DataIntegrationQueryValidator());
    }

    public static class DataIntegrationQueryValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity ede : this.getDataEntities()) {
                DynamicObject object = ede.getDataEntity();
                //校验编码合法
                String error = NumberCheckUtils.checkNumberRule(object.getString("number"));
                // A non-empty result from the rule check is the error text itself, and it is
                // attached to this entity only.
                if (StringUtils.isNotEmpty(error)) {
                    this.addErrorMessage(ede, error);
                }
            }
        }
    }

}
