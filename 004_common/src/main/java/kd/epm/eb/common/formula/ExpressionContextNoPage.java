package kd.epm.eb.common.formula;

import java.util.Map;
import java.math.BigDecimal;
import java.util.Set;

public class ExpressionContextNoPage {

    public Object[] getRowData() {
        // GAP: body to write
        return null;
    }

    public Map<String, Integer> getColumnIndex() {
        // GAP: body to write
        return null;
    }

    public void setUnitData(BigDecimal unitData) {
        // GAP: body to write
    }

    public void setCurrencyColumnKeys(Set currencyColumnKeys) {
        // GAP: body to write
    }

    public void setColumnIndex(Map columnIndex) {
        // GAP: body to write
    }

    public void setRowData(Object[] rowData) {
        // GAP: body to write
    }

    public BigDecimal getUnitData() {
        // GAP: body to write
        return null;
    }
}
