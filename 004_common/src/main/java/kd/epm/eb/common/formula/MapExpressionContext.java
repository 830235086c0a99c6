/*
 * Evaluation context that also carries a string-keyed map of row values. The map starts as an
 * empty HashMap, and the setter replaces it without copying.
 */
package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

public class MapExpressionContext extends ExpressionContext {

    private Map<String,Object> rowDataValueMap=new HashMap<>(16);


    public Map<String, Object> getRowDataValueMap() {
        return rowDataValueMap;
    }

    public void setRowDataValueMap(Map<String, Object> rowDataValueMap) {
        this.rowDataValueMap = rowDataValueMap;
    }
}
