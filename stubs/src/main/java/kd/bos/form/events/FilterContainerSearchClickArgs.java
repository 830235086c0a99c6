/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    public kd.bos.form.control.events.SearchClickEvent getSearchClickEvent() {
        return new kd.bos.form.control.events.SearchClickEvent();
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return null;
    }

    public QFilter getQFilter(String key) {
        return null;
    }

    public Object getFilterValue(String field) {
        return null;
    }

    public Map<String, Object> getFilterValues() {
        return new java.util.HashMap<>();
    }
}
