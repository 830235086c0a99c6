package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class SelectModel {

    public Object getRelationId() {
        // GAP: body to write
        return null;
    }

    public void setRelationId(List newRelationId) {
        // GAP: body to write
    }

    public Object getDim() {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public JSONObject getDimensionViews() {
        // GAP: body to write
        return null;
    }

    public void setMembers(List selectOptions) {
        // GAP: body to write
    }

    public String getValue() {
        // GAP: body to write
        return null;
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public void setAdd(boolean add) {
        // GAP: body to write
    }

    public void setEdit(boolean edit) {
        // GAP: body to write
    }

    public void setModel(String modelId) {
        // GAP: body to write
    }

    public void setDataset(String dataSetId) {
        // GAP: body to write
    }

    public void setDim(DimensionModel dim) {
        // GAP: body to write
    }

    public void setDimensionViews(JSONObject viewMap) {
        // GAP: body to write
    }
}
