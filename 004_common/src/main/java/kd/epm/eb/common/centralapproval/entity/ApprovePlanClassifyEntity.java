/*
 * Declares a public class with no fields or methods, only the implicit no-argument constructor.
 */
package kd.epm.eb.common.centralapproval.entity;

public class ApprovePlanClassifyEntity {
}
