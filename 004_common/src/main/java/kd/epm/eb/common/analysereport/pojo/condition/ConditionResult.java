package kd.epm.eb.common.analysereport.pojo.condition;

public class ConditionResult {

    public boolean isSucceed() {
        // GAP: body to write
        return false;
    }

    public String getResult() {
        // GAP: body to write
        return null;
    }
}
