/*
 * Builds and combines per-dimension member filters, each a dimension name with a list of member
 * numbers, for script computing. The scope method copies this instance's non-empty filters into a
 * map of name to value set, folds in arguments of many kinds through the recursive merge, then
 * rebuilds a new filter list with empty strings dropped, leaving the receiver unchanged. The
 * static mergeReduce and doMergeReduce instead copy whole filters for dimensions not yet present,
 * so the first scope to name a dimension wins, and they can add to the first scope's own
 * collection. Dimension names given to exclude are held separately and are not carried into any
 * scope these methods return.
 */
package kd.epm.eb.common.ebComputing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;

/**
 * 过滤条件集合，标记了DimensionFilterItem的集合
 */
public class ScopeInfo {

    /**
     * Stored exactly as passed to the constructor; mergeReduceFilter adds to it, so a collection
     * given to doMergeReduce as its first scope must accept add.
     */
    private final Collection<DimensionFilterItem> filters;

    // 期望最多就一个排除的维度
    private final Set<String> excludeFilterSet = new HashSet<>(1);

    public ScopeInfo() {
        this.filters = new ArrayList<>();
    }

    public Set<String> getExcludeFilterSet() {
        return excludeFilterSet;
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        // The caller's collection is kept as the live backing store, so later changes on either
        // side are shared.
        this.filters = filters;
    }

    public final Collection<DimensionFilterItem> getFilters() {
        return this.filters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ScopeInfo{");
        if (this.filters != null) {

            // Each filter becomes name:[values], for example Entity with E1 and E2 gives
            // "Entity:[E1,E2],", and the last trailing comma is kept.
            this.filters.forEach(f ->
                    sb.append(String.format("%s:[%s],", f.getName(), String.join(",", f.getValues())))
            );
        }
        sb.append('}');
        return sb.toString();
    }


    /**
     * 合并当前范围与给定的多个范围，返回一个新的ScopeInfo
     */
    @Deprecated
    private ScopeInfo and(ScopeInfo... scopes) {
        // Unions the values per dimension across this scope and the given scopes, then drops empty
        // strings when building the result.
        Map<String, Set<String>> tempMap = new HashMap<>();

        // Filters with no values are skipped here, so such a dimension only reappears if another
        // scope supplies it.
        for (DimensionFilterItem filter : this.filters) {
            List<String> values = filter.getValues();
            if (!values.isEmpty()) {
                Set<String> filterValues = new HashSet<>(values);
                tempMap.put(filter.getName(), filterValues);
            }
        }

        // 合并范围
        mergeScope(scopes, tempMap);

        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        for (Map.Entry<String, Set<String>> entry : tempMap.entrySet()) {
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(entry.getKey());


            Set<String> values = entry.getValue();

            List<String> newValues = new ArrayList<>();

            values.forEach(e -> {
                if (StringUtils.isNotEmpty(e)) {
                    newValues.add(e);
                }
            });

            filterItem.addAllValues(newValues);
            tempFilter.add(filterItem);
        }

        return new ScopeInfo(tempFilter);
    }

    /**
     * Adds each scope's values into the set for that dimension, so duplicates collapse; a filter
     * with no values still creates an entry for its dimension.
     */
    private void mergeScope(ScopeInfo[] scopes, Map<String, Set<String>> tempMap) {
        for (ScopeInfo scope : scopes) {
            for (DimensionFilterItem filter : scope.getFilters()) {
                String dimName = filter.getName();
                Set<String> filterValues = tempMap.get(dimName);
                if (filterValues == null) {
                    filterValues = new HashSet<>();
                }
                filterValues.addAll(filter.getValues());
                tempMap.put(dimName, filterValues);
            }
        }
    }

    public ScopeInfo and(Object... anys) {
        // Same result as scope, offered under a second name.
        return scope(anys);
    }

    public ScopeInfo scope(Object... anys) {
        // Example: with this holding Entity[E1], scope("Entity[E2]", "Account[A1]") yields Entity
        // {E1,E2} and Account {A1}; result order follows HashMap iteration, not argument order.
        Map<String, Set<String>> tempMap = new HashMap<>();

        for (DimensionFilterItem filter : this.filters) {
            List<String> values = filter.getValues();
            if (!values.isEmpty()) {
                Set<String> filterValues = new HashSet<>(values);
                tempMap.put(filter.getName(), filterValues);
            }
        }
        // A single Object[] argument is wrapped again so merge unpacks it as one nested array. An
        // empty call merges nothing and yields a scope built from this one alone.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge(new Object[]{items}, tempMap);
        } else merge(anys, tempMap);


        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        for (Map.Entry<String, Set<String>> entry : tempMap.entrySet()) {
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(entry.getKey());


            Set<String> values = entry.getValue();

            List<String> newValues = new ArrayList<>();

            // Drops empty strings, so "Dim[]", which splits into one empty piece, ends as a Dim
            // filter with no values.
            values.forEach(e -> {
                if (StringUtils.isNotEmpty(e)) {
                    newValues.add(e);
                }
            });

            filterItem.addAllValues(newValues);
            tempFilter.add(filterItem);
        }

        return new ScopeInfo(tempFilter);
    }

    /**
     * Recurses into Object[] and into lists, arrays and ScriptMember or OutlineNode objects found
     * in a List. Other List elements are passed over silently, while an unknown top-level type
     * raises ScriptAnalyzeException. A null argument reaches the last branch and fails on
     * getClass.
     */
    private void merge(Object[] anys, Map<String, Set<String>> tempMap) {
        for (Object any : anys) {
            if (any instanceof ScriptMember) {
                // A ScriptMember adds its own number under its dimension's number.
                Set<String> members = tempMap.computeIfAbsent(((ScriptMember) any).getDimension().getNumber(), k -> new HashSet<>());
                members.add(((ScriptMember) any).getNumber());
            } else if (any instanceof ScopeInfo) {
                for (DimensionFilterItem filter : ((ScopeInfo) any).getFilters()) {
                    List<String> values = filter.getValues();
                    String dimName = filter.getName();
                    Set<String> members = tempMap.computeIfAbsent(dimName, k -> new HashSet<>());
                    members.addAll(values);
                }
            } else if (any instanceof String) {
                // The expected form is "Dim[a,b]". Only the first '[' and first ']' count, and
                // text after ']' is ignored. For "Entity [E1, E2]" the result is dimension
                // "Entity" with members "E1" and "E2", since each piece is trimmed after the
                // split.
                int beforeIndex = ((String) any).indexOf('[');
                int afterIndex = ((String) any).indexOf(']');
                // A missing bracket throws here; if ']' comes before '[', as in "]a[", the
                // substring call below throws StringIndexOutOfBoundsException instead.
                if (beforeIndex < 0 || afterIndex < 0) {
                    throw new RuntimeException("the format of string: " + any + " is unSupport");
                }
                String dimName = ((String) any).substring(0, beforeIndex).trim();
                String subStr = ((String) any).substring(beforeIndex + 1, afterIndex).trim();
                String[] array = subStr.split(",");
                Set<String> members = tempMap.computeIfAbsent(dimName, k -> new HashSet<>());
                for (String member : array) {
                    members.add(member.trim());
                }
            } else if (any instanceof List) {
                for (Object obj : (List<?>) any) {
                    if (obj instanceof OutlineNode) {
                        // OutlineNode gives its dimension directly as a string, unlike
                        // ScriptMember.
                        Set<String> members = tempMap.computeIfAbsent(((OutlineNode) obj).getDimension(), k -> new HashSet<>());
                        members.add(((OutlineNode) obj).getNumber());
                    } else if (obj instanceof ScriptMember) {
                        Set<String> members = tempMap.computeIfAbsent(((ScriptMember) obj).getDimension().getNumber(), k -> new HashSet<>());
                        members.add(((ScriptMember) obj).getNumber());
                    } else if (obj instanceof Object[]) {
                        merge((Object[]) obj, tempMap);
                    } else if (obj instanceof List) {
                        merge(((List) obj).toArray(), tempMap);
                    }
                }
            } else if (any instanceof Object[]) {
                merge((Object[]) any, tempMap);
            } else {
                // The message template is filled with the class of the argument that was not
                // recognised.
                throw new ScriptAnalyzeException(ResManager.loadResFormat("构造维度过滤条件时，使用了无法识别的类型：%1","ScopeInfo_0","epm-eb-common",any.getClass()));
            }
        }

    }

    /**
     * 判断参数是否为ScopeInfo
     *
     * @param arg 参数
     * @return true / false
     */
    public static boolean instance(Object arg) {
        return arg instanceof ScopeInfo;
    }

    /**
     * 根据给的条件，构造一个新的ScopeInfo对象并返回
     */
    public static ScopeInfo create(Object... scopeInfo) {
        // Starts from an empty scope, so the result holds only what the arguments supply;
        // create("Entity[E1]") gives one filter, Entity with E1.
        ScopeInfo newScopeInfo = new ScopeInfo();
        newScopeInfo = newScopeInfo.scope(scopeInfo);
        return newScopeInfo;
    }

    /**
     * 合并多个ScopeInfo，返回一个新的ScopeInfo
     *
     * @param infos ScopeInfo的不定数量参数
     * @return ScopeInfo
     */
    public static ScopeInfo mergeReduce(ScopeInfo... infos) {
        // Values are not unioned: for A with Entity[E1] and B with Entity[E2] and Account[A1], the
        // result is Entity[E1] and Account[A1].
        ScopeInfo newScope = new ScopeInfo();
        for (ScopeInfo s : infos) {
            ScopeInfo.mergeReduceFilter(newScope, s);
        }
        return newScope;
    }

    public static ScopeInfo doMergeReduce(ScopeInfo scope1, ScopeInfo scope2, boolean isReturnNewScope) {
        // True leaves both inputs untouched; false adds scope2's new dimensions straight into
        // scope1's collection and returns scope1 itself.
        if (isReturnNewScope) {
            ScopeInfo newScope = new ScopeInfo();
            ScopeInfo.mergeReduceFilter(newScope, scope1);
            ScopeInfo.mergeReduceFilter(newScope, scope2);
            return newScope;
        } else {
            ScopeInfo.mergeReduceFilter(scope1, scope2);
            return scope1;
        }
    }


    private static void mergeReduceFilter(ScopeInfo scope1, ScopeInfo scope2) {
        Collection<DimensionFilterItem> filters1 = scope1.getFilters();
        Collection<DimensionFilterItem> filters2 = scope2.getFilters();
        // Names are taken from scope1 before scope2 is read, so a dimension already in scope1
        // keeps its values and scope2's values for it are ignored.
        Set<String> dimNames = new HashSet<>(filters1.size());
        filters1.forEach(f -> dimNames.add(f.getName()));
        filters2.forEach(f -> {
            if (!dimNames.contains(f.getName())) {
                // Makes a new filter item from the name and value list of scope2's filter rather
                // than adding that filter object.
                filters1.add(new DimensionFilterItem(f.getName(), f.getValues()));
            }
        });
    }


    /**
     * 将指定维度加入排除集合，并返回当前对象
     */
    public ScopeInfo exclude(String dimNum) {
        // The set ignores repeats, and returning this lets calls be chained.
        excludeFilterSet.add(dimNum);
        return this;
    }


}
