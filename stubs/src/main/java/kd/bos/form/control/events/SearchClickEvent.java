/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends kd.bos.form.events.FilterContainerSearchClickArgs {

    private final List<Long> mainOrgIds;

    public SearchClickEvent(Map<String, List<Object>> commonFilter, List<Long> mainOrgIds) {
        super(commonFilter, mainOrgIds);
        this.mainOrgIds = mainOrgIds;
    }

    public FilterParameter getFilterParameter() {
        return null;
    }

    public List<QFilter> getFastQFilters() {
        return null;
    }

    /** The main organisations (the list's main-org field) chosen in the filter. */
    public List<Long> getSelectMainOrgIds() {
        return mainOrgIds;
    }
}
