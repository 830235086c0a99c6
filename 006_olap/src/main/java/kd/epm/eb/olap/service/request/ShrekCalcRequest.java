package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ShrekCalcRequest {

    public ShrekCalcRequest() {
        // GAP: body to write
    }

    public ShrekCalcRequest(Object modelId, Object datasetId, Map memberInfo, Object value, boolean value2) {
        // GAP: body to write
    }

    public RuleDto getRule() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Long getDatasetId() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getMemberInfo() {
        // GAP: body to write
        return null;
    }

    public boolean isAddLog() {
        // GAP: body to write
        return false;
    }
}
