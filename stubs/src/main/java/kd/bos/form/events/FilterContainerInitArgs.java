/** Stand-in for the host platform's class of this name: a list's filter being set up, as list plug-ins hear of it. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The common filter column of that field; null when the filter has none. */
    public Object getFilterColumn(String key) {
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (key != null && key.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }
}
