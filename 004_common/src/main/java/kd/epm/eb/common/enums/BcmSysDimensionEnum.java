/*
 * Declares an enum type with no constants, so it has no values.
 */
package kd.epm.eb.common.enums;

public enum BcmSysDimensionEnum {
    ;

}
