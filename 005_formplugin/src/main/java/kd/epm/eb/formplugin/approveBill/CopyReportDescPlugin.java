/*
 * List plugin that adds no behaviour beyond AbstractListPlugin.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.formplugin.AbstractListPlugin;

public class CopyReportDescPlugin extends AbstractListPlugin {

}
