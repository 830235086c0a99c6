package kd.epm.eb.formplugin.dataUpload.importandexport;

import java.util.EventObject;
import java.util.List;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BaseImportPlugin {

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2) {
        // GAP: body to write
    }

    public Object getControl(String key) {
        // GAP: body to write
        return null;
    }

    public List<XSSFWorkbook> getXSSFWorkbooks() {
        // GAP: body to write
        return null;
    }

    public Object getView() {
        // GAP: body to write
        return null;
    }
}
