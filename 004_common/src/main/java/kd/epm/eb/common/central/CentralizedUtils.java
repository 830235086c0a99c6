/*
 * Converts lists of dimension members to and from the compact strings that store a member range: a
 * comma list of display names, a chain of "@"-prefixed JSON objects, and a comma list of member
 * numbers with property numbers after "##". toRangeJsonString writes the JSON chain, and both
 * mbgRangeString overloads read it back, one into codes and one into Member objects checked
 * against the model cache. The two number-list methods look up each non-property member in the
 * model cache and gather the member numbers it returns for the ALL range.
 */
package kd.epm.eb.common.central;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;

import org.apache.commons.lang3.StringUtils;

public class CentralizedUtils {

    /**
     * Joins member names with commas; an empty list gives "".
     */
    public static String toRangeStringShow(List<Member> members) {
        List<String> collect = members.stream().map(e -> e.getName()).collect(Collectors.toList());
        return StringUtils.join(collect, ",");
    }

    public static String toRangeJsonString(List<Member> members) {
        StringBuilder sb = new StringBuilder();
        for (Member member : members) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", member.getName());
            jsonObject.put("number", member.getNumber());
            // Only property members carry pro=1 and their id, which is what the readers use to
            // tell them apart.
            if(member.isProperty()){
                jsonObject.put("pro", "1");
                jsonObject.put("id", member.getId());
            }
            String memberJson = jsonObject.toJSONString();
            sb.append("@").append(memberJson.replace("@", "\\u0040"));
        }
        return sb.toString();
    }

    private static String getJsonString(Member member) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", member.getName());
        jsonObject.put("number", member.getNumber());
        String memberJson = jsonObject.toJSONString();
        return memberJson;
    }

    /**
     * 将members中的成员转换为以","分割的字符串，属性编码以"##"拼接在后面，如果没有成员，则返回空字符串""
     *
     * @param members
     * @param modelCache
     * @param dimensionNumber
     * @param viewId
     * @return java.lang.String
     */
    public static String toRangeNumbers(IModelCacheHelper modelCache, String dimensionNumber, Long viewId, List<Member> members) {
        // A set merges numbers that appear in more than one member's range, so the output has no
        // duplicates and no fixed order.
        HashSet<String> numbers = new HashSet<>();
        for (Member member : members) {
            if (member.isProperty()) {
                continue;
            }
            List<kd.epm.eb.common.cache.impl.Member> member1 = modelCache.getMember(dimensionNumber, viewId, member.getNumber(), RangeEnum.ALL.getIndex());
            numbers.addAll(member1.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            // Adds the member's own number when the cache marks it as a leaf.
            kd.epm.eb.common.cache.impl.Member myself = modelCache.getMember(dimensionNumber, member.getNumber());
            if (myself != null && myself.isLeaf()) {
                numbers.add(myself.getNumber());
            }
        }
        String rangeStr = "";
        if (!numbers.isEmpty()) {
            rangeStr = numbers.stream().collect(Collectors.joining(","));
        }
        // Properties keep their own numbers after "##" and are not looked up. Example: member A
        // plus properties P1 and P2 gives "<A's numbers>##P1,P2". With only properties the result
        // starts with "##", and with no properties there is no "##".
        if (members.stream().anyMatch(k -> k.isProperty())) {
            String proNumStr = members.stream().filter(Member::isProperty).map(Member::getNumber).collect(Collectors.joining(","));
            rangeStr += "##" + proNumStr;
        }
        return rangeStr;
    }

    public static String toRangeNumbersPro(IModelCacheHelper modelCache, String dimensionNumber, Long viewId, List<OrgMemberDto> members) {
        HashSet<String> numbers = new HashSet<>();
        // Here a property is any DTO whose type is "property", rather than a Member flag.
        List<OrgMemberDto> memberList = members.stream().filter(k -> !"property".equals(k.getType())).collect(Collectors.toList());
        for (OrgMemberDto member : memberList) {
            List<kd.epm.eb.common.cache.impl.Member> member1 = modelCache.getMember(dimensionNumber, viewId, member.getNumber(), RangeEnum.ALL.getIndex());
            numbers.addAll(member1.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            kd.epm.eb.common.cache.impl.Member myself = modelCache.getMember(dimensionNumber, member.getNumber());
            if (myself != null && myself.isLeaf()) {
                numbers.add(myself.getNumber());
            }
        }

        List<OrgMemberDto> propertyList = members.stream().filter(k -> "property".equals(k.getType())).collect(Collectors.toList());
        // "##" is always appended, so with no properties the result ends in "##", for example
        // "A,B##".
        return StringUtils.join(numbers, ",") + "##" + propertyList.stream().map(OrgMemberDto::getNumber).collect(Collectors.joining(","));
    }

    /**
     * 返回成员字符串中的所有成员编码，属性以"pro=id"的形式返回
     *
     * @param memberString
     * @return
     */
    public static Set<String> mbgRangeString(String memberString) {
        // The leading "@" leaves an empty first piece, which the loop skips.
        String[] splits = memberString.split("@");
        Set<String> members = new HashSet<>();
        for (String split : splits) {
            if (StringUtils.isEmpty(split)) {
                continue;
            }
            JSONObject jsonObject = JSON.parseObject(split);
            // Only pro equal to "1" produces "pro=<id>". The overload below treats any object that
            // has a pro key as a property.
            if(jsonObject.containsKey("pro") && "1".equals(jsonObject.getString("pro"))){
                members.add(StringUtils.join(new String[]{"pro",jsonObject.getString("id")},"="));
            }else {
                members.add(jsonObject.getString("number"));
            }
        }
        return members;
    }

    /**
     * 将成员字符串解析为成员对象，非属性成员在缓存中不存在时跳过
     *
     * @param memberString
     * @return java.util.List<kd.epm.eb.common.model.Member>
     */
    public static List<Member> mbgRangeString(IModelCacheHelper modelCache, String dimNumber, String memberString) {
        // A null or empty string returns an empty immutable list, so callers must not add to it.
        if (StringUtils.isEmpty(memberString)) {
            return Collections.emptyList();
        }
        String[] splits = memberString.split("@");
        List<Member> orgMemberDtos = new ArrayList<>(splits.length);
        for (String split : splits) {
            if (StringUtils.isEmpty(split)) {
                continue;
            }
            JSONObject jsonObject = JSON.parseObject(split);
            if (jsonObject.containsKey("pro")) {
                //属性直接按记录中的数据构造成员
                orgMemberDtos.add(new Member(jsonObject.getLong("id"), jsonObject.getString("name"), jsonObject.getString("number"), true));
            } else {
                //检验是否存在，如果存在则加入结果
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, jsonObject.getString("number"));
                if (member != null) {
                    // Name and number come from the cache, not from the stored JSON, so a renamed
                    // member shows its current name.
                    orgMemberDtos.add(new Member(member.getId(), member.getName(), member.getNumber()));
                }
            }
        }
        return orgMemberDtos;
    }




    public static List<ContralBO> parseCentData(Map<Long, Map<String, Object>> memberCache) {

        return null;
    }

    public static Map<Long, Map<String, Object>> queryCentralized(Long modelId) {
        return null;
    }
}
