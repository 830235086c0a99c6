/*
 * Checks whether bill data saved under apply templates of one model and a set of datasets refers
 * to any of the given dimension members. It loads the matching template ids, reads each template's
 * column configuration, and picks the dimension or relation-dimension columns bound to the given
 * dimension. Each such column is mapped to its main-entry or business-entry table and probed with
 * a one-row query. The first hit returns true; otherwise false.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申请模板，根据维度成员查询
 */
public class CheckApplyUtils {

    /**
     * Creates a new instance on each call; the class keeps no state between calls.
     */
    public static CheckApplyUtils get() {
        return new CheckApplyUtils();
    }

    /**
     * 校验申请模板的单据数据是否引用了成员
     *
     * @param modelId     模型ID
     * @param dimensionId 维度ID
     * @param datasetIds  数据集ID
     * @param memberIdsAry  成员ID
     * @return true：存在申请模板，false：不存在
     */
    public  boolean checkApplyTemplate(Long modelId, Long dimensionId,
                                            Set<Long> datasetIds, Object[] memberIdsAry) {
        // A null or empty dataset set returns false before any query runs.
        if (datasetIds == null || datasetIds.isEmpty()) {
            return false;
        }

        // 1. 申请模板
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dataset", "in", datasetIds);
        // At most 1000 template ids are returned, so only those templates are examined.
        List<Object> templatesIds = QueryServiceHelper.queryPrimaryKeys("eb_applytemplate", builder.toArrays(),
                null, 1000);

        for(Object templateId : templatesIds) {
            // 2. 申请模板单据体分录信息
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(IDUtils.toLong(templateId));
            // Templates without an entry configuration are skipped.
            if (columnList == null) {
                continue;
            }

            Collection<BaseColumn> columns = columnList.getColumns();
            for (BaseColumn column : columns) {
                // Stays null unless the column is a dimension or relation-dimension column for the
                // requested dimension, so other columns issue no query.
                String propKey = null;
                if (column instanceof DimensionColumn) {
                    DimensionColumn dimColumn = (DimensionColumn) column;
                    if (dimensionId == dimColumn.getDimensionId()) {
                        propKey = dimColumn.getKey();
                    }
                } else if (column instanceof RelationDimensionColumn) {
                    RelationDimensionColumn relColumn = (RelationDimensionColumn) column;
                    if (dimensionId == relColumn.getDimensionId()) {
                        propKey = relColumn.getKey();
                    }
                }
                if (propKey != null) {
                    String[] keys = propKey.split("_");
                    // Only keys that split into exactly two parts are queried, such as "h_x"; keys
                    // with no underscore or several underscores are skipped.
                    if (keys.length == 2) {
                        String table;
                        // Prefix "h" selects the table mapped under "mainentryentity"; any other
                        // prefix selects the one under "bizentryentity".
                        if (StringUtils.equals(keys[0], "h")) {
                            table = columnList.getEntityinfomap().get("mainentryentity");
                        } else {
                            table = columnList.getEntityinfomap().get("bizentryentity");
                        }
                        // The database column is "f" plus the whole key, so "h_x" becomes "fh_x".
                        String field = "f" + propKey;

                        SqlBuilder sql = new SqlBuilder();
                        // Only existence matters, so one row is enough.
                        sql.append("select top 1 fid from " + table + " where ");
                        sql.appendIn(field, memberIdsAry);

                        // The dataset is closed by try-with-resources even when returning early on
                        // the first found row.
                        try (DataSet ds = DB.queryDataSet("queryApplyTemplate", BgBaseConstant.epm, sql)) {
                            if (ds != null && ds.hasNext()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }
}
