/*
 * Describes a template body area: its start position and range strings, whether actual data is
 * partitioned along rows, an optional actual-data partition number and a time offset. The time
 * offset is created lazily on first read, so getTimeOffset never returns null. Every other field
 * holds exactly what the constructors or setters put in.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * 表体范围信息类。
 *
 */
public class PartitionInfo implements Serializable {

    private String startposition;
    private String areaRange;
    /**
     * True, meaning rows, after the no-argument or two-argument constructor; the five-argument
     * constructor overwrites it, even with null.
     */
    private Boolean isActualDataInRow = true;//默认实际数据分区行方向
    private Integer actualDataPartitionNumber;//默认为空
    private TimeOffset timeOffset;

    public PartitionInfo() {

    }

    public PartitionInfo(String startposition, String areaRange){
        this.startposition = startposition;
        this.areaRange = areaRange;
    }

    /**
     * Copies every argument as given; a null timeOffset here is still replaced on the first
     * getTimeOffset call.
     */
    public PartitionInfo(String startposition, String areaRange, Boolean isActualDataInRow, Integer actualDataPartitionNumber, TimeOffset timeOffset) {
        this.startposition = startposition;
        this.areaRange = areaRange;
        this.isActualDataInRow = isActualDataInRow;
        this.actualDataPartitionNumber = actualDataPartitionNumber;
        this.timeOffset = timeOffset;
    }

    public String getStartposition() {
        return startposition;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    /**
     * Returns the boxed value, which is null after the full constructor or the setter is passed
     * null; unboxing that null throws NullPointerException.
     */
    public Boolean getActualDataInRow() {
        return isActualDataInRow;
    }

    public void setActualDataInRow(Boolean actualDataInRow) {
        isActualDataInRow = actualDataInRow;
    }

    public Integer getActualDataPartitionNumber() {
        return actualDataPartitionNumber;
    }

    public void setActualDataPartitionNumber(Integer actualDataPartitionNumber) {
        this.actualDataPartitionNumber = actualDataPartitionNumber;
    }

    public TimeOffset getTimeOffset() {
        // Creates and stores a default offset of zero months on first access, so later reads
        // return the same instance and changes made to it persist.
        if(timeOffset == null){
            this.timeOffset = new TimeOffset();
        }
        return timeOffset;
    }

    public void setTimeOffset(TimeOffset timeOffset) {
        this.timeOffset = timeOffset;
    }
}
