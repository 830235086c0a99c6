/*
 * Turns lists of member conditions into sets of member numbers for one dimension and view. Each
 * method splits its conditions into plain ones and property ones. Plain conditions are expanded
 * through the model cache from a number and a range code. Property conditions are resolved through
 * the member property cache into the members that hold that property value.
 * analyzeMemberConditionToMember also separates conditions flagged for removal and resolves both
 * groups through getMemberList. It then subtracts the removed numbers. getMemberList joins plain
 * and property results either as a union or as an intersection.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.lang3.tuple.Pair;

public class AnalyzeRangeUtils {

    /**
     * Handles formula-layer conditions: the members expanded by range, plus every member matching
     * each property condition. When onlyLeaf is set, only leaves are kept. The result is returned
     * as a set of numbers.
     */
    public static Set<String> analyzeMemberConditionToMember2(String dimNumber,
                                                                     Long viewId,
            List<MemberCondition> memberList,
            IModelCacheHelper modelCache,
            MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValues,
            boolean onlyLeaf) {
        //拆分常规成员和属性成员
        List<kd.epm.eb.common.dao.formula.MemberCondition> realMemberList = memberList.stream().filter(e -> !e.isProp()).collect(Collectors.toList());
        List<kd.epm.eb.common.dao.formula.MemberCondition> propValueList = memberList.stream().filter(kd.epm.eb.common.dao.formula.MemberCondition::isProp).collect(Collectors.toList());
        List<Member> members = new LinkedList<>();
        //常规成员处理
        for(MemberCondition memberCondition : realMemberList){
            // The range string must parse as an int, or Integer.parseInt throws
            // NumberFormatException. Results from several conditions are simply appended, so
            // overlaps are kept until the final set collapses them.
            List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
            members.addAll(currentRangeMembers);

        }
        //按照属性过滤出成员
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(propValueList)) {
            List<Member> propMembers = new ArrayList<>(10);
            for(MemberCondition prop : propValueList){
                // The lookup key is the dimension number and the property long number joined by
                // "!". For example, dimension "Entity" with long number "P!V" gives "Entity!P!V".
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!",dimNumber, prop.getLongnumber()));
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                propMembers.addAll(propMemberList);
            }
            members.addAll(propMembers);
        }
        // The leaf filter runs after plain and property members are merged, so it applies to both.
        if(onlyLeaf){
            members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
        }

        // Collecting into a set removes members reached through more than one condition.
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
    }
    public static Set<String> analyzeMemberConditionToMember(String dimensionNumberString,
            Long viewIdLong, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList,
            IModelCacheHelper modelCacheHelper,
            MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValues,
            DynamicObjectCollection varList,
            boolean onlyLeaf, CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
        // Left holds conditions whose remove flag is not TRUE, with null counting as keep. Right
        // holds conditions flagged TRUE, whose members are subtracted afterwards.
        Pair<List<kd.epm.eb.common.f7.MemberCondition>, List<kd.epm.eb.common.f7.MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        Set<String> memberNumberStringSet = LambdaUtils.get(() -> {
            List<Member> memberList = getMemberList(customAttributeRelationTypeEnum, matchedAndNotMatchedListPair.getLeft(), modelCacheHelper, memberPropCache, dimensionNumberString, viewIdLong, varValues, varList);
            // onlyLeaf applies only to the kept members. Removed members are matched by number
            // against the result whatever their leaf status.
            if (onlyLeaf) {
                return memberList.stream().filter(Member::isLeaf).map(item -> item.getNumber()).collect(Collectors.toSet());
            }
            return memberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        });
        Set<String> removeMemberNumberStringSet = LambdaUtils.get(() -> {
            List<kd.epm.eb.common.f7.MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();

            // Null here means there is nothing to subtract, and the included set is returned
            // unchanged.
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(removeMemberConditionList)) {
                return null;
            }
            List<Member> removeMemberList = getMemberList(customAttributeRelationTypeEnum, removeMemberConditionList, modelCacheHelper, memberPropCache, dimensionNumberString, viewIdLong, varValues, varList);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(removeMemberList)) {
                return null;
            }
            return removeMemberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        });
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(removeMemberNumberStringSet)) {
            return memberNumberStringSet;
        }
        // For example, included {A, B, C} minus removed {B} gives {A, C}.
        return memberNumberStringSet.stream().filter(item -> !removeMemberNumberStringSet.contains(item)).collect(Collectors.toSet());


    }

    /**
     * Resolves conditions to a member list that may contain duplicates. Plain conditions may name
     * dimension variables, which are replaced by their assigned member numbers. The relation type
     * decides whether property matches are added to the plain members or used to narrow them.
     */
    public static List<Member> getMemberList(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, Long viewIdLong, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {
        List<kd.epm.eb.common.f7.MemberCondition> normalMemberConditionList = memberConditionList.stream().filter(e -> !e.isProp()).collect(Collectors.toList());
        List<kd.epm.eb.common.f7.MemberCondition> propMemberConditionList = memberConditionList.stream().filter(kd.epm.eb.common.f7.MemberCondition::isProp).collect(Collectors.toList());
        List<Member> memberList = Lists.newLinkedList();
        for (kd.epm.eb.common.f7.MemberCondition memberCondition : normalMemberConditionList) {
            // When the number is a variable of this dimension, ReportVarUtil maps it to real
            // member numbers using the model id, varValues and varList. Each of those numbers is
            // then expanded with the same range.
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                // This localized message is handed to the variable lookup for use when the
                // variable has no assigned value.
                String messageString = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。",
                        "RuleService_1", "epm-eb-olap", new Object[0]), dimensionNumberString, memberCondition.getNumber());
                Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelCacheHelper.getModelobj().getId(), memberCondition.getNumber(), dimensionNumberString, varValues, messageString, varList);
                for (String memberNumberString : memberNumberStringSet) {
                    memberList.addAll(modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong, memberNumberString,
                            Integer.parseInt(memberCondition.getRange())));
                }

            } else {
                memberList.addAll(modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong, memberCondition.getNumber(),
                        Integer.parseInt(memberCondition.getRange())));
            }
        }
        List<Member> propMemberList = Lists.newArrayList();
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(propMemberConditionList)) {
            for (kd.epm.eb.common.f7.MemberCondition propMemberCondition : propMemberConditionList) {
                // Unlike analyzeMemberConditionToMember2, the property value is read through the
                // instance method getPropertyValue. The key still uses the "dimension!longnumber"
                // form.
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(String.join("!", dimensionNumberString, propMemberCondition.getLongnumber()));
                propMemberList.addAll(MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, customPropertyValue));
            }
        }

        // A null relation type is treated as union.
        boolean unionBoolean = customAttributeRelationTypeEnum == null || CustomAttributeRelationTypeEnum.union == customAttributeRelationTypeEnum;
        if (unionBoolean) {
            memberList.addAll(propMemberList);
            return memberList;
        }
        // In intersection mode, a side with no conditions does not empty the result. The other
        // side is returned unfiltered.
        if (normalMemberConditionList.isEmpty()) {
            return propMemberList;
        }
        if (propMemberConditionList.isEmpty()) {
            return memberList;
        }
        // The intersection compares by number and keeps memberList order and duplicates. For
        // example, plain [A, B, B] with property [B, C] gives [B, B].
        Set<String> memberNumberStringSet = propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        return memberList.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
    }

}
