/*
 * Unsubmits the approve bills behind the selected reports of a task view and refreshes the view on
 * success.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 撤销提交：对所选报表所在的审批单据执行撤销提交（unsubmit），成功后刷新界面。
 * 没有审批单据的报表（未提交）不做处理。
 */
public class CommitCancel {

    /**
     * Source of the view and of the refresh; cancelCommit needs it set, so the no-argument
     * constructor is not enough on its own.
     */
    private IBgTaskExecutePlugin formPlugin;

    public CommitCancel() {
    }

    public CommitCancel(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        IFormView formView = formPlugin.getView();
        // A set, because several reports can share one approve bill; insertion order keeps the ids
        // in report order, and each bill is unsubmitted once.
        Set<Long> billIds = new LinkedHashSet<>(16);
        if (bgmBill.getRptTemps() != null) {
            for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
                if (IDUtils.isNotNull(rptTemp.getApproveBillId())) {
                    billIds.add(rptTemp.getApproveBillId());
                }
            }
        }
        if (billIds.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("所选报表尚未提交，无需撤销。", "CommitCancel_0", "epm-eb-formplugin"));
            return;
        }
        // All bills go through one unsubmit operation on eb_approvebill with default options.
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "eb_approvebill",
                billIds.toArray(), OperateOption.create());
        // On failure the operation errors are shown and the view is not refreshed.
        if (!result.isSuccess()) {
            CommitCommandUtil.showErrInfo(result, formView);
            return;
        }
        formView.showSuccessNotification(ResManager.loadKDString("撤销提交成功。", "CommitCancel_1", "epm-eb-formplugin"));
        formPlugin.clickRefresh();
    }
}
