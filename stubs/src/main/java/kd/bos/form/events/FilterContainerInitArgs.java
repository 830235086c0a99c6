/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return null;
    }

    public Object getFilterColumn(String key) {
        return null;
    }
}
