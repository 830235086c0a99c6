/*
 * Collects the reasons against an organization commit as errors in one OperationResult and shows
 * them together.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 按组织提交（整个组织的报表一起提交）的共用处理：收集不能提交的原因并一次展示。
 */
public interface ICommitCommandBGMOrg {

    /**
     * 在操作结果中加一条错误
     */
    default void addErrInoResult(OperationResult result, String msg) {
        // Each call adds one error that holds only the message.
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(msg);
        result.addErrorInfo(errorInfo);
    }

    /**
     * 以标题展示操作结果中的所有错误
     */
    default void showOperationResult(String title, OperationResult result, IPageCache pageCache, IFormView formView) {
        // Without errors nothing is shown; otherwise the error count is shown as the bill count
        // under the given title.
        if (result.getAllErrorInfo().isEmpty()) {
            return;
        }
        result.setMessage(title);
        result.setShowMessage(true);
        result.setBillCount(result.getAllErrorInfo().size());
        formView.showOperationResult(result);
    }
}
