/*
 * One row of a filter condition. The left side is a dimension combination id. The right side is
 * either another dimension combination id or a fixed number, chosen by rightValueType. The row
 * also holds a compare sign, the connector to the next row and open and close bracket flags.
 * JudgeCondition keeps these rows in order, scans them for referenced ids and validates them.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.math.BigDecimal;

public class Condition implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Bracket flags group rows. JudgeCondition.check counts a left bracket as +1 and a right one
     * as -1 over the list, and the total must end at zero.
     */
    private boolean hasLeftBracket;
    private boolean hasRightBracket;
    /**
     * 维度组合id
     */
    private Long leftVal;
    /**
     * 维度组合id
     */
    private Long rightVal;
    /**
     * Right operand used when rightValueType selects a fixed value instead of the rightVal id.
     */
    private BigDecimal rightNumVal;
    /**
     * 连接符 and 或 or
     */
    private String connectSign;
    /**
     * 右值类型：维度组合或固定值
     */
    private String rightValueType;
    /**
     * 对比符号
     */
    private String compareSign;

    public boolean isHasLeftBracket() {
        return hasLeftBracket;
    }

    public void setHasLeftBracket(boolean hasLeftBracket) {
        this.hasLeftBracket = hasLeftBracket;
    }

    public boolean isHasRightBracket() {
        return hasRightBracket;
    }

    public void setHasRightBracket(boolean hasRightBracket) {
        this.hasRightBracket = hasRightBracket;
    }

    public Long getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(Long leftVal) {
        this.leftVal = leftVal;
    }

    public Long getRightVal() {
        return rightVal;
    }

    public void setRightVal(Long rightVal) {
        this.rightVal = rightVal;
    }

    /**
     * Never returns null. An unset value is replaced by BigDecimal.ZERO and stored in the field,
     * so later calls also see zero.
     */
    public BigDecimal getRightNumVal() {
        if (rightNumVal == null) {
            rightNumVal = BigDecimal.ZERO;
        }
        return rightNumVal;
    }

    public void setRightNumVal(BigDecimal rightNumVal) {
        this.rightNumVal = rightNumVal;
    }

    public String getConnectSign() {
        return connectSign;
    }

    public void setConnectSign(String connectSign) {
        this.connectSign = connectSign;
    }

    public String getRightValueType() {
        return rightValueType;
    }

    public void setRightValueType(String rightValueType) {
        this.rightValueType = rightValueType;
    }

    public String getCompareSign() {
        return compareSign;
    }

    public void setCompareSign(String compareSign) {
        this.compareSign = compareSign;
    }
}
