package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

public class ConditionContext {

    public void setMemberGroupMap(Object dimMemberGroup) {
        // GAP: body to write
    }

    public void setOlapData(Object olapData) {
        // GAP: body to write
    }

    public void setPageDimMembers(Object pageDimNums) {
        // GAP: body to write
    }

    public void setModelCacheHelper(Object modelCacheHelper) {
        // GAP: body to write
    }

    public void setFunctionDimMembers(Map functionDimMembers) {
        // GAP: body to write
    }

    public Object getFunctionDimMembers() {
        // GAP: body to write
        return null;
    }
}
