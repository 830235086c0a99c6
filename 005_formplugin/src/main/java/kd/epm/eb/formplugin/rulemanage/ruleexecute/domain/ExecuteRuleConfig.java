/*
 * Holds the settings one rule execution reads: result collection, a time limit in seconds,
 * per-case execution, Shrek paging, the fetch page size and how many pages pass between cancel
 * checks. Every field starts at the Java default except pageSize (10000) and checkCancelSize (10).
 * The two setters that take Integer turn null into a fallback value.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;

/**
 * 规则执行的配置：是否收集结果、最长执行时间（秒）、执行方案时是否逐个方案执行、
 * Shrek 分页、取数分页大小和每多少页检查一次取消。
 */
public class ExecuteRuleConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean collectResult;

    private int maxExecuteTime;

    private boolean caseToExecution;

    private int customShrekPage;

    private int pageSize = 10000;

    private int checkCancelSize = 10;

    public boolean isCollectResult() {
        return collectResult;
    }

    public void setCollectResult(boolean collectResult) {
        this.collectResult = collectResult;
    }

    public int getMaxExecuteTime() {
        return maxExecuteTime;
    }

    public void setMaxExecuteTime(Integer maxExecuteTime) {
        // Null becomes 0 because the primitive field cannot hold it, and unboxing null directly
        // would throw a NullPointerException.
        this.maxExecuteTime = maxExecuteTime == null ? 0 : maxExecuteTime;
    }

    public boolean getCaseToExecution() {
        return caseToExecution;
    }

    public void setCaseToExecution(boolean caseToExecution) {
        this.caseToExecution = caseToExecution;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCheckCancelSize() {
        return checkCancelSize;
    }

    public void setCheckCancelSize(Integer checkCancelSize) {
        // Zero would make every page a cancel check by modulo; it falls back to the default.
        this.checkCancelSize = checkCancelSize == null || checkCancelSize <= 0 ? 10 : checkCancelSize;
    }
}
