package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

public class DupontModel extends BaseModel {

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

    public List<BizValue> getDupontConfig() {
        // GAP: body to write
        return null;
    }

    public void setChangeMembers(Object changeMembers) {
        // GAP: body to write
    }

    public List<Map<String, Object>> getChangeMembers() {
        // GAP: body to write
        return null;
    }

    public void setDupontConfig(List dupontConfig) {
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

    public void setDimensionViews(JSONObject dimensionViews) {
        // GAP: body to write
    }
}
