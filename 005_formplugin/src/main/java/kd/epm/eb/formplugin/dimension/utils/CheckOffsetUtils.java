/*
 * Decides whether selected members sit under a merge-node parent whose non-offset children are all
 * among the selected members. The first query finds the selected members' parents flagged
 * fmergernode = '1'. The second lists those parents' children that have fisoffsetentry = '0',
 * grouped by parent. After the selected members are removed, any parent left with no such children
 * yields true.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 抵消实体，判断父节点
 */
public class CheckOffsetUtils {

    public static CheckOffsetUtils get() {
        return new CheckOffsetUtils();
    }

    /**
     * 是否可以移动,判断是否有父节点以及同级节点的子节点是否都是抵消实体
     */
    public boolean checkParent(Long modelId, Long dimensionId, Set<Long> memberIds) {
        // Missing inputs give false without a query.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        // 1.查询是否有合并节点父层级
        {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
            // The subquery yields the parents of the selected members; the outer filter keeps only
            // those that are merge nodes.
            sql.append(" and fid in (select fparentid from t_eb_structofent where fmodelid = ? and fdimensionid = ? and ", modelId, dimensionId);
            sql.appendIn("fid", memberIds.toArray());
            sql.append(") and fmergernode = '1'");

            Set<Long> parentIds = Sets.newLinkedHashSet();
            try (DataSet ds = DB.queryDataSet("queryParnet", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        parentIds.add(row.getLong("fid"));
                    }
                }
            }

            // 2. 查询父节点下的非抵消实体子节点
            if (!parentIds.isEmpty()) {
                // This step runs only when merge-node parents were found; with none, the method
                // returns false.
                sql = new SqlBuilder();
                sql.append("select fid, fparentid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
                sql.append(" and ");
                sql.appendIn("fparentid", parentIds.toArray());
                sql.append(" and fisoffsetentry = '0'");
                // A parent whose children are all offset entries returns no rows here and gets no
                // entry, so it never counts as empty below.
                Map<Long, Set<Long>> childrenMap = Maps.newLinkedHashMap();
                try (DataSet ds = DB.queryDataSet("queryChildren", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            Set<Long> childrenIds = childrenMap.computeIfAbsent(row.getLong("fparentid"), f -> Sets.newLinkedHashSet());
                            childrenIds.add(row.getLong("fid"));
                        }
                    }
                }

                // Example: parent P has non-offset children A and B. Moving both A and B leaves P
                // empty and returns true, while moving only A leaves B and P does not count.
                childrenMap.values().forEach(_children -> _children.removeAll(memberIds));              // 要拖拽的不影响
                for (Set<Long> _children : childrenMap.values()) {
                    if (_children.isEmpty()) {      // 存在至少一个父节点下的其余子节点都是抵消实体
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
