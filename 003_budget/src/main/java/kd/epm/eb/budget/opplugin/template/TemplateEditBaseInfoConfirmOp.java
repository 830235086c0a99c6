/*
 * Attaches TemplateBaseInfoConfirmValidator to this operation, so the template number and name
 * checks run whenever the operation is triggered.
 */
package kd.epm.eb.budget.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 模板编辑时页面提交
 */
public class TemplateEditBaseInfoConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemplateBaseInfoConfirmValidator());
    }
}
