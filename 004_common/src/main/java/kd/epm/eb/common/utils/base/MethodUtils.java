/*
 * Holds shared event-name string constants for mouse over, mouse out, context menu and click.
 */
package kd.epm.eb.common.utils.base;

public class MethodUtils {
    public static final String mouseover = "mouseover";
    public static final String mouseout = "mouseout";
    public static final String contextmenu = "contextmenu";
    public static final String click = "click";
}
