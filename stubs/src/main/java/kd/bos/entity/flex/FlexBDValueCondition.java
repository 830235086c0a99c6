/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition {

    public void setDescription(LocaleString description) {
    }

    public void setFilterCondition(FilterCondition filterCondition) {
    }

    public void setExpression(String expression) {
    }

    public FilterCondition getFilterCondition() {
        return null;
    }

    public LocaleString getDescription() {
        return null;
    }
}
