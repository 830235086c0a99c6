/*
 * Caches the column types of database tables from the budget DB route, loading each table on its
 * first request and keeping it for the life of the singleton. Lookups return copies, so callers
 * can add entries without changing the cache.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.epm.eb.common.constant.BgFormConstant;

/**
 * 目标库的表字段及类型
 */
public class DataModelMetaDataFields {

    /**
     * key:表名(小写) value:字段名(大写)->类型
     */
    private final Map<String, Map<String, String>> tableFields = new ConcurrentHashMap<>(16);

    /**
     * Holder class: the instance is created on the first getInstance call, and class loading makes
     * that happen once.
     */
    private static class InnerClass {
        private static DataModelMetaDataFields instance = new DataModelMetaDataFields();
    }

    public static DataModelMetaDataFields getInstance() {
        return InnerClass.instance;
    }

    private DataModelMetaDataFields() {
    }

    /**
     * 表的字段及类型，每次返回新的Map，调用方可以往里追加
     */
    public Map<String, String> getFieldAndTypeMap(String table) {
        if (table == null) {
            return new HashMap<>(16);
        }
        // Keys are lower-cased, so "T_A" and "t_a" share one entry. If the metadata query throws,
        // nothing is cached and the next call tries again.
        Map<String, String> fields = tableFields.computeIfAbsent(table.toLowerCase(Locale.getDefault()), t -> {
            Map<String, String> map = new HashMap<>(16);
            List<FieldInfo> infos = DB.getFieldInfo(BgFormConstant.DBROUTE, t);
            if (infos != null) {
                for (FieldInfo info : infos) {
                    map.put(info.getFieldName().toUpperCase(Locale.getDefault()), info.getDataType());
                }
            }
            return map;
        });
        return new HashMap<>(fields);
    }
}
