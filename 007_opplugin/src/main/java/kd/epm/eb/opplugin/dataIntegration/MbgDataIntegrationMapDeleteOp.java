/*
 * Delete plug-in for data integration member maps that registers a validator after the base
 * validators.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 操作插件
 * 数据集成成员映射删除插件
 */
public class MbgDataIntegrationMapDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MbgDataIntegrationMapDeleteValidator());
    }

}
