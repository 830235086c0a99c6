/*
 * Carries a model id, a data set id and a map of dimensions through plain setters, and every field
 * is null until set.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Map;

public class DataSetAddDimEvent {

    private Long modelId;//模型id
    private Long dataSetId;//数据集id
    /**
     * Keyed by a Long id with a String value; the map is stored as passed, not copied.
     */
    private Map<Long,String> dims;//维度


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<Long, String> getDims() {
        return dims;
    }

    public void setDims(Map<Long, String> dims) {
        this.dims = dims;
    }
}
