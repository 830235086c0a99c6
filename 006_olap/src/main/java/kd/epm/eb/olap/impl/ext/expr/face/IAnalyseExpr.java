package kd.epm.eb.olap.impl.ext.expr.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * An analysis formula of a custom report column, computed from the values of other columns. Its
 * parameters are the indexes of the columns it refers to ("A" plus the column id).
 */
public interface IAnalyseExpr {

    /**
     * Members per dimension the formula needs besides those of the column, e.g. the earlier
     * period a ratio compares with; null when it needs none.
     */
    Map<String, Set<String>> getMetas();

    List<String> getParams();

    void setParams(List<String> params);

    /**
     * Rows (columns) of the report by index.
     */
    Map<String, IDataRow> getDataRowMap();

    void setDataRowMap(Map<String, IDataRow> dataRowMap);

    /**
     * Members shared by every cell of the computation, per dimension.
     */
    Map<String, String> getCommMemberMap();

    void setCommMemberMap(Map<String, String> commMemberMap);

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    /**
     * The formula's value for the cell of the current key, read from the cells by key; null when
     * it cannot be computed.
     */
    BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap);
}
