/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {

    public FilterGrid.FilterGridState getFilterGridState() {
        return null;
    }

    public static class FilterGridState {

        public FilterCondition getFilterCondition() {
            return null;
        }
    }


    public void SetValue(FilterCondition filterCondition) {
    }

    public void bindData(Object value) {
    }

    public void setEntityNumber(String billNumber) {
    }

    public void setFilterColumns(List filterColumns) {
    }

    public List<Map<String, Object>> getFilterColumns() {
        return null;
    }
}
