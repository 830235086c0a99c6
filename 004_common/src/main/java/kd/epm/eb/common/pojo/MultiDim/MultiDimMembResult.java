/*
 * Serializable result holding a list of dimension numbers and a list of rows, where each inner
 * list is one row of MultiDimMemberVal entries. Both fields start null until set, and the setters
 * keep the caller's lists without copying them.
 */
package kd.epm.eb.common.pojo.MultiDim;

import java.io.Serializable;
import java.util.List;

public class MultiDimMembResult implements Serializable {


    //参与录入的非显示的维度
    private List<String>             dimNums;


    //列表按页数据之外未明确指定的成员信息
    private List<List<MultiDimMemberVal>> memberRows;


    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    /**
     * Returns the stored nested list itself, so a caller that edits a row also changes this
     * result.
     */
    public List<List<MultiDimMemberVal>> getMemberRows() {
        return memberRows;
    }

    public void setMemberRows(List<List<MultiDimMemberVal>> memberRows) {
        this.memberRows = memberRows;
    }
}
