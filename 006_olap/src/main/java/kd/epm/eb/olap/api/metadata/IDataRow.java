package kd.epm.eb.olap.api.metadata;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

public interface IDataRow {

    default Map<String, String> getMetas() {
        // GAP: body to write
        return null;
    }

    default String getLead() {
        // GAP: body to write
        return null;
    }

    default void setIndex(String index) {
        // GAP: body to write
    }

    default String getIndex() {
        // GAP: body to write
        return null;
    }

    default void setRefIndex(String refIndex) {
        // GAP: body to write
    }

    default String getRefIndex() {
        // GAP: body to write
        return null;
    }

    default void setMetas(Map<String, String> metas) {
        // GAP: body to write
    }

    default void addCalcMetas(String calcDim, String calcMember) {
        // GAP: body to write
    }

    default Map<String, Set<String>> getCalcMetas() {
        // GAP: body to write
        return null;
    }

    default Map<String, IAnalyseExpr> getExpressions() {
        // GAP: body to write
        return null;
    }

    default IAnalyseExpr getExpr(MembersKey key, Map<String, Integer> dimIndexMap) {
        // GAP: body to write
        return null;
    }

    default Map<String, Set<String>> getExtMetas(IModelCacheHelper modelCacheHelper, Map<String, IDataRow> dataRowMap, Map<String, String> commMemberMap) {
        // GAP: body to write
        return null;
    }

    default Map<String, Long> getDimensionViews() {
        // GAP: body to write
        return null;
    }

    default void setDimensionViews(Map<String, Long> dimensionViews) {
        // GAP: body to write
    }

    default void setLead(String lead) {
        // GAP: body to write
    }

    default void setDataRowType(DataRowEnum type) {
        // GAP: body to write
    }

    default DataRowEnum getDataRowType() {
        // GAP: body to write
        return null;
    }

    default void setExpression(String expression) {
        // GAP: body to write
    }

    default String getExpression() {
        // GAP: body to write
        return null;
    }

    default IDataRow copy() {
        // GAP: body to write
        return null;
    }

    default void setDataRowType(Object dataRowType) {
        // GAP: body to write
    }
}
