/*
 * Accumulates referenced IDs: member IDs and view IDs grouped by dimension ID, plus flat sets of
 * dimension-group and condition IDs, alongside a model ID. It is the object an IVarQuote
 * implementation fills. Every collection starts empty and the getters return the live containers,
 * so later additions are visible to anyone already holding them. Duplicate IDs collapse because
 * all containers are sets.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VarQuoteInfo {
    private Map<Long,Set<Long>> refMemberIds = new HashMap<>(16);
    private Set<Long> refDimGroupIds = new HashSet<>(16);
    private Set<Long> refConditionIds = new HashSet<>(16);

    private Map<Long,Set<Long>> refViewIs = new HashMap<>(16);

    private Long modelId;

    public Map<Long, Set<Long>> getRefMemberIds() {
        return refMemberIds;
    }

    public Set<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }
    public Set<Long> getRefConditionIds() {
        return refConditionIds;
    }
    public  void addDimGroupId(Long dimGroupId){
        this.refDimGroupIds.add(dimGroupId);
    }

    public  void addConditionId(Long conditionId){
        this.refConditionIds.add(conditionId);
    }

    public void addMemberId(Long dimId, Long memberId) {
        // Creates the per-dimension set on first use; for example, addMemberId(5L, 7L) then
        // addMemberId(5L, 8L) leaves dimension 5 mapped to one set holding 7 and 8.
        refMemberIds.computeIfAbsent(dimId, k -> new HashSet<>(16)).add(memberId);
    }

    public void addViewId(Long dimId, Long viewId){
        refViewIs.computeIfAbsent(dimId, k -> new HashSet<>(16)).add(viewId);
    }
    public  Map<Long,Set<Long>> getRefViewIs(){
        return this.refViewIs;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
