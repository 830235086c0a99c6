/*
 * Resolves a "siblings of" rule function. Its settings name a dimension ("dimensionlist") and a
 * member ("dimmember"). When the key "childIsFun" is present, "dimmember" holds a nested
 * function's JSON instead of a member number. Each method first turns any nested function back
 * into an object through RuleFunctionFactory and lets it act, so nesting is resolved depth first.
 * The parse string, reference and real-member methods then replace each resulting member with the
 * numbers modelCache.getBrother returns for it. The quote method hands nested functions on and,
 * for a plain member, quotes that member.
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
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class SiblingRuleFunction extends RuleFunction {

    public SiblingRuleFunction(String functionName) {
        super(functionName);
    }

    public SiblingRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        // Example: name "F", key "k1", dimension "Entity" and member "E01" give
        // "@F[k1](Entity,`E01`)".
        sb.append('[').append(functionKey).append(']').append('(');

        dealSiblingVal(sb);

        sb.append(')');
        return sb.toString();
    }

    private void dealSiblingVal(StringBuilder sb) {
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // Only the presence of "childIsFun" counts, not its value. In that case the nested
        // function's own parse string takes the place of the back-quoted member.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String,Set<String>> leftMemberScope,IModelCacheHelper modelCache, Map<String,Long> viewMap) {
        FunctionRefMember functionRefMember;
        // 处理子函数 层级递归
        String dimNumber=(String)allVals.get("dimensionlist");
        // In the nested case, the child's result supplies the dimension number and the start
        // members. The sibling lookup below still uses this function's own "dimensionlist".
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember =childFun.genRefMember(leftMemberScope,modelCache,viewMap);
        }else {
            functionRefMember =new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memNumber = (String)allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memNumber);
            functionRefMember.setMembers(members);
        }

        // A reference the nested result marks as skipped also has its loop flag turned off.
        if(functionRefMember.isSkip()){
            functionRefMember.setLoop(false);
        }

        // 取每个成员的同级成员
        Set<String> childMembers = functionRefMember.getMembers();
        // Siblings of several members are merged in insertion order and duplicates drop out.
        // Members A and B under one parent give that parent's sibling set once.
        Set<String> members = Sets.newLinkedHashSet();

        for (String childMember : childMembers) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, childMember);
            // Each member is looked up in the dimension's view from viewMap, and its brothers are
            // listed with the flag false.
            List<Member> brother = modelCache.getBrother(viewId,member, false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }

        // The start members are replaced by the merged sibling numbers. They stay in the result
        // only if getBrother returns them.
        functionRefMember.setMembers(members);
        return functionRefMember;
    }


    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String,Long> viewMap,String dimNumber,Set<String> memNumber) {

        // 处理子函数 层级递归
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // The nested function maps the given members first, and the siblings of that output
            // are then taken. With no nested function, the given members are used as they are.
            memNumber =childFun.analyzeRealMember(modelCache,viewMap,dimNumber,memNumber);
        }

        Set<String> members = Sets.newLinkedHashSet();

        for (String childMember : memNumber) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, childMember);
            List<Member> brother = modelCache.getBrother(viewId,member, false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }


    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong,Long ruleId){

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // A nested function's quotes are returned unchanged. This function adds no quote for
            // its own dimension.
            return childFun.genFunctionRefQuote(modelId,bizctrlrangeidLong,ruleId);
        }else{
            String dimNumber =(String)allVals.get("dimensionlist");
            // The model cache is fetched by model id here rather than passed in.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);
            String memNumber = (String)allVals.get("dimmember");
            // A member number absent from the dimension has nothing to quote.
            Member member = dimension.getMember(memNumber);
            if (member == null) {
                return null;
            }
            // Gives one quote linking the dimension id and member id to this rule as a BizRule
            // resource.
            return Lists.newArrayList(new MemberQuoteDao(modelId,bizctrlrangeidLong,dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule,ruleId));
        }
    }

}
