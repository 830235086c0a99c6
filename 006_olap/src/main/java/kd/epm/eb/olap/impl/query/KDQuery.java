/*
 * Models a query as dimensions, each holding the members it asks for, derived from a select
 * command and resolved against the model cache. The factory decides which dimensions exist and
 * which members each one holds. getMemberNumbers turns that back into plain numbers per dimension,
 * and toString prints that result.
 */
package kd.epm.eb.olap.impl.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * Query built from a select command: one dimension per selected dimension number, holding the
 * members the command filters on.
 */
public class KDQuery implements IKDQuery {

    private static final long serialVersionUID = 6424402766012826287L;

    private final String name;
    private final SelectCommandInfo commandInfo;
    private final List<Dimension> dimensions;

    public KDQuery(String name, SelectCommandInfo commandInfo, List<Dimension> dimensions) {
        this.name = name;
        this.commandInfo = commandInfo;
        this.dimensions = dimensions == null ? new ArrayList<>() : dimensions;
    }

    /**
     * Dimensions come from the command's selected dimensions followed by the filtered ones it
     * does not select; members are looked up in the model cache (in the given views), an unknown
     * member keeps just its number.
     */
    public static KDQuery of(String name, SelectCommandInfo commandInfo, IModelCacheHelper modelCache,
                             Map<String, Long> viewMap) {
        // commandInfo must not be null because its filter is read first. Filter items with the
        // same name are merged in order with duplicates kept, e.g. two Entity items holding E1 and
        // E2 give Entity: [E1, E2].
        Map<String, List<String>> filters = new LinkedHashMap<>();
        if (commandInfo.getFilter() != null) {
            for (DimensionFilterItem item : commandInfo.getFilter()) {
                filters.computeIfAbsent(item.getName(), k -> new ArrayList<>()).addAll(item.getValues());
            }
        }
        List<String> dimNumbers = new ArrayList<>();
        if (commandInfo.getDimensions() != null) {
            dimNumbers.addAll(commandInfo.getDimensions());
        }
        // Filtered dimensions the command does not select are appended after the selected ones, so
        // selected [Entity, Period] with filters on Account and Entity give [Entity, Period,
        // Account].
        for (String filterDim : filters.keySet()) {
            if (!dimNumbers.contains(filterDim)) {
                dimNumbers.add(filterDim);
            }
        }
        List<Dimension> dimensions = new ArrayList<>(dimNumbers.size());
        for (String dimNumber : dimNumbers) {
            kd.epm.eb.common.cache.impl.Dimension cacheDim = modelCache == null ? null : modelCache.getDimension(dimNumber);
            // A dimension absent from the cache, or any dimension when no cache is given, is built
            // from its number alone.
            Dimension dimension = cacheDim != null ? Dimension.loadFormCache(cacheDim) : new Dimension(null, dimNumber, dimNumber);
            // The number is set again so the dimension always carries the number that was asked
            // for, whatever the cached copy holds.
            dimension.setNumber(dimNumber);
            List<Member> members = new ArrayList<>();
            List<String> numbers = filters.get(dimNumber);
            if (numbers != null) {
                // Members are looked up only when the dimension itself was found in the cache. If
                // the dimension has a view, the lookup uses that view; otherwise it uses the
                // dimension directly.
                Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
                for (String number : numbers) {
                    kd.epm.eb.common.cache.impl.Member cacheMember = null;
                    if (cacheDim != null) {
                        cacheMember = viewId == null ? modelCache.getMember(dimNumber, number)
                                : modelCache.getMember(dimNumber, viewId, number);
                    }
                    // An unknown member becomes a blank member carrying only its number, so every
                    // filtered number stays in the query.
                    Member member = cacheMember != null ? Member.loadFormCache(cacheMember) : new Member();
                    member.setNumber(number);
                    members.add(member);
                }
            }
            // A selected dimension without filters gets an empty member list.
            dimension.setMembers(members);
            dimensions.add(dimension);
        }
        return new KDQuery(name, commandInfo, dimensions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Dimension> getDimension() {
        return dimensions;
    }

    @Override
    public SelectCommandInfo getCommandInfo() {
        return commandInfo;
    }

    /**
     * Members asked for per dimension number; dimensions without members are left out.
     */
    public Map<String, List<String>> getMemberNumbers() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Dimension dimension : dimensions) {
            // Dimensions with a null or empty member list are skipped, so in the example above
            // Period is absent from the result.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                continue;
            }
            List<String> numbers = new ArrayList<>(dimension.getMembers().size());
            for (Member member : dimension.getMembers()) {
                numbers.add(member.getNumber());
            }
            result.put(dimension.getNumber(), numbers);
        }
        return result;
    }

    @Override
    public String toString() {
        return "KDQuery{name='" + name + "', dimensions=" + getMemberNumbers() + '}';
    }
}
