/*
 * The kinds of row content: a condition, the left side, or the right side.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽关系行内容类型
 */
public enum ExamineRowType {
    Condition,
    Left,
    Right,
            ;
}
