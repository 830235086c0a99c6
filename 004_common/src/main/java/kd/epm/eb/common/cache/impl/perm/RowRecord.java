/*
 * One permission row: its permission byte, its member records, the indexes of other rows it
 * references and a row id. The cache's size estimate counts one per row, one per reference and two
 * per member record.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.ArrayList;
import java.util.List;

public class RowRecord {
    /**
     * 当前记录获取的权限值
     */
    private byte permVal;

    /**
     * 成员记录
     */
    private List<MemberRecord> memberRecords = new ArrayList<>(16);

    /**
     * 引用行的索引
     */
    private List<Integer> refRowsIndex;

    /**
     * 权限行id
     */
    private Long rowId;


    public List<Integer> getRefRowsIndex() {
        return refRowsIndex;
    }

    /**
     * The list is created on first add, so a row with no references returns null from
     * getRefRowsIndex.
     */
    public void addRefRowIndex(int index) {
        if (this.refRowsIndex == null) {
            this.refRowsIndex = new ArrayList<>(16);
        }
        this.refRowsIndex.add(index);
    }


    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public List<MemberRecord> getMemberRecords() {
        return memberRecords;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

}
