/*
 * Groups a model id and a business model id with three collections of rule ids, stored and
 * returned through accessors that keep the caller's collection objects.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Set;

/**
 * 规则相关缓存信息
 *
 */
public class RuleCachePojo {

    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * A Set holds each id once, while ruldIdLongList below is a List that keeps order and allows
     * duplicates.
     */
    private Set<Long> savedInDbRuleIdLongSet;
    private List<Long> ruldIdLongList;
    /**
     * Like the other id set, this is null until set, and the class does not keep it apart from
     * savedInDbRuleIdLongSet or ruldIdLongList.
     */
    private Set<Long> mutexRuleIdLongSet;


    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Set<Long> getSavedInDbRuleIdLongSet() {
        return savedInDbRuleIdLongSet;
    }

    public void setSavedInDbRuleIdLongSet(Set<Long> savedInDbRuleIdLongSet) {
        this.savedInDbRuleIdLongSet = savedInDbRuleIdLongSet;
    }

    public List<Long> getRuldIdLongList() {
        return ruldIdLongList;
    }

    public void setRuldIdLongList(List<Long> ruldIdLongList) {
        this.ruldIdLongList = ruldIdLongList;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return mutexRuleIdLongSet;
    }

    public void setMutexRuleIdLongSet(Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = mutexRuleIdLongSet;
    }
}
