/*
 * Looks up dimension views for a planning model and picks the view that applies to a dimension in
 * a given context. Instance methods run single queries against the view, view-member, change-type
 * and business-model data and return 0 (or an empty collection) when nothing matches. The static
 * methods resolve a view id from a map keyed by dimension number or "dimension_partition", falling
 * back to the dataset's business-model view entries (cached per dataset and dimension). They also
 * filter such maps by view usage and page/row/column placement, and judge leaf status through an
 * analysis view's base view.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.factory.CacheGenFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Holds no state, so every method depends only on its arguments and the queried data; the static
 * methods can be called without the instance.
 */
public class DimensionViewServiceHelper {

    /** 不使用视图的维度 */
    public static final Set<String> dimsWithoutView = Sets.newHashSet(
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber()
    );

    private DimensionViewServiceHelper() {
    }

    /**
     * Built eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final DimensionViewServiceHelper _instance = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return _instance;
    }

    /**
     * Returns the id column of the eb_viewmember rows whose memberid is in the list, one entry per
     * matching row, in whatever order the query yields.
     */
    public List<Long> queryViewIdsByMemberId(List<Long> memberIds) {
        List<Long> ids = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "DimensionViewServiceHelp.queryViewIdsByMemberId",
                "eb_viewmember",
                "id",
                new QFilter[]{new QFilter("memberid", "in", memberIds)},
                "")) {
            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;

    }

    /**
     * Varargs form of the list overload, with the same query, the same query name and the same
     * result.
     */
    public List<Long> queryViewIdsByMemberId(Long... memberIds) {
        List<Long> ids = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "DimensionViewServiceHelp.queryViewIdsByMemberId",
                "eb_viewmember",
                "id",
                new QFilter[]{new QFilter("memberid", "in", memberIds)},
                "")) {
            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * Builds dimension id to base view id (source "1") with no model filter; if several base views
     * match one dimension, the row read last wins.
     */
    public Map<Long, Long> queryViewIdByDimIds(List<Long> dimIds) {
        Map<Long, Long> ids = new HashMap<>();
        // Views whose source is "1" are the base views; all other sources are left out.
        QFilter qFilter = new QFilter("source", "=", "1");// 基准视图
        QFilter qFilter1 = new QFilter("dimension", "in", dimIds);
        // Change type, internal company and audit trail dimensions never get a base view here, so
        // the fill step below maps them to 0.
        QFilter qFilter2 = new QFilter("dimension.number", "not in", new String[]{
                SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber()});
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewIdByDimIds",
                "eb_dimensionview",
                "id,dimension",
                new QFilter[]{qFilter, qFilter1, qFilter2},
                "")) {
            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    ids.put(row.getLong("dimension"), row.getLong("id"));
                }
            }
        }
        // Gives every requested dimension an entry; for example, dimIds [5, 7] where only 5 has
        // base view 40 gives {5=40, 7=0}.
        for (Long dimId : dimIds) {
            ids.putIfAbsent(dimId, 0L);
        }
        return ids;
    }


    /**
     * 根据模型ID，维度ID,获取维度的基准视图id
     *
     * @param modelId
     * @param dimensionId
     * @return
     */
    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        // Reads the base view of one dimension in one model; 0 means no base view was found.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("source", "=", "1");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qfBuilder.toArray());
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 判断是否基准视图
     *
     * @param viewId
     * @return
     */
    public boolean isBaseView(Long viewId) {
        // A null or 0 view id counts as the base view, and so does an id with no stored view; only
        // a stored source other than "1" returns false.
        if (viewId == null || viewId == 0) {
            return true;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "source");
        if (object != null) {
            return "1".equals(object.getString("source"));
        }
        return true;
    }

    /**
     * 根据维度编码，获取维度的基准视图id
     *
     * @param modelId
     * @param dimnumber
     * @return
     */
    public Long queryBaseViewIdByNumber(Long modelId, String dimnumber) {
        // Same lookup as queryBaseViewId but matched on the dimension number, so callers that only
        // know the number need not resolve the dimension id first.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension.number", "=", dimnumber);
        qfBuilder.add("source", "=", "1");
        Long viewId = 0L;
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview", "id", qfBuilder.toArray());
        if (object != null) {
            viewId = object.getLong("id");
        }
        return viewId;
    }

    //查询指定视图下变动类型成员的计算公式map
    public Map<String, String> queryCTFormula(Long viewId, Long modelId) {
        // Maps each change-type member tree id (as a string) to its formula name for the given
        // view; blank names are skipped, and a member with several formula rows for that view
        // keeps the last one read.
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("entryentity_formul.formulview", "=", viewId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryFormula",
                "epm_changetypemembertree",
                "id,entryentity_formul.formulaname",
                new QFilter[]{qFilter, qFilter1}, "")) {
            for (Row row : dataSet) {
                if (StringUtils.isNotEmpty(row.getString("entryentity_formul.formulaname"))) {
                    map.put(row.getString("id"), row.getString("entryentity_formul.formulaname"));
                }
            }
        }
        return map;
    }

    /**
     * Covers every view at once, so the key joins member id and view id; for example, member 1001
     * with a formula in view 2002 gives key "1001_2002".
     */
    public Map<String, String> queryCTFormulaByModel(Long modelId) {
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter("model", "=", modelId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryFormula",
                "epm_changetypemembertree",
                "id,entryentity_formul.formulview,entryentity_formul.formulaname",
                new QFilter[]{qFilter}, "")) {
            // Rows lacking either a view or a formula name are skipped, so no key ends in an empty
            // view part.
            for (Row row : dataSet) {
                if (StringUtils.isNotEmpty(row.getString("entryentity_formul.formulview"))
                        && StringUtils.isNotEmpty(row.getString("entryentity_formul.formulaname"))) {
                    map.put(row.getString("id") + "_" + row.getString("entryentity_formul.formulview"),
                            row.getString("entryentity_formul.formulaname"));
                }
            }
        }
        return map;
    }

    /**
     * Returns the view field of one change-type member tree record, or 0 when the id matches
     * nothing.
     */
    public Long getChangeTypeViewId(Long id) {
        DynamicObject object = QueryServiceHelper.queryOne("epm_changetypemembertree", "view",
                new QFilter[]{new QFilter("id", "=", id)});
        if (object != null) {
            return object.getLong("view");
        }
        return 0L;
    }

    /**
     * Finds a view by its number within one model and dimension; 0 when none matches.
     */
    public Long getICViewId(String number, Long modelId, Long dimensionId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dimension", "=", dimensionId);
        QFilter qFilter2 = new QFilter("number", "=", number);
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview",
                "id", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 通过被使用的视图ID获取所属模型
     *
     * @param viewId 被使用的视图ID
     * @return
     */
    public List<Long> getBusModelOfRefView(Long viewId) {

        // Reads the view entry table directly on the EPM route; every entry row that references
        // the view adds its fid, so a model holding the view in several entries appears several
        // times.
        List<Long> busModelIds = new ArrayList<>(16);
        final DBRoute route = new DBRoute("EPM");

        String sql = "select fid from t_eb_viewentry where fviewid = ?";
        try (DataSet dataSet = DB.queryDataSet("getBusModelOfRefView", route, sql, new Object[]{viewId})) {
            for (Row row : dataSet) {
                busModelIds.add(row.getLong("fid"));
            }
        }

        return busModelIds;
    }

    /**
     * Derives the internal company view paired with an entity view: the entity view's number gets
     * the prefix "IC_" and is looked up in the same model.
     */
    public long getIcEntViewIdByEntViewId(long entViewId) {
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview",
                "number,model",
                new QFilter[]{new QFilter("id", "=", entViewId)});
        if (object == null) {
            return 0;
        }
        long modelId = object.getLong("model");
        // For example, an entity view numbered "V01" leads to the internal company view numbered
        // "IC_V01"; a missing view at either step gives 0.
        String icViewNumber = "IC_" + object.getString("number");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension.number", "=", "InternalCompany");
        qfBuilder.add("number", "=", icViewNumber);
        DynamicObject object1 = QueryServiceHelper.queryOne("eb_dimensionview",
                "id",
                qfBuilder.toArray());
        if (object1 == null) {
            return 0;
        }
        return object1.getLong("id");
    }

    /**
     * 返回分区视图集 （维度编码_分区号对应的视图值）
     *
     * @param dimViews  维度视图集
     * @param partition 分区号
     * @return 视图ID集
     */
    public static Map<String, Long> getViewIds(Map<String, Long> dimViews, String partition) {
        // With a null map or partition the input map itself comes back, not a copy, and it may be
        // null.
        if (dimViews == null || partition == null) {
            return dimViews;
        }
        Map<String, Long> viewIds = new HashMap<>(16);
        // Plain keys pass through; a "dimension_partition" key is kept only when it ends with the
        // partition text, and its dimension part (before the first "_") becomes the key. For
        // example, partition "r1" turns "Entity_r1"=2 into "Entity"=2 and drops "Product_c1". If
        // "Entity" is also present, both write "Entity" and the value kept depends on the map's
        // iteration order.
        dimViews.forEach((k, v) -> {
            if (!k.contains("_")) {
                viewIds.put(k, v);
            } else {
                if (k.contains("_") && k.endsWith(partition)) {
                    viewIds.put(k.substring(0, k.indexOf("_")), v);
                }
            }
        });
        return viewIds;
    }

    /**
     * 根据维度标识确定mapDimViews中的对应的视图
     *
     * @param dimViews
     * @param dimNumber
     * @param partition
     * @return
     */
    public static Long getViewId(Map<String, Long> dimViews, String dimNumber, String partition) {
        // Passes no dataset, so a dimension absent from the map resolves to null rather than to a
        // queried view.
        return getViewId(dimViews, null, dimNumber, partition);
    }

    /**
     * 根据维度标识确定mapDimViews中的对应的视图
     *
     * @param dimensionViews key:维度编码 value:视图id
     * @param dataSet
     * @param dimNumber
     * @param partition
     * @return
     */
    public static Long getViewId(Map<String, Long> dimensionViews, Long dataSet, String dimNumber, String partition) {
        // Dimensions in dimsWithoutView always resolve to null, whatever the map holds.
        Long viewId = null;
        if (dimsWithoutView.contains(dimNumber)) {
            return viewId;
        }

        // With no map, only a non-null dataset id leads to a query; otherwise the result stays
        // null.
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            if (IDUtils.isNotNull(dataSet)) {
                viewId = getViewId(dataSet, dimNumber);
            }
        } else {
            // Lookup order is the partitioned key, then the plain dimension key, then the dataset
            // query; for example, Entity with partition "r1" is tried as "Entity_r1" first.
            if (dimNumber != null && partition != null
                    && dimensionViews.containsKey(dimNumber + "_" + partition)) {
                viewId = dimensionViews.get(dimNumber + "_" + partition);
            } else if (dimNumber != null && dimensionViews.containsKey(dimNumber)) {
                viewId = dimensionViews.get(dimNumber);
            } else if (dataSet != null) {
                viewId = getViewId(dataSet, dimNumber);
            }
        }

        return viewId;
    }

    /**
     * 获取当前维度的视图ID
     *
     * @param dataSet
     * @param dimensionNumber
     * @return
     */
    public static Long getViewId(Long dataSet, String dimensionNumber) {
        // Searches views of every source.
        return getViewId(dataSet, dimensionNumber, true);
    }

    /**
     * 获取当前维度的视图ID
     *
     * @param dataSet
     * @param dimensionNumber
     * @param isAll           是否查询所有视图，否则只查来源为0的视图
     * @return
     */
    public static Long getViewId(Long dataSet, String dimensionNumber, boolean isAll) {
        // A null dimension number or null dataset id gives 0 without touching the cache.
        Long viewId = null;
        if (dimensionNumber == null || IDUtils.isNull(dataSet)) {
            return 0L;
        }
        // The cache key joins the dataset id and the dimension number with no separator, and it
        // carries a suffix when isAll is false, so the two kinds of call are cached apart.
        String dsDimViewKey = "dsDimView" + dataSet + dimensionNumber + (isAll ? "" : "_source0");
        // The loader below is handed to the common cache under that key, and a 0 from a missing
        // row is returned the same way as a real view id.
        return CacheGenFactory.getCommonCache().getOrLoad(dsDimViewKey, () -> {
            List<QFilter> filters = new ArrayList<>(16);
            filters.add(new QFilter("id", "=", dataSet));
            // Walks from the dataset to its business model's view entries and keeps the entry for
            // this dimension number.
            filters.add(new QFilter("businessmodel.viewentry.dimension.number", "=", dimensionNumber));
            // With isAll false, only entries whose view has source "0" count.
            if (!isAll) {
                filters.add(new QFilter("businessmodel.viewentry.view.source", "=", "0"));
            }
            String selectFields = "businessmodel.viewentry.view as viewId";
            DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields,
                    filters.toArray(new QFilter[0]));
            if (dy != null) {
                return dy.getLong("viewId");
            }
            return 0L;
        });

    }

    /**
     * Dimensions without views, per hasView, give 0; a dimension that has views but no entry in
     * this business model gives null, so callers must handle both.
     */
    public static Long getViewIdByBusModelId(Long busModelId, String dimensionNumber) {
        Long viewId = null;
        if (dimensionNumber == null || !hasView(dimensionNumber)) {
            return 0L;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("id", "=", busModelId));
        filters.add(new QFilter("viewentry.dimension.number", "=", dimensionNumber));
        String selectFields = "viewentry.view as viewId";
        DynamicObject dy = QueryServiceHelper.queryOne("eb_businessmodel", selectFields,
                filters.toArray(new QFilter[0]));
        if (dy != null) {
            viewId = dy.getLong("viewId");
        }
        return viewId;
    }


    /**
     * 是否有视图的维度
     *
     * @param dimensionNumber
     * @return
     */
    public static boolean hasView(String dimensionNumber) {

        // Dimensions not in SysDimensionEnum are ordinary dimensions and always have views; among
        // system dimensions only Entity, ChangeType and InternalCompany do.
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimensionNumber);
        if (sysDimension == null) {// 普通维度都有视图
            return true;
        }
        if (SysDimensionEnum.Entity == sysDimension ||
                SysDimensionEnum.ChangeType == sysDimension ||
                SysDimensionEnum.InternalCompany == sysDimension) {
            return true;
        }
        return false;
    }


    /**
     * 根据使用状态过滤视图id
     *
     * @param dimensionViews 维度-视图id
     * @param usage          使用状态
     * @param dimInfos       页面、行、列、行列方向的维度
     */
    public static void filterViewsByUsage(Map<String, Long> dimensionViews, String usage, Map<String, Collection<String>> dimInfos) {
        // Edits the given map in place; a null or empty map is left as is.
        if (dimensionViews == null || dimensionViews.size() <= 0) {
            return;
        }
        Collection<Long> ids = dimensionViews.values();
        Set<Long> qualifiedIds = new HashSet<>(16);
        // Parameters are all view ids in map order followed by the usage, matching the id
        // placeholders and the final fusage placeholder.
        List<Object> params = new ArrayList<>(ids);
        params.add(usage);
        try (DataSet ds = DB.queryDataSet("filterViewsByUsage", DBRoute.of("epm"), "select fid from t_eb_dimensionview where fid in ("
                + SqlBatchUtils.getBatchParamsSql(ids.size()) + ") and fusage = ?", params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                qualifiedIds.add(row.getLong("fid"));
            }
        }
        /*
            页面维度:只保留不带分区的视图
            行方向维度:只保留行分区的视图
            列方向维度:只保留列分区的视图
            行列方向维度:只保留带分区的视图
         */
        Collection<String> pageViewDims = null;
        // A role whose collection is absent, or a null dimInfos, adds no removal rule for that
        // role.
        Collection<String> rowDims = null;
        Collection<String> colDims = null;
        Collection<String> rowColDims = null;
        if (dimInfos != null) {
            pageViewDims = dimInfos.get("pageViewDims");
            rowDims = dimInfos.get("rowDims");
            colDims = dimInfos.get("colDims");
            rowColDims = dimInfos.get("rowColDims");
        }
        Iterator<Map.Entry<String, Long>> iterator = dimensionViews.entrySet().iterator();
        //变动类型维度的视图不按使用状态过滤
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // Views whose usage does not match are removed unless the key starts with the change
            // type dimension number, so change-type views are kept whatever their usage.
            if (!qualifiedIds.contains(entry.getValue()) && !entry.getKey().startsWith(SysDimensionEnum.ChangeType.getNumber())) {
                iterator.remove();
            } else {
                if (entry.getKey().contains("_")) {
                    // The dimension number is the text before the first "_"; the remainder is the
                    // partition, starting with "r" for row partitions and "c" for column ones.
                    String dimNumber = entry.getKey().split("_")[0];
                    // A partitioned key is removed when its dimension is a page dimension, or a
                    // row dimension whose partition does not start with "r", or a column dimension
                    // whose partition does not start with "c". For example, with Entity as a row
                    // dimension, "Entity_r1" stays and "Entity_c1" goes.
                    if ((pageViewDims != null && pageViewDims.contains(dimNumber)) || (rowDims != null && rowDims.contains(dimNumber) && !entry.getKey().startsWith(dimNumber + "_" + "r")) ||
                            (colDims != null && colDims.contains(dimNumber) && !entry.getKey().startsWith(dimNumber + "_" + "c")) ||
                            (rowColDims != null && rowColDims.contains(dimNumber) && !entry.getKey().startsWith(dimNumber + "_"))) {
                        iterator.remove();
                    }
                } else {
                    String dimNumber = entry.getKey();
                    // A plain key survives only if page dimensions were given and include it, and
                    // the dimension is not a row, column or row-column dimension; this keeps
                    // unpartitioned views for page dimensions alone.
                    if ((pageViewDims != null && !pageViewDims.contains(dimNumber)) || (rowColDims != null && rowColDims.contains(dimNumber)) ||
                            (rowDims != null && rowDims.contains(dimNumber)) || (colDims != null && colDims.contains(dimNumber))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns the ids of analysis views (usage "1") built on the given edit view in the model.
     */
    public static Set<Long> queryAnalyseViewIdByUse(long modelId, long editViewId, long dimId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("baseview", "=", editViewId);
        QFilter qFilter2 = new QFilter("usage", "=", "1");
        QFilter qFilter3 = new QFilter("dimension", "=", dimId);
        // An edit view id of 0 is replaced by the dimension's base view, so the dimension id
        // matters only in this case; if no base view exists, the query still runs with baseview 0.
        if (editViewId == 0L) {
            DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter,
                    qFilter3,
                    new QFilter("source", "=", "1")});
            if (object != null) {
                qFilter1 = new QFilter("baseview", "=", object.getLong("id"));
            }
        }
        List<Object> analyseViewIds = QueryServiceHelper.queryPrimaryKeys("eb_dimensionview",
                new QFilter[]{qFilter, qFilter1, qFilter2}, "", 1000);
        return new HashSet<>(IDUtils.toLongs(analyseViewIds));
    }

    /**
     * Returns the incoming flag unchanged unless it is true and the dimension's chosen view is an
     * analysis view; then the member's leaf status in that view's base view decides.
     */
    public static boolean isLeaf(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViews, boolean isLeaf, String dimNumber, String memNumber, String partitionNum) {
        if (dimsWithoutView.contains(dimNumber)) {
            return isLeaf;
        }
        if (isLeaf && dimensionViews != null) {
            Long viewId = null;
            // The partitioned key is tried first and the plain dimension key is the fallback, as
            // in getViewId.
            if (partitionNum != null) {
                viewId = dimensionViews.get(dimNumber + "_" + partitionNum);
            }
            if (viewId == null) {
                viewId = dimensionViews.get(dimNumber);
            }
            if (IDUtils.isNotNull(viewId)) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension != null) {
                    View dimView = dimension.getView(viewId);
                    if (dimView != null && dimView.isAnalyseView()) {
                        // The member is looked up by number in the base view, so a member missing
                        // there counts as not a leaf.
                        Member member = modelCacheHelper.getMember(dimNumber, dimView.getBaseViewId(), memNumber);
                        if (member != null && member.isLeaf()) {
                            isLeaf = true;
                        } else {
                            isLeaf = false;
                        }
                    }
                }
            }
        }
        return isLeaf;
    }


    /**
     * 根据编制视图id(baseViewId)获取分析视图
     *
     * @param modelId
     * @param viewId  编制视图id
     * @return
     */
    public static Map<Long, String> getAnalyseViews(Long modelId, Long viewId) {
        // A null or empty view id returns an immutable empty map, so callers must not add to the
        // result in that case.
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyMap();
        }

        // A LinkedHashMap keeps the views in the order the query returns them.
        Map<Long, String> analyseViews = new LinkedHashMap<>();
        SqlBuilder sql = new SqlBuilder();
        // Child views have the given view as parent and usage '1'; the character literal is bound
        // as the fusage parameter.
        sql.append("select fid, fnumber from t_eb_dimensionview where fmodelid = ? and fparentid = ? and fusage = ?",
                modelId, viewId, '1');
        try (DataSet ds = DB.queryDataSet("queryAnalyseView", BgBaseConstant.epm, sql)) {
            if (ds == null) {
                return analyseViews;
            }
            for (Row row : ds) {
                analyseViews.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return analyseViews;
    }

}
