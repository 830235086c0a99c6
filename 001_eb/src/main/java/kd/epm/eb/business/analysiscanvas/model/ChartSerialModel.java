package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * One series of a chart: its name, its chart type and its points.
 */
public class ChartSerialModel {

    /**
     * 系列名称
     */
    private String serial;

    /**
     * 图表类型
     */
    private String type;

    /**
     * 各点数值
     */
    private List<ChartAxisModel> axisList;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ChartAxisModel> getAxisList() {
        return axisList;
    }

    public void setAxisList(List<ChartAxisModel> axisList) {
        this.axisList = axisList;
    }
}
