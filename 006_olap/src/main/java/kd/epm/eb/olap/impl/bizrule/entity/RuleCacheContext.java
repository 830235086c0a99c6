/*
 * Carries a rule list together with a version id and a map of expanded off successors, with no
 * logic of its own.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description 公式缓存对象
 */
public class RuleCacheContext {
    private String versionId;
    /**
     * Starts as an empty list, while versionId and offSuccessorMap stay null until they are set.
     */
    private List<RuleDto> ruleDtoList = new ArrayList<>(1);
    private Map<String, Set<String>> offSuccessorMap;

    public RuleCacheContext() {
    }

    public String getVersionId() {
        return this.versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public List<RuleDto> getRuleDtoList() {
        return this.ruleDtoList;
    }

    public void setRuleDtoList(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

    public void setOffSuccessorMap(Map<String, Set<String>> offSuccessorMap){
        this.offSuccessorMap = offSuccessorMap;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }
}
