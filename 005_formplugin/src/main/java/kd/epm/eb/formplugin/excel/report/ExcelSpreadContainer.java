/*
 * Still runs each inherited cell update and also queues it under the "updateCellValue" key of the
 * operation map, so both update forms reach the Excel client as one list of r/c/v maps in call
 * order.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Excel 插件调用时的 spread 容器：报表插件对 spread 的操作不渲染到界面，
 * 而是记录在操作集（getOperateMaps）中，由接口返回给 Excel 客户端执行。
 */
public class ExcelSpreadContainer extends POISpreadContainer {

    public ExcelSpreadContainer() {
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        super.updateCellValue(parameters);
        // The parent update runs even for a null list; only a non-null list is recorded.
        if (parameters != null) {
            record("updateCellValue", parameters);
        }
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        super.updateCellValue2(cells);
        if (cells == null) {
            return;
        }
        // Each ECell becomes a map of row, column and value, the same shape the map-based updates
        // carry.
        List<Map<String, Object>> values = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Object> value = new java.util.HashMap<>(4);
            value.put("r", cell.getRow());
            value.put("c", cell.getCol());
            value.put("v", cell.getValue());
            values.add(value);
        }
        record("updateCellValue", values);
    }

    @SuppressWarnings("unchecked")
    private void record(String key, List<Map<String, Object>> values) {
        Object old = getOperateMaps().get(key);
        if (old instanceof List) {
            ((List<Object>) old).addAll(values);
        } else {
            getOperateMaps().put(key, new ArrayList<Object>(values));
        }
    }
}
