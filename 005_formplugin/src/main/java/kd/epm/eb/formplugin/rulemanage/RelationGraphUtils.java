package kd.epm.eb.formplugin.rulemanage;

import com.google.common.graph.MutableGraph;
import kd.bos.form.IFormView;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;

public class RelationGraphUtils {

    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo) {
        // GAP: body to write
    }

    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(MutableGraph subGraph) {
        // GAP: body to write
        return null;
    }

    public static Object getItemRelationGraphNodePojoTreeList(RelationGraphNodePojoTree relationGraphNodePojoTree) {
        // GAP: body to write
        return null;
    }

    public static RelationGraphDataPojo getRelationGraphDataPojoByGraphLogString(String graphString) {
        // GAP: body to write
        return null;
    }

    public static void openRelationGraph(IFormView view, Object relationGraphDataPojo) {
        // GAP: body to write
    }

    public static Object testRelationGraphModelPojo(RelationGraphPlugin relationGraphPlugin) {
        // GAP: body to write
        return null;
    }
}
