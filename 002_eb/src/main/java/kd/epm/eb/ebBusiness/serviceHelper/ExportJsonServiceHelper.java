/*
 * Exports every database row that belongs to one model as JSON, so a model's data can be carried
 * out of the system as a file. getModel walks the entity list from ModelDataClearUtils, drops
 * unwanted or absent tables, and hands each entity that carries a model field to getJsonModel.
 * getJsonModel queries the entity's main table by model, then uses the FID values it found to pull
 * the linked locale, multi-basedata, entry and sub-entry tables. Every table becomes a JSONArray
 * whose element 0 is the upper-cased column names and whose later elements are rows of string
 * values, built by getJsonByTable and resultSetToJsonArry. downloadJsonFile turns the final JSON
 * text into a temporary download URL.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BCMConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.util.ModelDataClearUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 按模型导出表数据为JSON
 */
public class ExportJsonServiceHelper {

    //不需要该部分数据
    private static List<String> skipTable = Arrays.asList("T_BCM_REPORT", "T_BCM_reportlist", "t_bcm_brexecinfo", "t_bcm_chkreport", "t_bcm_mergeprogress", "t_bcm_datacollectlog"
            , "t_bcm_schemecollectlog", "t_bcm_datasource", "t_bcm_rptadjust", "t_bcm_isscheme", "t_bcm_issinglemap", "t_bcm_isproduct",
            "t_bcm_schemeeassign", "t_bcm_isgroupmap", "t_bcm_schemeexecuterec", "t_bcm_isbaseentlist", "t_bcm_taskcatalog", "t_bcm_taskconf", "t_bcm_userdistribute",
            "t_bcm_taskdisptem", "t_bcm_taskexplain", "t_bcm_taskforpre", "t_bcm_taskparam", "t_bcm_taskstatus",
            "t_bcm_checkrecord", "t_bcm_bizruleversion", "t_bcm_dimmembermapping", "t_bcm_iseasmap", "t_bcm_memberperm", "t_bcm_dimmapping", "t_bcm_dimcombmapping", "t_bcm_modelperm", "t_bcm_convertscheme",
            "t_bcm_mergecontrolentity", "t_bcm_rptadjustdata", "t_bcm_entitynamerecord_l", "t_bcm_entitybizrecord", "t_bcm_entitynamerecord", "t_bcm_adjustdatamapping", "t_bcm_userselect", "t_bcm_modelolap_record", "t_bcm_datacollect",
            "t_bcm_analysolusavelog","t_bcm_modelolap_record_l","T_isv_xxx");


    public static JSONObject getModel(String entityName, String modelId) {

        // A LinkedHashMap backing keeps entities in the order they are processed, so the exported
        // JSON has a stable key order.
        JSONObject jsonData = new JSONObject(new LinkedHashMap<>());
        Set<String> getAllEntityTable = ModelDataClearUtils.getAllEntityTable();

        for (String entity : getAllEntityTable) {
            //下面2个不导出
            if ("bcm_analysischart".equalsIgnoreCase(entity.toLowerCase()) || "bcm_editdescription".equalsIgnoreCase(entity.toLowerCase())) {
                continue;
            }

            // The entity's alias is its physical table name; entities with no table are skipped
            // here.
            String tableNumber = EntityMetadataCache.getDataEntityType(entity).getAlias();
            if (StringUtils.isEmpty(tableNumber)) {
                continue;
            } else {
                // Matching is case-insensitive because the skip list mixes upper- and lower-case
                // names.
                if (skipTable.stream().anyMatch(p -> p.equalsIgnoreCase(tableNumber))) {
                    continue;
                }
            }
            // Tables that were never created in the database are skipped before any query runs.
            boolean isExit = DB.exitsTable(new DBRoute("bcm"), tableNumber);
            if (!isExit) {
                continue;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            // The model entity itself is filtered by its own fid equal to modelId; every other
            // entity is filtered by the column behind its "model" property.
            if (entity.equals("epm_model")) {
                JSONObject strJson = getJsonModel(entity, modelId, "fid");
                jsonData.put(entity, strJson);
            } else if (mainEntityType.getAllFields().get("model") != null) {
                String columnName = mainEntityType.getProperties().get("model").getAlias();

                // getJsonModel can return null when nothing matches; that null is still stored
                // under the entity key.
                JSONObject strJson = getJsonModel(entity, modelId, columnName);
                jsonData.put(entity, strJson);
            }
        }
        return jsonData;
    }

    /**
     * Writes the string's bytes with the platform default charset into memory and saves them to
     * the temporary file cache as "<fileName>.json", returning the URL for download. An
     * IOException is rethrown as KDBizException.
     */
    public static String downloadJsonFile(String jsonData, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            outStream.write(jsonData.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        // The value 10000 is passed as the cache entry's timeout argument.
        return CacheFactory.getCommonCacheFactory()
                .getTempFileCache()
                .saveAsUrl(fileName + ".json", inStream, 10000);
    }

    /**
     * Returns null when the entity has no table or the main query yields null or no rows;
     * otherwise the result maps lower-cased table names to their row arrays. The main table comes
     * first, then the tables of related properties.
     */
    public static JSONObject getJsonModel(String entityName, String id, String field) {
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        String tableName = dynamicObject.getDataEntityType().getAlias();

        if (StringUtils.isEmpty(tableName)) {
            return null;
        }

        JSONArray jsonArr = getJsonByTable(tableName, field, id);

        if (jsonArr == null || jsonArr.isEmpty()) {
            return null;
        }

        List<String> ids = new ArrayList<>();
        // Element 0 is the header row. For a header ["FID","FNUMBER"] and rows ["11","A"],
        // ["12","B"], index is 0 and ids becomes ["11","12"].
        List<String> colNumbers = (List) jsonArr.get(0);
        int index = colNumbers.indexOf("FID");//获取主表表ID列index
        // Without an FID column ids stays empty, and every related-table lookup below then returns
        // an empty array.
        if (index != -1) {
            for (int i = 1; i < jsonArr.size(); i++) {
                ids.add(((List<String>) jsonArr.get(i)).get(index));
            }
        }
        jsonObject.put(tableName.toLowerCase(), jsonArr);


        //字段关联
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {

            // Locale (multi-language) text is kept in its own table whose FID points back to the
            // main row.
            if (iDataEntityProperty instanceof DynamicLocaleProperty) {
                String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
                if (StringUtils.isNotEmpty(multialias)) {
                    JSONArray jsonArrmulti = getJsonByTable(multialias, "FID", ids);
                    jsonObject.put(multialias.toLowerCase(), jsonArrmulti);
                }
            }

            // Multi-select basedata values are kept in a separate table, also linked by FID.
            if (iDataEntityProperty instanceof MulBasedataProp) {
                String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
                if (StringUtils.isNotEmpty(multialias)) {
                    JSONArray jsonArrmulti = getJsonByTable(multialias, "FID", ids);
                    jsonObject.put(multialias.toLowerCase(), jsonArrmulti);
                }
            }

            if (iDataEntityProperty instanceof EntryProp) {
                String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
                // Upper-cased so it matches the upper-cased header names produced by
                // resultSetToJsonArry.
                String primaryKey = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getPrimaryKey().getAlias().toUpperCase();
                List<String> fentryids = new ArrayList<>();

                if (StringUtils.isNotEmpty(alias)) {

                    // Entry rows are fetched by their parent's fid; their own primary key values
                    // are then collected to reach tables nested under the entry.
                    JSONArray jsonArrentry = getJsonByTable(alias, "fid", ids);

                    if (jsonArrentry == null || jsonArrentry.isEmpty()) {
                        // An empty entry table ends work on this property, so its locale and
                        // sub-entry tables are not exported either.
                        continue;
                    }
                    int primaryKeyIndex = ((List<String>) jsonArrentry.get(0)).indexOf(primaryKey);
                    if (primaryKeyIndex != -1) {
                        for (int i = 1; i < jsonArrentry.size(); i++) {
                            fentryids.add(((List<String>) jsonArrentry.get(i)).get(primaryKeyIndex));
                        }
                    }

                    jsonObject.put(alias.toLowerCase(), jsonArrentry);
                }

                // This runs even when the entry has no table alias; fentryids is then empty and
                // the nested lookups yield empty arrays.
                DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();

                for (IDataEntityProperty entry : entryCollection) {

                    if (entry instanceof DynamicLocaleProperty) {
                        String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                        if (StringUtils.isNotEmpty(entitymultialias)) {

                            // Entry locale rows are linked by the entry's primary key column.
                            JSONArray jsonArrentrymulti = getJsonByTable(entitymultialias, primaryKey, fentryids);
                            jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                        }
                    }

                    // A sub-entry links to its entry through the entry primary key column, and its
                    // own primary key values are collected to fetch the sub-entry's locale table.
                    if (entry instanceof SubEntryProp) {
                        List<String> fdetailids = new ArrayList<>();

                        String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                        String sub_pk = ((SubEntryProp) entry).getItemType().getPrimaryKey().getAlias().toUpperCase();
                        if (StringUtils.isEmpty(subentryAlias)) {
                            continue;
                        }
                        JSONArray jsonArrentrySub = getJsonByTable(subentryAlias, primaryKey, fentryids);
                        if (jsonArrentrySub == null || jsonArrentrySub.isEmpty()) {
                            continue;
                        }
                        int sub_pkIndex = ((List<String>) jsonArrentrySub.get(0)).indexOf(sub_pk);

                        if (sub_pkIndex != -1) {
                            for (int i = 1; i < jsonArrentrySub.size(); i++) {
                                fdetailids.add(((List<String>) jsonArrentrySub.get(i)).get(sub_pkIndex));
                            }
                        }
                        // Unlike the other tables, the sub-entry's key keeps the alias's original
                        // case.
                        jsonObject.put(subentryAlias, jsonArrentrySub);

                        DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
                        for (IDataEntityProperty col : subCols) {
                            if (col instanceof DynamicLocaleProperty) {
                                String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                                if (StringUtils.isNotEmpty(submultialias)) {
                                    JSONArray jsonArrentrySubmulti = getJsonByTable(submultialias, sub_pk, fdetailids);
                                    jsonObject.put(submultialias.toLowerCase(), jsonArrentrySubmulti);
                                }
                            }
                        }
                    }
                }
            }
        }

        return jsonObject;

    }

    /**
     * Builds one "?" per id joined by commas, e.g. three ids give "?,?,?". The list must be
     * non-empty, since an empty one makes substring(0, -1) throw; getJsonByTable returns early for
     * empty lists.
     */
    private static String getPlaceholder(List<String> ids) {
        StringBuilder strId = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            strId.append("?,");
        }
        return strId.substring(0, strId.length() - 1);
    }


    /**
     * Columns are read from the row metadata only when the first row arrives, so an empty DataSet
     * yields an empty array with no header row. A row whose size differs from the column count is
     * dropped. Every value is read as a string.
     */
    public static JSONArray resultSetToJsonArry(DataSet result) {
        JSONArray array = new JSONArray();
        List<String> colNumbers = new ArrayList<>();
        boolean putCol = false;
        while (result.hasNext()) {
            RowMeta row = result.getRowMeta();
            int columnCount = row.getFieldCount();
            if (!putCol) {
                for (int i = 0; i < columnCount; i++) {
                    String field = row.getFieldName(i);
                    colNumbers.add(field.toUpperCase());
                }
                array.add(colNumbers);
                putCol = true;
            }

            Row rowData = result.next();
            int rowDataCount = rowData.size();
            List<String> values = new ArrayList<>();
            if (columnCount == rowDataCount) {
                for (int i = 0; i < columnCount; i++) {
                    String value = rowData.getString(i);
                    values.add(value);
                }
                array.add(values);
            }
        }
        return array;
    }

    /**
     * Wraps a single filter value so it goes through the list-based query.
     */
    private static JSONArray getJsonByTable(String table, String field, String param) {
        return getJsonByTable(table, field, Collections.singletonList(param));
    }

    /**
     * Returns null if the table has no columns, which is how a missing table shows up, and an
     * empty array if there are no filter values, both before any query is run.
     */
    private static JSONArray getJsonByTable(String table, String field, List<String> params) {
        String sql = "";
        JSONArray jsonArr = new JSONArray();
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table);
        if (columnNames.size() <= 0) {
            return null;
        }
        if (params.isEmpty()) {
            return jsonArr;
        }
        // Every actual column is listed explicitly, upper-cased, in the select.
        String selectFields = String.join(",", columnNames).toUpperCase();
        // The where clause is built only when the filter column name appears within the joined
        // column list.
        if (selectFields.contains(field.toUpperCase())) {//表中含有过滤列时才拼接查询语句
            sql = "select " + selectFields + " from " + table + " where " + field + " in (" + getPlaceholder(params) + ")";
        }

        // For this table the export keeps only rows not marked as exchange-rate members, plus the
        // member whose long number is 'Entity!RatePreset'.
        if (table.equalsIgnoreCase("t_bcm_structofent")) {
            sql = sql + " and (fisexchangerate != 1 or FLONGNUMBER = 'Entity!RatePreset')";
        }
        // The parameters bind in order to the placeholders of the in-list, one per value.
        DataSet result = DB.queryDataSet(ExportJsonServiceHelper.class.getName(), BCMConstant.DBROUTE, sql, params.toArray());

        // The DataSet is closed in finally so it is released even if the conversion throws.
        try {
            if (result.hasNext()) {
                jsonArr = resultSetToJsonArry(result);
            }
        } finally {
            result.close();
        }
        return jsonArr;
    }

}
