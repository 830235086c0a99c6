package kd.epm.eb.formplugin.report.designer;

import java.util.Map;

public class ShareSettingDto {

    public Map<String, String> getDimVisible() {
        // GAP: body to write
        return null;
    }

    public String getDataUnit() {
        // GAP: body to write
        return null;
    }

    public String getHideEmptyDataRow() {
        // GAP: body to write
        return null;
    }

    public String getHideEmptyDatCol() {
        // GAP: body to write
        return null;
    }

    public String getMemberShowType() {
        // GAP: body to write
        return null;
    }

    public Object getMetricDisplay() {
        // GAP: body to write
        return null;
    }

    public void setDataUnit(String dataUnit) {
        // GAP: body to write
    }

    public void setHideEmptyDataRow(String hideEmptyDataRow) {
        // GAP: body to write
    }

    public void setHideEmptyDatCol(String hideEmptyDatCol) {
        // GAP: body to write
    }

    public void setMemberShowType(String memberShowType) {
        // GAP: body to write
    }

    public void setMetricDisplay(Map metricDisplay) {
        // GAP: body to write
    }
}
