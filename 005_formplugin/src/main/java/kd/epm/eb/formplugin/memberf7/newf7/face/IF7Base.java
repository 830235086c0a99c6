/*
 * Declares no members, so implementing it adds no methods.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

public interface IF7Base {
}
