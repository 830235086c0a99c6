/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }
}
