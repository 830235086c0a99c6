/*
 * Handles custom events from the rule editor's front-end formula control for the focused rule row.
 * Each public handler parses a ModelPojo (sometimes with a row and a formula) from the event args
 * JSON, then edits that row's formula list or range, fills the "dimmembentity" grid, or opens the
 * modal "eb_rulefunction" form with a close callback to the plugin. Several handlers end by
 * sending the whole ModelPojo back through invokeCustom "updateModelPojo". State between calls
 * lives in the page cache. showMembRange and showFunctionEditPage store the chosen formula's uuid
 * under "currentFormulaPojo", and entryEntityRowChangeUpdate and functionChangeUpdate later use it
 * to find the formula to change. Other cache keys are read once and then removed.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance wraps one event. Inherited accessors give the view, model, page cache and custom
 * control, and args carries the event's JSON payload that the handlers parse.
 */
public class RuleTextJsAction extends RuleJsAction{

    /**
     * Hands plugin and event args to RuleJsAction, whose args field and getPlugin() the handlers
     * below use. No parsing happens here.
     */
    public RuleTextJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }

    /*フロントから呼ばれた方法、成員範囲追加メソッド*/
    public void showMembRange() {
        // The payload is one JSON object with "modelPojo", "ruleManageRowPojo" and "formulaPojo"
        // nodes. For a member item, the handler validates the row, fills the range grid, remembers
        // the item's uuid and switches to the range tab.
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        FormulaPojo currentFormulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        // The row is looked up by id in modelPojo, and only the row found there is changed, so the
        // order number written below belongs to the row held in modelPojo's list.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        // An id with no matching row ends the event without any change or message.
        if(ruleManageRowPojo == null){
            return;
        }
        //校验：会计科目适用范围是否设置维成员
        LambdaUtils.run(() -> {
            // Rules whose main dimension is Account skip the check. Otherwise the Account entry of
            // the applicable range must exist and have at least one member, or the KDBizException
            // stops the event before the order number or the grid is touched.
            if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())){
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });

        //1 初始化:orderNumberInteger
        ruleManageRowPojo.setOrderNumberInteger(modelPojo.getRuleManageRowPojoList().indexOf(ruleManageRowPojo) + 1);
        //2 校验:左等式只能是成员
        if(!"member".equals(currentFormulaPojo.getTypeString())){
            // By this point the row's orderNumberInteger is its 1-based list position: the third
            // row gets 3, and a row indexOf cannot find gets 0. Items whose type is not "member"
            // stop here, leaving the grid and tab unchanged.
            return;
        }
        //3 构建：计算范围分录
        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
        // The list's first entry serves as the left-hand formula. rebuildEntryEntity does nothing
        // unless both it and the current item are members.
        this.rebuildEntryEntity(currentFormulaPojo, firstFormulaPojo, ruleManageRowPojo);

        //4 保存
        getPageCache().put("currentFormulaPojo", currentFormulaPojo.getUuidString());

        //5 自动跳转到“计算范围”标签页;
        Tab tab = this.getPlugin().getControl("tabap");
        // The uuid saved above is what entryEntityRowChangeUpdate later matches against the row's
        // formulas. The tab switch brings the refilled grid into view, and the grid is then
        // disabled for rows flagged read-only.
        tab.activeTab("rangetab");

        //6 如果是预置规则的话，不能变动
        getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "dimmembentity");
    }

    /**
     * Fills the "dimmembentity" grid with one row per dimension of the current member formula.
     * Each row gets the dimension number and a display name, plus the member (as name with number)
     * and its number in "dimmembernum" where one is known. The main-dimension row takes the
     * formula's own member. Other rows take the formula's non-main members, with variable members
     * resolved through ReportVarUtil, and dimensions holding duplicate members are left blank.
     */
    private void rebuildEntryEntity(FormulaPojo currentFormulaPojo, FormulaPojo firstFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
        // Either formula missing, or either one not of type "member", leaves the grid untouched,
        // old rows included.
        if(currentFormulaPojo == null || firstFormulaPojo == null
                || !"member".equals(currentFormulaPojo.getTypeString())
                || !"member".equals(firstFormulaPojo.getTypeString())){
            return;
        }
        //1 清空
        IDataModel dataModel = this.getModel();
        // The loop below writes rows by index starting at 0, which lines up with the newly created
        // rows only when the grid is empty first.
        dataModel.deleteEntryData("dimmembentity");
        //2 计算范围的维度
        Set<String> leftDimensionNumberStringSet = new HashSet(16);
        // Passing the set makes the helper also collect the left dataset's dimension numbers plus
        // Account. Dimensions outside that set get a leading asterisk below.
        List<Dimension> currentDimensionList = getDimensionForFormulaMember(leftDimensionNumberStringSet, currentFormulaPojo, ruleManageRowPojo);
        //3 重装：dimmemberentity
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Maps each dimension number to its view for the rule's business model. It is used only
        // for ordinary non-main members; the main member is looked up without a view.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        //3-1 预先处理notMainMemberPojo
        List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();
        // Keyed by dimension number. It stays empty when the formula has no non-main members, and
        // then every non-main grid row is left blank.
        Map<String, FormulaMembPojo> notMainMemberMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(notMainMemberList)){
            //处理notMainMemberList中维度重复的数据，当一个维度关联多个维成员时，推荐用户重新选择，不赋值到分录中
            Set<String> dimsionNumberStringSet = LambdaUtils.get(() -> {
                // Groups the non-main members by dimension and keeps only groups with more than
                // one entry. For example, two members of dimension X and one of Y yield the set
                // {X}.
                List<List<FormulaMembPojo>> formulaMembPojoListList = notMainMemberList.stream().collect(Collectors.groupingBy(item -> item.getDimNumber()))
                                                                                        .values()
                                                                                        .stream()
                                                                                        .filter(item -> CollectionUtils.isNotEmpty(item) && item.size() > 1)
                                                                                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(formulaMembPojoListList)) {
                    return Collections.emptySet();
                }
                // Each duplicated group contributes its shared dimension number once.
                return formulaMembPojoListList.stream().map(item -> item.get(0).getDimNumber()).collect(Collectors.toSet());
            });
            if(CollectionUtils.isNotEmpty(dimsionNumberStringSet)){
                // The tip names every duplicated dimension the model cache can resolve, joined
                // with commas. Numbers the cache cannot resolve are dropped from the message but
                // are still excluded from the map.
                String messageString = dimsionNumberStringSet.stream()
                                                             .map(item -> modelCacheHelper.getDimension(item))
                                                             .filter(item -> item != null)
                                                             .map(item -> item.getName())
                                                             .collect(Collectors.joining(","));

                this.getPlugin().getView().showTipNotification(ResManager.loadResFormat("成员范围中‘%1’维度存在多个成员，请重新选择", "RuleManagePlugin2_117", "epm-eb-formplugin", messageString));
            }
            // Members of duplicated dimensions are filtered out, so each remaining dimension has
            // exactly one entry and toMap cannot hit a duplicate key. A dimension left out here
            // gets no member in the grid.
            notMainMemberMap = notMainMemberList.stream()
                                                .filter(item -> {
                                                    if(dimsionNumberStringSet.contains(item.getDimNumber())){
                                                        return false;
                                                    }
                                                    return true;
                                                })
                                                 .collect(Collectors.toMap(FormulaMembPojo::getDimNumber, pojo -> pojo));
        }

        // Creates exactly one row per dimension, so rowIndex and the list position stay in step.
        this.getModel().batchCreateNewEntryRow("dimmembentity", currentDimensionList.size());
        int rowIndex = 0;
        for(Dimension dimension : currentDimensionList){
            String dimNum = dimension.getNumber();
            dataModel.setValue("dimensionnum", dimNum, rowIndex);
            String dimName = null;
            // A dimension outside the left dataset and not Account is shown with a leading "*".
            // For example, a right-side-only dimension named Z appears as "*Z".
            if(!leftDimensionNumberStringSet.contains(dimension.getNumber())){
                dimName = "*" + dimension.getName();
            }else{
                dimName = dimension.getName();
            }
            dataModel.setValue("dimension", dimName, rowIndex);
            // The rule's own main dimension always shows the formula's main member, found by its
            // number without a view.
            if(dimNum.equals(ruleManageRowPojo.getDimensionNumberString())){
                Member member = modelCacheHelper.getMember(dimNum, currentFormulaPojo.getNumberString());
                dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
            }else{
                FormulaMembPojo formulaMembPojo = notMainMemberMap.get(dimNum);
                // A dimension with no non-main member keeps an empty member cell.
                if(formulaMembPojo == null){
                    //未设置成员时不填充
                }else if(formulaMembPojo.isVariable()){
                    //变量成员
                    if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
                        // A variable with a blank number cannot be resolved. Its cell stays empty,
                        // an error notification is shown, and the loop continues with the next
                        // dimension.
                        getView().showErrorNotification(ResManager.loadResFormat("成员范围中‘%1’维度下维度成员不存在，请重新选择", "RuleManagePlugin2_121", "epm-eb-formplugin", dimension.getName()));
                    }else{
                        // Variable members take their name and number from the period-variable
                        // record for this model, dimension and variable number, not from the
                        // member cache.
                        DynamicObject periodvariableDynamicObject = ReportVarUtil.getPeriodvariableDynamicObject(modelIdLong, dimNum, formulaMembPojo.getNumberString());
                        String name = periodvariableDynamicObject.getString("name");
                        String number = periodvariableDynamicObject.getString("number");
                        dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(name, number), rowIndex);
                        dataModel.setValue("dimmembernum", number, rowIndex);
                    }
                }else{
                    // Ordinary non-main members are looked up by number within the business
                    // model's view for that dimension.
                    Member member = modelCacheHelper.getMember(dimNum, viewMap.get(dimNum), formulaMembPojo.getNumberString());
                    dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                    dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                }
            }
            // Advanced for every dimension, filled or not, keeping it aligned with the rows
            // created above.
            rowIndex++;
        }
    }

    /**
     * 获取当前公式成员涉及的维度
     * @param currentFormulaPojo
     * @param ruleManageRowPojo
     * @return
     */
    public static List<Dimension> getDimensionForFormulaMember(FormulaPojo currentFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
        // Same lookup without collecting the left dataset's dimension numbers.
        return getDimensionForFormulaMember(null, currentFormulaPojo, ruleManageRowPojo);
    }

    /**
     * 获取当前公式成员涉及的维度
     * @param leftDimensionNumberStringSet
     * @param currentFormulaPojo
     * @param ruleManageRowPojo
     * @return
     */
    public static List<Dimension> getDimensionForFormulaMember(Set<String> leftDimensionNumberStringSet, FormulaPojo currentFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
        //1 确认当前公式的会计科目,准备维度
        String currentFormulaPojoAccountMemberNumberString = LambdaUtils.get(() -> {
            // Builds the dimension list for a member formula. If the formula names an Account
            // member, that member's dataset supplies the dimensions; otherwise the left dataset
            // does. Account is then prepended and the list sorted by seq. The Account member is
            // the formula itself when the rule's main dimension is Account, and otherwise its
            // non-main member of that dimension.
            if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                return currentFormulaPojo.getNumberString();
            }
            FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(currentFormulaPojo.getNotMainMemberList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
            // A formula without an Account member leaves this number blank, and the left dataset
            // is used below.
            return LambdaUtils.ifPresent(accountFormulaMembPojo, item -> item.getNumberString());
        });

        // The left dataset's dimensions are always fetched, because they both fill the caller's
        // marker set and serve as the fallback list.
        List<Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        if(leftDimensionNumberStringSet != null){
            leftDimensionList.forEach(dimension -> leftDimensionNumberStringSet.add(dimension.getNumber()));
            // Account is added explicitly, so the Account row is never starred even when the left
            // dataset does not list it.
            leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        }
        List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
            if(StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)){
                // The fallback returns the same list object, so the Account entry inserted below
                // goes into it.
                return leftDimensionList;
            }
            //2 准备右侧维度数据
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), currentFormulaPojoAccountMemberNumberString);
            // The Account member's own dataset decides which dimensions the formula spans. For
            // example, an Account member bound to dataset D gives D's dimensions.
            return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
        });

        // Creates a separate Account dimension with id 0 and puts it first. The stream sort then
        // reorders by getSeq, and because the sort is stable, Account stays ahead of any entry
        // with an equal seq.
        Dimension accountDim = new Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
        rightDimensionList.add(0, accountDim);
        // Returns a new list in ascending seq order.
        return rightDimensionList.stream().sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
    }

    /**
     * 前端调用结束-维度成员点击处理函数
     */
    public void frontCallEndDealDimMemberClick(){
        //从pageCache中获取memberIdLongString
        Long memberIdLong = ObjUtils.getLong(this.getPageCache().get("memberIdLongString"));
        // Turns a selected member of the rule's main dimension into a new "member" formula item
        // and inserts it into the focused row. It then checks Metric data types, updates the
        // execute ranges and sends the model to the front end. The member id is removed from the
        // cache right after reading, so a repeated call finds nothing and returns.
        this.getPageCache().remove("memberIdLongString");
        if(memberIdLong == null){
            return;
        }
        //准备ModelPojo
        String eventArgsString = this.args.getEventArgs();
        // Here the whole payload is the ModelPojo itself, unlike the wrapped object in
        // showMembRange.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        //校验
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return;
        }

        //准备ruleManageRowPojo
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // Read-only rows are never edited.
        if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
            return;
        }

        //将当前维度成员转换为FormulaPojo数据
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
        // The member is looked up by id in the rule's main dimension. An id not found there
        // throws, and nothing is sent.
        Member currentMember = dimension.getMember(memberIdLong);
        if(currentMember == null) {
            throw new KDBizException(ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin"));
        }
        // The fresh uuid lets later lookups, through "currentFormulaPojo" or nextNodeUuidString,
        // target exactly this item.
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        formulaPojo.setCallbackMethodNameString("showMembRange");
        formulaPojo.setMainMemberIdString(ObjUtils.getString(currentMember.getId()));
        formulaPojo.setValueString(currentMember.getName());
        formulaPojo.setNumberString(currentMember.getNumber());
        formulaPojo.setTypeString("member");
        //保存到ruleManageRowPojo
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if(formulaPojoList == null){
            // A null list is replaced by a LinkedList attached to the row, so the insertions below
            // land on the row that is sent back.
            formulaPojoList = new LinkedList();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }
        if(CollectionUtils.isEmpty(formulaPojoList)){
            // For an empty list the member becomes the left-hand side, followed by an equals item,
            // and the insertion cursor is cleared. For example, [] becomes [member, =].
            formulaPojoList.add(formulaPojo);
            formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
            modelPojo.setNextNodeUuidString(null);
        }else{
            // nextNodeUuidString acts as an insertion cursor. The member goes just before the item
            // with that uuid and the cursor is kept, so the next pick also lands before that item.
            // For example, with the cursor on C in [A,=,B,C], adding M gives [A,=,B,M,C].
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if(!StringUtils.isBlank(nextNodeUuidString)){
                Integer targetFormulaPojoIndexInteger = null;
                int formulaPojoListSizeInt = formulaPojoList.size();
                for(int i=0;i<formulaPojoListSizeInt;i++){
                    if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
                        targetFormulaPojoIndexInteger = i;
                        break;
                    }
                }
                if(targetFormulaPojoIndexInteger == null || formulaPojoList.get(targetFormulaPojoIndexInteger) == null){
                    // No item carries the cursor's uuid, so the member is appended and the cursor
                    // dropped.
                    formulaPojoList.add(formulaPojo);
                    modelPojo.setNextNodeUuidString(null);
                }else{
                    formulaPojoList.add(targetFormulaPojoIndexInteger, formulaPojo);
                    modelPojo.setNextNodeUuidString(nextNodeUuidString);
                }
            }else{
                // A blank cursor also appends at the end.
                formulaPojoList.add(formulaPojo);
                modelPojo.setNextNodeUuidString(null);
            }
        }
        //单独处理主维主指标在左等式的类型控制
        if(SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            //规则所属维度为度量维度的情况下，左等式仅支持选择“货币”、“数值”、“百分比”类型的成员
            LambdaUtils.run(() -> {
                // Re-reads the row's list after insertion, so the check sees the final first item.
                // For a list that was empty, that is the member just added.
                List<FormulaPojo> finalFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if(CollectionUtils.isEmpty(finalFormulaPojoList)) {
                    return;
                }
                FormulaPojo leftFormulaPojo = finalFormulaPojoList.get(0);
                if(!"member".equals(leftFormulaPojo.getTypeString())){
                    return;
                }
                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                // The left-hand member is resolved in the Metric view of the business model. An
                // unresolved number skips the check instead of failing.
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), leftFormulaPojo.getNumberString());
                if(metricMember == null) {
                    return;
                }

                // Only currency, non-monetary and rate types are allowed on the left. The member's
                // "datatype" property is compared with the enum indexes, and an empty property map
                // or any other type throws.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY,MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                Map<String, String> propertieMap = metricMember.getProperties();
                if(MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则所属维度为度量维度的情况下，左等式仅支持选择“货币”、“数值”、“百分比”类型的成员。","RuleErrorInfo_65", "epm-eb-formplugin"));
            });

            //度量维度仅支持选择“货币”、“数值”、“百分比”、“文本”、“枚举”、日期类型的成员。
            LambdaUtils.run(() -> {
                // The newly picked member itself must have one of six data types, including text,
                // enum and date. It is already in the list, but the exception ends the event
                // before updateModelPojo sends it.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY,MetricDataTypeEnum.RATE, MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM, MetricDataTypeEnum.DATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                Map<String, String> propertieMap = currentMember.getProperties();
                if(MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”、“文本”、“枚举”类型的成员。","RuleErrorInfo_64", "epm-eb-formplugin"));
            });

        }

        // Lets RuleUtils update modelPojo's execute range list from the changed formulas before
        // the model is sent.
        RuleUtils.setExecuterangePojoList(modelPojo);

        //发送ModelPojo到前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 前端调用结束-更新公式、函数
     */
    public void frontCallEndUpdateFormulaOrFunction(){
        //从eventArgs中获取modelPojo
        String eventArgsString = this.args.getEventArgs();
        // Inserts a batch of formula items, prepared as JSON in the page cache, into the focused
        // row using the same cursor rules as member insertion, then sends the model back. The
        // cached JSON is removed as soon as it is read, so each batch is applied at most once.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);

        //从pageCache中获取FormulaPojo
        String formulaPojoListJsonString = this.getPageCache().get("formulaPojoListJsonString");
        this.getPageCache().remove("formulaPojoListJsonString");
        if(StringUtils.isBlank(formulaPojoListJsonString)) {
            return;
        }
        // The cached value is a JSON array of FormulaPojo. An empty array ends the event.
        List<FormulaPojo> addFormulaPojoList = JsonUtils.readValue(formulaPojoListJsonString, new TypeReference<List<FormulaPojo>>() {});
        if(CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // Without rows there is nothing to attach the batch to, so the user is asked to pick the
        // first formula member.
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员", "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        }

        //准备ruleManageRowPojo
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
            return;
        }

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Items may only follow an existing left-hand member, so an empty list gets the same
        // prompt.
        if(CollectionUtils.isEmpty(formulaPojoList)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员", "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        }
        //校验：左等式只能是成员
        if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){
            // The empty argument leaves the message's placeholder blank.
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22", "epm-eb-formplugin", ""));
        }

        //队列非当前节点处理逻辑
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // With a blank cursor the batch is appended in order. For example, [A,=] plus [f,+] gives
        // [A,=,f,+].
        if(CollectionUtils.isEmpty(formulaPojoList) || StringUtils.isBlank(nextNodeUuidString)){
            formulaPojoList.addAll(addFormulaPojoList);
            modelPojo.setNextNodeUuidString(null);
        }else{
            Integer targetFormulaPojoIndexInteger = null;
            int formulaPojoListSizeInt = formulaPojoList.size();
            for(int i=0;i<formulaPojoListSizeInt;i++){
                if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
                    targetFormulaPojoIndexInteger = i;
                    break;
                }
            }
            if(targetFormulaPojoIndexInteger == null || formulaPojoList.get(targetFormulaPojoIndexInteger) == null){
                formulaPojoList.addAll(addFormulaPojoList);
                modelPojo.setNextNodeUuidString(null);
            }else{
                // addAll at the index keeps the batch's order and places it before the cursor
                // item, which stays the cursor. For example, with the cursor on B in [A,=,B], the
                // batch [x,y] gives [A,=,x,y,B].
                formulaPojoList.addAll(targetFormulaPojoIndexInteger, addFormulaPojoList);
                modelPojo.setNextNodeUuidString(nextNodeUuidString);
            }
        }
        //发送ModelPojo到前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 计算范围变动处理
     */
    public void entryEntityRowChangeUpdate(){
        //从eventArgs中获取modelPojo
        String eventArgsString = this.args.getEventArgs();
        // Applies one edited range-grid row to the formula whose uuid is stored under
        // "currentFormulaPojo". A main-dimension edit replaces the formula's main member; any
        // other edit replaces that dimension's non-main member. It may then add the dimension to
        // the row's range, rebuild the grid after an Account change, re-sort the formulas and send
        // the model back.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);

        //从pageCache中获取formulaMembPojo
        String formulaMembPojoJsonString = this.getPageCache().get("formulaMembPojoJsonString");
        // A blank value returns before the removal below, leaving the cache as it was.
        if(StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        this.getPageCache().remove("formulaMembPojoJsonString");
        FormulaMembPojo formulaMembPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
        //从pageCache中获取currentFormulaPojo
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");

        //准备ruleManageRowPojo
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if(ruleManageRowPojo == null){
            return;
        }
        //校验：会计科目适用范围是否未设置维成员
        LambdaUtils.run(() -> {
            // Same Account-range check as in showMembRange, run before the formula is changed.
            if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())){
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // If no formula carries the cached uuid, nothing changes and nothing is sent.
        FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> currentFormulaPojo.equals(item.getUuidString()));
        if(formulaPojo == null){
            return;
        }
        if(formulaMembPojo.getDimNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            //1 mainMember的处理
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            // A member of the rule's own dimension becomes the new main member. It is found by id
            // in the business model's view, and the formula takes that member's name and number.
            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
            formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
            formulaPojo.setValueString(member.getName());
            formulaPojo.setNumberString(member.getNumber());
        }else{
            //2 notMainMember的处理
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            // Any existing member of the edited dimension is removed first, keeping at most one
            // non-main member per dimension.
            if(CollectionUtils.isNotEmpty(notMainMemberList)){
                //剔除原来的成员（NotMainMember的成员和范围成员有且只有一个)
                notMainMemberList = notMainMemberList.stream().filter(membPojo -> !membPojo.getDimNumber().equals(formulaMembPojo.getDimNumber())).collect(Collectors.toList());
            }else{
                notMainMemberList = new ArrayList<>(16);
            }
            //添加新的成员
            if(StringUtils.isNotBlank(formulaMembPojo.getMemberIdString())){
                // A blank member id means the cell was cleared: the dimension's old member is
                // dropped and nothing replaces it.
                notMainMemberList.add(formulaMembPojo);
            }
            formulaPojo.setNotMainMemberList(notMainMemberList);
        }
        //3 设置维度范围
        //按维度从rangePojoList中查找维度范围元素
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
        //依据公式涉及的维度，如果维度范围中不存在的话，就将维度添加到维度范围中
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        // The dimension joins the rule's applicable range only when all of these hold: the edited
        // member has a number, is not a variable, and is not of the main dimension; the dimension
        // is among the left dataset's dimensions; and the range has no entry for it yet.
        LambdaUtils.run(() -> {
            if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
                return;
            }
            //如果是变量的话就不添加进适用范围
            if(BooleanUtils.isTrue(formulaMembPojo.isVariable())){
                return;
            }
            String dimensionNumberString = formulaMembPojo.getDimNumber();
            if(dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())){
                return;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = LambdaUtils.getTarget(dimensionList, item -> item.getNumber().equals(dimensionNumberString));
            if(dimension == null){
                return;
            }
            if(ruleRangePojo != null){
                return;
            }
            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            newRuleRangePojo.setNumberString(dimension.getNumber());
            newRuleRangePojo.setNameString(dimension.getName());
            // New range entries are marked necessary when the dimension number ends with the
            // Account or Metric number.
            newRuleRangePojo.setNecessaryBoolean(StringUtils.endsWithAny(dimensionNumberString, SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber()));

            // Adds to the row's existing list in place, so the change travels with modelPojo.
            ruleManageRowPojo.getRuleRangePojoList().add(newRuleRangePojo);
        });

        //公式为科目成员公式时，科目成员左侧计算公式由其所影响到的相关维度所关联的维度成员构成
        if(SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())){
            //当修改某一个公式的科目等式的时候，需要将计算范围中的所有维度成员都刷新一次
            rebuildEntryEntity(formulaPojo, ruleManageRowPojo.getFormulaPojoList().get(0), ruleManageRowPojo);
            //仅保留新科目关联维度下的非主维成员
            if(CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())){
                // The dimensions linked to the new Account member decide which non-main members
                // survive. For example, if it links only X and Y, a member of Z is dropped.
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(Convert.toLong(formulaMembPojo.getMemberIdString()), modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                //科目始终存在于所有维中
                dimSet.add(SysDimensionEnum.Account.getNumber());

                // Replaces the list with a new filtered one. Account members always stay.
                formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream().filter(e -> dimSet.contains(e.getDimNumber())).collect(Collectors.toList()));
            }
        }

        //重新排序
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, formulaPojo);

        //发送ModelPojo到前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 计算范围清空
     */
    public void clearMemberRange(){
        // Removes every grid row and tells the user the range's members were deleted. The formula
        // list and page cache are left unchanged.
        this.getModel().deleteEntryData("dimmembentity");
        this.getView().showTipNotification(ResManager.loadKDString("”成员范围”对应的成员已被删除", "RuleErrorInfo_13", "epm-eb-formplugin"));
    }

    /**
     * 展示函数编辑界面
     */
    public void showFunctionEditPage(){
        //从eventArgs中获取formulaPojo
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        FormulaPojo formulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        //保存FormulaPojo的uuidString到pageCache
        this.getPageCache().put("currentFormulaPojo", formulaPojo.getUuidString());

        //准备ruleManageRowPojo
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // Opens the modal function editor for an existing function item. The item's uuid is cached
        // first, even when the row then proves read-only and the method returns. The function is
        // passed along with the model, left dataset and business model ids.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
            return;
        }
        //校验：会计科目适用范围是否设置维成员
        LambdaUtils.run(() -> {
            // Same Account-range check as elsewhere; a failure stops the form from opening.
            if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())){
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");//这里就是弹出单据窗体的id。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

        // The "functionEdit" key lets the plugin's close handler tell edits apart from new
        // functions, which use "functionNew".
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionEdit"));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // The item is converted with the model cache into an IRuleFunction. Its key, and for
        // IsChild its dimension-list value, are also passed as separate parameters.
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
        if(ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())){
            showParameter.setCustomParam("IsChildFunction_dimNum", ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        }
        // The form receives the whole function as a Base64 string of its serialized form.
        showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());

        this.getView().showForm(showParameter);
    }

    /**
     * Replaces the formula whose uuid is under "currentFormulaPojo" with the edited version cached
     * under "formulaPojoJsonString", which is removed once read. Only the first match is replaced
     * and no match leaves the list as it is; the model is sent back either way.
     */
    public void functionChangeUpdate() {
        //从eventArgs中获取modelPojo
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);

        //从pageCache中获取formulaPojo
        String formulaMembPojoJsonString = this.getPageCache().get("formulaPojoJsonString");
        if(StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        this.getPageCache().remove("formulaPojoJsonString");
        FormulaPojo newFormulaPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
        //从pageCache中获取currentFormulaPojo
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");

        //准备ruleManageRowPojo
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        //替换formulaPojo
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        for(int i=0;i<formulaPojoList.size();i++){
            FormulaPojo rowPojo = formulaPojoList.get(i);
            if(currentFormulaPojo.equals(rowPojo.getUuidString())){
                // set keeps the item's position, so the operators and members around it are
                // untouched.
                formulaPojoList.set(i, newFormulaPojo);
                break;
            }
        }

        //发送ModelPojo到前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 展示函数新增界面
     */
    public void showFunctionNewPage(){
        // Opens the same modal function form for a new function. It first checks that the row is
        // editable, has a member on the left, allows the cached function type, and has Account
        // range members. Closing calls the plugin back with "functionNew".
        String jsonNode = this.args.getEventArgs();

        ModelPojo modelPojo = JsonUtils.readValue(jsonNode, ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
            return;
        }

        //队列为空时提示先选择公式成员
        if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())){
            // Removing "formulaPojoListJsonString" on these rejections keeps a leftover batch from
            // being inserted by frontCallEndUpdateFormulaOrFunction.
            this.getPageCache().remove("formulaPojoListJsonString");
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员", "RuleManagePlugin2_3", "epm-eb-formplugin"));
            return;
        }
        if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){
            this.getPageCache().remove("formulaPojoListJsonString");
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22", "epm-eb-formplugin", ""));
        }
        //如果函数类型为财务函数且规则主维不为科目，不能新增财务函数
        String functionType = this.getPageCache().get("functiontype");
        // Finance functions, marked by the ToolEnum.FINANCE code in "functiontype", are allowed
        // only when the rule's main dimension is Account. Otherwise a tip is shown and no form
        // opens.
        if(ToolEnum.FINANCE.getCode().equals(functionType)){
            if(!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                getView().showTipNotification(ResManager.loadKDString("当前规则主维度不是科目，不能新增财务函数。", "RuleManagePlugin2_95", "epm-eb-formplugin"));
                return;
            }
        }
        //校验：会计科目适用范围是否设置维成员
        LambdaUtils.run(() -> {
            // Same Account-range check; a failure throws before the form opens.
            if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())){
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员", "RuleManagePlugin2_120", "epm-eb-formplugin"));
            }
        });

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");//这里就是弹出单据窗体的id。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionNew"));
        // The new-function form gets the cached function type, while the edit page instead passes
        // an existing serialized function.
        showParameter.setCustomParam("functionType", functionType);
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());

        this.getView().showForm(showParameter);
    }

}
