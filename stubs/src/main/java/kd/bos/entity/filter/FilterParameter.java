/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    public void setFilter(QFilter filter) {
    }

    public java.util.List<QFilter> getQFilters() {
        return new java.util.ArrayList<>();
    }
}
