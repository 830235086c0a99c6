package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;

public class DimGroupExecContext {

    public Object getOlapData() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getPageDimMembers() {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getFunctionDimMembs() {
        // GAP: body to write
        return null;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        // GAP: body to write
        return null;
    }

    public void setOlapData(Object olapData) {
        // GAP: body to write
    }

    public void setPageDimMembers(Object pageDimNums) {
        // GAP: body to write
    }

    public void setModelId(Object id) {
        // GAP: body to write
    }

    public void setMemberGroupMap(Map dimMemberGroup) {
        // GAP: body to write
    }

    public void setFunctionDimMembs(Map functionDimMembNums) {
        // GAP: body to write
    }
}
