package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class ChartSerialModel {

    public Object getSerial() {
        // GAP: body to write
        return null;
    }

    public List<ChartAxisModel> getAxisList() {
        // GAP: body to write
        return null;
    }

    public void setSerial(String name) {
        // GAP: body to write
    }

    public void setType(Object type) {
        // GAP: body to write
    }

    public void setAxisList(Object axisList) {
        // GAP: body to write
    }
}
