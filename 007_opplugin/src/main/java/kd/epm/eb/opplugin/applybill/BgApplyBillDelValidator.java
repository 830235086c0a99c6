/*
 * Applies the base creation-status and creator rules to deletion, naming the operation delete in
 * its messages.
 */
package kd.epm.eb.opplugin.applybill;

import kd.bos.dataentity.resource.ResManager;

public class BgApplyBillDelValidator extends BgApplyBillBaseValidator {
    public BgApplyBillDelValidator() {
    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("删除", "BgApplyBillBaseOp_3", "epm-eb-opplugin", new Object[0]);
    }
}
