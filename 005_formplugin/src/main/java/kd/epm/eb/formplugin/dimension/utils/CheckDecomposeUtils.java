/*
 * Decides whether selected dimension members touch split nodes, that is nodes whose number ends
 * with "._inv". It returns true when a selected member is itself such a node, or when some parent
 * of a selected member had an "._inv" child and is left with no children once the selected members
 * and "._inv" children are removed. The view decides the source table: a view whose fsource is "1"
 * reads from t_eb_structofent, while any other view, or a missing view row, reads from
 * t_eb_viewmember filtered by that view. Three queries run in order: the view lookup, the selected
 * members' numbers, and then all their siblings grouped by parent.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度拆分，判断父节点
 */
public class CheckDecomposeUtils {

    public static CheckDecomposeUtils get() {
        return new CheckDecomposeUtils();
    }

    /**
     * 判断所选成员是否为拆分节点，或同级节点中除所选成员外是否只剩拆分节点
     */
    public boolean checkParent(Long modelId, Long dimensionId, Long viewId,
                                Set<Long> memberIds) {
        // A missing model, dimension or member set yields false before any query.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || CollectionUtils.isEmpty(memberIds)) {
            return false;
        }

        // 判断视图是否基础视图
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fsource from t_eb_dimensionview where fid = ?", viewId);
        // Stays false when the view row is absent, so the view-member table is used.
        boolean hasBaseView = false;
        try (DataSet ds = DB.queryDataSet("queryView", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String source = row.getString("fsource");
                if (StringUtils.equals(source, "1")) {
                    hasBaseView = true;
                }
            }
        }

        // 判断所选成员中是否有编码以._inv结尾的成员
        Object[] memberArray = memberIds.toArray();
        sql = new SqlBuilder();
        if (hasBaseView) {
            sql.append("select fid, fnumber from t_eb_structofent where fmodelid = ? and fdimensionid = ? ", modelId, dimensionId);
            sql.append("and ");
            sql.appendIn("fid", memberArray);
        } else {
            sql.append("select fmemberid, fnumber from t_eb_viewmember where fmodelid = ? ", modelId);
            sql.append("and fdimensionid = ? ", dimensionId);
            sql.append("and fviewid = ? ", viewId);
            sql.append("and ");
            sql.appendIn("fmemberid", memberArray);
        }
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String number = row.getString("fnumber");
                    // A selected member that is a split node already answers the question, so true
                    // is returned at once.
                    if ((number != null) && number.endsWith("._inv")) {
                        return true;
                    }
                }
            }
        }

        // 查询同级节点下子节点
        sql = new SqlBuilder();
        if (hasBaseView) {
            // The subquery yields the parents of the selected members; the outer query returns
            // every child of those parents, the selected members included.
            sql.append("select fid, fnumber, fparentid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
            sql.append(" and fparentid in (select fparentid from t_eb_structofent where fmodelid = ? and fdimensionid = ? and ", modelId, dimensionId);
            sql.appendIn("fid", memberArray).append(")");
        } else {
            sql.append("select fmemberid, fnumber, fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ?", modelId, dimensionId, viewId);
            sql.append(" and fparentid in (select fparentid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid = ? and ", modelId, dimensionId, viewId);
            sql.appendIn("fmemberid", memberArray).append(")");
        }

        // Maps parent id to an ordered map of child id to number.
        Map<Long, Map<Long, String>> childrenMap = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<Long, String> children = childrenMap.computeIfAbsent(row.getLong("fparentid"), f -> Maps.newLinkedHashMap());
                    // Reading the columns by position lets one loop serve both query shapes, whose
                    // first column is fid in one table and fmemberid in the other.
                    children.put(row.getLong(0), row.getString(1));
                }
            }
        }

        if (!childrenMap.isEmpty()) {
            // Only these maps lose the selected members; the caller's memberIds set is only read.
            childrenMap.values().forEach(_children -> memberIds.forEach(_children::remove));         // 排除所选成员

            // 排除剩余的宇宙节点,记录包含宇宙节点的父节点
            Set<Long> hasCosmic = Sets.newHashSetWithExpectedSize(childrenMap.size());
            for (Map.Entry<Long, Map<Long, String>> entry : childrenMap.entrySet()) {
                Set<Long> removes = new HashSet<>(entry.getValue().size());
                for (Map.Entry<Long, String> child : entry.getValue().entrySet()) {
                    if ((child.getValue() != null) && child.getValue().endsWith("._inv")) {   // 宇宙节点
                        removes.add(child.getKey());
                        hasCosmic.add(entry.getKey());
                    }
                }
                // Removal waits until the loop over the entries ends, since removing from a map
                // while iterating its entrySet would throw ConcurrentModificationException.
                if (!removes.isEmpty()) {
                    removes.forEach(_id -> {
                        String s = entry.getValue().remove(_id);
                    });
                }
            }

            // 存在除所选成员外只剩宇宙节点的父节点
            for (Map.Entry<Long, Map<Long, String>> entry : childrenMap.entrySet()) {
                // Example: parent P has selected child A and child B numbered "x._inv". A is
                // removed, B is removed and P is recorded, so P is empty and true is returned. Had
                // P a further child C numbered "c", C would remain and P would not count.
                if (hasCosmic.contains(entry.getKey())) {
                    if (entry.getValue().isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
