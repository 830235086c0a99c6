/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setOrderBy(String orderBy) {
    }

    public Object getSource() {
        return null;
    }

    public SetFilterEvent(Object value) {
    }

    public QFilter getMainOrgQFilter() {
        return null;
    }

    public void setQFilters(List qFilters) {
    }

    public void addCustomQFilter(QFilter qFilter) {
    }

    public List<QFilter> getDataPermQFilters() {
        return null;
    }

    public void setDataPermQFilters(List dataPermQFilters) {
    }

    public List<QFilter> getMergeQFilters() {
        return null;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return new java.util.ArrayList<>();
    }
}
