/*
 * Value object for one split interval: a start, an end and a containAll flag, compared field by
 * field.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Objects;

/**
 * 一个分解的区间信息 ，包含左右， 以及对应是否为All 数据的 标识
 */
public class SplitMemberRange {

    private int start;
    private int end;
    private boolean containAll;

    /**
     * Stores the bounds as given with no ordering check, so callers decide whether start may
     * exceed end.
     */
    public SplitMemberRange(int start, int end, boolean containAll) {
        this.start = start;
        this.end = end;
        this.containAll = containAll;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isContainAll() {
        return containAll;
    }

    public void setContainAll(boolean containAll) {
        this.containAll = containAll;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SplitMemberRange)) return false;
        SplitMemberRange that = (SplitMemberRange) o;
        // All three fields must match, so ranges (1, 5, false) and (1, 5, true) differ.
        return start == that.start && end == that.end && containAll == that.containAll;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields, so equal ranges hash alike.
        return Objects.hash(start, end, containAll);
    }
}
