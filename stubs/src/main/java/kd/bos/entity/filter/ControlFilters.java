/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilters {

    public List<Object> getFilter(String key) {
        return null;
    }
}
