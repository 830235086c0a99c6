package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleBatchUtils {

    public static List<RuleManageRowPojo> getRuleManageRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<Long> needRuleIdLongList) {
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            // A null or empty id list means every row of the plan is converted, not none of them.
            if (CollectionUtils.isEmpty(needRuleIdLongList)) {
                return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            }
            return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                    .stream()
                    .filter(item -> needRuleIdLongList.contains(item.getRuleIdLong()))
                    .collect(Collectors.toList());
        });
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());

        List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(16);
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            // Each row starts from a deep clone of the template so that the range and formula
            // lists changed below are never shared between rows or written back into the template.
            RuleManageRowPojo ruleManageRowPojo = (RuleManageRowPojo) JsonUtils.deepClone(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleManageRowPojoList.add(ruleManageRowPojo);
            ruleManageRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            ruleManageRowPojo.setNameString(ruleBatchPlanRowPojo.getNameString());
            ruleManageRowPojo.setNumberString(ruleBatchPlanRowPojo.getNumberString());
            // Only an explicit TRUE enables the rule; a null enable flag becomes false.
            ruleManageRowPojo.setEnableBoolean(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean()));
            ruleManageRowPojo.setNoteString(ruleBatchPlanRowPojo.getNoteString());
            ruleManageRowPojo.setRuleBatchIdString(ObjUtils.getString(ruleBatchPlanPojo.getIdLong()));
            ruleManageRowPojo.setReadOnlyBoolean(false);

            // 应用范围
            updateApplicationScope(ruleBatchPlanPojo, modelCacheHelper, viewMap, ruleBatchPlanRowPojo, ruleManageRowPojo);
            // 成员范围
            updateMemberScope(modelCacheHelper, viewMap, ruleBatchPlanRowPojo, ruleManageRowPojo);
        }
        return ruleManageRowPojoList;
    }

    public static void updateApplicationScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                              IModelCacheHelper modelCacheHelper,
                                              Map<String, Long> viewMap,
                                              RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                              RuleManageRowPojo ruleManageRowPojo) {
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        if (leftRuleBatchPlanFormulaPojo == null) {
            return;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return;
        }
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        if (ruleRangePojoList == null) {
            ruleRangePojoList = new ArrayList<>(16);
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        }
        // Existing ranges are keyed by dimension number so that batch scopes for a dimension
        // already on the template merge into that range instead of creating a second one.
        LinkedHashMap<String, RuleRangePojo> rangePojoLinkedHashMap = ruleRangePojoList.stream()
                .collect(LambdaUtils.toLinkedHashMap(item -> item.getNumberString(),
                        item -> item));
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            // A scope for a dimension that has no range yet gets a new range filled from the
            // dimension cache; this assumes the dimension number resolves to a dimension.
            RuleRangePojo ruleRangePojo = rangePojoLinkedHashMap.get(ruleBatchPlanScopePojo.getDimensionNumberString());
            if (ruleRangePojo == null) {
                ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());
                Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                rangePojoLinkedHashMap.put(ruleBatchPlanScopePojo.getDimensionNumberString(), ruleRangePojo);
            }

            List<RuleRangMemberPojo> createRuleRangMemberPojoList = memberPojoList.stream()
                    .map(item -> {
                        if (Boolean.TRUE.equals(item.getVariableBoolean())) { //系统变量
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            ruleRangMemberPojo.setVariable(true);
                            ruleRangMemberPojo.setNameString(item.getMemberNameString());
                            ruleRangMemberPojo.setNumberString(item.getMemberNumberString());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
                            return ruleRangMemberPojo;
                        } else if (Boolean.TRUE.equals(item.getPropBoolean())) { //属性特征属性
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            ruleRangMemberPojo.setPropBoolean(true);
                            ruleRangMemberPojo.setNameString(item.getMemberNameString());
                            ruleRangMemberPojo.setNumberString(item.getMemberNumberString());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));

                            // The feature-property lookup runs through LambdaUtils.run; when the
                            // value or its property is missing, the member is kept without a
                            // nested property entry.
                            LambdaUtils.run(() -> {
                                // 特征属性
                                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, item.getLongMemberNumberString());
                                if (customPropertyValue == null) {
                                    return;
                                }
                                CustomProperty customProperty = customPropertyValue.getProp();
                                if (customProperty == null) {
                                    return;
                                }
                                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                                propRuleRangMemberPojo.setNameString(customProperty.getName());
                                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                            });

                            return ruleRangMemberPojo;
                        } else {
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            // The view for the dimension comes from the business model's view map;
                            // a dimension with no entry passes a null view to the member lookup.
                            Member member = modelCacheHelper.getMember(ruleBatchPlanScopePojo.getDimensionNumberString(), viewMap.get(ruleBatchPlanScopePojo.getDimensionNumberString()),
                                    item.getMemberNumberString());
                            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                            ruleRangMemberPojo.setNumberString(member.getNumber());
                            ruleRangMemberPojo.setNameString(member.getName());
                            ruleRangMemberPojo.setLeafBoolean(member.isLeaf());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
                            return ruleRangMemberPojo;
                        }
                    }).collect(Collectors.toList());
            // When the range has no members yet, the newly built list is taken as it is;
            // duplicates inside that new list are not checked on this path.
            if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                ruleRangePojo.setRuleRangMemberPojoList(createRuleRangMemberPojoList);
            } else {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                LinkedHashMap<String, RuleRangMemberPojo> originRuleRangMemberPojoLinkedHashMap = ruleRangMemberPojoList.stream()
                        .collect(LambdaUtils.toLinkedHashMap(
                                item -> item.getNumberString(),
                                item -> item));
                for (RuleRangMemberPojo ruleRangMemberPojo : createRuleRangMemberPojoList) {
                    RuleRangMemberPojo originRuleRangMemberPojo = originRuleRangMemberPojoLinkedHashMap.get(ruleRangMemberPojo.getNumberString());
                    if (originRuleRangMemberPojo == null) {
                        // A member not already in the range list is appended after the existing
                        // ones, so members present before the merge keep their order and their
                        // original entry.
                        originRuleRangMemberPojoLinkedHashMap.put(ruleRangMemberPojo.getNumberString(), ruleRangMemberPojo);
                        continue;
                    }
                    // Two scope entries with the same member number in one dimension must also
                    // share the same range; a matching range is treated as a duplicate and
                    // dropped, while a different range aborts the whole batch conversion.
                    if (ruleRangMemberPojo.getRangEnumNumberString().equals(originRuleRangMemberPojo.getRangEnumNumberString())) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("相同的维度成员不同的范围",
                            "RuleBatchPlugin_7",
                            "epm-eb-formplugin"));
                }
                ruleRangePojo.setRuleRangMemberPojoList(new ArrayList<>(originRuleRangMemberPojoLinkedHashMap.values()));
            }
        }
        // The list is rebuilt from the map so that dimensions added in the loop come after the
        // template's ranges, in insertion order.
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(rangePojoLinkedHashMap.values()));
    }

    public static void updateMemberScope(IModelCacheHelper modelCacheHelper,
                                         Map<String, Long> viewMap,
                                         RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                         RuleManageRowPojo ruleManageRowPojo) {
        List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
            return;
        }
        // Right-side batch formulas are matched to template formulas by formula uuid; template
        // formulas with no match, or with no scopes, are left unchanged.
        LinkedHashMap<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoLinkedHashMap = rightRuleBatchPlanFormulaPojoList.stream()
                .collect(LambdaUtils.toLinkedHashMap(item -> item.getFormulaPojo().getUuidString(),
                        item -> item));
        for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
            RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoLinkedHashMap.get(formulaPojo.getUuidString());
            if (ruleBatchPlanFormulaPojo == null) {
                continue;
            }
            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
                continue;
            }
            List<FormulaMembPojo> formulaMembPojoList = ruleBatchPlanScopePojoList.stream()
                    .map(item -> {
                        List<MemberPojo> memberPojoList = item.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            // Scopes without members map to null here and are removed by the
                            // nonNull filter below, so an empty scope adds nothing to the formula.
                            return null;
                        }
                        // Only the first member of each right-side scope is used; any further
                        // members in that scope's list are ignored for the formula.
                        MemberPojo memberPojo = memberPojoList.get(0);
                        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) { //系统变量
                            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setDimNumber(item.getDimensionNumberString());
                            formulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
                            formulaMembPojo.setNameString(memberPojo.getMemberNameString());
                            formulaMembPojo.setVariable(true);
                            return formulaMembPojo;
                        } else {
                            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setDimNumber(item.getDimensionNumberString());
                            formulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
                            Member member = modelCacheHelper.getMember(item.getDimensionNumberString(), viewMap.get(item.getDimensionNumberString()),
                                    formulaMembPojo.getNumberString());
                            formulaMembPojo.setNameString(member.getName());
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(member.getId()));
                            return formulaMembPojo;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                formulaPojo.setNotMainMemberList(formulaMembPojoList);
            } else {
                LinkedHashMap<String, FormulaMembPojo> formulaMembPojoLinkedHashMap = formulaPojo.getNotMainMemberList()
                        .stream()
                        .collect(LambdaUtils.toLinkedHashMap(
                                item -> item.getNumberString(),
                                item -> item));
                for (FormulaMembPojo formulaMembPojo : formulaMembPojoList) {
                    // putIfAbsent keeps the existing non-main member when the numbers collide, so
                    // values already on the template formula win over the batch row's values.
                    formulaMembPojoLinkedHashMap.putIfAbsent(formulaMembPojo.getNumberString(), formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(new ArrayList<>(formulaMembPojoLinkedHashMap.values()));
            }
        }
    }

    public static List<String> getSelectRowIdStringList(CustomEventArgs customEventArgs) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        JsonNode selectRowArrayJsonNode = jsonNode.get("select_row_array");
        // A missing, non-array or empty selection returns null rather than an empty list, so
        // callers must handle null.
        if (!(selectRowArrayJsonNode instanceof ArrayNode) ||
                ((ArrayNode) selectRowArrayJsonNode).size() == 0) {
            return null;
        }
        ArrayNode arrayNode = (ArrayNode) selectRowArrayJsonNode;
        List<String> idStringList = new ArrayList<>(16);
        for (JsonNode itemJsonNode : arrayNode) {
            idStringList.add(itemJsonNode.asText());
        }
        // The "select_all" marker is not a row id; remove(Object) drops only its first occurrence.
        idStringList.remove("select_all");
        return idStringList;
    }

    /**
     * Width and height are each applied on their own: a missing, blank, non-numeric or below-1
     * value leaves that side as it was. For example, "250.7" becomes "250px" because intValue
     * truncates.
     */
    public static void setWidthAndHeight(RuleBatchPlanPojo ruleBatchPlanPojo, CustomEventArgs customEventArgs) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        // The style object is created before parsing so that both setters below can write to it.
        if (ruleBatchPlanPojo.getStylePojo() == null) {
            ruleBatchPlanPojo.setStylePojo(new StylePojo());
        }
        // The width and height steps run through LambdaUtils.run, one after the other.
        LambdaUtils.run(() -> {
            JsonNode itemJsonNode = jsonNode.get("width");
            if (itemJsonNode == null) {
                return;
            }
            String valueString = itemJsonNode.asText();
            if (StringUtils.isBlank(valueString)) {
                return;
            }
            if (!NumberUtils.isCreatable(valueString)) {
                return;
            }
            BigDecimal bigDecimal = new BigDecimal(valueString);
            if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
                return;
            }
            ruleBatchPlanPojo.getStylePojo().setWidthString(bigDecimal.intValue() + "px");
        });

        LambdaUtils.run(() -> {
            JsonNode itemJsonNode = jsonNode.get("height");
            if (itemJsonNode == null) {
                return;
            }
            String valueString = itemJsonNode.asText();
            if (StringUtils.isBlank(valueString)) {
                return;
            }
            if (!NumberUtils.isCreatable(valueString)) {
                return;
            }
            BigDecimal bigDecimal = new BigDecimal(valueString);
            if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
                return;
            }
            ruleBatchPlanPojo.getStylePojo().setHeightString(bigDecimal.intValue() + "px");
        });
    }

    /**
     * The column count is 4 fixed columns, plus one column per left-side scope of the head row,
     * plus the right-side columns. For example, 3 scopes and right columns of 1 and 2 give 4 + 3 +
     * 3 = 10.
     */
    public static Integer getMaxColumnInteger(RuleBatchPlanPojo ruleBatchPlanPojo) {
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // This relies on the head row, its left formula and its scope list all being present; it
        // has no null checks.
        return 4 + headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size() +
                getRightColumnInteger(headRuleBatchPlanRowPojo);
    }

    /**
     * A right formula uses one column per individual dimension, or a single column when it has
     * none. For example, formulas with [] and [A, B] give 1 + 2 = 3.
     */
    public static Integer getRightColumnInteger(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
        int columnInt = 0;
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                // 1个不是独立的公式
                columnInt++;
                continue;
            }
            columnInt += individualDimensionNumberStringList.size();
        }
        return columnInt;
    }

}
