/*
 * Declares an operation service plug-in that overrides nothing, so it keeps the base class
 * behavior.
 */
package kd.epm.eb.opplugin.combinoffset;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class OffsetRuleListOp extends AbstractOperationServicePlugIn {

}
