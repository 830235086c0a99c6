package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleBatchUtils {

    /**
     * Appends one td per individual dimension of each header right-hand formula to the given row,
     * so the column order follows the header formulas and their dimension lists, not the row data.
     */
    public static void setRightScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                     IModelCacheHelper modelCacheHelper,
                                     Map<String, Long> viewMap,
                                     String commonComponentIdString,
                                     List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList,
                                     RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                     ElementPojo trElementPojo) {
        final Map<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoMap = LambdaUtils.get(() -> {
            List<RuleBatchPlanFormulaPojo> rowRightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
            if (CollectionUtils.isEmpty(rowRightRuleBatchPlanFormulaPojoList)) {
                return Collections.emptyMap();
            } else {
                // Row formulas are keyed by formula uuid so each header formula can find the row's
                // own copy; two row formulas with the same uuid make toMap throw.
                return rowRightRuleBatchPlanFormulaPojoList.stream().collect(Collectors.toMap(item -> item.getFormulaPojo().getUuidString(), item -> item));
            }
        });
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
            Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
                // When the row has no formula matching this header formula, the map is empty and
                // every dimension cell below renders with no members.
                RuleBatchPlanFormulaPojo rowRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoMap.get(ruleBatchPlanFormulaPojo.getFormulaPojo().getUuidString());
                if (rowRuleBatchPlanFormulaPojo == null) {
                    return Collections.emptyMap();
                } else {
                    // Scopes are keyed by dimension number, one entry per dimension; a duplicate
                    // dimension number in one formula makes toMap throw.
                    return rowRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
                }
            });
            FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
            if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
                continue;
            }
            // Each td holds a member div and, unless the row is read-only, a search icon that
            // opens the cell editor.
            for (String individualDimensionNumberString : formulaPojo.getIndividualDimensionNumberStringList()) {
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualDimensionNumberString);
                //构建td结构
                ElementPojo tdElementPojo = ElementUtils.create("td");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setElementPojoList(new ArrayList<>(2));
                //构建显示成员div
                {
                    //作用域成员
                    ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));
                    tdElementPojo.getElementPojoList().add(memberElementPojo);
                    LambdaUtils.run(() -> {
                        if (ruleBatchPlanScopePojo == null) {
                            return;
                        }
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            return;
                        }
                        String valueString = memberPojoList.stream().map(item -> {
                            //判断是否为变量，如果为变量，直接显示变量名称
                            if (Boolean.TRUE.equals(item.getVariableBoolean())) {
                                return item.getMemberNameString();
                            }
                            if (Boolean.TRUE.equals(item.getPropBoolean())) {
                                return item.getMemberNameString();
                            } else {
                                Member member = modelCacheHelper.getMember(individualDimensionNumberString, viewMap.get(individualDimensionNumberString), item.getMemberNumberString());
                                return member.getName();
                            }
                        }).collect(Collectors.joining(","));
                        memberElementPojo.setElementPojoList(new ArrayList<>(2));
                        //创建内容
                        memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString));
                        //只读模式
                        LambdaUtils.run(() -> {
                            // A row whose enable flag is TRUE is treated as read-only here, so no
                            // delete icon is added; the same check below also skips the search
                            // icon.
                            if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                                return;
                            }
                            //辅助键删除
                            ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
                            memberElementPojo.getElementPojoList().add(elementPojo);
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                            eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                            ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                            ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
                            ruleBatchCellPojo.setUniqueKeyString(formulaPojo.getUuidString());
                            ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
                            List<String> evalStringList = new ArrayList<>(1);
                            // The cell identity travels as Base64 JSON so the front end can send
                            // it back unchanged; the right scope cell carries the formula uuid as
                            // its unique key to tell formulas apart.
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "delete_rule_batch_cell_content", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                        });
                    });
                }
                //只读模式
                if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                    continue;
                }
                //辅助键
                LambdaUtils.run(() -> {
                    ElementPojo elementPojo = ElementUtils.create("i");
                    elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active", "cursor_pointer"));
                    tdElementPojo.getElementPojoList().add(elementPojo);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                    ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
                    ruleBatchCellPojo.setUniqueKeyString(formulaPojo.getUuidString());
                    ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
                    List<String> evalStringList = new ArrayList<>(1);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "edit_rule_batch_cell", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                });
            }
        }
    }

    /**
     * Appends one td per individual dimension range of the template, reading members from the
     * row's single left-hand formula; rows without one render empty cells.
     */
    public static void setLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                    IModelCacheHelper modelCacheHelper,
                                    Map<String, Long> viewMap,
                                    String commonComponentIdString,
                                    Map<String, RangeEnum> rangeEnumMap,
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                    ElementPojo trElementPojo) {
        final Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
            RuleBatchPlanFormulaPojo rowLeftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
            if (rowLeftRuleBatchPlanFormulaPojo == null) {
                return Collections.emptyMap();
            } else {
                // Left scopes are keyed by dimension number; duplicates make toMap throw.
                return rowLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
            }
        });
        for (RuleRangePojo individualRuleRangePojo : ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()) {
            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualRuleRangePojo.getNumberString());
            //构建td结构
            ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
            trElementPojo.getElementPojoList().add(tdElementPojo);
            //构建显示成员div
            LambdaUtils.run(() -> {
                //作用域成员
                ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setElementPojoList(new ArrayList<>(16));
                tdElementPojo.getElementPojoList().add(memberElementPojo);
                //显示成员
                if (ruleBatchPlanScopePojo == null) {
                    return;
                }
                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                if (CollectionUtils.isEmpty(memberPojoList)) {
                    return;
                }
                final String valueString = memberPojoList.stream().map(item -> {
                    // Every left member is shown as name plus range name, for example "East.Only";
                    // the range must be present in rangeEnumMap or getName throws.
                    if (Boolean.TRUE.equals(item.getPropBoolean())) {
                        RangeEnum rangeEnum = rangeEnumMap.get(item.getRangeString());
                        return item.getMemberNameString() + "." + rangeEnum.getName();
                    } else {
                        RangeEnum rangeEnum = rangeEnumMap.get(item.getRangeString());
                        //判断是否为变量，如果为变量，直接显示变量名称
                        if (Boolean.TRUE.equals(item.getVariableBoolean())) {
                            String name = item.getMemberNameString() + "." + rangeEnum.getName();
                            return name;
                        } else {
                            Member member = modelCacheHelper.getMember(individualRuleRangePojo.getNumberString(), viewMap.get(individualRuleRangePojo.getNumberString()), item.getMemberNumberString());
                            return member.getName() + "." + rangeEnum.getName();
                        }
                    }
                }).collect(Collectors.joining(","));
                //创建内容
                memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString));
                //只读模式
                LambdaUtils.run(() -> {
                    if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                        return;
                    }
                    ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
                    elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
                    memberElementPojo.getElementPojoList().add(elementPojo);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                    // Left scope cells set no unique key, since a row has only one left formula
                    // and the dimension number identifies the cell.
                    ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
                    ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
                    List<String> evalStringList = new ArrayList<>(1);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "delete_rule_batch_cell_content", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                });
            });
            //只读模式
            if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                continue;
            }

            //辅助键
            {
                ElementPojo elementPojo = ElementUtils.create("i");
                // Unlike the right scope icon, this one has no cursor_pointer class.
                elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                tdElementPojo.getElementPojoList().add(elementPojo);
                EventPojo eventPojo = new EventPojo();
                eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                eventPojo.setPreventDefaultBoolean(true);
                eventPojo.setMethodNameString("windowFrontMethodProxy");
                EvalPojo evalPojo = new EvalPojo();
                RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
                ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
                List<String> evalStringList = new ArrayList<>(1);
                evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "edit_rule_batch_cell", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                evalPojo.setEvalStringList(evalStringList);
                eventPojo.setEvalPojo(evalPojo);
                elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
            }
        }
    }

    /**
     * 获取维度成员
     */
    public static List<MemberPojo> getMemberPojoList(Object returnData, String dimensionNumberString, Long modelIdLong, Long businessModelIdLong) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
        // Ranges are indexed by their integer index so the scope column of each row can be mapped
        // back to an enum.
        Map<Integer, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum1 -> rangeEnum1.getIndex(), rangeEnum1 -> rangeEnum1));
        MemberPojo memberPojo;
        //选择的是度量维度，将度量维度作为选中的成员
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), memberidLong);
            List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            //度量维度仅支持货币、数值、百分比
            Map<String, String> propertieMap = member.getProperties();
            // A metric member with no properties at all is rejected the same way as one whose
            // datatype is outside currency, non-monetary and rate, so the check fails closed.
            if (MapUtils.isEmpty(propertieMap) ||
                    !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin", new Object[0]));
            }

            memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(member.getNumber());
            memberPojo.setMemberNameString(member.getName());
            memberPojo.setRangeString(RangeEnum.ONLY.name());
            return Lists.newArrayList(memberPojo);
        }
        DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(memberDynamicObjectCollection)) {
            return memberPojoList;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (DynamicObject memberDynamicObject : memberDynamicObjectCollection) {
            memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(memberDynamicObject.getString("number"));
            memberPojo.setMemberNameString(memberDynamicObject.getString("name"));
            // The scope column is looked up by RangeEnum index; a scope with no matching index
            // yields null and the name() call throws.
            RangeEnum rangeEnum = rangeEnumMap.get(memberDynamicObject.getInt("scope"));
            memberPojo.setRangeString(rangeEnum.name());
            //处理特殊的属性成员
            String typeString = memberDynamicObject.getString("type");
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                memberPojo.setPropBoolean(true);
                long propValueIdLong = memberDynamicObject.getLong("mid");
                // A property row whose value id is not in the property cache, or whose value has
                // no owning property, is skipped entirely and never reaches the result list, so
                // the returned list can be shorter than the selection.
                CustomPropertyValue customPropertyValue = (CustomPropertyValue) memberPropCache.getPropertyValues().get(propValueIdLong);
                if (customPropertyValue == null) {
                    continue;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    continue;
                }
                //属性成员范围固定为仅本身，并拼接维度!属性!属性值编码
                memberPojo.setRangeString(RangeEnum.ONLY.name());
                // The long number joins dimension, property and value numbers with "!", for
                // example dimension "Entity", property "Region" and value "East" give
                // "Entity!Region!East".
                memberPojo.setLongMemberNumberString(String.join("!", dimensionNumberString, customProperty.getNumber(), memberPojo.getMemberNumberString()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberPojo.getMemberNumberString(), dimensionNumberString)) {
                memberPojo.setMemberIdLong(ObjUtils.getLong(memberDynamicObject.getString("mid")));
                memberPojo.setVariableBoolean(true);
            }
            memberPojoList.add(memberPojo);
        }
        return memberPojoList;
    }


}
