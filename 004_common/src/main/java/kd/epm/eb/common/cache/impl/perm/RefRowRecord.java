/*
 * Immutable link between a source row index and a target row index that records whether each side
 * has permission; all four values are fixed in the constructor.
 */
package kd.epm.eb.common.cache.impl.perm;

public class RefRowRecord {
    private final int sourceIndex;
    private final int targetIndex;
    /**
     * 来源权限值
     */
    private final boolean sourceHasPerm;

    /**
     * 目标权限值
     */
    private final boolean targetHasPerm;

    public boolean isSourceHasPerm() {
        return sourceHasPerm;
    }

    public boolean isTargetHasPerm() {
        return targetHasPerm;
    }

    public RefRowRecord(int sourceIndex, int targetIndex, boolean sourceHasPerm, boolean targetHasPerm) {
        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.sourceHasPerm = sourceHasPerm;
        this.targetHasPerm = targetHasPerm;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }


}
