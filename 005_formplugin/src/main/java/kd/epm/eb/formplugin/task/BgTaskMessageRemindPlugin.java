/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.eb.formplugin.task;

public class BgTaskMessageRemindPlugin {
}
