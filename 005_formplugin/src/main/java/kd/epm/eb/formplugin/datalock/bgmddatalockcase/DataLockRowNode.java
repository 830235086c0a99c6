package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;
import java.util.Set;

public class DataLockRowNode {

    public String getEntityNumber() {
        // GAP: body to write
        return null;
    }

    public Set<String> getLockPeriods() {
        // GAP: body to write
        return null;
    }

    public List<DataLockRowNode> getChildren() {
        // GAP: body to write
        return null;
    }

    public int getRowIndex() {
        // GAP: body to write
        return 0;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setEntityName(String name) {
        // GAP: body to write
    }

    public void setEntityNumber(String number) {
        // GAP: body to write
    }

    public void setParent(DataLockRowNode parentDataLockRowNode) {
        // GAP: body to write
    }

    public void setParentId(Object id) {
        // GAP: body to write
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public void addChild(DataLockRowNode dataLockRowNode) {
        // GAP: body to write
    }
}
