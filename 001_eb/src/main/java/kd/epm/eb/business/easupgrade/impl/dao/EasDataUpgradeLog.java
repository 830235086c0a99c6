/*
 * Plain holder for one upgrade's summary row, whose counts feed the progress percentage it
 * computes. getPercent measures the success and fail counts against the total, treats a missing
 * count as zero and ignores the wait count.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Summary log of one model's data upgrade: status, counts and progress.
 */
public class EasDataUpgradeLog {

    /**
     * Id of the upgrade run; modelId is the model being upgraded.
     */
    private Long upgradeModelId;
    private Long modelId;
    private Long creater;
    private Date createdate;
    private String info;
    private String status;
    /**
     * Counts stay null until set, so a partial update leaves the stored counts unchanged.
     */
    private Long totalCount;
    private Long successCount;
    private Long failCount;
    private Long waitCount;

    public Long getUpgradeModelId() {
        return upgradeModelId;
    }

    public void setUpgradeModelId(Long upgradeModelId) {
        this.upgradeModelId = upgradeModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public Long getFailCount() {
        return failCount;
    }

    public void setFailCount(Long failCount) {
        this.failCount = failCount;
    }

    public Long getWaitCount() {
        return waitCount;
    }

    public void setWaitCount(Long waitCount) {
        this.waitCount = waitCount;
    }

    /**
     * Percentage of the total already handled (succeeded or failed), with two decimals; null while
     * the total is unknown or zero.
     */
    public BigDecimal getPercent() {
        // Null is tested first because comparing with 0L unboxes the Long and would throw on null;
        // a zero total also returns null instead of dividing by zero.
        if (totalCount == null || totalCount == 0L) {
            return null;
        }
        // The sum can exceed the total if the counts disagree, and the result is then above 100.
        long done = (successCount == null ? 0L : successCount) + (failCount == null ? 0L : failCount);
        // Multiplying before dividing keeps the two decimals. For example, 5 done of 8 gives 500 /
        // 8 = 62.50, and 2 done of 3 gives 66.67 with half-up rounding.
        return BigDecimal.valueOf(done).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }
}
