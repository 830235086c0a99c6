package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

public class BaseModel {

    public Object getModel() {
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
}
