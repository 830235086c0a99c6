package kd.epm.eb.business.centralizedcontrol.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A dimension, or a member of one, listed in the import template: id, number, name, and for a
 * dimension its member model and its permitted leaf members by number.
 */
public class DimInfoEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String memberModel;
    private Map<String, DimInfoEntity> members;

    public DimInfoEntity() {
    }

    public DimInfoEntity(String id, String number, String name, String memberModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public Map<String, DimInfoEntity> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimInfoEntity> members) {
        this.members = members;
    }
}
