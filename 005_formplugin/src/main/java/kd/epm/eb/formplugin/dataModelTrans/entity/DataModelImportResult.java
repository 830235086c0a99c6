package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Map;
import java.util.Set;
import java.util.List;

public class DataModelImportResult {

    public void setAddMap(Map addMap) {
        // GAP: body to write
    }

    public void setUpdateMap(Map updateMap) {
        // GAP: body to write
    }

    public void setSqlValues(Map sqlValues) {
        // GAP: body to write
    }

    public void setTipInfos(Object tipInfos) {
        // GAP: body to write
    }

    public void setTipInfosMust(Set tipInfosMust) {
        // GAP: body to write
    }

    public Set<Object> getTipInfos() {
        // GAP: body to write
        return null;
    }

    public Object getTipInfosMust() {
        // GAP: body to write
        return null;
    }

    public void setCreateSuc(boolean createSuc) {
        // GAP: body to write
    }

    public void setHasErrorData(boolean hasErrorData) {
        // GAP: body to write
    }

    public Object getSqlValues() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        // GAP: body to write
        return null;
    }
}
