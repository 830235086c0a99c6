/*
 * Evaluation context for one spreadsheet row. It adds the Apache POI XSSFRow being read and a map
 * from measure key to an Integer index; both stay null until set.
 */
package kd.epm.eb.common.formula;

import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;

public class SheetExpressionContext extends ExpressionContext{

    private XSSFRow row;

    private Map<String, Integer> measureIndex;

    public XSSFRow getRow() {
        return row;
    }

    public void setRow(XSSFRow row) {
        this.row = row;
    }

    public Map<String, Integer> getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(Map<String, Integer> measureIndex) {
        this.measureIndex = measureIndex;
    }
}
