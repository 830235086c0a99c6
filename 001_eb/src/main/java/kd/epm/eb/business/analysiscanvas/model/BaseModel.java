package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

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

    public List<String> getRelationId() {
        // GAP: body to write
        return null;
    }

    public void setModel(String model) {
        // GAP: body to write
    }

    public void setDataset(String datasetId) {
        // GAP: body to write
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        // GAP: body to write
    }

    public void setRelationId(List relationId) {
        // GAP: body to write
    }

    public void setAdd(boolean add) {
        // GAP: body to write
    }

    public void setEdit(boolean edit) {
        // GAP: body to write
    }

    public boolean getEdit() {
        // GAP: body to write
        return false;
    }

    public boolean getAdd() {
        // GAP: body to write
        return false;
    }
}
