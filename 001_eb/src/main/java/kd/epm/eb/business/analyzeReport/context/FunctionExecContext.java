package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import kd.epm.eb.common.cache.impl.MembersKey;

public class FunctionExecContext {

    public VarParseContext getVarParseContext() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<MembersKey, Object>> getOlapData() {
        // GAP: body to write
        return null;
    }

    public Object getPageDimNums() {
        // GAP: body to write
        return null;
    }

    public Object getLogSigns() {
        // GAP: body to write
        return null;
    }

    public void setOlapData(Map olapData) {
        // GAP: body to write
    }

    public void setVarParseContext(VarParseContext parseContext) {
        // GAP: body to write
    }

    public void setPageDimNums(Map pageDimMembers) {
        // GAP: body to write
    }
}
