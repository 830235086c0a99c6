/*
 * Pairs one AdjustDecomposeRecord with one AdjustDecomposeDetail so a single query row can carry
 * both; either side may be null, and the detail is not checked to be in the record's details list.
 */
package kd.epm.eb.common.decompose.entity;

/**
 * 分解记录与分解明细的组合对象
 */
public class AdjustDecomposeQueryVO {

    private AdjustDecomposeRecord adjustDecomposeRecord;
    private AdjustDecomposeDetail adjustDecomposeDetail;

    public AdjustDecomposeRecord getAdjustDecomposeRecord() {
        return adjustDecomposeRecord;
    }

    public void setAdjustDecomposeRecord(AdjustDecomposeRecord adjustDecomposeRecord) {
        this.adjustDecomposeRecord = adjustDecomposeRecord;
    }

    public AdjustDecomposeDetail getAdjustDecomposeDetail() {
        return adjustDecomposeDetail;
    }

    public void setAdjustDecomposeDetail(AdjustDecomposeDetail adjustDecomposeDetail) {
        this.adjustDecomposeDetail = adjustDecomposeDetail;
    }


}
