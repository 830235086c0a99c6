package kd.epm.eb.common.analysereport.pojo.condition;

/**
 * The outcome of evaluating a condition: whether it succeeded, and the text it yields.
 */
public class ConditionResult {

    private boolean succeed = false;

    private String result;

    public ConditionResult() {
    }

    public ConditionResult(boolean succeed, String result) {
        this.succeed = succeed;
        this.result = result;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
