/*
 * Holds the runtime state a budget-model script computes against: an OLAP connection, the model
 * outline and the initial scope items keyed by dimension number. The constructor turns the scope
 * items into a global scope at the bottom of a scope stack. Callers push and pop nested scopes,
 * and getRuntimeScope merges the stack with an optional expression-level scope. Property reads the
 * script cannot resolve are mapped to dimension numbers, answered by a shared static table of
 * lookups and memoized per instance. The current year and period are recorded when the global
 * scope is built and on each merge.
 */
package kd.epm.eb.common.ebComputing;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.properties.IProperty;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

/**
 * 预算模型作用域运行时
 */
@KSObject
public class ComputingContext implements ScriptObject {
    private final OlapConnection olapConnection;
    private final IOutline outline;
    /**
     * Maps each dimension number to a pair of member id (p1) and member number (p2).
     */
    private final Map<String, Pair<Long, String>> scopeItems;

    /**
     * When scopeItems is non-null, the bottom element is the global scope, and popScope never
     * removes it.
     */
    private final Stack<ScopeInfo> scopeStack = new Stack<>();
    /**
     * Static and shared by every instance, keyed by dimension number and filled once by the static
     * initializer.
     */
    private static final Map<String, IProperty> properties = new HashMap<>();
    /**
     * Keys are "modelNum|dimensionNumber", so both the short and the full name of a dimension hit
     * the same entry.
     */
    private final Map<String,Object> cache = new HashMap<>();

    /**
     * Overwritten by the constructor and by every getRuntimeScope call, so these hold the values
     * of the most recent merge.
     */
    private String runtime_Fy;
    private String runtime_Period;

    public ComputingContext(OlapConnection olapConnection,
                            IOutline outline,
                            Map<String, Pair<Long, String>> scopeItems) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.scopeItems = scopeItems;

        // With null scope items the stack stays empty, so popScope throws on every call.
        if (scopeItems != null) {

            ScopeInfo globalScope = new ScopeInfo();
            scopeItems.entrySet().forEach(e -> {
                // Only the member number (p2) becomes the filter value, and each dimension gets a
                // single-value filter.
                globalScope.getFilters().add(new DimensionFilterItem(e.getKey(), Lists.newArrayList(e.getValue().p2)));

                if (DimTypesEnum.YEAR.getNumber().equals(e.getKey())) {
                    runtime_Fy = e.getValue().p2;
                } else if (DimTypesEnum.PERIOD.getNumber().equals(e.getKey())) {
                    runtime_Period = e.getValue().p2;
                }
            });

            scopeStack.push(globalScope);
        }
    }


    static {
        initProperties();
    }


    /**
     * Loaded lazily on the first property read; numberSet lets full dimension numbers be accepted
     * alongside short numbers.
     */
    private Map<String, String> shortNumber2NumberMap=null;
    private Set<String> numberSet=null;


    public Object __getUndefinedProperty(String propertyName) {

        if (propertyName == null || propertyName.isEmpty()) {
            throw new UnsupportedOperationException(String.format("ctx not supported property [%s] operate", propertyName));
        }

        if (shortNumber2NumberMap == null) {
            shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
            numberSet = new HashSet<>(shortNumber2NumberMap.values());
        }

        String number;

        // A full number is used as is, and any other name must be a known short number or the read
        // fails.
        if (numberSet.contains(propertyName)){
            number = propertyName;
        }
        else {
            number = shortNumber2NumberMap.get(propertyName);
            if (number==null) {
                throw new UnsupportedOperationException(String.format("ctx not supported property [%s] operate", propertyName));
            }
        }

        String cacheKey = String.format("%s|%s", outline.getModelNum(), number);

        Object v = cache.get(cacheKey);
        if (v != null) {

            // The sentinel records an earlier lookup that returned null, so null is returned
            // without repeating the lookup.
            if (v instanceof UnspecifiedDimension) {
                return null;
            }
            return v;
        }

        // Only the six dimensions registered in initProperties have a lookup; any other number is
        // cached as absent below.
        IProperty p = properties.get(number);
        if (p != null) {
            // The name the script used is passed through, while the cache key uses the resolved
            // number.
            v = p.get(propertyName, scopeItems, outline, olapConnection);
            if (v == null) {
                cache.put(cacheKey, UnspecifiedDimension.instance);
                return null;
            }

            cache.put(cacheKey, v);
            return v;

        }

        cache.put(cacheKey, UnspecifiedDimension.instance);

        return null;
    }


    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String,Pair<Long,String>> getScopeItems() {
        return scopeItems;
    }

    public void pushScope(ScopeInfo scope) {

        scopeStack.push(scope);
    }


    public void popScope() {

        // A size above one ensures the global scope is never popped.
        if (scopeStack.size() > 1) {
            scopeStack.pop();
        } else {
            throw new RuntimeException("endFix flag is not compared .");
        }
    }

    /**
     * 获取当前最终的运行时作用域
     * @param info 处于lambda表达式内部时可通过该参数传入表达式级的作用域信息
     * @return 当前最终运行时作用域
     */
    public ScopeInfo getRuntimeScope(ScopeInfo info) {
        // Stack iteration runs from bottom to top, so the copy lists the global scope first.
        List<ScopeInfo> scopes = new ArrayList<>(scopeStack);
        if (info != null) {
            scopes.add(info);
        }

        // After reversing, the expression-level scope comes first, then the newest pushed scope,
        // with the global scope last.
        Collections.reverse(scopes);

        ScopeInfo runtimeScope = ScopeInfo.mergeReduce(scopes.toArray(new ScopeInfo[]{}));

        // Only the first value of the year or period filter is recorded.
        runtimeScope.getFilters().forEach(f -> {

            if (DimTypesEnum.YEAR.getNumber().equals(f.getName())) {
                runtime_Fy = f.getValues().get(0);
            } else if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
                runtime_Period = f.getValues().get(0);
            }
        });

        // Excluded filters are removed after year and period are recorded, so an excluded year
        // still updates runtime_Fy.
        if (info != null && !info.getExcludeFilterSet().isEmpty()) {
            runtimeScope.getFilters().removeIf(df -> info.getExcludeFilterSet().contains(df.getName()));
        }

        return runtimeScope;
    }

    public String getRuntimeFy() {
        return runtime_Fy;
    }

    public String getRuntimePeriod() {
        return runtime_Period;
    }

    /**
     * HashMap.get returns null for a missing key, so this marker tells a cached null result apart
     * from a key that was never looked up.
     */
    private static class UnspecifiedDimension {
        public static final UnspecifiedDimension instance = new UnspecifiedDimension();
    }


    private static void initProperties() {

        // Each context dimension is paired with the member tree used to look up its members by id.
        @SuppressWarnings("unchecked")
        Pair<DimTypesEnum, String>[] ctxDims = new Pair[]{
                Pair.onePair(DimTypesEnum.ENTITY, "epm_entitymembertree"),
                Pair.onePair(DimTypesEnum.CURRENCY, "epm_currencymembertree"),
                Pair.onePair(DimTypesEnum.YEAR, "epm_yearmembertree"),
                Pair.onePair(DimTypesEnum.PERIOD, "epm_periodmembertree"),
                Pair.onePair(DimTypesEnum.PROCESS, "epm_processmembertree"),
                Pair.onePair(DimTypesEnum.SCENARIO, "epm_scenemembertree")
        };

        for (Pair<DimTypesEnum, String> ctxDim : ctxDims) {

            final String dimNumber = ctxDim.p1.getNumber();

            // The lookup reads the constructor's scope items, not the scope stack, and returns
            // null when the dimension is absent or its member id is not found in the tree.
            IProperty p = (name, scopeItems, outline, olapConnection) -> {

                Pair<Long, String> v = scopeItems.get(dimNumber);
                if (v != null) {
                    Long id = v.p1;
                    IDNumberTreeNode node = MemberReader.findMemberById(outline.getModelNum(), ctxDim.p2, id);
                    if (node != null) {
                        return ScriptMember.create(node.getNumber(), new ScriptDimension(dimNumber, olapConnection, outline), id);
                    }
                }
                return null;
            };

            properties.put(dimNumber, p);
        }
    }

    @Override
    public String toString() {
        // Prints the whole scope stack, bottom first.
        return this.scopeStack.toString();
    }
}
