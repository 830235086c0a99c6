/*
 * Describes one dimension of an examine range: the dimension's id, number and name, all kept as
 * strings, and the member conditions that select its members. The condition list has the same type
 * as the values of ExamineGroup's dimMemberRangeInfo map.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 勾稽关系的一个维度范围：维度的 id、编码、名称与成员条件。
 */
public class ExamineRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String numberString;
    private String nameString;
    /**
     * 成员条件
     */
    private List<MemberCondition> examineRangeMemberConditionList;

    /**
     * The id is a String, not a Long. Comparing it with Long ids needs an explicit conversion.
     */
    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public List<MemberCondition> getExamineRangeMemberConditionList() {
        return examineRangeMemberConditionList;
    }

    /**
     * Stores the list reference as given. Null means no conditions were set.
     */
    public void setExamineRangeMemberConditionList(List<MemberCondition> examineRangeMemberConditionList) {
        this.examineRangeMemberConditionList = examineRangeMemberConditionList;
    }
}
