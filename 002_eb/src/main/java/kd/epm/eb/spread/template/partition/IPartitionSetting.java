package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.List;

/**
 * 表体分区信息接口类。
 *
 */
public interface IPartitionSetting extends Serializable {

    /**
     * 获取表体范围。
     *
     * @return {@link PartitionInfo} 表体范围实体对象。
     */
    PartitionInfo getPartitionInfo();

    /**
     * 设置表体范围。
     *
     * @param partitionInfo {@link PartitionInfo} 表体范围实体对象。
     */
    void setPartitionInfo(PartitionInfo partitionInfo);

    /**
     * 获取表体行分区信息。
     *
     * @return {@link List<RowColPartition>} 行分区集合。
     */
    List<RowColPartition> getRowPartition();

    /**
     * 设置表体行分区信息。
     *
     * @param rowPartition {@link List<RowColPartition>} 行分区集合。
     */
    void setRowPartition(List<RowColPartition> rowPartition);

    /**
     * 获取表体列分区信息。
     *
     * @return {@link List<RowColPartition>} 列分区集合。
     */
    List<RowColPartition> getColPartition();

    /**
     * 设置表体列分区信息。
     *
     * @param colPartition {@link List<RowColPartition>} 列分区集合。
     */
    void setColPartition(List<RowColPartition> colPartition);

}
