/*
 * Page cache key under which the serialized listener register is stored.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

public class InteractivePageConstant {
    public static final String LISTENERS = "listeners";
}
