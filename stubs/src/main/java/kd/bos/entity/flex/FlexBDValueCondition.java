/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition {

    private LocaleString description;
    private FilterCondition filterCondition;
    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setExpression(String expression) {
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public LocaleString getDescription() {
        return description;
    }
}
