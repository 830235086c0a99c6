package kd.epm.eb.olap.transaction;

/**
 * In order to reduce the data size that needs to be recorded, the Olap cell data information that only needs to hold the member information and cell values is defined
 * Note that the format of OlapCellData cannot be changed at will, otherwise the data deserialization of the old version will be affected
 */
public class OlapCellData {
    /**Cell member information list*/
    private String[] memberNums;
    /**Cell member old value*/
    private Object val;

    /**
     * memberNums holds one member number per dimension of the cell. A null val means the cell had
     * no old value.
     */
    public OlapCellData(String[] memberNums, Object val) {
        this.memberNums = memberNums;
        this.val = val;
    }

    public Object getVal() {
        return val;
    }

    public String[] getMemberNums() {
        return memberNums;
    }
}
