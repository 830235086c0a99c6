package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ChartConfigModel {

    public JSONObject getDimensionViews() {
        // GAP: body to write
        return null;
    }

    public String getSerDim() {
        // GAP: body to write
        return null;
    }

    public List<MemberModel> getSerMems() {
        // GAP: body to write
        return null;
    }

    public List<DimensionModel> getDims() {
        // GAP: body to write
        return null;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }

    public void setDims(List newDims) {
        // GAP: body to write
    }

    public void setType(String type) {
        // GAP: body to write
    }

    public void setSerDim(String serialDim) {
        // GAP: body to write
    }

    public void setSerMems(List serMembers) {
        // GAP: body to write
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        // GAP: body to write
    }
}
