/*
 * Finds which dimensions and dimension views a business model uses, and which business models use
 * a given view or dimension. It reads the eb_businessmodel entity and its viewentry rows, either
 * through the platform's cached loaders and query service or through direct SQL on the epm route.
 * Each view entry pairs a dimension with a view, and a view whose source is "1" is treated as a
 * base view, filtered out or collected apart from the others. Instance methods are reached through
 * the one getInstance object, several lookups are static, and no mutable state is shared. Most
 * methods return an empty collection for a null or zero id, but some return null instead, so
 * callers must check each method.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields besides the singleton, so concurrent callers share nothing but the database and
 * the platform caches.
 */
public class BusinessModelServiceHelper {

    private BusinessModelServiceHelper() {
    }

    /**
     * Created eagerly when the class loads; the private constructor prevents any second instance.
     */
    private static final BusinessModelServiceHelper instance = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return instance;
    }

    /**
     * 通过业务模型id查询数据集的id
     *
     * @param bizModelId
     * @return
     */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> datasetIds = new LinkedList<>();
        // A zero id is treated like a missing one, and the empty mutable list is returned before
        // any query runs.
        if (bizModelId == null || bizModelId == 0) {
            return datasetIds;
        }
        // Try-with-resources closes the DataSet even if reading a row throws; the id is bound as a
        // parameter, not concatenated into the SQL.
        try (DataSet ds = DB.queryDataSet("dataset",
                DBRoute.of("epm"),
                "select fid from t_eb_dataset where fbizmodelid = ?",
                new Object[]{bizModelId})) {
            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    datasetIds.add(row.getLong("fid"));
                }
            }
        }
        return datasetIds;
    }

    /**
     * 根据数据集的id，查询涉及的维度id
     *
     * @param dataSetIds
     * @return
     */
    public Set<Long> queryDimId(List<Long> dataSetIds) {
        Set<Long> dimIds = new HashSet<>();
        // Returning early also avoids building an IN clause with no values.
        if (dataSetIds == null || dataSetIds.size() == 0) {
            return dimIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdatasetdim from t_eb_datasetdim where ");
        // Each dataset id becomes one value of the IN list on fid; dimensions shared by several
        // datasets collapse to one entry in the result set.
        sql.appendIn("fid", dataSetIds.toArray());
        try (DataSet ds = DB.queryDataSet("datasetDim", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    dimIds.add(row.getLong("fdatasetdim"));
                }
            }
        }

        return dimIds;
    }

    /**
     * 根据业务模型id查询该业务模型用到的维度id
     *
     * @param bizModelId
     * @return
     */
    public Set<Long> queryDimIdByBizModelId(Long bizModelId) {
        // A null or zero id yields an empty dataset list, so queryDimId returns an empty set
        // without running SQL.
        List<Long> datasetIds = queryDataSetIds(bizModelId);
        return queryDimId(datasetIds);
    }

    /**
     * Despite the name, this overload answers yes or no: whether the business model has a view
     * entry for the given dimension.
     */
    public boolean queryDimIdByBizModelId(@NotNull Long bizModelId, @NotNull Long dimensionId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewentry where fid = ?", bizModelId)
                .append(" and fdimensionid = ?", dimensionId);
        try (DataSet ds = DB.queryDataSet("queryDimId", BgBaseConstant.epm, sql)) {
            // No row means no entry for that pair; the DataSet is closed before true is returned
            // in the other case.
            if (ds == null || !ds.hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 业务模型中引用的维度
     *
     * @param busModelId
     * @param dimensions
     * @return
     */
    public static List<Dimension> getRefDim(Long busModelId, List<Dimension> dimensions) {
        // Keeps, in the caller's order, those supplied dimensions whose number appears in the
        // business model's view entries; dimensions must not be null.
        List<Dimension> refDims = new LinkedList<>();
        if (busModelId == null || busModelId == 0) {
            return refDims;
        }
        DynamicObject busModel = queryBusModel(busModelId);
        // A model that cannot be loaded, or one without view entries, yields an empty list rather
        // than null.
        if (busModel == null || busModel.getDynamicObjectCollection("viewentry") == null) {
            return refDims;
        }
        DynamicObjectCollection entries = busModel.getDynamicObjectCollection("viewentry");
        // Numbers are gathered into a set so the filter below checks membership once per
        // dimension.
        Set<String> refDimNumbers = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            refDimNumbers.add(entry.getString("dimension.number"));
        }
        for (Dimension dimension : dimensions) {
            if (refDimNumbers.contains(dimension.getNumber())) {
                refDims.add(dimension);
            }
        }
        return refDims;
    }

    private static DynamicObject queryBusModel(Long busModelId) {
        // Loads only the id and the view entry's dimension and view fields, which is all getRefDim
        // reads.
        return BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel",
                "id, viewentry.dimension, viewentry.view");
    }

    /**
     * 根据业务模型查询一个维度使用的视图
     *
     * @param busModelId 业务模型id
     * @param dimNumber  维度编码
     * @param modelId    所属模型id
     * @return
     */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        // When no dimension with that number exists in the model, getDimId gives 0L and the query
        // below runs with that value.
        Long dimId = getDimId(dimNumber, modelId);

        QFilter qf1 = new QFilter("id", "=", busModelId);
        QFilter qf2 = new QFilter("viewentry.dimension", "=", dimId);
        // Both conditions are combined into a single filter, so the dimension condition applies to
        // the same entry row as the model id.
        DynamicObject query = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.view", new QFilter[]{qf1.and(qf2)});
        if (query != null) {
            return query.getLong("viewentry.view");
        }
        // 0L, not null, signals that no view was found.
        return 0L;
    }

    /**
     * 根据业务模型查询一个维度使用的视图
     *
     * @param busModelId
     * @param dimNumber
     * @param modelId
     * @param needBaseView
     * @return
     */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId, boolean needBaseView) {
        Long dimId = getDimId(dimNumber, modelId);
        QFBuilder qb = new QFBuilder();
        qb.add("id", "=", busModelId);
        qb.add("viewentry.dimension", "=", dimId);
        // With needBaseView false, only views whose source field is "0" can match, so a dimension
        // mapped to any other source gives 0L.
        if (!needBaseView) {
            qb.add("viewentry.view.source", "=", "0");
        }
        DynamicObject query = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.view", qb.toArrays());
        if (query != null) {
            return query.getLong("viewentry.view");
        }
        return 0L;
    }

    /**
     * 根据业务模型id和维度id批量查询viewid
     *
     * @param busModelId businessModel Id
     */
    public Map<Long, Long> getViewIds(Long busModelId, Set<Long> dims) {
        // The dimension ids are matched with an IN condition, giving one row per matching view
        // entry.
        QFilter qf1 = new QFilter("id", "=", busModelId);
        QFilter qf2 = new QFilter("viewentry.dimension", "in", dims);

        Map<Long, Long> map = new HashMap<>(16);
        DynamicObjectCollection queryIds =
                QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension, viewentry.view", new QFilter[]{qf1.and(qf2)});
        // An empty result returns null rather than an empty map, so callers must check for null.
        if (queryIds != null && queryIds.size() > 0) {
            for (DynamicObject dy : queryIds) {
                Long view = dy.getLong("viewentry.view");
                // A null view is stored as 0L so every returned dimension key has a non-null
                // value; if a dimension appears twice, the last row wins.
                if (view == null) {
                    view = 0L;
                }
                map.put(dy.getLong("viewentry.dimension"), view);
            }
        } else {
            return null;
        }
        return map;
    }

    /**
     * 获得业务模型中维度属性编码与视图ID的映射关系
     *
     * @param busModelId
     * @return
     */
    public static Map<String, Long> getViewIds(Long busModelId) {
        // This overload always leaves out views whose source is "1", like calling the two-argument
        // version with includeBase false.
        if (busModelId == null || busModelId == 0) {
            return Collections.emptyMap();
        }
        // The full business model is loaded from cache with no field list, so the view's source is
        // available to getViewIdByBusModel.
        return getViewIdByBusModel(BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel"), false);
    }

    public static Map<String, Long> getViewIds(Long busModelId, boolean includeBase) {
        if (busModelId == null || busModelId == 0) {
            return Collections.emptyMap();
        }
        return getViewIdByBusModel(BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel"), includeBase);
    }

    public static Map<String, Long> getEditViewIds(Long busModelId) {
        if (IDUtils.isNull(busModelId)) {
            return Collections.emptyMap();
        }
        // Only id and model.id are loaded, which are exactly the two parameters the SQL overload
        // binds.
        return getEditViewIds(BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id, model.id",
                new QFilter[]{new QFilter("id", "=", busModelId)}));
    }

    /**
     * Reads the mapping straight from the tables: the dimension must belong to the business
     * model's own model and the view's usage must be '0'.
     */
    public static Map<String, Long> getEditViewIds(@NotNull DynamicObject busModel) {
        Map<String, Long> views = Maps.newHashMapWithExpectedSize(32);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select d.fnumber, t.fviewid from t_eb_viewentry t ");
        sql.append("join t_eb_dimension d on t.fdimensionid = d.fid ");
        sql.append("join t_eb_dimensionview v on t.fviewid = v.fid ");
        sql.append("where t.fid = ? and d.fmodelid = ? and v.fusage = '0'", busModel.getLong("id"), busModel.getLong("model.id"));
        try (DataSet ds = DB.queryDataSet("queryEditViewId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // Dimension numbers are the map keys; a repeated number keeps the view id of the
                // last row read.
                for (Row row : ds) {
                    views.put(row.getString("fnumber"), row.getLong("fviewid"));
                }
            }
        }
        return views;
    }

    /**
     * Turns the loaded viewentry rows into a map from dimension number to view id, ignoring rows
     * that lack a view or a dimension.
     */
    public static Map<String, Long> getViewIdByBusModel(DynamicObject busModel, boolean includeBase) {
        if (busModel == null) {
            return Collections.emptyMap();
        }
        Map<String, Long> views = Maps.newHashMapWithExpectedSize(32);

        DynamicObjectCollection entries = busModel.getDynamicObjectCollection("viewentry");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                DynamicObject view = entry.getDynamicObject("view");
                if (view != null) {
                    Long viewId = view.getLong("id");
                    // Skips missing or zero view ids and, unless includeBase is set, base views;
                    // for example an entry with view 5 and source "1" is dropped when includeBase
                    // is false and mapped when it is true.
                    if (viewId == null || viewId == 0 || (!includeBase && "1".equals(view.getString("source")))) {
                        continue;
                    }
                    DynamicObject dimension = entry.getDynamicObject("dimension");
                    if (dimension != null) {
                        String dimNumber = dimension.getString("number");
                        views.put(dimNumber, viewId);
                    }
                }
            }
        }
        return views;
    }

    /**
     * 得到维度属性id
     *
     * @param dimNumber
     * @param modelId
     * @return
     */
    private Long getDimId(String dimNumber, Long modelId) {
        // Dimension numbers are looked up within one model, so the same number in another model is
        // not matched.
        QFilter qf1 = new QFilter("number", "=", dimNumber);
        QFilter qf2 = new QFilter("model", "=", modelId);
        DynamicObject query = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qf1.and(qf2)});
        if (query != null) {
            return query.getLong("id");
        }
        return 0L;
    }

    /**
     * 根据模型id获得关联的业务模型
     *
     * @param modelId
     * @return
     */
    public Map<Object, DynamicObject> getBusModelsByModelId(Long modelId) {
        // Unlike most lookups here, an invalid id returns null, not an empty map.
        if (modelId == null || modelId == 0) {
            return null;
        }
        QFilter qf1 = new QFilter("model", "=", modelId);
        // The returned map is keyed by each business model's primary key.
        return BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id, name, number", new QFilter[]{qf1});
    }

    /**
     * 获取系统预制的业务模型
     *
     * @param modelId
     * @return
     */
    public DynamicObject getPresetBizModelByModelId(Long modelId) {
        if (modelId == null || modelId == 0) {
            return null;
        }
        QFilter qf1 = new QFilter("model", "=", modelId);
        // Both filters in the array must hold, so only the preset business model of this model
        // matches; queryOne returns a single row or null.
        QFilter qf2 = new QFilter("issyspreset", "=", "1");

        return QueryServiceHelper.queryOne("eb_businessmodel",
                "id, name, number", new QFilter[]{qf1, qf2});
    }

    /**
     * 根据模型id获得关联的业务模型
     *
     * @param modelId
     * @return
     */
    public List<Long> getBusModelIdsByModelId(Long modelId) {
        if (modelId == null || modelId == 0) {
            return null;
        }
        QFilter qf1 = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id, name, number", new QFilter[]{qf1});
        List<Long> bizModelIds = new ArrayList<>();
        busModels.keySet().forEach(bizmodelId -> {
            // The cast assumes the cache map's keys are Long primary keys.
            bizModelIds.add((Long) bizmodelId);
        });

        return bizModelIds;
    }

    /**
     * 获得使用指定视图的业务模型ID
     *
     * @param viewId
     * @return
     */
    public List<Long> getBusModelIdsByViewId(Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyList();
        }
        List<Long> busModelIds = new ArrayList<>(32);
        SqlBuilder sql = new SqlBuilder();
        // The EXISTS subquery returns each business model once, even if several of its entries use
        // the same view.
        sql.append("select t.fid from t_eb_businessmodel t where exists (select fid from t_eb_viewentry where fviewid = ? and fid = t.fid)", viewId);
        try (DataSet ds = DB.queryDataSet("queryBusModel", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    busModelIds.add(row.getLong("fid"));
                }
            }
        }
        return busModelIds;
    }

    /**
     * 获得模型的默认业务模型
     *
     * @return
     */
    public DynamicObject getDefaultBusModel(Long modelId, String fields) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        // The default business model is identified by this fixed number within the model.
        builder.add("number", "=", "AunnalBudget");
        // With no field list, the object is loaded from cache without a field list; otherwise only
        // the named fields are loaded.
        if (StringUtils.isEmpty(fields)) {
            return BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", builder.toArray());
        }
        return BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", fields, builder.toArray());
    }

    /**
     * 根据维度id获得引用BaseView的业务模型
     *
     * @param modelId
     * @param dimId
     * @return
     */
    public List<Long> getRefBaseViewBizModelIdsByDimId(Long modelId, Long dimId) {
        List<Long> bizModelIds = new ArrayList<>();
        // Keeps business models of the given model whose entry for the dimension points to a view
        // with source '1', that is, a base view.
        String sql = "SELECT A.FId as id " +
                " FROM t_eb_businessmodel A " +
                " INNER JOIN t_eb_viewentry B ON B.FId=A.FId AND B.fdimensionid = ? " +
                "INNER JOIN t_eb_dimensionview C ON B.Fviewid = C.Fid and c.fsource = '1' " +
                " WHERE A.fmodelid = ?";
        // Parameters follow placeholder order: the dimension id first, then the model id.
        try (DataSet ds = DB.queryDataSet("getRefBaseViewBizModelIdsByDimId", DBRoute.of("epm"), sql, new Object[]{dimId, modelId})) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    bizModelIds.add(row.getLong("id"));
                }
            }
        }
        return bizModelIds;
    }

    /**
     * 获取业务模型引用基础视图的维度集合（key：业务模型id，value：集合）
     *
     * @param modelId
     * @return
     */
    public Map<Long, Set<Long>> getAllBCRIdMapDimsRefBView(Long modelId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // The query yields one row per view entry, with the dimension id and the view's source as
        // aliases.
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query(
                "eb_businessmodel",
                "id,viewentry.dimension as dimId,viewentry.view.source as viewSource",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject obj : dynamicObject) {
            Long bcrId = obj.getLong("id");
            Long dimId = obj.getLong("dimId");
            String viewSource = obj.getString("viewSource");
            // Only base-view entries are kept, so a business model with none of them has no key in
            // the result.
            if ("1".equals(viewSource)) {
                Set<Long> dimIds = result.computeIfAbsent(bcrId, key -> new HashSet<>(16));
                dimIds.add(dimId);
            }
        }
        return result;
    }

    /**
     * 获取引用基础视图的维度，引用基础视图的业务模型id集合（key：维度id，value：集合）
     *
     * @param allBCRIdMapDimsRefBView 业务模型引用基础视图的维度集合（key：业务模型id，value：集合）
     * @return
     */
    public Map<Long, Set<Long>> getAllDimIdMapBCRIdRefBView(Map<Long, Set<Long>> allBCRIdMapDimsRefBView) {
        // Inverts the map; for example {10:{1,2}, 11:{2}} becomes {1:{10}, 2:{10,11}}.
        Map<Long, Set<Long>> allDimIdMapBCRIdRefBView = new HashMap<>(16);
        allBCRIdMapDimsRefBView.forEach((bcrId, dimIds) -> {
            dimIds.forEach(dimId -> {
                Set<Long> bcrIds = allDimIdMapBCRIdRefBView.computeIfAbsent(dimId, key -> new HashSet<>(16));
                bcrIds.add(bcrId);
            });
        });
        return allDimIdMapBCRIdRefBView;
    }

    /**
     * 根据视图id和模型id获得引用的业务模型id
     *
     * @param viewId 视图id
     * @param modelId
     * @return
     */
    public List<Long> getRefBizModelIdsByViewId(Long viewId, Long modelId) {

        List<Long> bizModelIds = new ArrayList<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // Loads every business model of the model, then filters in memory by view.
        Map<Object, DynamicObject> bizModelObjs = BusinessDataServiceHelper.loadFromCache(
                "eb_businessmodel",
                "viewentry.view,id,number",
                qfBuilder.toArray());
        // A null or zero viewId disables the check, so every business model of the model is
        // returned.
        boolean checkView = viewId != null && !viewId.equals(0L);
        bizModelObjs.values().forEach(obj -> {
            long id = obj.getLong("id");
            if (checkView) {
                DynamicObjectCollection viewentry = obj.getDynamicObjectCollection("viewentry");
                if (viewentry != null) {
                    for (DynamicObject entryRow : viewentry) {
                        Long vId = entryRow.getLong("view.id");
                        // The break makes each business model appear once, even if several of its
                        // entries use the view.
                        if (viewId.equals(vId)) {
                            bizModelIds.add(id);
                            break;
                        }
                    }
                }
            } else {
                bizModelIds.add(id);
            }
        });
        return bizModelIds;
    }

    /**
     * 获得引用基础视图的业务模型id
     *
     * @param dimNum
     * @param bizModelId
     * @param modelId
     * @return
     */
    public Set<Long> getBViewRefBizCtrlRange(String dimNum, Long bizModelId, Long modelId, Map<String, Long> dimViewInfo) {
        Set<Long> bizModelIds = new HashSet<>(16);
        // The result always contains the given business model, whatever the branches below decide.
        bizModelIds.add(bizModelId);//添加当前业务模型
        // Account and ChangeType dimensions, or a null view map, never widen the result beyond the
        // current business model.
        if (dimViewInfo != null && !dimNum.equals(SysDimensionEnum.Account.getNumber()) && !dimNum.equals(SysDimensionEnum.ChangeType.getNumber())) {
            //获得该维度使用的视图
            Long refViewId = dimViewInfo.get(dimNum);
            //获得该维度的基础视图
            Long baseViewId = ModelCacheContext.getOrCreate(modelId).getBaseViewIdOnDim(dimNum);
            // A dimension absent from dimViewInfo is treated as using no specific view.
            if (refViewId == null) {
                refViewId = 0L;
            }
            // Widens only when a base view exists and the current model uses it or no view; for
            // example base view 7 with refViewId 0 or 7 adds every model referencing view 7, while
            // refViewId 9 adds nothing.
            if (baseViewId != 0L && (refViewId == 0L || refViewId.compareTo(baseViewId) == 0)) {
                bizModelIds.addAll(BusinessModelServiceHelper.getInstance().getRefBizModelIdsByViewId(
                        baseViewId, modelId));
            }
        }
        return bizModelIds;
    }

    /**
     * 根据当前业务模型id集合获得所引用维度id，维度引用业务模型id集合
     *
     * @param bizCtrlRangeIds
     * @return
     */
    public static Map<Long, Set<Long>> getRefDimsByBCRIds(Set<Long> bizCtrlRangeIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query(
                "eb_businessmodel",
                "id,viewentry.dimension as dimId",
                new QFilter[]{new QFilter("id", "in", bizCtrlRangeIds)});
        for (DynamicObject obj : dynamicObject) {
            Long bcrId = obj.getLong("id");
            Long dimId = obj.getLong("dimId");
            // Each business model id collects the ids of all dimensions in its view entries, with
            // duplicates merged by the set.
            Set<Long> dimIds = result.computeIfAbsent(bcrId, key -> new HashSet<>(16));
            dimIds.add(dimId);
        }
        return result;
    }

    /**
     * 根据业务模型id获得业务模型动态对象
     *
     * @param businessModelId 业务模型id
     */
    public DynamicObject getBusinessModel(Long businessModelId) {

        // An invalid id returns null before any cache lookup.
        if (businessModelId == null || businessModelId == 0) {
            return null;
        }
        QFilter qf1 = new QFilter("id", "=", businessModelId);
        // Only id, name and number are loaded, so other fields are not available on the returned
        // object.
        return BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id, name, number", new QFilter[]{qf1});
    }
}
