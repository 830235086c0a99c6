/*
 * Decides from the approval bill's lock state whether the whole report is locked. If it is, all
 * data is locked in grey and the context's stop-command flag is set. Otherwise the approveAdjust
 * service result is stored in the context params under the key "approveAdjust".
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ApproveNeedLockCellController implements ISpreadLockControl {

    private static final long serialVersionUID = 1L;
    private IFormView view;
    /**
     * The bill and the report process id are given at construction and passed to both the lock
     * query and the approveAdjust call.
     */
    private ApproveBillInfo billInfo;
    private String reportProcessId;

    private static final Log log = LogFactory.getLog(ApproveNeedLockCellController.class);

    /**
     * 锁定的控制类，单据需要锁定时对单据的所有单元格进行锁定
     *
     * @param reportProcessId 报表流程id
     * @param view            视图对象
     * @param billInfo        单据实体
     */
    public ApproveNeedLockCellController(String reportProcessId, IFormView view, ApproveBillInfo billInfo) {
        this.reportProcessId = reportProcessId;
        this.view = view;
        this.billInfo = billInfo;
    }

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        IEbSpreadManager ebSpreadManager = spreadLockContext.getEbSpreadManager();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        // 模型id
        Long modelId = modelCacheHelper.getModelobj().getId();
        try {
            // The lock state comes from ApproveBillQuery for this report process, bill, model and
            // view.
            boolean isLock = new ApproveBillQuery().getIsLock(reportProcessId, billInfo, modelId, view);
            if (isLock) {
                // Locks all data in grey, with the first argument passed as null, and then raises
                // the stop-command flag on the context.
                spreadLockContext.lockAllData(null, "#E6E8EE");
                spreadLockContext.setStopcommand(true);
                log.info("locked by ApproveNeedLockCellController " + ebSpreadManager.getReportProcessId());
            } else {
                // reportProcessId must parse as a long here, and a bill id of 0 is sent when no
                // bill was given.
                boolean approveAdjust = (boolean) DispatchServiceHelper.invokeBizService("epm", "eb",
                        "ApproveUtils", "approveAdjust",
                        new Object[]{modelId, Long.parseLong(reportProcessId), view, billInfo != null ? billInfo.getBillId().longValue() : 0L});

                spreadLockContext.getParams().put("approveAdjust", approveAdjust);
            }

        } catch (Exception e) {
            // The stack trace is logged before rethrowing, because the KDBizException keeps only
            // the message.
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }

    }
}
