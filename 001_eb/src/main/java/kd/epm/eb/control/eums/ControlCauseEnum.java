/*
 * Reasons an over-budget cause carries: BYOND refused, PERMIT allowed.
 */
package kd.epm.eb.control.eums;

public enum ControlCauseEnum {
    BYOND, PERMIT;
}
