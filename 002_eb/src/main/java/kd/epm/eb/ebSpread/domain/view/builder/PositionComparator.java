package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.Comparator;

/**
 * Orders positions by isBiggerTo. Descending puts bigger first. Positions where neither is bigger
 * than the other, or each is bigger than the other, compare as 0.
 */
public class PositionComparator implements Comparator<PositionInfo> {

    private boolean isDesc = true;

    public PositionComparator(boolean isDesc) {
        this.isDesc = isDesc;
    }

    @Override
    public int compare(PositionInfo first, PositionInfo second) {
        boolean isBigger = first.isBiggerTo(second);
        if (isBigger == second.isBiggerTo(first)) {
            return 0;
        }
        return isDesc ? (isBigger ? -1: 1) : (isBigger? 1: -1);
    }

}
