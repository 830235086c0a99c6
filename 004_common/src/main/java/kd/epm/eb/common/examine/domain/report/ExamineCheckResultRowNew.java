/*
 * A serializable tree node for one line of a check report. It holds a name, a row-level result
 * state, a value, a difference text, a map of differing members, a member key, an integer type,
 * and an intersection flag. Child nodes of the same type hang under it, so a condition can nest
 * sub-conditions to any depth. The child list is built on the first addChild, or replaced through
 * setChildRows.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

/**
 * 前台查看报表-汇总条件
 */
public class ExamineCheckResultRowNew implements Serializable {

    private String name;

    /**
     * Uses the row-level enum, not ExamineCheckResultEnum, so it can also hold True and False.
     */
    private ExamineRowCheckResultEnum checkResult;

    private String value;

    private Integer examinetype;

    private String difference;

    /**
     * No default value, so this stays null until it is set.
     */
    private Map<String, String> diffMembers;

    /**
     * Stays null until addChild or setChildRows is called, so readers must check for null before
     * iterating.
     */
    private List<ExamineCheckResultRowNew> childRows;

    private String memberKey;

    /**
     * 前台数据与规则交集(true) 前台数据小于规则中的数据集合(false)
     */
    private boolean intersection;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExamineRowCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(ExamineRowCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }

    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public List<ExamineCheckResultRowNew> getChildRows() {
        return childRows;
    }

    public void setChildRows(List<ExamineCheckResultRowNew> childRows) {
        this.childRows = childRows;
    }

    /**
     * Creates the list with capacity 16 on first use. After that it appends in call order and
     * keeps duplicates.
     */
    public void addChild(ExamineCheckResultRowNew childRow) {
        if (childRows == null) {
            childRows = new ArrayList<>(16);
        }
        childRows.add(childRow);
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public Integer getExaminetype() {
        return examinetype;
    }

    public void setExaminetype(Integer examinetype) {
        this.examinetype = examinetype;
    }
}
