package kd.epm.eb.common.applybill;

/**
 * @Title: AggTypeEnum
 * @See: 聚合方式
 */
public enum AggTypeEnum {
    /**
     * Aggregation modes; callers compare against these constant names, so renaming one changes
     * behaviour.
     */
    ALL,
    LEVELALL,
    ROWPARENTS;
}
