/*
 * Adds to CheckResult a slot for the step data being validated, which is set and read only through
 * its accessors.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;

public class StepCheckResult extends CheckResult {

    private FunctionStepData stepData;

    public FunctionStepData getStepData() {
        return stepData;
    }

    public void setStepData(FunctionStepData stepData) {
        this.stepData = stepData;
    }
}
