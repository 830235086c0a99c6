package kd.epm.eb.business.centralizedcontrol.context;

import java.util.Map;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.central.ContralCell;

public class ContextParams {

    public long getModelId() {
        // GAP: body to write
        return 0L;
    }

    public boolean isBgmd() {
        // GAP: body to write
        return false;
    }

    public boolean isNewEb() {
        // GAP: body to write
        return false;
    }

    public Map<String, BgmdControlParam> getControlDims() {
        // GAP: body to write
        return null;
    }

    public Map<Integer, String> getErrorInfoMap() {
        // GAP: body to write
        return null;
    }

    public void setModelId(long modelId) {
        // GAP: body to write
    }

    public void setBgmd(boolean bgmdModel) {
        // GAP: body to write
    }

    public void setNewEb(boolean modelByNewEB) {
        // GAP: body to write
    }

    public void setControlDims(Map controlDimsByModel) {
        // GAP: body to write
    }

    public Set<String> getNumberSet() {
        // GAP: body to write
        return null;
    }

    public List<String> getNumberList() {
        // GAP: body to write
        return null;
    }

    public Map<String, List<ContralCell>> getEntityFromCache() {
        // GAP: body to write
        return null;
    }

    public void setIssysdimension(boolean issysdimension) {
        // GAP: body to write
    }

    public boolean isIssysdimension() {
        // GAP: body to write
        return false;
    }
}
