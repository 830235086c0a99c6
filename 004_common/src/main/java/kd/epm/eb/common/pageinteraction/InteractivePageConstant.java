/*
 * Holds the page-cache key under which the listener register is stored.
 */
package kd.epm.eb.common.pageinteraction;

public class InteractivePageConstant {

     public static final String LISTENERS="listeners";


}
