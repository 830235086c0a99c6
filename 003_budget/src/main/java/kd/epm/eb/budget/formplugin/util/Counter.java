/*
 * Declares an empty class named Counter that has no fields or methods.
 */
package kd.epm.eb.budget.formplugin.util;

public class Counter {
}
