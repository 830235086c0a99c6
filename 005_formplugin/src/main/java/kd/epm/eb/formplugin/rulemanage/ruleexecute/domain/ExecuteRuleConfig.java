package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteRuleConfig {

    public boolean isCollectResult() {
        // GAP: body to write
        return false;
    }

    public int getMaxExecuteTime() {
        // GAP: body to write
        return 0;
    }

    public void setCaseToExecution(boolean caseToExecution) {
        // GAP: body to write
    }

    public void setMaxExecuteTime(Integer maxexecutetime) {
        // GAP: body to write
    }

    public void setCollectResult(boolean collectresult) {
        // GAP: body to write
    }

    public void setCustomShrekPage(int customShrekPage) {
        // GAP: body to write
    }

    public void setPageSize(int pageSize) {
        // GAP: body to write
    }

    public void setCheckCancelSize(Integer selectCheckSize) {
        // GAP: body to write
    }

    public Number getPageSize() {
        // GAP: body to write
        return null;
    }

    public boolean getCaseToExecution() {
        // GAP: body to write
        return false;
    }

    public int getCheckCancelSize() {
        // GAP: body to write
        return 0;
    }

    public int getCustomShrekPage() {
        // GAP: body to write
        return 0;
    }
}
