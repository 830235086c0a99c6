package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class BizValue {

    public String getNum() {
        // GAP: body to write
        return null;
    }

    public String getDim() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public JSONObject getDimensionViews() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public String getDt() {
        // GAP: body to write
        return null;
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setDt(String datatype) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setCt(int cellType) {
        // GAP: body to write
    }

    public List<DimensionModel> getDims() {
        // GAP: body to write
        return null;
    }

    public void setDims(List newDims) {
        // GAP: body to write
    }

    public int getCt() {
        // GAP: body to write
        return 0;
    }

    public Boolean getC() {
        // GAP: body to write
        return null;
    }

    public void setC(Boolean c) {
        // GAP: body to write
    }

    public void setDim(String dim) {
        // GAP: body to write
    }

    public void setNum(Object number) {
        // GAP: body to write
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        // GAP: body to write
    }
}
