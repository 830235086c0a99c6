package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * The read part of a request: its named queries, the dimension order of the result cells and the
 * dimensions to use in place of the dataset's.
 */
public interface IOlapQuery extends Serializable {

    /**
     * Whether there is anything to read: at least one query with dimensions.
     */
    boolean check();

    IKDQuery getQuery(String name);

    Collection<IKDQuery> getQueries();

    /**
     * Dimension numbers in the order the result cells give their members.
     */
    void setUseDimension(String[] dimensionArrays);

    String[] getUseDimension();

    /**
     * Dimensions by number, used instead of the dataset's dimensions.
     */
    void setDimensionMap(Map<String, Dimension> dimensionMap);

    Map<String, Dimension> getDimensionMap();
}
