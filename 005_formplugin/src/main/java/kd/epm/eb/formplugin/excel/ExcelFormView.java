/*
 * A FormView with no screen, used for calls from the Excel client. Notifications, operation
 * results, forms to open and data for the parent are stored as entries in the spread container's
 * operate map instead of being shown, and that map carries them back to the caller.
 */
package kd.epm.eb.formplugin.excel;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * Excel 插件调用报表插件时使用的视图：没有界面，提示、消息和要打开的界面都记录在
 * spread 容器的操作集中，由接口返回给 Excel 客户端。
 */
public class ExcelFormView extends FormView {

    protected ExcelSpreadContainer spreadContainer;

    public ExcelFormView() {
        // The no-argument constructor creates its own container; pass one in to share the
        // container with the caller.
        this(new ExcelSpreadContainer());
    }

    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        super(new FormShowParameter());
        this.spreadContainer = spreadContainer;
    }

    public ExcelSpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    /**
     * 在操作集中记一条信息
     */
    public void putMessage(String key, String value) {
        spreadContainer.getOperateMaps().put(key, value);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Operation results and error notifications share KEY_ERROR, while showMessage uses
        // "Error", tips use "Tip" and success messages use "Suc".
        putMessage(ExcelApiCommon.KEY_ERROR, result.getMessage());
    }

    @Override
    public void showForm(FormShowParameter param) {
        // Only the form id is recorded; the other show parameters are dropped.
        spreadContainer.getOperateMaps().put("formid", param.getFormId());
    }

    @Override
    public void showMessage(String message) {
        putMessage("Error", message);
    }

    @Override
    public void showTipNotification(Object message) {
        putMessage("Tip", message == null ? null : message.toString());
    }

    @Override
    public void showErrorNotification(String message) {
        putMessage(ExcelApiCommon.KEY_ERROR, message);
    }

    @Override
    public void showSuccessNotification(String message) {
        putMessage("Suc", message);
    }

    @Override
    public void returnDataToParent(Object data) {
        spreadContainer.getOperateMaps().put("returnData", data);
    }

    /**
     * Does nothing, because there is no window to close.
     */
    @Override
    public void close() {
    }
}
