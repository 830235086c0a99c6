/*
 * Expands a member filter into the member numbers each dimension covers, keyed by dimension
 * number. Each range is resolved through the model cache helper's getMember, using the range
 * index, view id and child level. parseMembRange2List does the work, and parseMembRange2Set copies
 * its lists into insertion-ordered sets, so both give the same dimension and member order.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Helpers of the report functions.
 */
public class AnalyseRptFuncUtil {

    /**
     * The members of each dimension that the filter's ranges cover.
     */
    public static Map<String, Set<String>> parseMembRange2Set(MemberFilter filter, IModelCacheHelper modelCacheHelper) {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        // Each list already has no repeats, so the sets hold the same members in the same order;
        // only the collection type changes.
        parseMembRange2List(filter, modelCacheHelper).forEach((dimNum, members) -> result.put(dimNum, new LinkedHashSet<>(members)));
        return result;
    }

    /**
     * The members of each dimension that the filter's ranges cover, in range order and without
     * repeats; dimensions keep the order of the ranges.
     */
    public static Map<String, List<String>> parseMembRange2List(MemberFilter memberFilter, IModelCacheHelper modelCacheHelper) {
        Map<String, LinkedHashSet<String>> dimMembers = new LinkedHashMap<>(16);
        if (memberFilter != null && memberFilter.getMemberRanges() != null) {
            for (MemberRange memberRange : memberFilter.getMemberRanges()) {
                String dimNum = memberRange.getDimNum();
                if (dimNum == null) {
                    continue;
                }
                // The dimension is registered before its member list is checked, so a range with a
                // dimension number but no member infos still yields that dimension with an empty
                // list.
                LinkedHashSet<String> members = dimMembers.computeIfAbsent(dimNum, k -> new LinkedHashSet<>(16));
                if (memberRange.getMemberInfoList() == null) {
                    continue;
                }
                for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberInfo.getRangeVal());
                    // A range value that RangeEnum does not recognise falls back to the ONLY index
                    // instead of failing.
                    int range = rangeEnum == null ? RangeEnum.ONLY.getIndex() : rangeEnum.getIndex();
                    List<Member> rangeMembers = modelCacheHelper.getMember(dimNum, memberRange.getViewId(),
                            memberInfo.getMembNum(), range, memberInfo.getChildLevel());
                    if (rangeMembers != null) {
                        // Adding to the shared set merges members from several ranges of the same
                        // dimension, and a member keeps its first position; ranges giving [A,B]
                        // then [B,C] produce [A,B,C].
                        rangeMembers.forEach(member -> members.add(member.getNumber()));
                    }
                }
            }
        }
        Map<String, List<String>> result = new LinkedHashMap<>(dimMembers.size());
        dimMembers.forEach((dimNum, members) -> result.put(dimNum, new ArrayList<>(members)));
        return result;
    }
}
