/*
 * Describes the body area of a template as one range object plus separate row and column partition
 * lists, both starting empty.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

/**
 * 分区实现类。
 *
 */
public class DefaultPartitionSetting implements IPartitionSetting{

    /**
     * Fixed serial version, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = 8980325528465872652L;
    /**
     * Unlike the two lists, starts null until setPartitionInfo is called.
     */
    private PartitionInfo partitionInfo;
    private List<RowColPartition> rowPartition = new ArrayList<>();
    private List<RowColPartition> colPartition = new ArrayList<>();

    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    /**
     * Stores the given list itself; passing null makes getRowPartition return null.
     */
    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }
}
