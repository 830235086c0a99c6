/*
 * Orders PositionInfo objects by isBiggerTo: in descending mode, positions for which
 * first.isBiggerTo(second) holds sort first; in ascending mode they sort last.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.Comparator;

public class PositionComparator implements Comparator<PositionInfo> {

    private boolean isDesc = true;

    public PositionComparator(boolean isDesc) {
        this.isDesc = isDesc;
    }

    @Override
    public int compare(PositionInfo first, PositionInfo second) {
        boolean isBigger = first.isBiggerTo(second);
        return isDesc ? (isBigger ? -1: 1) : (isBigger? 1: -1);
    }

}
