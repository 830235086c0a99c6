/*
 * Save operation plugin for apply bills. endOperationTransaction is overridden with an empty body,
 * so the base implementation is not invoked at that point.
 */
package kd.epm.eb.opplugin.applybill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 申报单保存操作插件
 */
public class BgApplyBillSaveOp extends AbstractOperationServicePlugIn {

    private static final String KEY_BGAPPLYENTRYINFO = "bgApplyENtryInfo";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject object : dataEntities) {
        }
    }
}
