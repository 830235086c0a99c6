/*
 * Turns a dimension member-range condition into a flat set of member numbers, or hands every step
 * to a nested function when allVals holds the childIsFun key. The DIMEMBERRANGE value is a
 * Base64-serialized list of MemberCondition. Conditions not flagged for removal are each expanded
 * through modelCache.getMember by number and range, and their numbers are unioned. The union of
 * the removal conditions' expansions is then subtracted. genRefMember takes the dimension from
 * DIMENSIONLIST and analyzeRealMember takes it from its caller; genNewFunParseStr and
 * genFunctionRefQuote produce the text form and the quote record of the same settings.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description : 把范围转成列表
 *
 */
public class ListRuleFunction extends RuleFunction {

    public ListRuleFunction(String functionName) {
        super(functionName);
    }

    public ListRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        // Output has the form @name[key](dimension,child); for example name List, key k1,
        // dimension Account and no nested function give @List[k1](Account,RangeMemberSetFun).
        sb.append('@');
        sb.append(functionName);
        sb.append('[')
                .append(functionKey)
                .append(']')
                .append('(');

        LambdaUtils.run(() -> {
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            sb.append(dimNumber);
            sb.append(',');

            // With a nested function, DIMEMBERRANGE holds that function as JSON and its own parse
            // string is embedded; otherwise the fixed marker RangeMemberSetFun is written and the
            // serialized conditions do not appear in the text.
            if(allVals.containsKey("childIsFun")){
                String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                sb.append(childFun.genNewFunParseStr());
            }else{
                sb.append("RangeMemberSetFun");
            }
        });

        sb.append(')');
        return sb.toString();
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {

        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        FunctionRefMember functionRefMember;
        // A nested function supplies the whole result, including its own dimension number;
        // dimNumber read above is then not used.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        }else{
            functionRefMember = new FunctionRefMember();// 子节点是 RangeMemberSetFun
            functionRefMember.setDimNumber(dimNumber);

            Set<String> memberNumberStringSet = LambdaUtils.get(()->{
                String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                List<MemberCondition> memberConditionList = (List<MemberCondition>)SerializationUtils.deSerializeFromBase64(memberNumber);
                // Conditions whose removeBoolean is null or false are taken from the left list as
                // members to keep; those with it TRUE come from the right list as members to
                // subtract.
                Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                        item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
                List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();

                // Each kept condition is expanded by its member number and its range, parsed with
                // Integer.parseInt, so a range that is not a decimal integer throws
                // NumberFormatException; expansions of all conditions are merged and duplicates
                // collapse.
                Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                        .map(item -> modelCache.getMember(dimNumber, viewMap.get(dimNumber), item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet()))
                        .flatMap(Collection::stream).collect(Collectors.toSet());

                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
                // With no removal conditions the kept union is the answer and no second round of
                // cache lookups is made.
                if(CollectionUtils.isEmpty(removeMemberConditionList)){
                    return normalMemberNumberStringSet;
                }

                Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                        .map(item -> modelCache.getMember(dimNumber, viewMap.get(dimNumber), item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet()))
                        .flatMap(Collection::stream).collect(Collectors.toSet());

                // Example: if the kept conditions expand to {A, A1, A2} and the removal ones to
                // {A1}, the result is {A, A2}; removing a number that is not in the kept set has
                // no effect.
                normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
                return normalMemberNumberStringSet;
            });
            functionRefMember.setMembers(memberNumberStringSet);
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber){
        // Same expansion as genRefMember, but the dimension comes from the caller and the
        // memNumber argument is never read; with a nested function the call is passed straight
        // through with the same arguments.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }else{
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            List<MemberCondition> memberConditionList = (List<MemberCondition>)SerializationUtils.deSerializeFromBase64(memberNumber);
            Long viewIdLong = viewMap.get(dimNumber);

            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                    item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();

            Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewIdLong, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber)
                            .collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toSet());

            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if(CollectionUtils.isEmpty(removeMemberConditionList)){
                return normalMemberNumberStringSet;
            }

            Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewIdLong, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber)
                            .collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toSet());

            normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
            return normalMemberNumberStringSet;
        }

    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        }
        // Quotes use the view that the business model maps to this dimension, looked up through a
        // fresh or cached model context for modelId.
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizctrlrangeidLong);
        Dimension dimension = modelCache.getDimension(dimNumber);

        String dimmemberrangeString = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        @SuppressWarnings("unchecked")
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimmemberrangeString);

        // 取范围条件中各成员的 id
        List<Long> memberIds = Lists.newArrayListWithExpectedSize(memberConditionList.size());
        // Only each condition's own member number is quoted: ranges are not expanded and removal
        // conditions are quoted like kept ones; numbers not found in the view are skipped.
        for (MemberCondition memberCondition : memberConditionList) {
            Member member = dimension.getMember(viewMap.get(dimension.getNumber()), memberCondition.getNumber());
            if (member != null) {
                memberIds.add(member.getId());
            }
        }

        // One quote record covers the whole dimension and is returned even when memberIds is
        // empty.
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds, MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
