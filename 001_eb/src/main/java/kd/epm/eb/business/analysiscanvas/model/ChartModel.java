/*
 * Mutable carrier for one chart's settings and data. On top of what BaseModel holds, it adds a
 * chart type, the horizontal-axis dimension with its members, series values, a drill member, a
 * list of chart configs and an optional nested MapModel. Every setter stores the object it is
 * given, so a list the caller changes afterwards changes this model too.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class ChartModel extends BaseModel {
    /**
     * 图表类型
     */
    private String type;
    //横坐标维度标识
    private String horDim;
    //横坐标成员
    private List<MemberModel> horMems;
    //数值
    private List<ChartSerialModel> serVals;

    private String drillMem;

    /**
     * Null until set, since no default list is created, so callers must check it before iterating.
     */
    private List<ChartConfigModel> chartConfig;

    private MapModel map;

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getHorDim() {
        return horDim;
    }

    public void setHorDim(String horDim) {
        this.horDim = horDim;
    }

    public List<MemberModel> getHorMems() {
        return horMems;
    }

    public void setHorMems(List<MemberModel> horMems) {
        this.horMems = horMems;
    }

    public List<ChartSerialModel> getSerVals() {
        return serVals;
    }

    public void setSerVals(List<ChartSerialModel> serVals) {
        this.serVals = serVals;
    }
    public String getDrillMem() {
        return drillMem;
    }
    public void setDrillMem(String drillMem) {
        this.drillMem = drillMem;
    }
    public List<ChartConfigModel> getChartConfig() {
        return chartConfig;
    }
    public void setChartConfig(List<ChartConfigModel> chartConfig) {
        this.chartConfig = chartConfig;
    }

    public MapModel getMap() {
        return map;
    }

    public void setMap(MapModel map) {
        this.map = map;
    }
}
