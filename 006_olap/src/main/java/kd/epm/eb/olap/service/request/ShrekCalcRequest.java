/*
 * Carries a single rule, the members it runs over and a logging flag. Every field is final and set
 * once by the constructor, with getters only. The member map and the rule are stored as passed.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * One rule handed to the multidimensional database to calculate over the given members.
 */
public class ShrekCalcRequest implements Serializable {

    /**
     * Fixed serialization identity: changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 2412786734016962377L;

    private final Long modelId;

    private final Long datasetId;

    /**
     * 维度-成员
     */
    private final Map<String, Set<String>> memberInfo;

    /**
     * Holds one rule per request, unlike AlgoCalcRequest, which holds a list.
     */
    private final RuleDto rule;

    /**
     * Whether the calculation writes its log.
     */
    private final boolean addLog;

    /**
     * Has no setters, so a different rule or member set needs a new request.
     */
    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule,
                            boolean addLog) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rule = rule;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public boolean isAddLog() {
        return addLog;
    }
}
