/*
 * Serializable set of query flags held as Boolean wrappers, each with a default. useAlgoAgg,
 * useAnalysis and isAnalysisView start false; isNeedFilterRule and isAgg start true; the
 * constructor sets onlyCalc and skipTrust to false. The Boolean setters accept null, so their
 * getters can return null after such a call.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;

public class Options implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = -7158281699536715516L;

    private Boolean useAlgoAgg = false;
    private Boolean useAnalysis = false;
    private Boolean skipTrust;

    /**
     * 是否需要查询分析剪枝的成员
     */
    private Boolean isAnalysisView = false;

    /**
     * 是否需要过滤成员
     */
    private Boolean isNeedFilterRule = true;

    /**
     * 是否需要汇总数据
     */
    private Boolean isAgg = true;

    /**
     * Only the primitive setOnlyCalc writes this field after construction, so it cannot become
     * null and the unboxing in getOnlyCalc cannot throw.
     */
    private Boolean onlyCalc;

    public Options() {
        this.onlyCalc = false;
        this.skipTrust = false;
    }

    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public Boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(Boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    public Boolean getAgg() {
        return isAgg;
    }

    public void setAgg(Boolean agg) {
        isAgg = agg;
    }

    @Override
    public String toString() {
        // skipTrust is not printed here.
        return "Options{" +
                "useAlgoAgg=" + useAlgoAgg +
                ", useAnalysis=" + useAnalysis +
                ", isAnalysisView=" + isAnalysisView +
                ", isNeedFilterRule=" + isNeedFilterRule +
                ", isAgg=" + isAgg +
                ", onlyCalc=" + onlyCalc +
                '}';
    }

    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public boolean getOnlyCalc() {
        return onlyCalc;
    }
}
