/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid {

    public FilterGrid.FilterGridState getFilterGridState() {
        return null;
    }

    public static class FilterGridState {

        public FilterCondition getFilterCondition() {
            return null;
        }
    }

}
