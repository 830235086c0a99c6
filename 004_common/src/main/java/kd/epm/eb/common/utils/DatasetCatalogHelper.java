/*
 * Finds the datasets that belong to a catalog subtree within a model. getDatasetByCatalog reads
 * every catalog of the model into a parent-to-children map and walks it depth-first from the
 * requested catalog to collect that catalog and all its descendants. It then selects the datasets
 * whose fcatalog is in that set with a direct SQL query.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 方案目录 工具类
 */
public class DatasetCatalogHelper {

    /**
     * 获取方案目录下数据集id集合
     * @param modelId 模型
     * @param catalogId 方案目录
     * @return 数据集id集合
     */
    public static Set<Long> getDatasetByCatalog(Long modelId, Long catalogId) {
        // Keyed by parent id; each value holds the ids of that catalog's direct children.
        Map<Long, Set<Long>> childIdMap = new LinkedHashMap<>();
        QFilter filter = new QFilter("model", "=", modelId);
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryCatalog", "eb_datasetcatalog", "id, parent.id", new QFilter[]{filter}, null)){
            if (ds != null) {
                for (Row row : ds) {
                    Set<Long> child = childIdMap.computeIfAbsent(row.getLong("parent.id"), f -> new HashSet<>());
                    child.add(row.getLong("id"));
                }
            }
        }
        Set<Long> catalogIds = getCatalogChild(catalogId, childIdMap);
        if (catalogIds.isEmpty()) {
            catalogIds.add(0L);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_dataset where ");
        // appendIn expands to an IN list over the collected catalog ids.
        sql.appendIn("fcatalog", catalogIds.toArray());
        Set<Long> datasetIds = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet("queryDataset", BgBaseConstant.epm, sql)){
            if (ds != null) {
                for (Row row : ds) {
                    datasetIds.add(row.getLong("fid"));
                }
            }
        }
        // When no dataset matches, 0 is added so the returned set is never empty.
        if (datasetIds.isEmpty()) {
            datasetIds.add(0L);
        }
        return datasetIds;
    }

    /**
     * 获取目录下所有子级目录id
     * @param catalogId 根目录id
     * @param catalogChildMap 树形结构
     * @return 目录id集合
     */
    private static Set<Long> getCatalogChild(Long catalogId, Map<Long, Set<Long>> catalogChildMap){
        Set<Long> catalogIds = new LinkedHashSet<>();
        getCateChild(catalogId, catalogChildMap, catalogIds);
        return catalogIds;
    }

    /**
     * Adds the catalog first, then recurses into each child, so the set lists the root followed by
     * its subtrees. With the children map {1:[2], 2:[4]} and root 1, the set becomes [1, 2, 4].
     */
    private static void getCateChild(Long catalogId, Map<Long, Set<Long>> catalogMap, Set<Long> catalogIds){
        catalogIds.add(catalogId);
        Set<Long> children = catalogMap.get(catalogId);
        if (children != null && !children.isEmpty()) {
            for (Long _child : children) {
                getCateChild(_child, catalogMap, catalogIds);
            }
        }
    }

}
