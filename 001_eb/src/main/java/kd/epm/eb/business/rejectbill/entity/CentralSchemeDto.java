package kd.epm.eb.business.rejectbill.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CentralSchemeDto {

    public Map<Set<String>, List<Long>> getEntitySetMap() {
        // GAP: body to write
        return null;
    }

    public Set<String> getAccountSet() {
        // GAP: body to write
        return null;
    }

    public Object getCentralEntity() {
        // GAP: body to write
        return null;
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setCentralEntity(DynamicObject entitynumber) {
        // GAP: body to write
    }

    public void setBizRangeObj(DynamicObject bizrange) {
        // GAP: body to write
    }

    public void setAccountList(DynamicObjectCollection accountList) {
        // GAP: body to write
    }

    public void setEntityList(DynamicObjectCollection entityList) {
        // GAP: body to write
    }

    public void setAccountSet(Set accountSet) {
        // GAP: body to write
    }

    public void setEntitySetMap(Map entitySetMap) {
        // GAP: body to write
    }
}
