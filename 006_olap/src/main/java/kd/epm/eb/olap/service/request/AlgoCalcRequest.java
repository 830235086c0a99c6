package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class AlgoCalcRequest extends ArrayList<QueryRequest> {

    public AlgoCalcRequest() {
        // GAP: body to write
    }

    public AlgoCalcRequest(Long id, Long dsId, Map exeScope, List list) {
        // GAP: body to write
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map memberInfo, ArrayList arrayList) {
        // GAP: body to write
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

    public void setMemberInfo(Map memberInfo) {
        // GAP: body to write
    }

    public List<RuleDto> getRules() {
        // GAP: body to write
        return null;
    }

    public Map<String, Long> getViewMap() {
        // GAP: body to write
        return null;
    }

    public void setViewMap(Map viewMap) {
        // GAP: body to write
    }

    public Options getOptions() {
        // GAP: body to write
        return null;
    }

    public void setRules(List ruleDtos) {
        // GAP: body to write
    }

    public AlgoCalcRequest(long modelId, Long dataSetId, Map sub, List executeRuleDtos, Options options) {
        // GAP: body to write
    }

    public void setModelId(long modelId) {
        // GAP: body to write
    }

    public void setDatasetId(long datasetId) {
        // GAP: body to write
    }

    public void setOptions(Options options) {
        // GAP: body to write
    }

    public static AlgoCalcRequest of(QueryRequest request) {
        // GAP: body to write
        return null;
    }
}
