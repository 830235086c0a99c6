/*
 * Mutable holder for the inputs of a drill query: model, biz model and dataset ids, a map from
 * dimension number to member id, and the dimension lists for rows, columns and commDims, plus the
 * data rows. Each setter stores the reference it is given and each getter returns that same
 * reference, so a caller's later changes to a passed list or map show through. No field is
 * validated or defaulted, so every getter returns null until its setter runs.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;

/**
 * @Description 下钻请求对象
 */
public class DrillQueryRequest {

    /**
     * The three ids are boxed Longs with no default and no null check, so readers must handle
     * null.
     */
    private Long modelId;
    private Long bizModelId;
    private Long datasetId;

    // 维度number-成员id
    private Map<String, Long> viewMap;

    /**
     * The three dimension lists are kept apart by axis, and nothing here stops the same dimension
     * from appearing in more than one.
     */
    private List<Dimension> rowDims;
    private List<Dimension> colDims;
    private List<Dimension> commDims;
    private List<IDataRow> dataRows;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<Dimension> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<Dimension> rowDims) {
        this.rowDims = rowDims;
    }

    public List<Dimension> getColDims() {
        return colDims;
    }

    public void setColDims(List<Dimension> colDims) {
        this.colDims = colDims;
    }

    public List<Dimension> getCommDims() {
        return commDims;
    }

    public void setCommDims(List<Dimension> commDims) {
        this.commDims = commDims;
    }

    public List<IDataRow> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<IDataRow> dataRows) {
        this.dataRows = dataRows;
    }

    @Override
    public String toString() {
        // Every field is printed through its own toString, including viewMap and dataRows, so the
        // text grows with the number of rows.
        return "DrillQueryRequest{" +
                "modelId=" + modelId +
                ", bizModelId=" + bizModelId +
                ", datasetId=" + datasetId +
                ", viewMap=" + viewMap +
                ", rowDims=" + rowDims +
                ", colDims=" + colDims +
                ", commDims=" + commDims +
                ", dataRows=" + dataRows +
                '}';
    }
}
