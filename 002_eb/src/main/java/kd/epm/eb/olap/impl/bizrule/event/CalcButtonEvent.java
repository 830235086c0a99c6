package kd.epm.eb.olap.impl.bizrule.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * Posted when a rule execution is triggered from the report: the model, the data set and every
 * leaf cell queried for the report's members.
 */
public class CalcButtonEvent {

    private Long modelId;//模型id
    private Long datasetId;//数据集id
    private List<BGCell> leafCells;//明细数据

    public CalcButtonEvent(Long modelId, Long datasetId, List<BGCell> leafCells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.leafCells = leafCells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getLeafCells() {
        return leafCells;
    }
}
