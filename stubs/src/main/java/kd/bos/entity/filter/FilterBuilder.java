/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilder {

    public FilterBuilder() {
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition, boolean value) {
    }

    public FilterObject getFilterObject() {
        return new FilterObject();
    }

    public void buildFilter(boolean value) {
    }
}
