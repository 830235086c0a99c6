package kd.epm.eb.common.utils.base;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.common.pojo.DbBatchPojo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * db 工具类
 */
public class DbUtils {
    /** EPM_DBROUTE **/
    public static final DBRoute EPM_DBROUTE = DBRoute.of("epm");
    /** 编号前缀字符串 **/
    public static final String PREFIX_STRING = DbUtils.class.getName();
    /** id **/
    public final static String id = "id";
    
    /**
     * 数据库表 结果 集
     *
     * @param algoKeyString 是名称前缀
     * @param dbRoute       路由
     * @param sqlString     sql语句字符串
     * @param params        参数列表
     * @param limitInteger  限制数量
     * @return 行数据列表
     */
    public static List<Map<String, Object>> getRowMapList(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] params,
                                                          Integer limitInteger) {
        // Rows are collected in the order the DataSet yields them; the keys of each row map are
        // the lower-cased column names or aliases parsed from the SQL, so a row is read with names
        // like "fid" for "a.fid" or "id" for "fid as id" in the select list.
        List<Map<String, Object>> rowMapList = new LinkedList<>();

        // The column list comes from parsing the SQL text, not from the result metadata, so an
        // alias such as "fid as id" becomes the key "id" and row.get on it decides what is
        // returned.
        List<String> fieldStringList = getFieldStringList(sqlString);
        int columnFieldSizeInt = fieldStringList.size();

        // The DataSet is closed by try-with-resources, including on the early return once the
        // limit is reached.
        try (DataSet dataSet = DB.queryDataSet(algoKeyString, dbRoute, sqlString, params)) {
            int i = 1;
            for (Row row : dataSet) {
                Map<String, Object> rowMap = Maps.newLinkedHashMapWithExpectedSize(columnFieldSizeInt);
                for (String fieldString : fieldStringList) {
                    rowMap.put(fieldString, row.get(fieldString));
                }
                rowMapList.add(rowMap);
                // The limit only applies when positive; null, zero or a negative value read every
                // row. With limit 3 the third row is added, i equals 3, and the method returns
                // three rows.
                if (limitInteger != null && limitInteger > 0 && limitInteger == i) {
                    return rowMapList;
                }
                i++;
            }
        }
        return rowMapList;
    }

    /**
     * 数据库表 结果 集
     *
     * @param algoKeyString 是名称前缀
     * @param dbRoute       路由
     * @param sqlString     sql语句字符串
     * @param params        参数列表
     * @return 行数据列表
     */
    public static List<Map<String, Object>> getRowMapList(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] params) {
        return getRowMapList(algoKeyString, dbRoute, sqlString, params, null);
    }

    /**
     * 解析SQL, 获取SQL中查询的字段字符串列表
     *
     * @param sqlString sql字符串
     * @return 字段字符串列表
     */
    public static List<String> getFieldStringList(String sqlString) {
        // Lower-casing the whole statement also lower-cases the returned field names, so callers
        // must look up row values by lower-case keys.
        sqlString = sqlString.toLowerCase();
        sqlString = sqlString.trim();

        // The check needs a trailing space after "select", so a statement such as "select\nfid
        // from t" is rejected.
        if (!sqlString.startsWith("select ")) {
            throw new RuntimeException("The sqlString is not start with 'select ', please check.");
        }

        // Only the first "from" surrounded by whitespace counts; if there is none, indexOf gives -1
        // and substring throws.
        // A sub-select or a function call containing commas in the select list will be split into
        // wrong pieces.
        int fromIndexInt = sqlString.replaceAll("\\s", " ").indexOf(" from ");
        // Offset 7 is the length of "select ", e.g. "select a, b from t" leaves "a, b".
        sqlString = sqlString.substring(7, fromIndexInt);

        //解析,分解字段
        return Arrays.stream(sqlString.split(",")).map(String::trim).map(DbUtils::getColumnLabelString).collect(Collectors.toList());
    }

    private static String getColumnLabelString(String fieldString) {
        String[] partStringArray = fieldString.split("\\s+");
        String labelString = partStringArray[partStringArray.length - 1];
        return labelString.substring(labelString.lastIndexOf('.') + 1);
    }

    /**
     * 获取 排除空值的 IN 查值内容 字符串
     *
     * @param ids id 集合
     * @return 查询字符串; 若无有效 id, 则返回 "()"
     */
    public static String getInValueString(Collection<Long> ids) {
        //遍历 id 集合
        StringBuilder stringBuilder = new StringBuilder("(");
        boolean firstItemBoolean = true;
        // Null and zero ids are skipped, so an input of only such values yields "()", which is not
        // a valid IN list in SQL; callers must check for it before building a query.
        for (Long valueLong : ids) {
            if (valueLong == null || 0L == valueLong) {
                continue;
            }
            if (firstItemBoolean) {
                firstItemBoolean = false;
            } else {
                stringBuilder.append(",");
            }
            stringBuilder.append(valueLong);
        }
        return stringBuilder.append(")").toString();
    }

    /**
     * 获取 排除空值的 IN 查值内容 字符串
     *
     * @param ids id 集合
     * @return 查询字符串; 若无有效 id, 则返回 "()"
     */
    public static String getInValueString(Long... ids) {
        // Passing a null array here makes Arrays.asList throw rather than return "()".
        List<Long> idList = Arrays.asList(ids);
        return getInValueString(idList);
    }

    /**
     * 获取动态对象中的值
     *
     * @param dynamicObject 动态对象
     * @return 对应表的关联数据库字段及值
     */
    public static Map<String, Object> getColumnMap(DynamicObject dynamicObject) {
        // Reads the object's type and raw value array by reflection on the private fields "dt",
        // "dataStorage" and "values", so it depends on those field names in the platform classes;
        // any reflection failure is rethrown unchecked.
        try {
            if (dynamicObject == null) {
                return null;
            }

            Class<? extends DynamicObject> clazz = dynamicObject.getClass();
            // getDeclaredField only looks at the runtime class itself, so a subclass of
            // DynamicObject that does not declare "dt" fails here.
            Field dtField = clazz.getDeclaredField("dt");
            ReflectionUtils.makeAccessible(dtField);
            DynamicObjectType dynamicObjectType = (DynamicObjectType) dtField.get(dynamicObject);

            DataEntityPropertyCollection dataEntityPropertyCollection = (DataEntityPropertyCollection)dynamicObjectType.getProperties();
            //字段名称: alias 别名优先; 若无别名, 则 name
            List<String> keyStringList = dataEntityPropertyCollection.stream().map(idataEntityProperty -> {
                String aliasString = idataEntityProperty.getAlias();

                if (StringUtils.isNotBlank(aliasString)) {
                    return aliasString.toLowerCase();
                }
                return idataEntityProperty.getName().toLowerCase();
            }).collect(Collectors.toList());

            Field dataStorageField = clazz.getDeclaredField("dataStorage");
            ReflectionUtils.makeAccessible(dataStorageField);

            IDataStorage iDataStorage = (IDataStorage) dataStorageField.get(dynamicObject);
            Field valuesField = iDataStorage.getClass().getDeclaredField("values");
            ReflectionUtils.makeAccessible(valuesField);
            Object[] valueObjectArray = (Object[]) valuesField.get(iDataStorage);

            Map<String, Object> map = new LinkedHashMap<>(keyStringList.size());
            int sizeInt = keyStringList.size();
            // Keys and values are paired by position, so this relies on the storage array being
            // ordered like the property collection and being at least as long; a shorter array
            // throws.
            for (int i = 0; i < sizeInt; i++) {
                map.put(keyStringList.get(i), valueObjectArray[i]);
            }
            return map;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * 动态对象 转 字符串对象 Map
     *
     * @param dynamicObject 动态对象
     * @return 字符串对象 Map
     */
    public static Map<String, String> getStringDynamicObjectMap(DynamicObject dynamicObject) {
        // Returns null for a null object or one with no properties, not an empty map; null values
        // stay null and others become their toString text.
        Map<String, Object> columnMap = getColumnMap(dynamicObject);
        if (columnMap == null || columnMap.isEmpty()) {
            return null;
        }

        Map<String, String> stringMap = new LinkedHashMap<>(10);
        for (Map.Entry<String, Object> entry : columnMap.entrySet()) {
            String keyString = entry.getKey();
            Object valueObject = entry.getValue();

            if (valueObject == null) {
                stringMap.put(keyString, null);
                continue;
            }

            if (valueObject instanceof String) {
                stringMap.put(keyString, (String) valueObject);
                continue;
            }
            stringMap.put(keyString, valueObject.toString());
        }
        return stringMap;
    }

    /**
     * 获取选择字段字符串列表
     *
     * @param selectFieldsString 字符串
     * @return 字段列表
     */
    public static List<String> getSelectFieldStringList(String selectFieldsString) {
        // Blank pieces are dropped before trimming, so "a,,b" gives [a, b]; unlike
        // getFieldStringList, case is kept as given.
        String[] fieldStringArray = selectFieldsString.split(",");
        return Arrays
                .stream(fieldStringArray)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * 获取 DataSet 结果集(list)
     *
     * @param dataSet 数据集合
     * @param selectFieldArrayString 要查询 Map的参数
     * @return mapList 行列表
     */
    public static List<Map<String, Object>> getMapList(DataSet dataSet, String selectFieldArrayString) {
        List<String> selectFieldStringList = getSelectFieldStringList(selectFieldArrayString);

        int selectFieldStringListSizeInt = selectFieldStringList.size();
        //设置字段
        List<Map<String, Object>> mapList = new LinkedList<>();
        // Iterating consumes the DataSet; this method does not close it, so the caller owns it.
        for (Row row : dataSet) {
            Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(selectFieldStringListSizeInt);
            for (String selectFieldString : selectFieldStringList) {
                map.put(selectFieldString, row.get(selectFieldString));
            }
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * 获取 DataSet 结果集(列/字段转Map)
     *
     * @param dataSet 数据集合
     * @param selectFieldArrayString 要查询 Map的参数
     * @param columnString      字段字符串
     * @return 字段转Map
     */
    public static Map<String, Map<String, Object>> getColumnMap(DataSet dataSet, String selectFieldArrayString, String columnString) {
        // A blank key column, or a DataSet with no rows, returns null rather than an empty map.
        if (StringUtils.isBlank(columnString)) {
            return null;
        }

        List<Map<String, Object>> mapList = getMapList(dataSet, selectFieldArrayString);

        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }

        Map<String, Map<String, Object>> columnMap = new LinkedHashMap<>(16);
        for (Map<String, Object> map : mapList) {
            Object valueObject = map.get(columnString);
            // Rows whose key value is null or blank after toString are dropped silently, while a
            // repeated key throws, so key values must be unique across the set.
            if (valueObject == null) {
                continue;
            }

            String itemColumnString = null;
            if (valueObject instanceof String) {
                itemColumnString = (String) valueObject;
            } else {
                itemColumnString = valueObject.toString();
            }
            if (StringUtils.isBlank(itemColumnString)) {
                continue;
            }
            if (columnMap.containsKey(itemColumnString)) {
                throw new RuntimeException(StrUtils.format("Duplicate key: {}", itemColumnString));
            }
            columnMap.put(itemColumnString, map);
        }
        return columnMap;
    }

    /**
     * 动态对象集合 转 MapList
     *
     * @param dynamicObjectCollection 动态数据对象集合
     * @return MapList
     */
    public static List<Map<String, String>> getMapList(Collection<DynamicObject> dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }

        List<Map<String, String>> stringDynamicObjectMapList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            stringDynamicObjectMapList.add(getStringDynamicObjectMap(dynamicObject));
        }
        return stringDynamicObjectMapList;
    }

    /**
     * 动态实体数据 转 mapList
     *
     * @param dynamicObjectCollection 数据库实体集合
     * @return maplist
     */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            return null;
        }
        // Copies into a list and delegates; each element becomes null in the result if its column
        // map is empty.
        return getMapList(new ArrayList<>(dynamicObjectCollection));
    }

    /**
     * 获取 字段-行 Map
     *
     * @param algoKeyString 是名称前缀
     * @param dbRoute       路由
     * @param sqlString     sql语句字符串
     * @param params        参数列表
     * @param columnNameString 字段名称字符串
     * @return 字段-行 Map
     */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] params, String columnNameString) {
        List<Map<String, Object>> rowMapList = getRowMapList(algoKeyString, dbRoute, sqlString, params);
        Map<String, Map<String, Object>> rowMap = new LinkedHashMap<>(10);

        for (Map<String, Object> map : rowMapList) {
            // Unlike the DataSet variant, a repeated key here does not throw: the later row
            // replaces the earlier one.
            String string = ObjUtils.getString(map.get(columnNameString));
            if (StringUtils.isBlank(string)) {
                continue;
            }
            rowMap.put(string, map);
        }
        return rowMap;
    }

    /**
     * 批量操作
     *
     * @param batchPojoArray 数据库批量更新参数实体
     */
    public static void executeBatch(DbBatchPojo... batchPojoArray) {
        if (ArrayUtils.isEmpty(batchPojoArray)) {
            return;
        }

        for (DbBatchPojo dbBatchPojo : batchPojoArray) {
            executeSingleBatch(dbBatchPojo);
        }
    }

    /**
     * 执行单个批量操作
     *
     * @param dbBatchPojo dbBatchPojo
     */
    public static void executeSingleBatch(DbBatchPojo dbBatchPojo) {
        // A null batch or one with no parameter rows is skipped, so no statement is sent for empty
        // input.
        if (dbBatchPojo == null || CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
            return;
        }
        DB.executeBatch(dbBatchPojo.getDbRoute(), dbBatchPojo.getSqlString(), dbBatchPojo.getParamArrayList());
    }

    /**
     * 字段与值的对应关系 - 字段实体映射关系
     */
    public static <T> List<T> getList(List<Map<String, Object>> rowMapList, Class<T> clazz) {
        //获取字段的对应关系
        Map<String, Field> fieldMap = FieldUtils
                .getFieldsListWithAnnotation(clazz, OrmColumnAnnotation.class)
                .stream()
                .collect(Collectors.toMap(item -> item.getAnnotation(OrmColumnAnnotation.class).value(), item -> item));

        List<T> list = rowMapList.stream().map(item -> getInstance(clazz, item, fieldMap)).collect(Collectors.toList());
        return list;
    }

    /**
     * 视图对象 字段值
     *
     * @param field       字段
     * @param valueObject 值对象
     * @return 字段值
     */
    public static Object getFieldValueObject(Field field, Object valueObject) {
        // String and Long fields receive the value converted; a field of any other type receives
        // the value as read.
        Class<?> typeClass = field.getType();
        if (typeClass == String.class) {
            return ObjUtils.getString(valueObject);
        }

        if (typeClass == Long.class) {
            return ObjUtils.getLong(valueObject);
        }

        return valueObject;
    }

    /**
     * 查询数据库数据集合
     *
     * @param clazz         映射类
     * @param algoKeyString 是名称前缀
     * @param dbRoute       路由
     * @param sqlString     sql语句字符串
     * @param params        参数列表
     * @return 对象列表
     */
    public static <T> List<T> getRowMapList(Class<T> clazz, String algoKeyString, DBRoute dbRoute, String sqlString, Object[] params) {
        List<Map<String, Object>> rowMapList = getRowMapList(algoKeyString, dbRoute, sqlString, params);
        return getList(rowMapList, clazz);
    }

    /**
     * 对象实例
     *
     * @param clazz    字节
     * @param fieldMap 字段-字段 对应关系
     * @param map      数据 Map
     * @return 对象实例
     */
    public static <T> T getInstance(Class<T> clazz, Map<String, Object> map, Map<String, Field> fieldMap) {
        try {
            // Requires an accessible no-argument constructor.
            T t = clazz.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Every map key must have an annotated field; a key with no match gives a null
                // field and the call fails with an exception wrapped as IllegalArgumentException.
                Field field = fieldMap.get(entry.getKey());
                ReflectionUtils.makeAccessible(field);
                field.set(t, getFieldValueObject(field, entry.getValue()));
            }
            return t;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * txHandle 事务处理
     *
     * @param supplier 逻辑代码
     * @param <T>      返回对象泛型
     * @return 返回对象
     */
    public static <T> T txHandle(Supplier<T> supplier) {
        return txHandle(null, supplier);
    }

    /**
     * txHandle 事务处理
     *
     * @param tagString 事务处理标记
     * @param supplier  逻辑代码
     * @param <T>       返回对象泛型
     * @return 返回对象
     */
    public static <T> T txHandle(String tagString, Supplier<T> supplier) {
        // A blank tag is replaced by a fresh id so each call gets a distinct transaction name
        // under the class-name prefix.
        if (StringUtils.isBlank(tagString)) {
            tagString = StrUtils.getSimpleUuidIdString();
        }

        // requiresNew opens a separate transaction; leaving the try block closes the handle, which
        // ends it, committing unless rollback was marked.
        try (TXHandle txHandle = TX.requiresNew(PREFIX_STRING + tagString)) {
            try {
                return supplier.get();
            } catch (Throwable throwable) {
                //异常时回滚事务
                txHandle.markRollback();
                // The original exception is rethrown after marking rollback so the caller still
                // sees the failure.
                throw throwable;
            }
        }
    }

    /**
     * txHandle 事务管理处理
     *
     * @param runnable 逻辑代码
     */
    public static void txHandle(Runnable runnable) {
        txHandle(null, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * txHandle 事务管理处理
     *
     * @param tagString      标记
     * @param runnable       逻辑代码
     */
    public static void txHandle(String tagString, Runnable runnable) {
        txHandle(tagString, () -> {
            runnable.run();
            return null;
        });
    }
}
