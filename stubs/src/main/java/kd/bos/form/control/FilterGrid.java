/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();

    /** The grid's state: the condition set into it (an empty one until then). */
    public FilterGrid.FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }


    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public void bindData(Object value) {
    }

    public void setEntityNumber(String billNumber) {
    }

    private List<Map<String, Object>> filterColumns;

    @SuppressWarnings("unchecked")
    public void setFilterColumns(List filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }
}
