/*
 * Carries one central approval scheme as a mutable holder: the scheme's number and name, the
 * approving organisation and business range as platform data objects, the raw account and
 * organisation entry rows, and sets derived from them. All fields start null and are filled only
 * through setters, so callers must check each before use. The getters return the held collections
 * themselves, so changes made through them are seen by every holder of this object.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 集中审批方案：审批组织、业务范围、科目范围及各组织范围的审批人
 */
public class CentralSchemeDto {

    private String number;
    private String name;
    private DynamicObject centralEntity;
    private DynamicObject bizRangeObj;
    private DynamicObjectCollection accountList;
    private DynamicObjectCollection entityList;
    /**
     * Account member codes of the scheme, kept alongside accountList; nothing in this class keeps
     * the two in step.
     */
    private Set<String> accountSet;
    /**
     * Maps a set of organisation member codes to a list of user ids; because each key is a mutable
     * Set, a key must not be changed after it is put in the map, or hash lookups will no longer
     * find it.
     */
    private Map<Set<String>, List<Long>> entitySetMap;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(DynamicObject centralEntity) {
        this.centralEntity = centralEntity;
    }

    public DynamicObject getBizRangeObj() {
        return bizRangeObj;
    }

    public void setBizRangeObj(DynamicObject bizRangeObj) {
        this.bizRangeObj = bizRangeObj;
    }

    public DynamicObjectCollection getAccountList() {
        return accountList;
    }

    public void setAccountList(DynamicObjectCollection accountList) {
        this.accountList = accountList;
    }

    public DynamicObjectCollection getEntityList() {
        return entityList;
    }

    public void setEntityList(DynamicObjectCollection entityList) {
        this.entityList = entityList;
    }

    public Set<String> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<String> accountSet) {
        this.accountSet = accountSet;
    }

    public Map<Set<String>, List<Long>> getEntitySetMap() {
        return entitySetMap;
    }

    public void setEntitySetMap(Map<Set<String>, List<Long>> entitySetMap) {
        this.entitySetMap = entitySetMap;
    }
}
