/*
 * Represents one OLAP cell as a map from dimension number to member number, plus a value, an old
 * value and a write time. getKey and getKey2 build a '!'-joined string of member numbers in a
 * given dimension order. getMemberKey builds an array of member numbers. Each result is computed
 * once and cached. setMemberMap clears neither cache, so keys must be taken only after the member
 * map is final.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Cell from BOS
 *
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = -7015733594649375323L;

    /** map<dim.number, member.number> **/
    private Map<String, String> memberMap;

    private Object value;

    /** 旧值**/
    private Object oldValue;

    /** 写入时间 **/
    private long updateTime;

    public BGCell(){

    }

    public BGCell(Map<String, String> memberMap){
        this.memberMap = memberMap;
    }

    public BGCell(Map<String, String> memberMap, Object value){
        this.memberMap = memberMap;
        this.value = value;
    }


    /**
     * Shared by getKey and getKey2: whichever runs first fixes the string, and the other returns
     * it even when given a different dimension list.
     */
    private String key = null;

    /**
     * Slot 0 is left null, the position that BGCells.toArray uses for the value.
     */
    private Object[] memberKey;

    /**
     * 获取Key
     * @param dimesnsions
     * @return
     */
    public String getKey(List<String> dimesnsions){
        // A dimension missing from memberMap contributes "null"; with [Entity, Account] and map
        // {Entity=E1, Account=A1} the key is E1!A1. With a null list, the map's iteration order
        // decides the order. A null or empty map yields an empty key.
        if (key == null) {
            StringBuilder sb = new StringBuilder();

            if (memberMap != null) {
                if (dimesnsions != null) {
                    for (String dimNumber : dimesnsions) {
                        sb.append(memberMap.get(dimNumber)).append('!');
                    }
                }
                else {
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        sb.append(entry.getValue()).append('!');
                    }
                }
            }

            // Drops only the trailing separator, and only when something was appended.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            key = sb.toString();
        }
        return key;
    }



    public Object[] getMemberKey(List<Dimension> dimensionList){
        // Needs a non-null memberMap on the first call. With dimensions [Entity, Account], the
        // result is {null, E1, A1}.
        if (memberKey == null) {
            this.memberKey = new Object[dimensionList.size()+1];

            for (int i=0;i<dimensionList.size();i++){
                Dimension dimension = dimensionList.get(i);
                memberKey[i+1] = memberMap.get(dimension.getNumber());
            }
        }

        return memberKey;
    }

    /**
     * 获取Key
     * @param dimesnsions
     * @return
     */
    public String getKey2(List<Dimension> dimesnsions){
        // Reads each Dimension's number in place of a plain string; a number absent from memberMap
        // adds "null".
        if (key == null) {
            StringBuilder sb = new StringBuilder();

            if (memberMap != null) {
                if (dimesnsions != null) {
                    for (Dimension dimNumber : dimesnsions) {
                        sb.append(memberMap.get(dimNumber.getNumber())).append('!');
                    }
                }
                else {
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        sb.append(entry.getValue()).append('!');
                    }
                }
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            key = sb.toString();
        }
        return key;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOldValue() { return oldValue; }

    public void setOldValue(Object oldValue) { this.oldValue = oldValue; }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String[] getMeta(String... dimensions) {
        int index = 0;
        // Returns members in the order of the given dimension numbers, with null for absent ones;
        // memberMap must be non-null.
        String[] metas = new String[dimensions.length];
        for (String _dimension : dimensions) {
            metas[index++] = memberMap.get(_dimension);
        }
        return metas;
    }

    @Override
    public String toString() {
        return "BGCell{" +
                "value=" + value +
                ", memberMap=" + memberMap +
                '}';
    }
}
