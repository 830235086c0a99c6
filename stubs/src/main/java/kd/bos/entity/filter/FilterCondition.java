/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List filterRows) {
        this.filterRow = filterRows;
    }
}
