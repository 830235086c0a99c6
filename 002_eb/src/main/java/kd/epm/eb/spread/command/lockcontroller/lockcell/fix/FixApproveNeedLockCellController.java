/*
 * On the controlfix path, asks ApproveBillQuery whether the approval bill requires locking. If it
 * does, all data is locked in gray and the context's stop flag is set. Otherwise the
 * ApproveUtils.approveAdjust business service is called and its boolean result is stored in the
 * context parameters. Any failure is logged and rethrown as KDBizException.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 审批单需锁定时：全锁
 *
 */
public class FixApproveNeedLockCellController implements ISpreadLockControl {
    private static final long serialVersionUID = 1L;
    /**
     * May be null; approveAdjust then receives 0 as the bill id.
     */
    private ApproveBillInfo billInfo;

    /**
     * reportProcessId must be a numeric string, since the non-lock branch parses it with
     * Long.parseLong.
     */
    public FixApproveNeedLockCellController(String reportProcessId, IFormView view, ApproveBillInfo billInfo) {
        this.reportProcessId = reportProcessId;
        this.view = view;
        this.billInfo = billInfo;
    }

    private static final Log log = LogFactory.getLog(FixApproveNeedLockCellController.class);
    private IFormView view;
    private String reportProcessId;

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        // The model id from the spread manager's model cache feeds both the lock query and
        // approveAdjust.
        Long modelId = modelCacheHelper.getModelobj().getId();
        try {
            boolean isLock = new ApproveBillQuery().getIsLock(reportProcessId, billInfo,modelId, view);
            if (isLock) {
                styleControlContext.lockAllData(null, "#E6E8EE");
                // In the locked branch the approveAdjust parameter is never put into the context.
                styleControlContext.setStopcommand(true);
                log.info("locked by FixApproveNeedLockCellController");
            } else {
                // The service result is cast and unboxed to boolean, so a null or non-Boolean
                // result throws, and the catch below turns that into KDBizException.
                boolean approveAdjust = (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveUtils", "approveAdjust",
                        new Object[] {modelId, Long.parseLong(reportProcessId),view,billInfo != null? billInfo.getBillId().longValue() : 0L});
                styleControlContext.getParams().put("approveAdjust", approveAdjust);
            }
        } catch (Exception e) {
            // Catching Exception also covers a NumberFormatException from parsing reportProcessId;
            // the full stack trace goes to the log, and only the message is carried in the
            // rethrown exception.
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }
    }
}
