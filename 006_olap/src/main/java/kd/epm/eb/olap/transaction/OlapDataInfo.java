package kd.epm.eb.olap.transaction;

import java.util.List;

import kd.epm.eb.common.utils.IDUtils;

/**
 * Data information of a dataset in Olap data transaction
 */
public class OlapDataInfo {
    /**Data set ID*/
    private Long datasetId;
    /**Model ID*/
    private Long modelId;
    /**Cells that need to be processed*/
    private List<OlapCellData> cells;

    /**
     * A null model ID falls back to the dataset ID, so getModelId returns the dataset ID in that
     * case.
     */
    public OlapDataInfo(Long datasetId, Long modelId, List<OlapCellData> cells) {
        this.datasetId = datasetId;
//        If the model ID is not passed in, the datasetId will be used for processing
        if (IDUtils.isNull(modelId)) {
            this.modelId = datasetId;
        } else {
            this.modelId = modelId;
        }
        this.cells = cells;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<OlapCellData> getCells() {
        return cells;
    }
}
