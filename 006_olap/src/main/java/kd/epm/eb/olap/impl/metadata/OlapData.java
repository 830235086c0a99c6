/*
 * Carries the cells of one save together with the user, business model and dataset they belong to,
 * plus the dimension numbers and dimension map that describe their members. Instances come from
 * the two factories: the first sets every field, while the second leaves the dimension order and
 * map null until the setters fill them.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/**
 * Cells to save into one dataset, with the dimension order of their members.
 */
public class OlapData implements IOlapData {

    private static final long serialVersionUID = 7870990412689016425L;

    private Long userId;
    private Long busModelId;
    private Long datasetId;
    private String[] useDimension;
    private Map<String, Dimension> dimensionMap;
    private final List<IKDCell> cells;

    public OlapData(List<IKDCell> cells) {
        // The list is kept as passed, not copied, so cells the caller adds later become part of
        // this data; null becomes an empty list.
        this.cells = cells == null ? new ArrayList<>() : cells;
    }

    /**
     * The long ids are boxed into the Long fields, so this factory never leaves the user or
     * dataset null.
     */
    public static IOlapData of(long userId, Long busModelId, long datasetId, String[] dimensions,
                               Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        OlapData olapData = new OlapData(cells);
        olapData.userId = userId;
        olapData.busModelId = busModelId;
        olapData.datasetId = datasetId;
        olapData.useDimension = dimensions;
        olapData.dimensionMap = dimensionMap;
        return olapData;
    }

    public static OlapData of(Long userId, Long busModelId, Long datasetId, List<IKDCell> cells) {
        OlapData olapData = new OlapData(cells);
        olapData.userId = userId;
        olapData.busModelId = busModelId;
        olapData.datasetId = datasetId;
        return olapData;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public boolean check() {
        // Only the presence of cells is tested; data with at least one cell passes even when its
        // ids or dimensions are null.
        return !cells.isEmpty();
    }

    @Override
    public void setUseDimension(String[] dimensionArrays) {
        this.useDimension = dimensionArrays;
    }

    @Override
    public String[] getUseDimension() {
        return useDimension;
    }

    @Override
    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }
}
