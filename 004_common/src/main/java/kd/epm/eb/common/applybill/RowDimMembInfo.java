/*
 * Pairs a row index with that row's dimension member numbers; both are fixed at construction.
 */
package kd.epm.eb.common.applybill;

public class RowDimMembInfo {

    private int rowIndex;

    private String[] dimMembNums;

    /**
     * The array is stored and returned as given, so the caller's later changes show here.
     */
    public RowDimMembInfo(int rowIndex, String[] dimMembNums) {
        this.rowIndex = rowIndex;
        this.dimMembNums = dimMembNums;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String[] getDimMembNums() {
        return dimMembNums;
    }

}
