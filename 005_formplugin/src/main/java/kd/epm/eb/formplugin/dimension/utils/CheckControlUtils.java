/*
 * Answers two existence questions for budget control over organisation members. The first is
 * whether an entity-dimension member mapping under the given business models lists any of the
 * members. The second is whether the control record table of any business model holds a row for
 * one of them. Each method returns true at the first row found and false when nothing matches.
 * Both run plain SQL on the epm route and keep no state between calls.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 管控，根据归属组织成员查询
 */
public class CheckControlUtils {

    public static CheckControlUtils get() {
        return new CheckControlUtils();
    }

    /**
     * 是否存在管控映射
     *
     * @param modelId      模型
     * @param busModelIds  控制单据
     * @param memberIdsAry 成员id
     */
    public boolean checkControlMapping(Long modelId, Set<Long> busModelIds, Object[] memberIdsAry) {
        // A missing model, an empty business-model set or no members leaves nothing to match, so
        // false is returned before any query.
        if (IDUtils.isNull(modelId) || busModelIds == null || busModelIds.isEmpty()
                || memberIdsAry == null || memberIdsAry.length == 0) {
            return false;
        }

        // 1. 管控接口单据
        Set<Long> itemMappingIds = new HashSet<>();
        {
            SqlBuilder sql = new SqlBuilder();
            // Step one collects mapping headers of this model whose dimension is the entity
            // dimension's number and whose business model is in the given set.
            sql.append("select fid from t_eb_dimmembermapping where fmodel = ? ", modelId);
            sql.append("and fdim = ?", SysDimensionEnum.Entity.getNumber());

            sql.append(" and ");
            sql.appendIn("fbussmodelid", busModelIds.toArray());

            try (DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        itemMappingIds.add(row.getLong("fid"));
                    }
                }
            }
        }

        // 2. 是否存在归属组织
        if (!itemMappingIds.isEmpty()) {
            // Member mapping rows are probed only when step one found headers; with none, the
            // method falls through to false.
            SqlBuilder sql = new SqlBuilder();
            sql.append("select top 1 fdimmemberid from t_eb_membermapping where ");
            sql.appendIn("fid", itemMappingIds.toArray());

            sql.append(" and ");
            sql.appendIn("fdimmemberid", memberIdsAry);

            try (DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm, sql)) {
                if (ds != null && ds.hasNext()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 是否存在管控记录
     *
     * @param modelId      模型
     * @param busModelIds  控制单据
     * @param memberIdsAry 成员id
     */
    public boolean checkControlRecord(Long modelId, Set<Long> busModelIds, Object[] memberIdsAry) {
        // An empty business-model set yields false with no query.
        if (busModelIds == null || busModelIds.isEmpty()) {
            return false;
        }

        // One record table name per business model, built by BgControlUtils from the model id and
        // the business model id.
        List<String> tables = Lists.newArrayListWithExpectedSize(busModelIds.size());
        for (Long busModelId : busModelIds) {
            tables.add(BgControlUtils.getBgControlRecordTable(modelId, busModelId));
        }

        for (String _table : tables) {
            // Record tables that do not exist yet are skipped instead of queried.
            if (!DB.exitsTable(BgBaseConstant.epm, _table)) {
                continue;
            }

            SqlBuilder sql = new SqlBuilder();
            // Rows are filtered by model and org unit; the first table holding any matching row
            // ends the loop with true.
            sql.append("select top 1 forgunitid from " + _table + " where fmodelid = ? ", modelId);
            sql.append(" and ");
            sql.appendIn("forgunitid", memberIdsAry);

            try (DataSet ds = DB.queryDataSet("queryControlOrg", BgBaseConstant.epm, sql)) {
                if (ds != null && ds.hasNext()) {
                    return true;
                }
            }
        }

        return false;
    }
}
