/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {

    public void setFilter(FilterInfo filter) {
    }

    public Map<String, Object> getCustomParam() {
        return null;
    }

    public FilterInfo getFilter() {
        return null;
    }

    public String getSortInfo() {
        return null;
    }

    public void setCustomParam(Object customParam) {
    }
}
