/*
 * Operation plugin for rejecting or withdrawing an adjustment bill. It first declares the header
 * and detail-entry fields the operation needs, then, inside the operation transaction, resets each
 * bill's handler according to the operation key. Finally it passes all bills together to the
 * shared adjustment business logic.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.epm.eb.business.adjust.AdjustOp;

/**
 * @Description 驳回/撤销提交操作插件
 */
public class UnSubmitOp  extends AbstractOperationServicePlugIn {

    /**
     * Adds field keys so that header values and per-entry dimensions, amounts and period are
     * requested for the bills that later reach beginOperationTransaction and AdjustOp.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //申请单头字段
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("model");//模型
        fieldKeys.add("version");//版本
        fieldKeys.add("year");//年度
        fieldKeys.add("changetype");//变动类型
        fieldKeys.add("currency");//币种
        fieldKeys.add("multperiod");//多期间
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("billstatus");
        fieldKeys.add("handler");
        fieldKeys.add("applier");

        //申请单分录字段
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.adjexplain");
        fieldKeys.add("adjdetailentity.period");
        fieldKeys.add("adjdetailentity.ordersign");

        fieldKeys.add("adjdetailentity.submitvalue");//提交前录入值

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] adjusts = e.getDataEntities();

        for(DynamicObject adjust : adjusts){

            // The operation key is the same for every bill. Rejection hands the bill back to its
            // applier's id. Withdrawal clears the handler. Any other key leaves the handler
            // unchanged.
            if ("nopass".equals(e.getOperationKey())){//驳回
                adjust.set("handler", adjust.getLong("applier"));
            }else if ("unsubmit".equals(e.getOperationKey())){//撤销提交
                //将当前处理人设置为null
                adjust.set("handler",null);
            }

        }
        // This runs once, after the loop, so the business logic sees every bill with its handler
        // already updated.
        unSubmit(adjusts);
    }

    /**
     * This is a protected hook, so a subclass can replace the delegation to AdjustOp.
     */
    protected void unSubmit(DynamicObject[] adjusts) {
        //具体业务处理操作
        AdjustOp.get().unSubmit(adjusts);
    }

    /**
     * Rollback does nothing extra here.
     */
    public void rollbackOperation(RollbackOperationArgs e) {

    }

}
