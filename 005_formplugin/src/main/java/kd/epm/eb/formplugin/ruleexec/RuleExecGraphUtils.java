/*
 * Builds and opens the rule dependency graph of an execution plan. getRelationGraphDataPojo turns
 * rule ids and dependency edges into a Guava directed graph, passes it to RelationGraphService to
 * get the graph data, and labels nodes with rule numbers and names loaded from EbBizruleset.
 * getRelationGraphDataTrackingItemPojoList must be called with that same graph data: it writes a
 * one-row area of formula cells into each matching node in place, and returns NODE and CELL
 * tracking items. openRelationGraph then shows a finished graph model in the relation graph form.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphConstant;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则执行方案的规则依赖图：节点为规则，节点内每个公式项一个单元格。
 */
public class RuleExecGraphUtils {

    /**
     * Prevents instantiation; every member is static.
     */
    private RuleExecGraphUtils() {
    }

    /**
     * 由方案涉及的规则和依赖边生成关系图数据；节点文字为规则编码和名称
     */
    public static RelationGraphDataPojo getRelationGraphDataPojo(Set<Long> graphRuleIdLongSet, List<EdgePojo> graphEdgePojoList) {
        // Self-loops are disallowed, and Guava's putEdge throws IllegalArgumentException for a
        // self-loop in such a graph. That is why edges whose two ends are equal are skipped below.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (graphRuleIdLongSet != null) {
            for (Long ruleId : graphRuleIdLongSet) {
                // Nodes are keyed by the rule id as a string. Edge ends given as the same strings
                // join these nodes, and putEdge adds any end not yet in the graph as a new node.
                graph.addNode(ObjUtils.getString(ruleId));
            }
        }
        if (graphEdgePojoList != null) {
            for (EdgePojo edge : graphEdgePojoList) {
                // Drops null edges and edges with a blank end. A repeated edge is stored once,
                // because this kind of graph keeps no parallel edges.
                if (edge != null && StringUtils.isNotBlank(edge.getFromString()) && StringUtils.isNotBlank(edge.getToString())
                        && !edge.getFromString().equals(edge.getToString())) {
                    graph.putEdge(edge.getFromString(), edge.getToString());
                }
            }
        }
        RelationGraphDataPojo dataPojo = RelationGraphService.getRelationGraphDataPojo(graph);
        // With no rule ids, no query runs and node texts stay as the service set them.
        if (CollectionUtils.isEmpty(graphRuleIdLongSet)) {
            return dataPojo;
        }
        // One query loads the id, number and name of all rules in the set.
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fname")
                .whereIn("fid", graphRuleIdLongSet).toRowList();
        Map<String, EbBizruleset> ruleMap = new HashMap<>(16);
        if (rules != null) {
            for (EbBizruleset rule : rules) {
                // Keyed by the id as a string so that node ids can be looked up directly.
                ruleMap.put(ObjUtils.getString(rule.getIdLong()), rule);
            }
        }
        for (RelationGraphNodePojo node : dataPojo.getRelationGraphNodePojoList()) {
            EbBizruleset rule = ruleMap.get(node.getIdString());
            if (rule != null) {
                // The label is the number, a space, then the name, with a null name shown as
                // empty. For example, number R001 with no name gives "R001 ". Nodes with no loaded
                // rule keep their text.
                node.setTextString(rule.getNumberString() + " " + StringUtils.defaultString(rule.getNameString()));
            }
        }
        return dataPojo;
    }

    /**
     * 每个规则节点一项 NODE，节点内每个公式项一项 CELL（单元格 id 为“规则 id_公式项 key”）；
     * 同时把公式项作为单元格放进节点的显示区域。
     */
    public static List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList(Map<String, RuleManageRowPojo> ruleManageRowPojoMap,
                                                                                                   RelationGraphDataPojo relationGraphDataPojo) {
        List<RelationGraphDataTrackingItemPojo> items = new ArrayList<>(16);
        // Returns an empty list, leaving all nodes unchanged, when the data, its node list or the
        // row map is null.
        if (relationGraphDataPojo == null || relationGraphDataPojo.getRelationGraphNodePojoList() == null || ruleManageRowPojoMap == null) {
            return items;
        }
        for (RelationGraphNodePojo node : relationGraphDataPojo.getRelationGraphNodePojoList()) {
            // Map keys must be rule ids as strings, matching node ids. A node without a row gets
            // no items and keeps its data.
            RuleManageRowPojo row = ruleManageRowPojoMap.get(node.getIdString());
            if (row == null) {
                continue;
            }
            // The number-and-name line serves as the node's info html and as the first line of
            // every cell's info html.
            String infoHtml = StringUtils.defaultString(row.getNumberString()) + " " + StringUtils.defaultString(row.getNameString());
            RelationGraphDataTrackingItemPojo nodeItem = new RelationGraphDataTrackingItemPojo();
            nodeItem.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
            nodeItem.setCurrentNodeIdString(node.getIdString());
            nodeItem.setNameString(row.getNameString());
            nodeItem.setInfoHtmlString(infoHtml);
            items.add(nodeItem);

            List<RelationGraphNodeDataCellPojo> cells = new ArrayList<>(16);
            List<FormulaPojo> formulaPojoList = row.getFormulaPojoList() == null ? Collections.emptyList() : row.getFormulaPojoList();
            // Rebuilds the whole formula by joining every item's value in order with no separator;
            // for example, items A, +, B give "A+B". Items with a blank key still add their value
            // here, even though they get no cell.
            StringBuilder formula = new StringBuilder();
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo != null && formulaPojo.getValueString() != null) {
                    formula.append(formulaPojo.getValueString());
                }
            }
            // An index loop is used because leftBoolean depends on the item's position in the
            // list.
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getKeyString())) {
                    continue;
                }
                // The cell id joins the node id and the item key with an underscore; for example,
                // node 1001 and key k3 give "1001_k3".
                String cellId = node.getIdString() + "_" + formulaPojo.getKeyString();
                RelationGraphNodeDataCellPojo cell = new RelationGraphNodeDataCellPojo();
                cell.setIdString(cellId);
                cell.setValueString(formulaPojo.getValueString());
                cells.add(cell);

                RelationGraphDataTrackingItemPojo cellItem = new RelationGraphDataTrackingItemPojo();
                cellItem.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
                cellItem.setCurrentNodeIdString(node.getIdString());
                cellItem.setCurrentCellIdString(cellId);
                cellItem.setKeyString(formulaPojo.getKeyString());
                // True only for the item at index 0. If that item is skipped for a blank key, no
                // cell of the rule has it set.
                cellItem.setLeftBoolean(i == 0);
                cellItem.setNameString(formulaPojo.getValueString());
                // The info html is the number-and-name line, a line break, then the full formula.
                cellItem.setInfoHtmlString(infoHtml + "<br/>" + formula);
                items.add(cellItem);
            }
            // All cells of a rule go into one row inside one area, in the order of the formula
            // items.
            RelationGraphNodeDataRowPojo dataRow = new RelationGraphNodeDataRowPojo();
            dataRow.setRelationGraphNodeDataCellPojoList(cells);
            List<RelationGraphNodeDataRowPojo> dataRows = new ArrayList<>(1);
            dataRows.add(dataRow);
            RelationGraphNodeDataAreaPojo area = new RelationGraphNodeDataAreaPojo();
            area.setRelationGraphNodeDataRowPojoList(dataRows);
            // Existing node data is reused, so only its area is replaced and its other content is
            // kept.
            RelationGraphNodeDataPojo data = node.getRelationGraphNodeDataPojo() == null ? new RelationGraphNodeDataPojo() : node.getRelationGraphNodeDataPojo();
            data.setRelationGraphNodeDataAreaPojo(area);
            node.setRelationGraphNodeDataPojo(data);
        }
        return items;
    }

    /**
     * 打开规则依赖图
     *
     * @param inNewTab 是否在新页签打开（否则弹出模式窗口）
     */
    public static void openRelationGraph(Object view, RelationGraphModelPojo relationGraphModelPojo, boolean inNewTab) {
        // The view parameter is typed Object. Anything that is not an IFormView, or a null model,
        // is ignored without a message.
        if (!(view instanceof IFormView) || relationGraphModelPojo == null) {
            return;
        }
        // The model is serialized only after this call, so the form receives the model as this
        // call leaves it.
        RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RelationGraphConstant.eb_relation_graph);
        showParameter.getOpenStyle().setShowType(inNewTab ? ShowType.MainNewTabPage : ShowType.Modal);
        // The model is passed as JSON in a custom parameter keyed by the model class's full name.
        showParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(relationGraphModelPojo));
        ((IFormView) view).showForm(showParameter);
    }
}
