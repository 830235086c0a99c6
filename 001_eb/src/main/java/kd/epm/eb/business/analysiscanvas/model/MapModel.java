/*
 * Describes a map chart: an area dimension, a map dimension, a list of MapValue entries, a list of
 * DimensionModel items and a dt string, all stored and returned by reference.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class MapModel {
    //地区维度
    private String area;
    //地图维度
    private String mapDim;
    //地区-数值map
    List<MapValue> mapValues;

    private List<DimensionModel> dims;
    //取值方式
    private String dt;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getMapDim() {
        return mapDim;
    }

    public void setMapDim(String mapDim) {
        this.mapDim = mapDim;
    }

    public List<MapValue> getMapValues() {
        return mapValues;
    }

    public void setMapValues(List<MapValue> mapValues) {
        this.mapValues = mapValues;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
