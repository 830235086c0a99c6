/*
 * Maps a set of members of one dimension to their parents. The source set is a single member
 * number from dimmember, a nested function's result when childIsFun is present, or, in
 * analyzeRealMember, the numbers passed in. genRefMember and analyzeRealMember look up each member
 * in the view mapped to dimensionlist and keep its parent's number. genNewFunParseStr writes the
 * settings as text and genFunctionRefQuote records the single referenced member.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * @Description :父成员范围函数
 *
 */
public class ParentRuleFunction extends RuleFunction {


    public ParentRuleFunction(String functionName) {
        super(functionName);
    }

    public ParentRuleFunction(String functionKey, String functionInfoStr, String functionName) {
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


        dealParentVal(sb);


        sb.append(')');
        return sb.toString();
    }

    /**
     * Writes dimension,argument; a plain member number is wrapped in backticks, e.g. dimension
     * Entity and member E01 give Entity,`E01`, while a nested function contributes its own parse
     * string unquoted.
     */
    private void dealParentVal(StringBuilder sb) {
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }else{
            // 普通的成员树
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {

        String dimNumber = (String) allVals.get("dimensionlist");

        FunctionRefMember functionRefMember;
        // The nested function's FunctionRefMember is reused, so its dimension number is kept while
        // its members are replaced by their parents below.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope,modelCache, viewMap);
        }else{
            functionRefMember = new FunctionRefMember();// 子节点是 MemberTreeFun，不需要运算
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }



        // 需要求父
        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();
        // Parents are looked up in the view mapped to this function's dimensionlist. Siblings add
        // their shared parent once and order follows the child set, e.g. {A1, A2} under A give
        // {A}; a member whose parent is null adds nothing, so a set of roots yields an empty set.
        for (String memNum : childMembers){
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);
            if(parent != null){
                members.add(parent.getNumber());
            }
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // Without a nested function the caller's memNumber is used as is and dimmember is not
        // read.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);{
                memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
            }
        }

        // 需要求父
        Set<String> members = Sets.newLinkedHashSet();
        for (String memNum : memNumber){
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);
            if(parent != null){
                members.add(parent.getNumber());
            }
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        // Nested functions give no quote here, and null is returned rather than an empty list, as
        // it is for an unknown member, so callers must check for null.
        if(allVals.containsKey("childIsFun")){
            return null;
        }
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);

        String memNumber = (String) allVals.get("dimmember");
        // The member is found by number alone, without a view id.
        Member member = dimension.getMember(memNumber);
        if (member == null) {
            return null;
        }

        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
