/*
 * Two value-less constants, DEFAULT and EDIT, whose ordinals are 0 and 1.
 */
package kd.epm.eb.common.orm;

public enum EbBizrulesetTypeEnum {
    /** 默认 */
    DEFAULT,
    /** 编制 */
    EDIT;
}
