/*
 * Declares a class with no fields or methods.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

public class TreeSearchUtil {

}
