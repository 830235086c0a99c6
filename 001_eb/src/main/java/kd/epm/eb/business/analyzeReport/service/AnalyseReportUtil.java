package kd.epm.eb.business.analyzeReport.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import java.util.List;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;

public class AnalyseReportUtil {
    public static Object dataTypes;

    public static AnalyseReportUtil getInstance() {
        // GAP: body to write
        return null;
    }

    public Collection<? extends String> parserRefDimNums(String value) {
        // GAP: body to write
        return null;
    }

    public Map<String, String> parseVarInfo(AnalyseRptEntity templateData) {
        // GAP: body to write
        return null;
    }

    public Map<Long, Set<Long>> getDimGroupVarInfos(Set refDimGroupIds) {
        // GAP: body to write
        return null;
    }

    public FormulaCheckResult parseToFormulaNode(String formulaString, long modelId, long bizModelId, boolean value) {
        // GAP: body to write
        return null;
    }

    public String calcPeriod(String srcPeriod, IModelCacheHelper modelCacheHelper, boolean value) {
        // GAP: body to write
        return null;
    }

    public void buildVarEntryRows(Map memberVarInfo, DynamicObjectCollection varEntryRows, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
    }

    public void selRefDimNums(RefDimColInfo refDimColInfo, Set functionIds, String metadata, Map numNameSel) {
        // GAP: body to write
    }

    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo quoteInfo, Long modelId, Long bizModelId) {
        // GAP: body to write
        return null;
    }

    public void addVarValInfo4Params(Object value, Map map) {
        // GAP: body to write
    }

    public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map map) {
        // GAP: body to write
        return null;
    }

    public Map<String, List<MemberVarValObj>> getAndDelVarValInfoFromCache(Map customParams) {
        // GAP: body to write
        return null;
    }

    public void openBaseForm(Long id, boolean readOnly, AnalyseRptEntity templateData, Object view, CloseCallBack closeCallBack) {
        // GAP: body to write
    }
}
