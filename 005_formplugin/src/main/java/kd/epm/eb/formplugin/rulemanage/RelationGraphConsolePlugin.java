/*
 * Backs a diagnostic console form for business rules, with toolbar clicks routed by item key in
 * itemClick. Two actions build relation graph data and open it in a view: one from pasted graph
 * log text, the other from the rule dependency graph of the chosen business model. Three actions
 * work on the model selected in model2: reading its cached report process list, clearing that
 * cache, or checking each of its rule sets against two lookups. One action cancels the release of
 * the rule picked in bizrule. propertyChanged keeps the biz_model drop-down in step with the model
 * chosen in model, and the graph-by-model action reads that drop-down.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphConsolePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RelationGraphConsolePlugin.class);

    /**
     * Keys for the form's fields, controls and toolbar items. Each value equals its constant name,
     * and the switch cases below match on these values.
     */
    public static final String eb_relation_graph_console = "eb_relation_graph_console";

    public static final String toolbarap = "toolbarap";

    public static final String by_string_advcontoolbarap = "by_string_advcontoolbarap";
    public static final String by_model_advcontoolbarap = "by_model_advcontoolbarap";
    public static final String btn_exit = "btn_exit";

    public static final String by_string_textareafield = "by_string_textareafield";
    public static final String by_string_advconbaritemap = "by_string_advconbaritemap";

    /**
     * model drives the biz_model drop-down in propertyChanged, while model2 is the selection read
     * by the cache and rule-check actions.
     */
    public static final String model = "model";
    public static final String model2 = "model2";
    public static final String by_model_advconbaritemap = "by_model_advconbaritemap";

    public static final String biz_model = "biz_model";

    /**
     * report_process_json_map is registered for item clicks, the next two are item keys handled in
     * itemClick, and report_process_json is the field that receives the cached list as JSON.
     */
    public static final String report_process_json_map = "report_process_json_map";
    public static final String get_report_process_json = "get_report_process_json";
    public static final String clear_report_process_json = "clear_report_process_json";
    public static final String report_process_json = "report_process_json";


    /**
     * Item keys for the rule-check and cancel-release actions; bizrule is the field holding the
     * rule to cancel.
     */
    public static final String check_error_rule = "check_error_rule";
    public static final String disable_rule = "disable_rule";

    public static final String bizrule = "bizrule";
    public static final String rule_advcontoolbarap = "rule_advcontoolbarap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks reach itemClick for the controls listed here, so a new toolbar must be added
        // to this array before its items can be handled.
        this.addItemClickListeners(new String[]{
                toolbarap, by_string_advcontoolbarap, by_model_advcontoolbarap,
                report_process_json_map,
                RelationGraphConsolePlugin.rule_advcontoolbarap
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKeyString = evt.getItemKey();

        switch (itemKeyString) {

            case btn_exit:
                this.getView().close();
                break;

            case by_string_advconbaritemap:{
                LambdaUtils.run(() -> {
                    String graphString = (String) this.getModel().getValue(by_string_textareafield);
                    // An empty text area is ignored without any message, unlike the model-based
                    // action, which reports a missing selection.
                    if(StringUtils.isBlank(graphString)){
                        return;
                    }

                    // The pasted text is parsed into graph data, and the same opener as the
                    // model-based action displays it.
                    RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(graphString);
                    RelationGraphUtils.openRelationGraph(this.getView(), relationGraphDataPojo);

                });
            }

            break;

            case by_model_advconbaritemap:{
                LambdaUtils.run(() -> {

                    // Everything here, including the missing-selection check, is caught, so
                    // problems appear as a tip notification and in the log.
                    try {

                        String bizModelIdString = (String) this.getModel().getValue(biz_model);
                        if(StringUtils.isBlank(bizModelIdString)){
                            throw new KDBizException(ResManager.loadKDString("请选择业务管控范围", "RelationGraphConsolePlugin_1", "epm-eb-formplugin"));
                        }

                        // biz_model holds the business model id as a string, the combo value set
                        // in propertyChanged, so it is converted to Long before the graph lookup.
                        Long bizModelIdLong = ObjUtils.getLong(bizModelIdString);
                        // RelationGraphService turns the dependency graph for the business model
                        // into display data before it is opened.
                        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelIdLong);
                        RelationGraphDataPojo relationGraphDataPojo = RelationGraphService.getRelationGraphDataPojo(graph);
                        RelationGraphUtils.openRelationGraph(this.getView(), relationGraphDataPojo);

                    } catch (Throwable throwable) {

                        this.getView().showTipNotification(ThrowableUtils.getMessageString(throwable));

                        log.error(throwable);

                    }

                });
            }

            break;

            case get_report_process_json: {
                LambdaUtils.run(() -> {
                    DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                    if(modelDynamicObject == null){
                        throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                    }

                    // The cached report process list for the model's id is written into
                    // report_process_json, so the cache can be inspected in the form.
                    List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoListFromCache(
                            modelDynamicObject.getLong("id"));
                    this.getModel().setValue(RelationGraphConsolePlugin.report_process_json,
                            JsonUtils.getJsonString(reportProcessPojoList, true));
                });
            }

                break;

            case clear_report_process_json: {
                LambdaUtils.run(() -> {
                    DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                    if(modelDynamicObject == null){
                        throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                    }

                    // Only the cache for that model is cleared. The report_process_json field
                    // keeps its text, so a list fetched earlier still shows the old content.
                    RelationGraphService.clearReportProcessPojoListFromCache(
                            modelDynamicObject.getLong("id"));
                });
            }

                break;

            case check_error_rule:{
                LambdaUtils.run(() -> {
                    DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                    if(modelDynamicObject == null){
                        throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                    }
                    long modelIdLong = modelDynamicObject.getLong("id");
                    // Loads all rule sets of the chosen model, with only the id, number, status
                    // and control range columns that the messages below need.
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{
                            "fid",
                            "fnumber",
                            "fstatus",
                            "fbizctrlrangeid"
                    }).whereEqual("fmodel", modelIdLong).toRowList();
                    List<String> errorMessageStringList = new LinkedList<>();

                    // One list is reused for every rule set. Clearing it first keeps each lookup
                    // to a single id; without the clear, each query would also cover all earlier
                    // rule sets.
                    List<Long> tempRuleIdLongList = new LinkedList<>();
                    for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                        tempRuleIdLongList.clear();
                        tempRuleIdLongList.add(ebBizruleset.getIdLong());

                        // The two checks run independently: a failure or empty result in the first
                        // still lets the second run, and neither stops the loop.
                        try {
                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(tempRuleIdLongList);
                            if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
                                // Each message is a tag, id, number, status, control range id and
                                // reason, separated by spaces. For example, a rule set with id 7
                                // that is missing from both lookups yields one "VIEW 7 ..." entry
                                // and one "GRAPH 7 ..." entry, each ending in "Not exist".
                                errorMessageStringList.add(StrUtils.format("{} {} {} {} {} {}",
                                        "VIEW",
                                        ebBizruleset.getIdLong(),
                                        ebBizruleset.getNumberString(),
                                        ebBizruleset.getStatusString(),
                                        ebBizruleset.getBizctrlrangeidLong(),
                                        "Not exist"
                                ));
                            }
                        } catch (Throwable throwable){

                            // A lookup that throws is recorded with the VIEW_ERROR tag and the
                            // throwable's text in place of the reason.
                            errorMessageStringList.add(StrUtils.format("{} {} {} {} {} {}",
                                    "VIEW_ERROR",
                                    ebBizruleset.getIdLong(),
                                    ebBizruleset.getNumberString(),
                                    ebBizruleset.getStatusString(),
                                    ebBizruleset.getBizctrlrangeidLong(),
                                    throwable
                            ));
                        }

                        try {
                            // The second check asks RuleService about the same single id, passing
                            // null for the first two arguments; an empty answer is tagged GRAPH.
                            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, tempRuleIdLongList);
                            if(CollectionUtils.isEmpty(ruleDtoList)){
                                errorMessageStringList.add(StrUtils.format("{} {} {} {} {} {}",
                                        "GRAPH",
                                        ebBizruleset.getIdLong(),
                                        ebBizruleset.getNumberString(),
                                        ebBizruleset.getStatusString(),
                                        ebBizruleset.getBizctrlrangeidLong(),
                                        "Not exist"
                                ));
                            }
                        } catch (Throwable throwable){

                            errorMessageStringList.add(StrUtils.format("{} {} {} {} {} {}",
                                    "GRAPH_ERROR",
                                    ebBizruleset.getIdLong(),
                                    ebBizruleset.getNumberString(),
                                    ebBizruleset.getStatusString(),
                                    ebBizruleset.getBizctrlrangeidLong(),
                                    throwable
                            ));
                        }

                    }

                    // With no messages, a success notice is shown. Otherwise the whole list is
                    // serialised to a JSON array and placed in the thrown exception's message.
                    if(CollectionUtils.isEmpty(errorMessageStringList)){
                        this.getView().showSuccessNotification(ResManager.loadKDString("未发现异常数据", "RelationGraphConsolePlugin_3", "epm-eb-formplugin"));
                    } else {
                       throw new KDBizException(ResManager.loadResFormat("异常数据：%1", "RelationGraphConsolePlugin_4", "epm-eb-formplugin",
                               JsonUtils.getJsonString(errorMessageStringList)));
                    }

                });
            }
            break;

            case disable_rule: {
                LambdaUtils.run(() -> {
                    // Reads by the literal key, which has the same value as the bizrule constant.
                    DynamicObject ruleDynamicObject = (DynamicObject) this.getModel().getValue("bizrule");
                    if(ruleDynamicObject == null){
                        throw new KDBizException("Please select.");
                    }
                    long ruleIdLong = ruleDynamicObject.getLong("id");
                    // Cancels the release of just this one rule, passed as a single-element list,
                    // then confirms with a success notice.
                    RuleUtils.cancelRelease(Lists.newArrayList(ruleIdLong));
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                });
            }
                break;

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String nameString = e.getProperty().getName();
        switch (nameString){

            case RelationGraphConsolePlugin.model: {
                // Only changes to model are handled; the value is read back from the data model
                // rather than taken from the event args.
                DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(RelationGraphConsolePlugin.model);
                // Clearing the field leaves it null: nothing to rebuild then.
                if (modelDynamicObject == null) {
                    break;
                }
                Long modelIdLong = (Long) modelDynamicObject.getLong("id");
                List<ComboItem> comboItemList = new ArrayList<>(16);
                // Each business model of the chosen model becomes a combo item, labelled with its
                // name and valued with its id as a string, which the graph-by-model action later
                // parses back to Long.
                Map<Object, DynamicObject> busModelsByModelIdMap = BusinessModelServiceHelper.getInstance().getBusModelsByModelId(modelIdLong);
                for (DynamicObject busModelObjByDataset : busModelsByModelIdMap.values()) {
                    comboItemList.add(new ComboItem(new LocaleString(busModelObjByDataset.getString("name")), busModelObjByDataset.getString("id")));
                }
                ComboEdit comboEdit = (ComboEdit) this.getControl(RelationGraphConsolePlugin.biz_model);
                // The item list is replaced even when it is empty, which clears old choices; in
                // that case biz_model keeps whatever value it held before.
                comboEdit.setComboItems(comboItemList);
                if(comboItemList.size() > 0){
                    // The first item is selected automatically, so the graph action has a business
                    // model to use without a further pick.
                    this.getModel().setValue(RelationGraphConsolePlugin.biz_model, comboItemList.get(0).getValue());
                }

            }

            break;

            default:
                break;

        }


    }

}
