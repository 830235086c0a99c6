/*
 * Holds the member ranges that one dimension is split into, in insertion order, with deep copying
 * and equality that ignores order and duplicates.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * 一个维度 分解的区间信息
 */
public class SplitDimRange {

    /**
     * getMemberRanges returns this list itself, so callers can change it.
     */
    private final List<SplitMemberRange> memberRanges = new ArrayList<>(16) ;

    public void addMemberRange(SplitMemberRange memberRange) {
        memberRanges.add(memberRange);
    }

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    /**
     * An index outside 0 to size minus one throws IndexOutOfBoundsException.
     */
    public SplitMemberRange getMemberRange(final int index){
        return memberRanges.get(index);
    }

    public SplitDimRange cloneRange(){
        SplitDimRange _range = new SplitDimRange();
        // Each element is rebuilt from its start, end and containAll values, so the clone shares
        // no range objects with this one.
        memberRanges.forEach(e -> _range.addMemberRange(new SplitMemberRange(e.getStart(),e.getEnd(),e.isContainAll())));
        return _range;
    }

    /**
     * Compares ranges as sets, ignoring order and duplicates. hashCode also ignores order and
     * duplicates, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SplitDimRange)) return false;
        SplitDimRange that = (SplitDimRange) o;
        // For example, ranges [a, b, a] and [b, a] are equal.
        return memberRanges.containsAll(that.memberRanges) && that.memberRanges.containsAll(memberRanges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new HashSet<>(memberRanges));
    }
}
