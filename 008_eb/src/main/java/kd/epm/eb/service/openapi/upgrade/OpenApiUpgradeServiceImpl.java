/*
 * Reads a bundled XML resource of custom API sort categories and writes it into system-database
 * tables as an upgrade step that runs before SQL execution. beforeExecuteSqlWithResult parses the
 * document, and collectUpgradesInfo walks each sort element into four maps: sort rows, sort
 * language rows, sort-to-API references and API language rows. Each row map goes through
 * insertOrUpdateData, which queries every key to split it into new and existing rows and then runs
 * batched inserts and updates. References are written by setting fcustomsort on existing API
 * service rows. Any throwable is captured into the result log instead of propagating.
 */
package kd.epm.eb.service.openapi.upgrade;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OpenApiUpgradeServiceImpl implements IUpgradeService {

    private static final String TABLE_SORT = "t_openapi_custom_sort";
    private static final String TABLE_SORT_L = "t_openapi_custom_sort_l";
    private static final String TABLE_OPENAPI = "t_open_apiservice";
    private static final String TABLE_OPENAPI_L = "t_open_apiservice_l";
    private static final String FID = "fid";
    private static final String FPKID = "fpkid";

    @Override

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result stays failed unless every write step below returns; on any exception the
        // stack trace becomes the log and success remains false.
        result.setSuccess(false);
        try {
            Document document = getInsertDocument();
            Element rootSort = document.getRootElement();
            List<Element> sorts = rootSort.elements();
            // Row maps are keyed by primary-key value: Long fid for sorts, String fpkid for
            // language rows. Each value maps lowercase column names to bind values.
            Map<Object, Map<String, Object>> definedSortMap = new HashMap<>(16);
            Map<Object, Map<String, Object>> sortMultiLanMap = new HashMap<>(16);
            Map<Long, List<Long>> refApiMap = new HashMap<>(16);
            Map<Object, Map<String, Object>> apiMultiLanMap = new HashMap<>(16);
            // All four maps are filled before any database write. Sorts are then written before
            // their language rows, followed by references and API language rows.
            collectUpgradesInfo(sorts, definedSortMap, sortMultiLanMap, refApiMap, apiMultiLanMap);
            //升级自定义分类
            insertOrUpdateData(TABLE_SORT, definedSortMap, FID);
            //升级自定义分类的多语言
            insertOrUpdateData(TABLE_SORT_L, sortMultiLanMap, FPKID);
            //升级分类下接口的引用关系
            updateRefApi(refApiMap);
            //升级接口服务的多语言
            insertOrUpdateData(TABLE_OPENAPI_L, apiMultiLanMap, FPKID);
            result.setSuccess(true);
        } catch (Throwable e) {
            result.setLog(CommonServiceHelper.getStackTraceStr(e));
        }
        return result;
    }

    /**
     * 升级分类下接口的引用关系
     *
     * @param refApiMap
     */
    private void updateRefApi(Map<Long, List<Long>> refApiMap) {
        // Each API id under a sort becomes one batch row [sortId, apiId]. For example, sort 10
        // with APIs 1 and 2 yields [10,1] and [10,2]. Only existing API rows change, since this is
        // an update and not an insert.
        String sql = "update " + TABLE_OPENAPI + " set fcustomsort = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<Long, List<Long>> entry : refApiMap.entrySet()) {
            Long sortId = entry.getKey();
            List<Long> apiIds = entry.getValue();
            for (Long apiId : apiIds) {
                Object[] param = new Object[2];
                param[0] = sortId;
                param[1] = apiId;
                params.add(param);
            }
        }

        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    /**
     * 升级表数据
     *
     * @param tableName
     * @param dataMap
     */
    private void insertOrUpdateData(String tableName, Map<Object, Map<String, Object>> dataMap, String pkIdField) {
        // The early return on an empty map also guards the read of the first entry further down,
        // which would otherwise throw on an empty iterator.
        if (dataMap.size() == 0) {
            return;
        }

        Set<Object> pkIds = new HashSet<>(dataMap.keySet());
        Set<Object> updateIds = new HashSet<>(16);
        Set<Object> insertIds = new HashSet<>(16);
        // One select runs per key, so the query count equals the number of rows in the map.
        for (Object pkId : pkIds) {
            if (existData(pkIdField, tableName, pkId)) {
                //存在数据就升级
                updateIds.add(pkId);
            } else {
                //不存在数据就新增一条
                insertIds.add(pkId);
            }
        }
        List<String> columns = DB.getColumnNames(DBRoute.of("sys"), tableName);
        // columns表结构中判断是否大写
        List<String> columns_new = new ArrayList<>(16);
        // Database column names may come back in upper case. Lowercasing and deduplicating them
        // lets them match the field names from the XML and the fid/fpkid keys.
        columns.stream().map(String::toLowerCase).forEach(e -> {
            if (!columns_new.contains(e)) {
                columns_new.add(e);
            }
        });

        // The column set comes from the first row's keys only. All rows are expected to carry the
        // same fields, and a field missing from another row binds null.
        Map<String, Object> map = dataMap.entrySet().iterator().next().getValue();

        Set<String> dataFieldKeys = map.keySet();
        // retainAll keeps table column order and drops XML fields that are not table columns.
        // Table columns with no XML value are left out of the SQL entirely.
        columns_new.retainAll(dataFieldKeys);

        // Insert must run before update. updateData removes the key column from this same list,
        // and inserts need that key column.
        insertData(tableName, columns_new, dataMap, insertIds);
        //更新数据
        updateData(tableName, columns_new, dataMap, pkIdField, updateIds);
    }

    /**
     * 根据每个数据的主键id判断，库里是否存在它的数据
     *
     * @param pkIdField
     * @param tableName
     * @param pkId
     */
    private boolean existData(String pkIdField, String tableName, Object pkId) {
        String sql;
        SqlBuilder checkExistSql = new SqlBuilder();
        // The key's Java type decides the bind type. Sort ids arrive as Long and language ids as
        // String. Any other type throws and aborts the whole upgrade through the catch in the
        // caller.
        if (pkId instanceof String) {
            sql = "select " + pkIdField + " from " + tableName + " where " + pkIdField + " = ?";
            checkExistSql.append(sql, String.valueOf(pkId));
        } else if (pkId instanceof Long) {
            sql = "select " + pkIdField + " from " + tableName + " where " + pkIdField + " = ?";
            checkExistSql.append(sql, ConvertUtils.toLong(pkId));
        } else {
            throw new KDBizException("error pkId type");
        }

        boolean existData = false;
        try (DataSet ds = DB.queryDataSet("checkPkExist", DBRoute.of("sys"), checkExistSql)) {
            // The result is true when at least one row with this key exists.
            if (!ds.isEmpty() && ds.hasNext()) {
                existData = true;
            }
        }
        return existData;
    }

    /**
     * 插入数据
     *
     * @param tableName
     * @param columns
     * @param dataMap
     * @param pkIds
     */
    private void insertData(String tableName, List<String> columns, Map<Object, Map<String, Object>> dataMap, Set<Object> pkIds) {
        if (pkIds.size() == 0) {
            return;
        }
        String sql = getInsertSql(tableName, columns);
        List<Object[]> params = getInsertParams(columns, dataMap, pkIds);
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    /**
     * 生成批量插入sql
     *
     * @param tableName
     * @param columns
     * @return
     */
    private String getInsertSql(String tableName, List<String> columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(tableName);
        sql.append("(").append(String.join(",", columns)).append(") ");
        // For example, columns [fid, fnumber] give "insert into t(fid,fnumber) values (?,?)", one
        // placeholder per column.
        sql.append("values ").append(columns.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")")));
        return sql.toString();
    }

    /**
     * 获取插入参数
     *
     * @param columns
     * @param dataMap
     * @param pkIds
     * @return
     */
    private List<Object[]> getInsertParams(List<String> columns, Map<Object, Map<String, Object>> dataMap, Set<Object> pkIds) {
        List<Object[]> params = new ArrayList<>(16);
        for (Object pkId : pkIds) {
            // Parameters are filled in column-list order so they line up with the placeholders
            // from getInsertSql.
            Map<String, Object> insertValueMap = dataMap.get(pkId);
            Object[] param = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                param[i] = insertValueMap.get(columns.get(i));
            }
            params.add(param);
        }
        return params;
    }

    /**
     * 更新数据
     *
     * @param tableName
     * @param columns
     * @param dataMap
     * @param pkIdField
     * @param updateIds
     */
    private void updateData(String tableName, List<String> columns, Map<Object, Map<String, Object>> dataMap,
                            String pkIdField, Set<Object> updateIds) {
        if (updateIds.size() == 0) {
            return;
        }

        //主键部分不需要组装update补丁
        columns.remove(pkIdField);
        // The key column was just removed from the caller's shared list so it is not set. It is
        // bound last in the WHERE clause instead. For example, columns [fid, fname] with key fid
        // give "update t set fname = ? where fid = ?".
        String sql = getUpdateSql(tableName, columns, pkIdField);
        List<Object[]> params = getUpdateParams(columns, dataMap, updateIds, pkIdField);
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }

    /**
     * 生成批量更新sql
     *
     * @param tableName
     * @param columns
     * @param pkIdField
     * @return
     */
    private String getUpdateSql(String tableName, List<String> columns, String pkIdField) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(tableName).append(" set ");
        sql.append(columns.stream().map(e -> e + " = ?").collect(Collectors.joining(",")));
        sql.append(" where ").append(pkIdField).append(" = ?");
        return sql.toString();
    }

    /**
     * 获取更新参数
     *
     * @param columns
     * @param dataMap
     * @param updateIds
     * @param pkIdField
     * @return
     */
    private List<Object[]> getUpdateParams(List<String> columns, Map<Object, Map<String, Object>> dataMap, Set<Object> updateIds, String pkIdField) {
        List<Object[]> params = new ArrayList<>(16);
        int size = columns.size();
        for (Object updateId : updateIds) {
            Map<String, Object> insertValueMap = dataMap.get(updateId);
            // There is one extra slot beyond the SET columns, for the WHERE key value.
            Object[] param = new Object[size + 1];
            for (int i = 0; i < size; i++) {
                param[i] = insertValueMap.get(columns.get(i));
            }
            param[size] = updateId;
            params.add(param);
        }
        return params;
    }

    /**
     * @param sorts           自定义分类的的element列表
     * @param definedSortMap  自定义分类的字段值集合
     * @param sortMultiLanMap 自定义分类的多语言字段值集合
     * @param refApiMap       分类id与其下接口id列表的映射
     * @param apiMultiLanMap  接口的多语言字段值集合
     */
    private void collectUpgradesInfo(List<Element> sorts, Map<Object, Map<String, Object>> definedSortMap,
                                     Map<Object, Map<String, Object>> sortMultiLanMap, Map<Long, List<Long>> refApiMap,
                                     Map<Object, Map<String, Object>> apiMultiLanMap) {

        for (Element sort : sorts) {
            Map<String, Object> propertyMap = getPropertyMap(sort);
            // Each sort must carry an id attribute. It is stored as fid so the row always contains
            // its key even when no property supplies it.
            Long id = ConvertUtils.toLong(sort.attribute("id").getValue());
            propertyMap.put(FID, id);
            definedSortMap.put(id, propertyMap);

            //多语言
            Element multiLanguageRoot = sort.element("multiLanguages");
            List<Element> multiLanguages = multiLanguageRoot.elements();
            for (Element multiLanguage : multiLanguages) {
                Map<String, Object> multiPropertyMap = getPropertyMap(multiLanguage);
                String pkId = multiLanguage.attribute("id").getValue();
                multiPropertyMap.put(FPKID, pkId);
                multiPropertyMap.put(FID, id);
                // Language rows are keyed by their own id string, while fid links them back to the
                // sort. A repeated id later in the document replaces the earlier entry.
                sortMultiLanMap.put(pkId, multiPropertyMap);
            }

            //下属接口的升级
            Element refApiRoot = sort.element("refApis");
            //补偿逻辑，防止子结构生成丢失
            if (refApiRoot == null) {
                // A sort without refApis still gets its sort and language rows, but gets no
                // reference entry.
                continue;
            }
            List<Element> refApis = refApiRoot.elements();
            // computeIfAbsent appends to an existing list, so a sort id repeated in the document
            // accumulates its API ids rather than replacing them.
            List<Long> refApiIds = refApiMap.computeIfAbsent(id, k -> new ArrayList<>(16));
            for (Element refApi : refApis) {
                Long apiId = ConvertUtils.toLong(refApi.attribute("id").getValue());
                refApiIds.add(apiId);
                // 接口多语言
                Element refMultiRoot = refApi.element("multiLanguages");
                //补偿逻辑，防止子结构生成丢失
                if (refMultiRoot == null) {
                    // The API id is already recorded as a reference even when it has no language
                    // rows.
                    continue;
                }
                List<Element> refMultiLanguages = refMultiRoot.elements();
                for (Element refMultiLanguage : refMultiLanguages) {
                    // 接口多语言
                    Map<String, Object> apiMultiPropertyMap = getPropertyMap(refMultiLanguage);
                    String pkId = refMultiLanguage.attribute("id").getValue();
                    apiMultiPropertyMap.put(FPKID, pkId);
                    apiMultiPropertyMap.put(FID, apiId);
                    // Here fid holds the API id, not the sort id, so these rows link to API
                    // service records.
                    apiMultiLanMap.put(pkId, apiMultiPropertyMap);
                }
            }
        }

    }

    /**
     * 获取一个元素的字段的值的Map集合
     *
     * @param element
     * @return
     */
    private Map<String, Object> getPropertyMap(Element element) {
        Map<String, Object> propertyMap = new HashMap<>(16);
        List<Element> properties = element.elements("property");
        for (Element property : properties) {
            String field = property.attribute("field").getValue();
            // Values stay strings unless a type attribute of Date or Long is present. Other type
            // values are ignored.
            Object fieldValue = property.attribute("value").getValue();
            // 类型为日期和long需要类型转换
            Attribute type = property.attribute("type");
            if (type != null) {
                String dataType = type.getValue();
                if ("Date".equals(dataType)) {
                    // Dates are parsed by DateTimeUtils and wrapped as java.sql.Timestamp so the
                    // JDBC batch binds a timestamp.
                    Date date = DateTimeUtils.parseToDate(fieldValue.toString());
                    fieldValue = new Timestamp(date.getTime());
                } else if ("Long".equals(dataType)) {
                    fieldValue = ConvertUtils.toLong(fieldValue);
                }
            }
            propertyMap.put(field, fieldValue);
        }
        return propertyMap;
    }

    /**
     * 获取xml数据的document对象
     *
     * @return
     * @throws Exception
     */
    private Document getInsertDocument() throws Exception {
        SAXReader reader = new SAXReader();
        // The path is absolute, so the XML is looked up from the classpath root rather than
        // relative to this class's package.
        InputStream inputStream = this.getClass().getResourceAsStream("/openapiupgrades/ApiSort_insert.xml");
        Document document = reader.read(inputStream);
        inputStream.close();
        return document;
    }
}
