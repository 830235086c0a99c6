/*
 * Holds the identifier and status of one upgrade run. The status starts at STOP and runId is null
 * until set. Both setters assign the value as given, with no checks on it.
 */
package kd.epm.eb.business.easupgrade.impl.context;

import kd.epm.eb.business.easupgrade.enums.RunStatsEnum;
import kd.epm.eb.business.easupgrade.face.IRunParameter;

import org.jetbrains.annotations.NotNull;

/**
* 运行参数实现
*/
public class RunParameter implements IRunParameter {
    // 运行标识
    private Long runId;

    /**
     * 设置运行标识
     * @param runId 运行标识
     */
    @Override
    public void setRunId(Long runId) {
        this.runId = runId;
    }

    /**
     * 获取运行标识
     * @return 运行标识
     */
    @Override
    public Long getRunId() {
        return this.runId;
    }

    // 运行状态
    private RunStatsEnum stats = RunStatsEnum.STOP;

    /**
     * 设置运行状态
     * @param stats 运行状态
     */
    @Override
    public void setRunStats(@NotNull RunStatsEnum stats) {
        // The NotNull annotation only documents intent; the assignment itself accepts any value
        // passed.
        this.stats = stats;
    }

    /**
     * 获取运行状态
     * @return 运行状态
     */
    @Override
    public RunStatsEnum getRunStats() {
        return this.stats;
    }

}
