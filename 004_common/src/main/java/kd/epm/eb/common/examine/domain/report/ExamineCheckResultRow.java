/*
 * Carries one row of an examine check result: the check name and outcome, the left and right
 * values compared with a symbol, their difference, and the member combination the row was checked
 * on. The values are kept as strings, so any number formatting happens before they are set. Rows
 * nest through childRows to form a detail tree. The map and list fields start null and are stored
 * as given, so readers must handle null.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

/**
 * 勾稽关系校验结果的一行：名称、左右值、比较符号、差额与明细行。
 */
public class ExamineCheckResultRow implements Serializable {

    /**
     * Explicit serial version for serialized result rows.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * 校验结果
     */
    private ExamineRowCheckResultEnum checkResult;
    /**
     * 左值
     */
    private String leftValue;
    /**
     * 右值
     */
    private String rightValue;
    /**
     * 比较符号
     */
    private String symbol;
    /**
     * 差额
     */
    private String difference;
    /**
     * 校验项的成员组合标识
     */
    private String memberKey;
    /**
     * 前台数据与规则交集(true) 前台数据小于规则中的数据集合(false)
     */
    private boolean intersection;
    /**
     * 校验项的维度成员：维度编码 -> 成员编码
     */
    private Map<String, String> diffMembers;
    /**
     * 明细行
     */
    private List<ExamineCheckResultRow> childRows;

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

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    /**
     * The field is a primitive boolean, so a row whose intersection was never set reads false.
     */
    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }

    /**
     * Stores the caller's map reference itself. Later changes to that map show through
     * getDiffMembers.
     */
    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    /**
     * Child rows share this type, so a detail row may carry its own children. Null means no detail
     * list was set, not an empty one.
     */
    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }
}
