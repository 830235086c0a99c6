/*
 * Holds one string constant whose value is its own name, KEY_DIM_FLAG.
 */
package kd.epm.eb.ebSpread.util;

public class BCMConstant {

    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
}
