/*
 * Holds one check result as a main row plus detail rows in two shapes: an old-style list created
 * on the first add, and a new-style list that starts empty. There is also an optional list of
 * member strings. Callers set the main row and append children. The getters return the live lists
 * that are stored, so changes made through them change this item.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;

public class ExamineCheckResultItem {

    /**
     * 主行. 名称, 备注, 检查结果.
     */
    ExamineCheckResultRow mainRow;

    /**
     * 所有明细行.
     */
    List<ExamineCheckResultRow> childRows;

    private List<String> itrMemberList;
    /**
     * 新的子明细格式
     */
    private List<ExamineCheckResultRowNew> newChildRows = new ArrayList<>(16);

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    public List<String> getItrMemberList() {
        return this.itrMemberList;
    }

    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    /**
     * Replaces the stored list. Later addChildRow calls append to the list passed here.
     */
    public void setChildRow(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    /**
     * getChildRows returns null until this is called or a list is set. The first call creates the
     * list with capacity 16.
     */
    public void addChildRow(ExamineCheckResultRow childRow) {
        if (childRows == null) {
            childRows = new ArrayList<>(16);
        }
        childRows.add(childRow);
    }

    public List<ExamineCheckResultRowNew> getNewChildRows() {
        return newChildRows;
    }

    public void setNewChildRows(List<ExamineCheckResultRowNew> newChildRows) {
        this.newChildRows = newChildRows;
    }
}
