package kd.epm.eb.formplugin.ruleexec;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;

public class RuleExecGraphUtils {

    public static RelationGraphDataPojo getRelationGraphDataPojo(Set graphRuleIdLongSet, List graphEdgePojoList) {
        // GAP: body to write
        return null;
    }

    public static List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList(Map ruleManageRowPojoMap, RelationGraphDataPojo relationGraphDataPojo) {
        // GAP: body to write
        return null;
    }

    public static void openRelationGraph(Object view, RelationGraphModelPojo relationGraphModelPojo, boolean value) {
        // GAP: body to write
    }
}
