/*
 * Base for apply bill operations: runs the subclass's handleOperation inside a new OLAP
 * transaction, turns any failure into a localized business exception, and then writes an operation
 * log. Subclasses supply handleOperation, getOpName and optionally backStatus4Failed.
 * handleOperation can report per-bill errors through addErrorInfo, which feeds the operation
 * result that the log uses to split bill numbers into succeeded and failed.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

public class BgApplyBillBaseOp extends AbstractOperationServicePlugIn {

    public BgApplyBillBaseOp() {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The transaction is named after the concrete class plus :handleBatchOp and is closed in
        // the finally block on every path.
        OlapTXHandle tx = OlapTX.requiredNew(this.getClass().getName() + ":handleBatchOp");
        Throwable primaryError = null;

        try {
            try {
                this.handleOperation(e);
            } catch (Exception exception) {
                // The transaction is marked for rollback before it closes, and the operation is
                // cancelled.
                tx.markRollback();
                e.setCancelOperation(true);
                // Business exceptions keep only their message, while other exceptions are rendered
                // in full by ThrowableHelper; both are rethrown as a KDBizException naming the
                // operation.
                if (exception instanceof KDBizException) {
                    throw new KDBizException(ResManager.loadResFormat("%1发生异常，请联系管理员。%2", "BgApplyBillBaseOp_1", "epm-eb-opplugin", new Object[]{this.getOpName(), exception.getMessage()}));
                }

                throw new KDBizException(ResManager.loadResFormat("%1发生异常，请联系管理员。%2", "BgApplyBillBaseOp_1", "epm-eb-opplugin", new Object[]{this.getOpName(), ThrowableHelper.toString(exception)}));
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (tx != null) {
                // If closing fails while an error is already propagating, the close error is
                // attached as suppressed, so the caller sees the original cause.
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

        // Reached only when handleOperation completed without throwing.
        this.addOpLog(e);
    }

    private void addOpLog(BeginOperationTransactionArgs e) {
        if (!e.isCancelOperation()) {
            String appNumber = this.getOption().getVariableValue("appnumber");
            // A bill counts as failed when its primary key appears in any error info, which
            // addErrorInfo sets per bill; all other bills count as succeeded.
            Set<Object> failBillIds = (Set) this.getOperationResult().getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
            StringBuilder sb = new StringBuilder();
            Set<String> sussBillNums = new HashSet(16);
            Set<String> failBillNums = new HashSet(16);

            for (DynamicObject obj : e.getDataEntities()) {
                String billNumber = obj.getString("billnumber");
                Long billId = obj.getLong("id");
                if (failBillIds.contains(billId)) {
                    failBillNums.add(billNumber);
                } else {
                    sussBillNums.add(billNumber);
                }
            }

            if (sussBillNums.size() > 0) {
                sb.append(ResManager.loadKDString("成功单据：", "BgApplyBillBaseOp_6", "epm-eb-opplugin", new Object[0])).append(sussBillNums);
            }

            // The failure part is appended whenever the result holds any error info; with both
            // parts the log reads successes, a comma, then failures.
            if (failBillIds.size() > 0) {
                if (sussBillNums.size() > 0) {
                    sb.append(',');
                }

                sb.append(ResManager.loadKDString("失败单据：", "BgApplyBillBaseOp_7", "epm-eb-opplugin", new Object[0])).append(failBillNums);
            }

            OperationLogUtil.log(appNumber, "eb_bgapplybill", this.getOpName(), sb.toString());
        }

    }

    protected Long getModelId(DynamicObject[] bills) {
        // Takes the model from the first bill only and returns 0 for an empty array.
        Long modelId = 0L;
        if (bills.length > 0) {
            modelId = bills[0].getLong("model.id");
        }

        return modelId;
    }

    protected void handleOperation(BeginOperationTransactionArgs e) {
    }

    protected void addErrorInfo(String errorStr, String billNumber, DynamicObject billObj) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        // The message is prefixed with the bill number, e.g. bill AB01 and text x give AB01:x;
        // after that the subclass hook resets the bill's status.
        operateErrorInfo.setMessage(billNumber + ':' + errorStr);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operateErrorInfo.setPkValue(billObj.getPkValue());
        this.getOperationResult().addErrorInfo(operateErrorInfo);
        this.backStatus4Failed(billObj);
    }

    protected void backStatus4Failed(DynamicObject billObj) {
    }

    protected String getOpName() {
        return "";
    }
}
