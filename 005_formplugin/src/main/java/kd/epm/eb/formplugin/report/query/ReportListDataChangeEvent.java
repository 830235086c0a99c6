/*
 * Event carrying a status-to-count map for the report list. The map is stored as given, not
 * copied, and getStatusMap returns that same map, so counts can be filled in after construction.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表查询列表数据变化事件：列表数据取完后发出，带各状态的报表数量（状态 -> 数量），
 * 列表界面据此刷新状态页签上的数量。
 */
public class ReportListDataChangeEvent {

    private final Map<String, Integer> statusMap;

    public ReportListDataChangeEvent() {
        this(new HashMap<>(16));
    }

    public ReportListDataChangeEvent(Map<String, Integer> statusMap) {
        this.statusMap = statusMap;
    }

    public Map<String, Integer> getStatusMap() {
        return statusMap;
    }
}
