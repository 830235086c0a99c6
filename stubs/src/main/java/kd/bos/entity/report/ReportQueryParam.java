/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {

    private FilterInfo filter;
    private Map<String, Object> customParam;
    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return null;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = (Map<String, Object>) customParam;
    }
}
