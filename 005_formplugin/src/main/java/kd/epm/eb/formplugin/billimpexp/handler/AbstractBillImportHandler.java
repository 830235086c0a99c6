package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Base of the handlers that adapt the bill import to one kind of bill: which columns the file
 * has, how base data is looked up, and the checks before the bills are saved. Errors found on a
 * row are collected against that row.
 */
public abstract class AbstractBillImportHandler {

    protected IFormView view;

    protected Map<String, Object> initData;

    protected String sheetName;

    private final Map<DynamicObject, List<String>> errorLogs = new LinkedHashMap<>(16);

    public void init(IFormView view, Map<String, Object> initData, String sheetName) {
        this.view = view;
        this.initData = initData;
        this.sheetName = sheetName;
    }

    /**
     * Adjusts the columns of the file; all columns of the bill are kept here.
     */
    public void addBillColsInfo(BillColGroup bcg) {
    }

    /**
     * Adds the conditions base data of a column is looked up with; none are added here.
     */
    public void beforeBaseDataQuery(List<QFilter> qFilter, String fieldName, String key) {
    }

    /**
     * Checks the bills read from the file before they are saved; nothing is checked here.
     */
    public void beforeSaveData(Map<Integer, DynamicObject> billDatas, Workbook book, Map<String, Object> params) {
    }

    public void addErrorLog(DynamicObject detailRow, String message) {
        errorLogs.computeIfAbsent(detailRow, k -> new ArrayList<>(2)).add(message);
    }

    /** The errors found, by row. */
    public Map<DynamicObject, List<String>> getErrorLogs() {
        return errorLogs;
    }
}
