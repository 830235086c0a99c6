/*
 * Expands members of one dimension to their detail members via modelCache.getMember with
 * RangeEnum.ALL_DETAIL. The source is a comma-separated list of member numbers in dimmember, a
 * nested function's result when childIsFun is present, or the numbers passed into
 * analyzeRealMember. For a plain list, genRefMember expands each number while collecting it and
 * then expands those results again in its common step. genNewFunParseStr writes the settings as
 * text and genFunctionRefQuote records the ids of the listed members.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * @Description :相对成员（明细成员）范围函数
 *
 */
public class RelativeRuleFunction extends RuleFunction {


    public RelativeRuleFunction(String functionName) {
        super(functionName);
    }

    public RelativeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[')
        .append(functionKey)
        .append(']')
        .append('(');


        dealRelativeVal(sb);


        sb.append(')');
        return sb.toString();
    }

    /**
     * Writes dimension,argument; with no nested function the fixed marker SimpleMemberSetFun is
     * written in place of the member list, so the numbers themselves do not appear in the text.
     */
    private void dealRelativeVal(StringBuilder sb) {
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }else{
            // 普通的成员集合
            sb.append("SimpleMemberSetFun");
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {

        String dimNumber = (String) allVals.get("dimensionlist");

        FunctionRefMember functionRefMember;
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope,modelCache, viewMap);
        }else{
            Long viewId = viewMap.get(dimNumber);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> members = new HashSet<>(16);
            // The empty set is attached before it is filled; the loop below adds to this same
            // instance, so the FunctionRefMember ends up holding the members.
            functionRefMember.setMembers(members);
            String memberNumbers = (String) allVals.get("dimmember");
            // The list is split on commas with no trimming, so spaces around a number stay part of
            // it; each number is expanded to its detail members and the results merge, e.g. A,B
            // with details {A1, A2} and {B1} give {A1, A2, B1}.
            for (String memberNumber : memberNumbers.split(",")) {
                List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
                Set<String> collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                members.addAll(collect);
            }

        }



        // 求所有明细成员
        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();
        // Every collected number is expanded with ALL_DETAIL in the view mapped to this function's
        // dimensionlist, whether it came from a nested function or from the first expansion above.
        // Results merge in a LinkedHashSet, so overlapping expansions appear once.
        for (String childMember : childMembers){
            Long viewId = viewMap.get(dimNumber);
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // Without a nested function the caller's memNumber is expanded and dimmember is not read.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);{
                memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
            }
        }

        // 求所有明细成员
        Set<String> members = Sets.newLinkedHashSet();
        for (String childMember : memNumber){
            Long viewId = viewMap.get(dimNumber);
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        // A nested function supplies the quotes itself.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        }
        // Otherwise one record lists the ids of the numbers written in dimmember as they stand,
        // without expanding them to detail members.
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);

        String memberNumbers = (String) allVals.get("dimmember");
        String[] split = memberNumbers.split(",");
        List<Long> memberIds = Lists.newArrayListWithExpectedSize(split.length);
        // A number missing from the dimension makes getMember return null; such numbers are skipped.
        // Lookups here take no view id.
        for (String memberNumber : split) {
            Member member = dimension.getMember(memberNumber);
            if (member != null) {
                memberIds.add(member.getId());
            }
        }

        // The record is returned even when no number was found and memberIds is empty.
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds, MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
