/*
 * Static helpers for the relation graph page. They build graph data from a business model's rule
 * dependency graph, from an execution's stored graph, or from a report cell's data tracking, and
 * open the page with it. Each opened model carries a parameter map holding tracking JSON (model
 * id, tracking items) and optional report or task JSON, which later event handlers read back from
 * the page cache. The handlers parse the front-end JSON, rebuild string-id directed graphs to
 * expand, trim or hide nodes, and look up rules, cells and dimension combinations. They push
 * results back through the custom control, and they keep matched report processes in a distributed
 * cache per model.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.bos.cache.CacheFactory;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphConstant;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关系图（规则依赖图、数据追踪图）的打开和前端交互。
 * <p>
 * 前端事件参数为 json，字段名为对应 pojo 类名首字母小写：relationGraphModelPojo（当前图）、
 * relationGraphActionPojo（操作的节点/单元格）、relationGraphNodeDataCellPojo（点击的单元格）、
 * reportProcessPojo（选择的报表）。打开关系图时的自定义参数（数据追踪信息、报表或任务等）放在
 * 关系图模型的 customParamMap 中，关系图界面把它存到页面缓存 CUSTOM_PARAM_MAP。
 */
public class RelationGraphService {

    /** 关系图界面存放自定义参数的页面缓存 key */
    public static final String CUSTOM_PARAM_MAP = "CUSTOM_PARAM_MAP";

    /** 前端：整体刷新关系图 */
    public static final String UPDATE_MODEL_POJO = "updateModelPojo";
    /** 前端：局部刷新（焦点、提示） */
    public static final String PARTIAL_UPDATES = "partial_updates";

    /**
     * This prefix is followed by the model id, giving one cache entry per model.
     */
    private static final String REPORT_PROCESS_CACHE_KEY = "epm-eb-relationgraph-reportprocess-#";

    private RelationGraphService() {
    }

    // ---------------------------------------------------------------- 打开

    /**
     * 打开规则所在业务模型的依赖图，只显示与该规则相连的规则，并选中该规则
     */
    public static void openRelationGraphByRuleIdLong(Object view, Long ruleIdLong) {
        if (!(view instanceof IFormView) || !ObjUtils.notNullOrZero(ruleIdLong)) {
            return;
        }
        // Only the id, model and business model columns are read; the business model id selects
        // which dependency graph to load.
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid")
                .whereEqual("fid", ruleIdLong).toRowList();
        // An id with no rule row shows a tip instead of opening an empty graph.
        if (CollectionUtils.isEmpty(rules)) {
            ((IFormView) view).showTipNotification(ResManager.loadKDString("规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        EbBizruleset rule = rules.get(0);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(rule.getBizctrlrangeidLong());
        GraphNode focus = null;
        // This is a linear scan using Long.equals, so a node matches only when its node id is a
        // Long with the same value as the rule id.
        for (GraphNode node : graph.nodes()) {
            if (ruleIdLong.equals(node.getNodeId())) {
                focus = node;
                break;
            }
        }
        // When the rule is not in the graph, the whole graph is shown. Otherwise only the subgraph
        // induced by the nodes getConnectedNodes returns for it is shown, with the edges among
        // them.
        MutableGraph<GraphNode> subGraph = focus == null ? graph
                : Graphs.inducedSubgraph(graph, RelationGraphUtils.getConnectedNodes(graph, focus));
        RelationGraphModelPojo modelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(getRelationGraphDataPojo(subGraph));
        // The full graph is kept next to the shown one, so later expand actions in actionMethod
        // can add nodes back from it.
        modelPojo.setFullRelationGraphDataPojo(getRelationGraphDataPojo(graph));
        // The focus is the rule id as a string, which matches the ids nodeId produces for a
        // GraphNode.
        modelPojo.setFocusNodeIdString(ObjUtils.getString(ruleIdLong));
        // No tracking items or report context are passed here; the map carries only the model id.
        modelPojo.setCustomParamMap(getTrackingParamMap(rule.getModelLong(), null, null));
        RelationGraphUtils.openRelationGraph((IFormView) view, modelPojo);
    }

    /**
     * 打开一次规则执行（eb_rule_instance）的执行图
     */
    public static void openRelationGraphByRuleInstanceIdLong(IFormView view, Long ruleInstanceIdLong) {
        openRuleInstanceGraph(view, ruleInstanceIdLong, null);
    }

    /**
     * 打开一条规则执行明细所属执行的执行图，并选中明细的规则
     */
    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView view, Long ruleInstanceIdDetailLong) {
        if (view == null || !ObjUtils.notNullOrZero(ruleInstanceIdDetailLong)) {
            return;
        }
        DynamicObject detail = QueryServiceHelper.queryOne("eb_rule_instance_detail", "logid, rule.number",
                new QFilter[]{new QFilter("id", "=", ruleInstanceIdDetailLong)});
        if (detail == null) {
            return;
        }
        // The rule number, not the rule id, becomes the focus node id.
        openRuleInstanceGraph(view, detail.getLong("logid"), detail.getString("rule.number"));
    }

    /**
     * Shared by both execution-graph entry points; the entry by instance id passes a null focus
     * number.
     */
    private static void openRuleInstanceGraph(IFormView view, Long ruleInstanceIdLong, String focusRuleNumber) {
        if (view == null || !ObjUtils.notNullOrZero(ruleInstanceIdLong)) {
            return;
        }
        DynamicObject instance = QueryServiceHelper.queryOne("eb_rule_instance", "model, exegraph",
                new QFilter[]{new QFilter("id", "=", ruleInstanceIdLong)});
        // A missing instance and a blank stored graph show the same notification.
        if (instance == null || StringUtils.isBlank(instance.getString("exegraph"))) {
            view.showTipNotification(ResManager.loadKDString("该执行记录没有执行图。", "RelationGraphService_1", "epm-eb-formplugin"));
            return;
        }
        RelationGraphDataPojo dataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(instance.getString("exegraph"));
        RelationGraphModelPojo modelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(dataPojo);
        // The stored graph serves as both the shown and the full graph, so expand actions cannot
        // add nodes beyond it.
        modelPojo.setFullRelationGraphDataPojo(dataPojo);
        modelPojo.setFocusNodeIdString(focusRuleNumber);
        modelPojo.setCustomParamMap(getTrackingParamMap(instance.getLong("model"), null, null));
        RelationGraphUtils.openRelationGraph(view, modelPojo);
    }

    /**
     * 打开报表单元格的数据追踪图：从追踪链的第一条规则开始，规则的左侧成员和右侧成员各为节点中的一个单元格
     */
    public static void openRelationGraphByReportShowBizRuleBo(Object view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
        if (!(view instanceof IFormView) || reportShowBizRuleBo == null) {
            return;
        }
        IFormView formView = (IFormView) view;
        RelationGraphDataPojo dataPojo = new RelationGraphDataPojo();
        List<RelationGraphNodePojo> nodes = new ArrayList<>(4);
        dataPojo.setRelationGraphNodePojoList(nodes);
        dataPojo.setRelationGraphLinkPojoList(new ArrayList<>(4));
        List<RelationGraphDataTrackingItemPojo> items = new ArrayList<>(16);

        // The node id is the rule id when present and the rule number otherwise; every cell id is
        // derived from it.
        String nodeId = reportShowBizRuleBo.getId() == null ? reportShowBizRuleBo.getNumber() : String.valueOf(reportShowBizRuleBo.getId());
        RelationGraphNodePojo node = newNode(nodeId, StringUtils.defaultString(reportShowBizRuleBo.getNumber()) + " "
                + StringUtils.defaultString(reportShowBizRuleBo.getName()));
        nodes.add(node);
        dataPojo.setRootIdString(nodeId);

        RelationGraphDataTrackingItemPojo nodeItem = new RelationGraphDataTrackingItemPojo();
        nodeItem.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
        nodeItem.setCurrentNodeIdString(nodeId);
        nodeItem.setNameString(reportShowBizRuleBo.getName());
        nodeItem.setInfoHtmlString(reportShowBizRuleBo.getFormulaString());
        items.add(nodeItem);

        // The left member comes first and the right members follow, so index 0 is the left member
        // only when one exists; the leftBoolean flag below relies on this order.
        List<ReportShowBizRuleMemberBo> members = new ArrayList<>(8);
        if (reportShowBizRuleBo.getLeftMember() != null) {
            members.add(reportShowBizRuleBo.getLeftMember());
        }
        if (reportShowBizRuleBo.getRightMembers() != null) {
            members.addAll(reportShowBizRuleBo.getRightMembers());
        }
        List<RelationGraphNodeDataCellPojo> cells = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            ReportShowBizRuleMemberBo member = members.get(i);
            // A blank member key falls back to the member's position; for example, the third
            // member with no key gets key 2 and cell id nodeId_2.
            String key = StringUtils.isBlank(member.getMemberKey()) ? String.valueOf(i) : member.getMemberKey();
            String cellId = nodeId + "_" + key;
            RelationGraphNodeDataCellPojo cell = new RelationGraphNodeDataCellPojo();
            cell.setIdString(cellId);
            cell.setValueString(StringUtils.defaultString(member.getName()) + " " + ObjUtils.getString(member.getValue()));
            cells.add(cell);

            RelationGraphDataTrackingItemPojo cellItem = new RelationGraphDataTrackingItemPojo();
            cellItem.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
            cellItem.setCurrentNodeIdString(nodeId);
            cellItem.setCurrentCellIdString(cellId);
            cellItem.setKeyString(key);
            // Without a left member, index 0 is the first right member and is marked as not left.
            cellItem.setLeftBoolean(i == 0 && reportShowBizRuleBo.getLeftMember() != null);
            cellItem.setNameString(member.getName());
            cellItem.setDimensionAndMemberNumberMap(member.getDimNumberToMemberNumber());
            cellItem.setDimensionAndMemberNumberSetMap(member.getDimToMemMap());
            // The info HTML shows the member name, a line break, and the JSON of its
            // dimension-to-member map.
            cellItem.setInfoHtmlString(StringUtils.defaultString(member.getName()) + "<br/>"
                    + JsonUtils.getJsonString(member.getDimNumberToMemberNumber()));
            items.add(cellItem);
        }
        setNodeCells(node, cells);

        // If the current form was opened with report or task context, that context is passed on in
        // its string form, and matchReport later reads it back from the page cache.
        Object reportOrTask = formView.getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        RelationGraphModelPojo modelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(dataPojo);
        modelPojo.setFullRelationGraphDataPojo(dataPojo);
        modelPojo.setFocusNodeIdString(nodeId);
        modelPojo.setCustomParamMap(getTrackingParamMap(modelId, items, reportOrTask == null ? null : reportOrTask.toString()));
        RelationGraphUtils.checkAndReorganize(modelPojo);

        // This path builds the show parameter itself and opens the page in a new main tab, with
        // the model serialized as JSON.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RelationGraphConstant.eb_relation_graph);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(modelPojo));
        // The analysis context is forwarded only when the page cache holds a non-blank value.
        String analysisContext = formView.getPageCache().get("AnalysisContext");
        if (StringUtils.isNotBlank(analysisContext)) {
            showParameter.setCustomParam("AnalysisContext", analysisContext);
        }
        formView.showForm(showParameter);
    }

    private static Map<String, String> getTrackingParamMap(Long modelId, List<RelationGraphDataTrackingItemPojo> items, String reportOrTaskJson) {
        RelationGraphDataTrackingPojo trackingPojo = new RelationGraphDataTrackingPojo();
        trackingPojo.setModelIdLong(modelId);
        // Null items become an empty list, so the serialized tracking pojo always has a list.
        trackingPojo.setRelationGraphDataTrackingItemPojoList(items == null ? new ArrayList<>(0) : items);
        Map<String, String> paramMap = new HashMap<>(4);
        paramMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(trackingPojo));
        // The report or task entry is added only when non-blank; without it, getReportOrTaskPojo
        // returns null and report matching stops with a tip.
        if (StringUtils.isNotBlank(reportOrTaskJson)) {
            paramMap.put(ReportOrTaskPojo.class.getName(), reportOrTaskJson);
        }
        return paramMap;
    }

    // ---------------------------------------------------------------- 图转换

    /**
     * 图转为关系图数据：规则节点（{@link GraphNode}）以规则 id 为节点 id、编码和名称为文字，其余节点以其字符串形式为 id；
     * 另加一个隐藏的哨兵根节点连到所有没有前驱的节点。
     */
    public static RelationGraphDataPojo getRelationGraphDataPojo(MutableGraph<?> graph) {
        RelationGraphDataPojo dataPojo = new RelationGraphDataPojo();
        List<RelationGraphNodePojo> nodes = new ArrayList<>(16);
        List<RelationGraphLinkPojo> links = new ArrayList<>(16);
        dataPojo.setRelationGraphNodePojoList(nodes);
        dataPojo.setRelationGraphLinkPojoList(links);
        // A hidden root with opacity 0 is always the first node, even for a null graph.
        RelationGraphNodePojo root = newNode(RelationGraphUtils.DEFAULT_ROOT_NODE_ID_STRING, "");
        root.setOpacityInteger(0);
        nodes.add(root);
        dataPojo.setRootIdString(root.getIdString());
        if (graph == null) {
            return dataPojo;
        }
        // The wildcard graph is cast to Object nodes only so it can be read; nothing is added to
        // it.
        @SuppressWarnings("unchecked")
        MutableGraph<Object> objectGraph = (MutableGraph<Object>) graph;
        for (Object node : objectGraph.nodes()) {
            nodes.add(newNode(nodeId(node), nodeText(node)));
            // Each node without predecessors gets a hidden link from the root; for example, with
            // A->B and B->C only A is linked to the root.
            if (objectGraph.predecessors(node).isEmpty()) {
                RelationGraphLinkPojo link = newLink(root.getIdString(), nodeId(node));
                link.setHideBoolean(true);
                links.add(link);
            }
        }
        // Edges are emitted in a second pass after all nodes, one link per successor.
        for (Object node : objectGraph.nodes()) {
            for (Object successor : objectGraph.successors(node)) {
                links.add(newLink(nodeId(node), nodeId(successor)));
            }
        }
        return dataPojo;
    }

    private static String nodeId(Object node) {
        // A GraphNode with a non-null id uses that id; any other node uses String.valueOf, so
        // distinct nodes with the same string form would share an id.
        if (node instanceof GraphNode && ((GraphNode) node).getNodeId() != null) {
            return String.valueOf(((GraphNode) node).getNodeId());
        }
        return String.valueOf(node);
    }

    private static String nodeText(Object node) {
        if (node instanceof GraphNode) {
            GraphNode graphNode = (GraphNode) node;
            // A null number or name becomes empty text; for example, number R1 with a null name
            // gives "R1 ".
            return StringUtils.defaultString(graphNode.getNodeNumber()) + " " + StringUtils.defaultString(graphNode.getNodeName());
        }
        return String.valueOf(node);
    }

    private static RelationGraphNodePojo newNode(String id, String text) {
        RelationGraphNodePojo node = new RelationGraphNodePojo();
        node.setIdString(id);
        node.setTextString(text);
        return node;
    }

    private static RelationGraphLinkPojo newLink(String from, String to) {
        RelationGraphLinkPojo link = new RelationGraphLinkPojo();
        link.setFromString(from);
        link.setToString(to);
        return link;
    }

    /**
     * The cells are wrapped in one row inside one area, so all cells of the node appear on a
     * single row.
     */
    private static void setNodeCells(RelationGraphNodePojo node, List<RelationGraphNodeDataCellPojo> cells) {
        RelationGraphNodeDataRowPojo row = new RelationGraphNodeDataRowPojo();
        row.setRelationGraphNodeDataCellPojoList(cells);
        List<RelationGraphNodeDataRowPojo> rows = new ArrayList<>(1);
        rows.add(row);
        RelationGraphNodeDataAreaPojo area = new RelationGraphNodeDataAreaPojo();
        area.setRelationGraphNodeDataRowPojoList(rows);
        RelationGraphNodeDataPojo data = new RelationGraphNodeDataPojo();
        data.setRelationGraphNodeDataAreaPojo(area);
        node.setRelationGraphNodeDataPojo(data);
    }

    // ---------------------------------------------------------------- 报表执行流缓存

    /**
     * 缓存中体系的报表执行流（数据追踪匹配报表时记下的），没有时为空列表
     */
    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modelIdLong) {
        // Reads the sessionless distributed cache region named epm. A blank or missing entry, or a
        // null parse result, gives an empty list.
        String json = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(REPORT_PROCESS_CACHE_KEY + modelIdLong);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        List<ReportProcessPojo> list = JsonUtils.readValue(json, new TypeReference<List<ReportProcessPojo>>() {
        });
        return list == null ? new ArrayList<>(0) : list;
    }

    private static void putReportProcessPojoListToCache(Long modelIdLong, List<ReportProcessPojo> list) {
        // The list is replaced as a whole, including when it is empty, so a read after a failed
        // match returns the empty list.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(REPORT_PROCESS_CACHE_KEY + modelIdLong, JsonUtils.getJsonString(list));
    }

    public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
        // Removes this model's entry; the next read returns an empty list.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").remove(REPORT_PROCESS_CACHE_KEY + modelIdLong);
    }

    // ---------------------------------------------------------------- 前端交互

    private static <T> T readArg(JsonNode jsonNode, Class<T> clazz) {
        if (jsonNode == null) {
            return null;
        }
        // Each argument sits under the JSON field that FrontUtils.getNameString names for its
        // class; a missing field gives null.
        JsonNode node = jsonNode.get(FrontUtils.getNameString(clazz));
        return node == null ? null : JsonUtils.readValue(node, clazz);
    }

    private static JsonNode readArgs(CustomEventArgs customEventArgs) {
        // Missing or blank event arguments give null, which readArg treats as no argument.
        if (customEventArgs == null || StringUtils.isBlank(customEventArgs.getEventArgs())) {
            return null;
        }
        return JsonUtils.readTree(customEventArgs.getEventArgs());
    }

    private static RelationGraphDataTrackingPojo getTrackingPojo(IFormView view) {
        // The parameter map is read from the page cache on every call; if it or the tracking entry
        // is missing, the result is null.
        Map<String, String> customParamMap = CacheUtils.get(view.getPageCache(), CUSTOM_PARAM_MAP, new TypeReference<Map<String, String>>() {
        });
        if (MapUtils.isEmpty(customParamMap) || StringUtils.isBlank(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()))) {
            return null;
        }
        return JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
    }

    private static ReportOrTaskPojo getReportOrTaskPojo(IFormView view) {
        Map<String, String> customParamMap = CacheUtils.get(view.getPageCache(), CUSTOM_PARAM_MAP, new TypeReference<Map<String, String>>() {
        });
        if (MapUtils.isEmpty(customParamMap) || StringUtils.isBlank(customParamMap.get(ReportOrTaskPojo.class.getName()))) {
            return null;
        }
        return JsonUtils.readValue(customParamMap.get(ReportOrTaskPojo.class.getName()), ReportOrTaskPojo.class);
    }

    private static RelationGraphDataTrackingItemPojo findCellItem(RelationGraphDataTrackingPojo trackingPojo, String cellId) {
        if (trackingPojo == null || trackingPojo.getRelationGraphDataTrackingItemPojoList() == null || cellId == null) {
            return null;
        }
        // Only cell-type items can match, and only by current cell id, so node items are never
        // returned.
        return LambdaUtils.getTarget(trackingPojo.getRelationGraphDataTrackingItemPojoList(),
                item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && cellId.equals(item.getCurrentCellIdString()));
    }

    /**
     * 节点操作：向上、向下展开（从完整图中加入前驱、后继），展开所有关联节点，移除或删除当前节点，隐藏无关联节点
     */
    public static void actionMethod(Object customControl, CustomEventArgs customEventArgs, RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
        JsonNode jsonNode = readArgs(customEventArgs);
        RelationGraphModelPojo modelPojo = readArg(jsonNode, RelationGraphModelPojo.class);
        RelationGraphActionPojo actionPojo = readArg(jsonNode, RelationGraphActionPojo.class);
        // A missing model, action, node id or shown data ends without a reply to the front end.
        if (modelPojo == null || actionPojo == null || StringUtils.isBlank(actionPojo.getIdString())
                || modelPojo.getRelationGraphDataPojo() == null) {
            return;
        }
        String nodeId = actionPojo.getIdString();
        RelationGraphDataPojo current = modelPojo.getRelationGraphDataPojo();
        // Without a full graph the shown one stands in for it, so expand actions can only bring
        // back what is already shown.
        RelationGraphDataPojo full = modelPojo.getFullRelationGraphDataPojo() == null ? current : modelPojo.getFullRelationGraphDataPojo();
        // Both graphs are rebuilt without the hidden root, which is added back to the kept set
        // after the switch.
        MutableGraph<String> fullGraph = toGraph(full);
        MutableGraph<String> currentGraph = toGraph(current);
        // The kept set starts from the shown nodes and keeps insertion order; each action then
        // adds or removes ids.
        Set<String> keep = new LinkedHashSet<>(currentGraph.nodes());
        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
                // The contains check is needed because Guava throws for a node not in the graph.
                // Expansion adds only direct predecessors, one level at a time.
                if (fullGraph.nodes().contains(nodeId)) {
                    keep.addAll(fullGraph.predecessors(nodeId));
                }
                break;
            case NODE_LATER_EXPANDE:
                if (fullGraph.nodes().contains(nodeId)) {
                    keep.addAll(fullGraph.successors(nodeId));
                }
                break;
            case NODE_EXPAND_ALL_RELATED_NODES:
                keep.addAll(RelationGraphUtils.getConnectedNodes(fullGraph, nodeId));
                break;
            case NODE_REMOVE_CURRENT:
            // Remove and delete act the same here: the node leaves the shown data but stays in the
            // full data, so an expand can bring it back.
            case NODE_DELETE_CURRENT_NODE:
                keep.remove(nodeId);
                break;
            case NODE_HIDE_NO_RELATED_NODES:
                // This replaces the kept set instead of extending it, so only nodes connected to
                // this one within the shown graph remain.
                keep = RelationGraphUtils.getConnectedNodes(currentGraph, nodeId);
                break;
            default:
                // Other interaction types send nothing back.
                return;
        }
        // The root is always kept, so the hidden root links of the remaining nodes survive
        // subData's both-ends check.
        keep.add(RelationGraphUtils.DEFAULT_ROOT_NODE_ID_STRING);
        RelationGraphDataPojo result = subData(full, current, keep);
        modelPojo.setRelationGraphDataPojo(result);
        // The focus moves only when the acted-on node is still shown; after a removal the previous
        // focus stays.
        if (keep.contains(nodeId)) {
            modelPojo.setFocusNodeIdString(nodeId);
        }
        RelationGraphUtils.checkAndReorganize(modelPojo);
        // Null fields are left out of the JSON sent to the front end.
        RuleJsUtils.invokeCustom(customControl, UPDATE_MODEL_POJO, JsonUtils.getWithoutNullJsonString(modelPojo), null);
    }

    private static MutableGraph<String> toGraph(RelationGraphDataPojo dataPojo) {
        // The builder rejects self-loops, so links with equal ends are skipped below. Links to
        // unknown nodes are also skipped, because putEdge would otherwise add their ends as new
        // nodes.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (dataPojo == null) {
            return graph;
        }
        if (dataPojo.getRelationGraphNodePojoList() != null) {
            for (RelationGraphNodePojo node : dataPojo.getRelationGraphNodePojoList()) {
                if (!RelationGraphUtils.DEFAULT_ROOT_NODE_ID_STRING.equals(node.getIdString())) {
                    graph.addNode(node.getIdString());
                }
            }
        }
        if (dataPojo.getRelationGraphLinkPojoList() != null) {
            for (RelationGraphLinkPojo link : dataPojo.getRelationGraphLinkPojoList()) {
                if (graph.nodes().contains(link.getFromString()) && graph.nodes().contains(link.getToString())
                        && !link.getFromString().equals(link.getToString())) {
                    graph.putEdge(link.getFromString(), link.getToString());
                }
            }
        }
        return graph;
    }

    /**
     * 只保留给定节点的关系图数据；节点优先取当前图中的（保留其显示状态），其次取完整图中的
     */
    private static RelationGraphDataPojo subData(RelationGraphDataPojo full, RelationGraphDataPojo current, Set<String> keep) {
        Map<String, RelationGraphNodePojo> nodeMap = new LinkedHashMap<>(16);
        // Current is scanned before full, and putIfAbsent keeps the first copy, so a shown node
        // keeps its current display state while new nodes come from the full data.
        for (RelationGraphDataPojo source : new RelationGraphDataPojo[]{current, full}) {
            if (source != null && source.getRelationGraphNodePojoList() != null) {
                for (RelationGraphNodePojo node : source.getRelationGraphNodePojoList()) {
                    if (keep.contains(node.getIdString())) {
                        nodeMap.putIfAbsent(node.getIdString(), node);
                    }
                }
            }
        }
        List<RelationGraphLinkPojo> links = new ArrayList<>(16);
        Set<String> linkKeys = new HashSet<>(16);
        // A link is kept only when both ends are kept, and it is deduplicated by its from->to key
        // with the current copy preferred; A->B present in both lists appears once.
        for (RelationGraphDataPojo source : new RelationGraphDataPojo[]{current, full}) {
            if (source != null && source.getRelationGraphLinkPojoList() != null) {
                for (RelationGraphLinkPojo link : source.getRelationGraphLinkPojoList()) {
                    if (nodeMap.containsKey(link.getFromString()) && nodeMap.containsKey(link.getToString())
                            && linkKeys.add(link.getFromString() + "->" + link.getToString())) {
                        links.add(link);
                    }
                }
            }
        }
        RelationGraphDataPojo result = new RelationGraphDataPojo();
        // On the path from actionMethod, current is never null, because that method checks it
        // before calling.
        result.setRootIdString(current.getRootIdString());
        result.setRelationGraphNodePojoList(new ArrayList<>(nodeMap.values()));
        result.setRelationGraphLinkPojoList(links);
        return result;
    }

    /**
     * 跳转到节点对应的业务规则（只读打开规则编辑界面）
     */
    public static void bizRuleActionMethod(IFormView view, CustomEventArgs customEventArgs) {
        RelationGraphActionPojo actionPojo = readArg(readArgs(customEventArgs), RelationGraphActionPojo.class);
        // The hidden root is not a rule, so clicking it does nothing.
        if (view == null || actionPojo == null || StringUtils.isBlank(actionPojo.getIdString())
                || RelationGraphUtils.DEFAULT_ROOT_NODE_ID_STRING.equals(actionPojo.getIdString())) {
            return;
        }
        String nodeId = actionPojo.getIdString();
        OrmBuilder<EbBizruleset> builder = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid");
        // An all-digit node id is treated as a rule id. Any other id is looked up as a rule
        // number, narrowed to the tracked model when that model id passes notNullOrZero.
        Long ruleId = StringUtils.isNumeric(nodeId) ? ObjUtils.getLong(nodeId) : null;
        if (ruleId != null) {
            builder.whereEqual("fid", ruleId);
        } else {
            RelationGraphDataTrackingPojo trackingPojo = getTrackingPojo(view);
            builder.whereEqual("fnumber", nodeId);
            if (trackingPojo != null && ObjUtils.notNullOrZero(trackingPojo.getModelIdLong())) {
                builder.whereEqual("fmodel", trackingPojo.getModelIdLong());
            }
        }
        List<EbBizruleset> rules = builder.toRowList();
        if (CollectionUtils.isEmpty(rules)) {
            view.showTipNotification(ResManager.loadKDString("规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        // When a number matches several rules, only the first one returned is opened.
        EbBizruleset rule = rules.get(0);
        OpenRulePojo openRulePojo = new OpenRulePojo()
                .setRuleIdLongList(Collections.singletonList(rule.getIdLong()))
                .setModelIdLong(rule.getModelLong())
                .setBusinessModelIdLong(rule.getBizctrlrangeidLong())
                .setReadonlyBoolean(true)
                .setTypeString(OpenRulePojoTypeEnum.NORMAL.name());
        RuleUtils.openRule(view, openRulePojo);
    }

    /**
     * 点击单元格：显示该单元格的追踪信息，并把焦点移到它
     */
    public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        RelationGraphNodeDataCellPojo cellPojo = readArg(readArgs(customEventArgs), RelationGraphNodeDataCellPojo.class);
        if (cellPojo == null) {
            return;
        }
        // The clicked cell is looked up among the tracking items saved when the graph was opened;
        // a cell with no item does nothing.
        RelationGraphDataTrackingItemPojo item = findCellItem(getTrackingPojo(relationGraphPlugin.getView()), cellPojo.getIdString());
        if (item == null) {
            return;
        }
        // A fresh model carrying only the info and focus fields is sent under the partial update
        // event name.
        RelationGraphModelPojo modelPojo = new RelationGraphModelPojo();
        modelPojo.setInfoHtmlString(item.getInfoHtmlString());
        modelPojo.setFocusNodeIdString(item.getCurrentNodeIdString());
        modelPojo.setFocusCellIdString(item.getCurrentCellIdString());
        RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), PARTIAL_UPDATES, JsonUtils.getWithoutNullJsonString(modelPojo), null);
    }

    /**
     * 数据追踪：打开选择的报表（报表执行流）
     */
    public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        ReportProcessPojo reportProcessPojo = readArg(readArgs(customEventArgs), ReportProcessPojo.class);
        // A missing pojo, or an id that fails notNullOrZero, ends quietly.
        if (reportProcessPojo == null || !ObjUtils.notNullOrZero(reportProcessPojo.getReportProcessIdLong())) {
            return;
        }
        ReportOrTaskPojo reportOrTaskPojo = getReportOrTaskPojo(relationGraphPlugin.getView());
        FormShowParameter showParameter = new FormShowParameter();
        // The TASK type, given by enum name or by the literal eb_task, opens the task process
        // form; every other type, including null, opens the report process form.
        showParameter.setFormId(ProcessTypeEnum.TASK.name().equals(reportProcessPojo.getReportProcessTypeString())
                || "eb_task".equals(reportProcessPojo.getReportProcessTypeString()) ? "eb_taskprocess" : "eb_reportprocess");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportProcessId", reportProcessPojo.getReportProcessIdLong());
        // The model id is added only when the graph was opened with report or task context.
        if (reportOrTaskPojo != null) {
            showParameter.setCustomParam("model", reportOrTaskPojo.getModelIdLong());
        }
        showParameter.setCustomParam(ReportProcessPojo.class.getName(), JsonUtils.getJsonString(reportProcessPojo));
        relationGraphPlugin.getView().showForm(showParameter);
    }

    /**
     * 数据追踪：单元格有多个维度成员组合时，列出组合供选择，选择后回调 {@link #ruleSelectDimensionCombinationCallback}
     */
    public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        RelationGraphNodeDataCellPojo cellPojo = readArg(readArgs(customEventArgs), RelationGraphNodeDataCellPojo.class);
        RelationGraphActionPojo actionPojo = readArg(readArgs(customEventArgs), RelationGraphActionPojo.class);
        // The cell id comes from the cell argument when present, and otherwise from the action
        // argument's cell id.
        String cellId = cellPojo != null ? cellPojo.getIdString() : actionPojo == null ? null : actionPojo.getCellIdString();
        RelationGraphDataTrackingItemPojo item = findCellItem(getTrackingPojo(relationGraphPlugin.getView()), cellId);
        // A non-empty dimension-to-member-set map is required; otherwise nothing opens.
        if (item == null || MapUtils.isEmpty(item.getDimensionAndMemberNumberSetMap())) {
            return;
        }
        // Builds the cartesian product of the member sets in map order, starting from one empty
        // row; each dimension multiplies the row count by its member count. For example, Entity
        // {E1, E2} with Account {A1} gives the rows {E1, A1} and {E2, A1}, while a dimension with
        // an empty set yields zero rows.
        List<Map<String, String>> combinations = new ArrayList<>(16);
        combinations.add(new LinkedHashMap<>(16));
        for (Map.Entry<String, Set<String>> entry : item.getDimensionAndMemberNumberSetMap().entrySet()) {
            List<Map<String, String>> next = new ArrayList<>(16);
            for (Map<String, String> combination : combinations) {
                for (String member : entry.getValue()) {
                    Map<String, String> copy = new LinkedHashMap<>(combination);
                    copy.put(entry.getKey(), member);
                    next.add(copy);
                }
            }
            combinations = next;
        }
        DynamicEntryEntityPojo entryPojo = new DynamicEntryEntityPojo();
        entryPojo.setPageTitleString(ResManager.loadKDString("选择维度组合", "RelationGraphService_2", "epm-eb-formplugin"));
        // Column headers use the dimension number as both key and caption.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        for (String dimension : item.getDimensionAndMemberNumberSetMap().keySet()) {
            headerMap.put(dimension, dimension);
        }
        entryPojo.setHeaderMap(headerMap);
        entryPojo.setRowMapList(combinations);
        // Exactly one row must be chosen, which matches the callback reading only the first
        // selected index.
        entryPojo.setMustSelectBoolean(true);
        entryPojo.setMultiBoolean(false);
        Map<String, String> paramMap = new HashMap<>(2);
        paramMap.put("cellIdString", cellId);
        entryPojo.setParamMap(paramMap);
        // The close callback is addressed to the plugin under the btnok action id.
        DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(), entryPojo, new CloseCallBack(relationGraphPlugin, "btnok"));
    }

    /**
     * 选择了维度组合后，按组合匹配报表
     */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        if (dynamicEntryEntityPojo == null || CollectionUtils.isEmpty(dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList())
                || dynamicEntryEntityPojo.getRowMapList() == null) {
            return;
        }
        // Only the first selected index is used, and an index outside the row list is ignored.
        int index = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList().get(0);
        if (index < 0 || index >= dynamicEntryEntityPojo.getRowMapList().size()) {
            return;
        }
        matchReport(relationGraphPlugin, dynamicEntryEntityPojo.getRowMapList().get(index));
    }

    /**
     * 数据追踪：按单元格的维度成员匹配报表
     */
    public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        JsonNode jsonNode = readArgs(customEventArgs);
        RelationGraphNodeDataCellPojo cellPojo = readArg(jsonNode, RelationGraphNodeDataCellPojo.class);
        RelationGraphActionPojo actionPojo = readArg(jsonNode, RelationGraphActionPojo.class);
        String cellId = cellPojo != null ? cellPojo.getIdString() : actionPojo == null ? null : actionPojo.getCellIdString();
        RelationGraphDataTrackingItemPojo item = findCellItem(getTrackingPojo(relationGraphPlugin.getView()), cellId);
        // This path uses the single-member map, unlike the combination picker, which uses the
        // member-set map.
        if (item == null || MapUtils.isEmpty(item.getDimensionAndMemberNumberMap())) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("该单元格没有可追踪的维度成员。", "RelationGraphService_3", "epm-eb-formplugin"));
            return;
        }
        matchReport(relationGraphPlugin, item.getDimensionAndMemberNumberMap());
    }

    private static void matchReport(RelationGraphPlugin relationGraphPlugin, Map<String, String> dimensionAndMemberNumberMap) {
        ReportOrTaskPojo reportOrTaskPojo = getReportOrTaskPojo(relationGraphPlugin.getView());
        // The report or task context comes from the parameter map cached when the graph was
        // opened; without it matching cannot start.
        if (reportOrTaskPojo == null) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("没有报表或任务信息，无法匹配报表。", "RelationGraphService_4", "epm-eb-formplugin"));
            return;
        }
        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);
        // The result is cached per model before the empty check, so an empty result also replaces
        // an earlier list.
        putReportProcessPojoListToCache(reportOrTaskPojo.getModelIdLong(), reportProcessPojoList);
        if (CollectionUtils.isEmpty(reportProcessPojoList)) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("没有匹配的报表。", "RelationGraphService_5", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        // The list is sent under the front-end name of the class followed by "List".
        data.put(FrontUtils.getNameString(ReportProcessPojo.class) + "List", reportProcessPojoList);
        RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), "updateReportProcessPojoList", JsonUtils.getWithoutNullJsonString(data), null);
    }

    /**
     * 报表执行流中与维度成员组合匹配的：执行流在某维度上有成员范围时，组合中该维度的成员必须在范围内
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> list, ProcessTypeEnum processTypeEnum, Long modelIdLong,
                                                                         Map<String, String> dimensionAndMemberNumberMap) {
        List<ReportProcessPojo> result = new ArrayList<>(16);
        if (list == null) {
            return result;
        }
        for (ReportProcessPojo pojo : list) {
            // Null entries are skipped.
            if (pojo == null) {
                continue;
            }
            Map<String, Set<String>> memberSetMap = pojo.getDimensionAndMemberSetNumberMap();
            boolean matched = true;
            // When either map is empty, the process matches unconditionally.
            if (MapUtils.isNotEmpty(memberSetMap) && MapUtils.isNotEmpty(dimensionAndMemberNumberMap)) {
                for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                    Set<String> members = memberSetMap.get(entry.getKey());
                    // A dimension that the process lacks, or has with an empty set, does not
                    // restrict the match; a non-empty set must contain the member. For example, a
                    // process with Entity {E1} rejects {Entity: E2} but accepts {Entity: E1, Year:
                    // Y1}.
                    if (CollectionUtils.isNotEmpty(members) && !members.contains(entry.getValue())) {
                        matched = false;
                        break;
                    }
                }
            }
            if (matched) {
                result.add(pojo);
            }
        }
        return result;
    }
}
