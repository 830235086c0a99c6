/*
 * The ways the rule batch page is opened: open, new or copy.
 */
package kd.epm.eb.formplugin.rulebatch;

public enum OpenRuleBatchPojoTypeEnum {
    OPEN, NEW, COPY;
}
