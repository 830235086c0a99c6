package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.Map;
import java.util.Set;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;

public interface IAnalyseExpr {

    default Map<String, Set<String>> getMetas() {
        // GAP: body to write
        return null;
    }

    default List<String> getParams() {
        // GAP: body to write
        return null;
    }

    default void setDataRowMap(Object dataRowMap) {
        // GAP: body to write
    }

    default void setCommMemberMap(Object commMemberMap) {
        // GAP: body to write
    }

    default IModelCacheHelper getModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    default Map getDataRowMap() {
        // GAP: body to write
        return null;
    }

    default void setParams(Object params) {
        // GAP: body to write
    }

    default Object getCommMemberMap() {
        // GAP: body to write
        return null;
    }

    default void setModelCacheHelper(Object modelCacheHelper) {
        // GAP: body to write
    }

    default Object calc(MembersKey membersKey, Map dataMap, Map dimIndexMap) {
        // GAP: body to write
        return null;
    }
}
