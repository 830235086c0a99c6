/*
 * Backs a list of rule-execution-instance details. On creation it turns the caller's "exescope"
 * JSON into entry rows, one per dimension, that show readable member names. Its toolbar acts on a
 * single selected row. "relation_graph" passes the row id to RelationGraphService to open the
 * graph. "recalculate" loads the detail and its parent instance, builds a rule DAG from the
 * business model's enabled rules and finds the executed rule and its offset rules. It then
 * recalculates and saves the leaf scope and reruns the rule chain over the leaf cells it queries
 * back.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则执行实例范围
 *
 */

public class RuleInstanceScopeListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    public RuleInstanceScopeListPlugin() {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar clicks reach itemClick only after this registration; the keys handled there are
        // relation_graph and recalculate.
        addItemClickListeners("toolbarap");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both values come from the opening form: exescope is JSON that maps a dimension number to
        // a list of member numbers, and model is the model id as a string. If either is empty, the
        // entry is left untouched.
        String exescope = (String) getView().getFormShowParameter().getCustomParams().get("exescope");
        String model = (String) getView().getFormShowParameter().getCustomParams().get("model");
        if (StringUtils.isEmpty(exescope)) {
            return;
        }
        if (StringUtils.isEmpty(model)) {
            return;
        }

        Map<String, List<String>> exescopeMap = JsonUtils.readValue(exescope, new TypeReference<Map<String, List<String>>>() {
        });
        Iterator<Map.Entry<String, List<String>>> iterator = exescopeMap.entrySet().iterator();


        // model must parse as a long, so a non-numeric string throws NumberFormatException here,
        // before any rows change.
        getView().getModel().setValue("model", Long.valueOf(model));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(model));

        // The clear and the batch create run between beginInit and endInit, so these structural
        // changes fire no change events. One row is allocated for each map entry before the loop
        // fills them.
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");
        int[] rows = getModel().batchCreateNewEntryRow("entryentity", exescopeMap.size());
        // i advances only when a row is filled. Recognised dimensions therefore fill consecutive
        // rows from the first, and an entry whose dimension is not found leaves a trailing row
        // blank.
        int i = 0;
        getModel().endInit();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> next = iterator.next();
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rows[i]);
            Dimension dimension = modelCache.getDimension(next.getKey());
            if (dimension != null) {
                // Each member number is resolved to its name within that dimension. For example,
                // {"Entity":["E01","E02"]} gives scope ["E01","E02"] and a scopename list holding
                // the two names in the same order.
                List<String> scopeNames = next.getValue().stream().map(x -> {
                    Member member = modelCache.getMember(dimension.getNumber(), x);
                    return member.getName();
                }).collect(Collectors.toList());
                rowEntity.set("dimsion", dimension.getName());
                rowEntity.set("dimnumber", dimension.getNumber());
                rowEntity.set("scopename", JsonUtils.getJsonString(scopeNames));
                rowEntity.set("scope", JsonUtils.getJsonString(next.getValue()));
                i++;
            } else {
                continue;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        // Any other item key falls through and does nothing.
        switch (itemKeyString) {
            case "relation_graph":
                this.relation_graph();
                break;
            case "recalculate":
                this.recalculate();
            default:
                break;
        }
    }

    /***
     * 重算
     */
    private void recalculate() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        // Exactly one row must be selected; zero rows or several rows only show a tip.
        if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
            return;
        }
        Set<Long> ids = listSelectedRowCollection.stream().map(x -> {
            return ObjUtils.getLong(x.getPrimaryKeyValue());
        }).collect(Collectors.toSet());
        // ids holds a single id, so the in-filter matches one detail. Its logid links to the
        // parent instance, which supplies the model, dataset, template, template scope and current
        // org.
        DynamicObject ruleLogDetail = QueryServiceHelper.queryOne("eb_rule_instance_detail", "logid,rule.id,exescope", new QFilter("id", "in", ids).toArray());
        DynamicObject ruleLog = QueryServiceHelper.queryOne("eb_rule_instance", "templatescope,bizmodel,model,template,curentorg", new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());

        Long modelId = ruleLog.getLong("model");
        Long datasetId = ruleLog.getLong("bizmodel");
        Long templateId = ruleLog.getLong("template");
        String json = ruleLog.getString("templatescope");
        Map<String, Set<String>> tempScope = JsonUtils.readValue(json, new TypeReference<Map<String, Set<String>>>() {
        });

        String currentOrg = ruleLog.getString("curentorg");
        // curentorg is split on '-' and its first part is used as the entity member number, so
        // "E01-x" gives "E01". An unknown member aborts with an error.
        String[] split = currentOrg.split("-");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), split[0]);
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织不存在。", "RuleInstanceListPlugin_5", "epm-eb-formplugin"));
        }
        // The rule cache is keyed by business model, so the dataset id is mapped to its business
        // model first.
        Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);


        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
        List<RuleBo> allEnableRule = allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());
        // Collectors.toMap throws on a duplicate rule id. The map lets the executed rule and its
        // offset rules be found by id.
        Map<Long, RuleBo> allEnableRuleMap = allEnableRule.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
        RuleBo exeRule = allEnableRuleMap.get(ruleLogDetail.getLong("rule.id"));

        // The DAG is built from the same enabled rules as the map, so both describe one rule set.
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);

        String exeScopeJson = ruleLogDetail.getString("exescope");
        if (StringUtils.isEmpty(exeScopeJson)) {
            throw new KDBizException(ResManager.loadKDString("执行范围为空:", "RuleInstanceDetailListPlugin_7", "epm-eb-formplugin"));
        }
        Map<String, Set<String>> leafScope = JsonUtils.readValue(exeScopeJson, new TypeReference<Map<String, Set<String>>>() {
        });
        // The same graph is passed for all three graph arguments. If more than one id comes back,
        // the ids other than the executed rule's are offset rules, and leafScope goes to
        // unionOffsetLeft with them before the calculation below uses it.
        Set<Long> ruleIds = RuleExecutionService.getInstance().getOffsetRuleId(exeRule, graph, graph, graph);
        if (ruleIds.size() > 1) {
            Set<Long> offsetRuleIds = ruleIds.stream().filter(e -> !e.equals(exeRule.getId())).collect(Collectors.toSet());
            //轧差计算leafScope多个维度
            RuleExecutionService.getInstance().unionOffsetLeft(offsetRuleIds, leafScope, exeRule, allEnableRuleMap, null, modelCache);
        }

        // Only the returned rule ids are recalculated. calcAndSave runs before queryLeafList, so
        // the leaf cells queried next include the saved results.
        List<RuleDto> ruleDtos = allEnableRule.stream().filter(e -> ruleIds.contains(e.getId())).map(RuleBo::getRuleDto).collect(Collectors.toList());
        OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, datasetId, leafScope, ruleDtos));
        List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, leafScope));

        // The chain reruns from those leaf cells in repeat-calculation mode, scoped by the
        // template, its template scope and the org member id.
        RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, templateId, member.getId(), tempScope), datasetId, modelId, leafCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());


        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "RuleInstanceDetailListPlugin_7", "epm-eb-formplugin"));
    }

    /***
     * 打开关联关系图形
     */
    private void relation_graph() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        // This uses the same single-selection rule as recalculate, here applied to one detail row.
        if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例详情。", "RelationGraphPlugin_12", "epm-eb-formplugin"));
            return;
        }
        Long ruleInstanceIdDetailLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
        RelationGraphService.openRelationGraphByRuleInstanceDetailIdLong(this.getView(), ruleInstanceIdDetailLong);
        return;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }
}
