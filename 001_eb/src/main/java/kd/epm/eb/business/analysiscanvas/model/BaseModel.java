package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * Common part of the component models stored in an item's config: the model and dataset the
 * component reads, the view of each dimension, the items it is linked to, and whether it was just
 * added or edited.
 */
public class BaseModel {

    /**
     * 体系id
     */
    private String model;

    /**
     * 数据集id
     */
    private String dataset;

    /**
     * 维度视图：{维度编码: 视图id}
     */
    private JSONObject dimensionViews;

    /**
     * 关联的组件id
     */
    private List<String> relationId;

    /**
     * 新增标识
     */
    private Boolean add;

    /**
     * 编辑标识
     */
    private Boolean edit;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public List<String> getRelationId() {
        return relationId;
    }

    public void setRelationId(List<String> relationId) {
        this.relationId = relationId;
    }

    public boolean getAdd() {
        return add != null && add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean getEdit() {
        return edit != null && edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
