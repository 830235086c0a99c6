/*
 * Translates dimension members and filter values between data synced from an EAS source database
 * and EB model members, and creates default integration mapping records. Lookup methods read the
 * sync table that EASDimUpgradeUtils.getSyncTable names for an easdbid; when that table is absent
 * they start a BaseDataSyncImpl sync, and they throw KDBizException if the table still does not
 * exist. In the usual flow, getDimsources collects source fields, getIdNumberMapFromEas builds
 * id-to-number maps for them, and convertEasData rewrites data rows with those numbers.
 * convertFilterParamMap goes the other way, turning filter numbers into EAS ids or prefixed
 * custom-dimension values. getDefaultMapCat and getDefaultMemberMapIfEAS look up records by model
 * and number, and save new ones when none is found.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only; the class keeps no fields, so calls share nothing except the database and
 * the synced tables.
 */
public class EASDataIntegrationUtil {


    /**
     * 获取维度映射中配置的来源字段
     *
     * @param dimmapCol
     * @return
     */
    public static List<String> getDimsources(DynamicObjectCollection dimmapCol) {
        List<String> dimsources = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dimmapCol) {
            // One dimsource value may list several fields separated by commas, so
            // "fversion,fscenario" yields two entries; order is kept and duplicates across rows
            // are not removed.
            final String[] fieldArr = StringUtils.split(dynamicObject.getString("dimsource"), ",");
            for (String field : fieldArr) {
                if (StringUtils.isNotEmpty(field)) {
                    dimsources.add(field);
                }
            }
        }
        return dimsources;
    }

    /**
     * 获取维度的ID和Number映射
     *
     * @param dimsources
     * @param easdbid
     * @return
     */
    public static Map<String, Map<String, String>> getIdNumberMapFromEas(List<String> dimsources, long easdbid) {
        // Result is keyed by dimsource. Dimsources missing from EAS_DIM_TABLE_MAP are skipped and
        // get no entry.
        Map<String, Map<String, String>> tableIdNumberMap = new HashMap<>(dimsources.size());
        for (String dimsource : dimsources) {
            if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));

                // The table is synced on demand, then checked again; only a table still missing
                // after the sync leads to the exception below.
                if (!SqlBatchUtils.hasTable(table)) {
                    BaseDataSyncImpl sync = new BaseDataSyncImpl();
                    sync.startSync(easdbid, table);
                }

                if (SqlBatchUtils.hasTable(table)) {

                    String fid = "fid";
                    // Version and scenario tables key their rows by fversionid and fscenarioid;
                    // every other dimension table uses fid.
                    if ("fversion".equals(dimsource)) {
                        fid = "fversionid";
                    } else if ("fscenario".equals(dimsource)) {
                        fid = "fscenarioid";
                    }

                    String queryDimSql = "select " + fid + ",fnumber from " + table;
                    final DataSet dataSet = getDataSet(queryDimSql);
                    if (dataSet != null) {
                        while (dataSet.hasNext()) {
                            final Row row = dataSet.next();
                            // The inner map is created only when a row exists, so an empty table
                            // leaves the dimsource without an entry, and convertEasData then keeps
                            // that dimension's values unchanged.
                            final Map<String, String> idNumberMap = tableIdNumberMap.computeIfAbsent(dimsource, e -> new HashMap<>(16));
                            // Maps id to number; if two rows share an id, the later row wins.
                            idNumberMap.put(row.getString(fid), row.getString("fnumber"));
                        }
                    }
                } else {
                    throw new KDBizException(ResManager.loadResFormat(
                            "数据表检查 - %1 数据表不存在，请检查。",
                            "EASTableChecker_1", "epm-eb-business", table));
                }
            }
        }
        return tableIdNumberMap;
    }

    /**
     * Runs the query on the "epm" route; the first argument only names the query.
     */
    private static DataSet getDataSet(String sql) {
        DataSet dataSet = DB.queryDataSet("epm_dataintergation_eas",
                DBRoute.of("epm"), sql);
        return dataSet;
    }

    /**
     * Inverse of getIdNumberMapFromEas for a single dimsource, limited to the given numbers. An
     * empty list returns an empty map without syncing or querying.
     */
    public static Map<String, String> getNumberIdMapFromEas(String dimsource, List<String> numbers, long easdbid) {
        Map<String, String> numberIdMap = new HashMap<>(16);
        final String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
        if (numbers.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                final BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "数据表检查 - %1 数据表不存在，请检查。",
                        "EASTableChecker_1", "epm-eb-business", table));
            }
            String fid = "fid";
            if ("fversion".equals(dimsource)) {
                fid = "fversionid";
            } else if ("fscenario".equals(dimsource)) {
                fid = "fscenarioid";
            }
            String queryDimSql = "select " + fid + ",fnumber from " + table + " where fnumber in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            for (String number : numbers) {
                // 转义单引号，防止编码中的引号破坏SQL
                stringBuilder.append("'").append(StringUtils.replace(number, "'", "''")).append("'").append(",");
            }
            // Drops the trailing comma, so numbers ["A","B"] give "... where fnumber in
            // ('A','B')".
            queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
            final DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",
                    DBRoute.of("epm"), queryDimSql);
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    // Keyed by number this time; numbers with no row are simply absent, and
                    // callers fall back to the raw value.
                    numberIdMap.put(row.getString("fnumber"), row.getString(fid));
                }
            }
        }
        return numberIdMap;
    }

    /**
     * 根据维度映射关系,转化源数据的维度成员
     *
     * @param datas
     * @param idNumberMapFromEas
     */
    public static void convertEasData(List<Map<String, String>> datas, List<String> dimsources, Map<String, Map<String, String>> idNumberMapFromEas) {
        // Rewrites each row in place. Keys are "f" + dimsource, like the temp-table columns, so a
        // dimsource "fversion" is read from "ffversion".
        for (Map<String, String> data : datas) {
            for (String dimsource : dimsources) {
                String dimKey = "f" + dimsource;
                String memberValue = data.get(dimKey);
                //如果自定义维度则值替换维度key
                if (EASDimUpgradeUtils.isCustomDim(dimsource)) {
                    // Custom dimension values have the form "prefix:member", so "Dept:D01" becomes
                    // "D01"; a value without a colon is left as it is.
                    String[] strs = memberValue.split(":");
                    if (strs.length > 1) {
                        data.put(dimKey, strs[1]);
                    }
                } else if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                    Map<String, String> idNumberMap = idNumberMapFromEas.get(dimsource);
                    if (idNumberMap != null) {
                        // Looks up the EAS id in the row. An id with no number, or with an empty
                        // one, leaves the original value in the row.
                        String number = idNumberMap.get(memberValue);
                        if (StringUtils.isNotEmpty(number)) {
                            data.put(dimKey, number);
                        }
                    }
                }
            }
        }
    }

    /**
     * 自定义number,customID 映射
     *
     * @param filterParamMap
     * @param easdbid
     * @return
     */
    private static Map<String, String> getCustomDimSrcNumberMap(Map<String, List<String>> filterParamMap, long easdbid) {
        // Maps each upper-cased custom field name (freffield) to its source number (fsrcnumber)
        // from the synced T_MBG_MBGDIM table. "f2" is excluded because convertFilterParamMap gives
        // it the fixed "Acc" prefix instead.
        Map<String, String> refMap = new HashMap<>(16);
        final String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");
        List<String> customDims = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            final String field = entry.getKey();
            if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                // Upper-cased to match the freffield values queried below; convertFilterParamMap
                // reads this map with upper-cased keys too.
                customDims.add(field.toUpperCase());
            }
        }
        // With no custom fields, no sync or query runs and the map stays empty.
        if (customDims.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                final BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "数据表检查 - %1 数据表不存在，请检查。",
                        "EASTableChecker_1", "epm-eb-business", table));
            }
            String queryDimSql = "select fsrcnumber,freffield from " + table + " where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            for (String dim : customDims) {
                stringBuilder.append("'").append(dim).append("'").append(",");
            }
            queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
            final DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",
                    DBRoute.of("epm"), queryDimSql);
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    // If freffield repeats, the last row read sets the source number.
                    refMap.put(row.getString("freffield"), row.getString("fsrcnumber"));
                }
            }
        }

        return refMap;
    }

    /**
     * 转换数据的字段key
     *
     * @param filterParamMap
     * @param easdbid
     */
    public static void convertFilterParamMap(Map<String, List<String>> filterParamMap, long easdbid) {
        // When IDUtils.isNull reports easdbid as unset, the map is left exactly as given.
        if (IDUtils.isNull(easdbid)) {
            return;
        }
        Map<String, String> refMap = getCustomDimSrcNumberMap(filterParamMap, easdbid);
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            final String field = entry.getKey();
            final List<String> values = entry.getValue();
            List<String> convertValues = new ArrayList<>(values.size());
            // Account values get the "Acc:" prefix, so "1001" becomes "Acc:1001", the same
            // "prefix:member" form that convertEasData strips.
            if ("f2".equals(field)) {
                for (String value : values) {
                    convertValues.add("Acc:" + value);
                }
            } else if (EASDimUpgradeUtils.isCustomDim(field)) {
                for (String value : values) {
                    // For example, with refMap {"F5": "Dept"}, field "f5" and value "D01" give
                    // "Dept:D01"; without a mapping the value passes through unchanged.
                    String srcNumber = refMap.get(field.toUpperCase());
                    if (StringUtils.isNotEmpty(srcNumber)) {
                        convertValues.add(srcNumber + ":" + value);
                    } else {
                        convertValues.add(value);
                    }
                }
            } else if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(field)) {
                // Runs one query per field, covering all of that field's values together.
                Map<String, String> numberIdMap = getNumberIdMapFromEas(field, values, easdbid);
                for (String value : values) {
                    String id = numberIdMap.get(value);
                    if (StringUtils.isNotEmpty(id)) {
                        convertValues.add(id);
                    } else {
                        convertValues.add(value);
                    }
                }
            }
            // setValue replaces the value without structurally changing the map, so it is allowed
            // during iteration. A field that matches none of the three branches ends up with an
            // empty list.
            entry.setValue(convertValues);

        }
    }

    /**
     * 获取默认分类
     */
    public static Long getDefaultMapCat(Long modelId) {
        // Finds the model's category with number "defaultCat" and creates it on first use; the
        // returned id is the same either way.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("modelid", "=", modelId).and(new QFilter("number", "=", "defaultCat"));
        // Only id is selected, because that is all the method returns.
        DynamicObject mapCat = QueryServiceHelper.queryOne("eb_integration_mapcat", "id", qFilter.toArray());
        if (mapCat == null) {
            //创建默认分类
            mapCat = BusinessDataServiceHelper.newDynamicObject("eb_integration_mapcat");
            mapCat.set("modelid", modelId);
            // The id is assigned before saving, so it can be returned below without reloading the
            // record.
            mapCat.set("id", GlobalIdUtil.genGlobalLongId());
            mapCat.set("number", "defaultCat");
            mapCat.set("name", ResManager.loadKDString("默认分类", "EASDataIntegrationUtil_1", "epm-eb-business"));
            mapCat.set("creator", userId);
            mapCat.set("modifier", userId);
            mapCat.set("createtime", now);
            mapCat.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[]{mapCat});
        }
        return mapCat.getLong("id");
    }

    /**
     * 如果没有则创建一个维度的映射表
     * 根据EAS维度成员的名称和EB维度成员名称保持一致的原则创建分录
     *
     * @param modelCache
     */
    public static Long getDefaultMemberMapIfEAS(IModelCacheHelper modelCache, String dimNumber, Long defaultMapCat) {
        // Looks up the map numbered dimNumber + "_default", e.g. "X" gives "X_default". It is
        // created only when missing, and the id of an existing map is returned without checking
        // its entries.
        Long modelId = modelCache.getModelobj().getId();
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        String integrationMapNumber = dimNumber + "_default";
        QFilter qFilter1 = new QFilter("modelid", "=", modelId).and(new QFilter("number", "=", integrationMapNumber));
        DynamicObject integrationMap = QueryServiceHelper.queryOne("eb_integration_map", "id", qFilter1.toArray());
        if (integrationMap == null) {
            //创建map
            integrationMap = BusinessDataServiceHelper.newDynamicObject("eb_integration_map");
            integrationMap.set("id", GlobalIdUtil.genGlobalLongId());
            integrationMap.set("number", integrationMapNumber);
            integrationMap.set("name", SysDimensionEnum.getEnumByNumber(dimNumber).getChineseName() + "_default");
            integrationMap.set("type", "input");
            integrationMap.set("modelid", modelId);
            QFilter qFilter2 = new QFilter("model", "=", modelId);
            qFilter2.and(new QFilter("number", "=", dimNumber));
            // Links the model's dimension record with this number as the map's target.
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", qFilter2.toArray());
            integrationMap.set("dimtarget", dimension);
            integrationMap.set("creator", userId);
            integrationMap.set("modifier", userId);
            integrationMap.set("createtime", now);
            integrationMap.set("modifytime", now);
            integrationMap.set("mapcat", defaultMapCat);

            // Seeds fixed source-to-target pairs: Metric 01→Money, Currency BB01→CNY, DataType
            // BgData→Budget and ActData→Actual, Version Ve→ACTUAL. Other dimensions get no
            // entries.
            DynamicObjectCollection entrys = integrationMap.getDynamicObjectCollection("entry");
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "01", "Money", modelCache, dimNumber);
            } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "BB01", "CNY", modelCache, dimNumber);
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "BgData", "Budget", modelCache, dimNumber);
                addIntegrationMapEntry(entrys, "ActData", "Actual", modelCache, dimNumber);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "Ve", "ACTUAL", modelCache, dimNumber);
            }
            // A map with no entries is not saved, so there is no map to return.
            if (entrys.size() > 0) {
                SaveServiceHelper.save(new DynamicObject[]{integrationMap});
            } else {
                return null;
            }
        }
        return integrationMap.getLong("id");
    }

    /**
     * 新增映射分录
     *
     * @param entrys
     * @param srcNumber
     * @param tarNumber
     * @param modelCache
     * @param dimNumber
     */
    private static void addIntegrationMapEntry(DynamicObjectCollection entrys, String srcNumber, String tarNumber,
                                               IModelCacheHelper modelCache, String dimNumber) {
        // The entry row is built from the collection's own type, but it is added only after the
        // member check passes.
        DynamicObject entry = new DynamicObject(entrys.getDynamicObjectType());
        Member member = modelCache.getMember(dimNumber, tarNumber);
        // A seed is dropped when its target member is not in the model cache or is not a leaf.
        // Dropping every seed makes the caller return null.
        if (member == null || !member.isLeaf()) {
            return;
        }
        // Source and target names both take the EB member's name, since the source member is
        // assumed to be named the same way.
        entry.set("souname", member.getName());
        entry.set("sounumber", srcNumber);
        entry.set("objname", member.getName());
        entry.set("objnumber", tarNumber);
        entry.set("status", Boolean.TRUE);
        entrys.add(entry);
    }

    /**
     * 获取eas 字段和名称对应关系
     *
     * @param easdbid
     * @param fields
     * @return
     */
    public static Map<String, String> getEASFieldLabelMap(Long easdbid, List<String> fields) {
        // Builds a field-to-label map. Custom fields take their localized fname from the synced
        // T_MBG_MBGDIM table, and other fields found in EAS_EB_DIM_MAP take the EB dimension's
        // Chinese name.
        Map<String, String> refMap = new HashMap<>(16);
        final String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");

        // An empty list returns an empty map. Any non-empty list triggers the table check and
        // sync, even if it holds no custom field.
        if (fields.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                final BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "数据表检查 - %1 数据表不存在，请检查。",
                        "EASTableChecker_1", "epm-eb-business", table));
            }
            String queryDimSql = "select fname_l1, fname_l2, fname_l3,freffield from " + table + " where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            // The query runs only when at least one custom field was appended. Otherwise, trimming
            // the last character would cut off the "(" instead of a comma.
            boolean hasCustomDim = false;
            for (String field : fields) {
                if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                    stringBuilder.append("'").append(field.toUpperCase()).append("'").append(",");
                    hasCustomDim = true;
                } else {
                    SysDimensionEnum sysDimensionEnum = EasUpgradeConstants.EAS_EB_DIM_MAP.get(field);
                    if (sysDimensionEnum != null) {
                        refMap.put(field, sysDimensionEnum.getChineseName());
                    }
                }
            }
            if (hasCustomDim) {
                queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                final DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",
                        DBRoute.of("epm"), queryDimSql);
                if (dataSet != null) {
                    while (dataSet.hasNext()) {
                        final Row row = dataSet.next();
                        // freffield is lower-cased back, e.g. "F5" to "f5", so the keys match the
                        // field names passed in.
                        refMap.put(row.getString("freffield").toLowerCase(), EASUpgradeUtils.getLocaleStr(row, "fname").getLocaleValue());
                    }
                }
            }
        }
        return refMap;
    }

}
