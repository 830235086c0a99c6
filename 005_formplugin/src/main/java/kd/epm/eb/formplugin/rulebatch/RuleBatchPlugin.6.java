package kd.epm.eb.formplugin.rulebatch;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.DynamicEditUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量规则方案
 *
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Dispatches front-end custom events by name. A blank name is ignored and unknown names fall
     * through. State between requests lives in the page cache: the plan, page context, ModelPojo,
     * and cell and row pojos. Several cases work in pairs. The first asks a custom control for
     * saveModelPojo with a follow-up event name, and the follow-up case reads the returned
     * ModelPojo from its args.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String eventNameString = customEventArgs.getEventName();
        if (StringUtils.isBlank(eventNameString)) {
            return;
        }
        switch (eventNameString) {
            //增加个性维度
            case "showDimForRuleRow":
                new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow();
                break;
            //删除个性维度
            case "deleteRuleRangMember":
                new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                break;
            //删除个性维度
            case "deleteRuleRangPojo":
                new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                break;
            case "showRangeDimMembForm":
                new RuleBatchRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                break;
            case "showMembRange":
                new RuleBatchTextJsAction(this, customEventArgs).showMembRange();
                break;
            case "clearMemberRange":
                new RuleBatchTextJsAction(this, customEventArgs).clearMemberRange();
                break;
            //处理维度成员选中的节点
            case "frontCallEndDealDimMemberClick":
                new RuleBatchTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                break;
            case "frontCallEndUpdateFormulaOrFunction":
                new RuleBatchTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                break;
            case "entryEntityRowChangeUpdate":
                new RuleBatchTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                break;
            case "showFunctionNewPage":
                new RuleBatchTextJsAction(this, customEventArgs).showFunctionNewPage();
                break;
            case "showFunctionEditPage":
                new RuleBatchTextJsAction(this, customEventArgs).showFunctionEditPage();
                break;
            case "functionChangeUpdate":
                new RuleBatchTextJsAction(this, customEventArgs).functionChangeUpdate();
                break;
            case "saveModelPojo":
                LambdaUtils.run(() -> {
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    // This must be cached first, because ruleBatchCustomControlSaveModelPojo reads
                    // the ModelPojo from the cache, not from its own args.
                    CacheUtils.put(getPageCache(), modelPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    EvalPojo evalPojo = new EvalPojo();
                    // The expression stores the values of checked checkboxes under
                    // select_row_array in argMap. For a page id abc, the selector is
                    // #rulebatch_customcontrolap_abc input[type='checkbox']:checked.
                    String string = StrUtils.format(
                            "argMap.set('{}', CommonUtils.getLambdaArray($(\"#{}_{} input[type='checkbox']:checked\"), function(item) {return item.value}))",
                            "select_row_array", "rulebatch_customcontrolap", getView().getPageId());
                    evalPojo.setEvalStringList(Lists.newArrayList(string));
                    commonComponentModelPojo.setEvalPojo(evalPojo);
                    // This asks the rule-batch control to run the expression and answer with the
                    // ruleBatchCustomControlSaveModelPojo event.
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo,
                            "ruleBatchCustomControlSaveModelPojo");
                });
                break;
            case "showtypeFunction":
                showtypeFunction(customEventArgs);
                break;
            case "fuzzyMatching":
                RuleUtils.fuzzyMatching(getCustomControl(), customEventArgs);
                break;
            case "selectFuzzyMatchingMember":
                RuleUtils.selectFuzzyMatchingMember(getCustomControl(), customEventArgs);
                break;
            case "clickRuleRangMemberPojo":
                RuleUtils.openPropDynamicEntryEntity(getView(), customEventArgs);
                break;
            //选择成员
            case "selectMember":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // This value must already be cached by the dimmember case before this event
                    // arrives.
                    String dimensionNumberString = getPageCache().get("dimensionNumberString");
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                    Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                    MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong,
                            NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                    f7Param.setBusModelId(businessModelIdLong);
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        LambdaUtils.run(() -> {
                            // Once the plan has released rules or is marked created, Account
                            // members are limited to the plan's own dataset. Before that, the
                            // allowed datasets depend on the left-side dimension.
                            if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())
                                    || Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                                //模板规则行 关联的数据集
                                f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                            } else {
                                List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
                                        .getDataSetIdByBizModelId(businessModelIdLong);
                                if (SysDimensionEnum.Account.getNumber()
                                        .equals(ruleManageRowPojo.getDimensionNumberString())) {
                                    //左=科目，取业务模型下的全部数据集
                                    f7Param.setDatasetIds(dataSetIdLongList);
                                } else {
                                    //左!=科目
                                    //获取该维度所在的数据集
                                    Dimension dimension = modelCacheHelper
                                            .getDimension(ruleManageRowPojo.getDimensionNumberString());
                                    // The Account selector gets the business model's datasets
                                    // intersected with the datasets that contain the left
                                    // dimension. For example, {1,2,3} and {2,3,4} give [2,3]. With
                                    // no overlap the list is empty.
                                    Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance()
                                            .queryDataSetsByDimId(dimension.getId());
                                    //取交集
                                    f7Param.setDatasetIds(new ArrayList<>(
                                            CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                                }
                            }
                        });
                    } else {
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            f7Param.setShowVariable(true);
                            f7Param.setVariableType(1);
                        }
                        Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                        Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                        // A dimension with no view in this business model is passed as view id 0
                        // instead of null.
                        if (viewIdLong == null) {
                            viewIdLong = 0L;
                        }
                        f7Param.setViewId(viewIdLong);
                    }
                    f7Param.setVerifyPermission(false);
                    NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "selectMember"));
                });
                break;
            case "dimmember":
                LambdaUtils.run(() -> {
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    // The dimension number is read back by selectMember. That event comes back
                    // from the control after the saveModelPojo request below.
                    getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    getPageCache().put("dimensionNumberString", dimensionNumberString);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "selectMember");
                });
                break;
            case "dealRangeDimMembClean":
                LambdaUtils.run(() -> {
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    getPageCache().put("dimensionNumberString", dimensionNumberString);
                    // This case caches the same values as dimmember but opens no selector. The
                    // selection handler runs at once with null return data.
                    dealSelectMemberReturnData(null);
                });
                break;
            //增加个性维度
            case "add_individual_dimension":
                // This is the same action as showDimForRuleRow, but run through LambdaUtils.run.
                LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow());
                break;
            //删除个性维度
            case "deleteIndividualRuleRangePojo":
                LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo());
                break;
            //切换当前的维度
            case "belongdimension":
                LambdaUtils.run(() -> {
                    // Raw event args are kept in the page cache for the confirm callback.
                    // leftdataset and re_edit_rule_template use the same key, so only the latest
                    // pending request is kept.
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？",
                                    "RuleManagePlugin2_89", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("belongdimension", this));
                });
                break;
            case "checkboxfield":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
                    DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity",
                            currentDimRowInt);
                    String dimensionNumberString = dynamicObject.getString("dimensionnum");
                    boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    String currentFormulaPojoUuidString = CacheUtils.get(getPageCache(),
                            "currentFormulaPojo");
                    // The target formula is the one whose uuid matches the currentFormulaPojo
                    // value in the page cache.
                    FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> {
                        return currentFormulaPojoUuidString.equals(item.getUuidString());
                    });
                    List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                    if (individualDimensionNumberStringList == null) {
                        individualDimensionNumberStringList = new ArrayList<>(1);
                    }
                    Boolean continueBoolean = LambdaUtils.get(() -> {
                        //不启用-0
                        if (!individualDimensionBoolean) {
                            return true;
                        }
                        //成员维度中找
                        FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                                item -> dimensionNumberString.equals(item.getDimNumber()));
                        // If the formula's non-main members hold no member of this dimension,
                        // enabling is allowed. For Account, a tip about the dataset restriction is
                        // also shown.
                        if (formulaMembPojo == null) {
                            //启用 and 科目：提示后继续
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                getView().showTipNotification(ResManager.loadKDString(
                                        "科目为个性维度时，仅支持选择与左等式成员为同一数据集的科目。", "RuleBatchPlugin_62",
                                        "epm-eb-formplugin", new Object[0]));
                            }
                            return true;
                        }
                        //存在维度成员-1
                        CacheUtils.put(getPageCache(), "no_operation_property_changed",
                                "no_operation_property_changed");
                        // The no_operation_property_changed flag is cached before the checkbox is
                        // reset, so it is present when that programmatic change is processed. The
                        // box is cleared because a dimension cannot hold both a member and the
                        // individual flag.
                        getModel().setValue("checkboxfield", null, currentDimRowInt);
                        getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅能二选一",
                                "RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
                        return false;
                    });
                    if (!continueBoolean) {
                        return;
                    }
                    //更新公式上的个性维度
                    if (individualDimensionBoolean && !individualDimensionNumberStringList
                            .contains(dimensionNumberString)) {
                        individualDimensionNumberStringList.add(dimensionNumberString);
                    } else {
                        individualDimensionNumberStringList.remove(dimensionNumberString);
                    }
                    formulaPojo.setIndividualDimensionNumberStringList(individualDimensionNumberStringList);
                    // A common range entry is added only when all of these hold: the flag is being
                    // enabled, the dimension is not the left one, and it is in neither the common
                    // nor the individual range list. The dimension must also be usable in the plan
                    // dataset. An empty usable set adds nothing.
                    LambdaUtils.run(() -> {
                        if (!individualDimensionBoolean) {
                            return;
                        }
                        if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                            return;
                        }
                        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList,
                                item -> dimensionNumberString.equals(item.getNumberString()));
                        if (ruleRangePojo != null) {
                            return;
                        }
                        RuleRangePojo individualRuleRangePojo = LambdaUtils
                                .getTarget(ruleManageRowPojo.getIndividualRuleRangePojoList(),
                                        item -> dimensionNumberString.equals(item.getNumberString()));
                        if (individualRuleRangePojo != null) {
                            return;
                        }
                        if (ruleRangePojoList == null) {
                            ruleRangePojoList = new ArrayList<>(16);
                            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                        }
                        IModelCacheHelper modelCacheHelper = ModelCacheContext
                                .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
                        Set<String> canUsedDimensionNumberStringSet = RuleBatchUtils
                                .getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
                        //可用维度才加入规则范围
                        if (CollectionUtils.isNotEmpty(canUsedDimensionNumberStringSet)
                                && canUsedDimensionNumberStringSet.contains(dimensionNumberString)) {
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
                            // The entry joins the list before its fields are set. Its id, number
                            // and name come from the model cache dimension.
                            ruleRangePojoList.add(newRuleRangePojo);
                            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                            newRuleRangePojo.setNumberString(dimension.getNumber());
                            newRuleRangePojo.setNameString(dimension.getName());
                        }
                    });
                    // The changed ModelPojo is sent back to the custom control even when no range
                    // entry was added.
                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                });
                break;
            case "build_table":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(ruleManageRowPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                    // The execute range is taken from the page context. The template is checked
                    // before it is cached, so a template that fails the check is not stored by
                    // this case.
                    RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    // The plan is cached before the confirmation opens, so it already holds this
                    // template when build_table_confirm comes back.
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // If rows already exist, the user is asked first, because a rebuild clears
                    // every individual setting, as the confirmation text states. With no rows the
                    // table is built at once.
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                        dynamicAlertPojo.setPageTitleString(
                                ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin",
                                        new Object[0]));
                        dynamicAlertPojo.setTitleString(ResManager
                                .loadKDString("确认重新构建表单？", "RuleBatchListPlugin_8", "epm-eb-formplugin",
                                        new Object[0]));
                        dynamicAlertPojo.setMessageString(ResManager
                                .loadKDString("已构建表单，再次构建表单所有已设置的个性设置内容将会被清空，请确认是否要继续操作？",
                                        "RuleBatchListPlugin_11", "epm-eb-formplugin", new Object[0]));
                        DynamicAlertUtils
                                .openDynamicAlert(getView(), dynamicAlertPojo,
                                        new CloseCallBack(this, "build_table_confirm"));
                        return;
                    }
                    buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                });
                break;
            case "btn_rule_batch_add_rule":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //选中的行
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    //已选
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //取消全选
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                    if (ruleBatchPlanRowPojoList == null) {
                        ruleBatchPlanRowPojoList = new ArrayList<>(1);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
                    }
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
                    // Row id and rule id come from two separate global ids here. A copied row
                    // instead reuses its new rule id as its row id.
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, ruleBatchPlanRowPojo);
                    // The new row is appended before the cell-count check, so the check includes
                    // it. If the check throws, the cache write below is skipped.
                    ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
                    //check 最大设置单元格数量
                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils
                            .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            case "btn_rule_batch_copy_rule":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // In copy, the cell-count check runs before the copies are appended, so it
                    // counts the rows as they were before copying.
                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //已选
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //取消全选
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    // Copies keep the plan order of the selected rows and are appended at the end.
                    // Each copy gets a fresh rule id, which also becomes its row id, starts
                    // disabled and receives a new number.
                    List<RuleBatchPlanRowPojo> deepCloneRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                            .getRuleBatchPlanRowPojoList().stream().filter(
                                    item -> idStringList.contains(item.getIdString())).map(item -> {
                                RuleBatchPlanRowPojo deepCloneRuleBatchPlanRowPojo = ((RuleBatchPlanRowPojo) JsonUtils
                                        .deepClone(item));
                                deepCloneRuleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                                deepCloneRuleBatchPlanRowPojo
                                        .setIdString(ObjUtils.getString(deepCloneRuleBatchPlanRowPojo.getRuleIdLong()));
                                deepCloneRuleBatchPlanRowPojo.setEnableBoolean(false);
                                RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo,
                                        deepCloneRuleBatchPlanRowPojo);
                                return deepCloneRuleBatchPlanRowPojo;
                            }).collect(Collectors.toList());
                    ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(deepCloneRuleBatchPlanRowPojoList);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils
                            .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            case "btn_rule_batch_deleterule":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // The lock key is RuleManagePlugin3's class name plus the model id. Delete,
                    // save, release and cancel-release here all use this same key, so they run one
                    // at a time per model.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                                if (CollectionUtils.isEmpty(idStringList)) {
                                    getView().showTipNotification(ResManager.loadKDString("请至少选择一行",
                                                    "RuleBatchPlugin_31", "epm-eb-formplugin", new Object[0]));
                                    return;
                                }
                                ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                                //设置页面高宽
                                RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>>
                                        matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> idStringList.contains(item.getIdString()));
                                //查询是否存在已发布的记录
                                Set<Long> ruleIdLongSet = matchedAndNotMatchedListPair.getLeft().stream()
                                        .map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                                // Only rules of this model with enabled status block the delete.
                                // The message lists their numbers joined by commas, for example
                                // R001,R002.
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                        .field("fid", "fnumber")
                                        .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                        .whereIn("fid", ruleIdLongSet)
                                        .whereEqual("fstatus",
                                                EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
                                if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                                    String messageString = ebBizrulesetList.stream()
                                            .map(item -> item.getNumberString())
                                            .collect(Collectors.joining(","));
                                    throw new KDBizException(ResManager
                                            .loadResFormat("%1为已发布的规则，不允许删除，请先取消发布",
                                                    "RuleBatchPlugin_36", "epm-eb-formplugin",
                                                    new Object[]{messageString}));
                                }
                                // Relation rows are keyed by the plan row id, not the rule id. For
                                // copied rows the two values are equal; for added rows they are
                                // two separate ids.
                                List<Long> ruleBatchRelationIdList = matchedAndNotMatchedListPair.getLeft().stream()
                                        .map(item -> ObjUtils.getLong(item.getIdString()))
                                        .collect(Collectors.toList());
                                //删除批量规则关系
                                RuleBatchUtils.deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(),
                                        ruleBatchRelationIdList);
                                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(matchedAndNotMatchedListPair.getRight());
                                //刷新控件数据
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                });
                break;
            case "delete_rule_batch_cell_content":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // Width and height are already cached at this point, so an unmatched cell type
                    // still keeps the new size. The cell arrives as Base64-encoded JSON under
                    // ruleBatchCellPojo.
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    String ruleBatchCellPojoJsonString = StrUtils
                            .getBase64unEncodeString(jsonNode.get("ruleBatchCellPojo").asText());
                    RuleBatchCellPojo ruleBatchCellPojo = JsonUtils
                            .readValue(ruleBatchCellPojoJsonString, RuleBatchCellPojo.class);
                    switch (ruleBatchCellPojo.getTypeString()) {
                        case "rule_batch_rule_left_scope":
                            LambdaUtils.run(() -> {
                                CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                // Every left scope entry of the cell's dimension is dropped.
                                // Entries of other dimensions keep their order.
                                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanRowPojo
                                        .getLeftRuleBatchPlanFormulaPojo()
                                        .getRuleBatchPlanScopePojoList().stream().filter(
                                                item -> !ruleBatchCellPojo.getDimensionNumberString()
                                                        .equals(item.getDimensionNumberString()))
                                        .collect(Collectors.toList());
                                ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()
                                        .setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                            break;
                        case "rule_batch_rule_right_scope":
                            LambdaUtils.run(() -> {
                                CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo
                                        .getRightRuleBatchPlanFormulaPojoList();
                                // The right formula is the one whose formula uuid equals the
                                // cell's unique key.
                                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils
                                        .getTarget(rightRuleBatchPlanFormulaPojoList,
                                                item -> ruleBatchCellPojo.getUniqueKeyString()
                                                        .equals(item.getFormulaPojo().getUuidString()));
                                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo
                                        .getRuleBatchPlanScopePojoList();
                                ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(
                                        item -> !ruleBatchCellPojo.getDimensionNumberString()
                                                .equals(item.getDimensionNumberString()))
                                        .collect(Collectors.toList());
                                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                            break;
                        default:
                            break;
                    }
                });
                break;
            case "edit_rule_batch_cell":
                //名称 文件维度和范围 公式维度和范围 注释
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    String ruleBatchCellPojoJsonString = StrUtils
                            .getBase64unEncodeString(jsonNode.get("ruleBatchCellPojo").asText());
                    RuleBatchCellPojo ruleBatchCellPojo = JsonUtils
                            .readValue(ruleBatchCellPojoJsonString, RuleBatchCellPojo.class);
                    CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                    // select_all flips the plan's select-all flag. Turning it on selects every row
                    // id, and turning it off clears the selection. If there are no rows, turning
                    // it on leaves the selection unchanged.
                    if ("select_all".equals(ruleBatchCellPojo.getTypeString())) {
                        //切换全选
                        ruleBatchPlanPojo
                                .setSelectAllBoolean(!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean()));
                        LambdaUtils.run(() -> {
                            if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                                //取消全选时清空选中
                                ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                return;
                            }
                            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo
                                    .getRuleBatchPlanRowPojoList();
                            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                                return;
                            }
                            List<String> rowIdStringList = ruleBatchPlanRowPojoList.stream()
                                    .map(item -> item.getIdString())
                                    .collect(Collectors.toList());
                            ruleBatchPlanPojo.setSelectRowIdStringList(rowIdStringList);
                        });
                        //刷新控件数据
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils
                                .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        return;
                    }
                    // Rows are matched by row id. The name and note editors still open when no row
                    // matches.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                            item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                    // For the number cell, the row is cached and the control is asked for the
                    // current template. The answer arrives as preview_or_open_batch_rule.
                    if ("rule_batch_rule_info_number".equals(ruleBatchCellPojo.getTypeString())) {
                        CacheUtils.put(getPageCache(), ruleBatchPlanRowPojo);
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                                "preview_or_open_batch_rule");
                        return;
                    }
                    //名称-弹出编辑
                    if ("rule_batch_rule_info_name".equals(ruleBatchCellPojo.getTypeString())) {
                        DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                        // The decoded cell JSON travels with the editor, which returns under the
                        // edit_rule_batch_cell action id.
                        dynamicEditPojo.setParamString(ruleBatchCellPojoJsonString);
                        dynamicEditPojo.setTitleString(ResManager
                                .loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin", new Object[0]));
                        if (ruleBatchPlanRowPojo != null) {
                            dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNameString());
                        }
                        // The name editor allows at most 50 characters.
                        dynamicEditPojo.setMaxLenthInteger(50);
                        DynamicEditUtils
                                .open(getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    //注释-弹出编辑
                    if ("rule_batch_rule_info_note".equals(ruleBatchCellPojo.getTypeString())) {
                        DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                        dynamicEditPojo.setParamString(ruleBatchCellPojoJsonString);
                        dynamicEditPojo.setTitleString(ResManager
                                .loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                        if (ruleBatchPlanRowPojo != null) {
                            dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNoteString());
                        }
                        // The note editor allows at most 300 characters.
                        dynamicEditPojo.setMaxLenthInteger(300);
                        DynamicEditUtils
                                .open(getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    // Right-scope cells use a single-member selector built from the template row's
                    // model and business model. Account is limited to the plan dataset.
                    if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                        String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong,
                                NewF7Utils.getDimension(modelIdLong, dimensionNumberString),
                                ListSelectedRow.class.getName());
                        f7Param.setBusModelId(businessModelIdLong);
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            //模板规则行 关联的数据集
                            f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                        } else {
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                f7Param.setShowVariable(true);
                                f7Param.setVariableType(1);
                            }
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper
                                    .getViewsByBusModel(businessModelIdLong);
                            Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                            if (viewIdLong == null) {
                                viewIdLong = 0L;
                            }
                            f7Param.setViewId(viewIdLong);
                        }
                        f7Param.setVerifyPermission(false);
                        NewF7Utils
                                .openF7(getView(), f7Param, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                    // Metric opens a single selector that allows only leaf members. It preselects
                    // the first member of the row's left Metric scope when that member resolves in
                    // the business model's Metric view.
                    if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                        MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
                                NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(),
                                        SysDimensionEnum.Metric.getNumber()),
                                ListSelectedRow.class.getName());
                        memberF7Parameter.setBusModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                        memberF7Parameter.setOnlySelLeaf(true);
                        LambdaUtils.run(() -> {
                            if (ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo() == null) {
                                return;
                            }
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()
                                            .getRuleBatchPlanScopePojoList(),
                                    item -> item.getDimensionNumberString().equals(dimensionNumberString));
                            if (ruleBatchPlanScopePojo == null) {
                                return;
                            }
                            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                            if (CollectionUtils.isEmpty(memberPojoList)) {
                                return;
                            }
                            IModelCacheHelper modelCacheHelper1 = ModelCacheContext
                                    .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                            Map<String, Long> viewMap = modelCacheHelper1
                                    .getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                            Member member = modelCacheHelper1.getMember(SysDimensionEnum.Metric.getNumber(),
                                    viewMap.get(SysDimensionEnum.Metric.getNumber()),
                                    memberPojoList.get(0).getMemberNumberString());
                            if (member != null) {
                                memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                            }
                        });
                        memberF7Parameter.setVerifyPermission(false);
                        NewF7Utils.openF7(getView(), memberF7Parameter,
                                new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    Long viewIdLong = RuleJsUtils
                            .getViewId(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(),
                                    dimensionNumberString);
                    // All other dimensions open a range selector whose qFilters limit members by
                    // dataset.
                    RangeF7Param rangeF7Param = new RangeF7Param();
                    rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                    rangeF7Param.setCloseCallBack(new CloseCallBack(this, "edit_rule_batch_cell"));
                    //设置成员过滤条件-按数据集过滤
                    LambdaUtils.run(() -> {
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            rangeF7Param.setqFilters(Lists.newArrayList(
                                    new QFilter("dataset", "=",
                                            ruleBatchPlanPojo.getDatasetIdLong())));
                            return;
                        }
                        IModelCacheHelper modelCacheHelper1 = ModelCacheContext
                                .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        Dimension dimension1 = modelCacheHelper1.getDimension(dimensionNumberString);
                        Set<Long> dataSetIdLongSet = DatasetServiceHelper.getInstance()
                                .queryDataSetsByDimId(dimension1.getId());
                        List<Long> dataSetIdByBizModelIdLongList = DatasetServiceHelper.getInstance()
                                .getDataSetIdByBizModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                        // Datasets that hold the dimension are narrowed to the business model's
                        // datasets; for example, {1,2,4} and [2,3,4] leave {2,4}.
                        dataSetIdLongSet.retainAll(dataSetIdByBizModelIdLongList);
                        rangeF7Param.setqFilters(
                                Lists.newArrayList(new QFilter("dataset", "in", dataSetIdLongSet)));
                    });
                    IModelCacheHelper modelCacheHelper = ModelCacheContext
                            .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                    // The property filter is shown only for dimensions with custom properties.
                    rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                        rangeF7Param.setIsNeedVar("isNeedVar");
                        rangeF7Param.setMultiVariable(true);
                    }
                    LambdaUtils.run(() -> {
                        if (!SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumberString)) {
                            return;
                        }
                        rangeF7Param.setEnableView(true);
                    });
                    // Existing left-scope members of this dimension become the preset conditions.
                    // The range name is mapped to its RangeEnum index, passed as a string.
                    LambdaUtils.run(() -> {
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo
                                .getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo == null) {
                            return;
                        }
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
                                leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(),
                                item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                        if (ruleBatchPlanScopePojo == null) {
                            return;
                        }
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            return;
                        }
                        List<MemberCondition> memberConditionList = new ArrayList<>(16);
                        MemberPropCache memberPropCache = MemberPropCacheService
                                .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        for (MemberPojo memberPojo : memberPojoList) {
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
                            MemberCondition memberCondition = new MemberCondition(memberPojo.getMemberNumberString(),
                                    memberPojo.getMemberNameString(), "",
                                    ObjUtils.getString(rangeEnum.getIndex()));
                            memberCondition.setProp(Boolean.TRUE.equals(memberPojo.getPropBoolean()));
                            if (memberCondition.isProp()) {
                                CustomPropertyValue customPropertyValue = MemberPropCache
                                        .getCustomPropertyValue(memberPropCache,
                                                memberPojo.getLongMemberNumberString());
                                // Property conditions use the long number <property number>!<value
                                // number>; for example, P1 and V2 give P1!V2.
                                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!"
                                        + customPropertyValue.getNumber());
                            }
                            memberCondition.setId(ObjUtils.getString(memberPojo.getMemberIdLong()));
                            memberCondition.setVariable(Boolean.TRUE.equals(memberPojo.getVariableBoolean()));
                            memberConditionList.add(memberCondition);
                        }
                        rangeF7Param.setCon_list(memberConditionList);
                    });
                    CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString,
                            viewIdLong, getView(), rangeF7Param);
                });
                break;
            case "ruleBatchCustomControlSaveModelPojo":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                ModelPojo modelPojo = CacheUtils.get(getPageCache(), ModelPojo.class);
                                ruleBatchPlanPojo
                                        .setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                                // The plan name comes from the form's name field, not from the
                                // cached plan.
                                ruleBatchPlanPojo.setNameString(ObjUtils.getString(getModel().getValue("name")));
                                //保存已有规则
                                RuleBatchUtils.save(ruleBatchPlanPojo);
                                writeLog(ResManager
                                                .loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("保存成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                                        "RuleBatchPlugin_5", "epm-eb-formplugin", new Object[0]));
                            });
                });
                break;
            case "leftdataset":
                LambdaUtils.run(() -> {
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    getView().showConfirm(ResManager.loadKDString("切换左等式所属数据集会清空当前的公式，是否继续？",
                                    "RuleBatchPlugin_29", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("leftdataset", this));
                });
                break;
            case "executerange":
                LambdaUtils.run(() -> {
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // The execute range is copied onto the template before the check, so the check
                    // sees the new value.
                    templateRuleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                    // Check failures of any kind are caught so the execute range can be rolled
                    // back and the message shown as an error. The plan cache is left unchanged.
                    Throwable throwable = null;
                    try {
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    } catch (Throwable checkThrowable) {
                        throwable = checkThrowable;
                    }
                    if (throwable != null) {
                        rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(throwable.getMessage());
                        return;
                    }
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                });
                break;
            case "btn_rule_batch_release":
                LambdaUtils.run(() -> {
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //check 选中行是否都存在左等式范围
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, idStringList);
                    //check 选中行是否存在已发布的规则
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
                            .get(getPageCache(), RuleBatchPageContextPojo.class);
                    // The selection is stored in the page context, not the plan. The release
                    // template case reads it from there after the round trip.
                    ruleBatchPageContextPojo.setSelectRowIdStringList(idStringList);
                    List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(
                            item -> ruleBatchPageContextPojo.getSelectRowIdStringList()
                                    .contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());
                    // The request fails when any selected rule is already released, before the
                    // front end is asked for the template.
                    RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                            "btn_rule_batch_release_rule_template");
                });
                break;
            case "btn_rule_batch_release_rule_template":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    // The template is cached before it is checked. A failing check still leaves
                    // the template sent by the front end in the cached plan.
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                                        .filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList()
                                                .contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(
                                                Collectors.toList());
                                //规则ID -> 行序号
                                Map<Long, Integer> ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                                // Positions are 1-based over all plan rows, not only the selected
                                // ones. For example, rows [r7, r9, r4] give r7→1, r9→2 and r4→3. A
                                // rule id that appears twice keeps the position of its last row.
                                int sizeInt = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().size();
                                for (int i = 0; i < sizeInt; i++) {
                                    ruleBatchPlanRowPojoMap.put(
                                            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().get(i).getRuleIdLong(),
                                            i + 1);
                                }
                                List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils
                                        .getRuleManageRowPojoList(ruleBatchPlanPojo, ruleIdLongList);
                                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                    ruleManageRowPojo.setReadOnlyBoolean(false);
                                    if (StringUtils.isBlank(ruleManageRowPojo.getNameString())) {
                                        //选中的规则里面存在未设置规则信息中的名称项，无法发布
                                        throw new KDBizException(ResManager.loadKDString("规则信息中的名称未设置",
                                                "RuleBatchPlugin_6", "epm-eb-formplugin", new Object[0]));
                                    }
                                    // The order is looked up by the rule row's id parsed as a
                                    // long. A generated row whose id is not one of the plan's rule
                                    // ids gets a null order number.
                                    ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                                    ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                                }
                                Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                                    Set<Long> ruleIdLongSet = ruleManageRowPojoList.stream()
                                            .map(item -> ObjUtils.getLong(item.getIdString()))
                                            .collect(Collectors.toSet());
                                    // Account and function entries keyed by these rule ids are
                                    // removed inside the same guarded call as the save. A failure
                                    // in either delete or in the save stops the release before the
                                    // plan is saved or the release page opens.
                                    DeleteServiceHelper.delete("eb_bizrulesetacc",
                                            CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                    DeleteServiceHelper.delete("eb_rulefunctionsentity",
                                            CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                    RuleUtils.saveRuleManageRowPojoList(ruleManageRowPojoList);
                                    return true;
                                });
                                // Any result other than TRUE ends the release here. The plan is
                                // not saved, and the release page does not open.
                                if (!Boolean.TRUE.equals(successBoolean)) {
                                    return;
                                }
                                // This repeats the released-rule check from
                                // btn_rule_batch_release, now under the model lock and after the
                                // round trip to the front end.
                                RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                                ruleBatchPlanPojo.setSelectRowIdStringList(ruleBatchPageContextPojo.getSelectRowIdStringList());
                                ruleBatchPlanPojo.setNameString(ObjUtils.getString(getModel().getValue("name")));
                                //保存已有规则
                                RuleBatchUtils.save(ruleBatchPlanPojo);
                                writeLog(ResManager
                                                .loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("保存成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager
                                        .loadKDString("保存批量规则方案成功", "RuleBatchPlugin_50",
                                                "epm-eb-formplugin", new Object[0]));
                                //规则发布
                                ruleBatchPageContextPojo.setReleaseRuleIdLongList(ruleIdLongList);
                                // Context and plan are cached before the release page opens, so
                                // the cache matches the rule ids and plan JSON passed to it. The
                                // page closes under the
                                // RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING action id.
                                CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                //发布自定义
                                RuleReleasePojo ruleReleasePojo = RuleReleaseUtils.getRuleReleasePojo(ruleIdLongList);
                                ruleReleasePojo.setTypeString("RULE_BATCH");
                                //发布批量公式字符串
                                ruleReleasePojo.setParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                                RuleReleaseUtils.openRuleReleasePlugin(getView(), ruleReleasePojo,
                                        new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                            });
                });
                break;
            case "btn_batch_cancel_release":
                LambdaUtils.run(() -> {
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Here the selection goes on the plan itself, because
                    // btn_batch_cancel_release_template filters rows by the plan's selection.
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //check 存在未发布的规则，阻止取消发布
                    //check ruleBatchPlanPojo.getReleaseRuleIdLongList()是否包含 选中的其中至少一个规则
                    RuleBatchUtils.ruleBatchCancelReleaseCheck(ruleBatchPlanPojo);
                    //通过前端获取行状态
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                            "btn_batch_cancel_release_template");
                });
                break;
            case "btn_batch_cancel_release_template":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                        .getRuleBatchPlanRowPojoList().stream().filter(
                                                item -> ruleBatchPlanPojo.getSelectRowIdStringList()
                                                        .contains(item.getIdString())).collect(Collectors.toList());
                                if (CollectionUtils.isEmpty(filterRuleBatchPlanRowPojoList)) {
                                    return;
                                }
                                //check下是否有没发布的
                                //查询规则是否已发布
                                Set<Long> ruleIdLongSet = filterRuleBatchPlanRowPojoList.stream()
                                        .map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                    return;
                                }
                                RuleBatchUtils.checkExistNotReleasedRule(ruleIdLongSet);
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                        .field("fid").whereIn("fid", ruleIdLongSet)
                                        .whereEqual("fstatus",
                                                EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
                                // Only rules that are still enabled are cancelled and deleted. If
                                // none of the selected rules is enabled, the whole request fails.
                                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                    throw new KDBizException(ResManager
                                            .loadKDString("选择的规则都是未发布状态，请选择已发布的规则",
                                                    "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
                                }
                                //取消发布已发布的规则
                                Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream()
                                        .map(item -> item.getIdLong()).collect(Collectors.toSet());
                                // Cancel runs before delete, and both use only the enabled ids.
                                // Afterwards every selected row is marked disabled, whether it was
                                // released or not.
                                RuleUtils.cancelRelease(enableRuleIdLongSet);
                                //删除规则及关联
                                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), enableRuleIdLongSet);
                                //回写发布规则
                                List<Long> releaseRuleIdLongList = ruleBatchPlanPojo.getReleaseRuleIdLongList().stream()
                                        .filter(item -> !enableRuleIdLongSet.contains(item))
                                        .collect(Collectors.toList());
                                // The plan's release list loses the cancelled ids; for example,
                                // [5,6,7] minus {6} gives [5,7]. The list must be non-null at this
                                // point.
                                ruleBatchPlanPojo.setReleaseRuleIdLongList(releaseRuleIdLongList);
                                for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                                }
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                //更新控件状态
                                if (CollectionUtils.isEmpty(releaseRuleIdLongList)) {
                                    getView()
                                            .setEnable(true, "belongdimension", "leftdataset", "executerange");
                                    getView().setEnable(true, "build_table", "re_edit_rule_template");
                                    // This branch runs only when releaseRuleIdLongList is empty
                                    // and has just been stored on the plan. The flag set here is
                                    // therefore always false, and the common scope becomes
                                    // editable again.
                                    ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(
                                            CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                                    modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                                    BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo
                                                    .getTemplateRuleManageRowPojo().getIdString(),
                                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),
                                            getPageCache());
                                    modelPojo.setRuleManageRowPojoList(Lists
                                            .newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                                }
                                //清空个性设置
                                clearDimmembentity();
                                writeLog(ResManager
                                                .loadKDString("取消发布", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("取消发布成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager
                                        .loadKDString("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin",
                                                new Object[0]));
                                // The table refresh is sent last, after the log entry and the
                                // success notice.
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                });
                break;
            case "re_edit_rule_template":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Any enabled rule under this plan blocks re-editing, and this check runs
                    // before the confirmation is shown.
                    List<EbBizruleset> enableEbBizrulesetList = RuleBatchUtils
                            .getEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(),
                                    Lists.newArrayList(ruleBatchPlanPojo.getIdLong()));
                    if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                        throw new KDBizException(ResManager.loadKDString("批量规则方案存在已发布的规则，不允许重新编辑规则模板",
                                "RuleBatchPlugin_56", "epm-eb-formplugin", new Object[0]));
                    }
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                    dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                    dynamicAlertPojo.setPageTitleString(
                            ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin",
                                    new Object[0]));
                    dynamicAlertPojo.setTitleString(ResManager
                            .loadKDString("确认是否重新编辑规则模板？", "RuleBatchPlugin_38", "epm-eb-formplugin",
                                    new Object[0]));
                    dynamicAlertPojo.setMessageString(ResManager
                            .loadKDString("重新编辑规则模板后，所有已设置的个性设置内容将会被清空，请确认是否要继续操作",
                                    "RuleBatchPlugin_37", "epm-eb-formplugin", new Object[0]));
                    DynamicAlertUtils
                            .openDynamicAlert(getView(), dynamicAlertPojo,
                                    new CloseCallBack(this, "re_edit_rule_template"));
                });
                break;
            case "preview_or_open_batch_rule":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // This row was cached by the rule_batch_rule_info_number cell before the round
                    // trip.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPlanRowPojo.class);
                    //如果存在已发布的规则则跳转查看
                    Long ruleIdLong = ruleBatchPlanRowPojo.getRuleIdLong();
                    EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                            .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                            .whereEqual("fid", ruleIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .getTarget();
                    // If the rule is not enabled in this model, a preview is generated from the
                    // plan. An enabled rule is opened read-only instead.
                    if (ebBizruleset == null) {
                        RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo,
                                Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
                        //生成规则预览
                        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo
                                .getRuleBatchPlanRowPojoList();
                        // This is the same 1-based position map as in release, built over all plan
                        // rows.
                        Map<Long, Integer> ruleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
                            Map<Long, Integer> _ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                            int sizeInt = ruleBatchPlanRowPojoList.size();
                            for (int i = 0; i < sizeInt; i++) {
                                _ruleBatchPlanRowPojoMap.put(ruleBatchPlanRowPojoList.get(i).getRuleIdLong(), i + 1);
                            }
                            return _ruleBatchPlanRowPojoMap;
                        });
                        List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils
                                .getRuleManageRowPojoList(ruleBatchPlanPojo, Lists.newArrayList(ruleIdLong));
                        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                            ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                        }
                        Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                            RuleUtils.checkAndReorganize(null, modelPojo);
                            return true;
                        });
                        // If checkAndReorganize fails, the preview is not opened.
                        if (!Boolean.TRUE.equals(successBoolean)) {
                            return;
                        }
                        LambdaUtils.forEach(ruleManageRowPojoList, (i, item) -> item.setReadOnlyBoolean(false));
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.setTypeString(OpenRulePojoTypeEnum.PREVIEW.name());
                        openRulePojo.setPreviewModelPojo(modelPojo);
                        RuleUtils.openRule(getView(), openRulePojo);
                        return;
                    }
                    //已发布-只读打开
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.singleRuleIdLong(ruleIdLong);
                    openRulePojo.setReadonlyBoolean(true);
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case "clearFormulaPojoList":
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // The event acts only when the page context dimension is Account; otherwise it
                    // is ignored.
                    if (!SysDimensionEnum.Account.getNumber()
                            .equals(ruleBatchPageContextPojo.getDimensionNumberString())) {
                        return;
                    }
                    if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
                        // A missing template is replaced with an empty Account template. An
                        // existing template keeps everything except its formulas.
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils
                                .getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
                    } else {
                        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setFormulaPojoList(null);
                    }
                    //清空成员界面数据
                    getModel().deleteEntryData("dimmembentity");
                    // The tree is rebuilt after the entry rows are cleared, using the template now
                    // held on the plan.
                    initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), getView(),
                            ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                });
                break;
            default:
                break;
        }
    }

}
