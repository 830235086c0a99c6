/*
 * Describes a report row or column through paired setters and getters for its index, reference
 * index, member metas, dimension views, lead, row kind and expression text. Calculation metas are
 * added one dimension and member at a time and read back as a set of members per dimension.
 * getExpr picks an expression for a member combination using a dimension-to-position map,
 * getExtMetas works from the model cache, the other rows by key and the common members, and copy
 * returns another IDataRow.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * One row (or column) of an analysis report: its fixed members, the dynamic members, and for
 * custom rows the expression parsed per member combination.
 */
public interface IDataRow {

    void setIndex(String index);

    String getIndex();

    void setRefIndex(String refIndex);

    String getRefIndex();

    void setMetas(Map<String, String> metas);

    Map<String, String> getMetas();

    void addCalcMetas(String calcDim, String calcMember);

    Map<String, Set<String>> getCalcMetas();

    Map<String, IAnalyseExpr> getExpressions();

    IAnalyseExpr getExpr(MembersKey key, Map<String, Integer> dimIndexMap);

    Map<String, Set<String>> getExtMetas(IModelCacheHelper modelCacheHelper, Map<String, IDataRow> dataRowMap,
                                         Map<String, String> commMemberMap);

    Map<String, Long> getDimensionViews();

    void setDimensionViews(Map<String, Long> dimensionViews);

    void setLead(String lead);

    String getLead();

    void setDataRowType(DataRowEnum type);

    DataRowEnum getDataRowType();

    void setExpression(String expression);

    String getExpression();

    IDataRow copy();
}
