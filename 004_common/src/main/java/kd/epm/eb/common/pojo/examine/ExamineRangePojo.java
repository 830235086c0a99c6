package kd.epm.eb.common.pojo.examine;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineRangePojo {

    public void setNameString(String nameString) {
        // GAP: body to write
    }

    public void setNumberString(String number) {
        // GAP: body to write
    }

    public void setExamineRangeMemberConditionList(List examineRangeMemberConditionList) {
        // GAP: body to write
    }

    public String getNumberString() {
        // GAP: body to write
        return null;
    }

    public String getNameString() {
        // GAP: body to write
        return null;
    }

    public List<MemberCondition> getExamineRangeMemberConditionList() {
        // GAP: body to write
        return null;
    }

    public void setIdString(String idString) {
        // GAP: body to write
    }
}
