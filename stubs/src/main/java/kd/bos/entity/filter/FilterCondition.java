/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {

    public Object getFilterRow() {
        return null;
    }

    public void setFilterRow(List filterRows) {
    }
}
