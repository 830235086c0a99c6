/*
 * Builds and resolves an attribute filter rule function from allVals: a dimension, a member
 * source, and an attribute name with a value. The member source is either a nested child function
 * or a Base64-serialized list of member conditions. genNewFunParseStr renders these as a parse
 * string. genRefMember and genRefMemberFirst produce a FunctionRefMember whose filter members are
 * the source members that carry the attribute value, and analyzeRealMember narrows a given member
 * set the same way. genFunctionRefQuote registers the referenced members and the attribute value
 * as quotes for a rule, with members resolved through IModelCacheHelper and attribute values
 * through the model's MemberPropCache.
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
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Description :属性函数
 */
public class AttributeRuleFunction extends RuleFunction{

    public AttributeRuleFunction(String functionName){
        super(functionName);
    }

    public AttributeRuleFunction(String functionKey, String functionInfoStr, String functionName){
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // Produces @name[key](dim,source,`attribute`,`value`); for example
        // @Fn[k](Entity,RangeMemberSetFun,`color`,`red`) when no child function is set.
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * 获取属性值
     * @param sb StringBuilder实例对象
     */
    private void dealAttributeVal(StringBuilder sb){
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // Only the presence of childIsFun matters. When it is set, dimmemberrange holds the child
        // function's JSON, and the child's own parse string is nested in its place.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }else{
            //如果没子集函数 默认追加一个范围成员函数
            sb.append("RangeMemberSetFun");
        }
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attributeval"));
        sb.append('`');
    }

    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap){
        // The base class resolves the members first. The attribute then only decides the filter
        // members, and the member set stays as the base produced it.
        FunctionRefMember functionRefMember = super.genRefMemberFirst(leftMemberScope,modelCache,viewMap);
        filterByAttribute( modelCache, functionRefMember.getDimNumber(), functionRefMember);
        return functionRefMember;
    }

    private void filterByAttribute(IModelCacheHelper modelCache, String dimNumber,FunctionRefMember functionRefMember){
        String attribute = (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get("attributeval");

        Set<String> members = functionRefMember.getMembers();

        // With no members, the cache lookups are skipped and no filter members are set.
        if (CollectionUtils.isNotEmpty(members)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            // A null result means the dimension has no such attribute value, and the filter
            // members then stay as they were.
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), attribute, attributeVal);
            if(propertyValue!=null){
                List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(), propertyValue.getId());
                Set<String> propMemNumbers = propMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // The filter keeps members that hold the value and are also in the function's
                // member set. Example: value held by {A,B,D} and members {A,B,C} give filter
                // members {A,B}.
                propMemNumbers.retainAll(functionRefMember.getMembers());
                functionRefMember.setFilterMembers(propMemNumbers);
            }
        }
        functionRefMember.setMembers(members);
    }

    /**
     * Narrows refMembers in place to the members carrying the attribute value and returns that
     * same set, so the caller's argument is changed. A null or empty set is returned as given.
     */
    private Set<String> filterByAttribute(IModelCacheHelper modelCache, String dimNumber,Set<String> refMembers){
        String attribute = (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get("attributeval");

        if (CollectionUtils.isNotEmpty(refMembers)) {

            //属性值过滤成员
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Dimension dimension = modelCache.getDimension(dimNumber);

            //属性值对象
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), attribute, attributeVal);
            // An unknown attribute value leaves refMembers untouched, as in the other overload.
            if(propertyValue!=null){
                List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(), propertyValue.getId());

                Set<String> propMemNumbers = propMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // Example: refMembers {A,B,C} with the value held by {B,C,E} leaves {B,C}.
                refMembers.retainAll(propMemNumbers);
            }

        }
        return refMembers;
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        //子集函数
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope,modelCache,viewMap);
        }else{
        //静态成员
            Long viewIdLong = viewMap.get(dimNumber);
        	functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);

            Set<String> memberNumberStringSet = LambdaUtils.get(()-> {

                // dimmemberrange holds a Base64-serialized list of MemberCondition. Each
                // condition's number and range are expanded to members through the model cache,
                // and Integer.parseInt throws on a range that is not a decimal integer.
                String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                List<MemberCondition> memberConditionList =
                        SerializationUtils.deSerializeFromBase64(memberNumber);

                // 按移除标识拆分
                Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                        LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                        item->!Boolean.TRUE.equals(item.getRemoveBoolean()));
                // The left list holds conditions whose remove flag is not TRUE, with null counting
                // as not removed. The right list holds the conditions flagged for removal.
                List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();

                // 去重
                Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                        .map(item -> modelCache.getMember(dimNumber,viewIdLong,item.getNumber(), Integer.parseInt(item.getRange())).stream()
                                .map(BaseCache::getNumber).collect(Collectors.toSet()))
                        .flatMap(Collection::stream).collect(Collectors.toSet());

                // Example: normal conditions expanding to {A,B,C} and a removed condition
                // expanding to {B} yield {A,C}. Removal wins over inclusion whatever the order of
                // the conditions.
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
                if(CollectionUtils.isEmpty(removeMemberConditionList)) {
                    return normalMemberNumberStringSet;
                }

                // 去掉带移除标识的成员
                Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                        .map(item -> modelCache.getMember(dimNumber,viewIdLong,item.getNumber(), Integer.parseInt(item.getRange())).stream()
                                .map(BaseCache::getNumber).collect(Collectors.toSet()))
                        .flatMap(Collection::stream).collect(Collectors.toSet());
                normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
                return normalMemberNumberStringSet;

            });

            functionRefMember.setMembers(memberNumberStringSet);

        }

        String attribute = (String) allVals.get("attribute");
        // The attribute name is recorded on the result in both the child and static cases, before
        // the attribute filter runs.
        functionRefMember.setRefProp(attribute);

        filterByAttribute(modelCache,dimNumber,functionRefMember);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {

        // The child's resolved members replace memNumber before filtering. The attribute filter
        // therefore applies to the child's output rather than to the caller's set.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache,viewMap,dimNumber,memNumber);
        }
        return filterByAttribute(modelCache,dimNumber,memNumber);
    }



    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        List<MemberQuoteDao> memberQuoteList = Lists.newLinkedList();

        String dimNumber = (String) allVals.get("dimensionlist");

        //子集函数
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> childQuote = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
            // A null child result adds nothing rather than failing.
            if(childQuote!=null){
                memberQuoteList.addAll(childQuote);
            }
        }else{
            //静态成员
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);

            String dimmemberrangeString = (String) allVals.get("dimmemberrange");
            List<MemberCondition> memberConditionList =
                    SerializationUtils.deSerializeFromBase64(dimmemberrangeString);
            List<Long> memberIds = Lists.newArrayListWithExpectedSize(memberConditionList.size());
            // Only each condition's own number is looked up, and numbers not found in the
            // dimension are skipped. Range and remove flag play no part in the quote.
            for (MemberCondition memberCondition : memberConditionList) {
                Member member = dimension.getMember(memberCondition.getNumber());
                if (member != null) {
                    memberIds.add(member.getId());
                }
            }
            // 注册成员-维度
            memberQuoteList.add(new MemberQuoteDao(
                    modelId,bizctrlrangeidLong,dimension.getId(),
                    memberIds,MemberQuoteResourceEnum.BizRule,ruleId));

        }

        //属性
        String attribute = (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get("attributeval");
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // When the value exists, its quote is added in both branches. It uses 0 for the control
        // range and dimension ids, and the value's own id as the referenced object.
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
        if(propertyValue!=null){
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L,
                    propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleId));
        }
        // The list may be empty but is never null.
        return memberQuoteList;
    }
}
