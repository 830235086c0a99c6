package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;

public class DataLockCase {

    public Iterable getId() {
        // GAP: body to write
        return null;
    }

    public List<Long> getPeriods() {
        // GAP: body to write
        return null;
    }

    public List<Long> getVersions() {
        // GAP: body to write
        return null;
    }

    public List<Long> getDatatypes() {
        // GAP: body to write
        return null;
    }

    public List<Long> getAudittrails() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Object getBizModelId() {
        // GAP: body to write
        return null;
    }

    public Object getEntityViewId() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }
}
