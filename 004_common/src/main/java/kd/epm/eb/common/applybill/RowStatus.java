/*
 * Immutable pair of a row index and a flag telling whether that row is closed.
 */
package kd.epm.eb.common.applybill;

public class RowStatus {
    private int index;
    private boolean close;
    public RowStatus(int index, boolean close) {
        this.index = index;
        this.close = close;
    }
    public int getIndex() {
        return index;
    }
    public boolean isClose() {
        return close;
    }
}
