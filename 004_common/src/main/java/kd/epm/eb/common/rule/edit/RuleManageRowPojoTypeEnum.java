/*
 * Two constants, EDIT and BATCH. EDIT has ordinal 0 and BATCH 1, so reordering them changes any
 * stored ordinal.
 */
package kd.epm.eb.common.rule.edit;

public enum RuleManageRowPojoTypeEnum {

    /**
     * 单个业务规则
     */
    EDIT,

    /**
     * 批量业务规则
     */
    BATCH

}
