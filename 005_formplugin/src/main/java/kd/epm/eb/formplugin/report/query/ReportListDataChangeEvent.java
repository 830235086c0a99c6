package kd.epm.eb.formplugin.report.query;

import java.util.Map;

public class ReportListDataChangeEvent {

    public ReportListDataChangeEvent() {
        // GAP: body to write
    }

    public ReportListDataChangeEvent(Map statusMap) {
        // GAP: body to write
    }

    public Map<String, Integer> getStatusMap() {
        // GAP: body to write
        return null;
    }
}
