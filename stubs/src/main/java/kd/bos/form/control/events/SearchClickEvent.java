/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends kd.bos.form.events.FilterContainerSearchClickArgs {

    private final List<Long> mainOrgIds;
    private final Map<String, List<Object>> commonFilter;

    public SearchClickEvent(Map<String, List<Object>> commonFilter, List<Long> mainOrgIds) {
        super(commonFilter, mainOrgIds);
        this.mainOrgIds = mainOrgIds;
        this.commonFilter = commonFilter;
    }

    /** The filter of the values chosen: a QFilter a column chosen, on its field (one value: "=", several: "in"). */
    public FilterParameter getFilterParameter() {
        FilterParameter parameter = new FilterParameter();
        for (Map.Entry<String, List<Object>> column : commonFilter.entrySet()) {
            List<Object> values = new java.util.ArrayList<>();
            column.getValue().forEach(v -> values.addAll(v instanceof java.util.Collection ? (java.util.Collection<?>) v : List.of(v)));
            if (!values.isEmpty()) {
                parameter.getQFilters().add(values.size() == 1 ? new QFilter(column.getKey(), "=", values.get(0)) : new QFilter(column.getKey(), "in", values));
            }
        }
        return parameter;
    }

    public List<QFilter> getFastQFilters() {
        return null;
    }

    /** The main organisations (the list's main-org field) chosen in the filter. */
    public List<Long> getSelectMainOrgIds() {
        return mainOrgIds;
    }
}
