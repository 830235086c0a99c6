/*
 * Names the three contexts an examine check can run in: on commit, from the detail list, or inside
 * a report.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽关系执行类型
 */
public enum ExamineExecTypeEnum {
    /**
     * 提交触发
     */
    Commit,
    /**
     * 在勾稽关系详情中检查
     */
    CheckInList,
    /**
     * 在报表中检查勾稽关系
     */
    CheckInReport,
            ;
}
