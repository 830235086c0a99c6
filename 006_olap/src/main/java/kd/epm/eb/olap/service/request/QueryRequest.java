/*
 * Serializable request for an OLAP data query. It holds the target model and dataset, a
 * dimension-to-member-id view map and a dimension-to-member-number set map. It also holds the
 * dimensions to select, deprecated rule conditions and query Options. The constructors fill
 * growing subsets of these fields and leave the rest null; the static of method builds one from an
 * AlgoCalcRequest.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class QueryRequest implements Serializable {

    private String number;

    private Long modelId;

    private Long datasetId;

    /**
     * 维度-成员id
     */
    private Map<String, Long> viewMap;

    /**
     * 维度-成员
     */
    private Map<String, Set<String>> memberInfo;

    private List<String> selectDims;

    /**
     * Set to null explicitly, which is also the field's default; only the deprecated accessors
     * read or write it.
     */
    private List<RuleDto> rules = null;

    /**
     * No default Options is created, so getOptions returns null until setOptions runs; code
     * reading its flags must check for that.
     */
    private Options options;

    public QueryRequest() {
    }

    /**
     * Fills only the ids and memberInfo; number, viewMap, selectDims, rules and options stay null.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo,List<String> selectDims) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.selectDims = selectDims;
    }

    /**
     * The only constructor that also fills viewMap.
     */
    public QueryRequest(Long modelId, Long datasetId,Map<String,Long> viewMap, Map<String, Set<String>> memberInfo,List<String> selectDims) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.selectDims = selectDims;
    }

    /**
     * Builds a request from the ids and memberInfo of the AlgoCalcRequest, then assigns its
     * viewMap, options and rules; selectDims and number are not set.
     */
    public static QueryRequest of(AlgoCalcRequest request) {
        final QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(),
                request.getMemberInfo());
        queryRequest.setViewMap(request.getViewMap());
        queryRequest.setOptions(request.getOptions());
        queryRequest.setRules(request.getRules());
        return queryRequest;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * @Deprecated 权限的条件
     * @param rules
     */
    @Deprecated
    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    /**
     * @Deprecated 权限的条件
     */
    @Deprecated
    public List<RuleDto> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        // Only the ids, selectDims and memberInfo are printed; number, viewMap, options and rules
        // are left out.
        return "modelId=" + modelId + ", datasetId=" + datasetId + ", selectDims=" + selectDims + ", memberInfo=" + memberInfo + '}';
    }
}
