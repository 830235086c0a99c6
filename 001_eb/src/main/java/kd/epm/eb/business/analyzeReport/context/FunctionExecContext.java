package kd.epm.eb.business.analyzeReport.context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * Input of a function evaluation: the parse results, the loaded data and the page members.
 */
public class FunctionExecContext {

    /**
     * The log sign group of report variable execution.
     */
    private static final String LOG_GROUP = "AnalyseExec";

    private VarParseContext varParseContext;

    private Map<Long, Map<MembersKey, Object>> olapData;

    private Map<String, String> pageDimNums;

    private Set<String> logSigns;

    public VarParseContext getVarParseContext() {
        return varParseContext;
    }

    public void setVarParseContext(VarParseContext varParseContext) {
        this.varParseContext = varParseContext;
    }

    public Map<Long, Map<MembersKey, Object>> getOlapData() {
        return olapData;
    }

    public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
        this.olapData = olapData;
    }

    public Map<String, String> getPageDimNums() {
        return pageDimNums;
    }

    public void setPageDimNums(Map<String, String> pageDimNums) {
        this.pageDimNums = pageDimNums;
    }

    /**
     * The detail logs switched on for report variable execution, read once per context.
     */
    public Set<String> getLogSigns() {
        if (logSigns == null) {
            logSigns = LogSignHelper.getLogSignByGropNum(LOG_GROUP);
            if (logSigns == null) {
                logSigns = Collections.emptySet();
            }
        }
        return logSigns;
    }
}
