/*
 * Collects virtual members to add for a model, grouped by dimension number, and
 * putVirtualMemberMap builds the nested map lazily.
 */
package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 虚拟成员新增事件
 */
public class VirtualMemberAddEvent implements Serializable {

    private Long modelId;

    private Map<String, Map<String, String>> virtualMemberMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, Map<String, String>> getVirtualMemberMap() {
        return virtualMemberMap;
    }

    public void setVirtualMemberMap(Map<String, Map<String, String>> virtualMemberMap) {
        this.virtualMemberMap = virtualMemberMap;
    }

    /**
     * Creates the outer and inner maps on first use, then maps number to number plus "._inv". For
     * dimNumber "D" and number "M1" the result holds D -> {M1 -> M1._inv}. Putting the inner map
     * back matters when it was just created, and a repeated number is overwritten with the same
     * value.
     */
    public void putVirtualMemberMap(String dimNumber, String number) {
        if (null == virtualMemberMap) {
            virtualMemberMap = new HashMap<>(16);
        }

        Map<String, String> memberMap = virtualMemberMap.get(dimNumber);
        if (null == memberMap) {
            memberMap = new HashMap<>(16);
        }

        memberMap.put(number, number + "._inv");
        virtualMemberMap.put(dimNumber, memberMap);

    }
}
