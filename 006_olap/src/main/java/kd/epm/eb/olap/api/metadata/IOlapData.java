package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * The write part of a request: the cells to save and the dimension order of their members.
 */
public interface IOlapData extends Serializable {

    List<IKDCell> getCells();

    Long getDatasetId();

    void setDatasetId(Long datasetId);

    Long getBusModelId();

    Long getUserId();

    /**
     * Whether there is anything to save: cells and the dimension order of their members.
     */
    boolean check();

    /**
     * Dimension numbers in the order of the members of each cell.
     */
    void setUseDimension(String[] dimensionArrays);

    String[] getUseDimension();

    void setDimensionMap(Map<String, Dimension> dimensionMap);

    Map<String, Dimension> getDimensionMap();
}
