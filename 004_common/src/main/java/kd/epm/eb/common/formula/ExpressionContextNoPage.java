package kd.epm.eb.common.formula;

import java.util.Map;

public class ExpressionContextNoPage {

    public Object[] getRowData() {
        // GAP: body to write
        return null;
    }

    public Map<String, Integer> getColumnIndex() {
        // GAP: body to write
        return null;
    }
}
