package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

public class VarModel extends BaseModel {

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

    public List<VarRange> getVars() {
        // GAP: body to write
        return null;
    }

    public String getVarDim() {
        // GAP: body to write
        return null;
    }

    public List<DimensionModel> getDims() {
        // GAP: body to write
        return null;
    }

    public void setDims(List newDims) {
        // GAP: body to write
    }

    public void setChangeMembers(Object changeMembers) {
        // GAP: body to write
    }

    public List<Map<String, Object>> getChangeMembers() {
        // GAP: body to write
        return null;
    }
}
