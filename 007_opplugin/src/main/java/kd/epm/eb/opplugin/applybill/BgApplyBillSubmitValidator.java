/*
 * Gives the base bill validator the submit operation's name and keeps its checks unchanged.
 */
package kd.epm.eb.opplugin.applybill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算申报单提交校验
 */
public class BgApplyBillSubmitValidator extends BgApplyBillBaseValidator {
    @Override
    protected String getOpName() {
        return ResManager.loadKDString("提交", "BgApplyBillBaseOp_2", "epm-eb-opplugin");
    }
}
