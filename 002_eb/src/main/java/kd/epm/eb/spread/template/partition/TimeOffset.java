/*
 * Period offset stored as a count plus a raw period-type index, defaulting to zero months; the
 * index is mapped back to PeriodOffsetTypeEnum only on request.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

public class TimeOffset implements Serializable {

    private int num = 0;
    /**
     * 时间偏移周期类型（月=10、季=20、半年=30、年=40）
     */
    private int offsetType = PeriodOffsetTypeEnum.MONTH.getIndex();

    public TimeOffset(){

    }

    /**
     * Accepts any int for offsetType without checking it against the enum indexes.
     */
    public TimeOffset(int num, int offsetType) {
        this.num = num;
        this.offsetType = offsetType;
    }

    /**
     * Scans all constants for a matching index and falls back to MONTH for any unknown value; for
     * example 20 gives SEASON, while 25 or 0 gives MONTH.
     */
    public static PeriodOffsetTypeEnum getPeriodOffsetTypeEnum(int offsetType){
        PeriodOffsetTypeEnum idx = PeriodOffsetTypeEnum.MONTH;
        for(PeriodOffsetTypeEnum typeEnum: PeriodOffsetTypeEnum.values()){
            if(offsetType == typeEnum.getIndex()){
                return typeEnum;
            }
        }
        return idx;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getOffsetType() {
        return offsetType;
    }

    public void setOffsetType(int offsetType) {
        this.offsetType = offsetType;
    }
}
