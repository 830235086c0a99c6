package kd.epm.eb.formplugin.excel;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelFormView {
    public Object spreadContainer;

    public ExcelFormView() {
        // GAP: body to write
    }

    public ExcelFormView(Object value) {
        // GAP: body to write
    }

    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        // GAP: body to write
    }

    public void showOperationResult(OperationResult result) {
        // GAP: body to write
    }

    public void showForm(FormShowParameter param) {
        // GAP: body to write
    }

    public void showMessage(String message) {
        // GAP: body to write
    }

    public void returnDataToParent(Object data) {
        // GAP: body to write
    }

    public void close() {
        // GAP: body to write
    }

    public void putMessage(Object key, String value) {
        // GAP: body to write
    }
}
