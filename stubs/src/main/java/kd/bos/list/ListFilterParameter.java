/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** The filters and order of a list. */
public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List qFilters, String orderBy) {
        setQFilters(qFilters);
        this.orderBy = orderBy;
    }

    public ListFilterParameter(List qFilters, Object customParams) {
        this(qFilters, (String) null);
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @SuppressWarnings("unchecked")
    public void setQFilters(List qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
