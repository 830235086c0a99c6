package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReportModel {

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

    public Object getTempId() {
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

    public void setCommands(Object commands) {
        // GAP: body to write
    }

    public void setChangeCells(Object changeCells) {
        // GAP: body to write
    }

    public void setData(Object data) {
        // GAP: body to write
    }

    public Collection<?> getChangeCells() {
        // GAP: body to write
        return null;
    }

    public void setTempId(String tempId) {
        // GAP: body to write
    }
}
