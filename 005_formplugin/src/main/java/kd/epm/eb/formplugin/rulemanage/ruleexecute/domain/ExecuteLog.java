package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.LogStats;

public class ExecuteLog {

    public void setAllPercent(Double percentOfAll) {
        // GAP: body to write
    }

    public void setCaseNumber(String caseNumber) {
        // GAP: body to write
    }

    public void setLogDoj(DynamicObject logDoj) {
        // GAP: body to write
    }

    public void setLogStats(LogStats logStats) {
        // GAP: body to write
    }

    public void setQueryPageCount(int queryPageCount) {
        // GAP: body to write
    }

    public void setNowPart(int i) {
        // GAP: body to write
    }

    public DynamicObject getLogDoj() {
        // GAP: body to write
        return null;
    }

    public Object getCaseNumber() {
        // GAP: body to write
        return null;
    }

    public LogStats getLogStats() {
        // GAP: body to write
        return null;
    }

    public int getNowPart() {
        // GAP: body to write
        return 0;
    }

    public int getAllPercent() {
        // GAP: body to write
        return 0;
    }

    public int getQueryPageCount() {
        // GAP: body to write
        return 0;
    }
}
