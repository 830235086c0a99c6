/*
 * Serializable carrier for a calculation over one dataset: the model, the members per dimension,
 * the view per dimension, the rules and the options. It is built through a constructor or copied
 * from a QueryRequest with of(). Options start as a new default instance, and the five-argument
 * constructor keeps that default when given null. setOptions stores whatever it is given, null
 * included. The view map is set only through setViewMap, which of() calls; the constructors leave
 * it null.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Calculation request against one dataset of a model: the members to calculate per dimension and
 * the rules to run on them.
 */
public class AlgoCalcRequest implements Serializable {

    /**
     * Fixed serialization identity: changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -4307700937356390617L;

    private Long modelId;

    private Long datasetId;

    /**
     * 维度-成员
     */
    private Map<String, Set<String>> memberInfo;

    /**
     * 维度-视图id
     */
    private Map<String, Long> viewMap;

    private List<RuleDto> rules;

    /**
     * Default options unless others are given.
     */
    private Options options = new Options();

    /**
     * Leaves every field null except the default options.
     */
    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules,
                           Options options) {
        this(modelId, datasetId, memberInfo, rules);
        // Null keeps the default options rather than clearing them.
        if (options != null) {
            this.options = options;
        }
    }

    /**
     * Copies the model, dataset, member info, view map, options and rules of a query request.
     */
    public static AlgoCalcRequest of(QueryRequest request) {
        AlgoCalcRequest calcRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(),
                request.getMemberInfo(), request.getRules(), request.getOptions());
        // The constructors do not take a view map, so it is set here.
        calcRequest.setViewMap(request.getViewMap());
        return calcRequest;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Prints only the number of rules, and leaves out the view map and options.
        return "AlgoCalcRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo
                + ", rules=" + (rules == null ? 0 : rules.size()) + '}';
    }
}
