package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class DsDataModel {

    public List<ValueFieldConfigDto> getValueFieldConf() {
        // GAP: body to write
        return null;
    }

    public List<DimensionDto> getHideFields() {
        // GAP: body to write
        return null;
    }

    public JSONObject getDimensionViews() {
        // GAP: body to write
        return null;
    }

    public List<DimensionDto> getTextFields() {
        // GAP: body to write
        return null;
    }

    public List<String> getValueFields() {
        // GAP: body to write
        return null;
    }

    public void setHideFields(List hideDims) {
        // GAP: body to write
    }

    public void setTextFields(List textDims) {
        // GAP: body to write
    }

    public void setValueFields(List valueDimNumberList) {
        // GAP: body to write
    }

    public void setValueFieldConf(List dtoList) {
        // GAP: body to write
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        // GAP: body to write
    }
}
