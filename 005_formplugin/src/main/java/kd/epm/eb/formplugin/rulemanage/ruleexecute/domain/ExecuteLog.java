/*
 * Mutable holder for one rule execution's log record, timing statistics and progress counters.
 * Setters store values without checks, and unlike its sibling domain classes it is not
 * Serializable.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.LogStats;

/**
 * 一次规则执行的日志：执行方案编码、日志单据、耗时统计，以及进度（本规则占总进度的比例、当前第几部分、取数页数）。
 */
public class ExecuteLog {

    private String caseNumber;

    private DynamicObject logDoj;

    private LogStats logStats;

    /**
     * This rule's share of overall progress as a double; the range of the value is not enforced
     * here.
     */
    private double allPercent;

    private int nowPart;

    private int queryPageCount;

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public DynamicObject getLogDoj() {
        return logDoj;
    }

    public void setLogDoj(DynamicObject logDoj) {
        this.logDoj = logDoj;
    }

    public LogStats getLogStats() {
        return logStats;
    }

    public void setLogStats(LogStats logStats) {
        this.logStats = logStats;
    }

    public double getAllPercent() {
        return allPercent;
    }

    public void setAllPercent(Double allPercent) {
        // A null share is stored as 0 instead of failing on unboxing.
        this.allPercent = allPercent == null ? 0D : allPercent;
    }

    public int getNowPart() {
        return nowPart;
    }

    public void setNowPart(int nowPart) {
        this.nowPart = nowPart;
    }

    public int getQueryPageCount() {
        return queryPageCount;
    }

    public void setQueryPageCount(int queryPageCount) {
        this.queryPageCount = queryPageCount;
    }
}
