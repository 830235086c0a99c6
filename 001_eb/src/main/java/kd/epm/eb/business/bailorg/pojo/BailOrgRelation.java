/*
 * Carries one entity together with the bail orgs attached to it and a default bail id. It exposes
 * the orgs as an id list or as comma-joined names and numbers. The org list starts null and is
 * created on the first addBailOrg, so every derived getter treats null as empty.
 */
package kd.epm.eb.business.bailorg.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.utils.StringUtils;

public class BailOrgRelation implements Serializable {

    private Long entityId;
    private String entityNumber;
    private List<SimpleObject> bailOrgs;
    private Long defaultBailId;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the held list itself, which stays null until an org is added.
     */
    public List<SimpleObject> getBailOrgs() {
        return bailOrgs;
    }

    /**
     * Builds a new list of ids in org order, or an empty list when no orgs were added.
     */
    public List<Long> getBailOrgIds(){
        if(bailOrgs != null) {
            return bailOrgs.stream().map(SimpleObject::getId).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    public String getBailOrgNames(){
        if(bailOrgs != null) {
            // Names keep list order, so orgs named A and B give "A,B"; with no list the result is
            // an empty string.
            return StringUtils.join(bailOrgs.stream().map(SimpleObject::getName).toArray(), ",");
        }
        return "";
    }

    public String getBailOrgNumbers(){
        if(bailOrgs != null) {
            return StringUtils.join(bailOrgs.stream().map(SimpleObject::getNumber).toArray(), ",");
        }
        return "";
    }

    public void addBailOrg(SimpleObject bailOrg){
        if(bailOrgs == null){

            bailOrgs = new ArrayList<>(10);
        }
        bailOrgs.add(bailOrg);
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    public void setDefaultBailId(Long defaultBailId) {
        this.defaultBailId = defaultBailId;
    }

    public int getBailOrgSize() {
        return bailOrgs == null ? 0 : bailOrgs.size();
    }
}
