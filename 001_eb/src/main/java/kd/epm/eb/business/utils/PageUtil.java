/*
 * Splits a multidimensional query filter, a map from dimension number to member numbers, into
 * pages small enough to run. Splitting has two stages: splitDim first cuts one chosen dimension
 * (entity, or the largest) into fixed-size member groups. splitByDescartes then recursively cuts
 * the largest dimension other than budget period until the product of member counts fits pageSize.
 * The public methods either return the page maps or rebuild one SelectCommandInfo per page,
 * copying dimensions, measures, top, the null-exclusion flags and the ext properties. Pages are
 * shallow copies that share unsplit member sets with the input.
 */
package kd.epm.eb.business.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度成员范围与多维查询的分页工具
 */
public class PageUtil {

    /**
     * 按笛卡尔积分页，预算期间维度不拆分
     *
     * @param map      维度编码 -> 成员编码
     * @param pageSize 每页笛卡尔积上限，小于等于0时不按笛卡尔积拆分
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> map, int pageSize) {
        // An org page size of 0 turns off the organization split, leaving only the product-based
        // one.
        return getPageMapExcludeBp(map, 0, pageSize);
    }

    /**
     * 先按组织分页，再按笛卡尔积分页，预算期间维度不拆分
     *
     * @param map          维度编码 -> 成员编码
     * @param orgPageSize  每页组织成员数，小于等于0时不按组织拆分
     * @param pageSize     每页笛卡尔积上限，小于等于0时不按笛卡尔积拆分
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> map, int orgPageSize, int pageSize) {
        List<Map<String, Set<String>>> result = new ArrayList<>(16);
        // A null or empty map gives an empty list, not a single empty page.
        if (map == null || map.isEmpty()) {
            return result;
        }
        List<Map<String, Set<String>>> orgPages = splitDim(map, SysDimensionEnum.Entity.getNumber(), orgPageSize);
        for (Map<String, Set<String>> orgPage : orgPages) {
            splitByDescartes(orgPage, pageSize, result);
        }
        return result;
    }

    /**
     * 按组织成员分页拆分查询，其它条件不变
     *
     * @param queryInfo   原查询
     * @param orgPageSize 每页组织成员数
     * @param pageSize    每页笛卡尔积上限
     */
    public static List<SelectCommandInfo> getSelectCommandInfoPage(SelectCommandInfo queryInfo, int orgPageSize, int pageSize) {
        return toCommandInfos(queryInfo, getPageMapExcludeBp(getFilterMap(queryInfo), orgPageSize, pageSize));
    }

    /**
     * 按成员分页拆分查询：有组织过滤时按组织拆分，否则按成员最多的维度拆分
     *
     * @param queryInfo 原查询
     * @param size      每页成员数
     * @param pageSize  每页笛卡尔积上限
     */
    public static List<SelectCommandInfo> getSelectCommandInfoPage2(SelectCommandInfo queryInfo, int size, int pageSize) {
        Map<String, Set<String>> filterMap = getFilterMap(queryInfo);
        String splitDim = SysDimensionEnum.Entity.getNumber();
        // With no entity filter, the largest dimension is split. includeSingle lets a one-member
        // dimension be chosen, and a null result makes splitDim return the map whole.
        if (!filterMap.containsKey(splitDim)) {
            splitDim = getMaxDim(filterMap, true);
        }
        List<Map<String, Set<String>>> pages = new ArrayList<>(16);
        for (Map<String, Set<String>> page : splitDim(filterMap, splitDim, size)) {
            splitByDescartes(page, pageSize, pages);
        }
        return toCommandInfos(queryInfo, pages);
    }

    private static Map<String, Set<String>> getFilterMap(SelectCommandInfo queryInfo) {
        Map<String, Set<String>> filterMap = new LinkedHashMap<>(16);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            // Several filter items on one dimension merge into one ordered set, and duplicate
            // members collapse.
            filterMap.computeIfAbsent(item.getName(), k -> new LinkedHashSet<>(16)).addAll(item.getValues());
        }
        return filterMap;
    }

    private static List<SelectCommandInfo> toCommandInfos(SelectCommandInfo queryInfo, List<Map<String, Set<String>>> pages) {
        List<SelectCommandInfo> result = new ArrayList<>(pages.size());
        for (Map<String, Set<String>> page : pages) {
            SelectCommandInfo info = new SelectCommandInfo();
            // The dimension list is copied, so later edits to one page do not reach the original
            // query or the other pages.
            info.setDimensions(new ArrayList<>(queryInfo.getDimensions()));
            info.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
            page.forEach((dim, members) -> info.addFilter(dim, new ArrayList<>(members)));
            info.setTop(queryInfo.getTop());
            info.setExcludeNull(queryInfo.isExcludeNull());
            info.setExcludeNullOrDefault(queryInfo.isExcludeNullOrDefault());
            info.getExtProperties().putAll(queryInfo.getExtProperties());
            result.add(info);
        }
        // When there are no pages, as with an empty filter, the original query object itself is
        // returned, not a copy.
        if (result.isEmpty()) {
            result.add(queryInfo);
        }
        return result;
    }

    /**
     * 把指定维度的成员按 size 个一组拆开；维度不存在或 size 不大于0时原样返回
     */
    private static List<Map<String, Set<String>>> splitDim(Map<String, Set<String>> map, String dimNumber, int size) {
        List<Map<String, Set<String>>> result = new ArrayList<>(16);
        Set<String> members = dimNumber == null ? null : map.get(dimNumber);
        // A page size of 0 or less, a missing dimension, or one already within size returns the
        // input map itself as the only page.
        if (size <= 0 || members == null || members.size() <= size) {
            result.add(map);
            return result;
        }
        // Members are cut in iteration order. For example, with 5 members and size 2, the pages
        // get {a,b}, {c,d} and then {e} from the remainder check.
        Set<String> part = new LinkedHashSet<>(size);
        for (String member : members) {
            part.add(member);
            if (part.size() >= size) {
                result.add(copyWith(map, dimNumber, part));
                part = new LinkedHashSet<>(size);
            }
        }
        if (!part.isEmpty()) {
            result.add(copyWith(map, dimNumber, part));
        }
        return result;
    }

    /**
     * 笛卡尔积超过上限时，拆分成员最多的维度（预算期间除外），直到每页不超过上限或无法再拆
     */
    private static void splitByDescartes(Map<String, Set<String>> map, int pageSize, List<Map<String, Set<String>>> result) {
        if (pageSize <= 0) {
            result.add(map);
            return;
        }
        // BigInteger keeps the product of many member counts from overflowing.
        BigInteger descartes = getDescartes(map);
        BigInteger limit = BigInteger.valueOf(pageSize);
        String maxDim = getMaxDim(map, false);
        // Recursion stops when the page fits, or when no dimension other than budget period has
        // more than one member, so an oversized page can still be emitted.
        if (descartes.compareTo(limit) <= 0 || maxDim == null) {
            result.add(map);
            return;
        }
        int dimSize = map.get(maxDim).size();
        // Worked example: A has 10 members, B has 4, and pageSize is 12. The product is 40, others
        // is 40/10 = 4, chunk is 12/4 = 3, so A is cut into 3,3,3,1 and each page (12,12,12,4)
        // fits.
        BigInteger others = descartes.divide(BigInteger.valueOf(dimSize));
        BigInteger chunk = limit.divide(others.max(BigInteger.ONE));
        // If the other dimensions alone exceed the limit, chunk is 0 and becomes 1, and recursion
        // then splits the next largest dimension. chunk is below dimSize on that branch, so
        // intValue cannot overflow.
        int chunkSize = chunk.compareTo(BigInteger.valueOf(dimSize)) >= 0 ? dimSize - 1 : Math.max(1, chunk.intValue());
        for (Map<String, Set<String>> page : splitDim(map, maxDim, chunkSize)) {
            splitByDescartes(page, pageSize, result);
        }
    }

    private static BigInteger getDescartes(Map<String, Set<String>> map) {
        BigInteger descartes = BigInteger.ONE;
        for (Set<String> members : map.values()) {
            // A null member set counts as 0, which makes the product 0, so the page is kept whole.
            descartes = descartes.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return descartes;
    }

    /**
     * 成员数最多且可拆分（多于1个成员）的维度，预算期间除外
     */
    private static String getMaxDim(Map<String, Set<String>> map, boolean includeSingle) {
        String maxDim = null;
        // Without includeSingle, a dimension needs at least two members to qualify. With it, any
        // non-empty set qualifies. The strict comparison keeps the first dimension on ties.
        int maxSize = includeSingle ? 0 : 1;
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().size() > maxSize) {
                maxSize = entry.getValue().size();
                maxDim = entry.getKey();
            }
        }
        return maxDim;
    }

    private static Map<String, Set<String>> copyWith(Map<String, Set<String>> map, String dimNumber, Set<String> members) {
        Map<String, Set<String>> copy = new LinkedHashMap<>(map);
        copy.put(dimNumber, members);
        return copy;
    }
}
