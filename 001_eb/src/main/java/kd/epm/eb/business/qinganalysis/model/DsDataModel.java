package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.List;

/**
 * The layout of a data source: the dimensions shown as text fields, the hidden (fixed) dimensions,
 * the dimensions whose members become value fields, the value fields and the dimension views.
 */
public class DsDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文本字段维度
     */
    private List<DimensionDto> textFields;

    /**
     * 隐藏维度
     */
    private List<DimensionDto> hideFields;

    /**
     * 值字段维度编码
     */
    private List<String> valueFields;

    /**
     * 值字段配置
     */
    private List<ValueFieldConfigDto> valueFieldConf;

    /**
     * 维度视图
     */
    private JSONObject dimensionViews;

    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public void setTextFields(List<DimensionDto> textFields) {
        this.textFields = textFields;
    }

    public List<DimensionDto> getHideFields() {
        return hideFields;
    }

    public void setHideFields(List<DimensionDto> hideFields) {
        this.hideFields = hideFields;
    }

    public List<String> getValueFields() {
        return valueFields;
    }

    public void setValueFields(List<String> valueFields) {
        this.valueFields = valueFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }

    public void setValueFieldConf(List<ValueFieldConfigDto> valueFieldConf) {
        this.valueFieldConf = valueFieldConf;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
