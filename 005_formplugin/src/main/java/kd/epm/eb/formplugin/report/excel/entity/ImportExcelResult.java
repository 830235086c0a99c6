/*
 * Holds the outcome of an import task as a result code and an untyped payload, so callers check
 * the code before casting data to a map or an exception.
 */
package kd.epm.eb.formplugin.report.excel.entity;

/**
 * 导入任务的结果：code（如 failed、exception）和数据（返回给界面的 Map，或异常）。
 */
public class ImportExcelResult {

    private String code;

    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
