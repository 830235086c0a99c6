package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class DataIntegration {

    public static DataIntegration of(DynamicObject diDy) {
        // GAP: body to write
        return null;
    }

    public Long getModelid() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Long getDatasetid() {
        // GAP: body to write
        return null;
    }

    public String getTableName() {
        // GAP: body to write
        return null;
    }

    public Object getTargetobjId() {
        // GAP: body to write
        return null;
    }

    public Object getSrcmetrictype() {
        // GAP: body to write
        return null;
    }

    public String getSrcsinglemetric() {
        // GAP: body to write
        return null;
    }

    public boolean getStatus() {
        // GAP: body to write
        return false;
    }

    public Object getSourceobjId() {
        // GAP: body to write
        return null;
    }

    public Object getTargetsysId() {
        // GAP: body to write
        return null;
    }
}
