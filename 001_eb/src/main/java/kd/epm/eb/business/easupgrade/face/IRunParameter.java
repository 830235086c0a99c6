/*
 * Identifies an upgrade run and tracks its current RunStatsEnum state.
 */
package kd.epm.eb.business.easupgrade.face;

import kd.epm.eb.business.easupgrade.enums.RunStatsEnum;

public interface IRunParameter {
    
    void setRunId(Long id);
    
    Long getRunId();
    
    void setRunStats(RunStatsEnum statsEnum);
    
    RunStatsEnum getRunStats();
}
