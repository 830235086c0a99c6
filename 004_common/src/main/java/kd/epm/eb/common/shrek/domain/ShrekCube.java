/*
 * Declares a class with no fields and no methods beyond the default constructor.
 */
package kd.epm.eb.common.shrek.domain;

public class ShrekCube {
}
