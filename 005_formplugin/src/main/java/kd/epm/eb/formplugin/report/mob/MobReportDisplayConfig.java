package kd.epm.eb.formplugin.report.mob;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MobReportDisplayConfig {

    public Object getDimensions() {
        // GAP: body to write
        return null;
    }

    public List<String> getRowNames() {
        // GAP: body to write
        return null;
    }

    public List<String> getColNames() {
        // GAP: body to write
        return null;
    }

    public List<List<String[]>> getMembers() {
        // GAP: body to write
        return null;
    }

    public void setRowNames(List rowNames) {
        // GAP: body to write
    }

    public void setColNames(List colNames) {
        // GAP: body to write
    }

    public void setDimensions(List rowColDimNumbers) {
        // GAP: body to write
    }

    public void setMembers(List rowColMemNumbers) {
        // GAP: body to write
    }

    public Map<String, Collection<String>> retrieveQuoteMembers() {
        // GAP: body to write
        return null;
    }
}
