/*
 * Stores at most one step object per step type, keyed by the FunctionStepEnum constant name. The
 * container is itself the map, so getStepData() returns this instance. The JSONField flags keep
 * fastjson from treating these accessors as properties.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;

/**
 * 步骤数据容器，以步骤类型名称为键
 */
public class StepDataContainer extends HashMap<String, FunctionStepData> {


    @JSONField(serialize = false, deserialize = false)
    public Map<String, FunctionStepData> getStepData() {
        return this;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setStepData(FunctionStepData stepData) {
        // A second step of the same type replaces the first.
        String stepKey = stepData.getStepType().name();
        Map<String, FunctionStepData> stepDatas = this.getStepData();
        stepDatas.put(stepKey, stepData);
    }

    @JSONField(serialize = false, deserialize = false)
    public void removeStepData(String stepKey) {
        Map<String, FunctionStepData> stepDatas = this.getStepData();
        stepDatas.remove(stepKey);
    }

    @JSONField(serialize = false, deserialize = false)
    public <T extends FunctionStepData> T getStepData(String stepKey) {
        Map<String, FunctionStepData> stepData = this.getStepData();
        // The cast is unchecked: a missing key returns null, and a wrong step class fails only
        // where the caller uses the result as T.
        return (T) stepData.get(stepKey);
    }

    @JSONField(serialize = false, deserialize = false)
    public <T extends FunctionStepData> T getStepData(FunctionStepEnum stepEnum) {
        return this.getStepData(stepEnum.name());
    }
}
