/*
 * Groups the named queries of one request with the dimension order and dimension map that apply to
 * all of them. Queries are keyed by name in insertion order. check passes only when there is at
 * least one query and every query has dimensions.
 */
package kd.epm.eb.olap.impl.query;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * Named queries of one request, in the order they were added.
 */
public class OlapQuery implements IOlapQuery {

    private static final long serialVersionUID = -5232300929470823512L;

    private final Map<String, IKDQuery> queries = new LinkedHashMap<>(4);
    private String[] useDimension;
    private Map<String, Dimension> dimensionMap;

    public void addQuery(IKDQuery query) {
        // A second query with the same name replaces the first but keeps the first one's place in
        // the order.
        queries.put(query.getName(), query);
    }

    @Override
    public boolean check() {
        if (queries.isEmpty()) {
            return false;
        }
        for (IKDQuery query : queries.values()) {
            if (query.getDimension() == null || query.getDimension().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IKDQuery getQuery(String name) {
        return queries.get(name);
    }

    @Override
    public Collection<IKDQuery> getQueries() {
        return queries.values();
    }

    @Override
    public void setUseDimension(String[] dimensionArrays) {
        this.useDimension = dimensionArrays;
    }

    @Override
    public String[] getUseDimension() {
        return useDimension;
    }

    @Override
    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * A copy holding the same queries.
     */
    public OlapQuery copy() {
        // The map is new, so adding to the copy leaves this object unchanged, but the queries, the
        // dimension array and the dimension map are the same objects.
        OlapQuery clone = new OlapQuery();
        clone.queries.putAll(queries);
        clone.useDimension = useDimension;
        clone.dimensionMap = dimensionMap;
        return clone;
    }
}
