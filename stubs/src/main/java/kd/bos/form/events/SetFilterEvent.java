/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final Object source;
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The order the list's rows are shown in, as a plug-in sets it (null: the list's own). */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Object getSource() {
        return source;
    }

    public SetFilterEvent(Object value) {
        this.source = value;
    }

    /** The list's main-org filter: the entity's main org in the main orgs chosen in the list's filter; null when none is. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    @SuppressWarnings("unchecked")
    public void setQFilters(List qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public void addCustomQFilter(QFilter qFilter) {
        customQFilters.add(qFilter);
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    @SuppressWarnings("unchecked")
    public void setDataPermQFilters(List dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters == null ? new ArrayList<>() : dataPermQFilters;
    }

    /** The list's filters, its main-org filter and the custom ones added, together. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> merged = new ArrayList<>(qFilters);
        if (mainOrgQFilter != null && !merged.contains(mainOrgQFilter)) {
            merged.add(mainOrgQFilter);
        }
        merged.addAll(customQFilters);
        return merged;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
