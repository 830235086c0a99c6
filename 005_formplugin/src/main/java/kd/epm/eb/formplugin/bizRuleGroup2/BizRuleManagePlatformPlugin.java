/*
 * Backs a diagnostic form where the user picks a model, then a business model, and optionally
 * several rules, and reads two outputs from that business model's enabled rules in the local rule
 * cache. One toolbar item orders those rules by repeatedly draining the node set that
 * RuleGraphService reports from their dependency graph, and writes the resulting numbers both as
 * text and as entry rows. The other writes the selected rules as JSON lines. Selections form a
 * chain: propertyChanged clears everything below a changed field, and beforeF7Select narrows each
 * picker by the fields above it, so the fields must be filled top to bottom.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则数据态导出
 */
public class BizRuleManagePlatformPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BizRuleManagePlatformPlugin.class);

    /**
     * Field keys of the two single pickers; the same strings are matched as property names in
     * propertyChanged and beforeF7Select.
     */
    public static final String MODEL = "model";
    public static final String BUSS_MODEL = "bussmodel";

    /**
     * The toolbar keys register click listeners, and the item keys are the values itemClick
     * switches on.
     */
    public static final String RULEEXECSEQ_TOOLBARAP = "ruleexecseqtoolbarap";
    public static final String GET_RULE_EXEC_SEQ = "get_rule_exec_seq";
    public static final String RULE_EXEC_SEQ_JSON = "rule_exec_seq_json";
    public static final String RULE_NUMBER = "rulenumber";
    public static final String RULE_NAME = "rulename";


    /**
     * Multi-select rule picker and the text field that receives the JSON of the chosen rules.
     */
    public static final String MUL_RULE = "mulrule";
    public static final String GET_RULE_RANGE = "get_rule_range";
    public static final String RULE_RANGE_JSON = "rule_range_json";
    public static final String RULE_RANGE_TOOL_BAR_AP = "rulerangetoolbarap";

    /**
     * Registers this plugin as the F7 listener of all three pickers, so beforeF7Select runs for
     * each of them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(RULEEXECSEQ_TOOLBARAP, RULE_RANGE_TOOL_BAR_AP);

        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);

        BasedataEdit bussModel = this.getControl(BUSS_MODEL);
        bussModel.addBeforeF7SelectListener(this);

        MulBasedataEdit mulRule = this.getControl(MUL_RULE);
        mulRule.addBeforeF7SelectListener(this);
    }

    /**
     * Any exception from either action is logged with its stack trace and rethrown as a
     * KDBizException carrying only the message, so the user sees a business error. Other item keys
     * fall through without effect.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString){
            case GET_RULE_EXEC_SEQ:
                try {
                    getRuleExecSeq();
                }catch (Exception e){
                    log.error("getRuleExecSeq error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            case GET_RULE_RANGE:
                try {
                    getRuleRange();
                }catch (Exception e){
                    log.error("getRuleExecSeq error:", e);
                    throw new KDBizException(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the JSON of the chosen rules that are also in the business model's cached rule list.
     * It fails first when the cache is empty, and then when no rule is selected.
     */
    private void getRuleRange() {
        long bussModelId = this.getBussModelId();
        List<RuleDto> allEnableRuleDto= RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObjectCollection mulRules = (DynamicObjectCollection) this.getModel().getValue(MUL_RULE);
        if(mulRules == null || mulRules.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请先选择规则", "BizRuleManagePlatformPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        // Each row of the multi-select value reaches its rule through the fbasedataid reference,
        // so the id is read from there and gathered into a set for lookup.
        Set<Long> mulRuleIds = mulRules.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // Keeps cache order and ignores selection order. Example: if rules 9 and 5 are selected
        // and the cache holds 7, 9 in that order, only rule 9 is output; the selected id 5 is
        // dropped without an error.
        List<RuleDto> mulRuleDtoList = allEnableRuleDto.stream().filter(e -> mulRuleIds.contains(e.getId())).collect(Collectors.toList());

        // One JSON object per line, each ending with a newline, so an empty filtered list yields
        // an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (RuleDto ruleDto : mulRuleDtoList) {
            stringBuilder.append(JSONUtils.toString(ruleDto)).append("\n");
        }
        this.getModel().setValue(RULE_RANGE_JSON, stringBuilder.toString());
        this.getView().showSuccessNotification(ResManager.loadKDString("解析规则范围成功", "BizRuleManagePlatformPlugin_5", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Builds an execution order for every cached enabled rule of the business model and shows it
     * two ways: as newline-joined rule numbers and as entry rows with number and name.
     */
    private void getRuleExecSeq() {
        long bussModelId = this.getBussModelId();
        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if (allEnableRuleDto.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        MutableGraph<kd.epm.eb.business.bizrule.entity.GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
        List<kd.epm.eb.business.bizrule.entity.GraphNode> sortList = Lists.newArrayList();
        // Layered drain of the graph: each pass appends the set from getZeroNodes and then removes
        // those nodes, until no node is left. Example: if the first pass returns {A, C} and the
        // second {B}, sortList is A, C, B. Order within one pass follows the returned set's
        // iteration order.
        while (!graph.nodes().isEmpty()){
            Set<kd.epm.eb.business.bizrule.entity.GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
            sortList.addAll(zeroNodes);
            zeroNodes.forEach(graph::removeNode);

        }

        List<String> collect = sortList.stream().map(kd.epm.eb.business.bizrule.entity.GraphNode::getNodeNumber).collect(Collectors.toList());
        // Example: the order A, C, B is stored as the text "A\nC\nB".
        this.getModel().setValue(RULE_EXEC_SEQ_JSON, StringUtils.join(collect, "\n"));
        // Existing rows are removed first, so repeated clicks replace the grid instead of
        // appending to it.
        this.getModel().deleteEntryData("entryentity");
        IDataModel dataModel = this.getModel();
        // The rows are created between beginInit and endInit, so filling them is treated as
        // initialization. updateView then pushes the rebuilt entry to the client.
        dataModel.beginInit();
        for (kd.epm.eb.business.bizrule.entity.GraphNode graphNode : sortList) {
            int newRowIndex = dataModel.createNewEntryRow("entryentity");
            dataModel.setValue(RULE_NUMBER, graphNode.getNodeNumber(), newRowIndex);
            dataModel.setValue(RULE_NAME, graphNode.getNodeName(), newRowIndex);
        }
        dataModel.endInit();
        this.getView().updateView("entryentity");
        this.getView().showSuccessNotification(ResManager.loadKDString("获取规则执行顺序成功", "BizRuleManagePlatformPlugin_2", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Shared precondition of both toolbar actions and the rule picker filter: it throws a business
     * error when no business model is chosen.
     */
    private long getBussModelId() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue(BUSS_MODEL);
        if (bussModel == null){
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "BizRuleManagePlatformPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return bussModel.getLong("id");
    }

    /**
     * Clears data derived from the changed field, so outputs never stay from an earlier selection.
     * A model change resets the business model and everything below it. A business model change
     * resets both outputs and the rule selection. A rule selection change resets only the range
     * JSON.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String nameString = e.getProperty().getName();
        switch (nameString){
            case MODEL:
                this.getModel().setValue(BUSS_MODEL, null);
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");

                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case BUSS_MODEL:
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");

                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case MUL_RULE:
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
        }

    }

    /**
     * Each picker is filtered by the selections above it. getModelId and getBussModelId throw when
     * those selections are empty, so a picker cannot be opened before its parents are chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            PluginUtils.setModelFilter(e, this.getView());
        }else if(BUSS_MODEL.equals(key)){
            ListShowParameter showParameter=(ListShowParameter)e.getFormShowParameter();
            // Adds the model condition to whatever filters the control already holds, creating a
            // list when it has none, and sets them as the picker's list filter.
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(BUSS_MODEL)).getQFilters();
            if(qFilterList== null){
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }else if(MUL_RULE.equals(key)){
            ListShowParameter showParameter=(ListShowParameter)e.getFormShowParameter();

            // Limits the rule list to the current model, to rules whose bizctrlrange is the chosen
            // business model, and to status "1".
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and(new QFilter("bizctrlrange", "=", this.getBussModelId()));
            qFilter.and(new QFilter("status", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Uses the model field of this form, and throws a business error instead of returning null
     * when nothing is selected.
     */
    @Override
    public Long getModelId() {
        DynamicObject Model = getSelModel();
        if (Model != null){
            return Model.getLong("id");
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleManagePlatformPlugin_1", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Returns null when the field holds anything other than a DynamicObject, including when it is
     * empty.
     */
    public DynamicObject getSelModel(){

        Object modelObject=this.getModel().getValue(MODEL);
        if(modelObject instanceof DynamicObject){
            return (DynamicObject)modelObject;
        }
        return null;
    }


}
