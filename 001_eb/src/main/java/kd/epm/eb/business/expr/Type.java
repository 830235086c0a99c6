package kd.epm.eb.business.expr;

/**
 * Value type of an expression node or of a function argument. All matches any type.
 */
public enum Type {

    Boolean,

    Number,

    String,

    All
}
