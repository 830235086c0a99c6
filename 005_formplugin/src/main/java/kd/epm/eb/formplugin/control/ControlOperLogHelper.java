/*
 * Declares a class with no fields or methods.
 */
package kd.epm.eb.formplugin.control;

public class ControlOperLogHelper {
}
