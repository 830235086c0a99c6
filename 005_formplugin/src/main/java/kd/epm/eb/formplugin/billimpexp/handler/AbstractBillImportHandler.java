package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractBillImportHandler {

    public void init(IFormView view, Map<String, Object> initData, String sheetName) {
        // GAP: body to write
    }

    public void addBillColsInfo(BillColGroup bcg) {
        // GAP: body to write
    }

    public void beforeBaseDataQuery(List<QFilter> qFilter, String fieldName, String key) {
        // GAP: body to write
    }

    public void beforeSaveData(Map<Integer, DynamicObject> billDatas, Workbook book, Map<String, Object> params) {
        // GAP: body to write
    }

    public void addErrorLog(DynamicObject detailRow, String value) {
        // GAP: body to write
    }
}
