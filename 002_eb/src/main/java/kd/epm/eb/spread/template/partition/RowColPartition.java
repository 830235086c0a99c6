/*
 * One row or column partition of a template body: the row/column dimension entries that define it,
 * the metric members it carries, and a merged-cell flag. Both lists start empty, and the getters
 * return the live lists, so callers may add to them directly.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * 行/列分区类。
 *
 */
public class RowColPartition implements Serializable {

    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();
    private boolean isCombine = false;

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    /**
     * Appends to the current list; after setRowColDimensionEntries(null) this throws
     * NullPointerException.
     */
    public void addOneRowColDimensionEntry(IRowColDimensionEntry rowColDimensionEntry){
        this.rowColDimensionEntries.add(rowColDimensionEntry);
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    /**
     * Replaces the list by reference with no copy, so the caller and this object share the same
     * list.
     */
    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }

    /**
     * 维度成员是否被合并单元格
     * @return
     */
    public boolean isCombine() {
        return isCombine;
    }

    public void setCombine(boolean combine) {
        isCombine = combine;
    }
}
