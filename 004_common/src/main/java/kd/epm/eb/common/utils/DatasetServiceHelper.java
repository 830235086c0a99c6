/*
 * Looks up budgeting datasets and the records tied to them (business models, accounts, dimensions,
 * views, templates and metrics). Most lookups run SQL on the epm route, and the rest go through
 * the platform's cached or ORM query loaders. Most methods return early when an id is null or
 * zero, with null, an empty array or an empty collection depending on the method, so callers must
 * check the shape each method uses. Lookups chain from account id to dataset id to business model
 * id. Dimension lists are first built per dataset and then given view ids from the business
 * model's view entries. The model-level dataset methods branch on the model kind: an EB model
 * yields one dataset built from the model itself, a DML OLAP model is queried, and any other model
 * yields an empty list.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.MemberEntity;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state except the singleton, so instance methods and static methods differ only in how
 * they are called.
 */
public class DatasetServiceHelper {

	/**
	 * Private so that the eager instance below is the only object; instance methods are reached
	 * through getInstance.
	 */
	private DatasetServiceHelper() {
	}

	/**
	 * Created when the class loads, before any call to getInstance.
	 */
	private final static DatasetServiceHelper instance = new DatasetServiceHelper();

	/**
	 * Gives access to the non-static lookups, such as queryBizModelByAccountId and
	 * listDimensionByDatasetId.
	 */
	public static DatasetServiceHelper getInstance() {
		return instance;
	}

	/**
	 * Loads only id, name and number, which are exactly the fields getDataSet reads back.
	 */
	public static DynamicObject loadDatasets(Long datasetId) {
		return loadDatasets(datasetId, "id, name, number");
	}

	/**
	 * Same three default fields as the single-id variant, applied to every id in the array.
	 */
	public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
		return loadDatasets(datasetIds, "id, name, number");
	}

	/**
	 * selectProperty is a comma-separated field list passed straight to the cache loader; a null
	 * or zero id returns null without touching the cache.
	 */
	public static DynamicObject loadDatasets(Long datasetId, String selectProperty) {

		if (datasetId == null || datasetId == 0L) {
			return null;
		}
		QFBuilder builder = new QFBuilder();

		builder.add(new QFilter("id", "=", datasetId));

		return BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", selectProperty,
				builder.toArray());
	}

	/**
	 * Returns null, not an empty collection, for a null or empty array, so callers must null-check
	 * before iterating.
	 */
	public static DynamicObjectCollection loadDatasets(Long[] datasetIds, String selectProperty) {

		if (datasetIds == null || datasetIds.length == 0) {
			return null;
		}
		QFBuilder builder = new QFBuilder();

		builder.add(new QFilter("id", "in", Arrays.asList(datasetIds)));
		DynamicObjectCollection collection = null;
		// The cache loader returns a map keyed by id, so the collection below follows the map's
		// iteration order rather than the order of datasetIds.
		Map<Object, DynamicObject> datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset",
				selectProperty, builder.toArray());
		// If the loader returns no map, collection stays null and null is returned.
		if (datasets != null) {
			collection = new DynamicObjectCollection();
			collection.addAll(datasets.values());
		}

		return collection;
	}

	/**
	 * Filters on the fmodel column, so cubeId is matched against the model of each dataset; the
	 * result is null for a null or zero id but an empty array when no rows match.
	 */
	public static Long[] queryDatasetIds(Long cubeId) {
		if (cubeId == null || cubeId == 0L) {
			return null;
		}
		List<Long> datasetIds = new LinkedList<Long>();

		// Try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fid from t_eb_dataset where fmodel = ?", new Object[] { cubeId })) {
			if (ds != null) {
				Row row = null;
				while (ds.hasNext()) {
					row = ds.next();
					datasetIds.add(row.getLong("fid"));
				}
			}
		}
		// Passing a correctly sized array lets toArray fill it in place instead of allocating
		// another.
		return datasetIds.toArray(new Long[datasetIds.size()]);
	}

	/**
	 * 查询模型下维度的公有数据集
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @return
	 */
	public static List<Long> queryDatasetIds(@NotNull Long modelId, @NotNull Long dimensionId) {
		List<Long> datasets = new LinkedList<>();
		// The WHERE test on b.fdatasetdim discards rows where the left join found no match, so
		// only datasets that link dimensionId are returned; distinct collapses repeated link rows
		// for the same dataset.
		String sql = "select distinct a.fid from t_eb_dataset a left join t_eb_datasetdim b on a.fid = b.fid where a.fmodel = ? and b.fdatasetdim = ?";
		try (DataSet ds = DB.queryDataSet("queryDatasetIds", BgBaseConstant.epm, sql,
				new Object[] { modelId, dimensionId })) {
			if (ds != null) {
				for (Row row : ds) {
					datasets.add(row.getLong("fid"));
				}
			}
		}
		return datasets;
	}

	/**
	 * Chains two lookups; an unknown or zero account gives a null dataset id, which the second
	 * lookup turns into a null result. Example: accountId 0 → queryDatasetByAccountId returns null
	 * → queryBizmodelByDatasetId(null) returns null.
	 */
	public Long queryBizModelByAccountId(Long accountId) {
		Long datasetId = queryDatasetByAccountId(accountId);
		Long bizmodelId = queryBizmodelByDatasetId(datasetId);
		return bizmodelId;
	}

	/**
	 * Unlike queryDatasetIds, a missing id yields an empty array rather than null.
	 */
	public Long[] queryAppSceneByBizmodelId(Long bizmodelid) {
		if (bizmodelid == null || bizmodelid == 0L) {
			return new Long[0];
		}
		List<Long> appSceneIds = new LinkedList<Long>();

		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fappscenarioid from t_eb_scenarioentry where fid = ?", new Object[] { bizmodelid })) {
			if (ds != null) {
				Row row = null;
				while (ds.hasNext()) {
					row = ds.next();
					appSceneIds.add(row.getLong("fappscenarioid"));
				}
			}
		}
		return appSceneIds.toArray(new Long[appSceneIds.size()]);
	}

	/**
	 * Reads the business model id stored on the dataset row; only the first row returned is used.
	 */
	public Long queryBizmodelByDatasetId(Long datasetId) {

		if (datasetId == null || datasetId == 0L) {
			return null;
		}
		Long bizmodelid = null;
		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fbizmodelid from t_eb_dataset where fid = ?", new Object[] { datasetId })) {
			if (ds != null) {
				Row row = ds.next();
				bizmodelid = row.getLong("fbizmodelid");
			}
		}
		return bizmodelid;
	}

	/**
	 * The account row stores its dataset in fdataset; only the first row is read.
	 */
	public Long queryDatasetByAccountId(Long accountId) {
		if (accountId == null || accountId == 0L) {
			return null;
		}
		Long datasetId = null;

		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fdataset from t_eb_structofaccount where fid = ?", new Object[] { accountId })) {
			if (ds != null) {
				Row row = ds.next();
				datasetId = row.getLong("fdataset");
			}
		}
		return datasetId;
	}

	/**
	 * 获取数据集里的科目
	 * 
	 * @param datasetIds
	 * @return
	 */
	public List<Member> listAccountByDatasetId(List<Long> datasetIds) {

		// A null or empty list returns an immutable empty list, so callers must not add to it.
		if (datasetIds == null || datasetIds.isEmpty()) {
			return Collections.emptyList();
		}

		// Ids are converted to strings and joined with commas; for example, [1, 2] becomes "1,2",
		// which is placed inside the IN clause, so the query is sent with no bound parameters.
		String collect = datasetIds.stream().map(Convert::toStr).collect(Collectors.joining(","));
		List<Member> accMembers = new ArrayList<>(10);

		String sql = "select fid,fnumber,fdataset from t_eb_structofaccount where fdataset in (" + collect + ")";
		// The class name is used as the DataSet's query name.
		try (final DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("epm"), sql, null)) {
			Member member;
			while (ds.hasNext()) {
				final Row row = ds.next();
				member = new Member();
				member.setId(row.getLong("fid"));
				member.setNumber(row.getString("fnumber"));
				// Each Member keeps its dataset id so that callers can regroup accounts by dataset
				// after one combined query.
				member.setDatasetId(row.getLong("fdataset"));
				accMembers.add(member);
			}
		}
		return accMembers;
	}

	/**
	 * Builds a plain Dataset from the cached record; null is returned both for a missing id and
	 * when no record loads.
	 */
	public Dataset getDataSet(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return null;
		}
		DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
		if (dynamicObject != null) {
			Dataset dataSet = new Dataset();
			dataSet.setId(dynamicObject.getLong("id"));
			dataSet.setName(dynamicObject.getString("name"));
			dataSet.setNumber(dynamicObject.getString("number"));
			return dataSet;
		}
		return null;
	}

	public Dataset queryDataSetByAccountId(Long accountId) {
		if (accountId == null || accountId == 0L) {
			return null;
		}
		QFilter qFilter = new QFilter("id", "=", accountId);
		// Dotted property paths read the referenced dataset's id, name and number in the same
		// query as the account, avoiding a second lookup.
		DynamicObject account = QueryServiceHelper.queryOne(SysDimensionEnum.Account.getMemberTreemodel(),
				"dataset,dataset.name,dataset.number", qFilter.toArray());
		if (account != null) {
			Dataset dataSet = new Dataset();
			dataSet.setId(account.getLong("dataset"));
			dataSet.setName(account.getString("dataset.name"));
			dataSet.setNumber(account.getString("dataset.number"));
			return dataSet;
		}
		return null;
	}

	public List<Dimension> listDimensionByAccountId(Long accountId, Long modelId) {
		// Both ids must be non-null and non-zero, or an immutable empty list is returned; the
		// dimensions come from the dataset that the account row points to.
		if (accountId == null || accountId == 0L || modelId == null || modelId == 0L) {
			return Collections.emptyList();
		}
		Long datasetId = queryDatasetByAccountId(accountId);
		return listDimensionByDatasetId(datasetId);
	}

	/**
	 * Works in two phases: it loads the dataset's dimensions with localized names, then overlays
	 * view ids from the view entries of the dataset's business model.
	 */
	public List<Dimension> listDimensionByDatasetId(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return Collections.emptyList();
		}
		List<Dimension> dimensions = listDimensionIgnoreViewByDatasetId(datasetId);
		// With no dimensions, the business model lookups are skipped entirely.
		if (dimensions.isEmpty()) {
			return Collections.emptyList();
		}
		// 设置视图
		Long bizmodel = queryBizmodelByDatasetId(datasetId);
		List<Dimension> viewEntryDimensions = listDimensionBybizmodelId(bizmodel);
		// If the business model has no view entries, the dimensions keep the view id they were
		// constructed with.
		if (viewEntryDimensions.isEmpty()) {
			return dimensions;
		}
		// Collectors.toMap throws IllegalStateException when two view entries share a dimension id
		// and NullPointerException on a null view id, so entries must be unique per dimension and
		// carry a view.
		Map<Long, Long> collect = viewEntryDimensions.stream()
				.collect(Collectors.toMap(Dimension::getId, Dimension::getViewId));
		// Example: dataset dimensions {A, B} and view entries {A→7} give A the view 7 and leave B
		// unchanged.
		for (Dimension dimension : dimensions) {
			Long viewId = collect.get(dimension.getId());
			if (viewId != null) {
				dimension.setViewId(viewId);
			}
		}
		return dimensions;
	}

	/**
	 * 同listDimensionByDatasetId，维度名称的语言条件放在关联条件中
	 */
	public List<Dimension> listDimensionByDatasetId_Exec(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return Collections.emptyList();
		}
		// Differs from listDimensionByDatasetId only in the query used, which keeps dimensions
		// that have no name row in the requested language.
		List<Dimension> dimensions = listDimensionIgnoreViewByDatasetId_Exec(datasetId);
		if (dimensions.isEmpty()) {
			return Collections.emptyList();
		}
		// 设置视图
		Long bizmodel = queryBizmodelByDatasetId(datasetId);
		List<Dimension> viewEntryDimensions = listDimensionBybizmodelId(bizmodel);
		if (viewEntryDimensions.isEmpty()) {
			return dimensions;
		}
		// The same toMap rules apply here: view entries must be unique per dimension and must have
		// a non-null view id.
		Map<Long, Long> collect = viewEntryDimensions.stream()
				.collect(Collectors.toMap(Dimension::getId, Dimension::getViewId));
		for (Dimension dimension : dimensions) {
			Long viewId = collect.get(dimension.getId());
			if (viewId != null) {
				dimension.setViewId(viewId);
			}
		}
		return dimensions;
	}

	/**
	 * View entry rows are keyed by the business model id in fid; each row gives a Dimension that
	 * holds only its id and view id.
	 */
	public List<Dimension> listDimensionBybizmodelId(Long bizmodelId) {
		if (bizmodelId == null || bizmodelId == 0L) {
			return Collections.emptyList();
		}
		List<Dimension> dimensionList = new ArrayList<>(16);
		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fid,fdimensionid,fviewid from t_eb_viewentry where fid = ?", new Object[] { bizmodelId })) {
			// Unlike most queries here, there is no null check on ds before iterating.
			while (ds.hasNext()) {
				Row row = ds.next();
				Dimension dimension = new Dimension(row.getLong("fdimensionid"));
				dimension.setViewId(row.getLong("fviewid"));
				dimensionList.add(dimension);
			}
		}
		return dimensionList;
	}

	public Long getBizModelIdByDataSetId(Long dataSetId) {
		if (dataSetId == null || dataSetId == 0L) {
			return null;
		}
		QFilter qFilter = new QFilter("id", "=", dataSetId);
		// Gives the same answer as queryBizmodelByDatasetId, but reads the businessmodel property
		// through the ORM instead of raw SQL.
		DynamicObject businessmodel = QueryServiceHelper.queryOne("eb_dataset", "businessmodel",
				qFilter.toArray());
		if (businessmodel != null) {
			return businessmodel.getLong("businessmodel");
		}

		return null;
	}

	/**
	 * 根据业务模型获取数据集
	 *
	 * @param bizModelId
	 * @return
	 */
	public List<Dataset> getDataSetObjByBizModelId(Long bizModelId) {
		// Returns an immutable empty list for a missing id; results are ordered by dataset
		// creation date.
		if (bizModelId == null || bizModelId == 0L) {
			return Collections.emptyList();
		}
		List<Dataset> dataSetIds = new ArrayList<>(16);
		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fid,fnumber,fname from t_eb_dataset where fbizmodelid = ? order by fcreatedate",
				new Object[] { bizModelId })) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Dataset obj = new Dataset();
				obj.setId(row.getLong("fid"));
				obj.setName(row.getString("fname"));
				obj.setNumber(row.getString("fnumber"));
				dataSetIds.add(obj);
			}
		}
		return dataSetIds;
	}

	/**
	 * 根据业务模型获取数据集ID
	 *
	 * @param bizModelId
	 * @return
	 */
	public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
		if (bizModelId == null || bizModelId == 0L) {
			return Collections.emptyList();
		}
		List<Long> dataSetIds = new ArrayList<>(16);
		// There is no ORDER BY, so the row order is whatever the database returns.
		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fid from t_eb_dataset where fbizmodelid = ?", new Object[] { bizModelId })) {
			while (ds.hasNext()) {
				Row row = ds.next();
				dataSetIds.add(row.getLong("fid"));
			}
		}
		return dataSetIds;
	}

	/**
	 * 根据业务模型获取所有数据集id
	 * 
	 * @param busModelIds
	 * @return
	 */
	public static List<Long> getDataSetIdByBusModelIds(Set<Long> busModelIds) {
		if (busModelIds == null || busModelIds.isEmpty()) {
			return Collections.emptyList();
		}
		// SqlBuilder.appendIn expands the set into an IN condition on fbizmodelid; the set's
		// iteration order decides the order of the values.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid from t_eb_dataset where ");
		sql.appendIn("fbizmodelid", busModelIds.toArray());
		List<Long> dataSetIds = new ArrayList<Long>(16);
		try (DataSet ds = DB.queryDataSet("dataset", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					dataSetIds.add(row.getLong("fid"));
				}
			}
		}
		return dataSetIds;
	}

	/**
	 * Language condition sits in the WHERE clause, so a dimension with no name row for the chosen
	 * language fails l.FLOCALEID = ? and is dropped; the b.fid filter likewise limits results to
	 * dimensions linked to this dataset.
	 */
	private List<Dimension> listDimensionIgnoreViewByDatasetId(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return Collections.emptyList();
		}
		StringBuilder sbSql = new StringBuilder();
		sbSql.append(
				"select a.fid as id,a.fnumber,a.fshortnumber,a.fmembermodel,a.fmodelid fmodelid,l.fname as name,a.fdseq as seq from t_eb_dimension a ");
		sbSql.append("LEFT JOIN t_eb_dimension_l l ON a.fid = l.fid ");
		sbSql.append("left join t_eb_datasetdim b ON a.fid = b.fdatasetdim ");
		sbSql.append("where b.fid = ? and l.FLOCALEID = ?");

		List<Dimension> dimList = new ArrayList<>();

		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"), sbSql.toString(),
				new Object[] { datasetId, LanguageUtils.getLang(Lang.zh_CN).name() })) {
			while (ds.hasNext()) {
				Row next = ds.next();
				Dimension dimension = new Dimension(next.getLong("id"));
				dimension.setModelId(next.getLong("fmodelid"));
				dimension.setName(next.getString("name"));
				dimension.setNumber(next.getString("fnumber"));
				dimension.setShortNumber(next.getString("fshortnumber"));
				dimension.setMemberModel(next.getString("fmembermodel"));
				// Seq comes from fdseq, aliased as seq in the select list.
				dimension.setSeq(next.getInteger("seq"));
				dimList.add(dimension);
			}
		}
		return dimList;
	}

	/**
	 * 语言条件放在关联条件中的维度查询
	 */
	private List<Dimension> listDimensionIgnoreViewByDatasetId_Exec(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return Collections.emptyList();
		}
		StringBuilder sbSql = new StringBuilder();
		sbSql.append(
				"select a.fid as id,a.fnumber,a.fshortnumber,a.fmembermodel,a.fmodelid fmodelid,l.fname as name,a.fdseq as seq from t_eb_dimension a ");
		// Putting the language test in the join keeps every linked dimension; a dimension without
		// a name row in that language comes back with a null name.
		sbSql.append("LEFT JOIN t_eb_dimension_l l ON a.fid = l.fid and l.FLOCALEID = ? ");
		sbSql.append("left join t_eb_datasetdim b ON a.fid = b.fdatasetdim ");
		sbSql.append("where b.fid = ?");

		List<Dimension> dimList = new ArrayList<>();

		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"), sbSql.toString(),
				new Object[] { LanguageUtils.getLang(Lang.zh_CN).name(), datasetId })) {
			while (ds.hasNext()) {
				Row next = ds.next();
				Dimension dimension = new Dimension(next.getLong("id"));
				dimension.setModelId(next.getLong("fmodelid"));
				dimension.setName(next.getString("name"));
				dimension.setNumber(next.getString("fnumber"));
				dimension.setShortNumber(next.getString("fshortnumber"));
				dimension.setMemberModel(next.getString("fmembermodel"));
				dimension.setSeq(next.getInteger("seq"));
				dimList.add(dimension);
			}
		}
		return dimList;
	}

	/**
	 * 根据数据集找出相关维度
	 * 
	 * @param datasetId
	 * @param dimensions
	 * @return
	 */
	public static List<kd.epm.eb.common.cache.impl.Dimension> getRefDim(Long datasetId,
			List<kd.epm.eb.common.cache.impl.Dimension> dimensions) {
		// 相关维度
		List<kd.epm.eb.common.cache.impl.Dimension> refDims = new LinkedList<kd.epm.eb.common.cache.impl.Dimension>();

		// A missing id returns the empty mutable list, never null.
		if (datasetId == null || datasetId == 0L) {
			return refDims;
		}

		// Null means the dataset links no dimensions; in that case nothing is added and the list
		// stays empty.
		Set<String> refDimNumbers = getRefDimNumber(datasetId);

		if (refDimNumbers != null) {
			for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
				// Matching is by dimension number, not id. Account always matches once any
				// dimension is linked, because getRefDimNumber adds its number unconditionally.
				if (refDimNumbers.contains(dimension.getNumber())) {
					refDims.add(dimension);
				}
			}
		}
		return refDims;
	}

	public static Set<String> getRefDimNumber(Long datasetId) {
		// 相关维度
		if (datasetId == null || datasetId == 0L) {
			// Returns null both for a missing id and for a dataset with no linked dimensions; it
			// never returns an empty set.
			return null;
		}
		// 获取公有数据集关联所有维度
		String sql = "select fnumber from t_eb_dimension where fid in (select fdatasetdim from t_eb_datasetdim where fid = ?)";
		Object[] params = new Object[] { datasetId };
		List<Map<String, Object>> _refDims = null;
		try (DataSet ds = DB.queryDataSet("queryDatasetRefDim", BgBaseConstant.epm, sql, params)) {
			// Rows are read into a list of maps, which the loop below reads by the fnumber key.
			_refDims = CommonServiceHelper.transDataSet(ds);
		}

		if (_refDims == null || _refDims.isEmpty()) {
			return null;
		}
		Set<String> refDimNumbers = new HashSet<>(_refDims.size());
		// Account 单独处理
		refDimNumbers.add(SysDimensionEnum.Account.getNumber());

		for (Map<String, Object> _refDim : _refDims) {
			refDimNumbers.add((String) _refDim.get("fnumber"));
		}

		return refDimNumbers;
	}

	/**
	 * 根据数据集找出相关维度
	 * 
	 * @param datasetId
	 * @param dimensions
	 * @return
	 */
	public static List<Dimension> getRefDim1(Long datasetId, List<Dimension> dimensions) {
		// 相关维度
		List<Dimension> refDims = new LinkedList<Dimension>();

		if (datasetId == null || datasetId == 0L) {
			return refDims;
		}

		Set<String> refDimNumbers = getRefDimNumber(datasetId);

		if (refDimNumbers != null) {
			// Uses the same number-based filter as getRefDim, applied to the model Dimension type
			// instead of the cache one.
			for (Dimension dimension : dimensions) {
				if (refDimNumbers.contains(dimension.getNumber())) {
					refDims.add(dimension);
				}
			}
		}
		return refDims;
	}

	public static Long getViewIdByBusModelIdOfDim(Long busModelId, String dimNum) {

		// Returns 0L, not null, for a missing business model id and when no view entry matches.
		if (busModelId == null || busModelId.equals(0L)) {
			return 0L;
		}
		// The two conditions are combined, so only the view entry whose dimension number equals
		// dimNum is matched; the first matching row is used.
		QFBuilder qb = new QFBuilder("id", "=", busModelId);
		qb.add("viewentry.dimension.number", "=", dimNum);
		DynamicObject obj = QueryServiceHelper.queryOne("eb_businessmodel",
				"viewentry.view.id as viewid", qb.toArrays());
		if (obj != null) {
			return obj.getLong("viewid");
		}

		return 0L;
	}

	/**
	 * 根据数据集获取业务模型
	 * 
	 * @param datasetId
	 * @return
	 */
	public static Long getBusModelIdByDataset(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return null;
		}
		// Delegates to the cached load and returns the id of the referenced business model object.
		DynamicObject bizModel = getBusModelObjByDataset(datasetId);
		if (bizModel != null) {
			return bizModel.getLong("id");
		}

		return null;
	}

	/**
	 * 根据数据集获取业务模型对象
	 *
	 * @param datasetId
	 * @return
	 */
	public static DynamicObject getBusModelObjByDataset(Long datasetId) {
		if (datasetId == null || datasetId == 0L) {
			return null;
		}
		// This overload takes the id first, then the entity name and field list, unlike the
		// filter-based call in loadDatasets.
		DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset",
				"businessmodel");

		if (dataset != null) {
			// Returns the referenced business model object itself, not its id.
			return dataset.getDynamicObject("businessmodel");
		}

		return null;
	}

	public static List<Dataset> getDatasets(DynamicObject model, Long viewId) {
		List<Dataset> datasets = new ArrayList<>(10);
		// model must be non-null with an id; a model that is neither EB nor DML OLAP keeps the
		// empty list.
		long modelId = model.getLong("id");
		if (ModelServiceHelper.isEBModel(model)) {
			// For an EB model, the model itself acts as the only dataset, identified by the model
			// id and its shownumber.
			datasets.add(new Dataset(modelId, model.getString("shownumber")));
		} else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
			List<Dataset> allDatasets = getAllDatasets(modelId);
			if (viewId != null && !viewId.equals(0L)) {
				// With a non-zero view, the result is the datasets whose business model uses the
				// view, kept only if they also belong to the model.
				datasets = getDatasetsByViewId(modelId, viewId);
				// Example: all datasets {1, 2, 3} and datasets by view [3, 5] give [3], in the
				// order returned by getDatasetsByViewId.
				Set<Long> collect = allDatasets.stream().map(Dataset::getId).collect(Collectors.toSet());
				datasets = datasets.stream().filter(dataset -> collect.contains(dataset.getId()))
						.collect(Collectors.toList());
			} else {
				datasets = allDatasets;
			}
		}
		return datasets;
	}

	/**
	 * @param model
	 * @param dimNum
	 * @return datasets
	 */
	public static List<Dataset> getDatasetsForDelete(DynamicObject model, String dimNum) {
		List<Dataset> datasets = new ArrayList<>(10);
		long modelId = model.getLong("id");
		if (ModelServiceHelper.isEBModel(model)) {
			datasets.add(new Dataset(modelId, model.getString("shownumber")));
		} else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
			// Restricts the model's datasets to those linked to the dimension numbered dimNum.
			datasets = getAllDatasets(modelId, dimNum);
		}
		return datasets;
	}

	/**
	 * @param model
	 * @param dimNum
	 * @return datasets
	 */
	public static List<Dataset> getDatasetsForModify(DynamicObject model, String dimNum) {
		List<Dataset> datasets = new ArrayList<>(10);
		long modelId = model.getLong("id");
		if (ModelServiceHelper.isEBModel(model)) {
			datasets.add(new Dataset(modelId, model.getString("shownumber")));
		} else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
			// Uses the same lookup as getDatasetsForDelete: datasets of the model linked to the
			// dimension dimNum.
			datasets = getAllDatasets(modelId, dimNum);
		}
		return datasets;
	}

	/**
	 * 获取维度默认视图相关的数据集，维度无视图时取模型下所有数据集
	 * 
	 * @param model
	 * @param dimNumber
	 * @return
	 */
	public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
		List<Dataset> datasets = new ArrayList<>(10);
		long modelId = model.getLong("id");
		if (ModelServiceHelper.isEBModel(model)) {
			datasets.add(new Dataset(modelId, model.getString("shownumber")));
		} else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
			// Dimensions with views, except ChangeType, use the default-view lookup; any other
			// dimension gets all datasets of the model.
			if (SysDimensionEnum.dimHasView(dimNumber)
					&& !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
				// An empty result from getDefaultViewDatasets is returned as is; the fallback to
				// all datasets depends only on the dimHasView and ChangeType test.
				datasets = getDefaultViewDatasets(modelId, dimNumber);
			} else {
				// 不带视图的默认所有
				datasets = getAllDatasets(modelId);
			}
		}
		return datasets;
	}

	public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
		if (modelId == null || modelId == 0L) {
			return Collections.emptyList();
		}
		List<Dataset> datasets = new ArrayList<>(16);

		// Matching c.fnumber in the WHERE clause keeps only datasets that link a dimension with
		// that number; DISTINCT removes duplicates from multiple link rows.
		String sql = "select DISTINCT a.fid fid,a.fnumber number from t_eb_dataset a left join t_eb_datasetdim b on a.fid = b.fid left join t_eb_dimension c on b.fdatasetdim = c.fid where a.fmodel = ? and c.fnumber = ?";

		try (DataSet ds = DB.queryDataSet("getAllDatasets", BgBaseConstant.epm, sql,
				new Object[] { modelId, dimNumber })) {
			if (ds != null) {
				for (Row row : ds) {
					datasets.add(new Dataset(row.getLong("fid"), row.getString("number")));
				}
			}
		}

		return datasets;
	}

	public static List<Dataset> getAllDatasets(Long modelId) {
		if (modelId == null || modelId == 0L) {
			return Collections.emptyList();
		}

		List<Dataset> datasets = new ArrayList<>(16);

		String sql = "select fnumber,fid from t_eb_dataset where fmodel = ?";

		try (DataSet ds = DB.queryDataSet("getAllDatasets", BgBaseConstant.epm, sql, new Object[] { modelId })) {
			// The loop condition folds the null check and the hasNext test together.
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				datasets.add(new Dataset(row.getLong("fid"), row.getString("fnumber")));
			}
		}

		return datasets;
	}

	/**
	 * Groups the datasets of several models in one query; a model with no datasets is absent from
	 * the map rather than mapped to an empty list.
	 */
	public static Map<Long, List<Dataset>> getAllDatasets(List<Long> modelIds) {
		if (modelIds == null || modelIds.size() == 0) {
			return Collections.emptyMap();
		}
		Map<Long, List<Dataset>> datasetMap = new HashMap<>(16);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid,fnumber,fmodel from t_eb_dataset where ");
		sql.appendIn("fmodel", modelIds.toArray());
		try (DataSet ds = DB.queryDataSet("getAllDatasets", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					// computeIfAbsent creates a model's list the first time one of its rows
					// appears, so rows for the same model accumulate in query order.
					List<Dataset> datasets = datasetMap.computeIfAbsent(row.getLong("fmodel"),
							f -> new ArrayList<>());
					Dataset dataset = new Dataset(row.getLong("fid"), row.getString("fnumber"));
					datasets.add(dataset);
				}
			}
		}

		return datasetMap;
	}

	/**
	 * 维度对应默认视图，以及默认视图构建的业务模型，及业务模型中关联了查询维度的公有数据集
	 */
	public static List<Dataset> getDefaultViewDatasets(Long modelId, String dimensionNumber) {
		// Runs four dependent queries; any step that finds nothing ends the method with an
		// immutable empty list.
		if (modelId == null || modelId == 0L || org.apache.commons.lang.StringUtils.isBlank(dimensionNumber)) {
			return Collections.emptyList();
		}
		// 找出维度id
		Long dimensionId = null;
		try (DataSet ds = DB.queryDataSet("queryDimId", BgBaseConstant.epm,
				"select fid from t_eb_dimension where fmodelid = ? and fnumber = ?",
				new Object[] { modelId, dimensionNumber })) {
			// Only the first dimension row with this model and number is used.
			if (ds != null && ds.hasNext()) {
				dimensionId = ds.next().getLong("fid");
			}
		}
		if (dimensionId == null || dimensionId == 0L) {
			return Collections.emptyList();
		}
		// 维度的默认视图
		Set<Long> defViewIds = new LinkedHashSet<>();
		// LinkedHashSet drops repeated view ids and keeps their query order for the IN list below.
		try (DataSet ds1 = DB.queryDataSet("queryDefViewId", BgBaseConstant.epm,
				"select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fsource = '1'",
				new Object[] { modelId, dimensionId })) {
			if (ds1 != null) {
				for (Row row : ds1) {
					defViewIds.add(row.getLong("fid"));
				}
			}
		}
		if (defViewIds.isEmpty()) {
			return Collections.emptyList();
		}
		SqlBuilder sql = new SqlBuilder();
		// The dimension id is bound as a parameter, while appendIn adds the view ids as an IN
		// condition after the trailing "and".
		sql.append("select fid from t_eb_viewentry where fdimensionid = ? and ",
				new Object[] { dimensionId });
		sql.appendIn("fviewid", defViewIds.toArray());
		// 获取这些默认视图涉及的业务模型
		Set<Long> bizModelIds = new LinkedHashSet<>();
		// In view entry rows, fid holds the business model id, the same key
		// listDimensionBybizmodelId uses.
		try (DataSet ds2 = DB.queryDataSet("queryBizModelId", BgBaseConstant.epm, sql)) {
			if (ds2 != null) {
				for (Row row : ds2) {
					bizModelIds.add(row.getLong("fid"));
				}
			}
		}
		if (bizModelIds.isEmpty()) {
			return Collections.emptyList();
		}
		// A fresh builder is needed because the previous one already holds the view entry query
		// and its parameters.
		sql = new SqlBuilder();
		sql.append(
				"select distinct t1.fid, t1.fnumber from t_eb_dataset t1 left join t_eb_datasetdim t2 on t2.fid = t1.fid where t1.fmodel = ? and ",
				new Object[] { modelId });
		sql.appendIn("t1.fbizmodelid", bizModelIds.toArray());
		// 查询这些默认视图对应的业务模型下包含的公有数据集
		sql.append(" and t2.fdatasetdim = ?", new Object[] { dimensionId });
		List<Dataset> datasets = new LinkedList<>();
		try (DataSet ds3 = DB.queryDataSet("getDefaultViewDatasets", BgBaseConstant.epm, sql)) {
			if (ds3 != null) {
				for (Row row : ds3) {
					datasets.add(new Dataset(row.getLong("fid"), row.getString("fnumber")));
				}
			}
		}
		return datasets;
	}

	/**
	 * 业务模型使用了该视图的所有数据集
	 */
	public static List<Dataset> getDatasetsByViewId(Long modelId, Long viewId) {
		if (IDUtils.isNull(modelId) || IDUtils.isNull(viewId)) {
			return Collections.emptyList();
		}
		List<Dataset> datasets = new LinkedList<>();
		// The inner join keeps only datasets whose business model has a view entry for this view;
		// distinct collapses repeats when several entries use it.
		String sql = "select distinct t1.fid, t1.fnumber  from t_eb_dataset t1  join t_eb_viewentry t2 on t1.fbizmodelid = t2.fid  where t1.fmodel = ? and t2.fviewid = ?";
		try (DataSet ds = DB.queryDataSet("getDatasetsByViewId", BgBaseConstant.epm, sql,
				new Object[] { modelId, viewId })) {
			if (ds != null) {
				for (Row row : ds) {
					datasets.add(new Dataset(row.getLong("fid"), row.getString("fnumber")));
				}
			}
		}
		return datasets;
	}

	/**
	 * 业务模型使用了该视图或其参照的基础视图的所有数据集
	 */
	public static List<Dataset> getDatasetsByAnalyzeViewId(Long modelId, Long viewId) {
		if (IDUtils.isNull(modelId) || IDUtils.isNull(viewId)) {
			return Collections.emptyList();
		}
		List<Dataset> datasets = new ArrayList<>(16);
		// 视图本身及其参照的基础视图
		String sql = "select distinct t1.fid, t1.fnumber "
				+ " from t_eb_dataset t1 "
				+ " join t_eb_viewentry t2 on t1.fbizmodelid = t2.fid "
				+ " where t1.fmodel = ? and t2.fviewid in (select fid from t_eb_dimensionview where fmodelid = t1.fmodel and fid = ? "
				+ "                                             union select fbaseviewid from t_eb_dimensionview where fmodelid = t1.fmodel and fid = ?)";
		try (DataSet ds = DB.queryDataSet("getDatasetsByAnalyzeViewId", BgBaseConstant.epm, sql,
				new Object[] { modelId, viewId, viewId })) {
			if (ds != null) {
				for (Row row : ds) {
					datasets.add(new Dataset(row.getLong("fid"), row.getString("fnumber")));
				}
			}
		}
		return datasets;
	}

	/**
	 * 获取参照该基础视图的视图id
	 */
	public static List<Long> getAnalyzeViewIdByBaseViewId(Long viewId) {
		// Returns the ids of views whose baseview field equals viewId, loaded through the platform
		// cache.
		if (viewId == null || viewId == 0L) {
			return Collections.emptyList();
		}
		List<Long> datasets = new ArrayList<>(16);
		QFilter qFilter = new QFilter("baseview", "=", viewId);
		Map<Object, DynamicObject> dojs = BusinessDataServiceHelper.loadFromCache("eb_dimensionview",
				"id", qFilter.toArray());
		for (Map.Entry<Object, DynamicObject> entry : dojs.entrySet()) {
			datasets.add(entry.getValue().getLong("id"));
		}

		return datasets;
	}

	public DynamicObject getTemplate(long datasetId) {
		// Only the first template returned is used when a dataset has several.
		List<DynamicObject> templates = getTemplate(Collections.singleton(datasetId));
		if (templates.isEmpty()) {
			return null;
		}
		return templates.get(0);
	}

	public List<DynamicObject> getTemplate(Collection<Long> datasetIds) {
		// An empty collection returns before any query runs.
		if (datasetIds.isEmpty()) {
			return Collections.emptyList();
		}
		QFilter qFilter = new QFilter("dataset", "in", datasetIds);
		// The field list matches getTemplateByIds, so both produce records of the same shape.
		String sql = "id, number, name, data, templatetype, dataset, varbaseforeb, templatecatalog,model.id";
		DynamicObjectCollection list = QueryServiceHelper.query("eb_templateentity", sql,
				qFilter.toArray());
		return new ArrayList<>(list);
	}

	/**
	 * Returns null for a missing id, but an empty set when the dimension is linked to no dataset.
	 */
	public Set<Long> queryDataSetsByDimId(Long dimensionId) {
		if (dimensionId == null || dimensionId == 0L) {
			return null;
		}
		Set<Long> dataSetIds = new HashSet<>();

		try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"),
				"select fid from t_eb_datasetdim where fdatasetdim = ?", new Object[] { dimensionId })) {
			for (Row row : ds) {
				dataSetIds.add(row.getLong("fid"));
			}
		}
		return dataSetIds;
	}

	public MemberEntity getMetricByAccount(Long accountId) {
		// Loads the full account record and reads its entryentity rows.
		DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(accountId,
				SysDimensionEnum.Account.getMemberTreemodel());
		DynamicObjectCollection refMetric = accountObj.getDynamicObjectCollection("entryentity");
		MemberEntity metricEntity = null;
		// Only the first entry's metric is used; with no entries, the method returns null.
		if (refMetric.size() > 0) {
			DynamicObject firstMetric = refMetric.get(0).getDynamicObject("metric");
			metricEntity = new MemberEntity(firstMetric.getLong("id"), 0L,
					firstMetric.getString("name"), firstMetric.getString("number"), 0, 0);
			// The metric's isagg flag is copied into otherData under the key isAgg.
			metricEntity.getOtherData().put("isAgg", firstMetric.getBoolean("isagg"));
		}
		return metricEntity;
	}

	/**
	 * Same query and fields as getTemplate, but filtered by template id instead of dataset id.
	 */
	public List<DynamicObject> getTemplateByIds(Collection<Long> templateIds) {
		if (templateIds.isEmpty()) {
			return Collections.emptyList();
		}
		QFilter qFilter = new QFilter("id", "in", templateIds);
		String sql = "id, number, name, data, templatetype, dataset, varbaseforeb, templatecatalog,model.id";
		DynamicObjectCollection list = QueryServiceHelper.query("eb_templateentity", sql,
				qFilter.toArray());
		return new ArrayList<>(list);
	}

	/**
	 * Maps each business model id to the ids of its datasets within the model; the local named
	 * datasetId holds the business model value.
	 */
	public static Map<Long, List<Long>> getBizModelDataSetMap(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection datasetObjs = QueryServiceHelper.query("eb_dataset", "id,businessmodel",
				qFilter.toArray());
		Map<Long, List<Long>> result = new HashMap<>(16);
		if (datasetObjs != null) {
			for (DynamicObject row : datasetObjs) {
				Long datasetId = row.getLong("businessmodel");
				Long id = row.getLong("id");
				result.computeIfAbsent(datasetId, key -> new LinkedList<>()).add(id);
			}
		}
		return result;
	}

	/**
	 * 获取业务模型下,各公有数据集关联的维度
	 * 
	 * @param bizModelId
	 * @return
	 */
	public static Map<Long, Set<Long>> getDataSettDimMap(Long bizModelId) {
		// Maps each dataset of the business model to the ids of its linked dimensions; datasets
		// with no links do not appear.
		Map<Long, Set<Long>> result = new HashMap<>(16);
		String sql = "select fdatasetdim,fid from t_eb_datasetdim where fid in( select fid from t_eb_dataset where fbizmodelid = ?)";
		try (DataSet ds = DB.queryDataSet("getDataSettDimMap", DBRoute.of("epm"), sql,
				new Object[] { bizModelId })) {
			for (Row row : ds) {
				Long datasetId = row.getLong("fid");
				Long dimId = row.getLong("fdatasetdim");
				result.computeIfAbsent(datasetId, key -> new HashSet<>(16)).add(dimId);
			}
		}
		return result;
	}

	/**
	 * 根据业务模型id和维度id,找出相应的公有数据集
	 * @param bizModelId
	 * @param filterDimIds
	 * @return
	 */
	public static List<Long> getDatasetByDimFilter(Long bizModelId, Set<Long> filterDimIds) {
		// 通过业务模型,查询到该业务模型下所有公有数据集关联的维度
		Map<Long, Set<Long>> dataSettDimMap = getDataSettDimMap(bizModelId);

		// 根据传递进来的维度id,过滤到所有的公有数据集id
		final List<Long> datasetIds = new LinkedList<>();
		// A dataset is kept only if it links every filter dimension. Example: {10:{1,2,3}, 11:{1}}
		// with filter {1,2} gives [10]; an empty filter keeps every dataset in the map.
		dataSettDimMap.forEach((datasetId, dimIds) -> {
			if (dimIds.containsAll(filterDimIds)) {
				datasetIds.add(datasetId);
			}
		});

		return datasetIds;
	}

}
