/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    public ListFilterParameter() {
    }

    public ListFilterParameter(List qFilterList, Object value) {
    }

    public ListFilterParameter(List qFilters, String value) {
    }

    public List<QFilter> getQFilters() {
        return null;
    }
}
