/*
 * Wraps an organization record and reads its id, number, name, long number and parent. When the
 * entity is bos_org_structure or bos_adminorg_structure, the org id, number and name come from the
 * referenced "org" object. For any other entity they come from the record's own fields.
 */
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织架构单元
 *
 */
public class BizOrgUnit extends BaseObject {

    private static final long serialVersionUID = 695647993774285489L;

    public BizOrgUnit(String entityNumber, DynamicObject object) {
        super(entityNumber, object);
    }

    @Override
    public Long getId() {
        return getObject().getLong("id");
    }

    /**
     * For structure entities the org id is the referenced org's id. For other entities the record
     * itself is the org, so getId() is returned.
     */
    public Long getOrgId() {
        if ("bos_org_structure".equals(getEntityNumber())
            || "bos_adminorg_structure".equals(getEntityNumber())) {
            return getObject().getLong("org.id");
        } else {
            return getId();
        }
    }

    public String getNumber() {
        String objType = null;
        // Also checks the runtime entity type name, so a structure record is detected even when
        // entityNumber names another entity. getName and getOrgId check only entityNumber.
        if (getObject() != null && getObject().getDataEntityType() != null) {
            objType = getObject().getDataEntityType().getName();
        }
        if ("bos_org_structure".equals(getEntityNumber())
            || "bos_adminorg_structure".equals(getEntityNumber())
            || "bos_org_structure".equals(objType)
            || "bos_adminorg_structure".equals(objType)) {
            return getObject().getString("org.number");
        } else {
            return getObject().getString("number");
        }
    }

    public String getName() {
        if ("bos_org_structure".equals(getEntityNumber())
            || "bos_adminorg_structure".equals(getEntityNumber())) {
            return getObject().getString("org.name");
        } else {
            return getObject().getString("name");
        }
    }

    public String getLongNumber() {
        return getObject().getString("longnumber");
    }

    /**
     * Reads the "parent" field as a long id.
     */
    public Long getParentId() {
        return getObject().getLong("parent");
    }

}
