/*
 * Helpers for rule execution. They copy member conditions between the f7 and dao.formula
 * MemberCondition types and join conditions into comma strings. They list a business model's
 * dimension numbers without Account and Metric. They check an ExecutePageDomain for rules whose
 * dimensions have no condition. They count the distinct leaf members that a dimension's conditions
 * reach, or all of its leaves, optionally narrowed to a default set. Every method is static and
 * shares no state; the model cache is passed in, except in checkDomain, which gets it from
 * ModelCacheContext by the domain's model id.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class ExecuteRuleUtils {


    /**
     * Copies each f7 condition into a new dao.formula condition field by field, keeping list
     * order, so an empty list gives an empty list and a null list throws NullPointerException at
     * size(). The variable flag is not read from the source: it is set to true only when
     * checkIsVar accepts the number for dimNumer, otherwise the new object's default is kept.
     */
    public static List<kd.epm.eb.common.dao.formula.MemberCondition> rebuildConditonList(List<MemberCondition> memberList, String dimNumer) {
        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditions = new ArrayList<>(memberList.size());
        for (MemberCondition memberCondition : memberList) {
            kd.epm.eb.common.dao.formula.MemberCondition memberConditionCopy = new kd.epm.eb.common.dao.formula.MemberCondition();
            memberConditionCopy.setNumber(memberCondition.getNumber());
            memberConditionCopy.setName(memberCondition.getName());
            memberConditionCopy.setRange(memberCondition.getRange());
            memberConditionCopy.setLongnumber(memberCondition.getLongnumber());
            memberConditionCopy.setProp(memberCondition.isProp());
            memberConditionCopy.setRemoveBoolean(memberCondition.getRemoveBoolean());

            // Recomputed per condition from its number and the given dimension, so the same number
            // can be a variable for one dimension and not for another.
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumer))
                memberConditionCopy.setVariable(true);
            memberConditions.add(memberConditionCopy);
        }
        return memberConditions;
    }

    /**
     * Mirror of rebuildConditonList in the other direction, from dao.formula conditions back to f7
     * conditions, with the variable flag derived the same way.
     */
    public static List<MemberCondition> rebuildConditonList2(List<kd.epm.eb.common.dao.formula.MemberCondition> memberList, String dimNumber) {
        List<MemberCondition> memberConditions = new ArrayList<>(memberList.size());
        for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberList) {
            MemberCondition memberConditionCopy = new MemberCondition();
            memberConditionCopy.setNumber(memberCondition.getNumber());
            memberConditionCopy.setName(memberCondition.getName());
            memberConditionCopy.setRange(memberCondition.getRange());
            memberConditionCopy.setLongnumber(memberCondition.getLongnumber());
            memberConditionCopy.setProp(memberCondition.isProp());
            memberConditionCopy.setRemoveBoolean(memberCondition.getRemoveBoolean());
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber))
                memberConditionCopy.setVariable(true);
            memberConditions.add(memberConditionCopy);
        }
        return memberConditions;
    }

    /**
     * Joins the toString of each condition with commas, e.g. conditions printing "a" and "b" build
     * "a,b," and the last character is cut to give "a,b".
     */
    public static String buildMemberConditionString2(List<kd.epm.eb.common.dao.formula.MemberCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        for (kd.epm.eb.common.dao.formula.MemberCondition condition : conditions) {
            sb.append(condition.toString()).append(",");
        }
        // Requires at least one condition: with an empty list the length is 0 and setLength(-1)
        // throws StringIndexOutOfBoundsException.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
    /**
     * Same join as buildMemberConditionString2 for f7 conditions, with the same need for a
     * non-empty list.
     */
    public static String buildMemberConditionString(List<MemberCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        for (MemberCondition condition : conditions) {
            sb.append(condition.toString()).append(",");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 所有维度（除科目、度量维度）
     */
    public static String[] getRightDimSort(IModelCacheHelper modeCache, long bizModelId) {
        // The result keeps the order of this list, so callers get dimension numbers in the model's
        // own dimension order.
        List<Dimension> dimensionList = modeCache.getDimensionListByBusModel(bizModelId);
        // Sized for the dimensions of the business model other than Account and Metric, so every
        // slot is filled whether or not those two dimensions are present.
        String[] dimSort = new String[(int) dimensionList.stream()
                .filter(d -> !SysDimensionEnum.Account.getNumber().equals(d.getNumber()) && !SysDimensionEnum.Metric.getNumber().equals(d.getNumber()))
                .count()];
        int index = 0;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) || SysDimensionEnum.Metric.getNumber().equals(dimNumber))
                continue;
            // The same Account/Metric test as in the sizing filter keeps index within the array,
            // so the loop fills it exactly.
            dimSort[index++] = dimNumber;
        }
        return dimSort;
    }

    /**
     * Returns pass=false with a message only when no rule is selected. Otherwise it always returns
     * pass=true, with a message only when some rule leaves dimensions without a condition, so that
     * case is a notice and not a block.
     */
    public static ExecuteRuleUtils.Status checkDomain(ExecutePageDomain pageDomain) {
        long modelId = pageDomain.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        if (executeVoList != null && !executeVoList.isEmpty()) {
            StringBuilder beginsb = new StringBuilder();
            for (ExecuteVo vo : executeVoList) {
                // Each rule is checked against the dimensions of its own rule data set, not those
                // of the business model.
                List<Dimension> dimensionList = modelCache.getDimensionList(vo.ruleDataSetId());
                List<FormulaCondition> conditionList = vo.getConditionList();
                // A rule with no conditions is treated as having none chosen, so every non-main
                // dimension of it is reported.
                if (conditionList == null) {
                    conditionList = new ArrayList<>(2);
                }

                // Keyed by dimension number for the lookups below; Collectors.toMap throws
                // IllegalStateException if two conditions of one rule share a dimension number.
                Map<String, FormulaCondition> collect = conditionList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v));
                StringBuilder sb = new StringBuilder();
                for (Dimension dimension : dimensionList) {

                    //主账本维度不需要提示
                    if (dimension.getId().equals(vo.getRuleDto().getMainDimensionId())) {
                        continue;
                    }
                    if (collect.containsKey(dimension.getNumber())) {
                        continue;
                    }
                    // The "rule: <number>'s" prefix is written once per rule, just before its
                    // first missing dimension name.
                    if (sb.length() < 1) {
                        sb.append(ResManager.loadKDString("规则：", "ExecuteRuleUtils_3", "epm-eb-formplugin")).append(vo.getRuleDto().getNumber()).append(ResManager.loadKDString("的", "ExecuteRuleUtils_5", "epm-eb-formplugin"));
                    }
                    sb.append(dimension.getName()).append(",");


                }

                // For rule R1 missing Entity and Version, sb is "规则：R1的Entity,Version,", the
                // trailing comma is dropped and the "no member chosen" suffix added. Texts of
                // several rules are appended to beginsb with no separator between them.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1).append(ResManager.loadKDString("维度未选择成员。", "ExecuteRuleUtils_4", "epm-eb-formplugin"));
                    beginsb.append(sb);
                }

            }
            // The closing sentence about using all detail members of the rule's scope is added
            // once, after all rules.
            if (beginsb.length() > 0) {
                ExecuteRuleUtils.Status status = new ExecuteRuleUtils.Status(true);
                beginsb.append(ResManager.loadKDString("默认执行规则适用范围中的所有明细成员，请知悉。", "ExecuteRuleUtils_6", "epm-eb-formplugin"));
                status.setMessage(beginsb.toString());
                return status;
            }
            // No gaps found, so the status passes and its message stays null.
            return new ExecuteRuleUtils.Status(true);
        } else {
            ExecuteRuleUtils.Status status = new ExecuteRuleUtils.Status(false);
            status.setMessage(ResManager.loadKDString("已选规则为空", "ExecuteRuleUtils_2", "epm-eb-formplugin"));
            return status;
        }
    }

    /**
     * Counts distinct leaf member numbers, in the dimension's view for the business model, that
     * the conditions reach. A condition is handled as a property value, a variable resolved
     * through the budget period, or a member number with a range, in that order of checks.
     */
    public static int calcConditionRange2(IModelCacheHelper modelCache,
                                        MemberPropCache memberPropCache,
                                        Map<String, Map<String, Set<String>>> varValues, long bizModelId,
                                        Dimension dimension, List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList, Set<String> defaultMembers) {
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
        // Map.get gives null when the business model has no view for this dimension, and that null
        // is passed on to the member lookups.
        Long viewId = viewIds.get(dimension.getNumber());

        Long modelId = modelCache.getModelobj().getId();

        // A set, so a leaf reached by several conditions counts only once.
        Set<String> dimRef = new HashSet<>(16);
        for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberConditionList) {
            if (memberCondition.isProp()) {
                // Property conditions are looked up by the key "<dimension number>!<longnumber>".
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(Member::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                // A variable needs assigned values; both this guard and the next throw the same
                // unassigned-variable error before any resolution is tried.
                if (varValues == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
                            "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }
                // Only the BudgetPeriod entry is checked, since the variable is resolved against
                // the budget period dimension below.
                Map<String, Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (map == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
                            "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }
                // This message, naming the variable number (or empty when the number is null), is
                // passed to the resolver.
                String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
                        "RuleJsUtils_0", "epm-eb-formplugin",
                        (memberCondition.getNumber() == null ? ""
                                : memberCondition.getNumber()));
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(),
                        SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                for (String memberNumber : memberNumbers) {
                    String range = memberCondition.getRange();
                    // The condition's range is parsed per resolved member; a null or non-numeric
                    // range throws NumberFormatException.
                    List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber, Integer.parseInt(range));
                    Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
                                .collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            } else {
                String number = memberCondition.getNumber();
                String range = memberCondition.getRange();
                // Plain members are expanded by number and range, and only leaves are kept.
                List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, number, Integer.parseInt(range));

                Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
        }
        // A null defaultMembers means no limit; otherwise only leaves in it are counted, e.g.
        // reached {A,B,C} with defaults {B,C,D} returns 2.
        if (defaultMembers != null) {
            dimRef.retainAll(defaultMembers);
        }
        return dimRef.size();
    }
    /**
     * Same logic as calcConditionRange2 for f7 conditions; a change to one of them should be made
     * to the other to keep counts the same.
     */
    public static int calcConditionRange(IModelCacheHelper modelCache,
                                       MemberPropCache memberPropCache,
                                       Map<String, Map<String, Set<String>>> varValues, long bizModelId,
                                       Dimension dimension, List<MemberCondition> memberConditionList, Set<String> defaultMembers) {
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
        Long viewId = viewIds.get(dimension.getNumber());

        Long modelId = modelCache.getModelobj().getId();

        Set<String> dimRef = new HashSet<>(16);
        for (MemberCondition memberCondition : memberConditionList) {
            if (memberCondition.isProp()) {
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(Member::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                // Same guards and error text as in calcConditionRange2, so a missing variable
                // value fails the same way for both condition types.
                if (varValues == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
                            "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }
                Map<String, Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (map == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
                            "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }
                String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
                        "RuleJsUtils_0", "epm-eb-formplugin",
                        (memberCondition.getNumber() == null ? ""
                                : memberCondition.getNumber()));
                // Each member number resolved from the variable is expanded below with the
                // condition's own range.
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(),
                        SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                for (String memberNumber : memberNumbers) {
                    String range = memberCondition.getRange();
                    List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber, Integer.parseInt(range));
                    Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
                            .collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            } else {
                String number = memberCondition.getNumber();
                String range = memberCondition.getRange();
                List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, number, Integer.parseInt(range));

                Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
        }
        // Narrowed to defaultMembers when given, as in calcConditionRange2.
        if (defaultMembers != null) {
            dimRef.retainAll(defaultMembers);
        }
        return dimRef.size();
    }

    /**
     * Counts every leaf in the dimension's view for the business model, with no conditions
     * applied, narrowed to defaultMembers when that set is not null.
     */
    public static int calcAllDetailMembers(IModelCacheHelper modelCache, long bizModelId, Dimension dimension, Set<String> defaultMembers) {
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
        Long viewId = viewIds.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
        // With defaults {B,C} and leaves {A,B}, the count is 1; an empty defaults set gives 0.
        if(defaultMembers != null) {
            collect.retainAll(defaultMembers);
        }
        return collect.size();
    }

    /**
     * Result of checkDomain: pass tells whether execution may go on, and message is null unless a
     * note or error was set.
     */
    public static class Status {
        private boolean pass;
        private String message;

        public Status(boolean pass) {
            this.pass = pass;
        }

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
