package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import com.alibaba.fastjson.JSONObject;

public class BizModel {

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public List<BizValue> getBizConfig() {
        // GAP: body to write
        return null;
    }

    public Object getDataset() {
        // GAP: body to write
        return null;
    }

    public JSONObject getDimensionViews() {
        // GAP: body to write
        return null;
    }

    public void setDimensionViews(JSONObject dimensionViewsAll) {
        // GAP: body to write
    }

    public void setBizConfig(List configs) {
        // GAP: body to write
    }

    public void setModel(String model) {
        // GAP: body to write
    }

    public void setDataset(String datasetId) {
        // GAP: body to write
    }

    public void setAdd(boolean add) {
        // GAP: body to write
    }

    public void setEdit(boolean edit) {
        // GAP: body to write
    }
}
