/*
 * Declares an empty utility class in this package with no members.
 */
package kd.epm.eb.control.utils;

public class BgControlLogInvokeUtils
{




}
