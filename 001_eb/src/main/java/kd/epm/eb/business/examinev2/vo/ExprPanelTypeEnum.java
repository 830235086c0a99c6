package kd.epm.eb.business.examinev2.vo;

/**
 * Kind of a formula display panel: a member operand, which can be clicked, or plain text.
 */
public enum ExprPanelTypeEnum {

    Member,

    String
}
