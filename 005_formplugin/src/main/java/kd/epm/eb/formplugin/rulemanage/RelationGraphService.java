package kd.epm.eb.formplugin.rulemanage;

import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

public class RelationGraphService {

    public static void openRelationGraphByRuleIdLong(Object view, Long value) {
        // GAP: body to write
    }

    public static void openRelationGraphByRuleInstanceIdLong(IFormView view, Long ruleInstanceIdLong) {
        // GAP: body to write
    }

    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView view, Long ruleInstanceIdDetailLong) {
        // GAP: body to write
    }

    public static RelationGraphDataPojo getRelationGraphDataPojo(MutableGraph graph) {
        // GAP: body to write
        return null;
    }

    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long value) {
        // GAP: body to write
        return null;
    }

    public static void clearReportProcessPojoListFromCache(Long value) {
        // GAP: body to write
    }

    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        // GAP: body to write
    }

    public static void actionMethod(Object customControl, CustomEventArgs customEventArgs, RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
        // GAP: body to write
    }

    public static void bizRuleActionMethod(IFormView view, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List list, ProcessTypeEnum processTypeEnum, Long modelIdLong, Map dimensionAndMemberNumberMap) {
        // GAP: body to write
        return null;
    }

    public static void openRelationGraphByReportShowBizRuleBo(Object view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
        // GAP: body to write
    }
}
