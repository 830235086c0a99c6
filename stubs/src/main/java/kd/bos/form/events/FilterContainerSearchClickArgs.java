/** Stand-in for the host platform's class of this name: a search from a list's filter, with the values chosen in
 * its common filter (by field). */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private final Map<String, List<Object>> commonFilter;

    private final List<Long> mainOrgIds;

    private kd.bos.form.control.events.SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs() {
        this(new LinkedHashMap<>());
    }

    public FilterContainerSearchClickArgs(Map<String, List<Object>> commonFilter) {
        this(commonFilter, new ArrayList<>());
    }

    /** A search with the values chosen in the filter, among them the main organisations chosen in its main-org column. */
    public FilterContainerSearchClickArgs(Map<String, List<Object>> commonFilter, List<Long> mainOrgIds) {
        this.commonFilter = commonFilter;
        this.mainOrgIds = mainOrgIds;
    }

    public kd.bos.form.control.events.SearchClickEvent getSearchClickEvent() {
        if (searchClickEvent == null) {
            searchClickEvent = this instanceof kd.bos.form.control.events.SearchClickEvent ? (kd.bos.form.control.events.SearchClickEvent) this
                    : new kd.bos.form.control.events.SearchClickEvent(commonFilter, mainOrgIds);
        }
        return searchClickEvent;
    }

    /** The values chosen, by field, and as the host gives them: "FieldName" each column's field, "Value" its value
     * (null when no column is chosen). */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        if (commonFilter.isEmpty()) {
            return null;
        }
        Map<String, List<Object>> current = new LinkedHashMap<>(commonFilter);
        current.put("FieldName", new ArrayList<>());
        current.put("Value", new ArrayList<>());
        for (Map.Entry<String, List<Object>> field : commonFilter.entrySet()) {
            current.get("FieldName").add(field.getKey());
            current.get("Value").add(field.getValue().isEmpty() ? null : field.getValue().get(0));
        }
        return current;
    }

    /** The filter on the field (model.id) of the values chosen in its column (that field's, or another of the same base
     * data field's: model.name); null when none is chosen. */
    public QFilter getQFilter(String key) {
        String base = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        for (Map.Entry<String, List<Object>> field : commonFilter.entrySet()) {
            if ((field.getKey().equals(key) || field.getKey().startsWith(base + ".")) && field.getValue() != null && !field.getValue().isEmpty()) {
                return field.getValue().size() == 1 ? new QFilter(key, "=", field.getValue().get(0)) : new QFilter(key, "in", field.getValue());
            }
        }
        return null;
    }

    /** The first value chosen for the field; null when none is. */
    public Object getFilterValue(String field) {
        List<Object> values = commonFilter.get(field);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The filter's values as the client sends them: under "customfilter", a map a field (FieldName, Value). */
    public Map<String, Object> getFilterValues() {
        List<Map<String, Object>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> field : commonFilter.entrySet()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("FieldName", new ArrayList<>(List.of(field.getKey())));
            entry.put("Value", new ArrayList<>(field.getValue()));
            custom.add(entry);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("customfilter", custom);
        return values;
    }
}
