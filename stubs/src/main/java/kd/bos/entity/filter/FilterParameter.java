/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;
    private final java.util.List<QFilter> qFilters = new java.util.ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public java.util.List<QFilter> getQFilters() {
        return qFilters;
    }
}
