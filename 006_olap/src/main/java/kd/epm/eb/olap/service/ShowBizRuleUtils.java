package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ShowBizRuleUtils {

    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        // GAP: body to write
        return null;
    }

    public static boolean leafBoolean(Map cellDimNumberToMemberNumberPair, IModelCacheHelper modelCacheHelper, Long busModelByDataSet) {
        // GAP: body to write
        return false;
    }

    public static boolean containVirtualMemberBoolean(Map cellDimNumberToMemberNumberPair, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return false;
    }

    public static boolean hasRelationBoolean(Map cellDimNumberToMemberNumberPair, Map leftMembers, boolean cellIsLeaf, kd.bos.algo.olap.LeafFeature leafFeature) {
        // GAP: body to write
        return false;
    }

    public static ReportShowBizRuleBo createReportShowBizRuleBo(long modelIdLong, Long templateId, Map cellDimNumberToMemberNumberPair, RuleDto ruleDto, AnalysisContext analyContext) {
        // GAP: body to write
        return null;
    }
}
