/*
 * Represents a formula as a singly linked chain of operand nodes. Each node may open or close a
 * parenthesis and holds the operator that joins it to the next node. toString walks the chain to
 * rebuild the expression text. calculate evaluates the chain from this node with operator
 * precedence and folds the value into a running result using a given operator. Subclasses supply
 * each node's value through calculateCurNode and its text through addCurFormulaString. Every
 * arithmetic step is rounded to calDigit places, half up.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

public class FormulaNode {
    /**
     * 左括号标识
     */
    protected boolean hasLeftParentheses = false;
    /**
     * 右括号标识
     */
    protected boolean hasRightParentheses = false;
    /**
     * 下一个节点
     */
    protected FormulaNode nextNode;
    /**
     * 当前节点到下一个节点之间的运算符
     */
    protected LogicOperationEnum logicOperation;

    public boolean isHasLeftParentheses() {
        return hasLeftParentheses;
    }

    public void setHasLeftParentheses(boolean hasLeftParentheses) {
        this.hasLeftParentheses = hasLeftParentheses;
    }

    public boolean isHasRightParentheses() {
        return hasRightParentheses;
    }

    public void setHasRightParentheses(boolean hasRightParentheses) {
        this.hasRightParentheses = hasRightParentheses;
    }

    public FormulaNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(FormulaNode nextNode) {
        this.nextNode = nextNode;
    }

    public LogicOperationEnum getLogicOperation() {
        return logicOperation;
    }

    public void setLogicOperation(LogicOperationEnum logicOperation) {
        this.logicOperation = logicOperation;
    }

    @Override
    public String toString() {
        StringBuilder formulaString = new StringBuilder();
        if (this.isHasLeftParentheses()) {
            formulaString.append(LogicOperationEnum.LEFTPARENTHESES.getExpress());
        }
        this.addCurFormulaString(formulaString);
        if (this.isHasRightParentheses()) {
            formulaString.append(LogicOperationEnum.RIGHTPARENTHESES.getExpress());
        }
        FormulaNode nextNode = this.getNextNode();
        if (nextNode != null) {
            // Whenever a next node exists, logicOperation must be set, or getExpress is called on
            // null.
            formulaString.append(this.getLogicOperation().getExpress());
            formulaString.append(nextNode.toString());
        }
        return formulaString.toString();
    }

    /**
     * This is a hook for the node's own text; the base appends nothing, so a plain node shows only
     * its parentheses and operator.
     */
    protected void addCurFormulaString(StringBuilder formulaString) {
    }

    /**
     * 根据公式计算
     *
     * @param dimGroupValues 维度组合的数据
     * @param calResult 计算结果
     */
    public void calculate(Map<Long, DimGroupResult> dimGroupValues, DimGroupResult calResult, LogicOperationEnum logicOperation, int calDigit) {
        // The current result in calResult is the left operand, so it must already be non-null, for
        // example zero before the first formula is applied.
        BigDecimal baseData = calResult.getResult();
        BigDecimal curNodeValue = this.calculateFormula(dimGroupValues, calDigit);
        baseData = operate(baseData, curNodeValue, logicOperation, calDigit);
        calResult.setResult(baseData);
    }

    /**
     * This is a two-stack precedence evaluation. For 2 + 3 * 4, PLUS waits on the stack, MULTIPLE
     * outranks it and is pushed, and at the end 3 * 4 = 12 and then 2 + 12 = 14 are reduced.
     */
    private BigDecimal calculateFormula(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        Deque<BigDecimal> values = new ArrayDeque<>();
        Deque<LogicOperationEnum> operations = new ArrayDeque<>();
        for (FormulaNode node = this; node != null; node = node.getNextNode()) {
            if (node.isHasLeftParentheses()) {
                operations.push(LogicOperationEnum.LEFTPARENTHESES);
            }
            values.push(node.calculateCurNode(dimGroupValues, calDigit));
            // A closing parenthesis reduces back to the matching opening marker and then drops it.
            // If there is no opening marker, nothing is dropped.
            if (node.isHasRightParentheses()) {
                while (!operations.isEmpty() && operations.peek() != LogicOperationEnum.LEFTPARENTHESES) {
                    reduce(values, operations.pop(), calDigit);
                }
                if (!operations.isEmpty()) {
                    operations.pop();
                }
            }
            if (node.getNextNode() != null) {
                LogicOperationEnum operation = node.getLogicOperation();
                // Reducing on equal priority keeps evaluation left to right: 8 - 3 - 2 gives (8 -
                // 3) - 2 = 3, not 8 - 1.
                while (!operations.isEmpty() && operations.peek() != LogicOperationEnum.LEFTPARENTHESES
                        && priority(operations.peek()) >= priority(operation)) {
                    reduce(values, operations.pop(), calDigit);
                }
                operations.push(operation);
            }
        }
        // Opening markers with no closing parenthesis are skipped, so unbalanced parentheses are
        // tolerated.
        while (!operations.isEmpty()) {
            LogicOperationEnum operation = operations.pop();
            if (operation != LogicOperationEnum.LEFTPARENTHESES) {
                reduce(values, operation, calDigit);
            }
        }
        return values.pop();
    }

    private static int priority(LogicOperationEnum operation) {
        // Only MULTIPLE and DIVIDE rank 2. Every other operation, including the parenthesis
        // values, ranks 1.
        return operation == LogicOperationEnum.MULTIPLE || operation == LogicOperationEnum.DIVIDE ? 2 : 1;
    }

    private static void reduce(Deque<BigDecimal> values, LogicOperationEnum operation, int calDigit) {
        // The right operand is popped first because the stack holds operands in reverse order.
        BigDecimal right = values.pop();
        BigDecimal left = values.pop();
        values.push(operate(left, right, operation, calDigit));
    }

    private static BigDecimal operate(BigDecimal baseData, BigDecimal curNodeValue, LogicOperationEnum logicOperation, int calDigit) {
        // Parenthesis values and any other non-arithmetic operation reach the default branch and
        // raise a localized business exception.
        switch (logicOperation) {
            case PLUS:
                baseData = baseData.add(curNodeValue);
                break;
            case SUBTRACT:
                baseData = baseData.subtract(curNodeValue);
                break;
            case MULTIPLE:
                baseData = baseData.multiply(curNodeValue);
                break;
            case DIVIDE:
                // Division by zero gives zero instead of throwing, and this also discards the
                // left operand.
                if (curNodeValue.compareTo(BigDecimal.ZERO) == 0) {
                    baseData = BigDecimal.ZERO;
                } else {
                    // For example, 10 / 3 with calDigit 2 gives 3.33.
                    baseData = baseData.divide(curNodeValue, calDigit, RoundingMode.HALF_UP);
                }
                break;
            default:
                String format = ResManager.loadResFormat("错误的逻辑符号：%1", "FormulaNode_0", "epm-eb-common", logicOperation.getExpress());
                throw new KDBizException(format);
        }
        // Each step is rounded, not just the final value: 1.005 + 0 with calDigit 2 gives 1.01,
        // and later steps use that rounded value.
        return baseData.setScale(calDigit, RoundingMode.HALF_UP);
    }

    /**
     * The base node always counts as zero. Subclasses override this to produce their own value.
     */
    protected BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        return BigDecimal.ZERO;
    }
}
