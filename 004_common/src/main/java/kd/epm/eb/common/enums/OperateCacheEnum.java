/*
 * Names the three cache operations, update, get and delete, and carries no data.
 */
package kd.epm.eb.common.enums;

public enum OperateCacheEnum {
	
	UPDATE,
	GET,
	DELETE;

}
