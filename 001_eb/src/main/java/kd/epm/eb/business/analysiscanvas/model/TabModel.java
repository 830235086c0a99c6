package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class TabModel extends BaseModel {

    public List<DimensionModel> getDims() {
        // GAP: body to write
        return null;
    }

    public void setDims(List newDims) {
        // GAP: body to write
    }

    public void setRawDatas(JSONArray rawDatas) {
        // GAP: body to write
    }

    public JSONArray getDatas() {
        // GAP: body to write
        return null;
    }

    public void setDatas(Object datas) {
        // GAP: body to write
    }

    public JSONObject getHeader() {
        // GAP: body to write
        return null;
    }

    public void setHeader(Object header) {
        // GAP: body to write
    }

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

    public List<DimensionModel> getTabs() {
        // GAP: body to write
        return null;
    }

    public Object getRawDatas() {
        // GAP: body to write
        return null;
    }

    public void setDt(String datatype) {
        // GAP: body to write
    }

    public Object getTabDims() {
        // GAP: body to write
        return null;
    }

    public void setModel(String model) {
        // GAP: body to write
    }

    public void setDataset(String datasetId) {
        // GAP: body to write
    }

    public void setTabDims(String tabDims) {
        // GAP: body to write
    }

    public void setTabs(List tabRanges) {
        // GAP: body to write
    }

    public void setShow(boolean show) {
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
