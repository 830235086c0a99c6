/*
 * Runs integrity checks and lookups against the synced copies of source tables, whose physical
 * names come from param.getSyncTableName. The queryNoExistParent overloads build SQL for the rows
 * in one view or a list of views whose non-blank fparentid matches no fid in those same views.
 * Both overloads hand the query to a shared private runner that collects fnumber values.
 * queryParentIsSelf finds rows that are their own parent. queryProperty, queryPropertyValue and
 * queryPropertyRef form a chain: each returns ids that the caller feeds into the next query's
 * filter. Every method returns an empty collection when no rows match.
 */
package kd.epm.eb.business.easupgrade.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.dao.EASBase;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASProperty;
import kd.epm.eb.business.easupgrade.impl.dao.EASPropertyValue;
import kd.epm.eb.common.constant.BgBaseConstant;

import org.jetbrains.annotations.NotNull;

public class EASUpgradeCheckUtils {

    /**
     * Single-view form. viewId is bound twice, once for the outer filter and once for the
     * subquery. viewIdField is concatenated into the SQL text rather than bound.
     */
    public static List<String> queryNoExistParent(@NotNull IEASUpgradeParam param,
                                                  @NotNull String tableName,
                                                  @NotNull String viewIdField,
                                                  @NotNull String viewId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from ").append(param.getSyncTableName(tableName));
        // The subquery is limited to the same view, so a parent that exists only in another view
        // still counts as missing.
        sql.append(" where " + viewIdField + " = ? and fparentid not in (select fid from ").append(param.getSyncTableName(tableName));
        sql.append(" where " + viewIdField + " = ?)", viewId, viewId);
        // Leaves out root rows whose parent is null or a single space, so those rows are not
        // reported as orphans.
        sql.append(" and fparentid is not null and fparentid <> ' '");
        return queryNoExistParent(sql);
    }

    public static List<String> queryNoExistParent(@NotNull IEASUpgradeParam param,
                                                  @NotNull String tableName,
                                                  @NotNull String viewIdField,
                                                  @NotNull List<String> viewIds) {
        // Returns before any SQL is built, so an IN clause with no values is never produced.
        if (viewIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The same array feeds both IN clauses, so the outer query and the subquery cover exactly
        // the same views.
        Object[] viewIdArray = viewIds.toArray(new Object[0]);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from ").append(param.getSyncTableName(tableName)).append(" where ");
        sql.appendIn(viewIdField, viewIdArray);
        sql.append(" and fparentid not in (select fid from ").append(param.getSyncTableName(tableName)).append(" where ");
        sql.appendIn(viewIdField, viewIdArray).append(") and fparentid is not null and fparentid <> ' '");
        return queryNoExistParent(sql);
    }

    /**
     * Only fnumber is collected, even though fid is selected. The linked list keeps the row order
     * of the query, and try-with-resources closes the DataSet.
     */
    private static List<String> queryNoExistParent(@NotNull SqlBuilder sql) {

        List<String> checkNumbers = Lists.newLinkedList();
        try (DataSet ds = DB.queryDataSet("queryEASData", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    checkNumbers.add(row.getString("fnumber"));
                }
            }
        }
        return checkNumbers;
    }

    /**
     * Catches rows whose fid equals their fparentid. The not-in check above misses such rows
     * because their parent does exist in the table.
     */
    public static List<String> queryParentIsSelf(@NotNull IEASUpgradeParam param,
                                                 @NotNull String tableName, @NotNull String viewIdField,
                                                 @NotNull List<String> viewIds) {
        String syncTable = param.getSyncTableName(tableName);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from " + syncTable).append(" where ").appendIn(viewIdField, viewIds.toArray())
                .append(" and fid = fparentid");

        List<String> checkNumbers = Lists.newLinkedList();
        try (DataSet ds = DB.queryDataSet("queryEASData", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    checkNumbers.add(row.getString("fnumber"));
                }
            }
        }
        return checkNumbers;
    }

    /**
     * The Organization and Account dimensions are matched by number and filtered by a fixed
     * fsourcetype code alone. Any other dimension uses a third code and also filters on fmbgdimid
     * equal to the dimension id, so its properties are scoped to that dimension.
     */
    public static List<EASProperty> queryProperty(@NotNull IEASUpgradeParam param, EASDim easDim) {
        String syncPropTable = param.getSyncTableName("T_MBG_BGPROPERTYSORT");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fnumber,fname_l1,fname_l2,fname_l3,fdescription_l1,fdescription_l2,fdescription_l3 from " + syncPropTable + " where ");
        if ("BG_Organization".equals(easDim.getNumber())) {
            sql.append("fsourcetype = ?", "33F82845");
        } else if ("BG_Account".equals(easDim.getNumber())) {
            sql.append("fsourcetype = ?", "E68E9293");
        } else {
            sql.append("fsourcetype = ?", "D177852B");
            sql.append(" and fmbgdimid = ?", easDim.getId());
        }
        sql.append(" order by fnumber");

        List<EASProperty> properties = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("queryProperty", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    properties.add(EASProperty.of(row));
                }
            }
        }
        return properties;
    }

    /**
     * Groups the values under their fbgpropertysortid. For example, if property A has values a1
     * and a2 and property B has none, the result is {A:[a1,a2]} with no key for B. Because of the
     * ORDER BY, each list is in flongnumber order.
     */
    public static Map<String, List<EASPropertyValue>> queryPropertyValue(@NotNull IEASUpgradeParam param, List<EASProperty> properties) {
        if (properties == null || properties.isEmpty()) {
            return Collections.emptyMap();
        }
        String syncPropValueTable = param.getSyncTableName("T_MBG_BGPROPERTY");
        // Collecting into a set drops duplicate property ids before they go into the IN clause.
        Set<String> propertyIds = properties.stream().map(EASBase::getId).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fnumber,fname_l1,fname_l2,fname_l3,fdescription_l1,fdescription_l2,fdescription_l3,fbgpropertysortid from " + syncPropValueTable + " where ");
        sql.appendIn("fbgpropertysortid", propertyIds.toArray(new String[propertyIds.size()]));
        sql.append(" order by fbgpropertysortid, flongnumber");

        Map<String, List<EASPropertyValue>> propertyValueMap = Maps.newHashMapWithExpectedSize(properties.size());
        try (DataSet ds = DB.queryDataSet("queryProperty", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    List<EASPropertyValue> propertyValues = propertyValueMap.computeIfAbsent(row.getString("fbgpropertysortid"), key -> Lists.newLinkedList());
                    propertyValues.add(EASPropertyValue.of(row));
                }
            }
        }
        return propertyValueMap;
    }

    /**
     * Maps each property value id to the set of fsourceid values that reference it. Duplicate
     * source rows collapse in the set, and a value with no references gets no key.
     */
    public static Map<String, Set<String>> queryPropertyRef(@NotNull IEASUpgradeParam param, Set<String> propertyValueIds) {
        if (propertyValueIds == null || propertyValueIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String syncPropRefTable = param.getSyncTableName("T_MBG_PROPERTYREFSOURCE");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyid, fsourceid from " + syncPropRefTable + " where ");
        sql.appendIn("fpropertyid", propertyValueIds.toArray(new String[propertyValueIds.size()]));

        Map<String, Set<String>> propertyRefMap = Maps.newHashMapWithExpectedSize(propertyValueIds.size());
        try (DataSet ds = DB.queryDataSet("queryProperty", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Set<String> sourceIds = propertyRefMap.computeIfAbsent(row.getString("fpropertyid"), key -> Sets.newHashSet());
                    sourceIds.add(row.getString("fsourceid"));
                }
            }
        }
        return propertyRefMap;
    }
}
