/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report.filter;

import java.util.List;
import java.util.function.Function;

public class ReportFilter extends kd.bos.form.control.Control {

    private final List<SearchListener> searchListeners = new java.util.ArrayList<>();

    public void addSearchListener(SearchListener listener) {
        searchListeners.add(listener);
    }

    public void addClickListener(Object value) {
    }

    public void setCollapse(boolean collapse) {
    }

    public void setSchemeList(List curDatasetScheme) {
    }

    /** Searches with the filter's values: the search listeners hear of it, then the report queries with them. */
    public void search() {
        for (SearchListener listener : new java.util.ArrayList<>(searchListeners)) {
            listener.search(new kd.bos.report.events.SearchEvent(this));
        }
        if (view instanceof kd.bos.report.IReportView) {
            ((kd.bos.report.IReportView) view).refresh();
        }
    }
}
