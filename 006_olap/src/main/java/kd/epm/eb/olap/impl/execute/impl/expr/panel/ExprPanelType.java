package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * Kind of a formula display panel: a member operand, which can be clicked, or plain text.
 */
public enum ExprPanelType {

    Member,

    String
}
