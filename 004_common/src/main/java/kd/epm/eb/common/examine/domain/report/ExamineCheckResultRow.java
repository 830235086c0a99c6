package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

public class ExamineCheckResultRow {

    public CharSequence getMemberKey() {
        // GAP: body to write
        return null;
    }

    public Map<?, ?> getDiffMembers() {
        // GAP: body to write
        return null;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        // GAP: body to write
        return null;
    }

    public ExamineRowCheckResultEnum getCheckResult() {
        // GAP: body to write
        return null;
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setCheckResult(Object checkResult) {
        // GAP: body to write
    }

    public void setLeftValue(Object leftValue) {
        // GAP: body to write
    }

    public void setChildRows(List childRows) {
        // GAP: body to write
    }

    public void setRightValue(Object rightValue) {
        // GAP: body to write
    }

    public void setSymbol(Object oper) {
        // GAP: body to write
    }

    public void setDifference(String difference) {
        // GAP: body to write
    }

    public void setMemberKey(String memberKey) {
        // GAP: body to write
    }

    public void setIntersection(Object relate) {
        // GAP: body to write
    }

    public void setDiffMembers(Map diffMembers) {
        // GAP: body to write
    }

    public String getLeftValue() {
        // GAP: body to write
        return null;
    }

    public String getRightValue() {
        // GAP: body to write
        return null;
    }

    public String getDifference() {
        // GAP: body to write
        return null;
    }

    public Object getSymbol() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }
}
