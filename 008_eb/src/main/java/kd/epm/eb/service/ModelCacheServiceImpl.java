/*
 * Reads a dimension's members for a given member and range from the model cache and returns their
 * numbers. The method never returns null: missing arguments or an empty cache result give an empty
 * set.
 */
package kd.epm.eb.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 体系缓存服务：从体系缓存中读取维度成员
 */
public class ModelCacheServiceImpl {

    /**
     * 按范围取成员编码
     * @param dimNumber 维度编码
     * @param memberNumber 成员编码
     * @param range 范围，RangeEnum 的值（如 50 所有下级含自己）
     * @param modelId 体系ID
     * @return 范围内的成员编码
     */
    public Set<String> getMemberByRange(String dimNumber, String memberNumber, Integer range, Long modelId) {
        // A LinkedHashSet keeps the order of the cache's list and drops duplicate numbers; it is
        // created first so that every early return still gives a non-null set.
        Set<String> numbers = new LinkedHashSet<>(16);
        if (IDUtils.isNull(modelId) || dimNumber == null || memberNumber == null || range == null) {
            return numbers;
        }
        List<Member> members = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, memberNumber, range);
        if (members != null) {
            for (Member member : members) {
                // Null entries in the cache's list are skipped rather than added as null numbers.
                if (member != null) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }
}
