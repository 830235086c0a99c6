/*
 * Feeds one cell edit from Excel into the inherited cell-change handling by packing it into the
 * post data that a spread control event carries.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Excel 端修改单元格值：把修改转成表格控件的单元格值变更事件，按网页端同样的规则处理（校验、写入、联动计算）。
 */
public class ExcelSpreadJsAction extends FixSpreadJsAction {

    /**
     * Kept in this class to look up the spread control on the plugin's view.
     */
    private final String spreadKey;

    public ExcelSpreadJsAction(AbstractReportPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
        this.spreadKey = spreadKey;
    }

    /**
     * 处理 Excel 端一个单元格（起始行、列）的新值
     */
    public void cellValueUpdate(ExcelOpenReportParams openReportParams) {
        if (openReportParams == null) {
            return;
        }
        // Only the start row and column are used, so each call changes exactly one cell: start row
        // 3, column 5 and value 100 give values = [{r:3, c:5, v:100}].
        LinkedHashMap<String, Object> cell = new LinkedHashMap<>(4);
        cell.put("r", openReportParams.getStartrow());
        cell.put("c", openReportParams.getStartcol());
        cell.put("v", openReportParams.getValue());
        List<LinkedHashMap<String, Object>> values = new ArrayList<>(1);
        values.add(cell);
        LinkedHashMap<String, Object> valueMap = new LinkedHashMap<>(2);
        valueMap.put("values", values);
        SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo();
        postDataInfo.setValues(valueMap);
        // With no view, the event is built with a null spread control and is still passed on.
        Spread spread = plugin.getView() == null ? null : plugin.getView().getControl(spreadKey);
        cellValueUpdate(new SpreadEvent(spread, postDataInfo));
    }
}
