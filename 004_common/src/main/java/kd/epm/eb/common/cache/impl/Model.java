/*
 * Caches one model's dimensions in memory and lazily derives per-dataset and per-business-model
 * dimension lists and view maps from them. buildDimensions fills a list plus id and number lookups
 * through add, then attaches base view ids. Dataset and BusModel entries are created on first
 * request and copy their dimensions out of getDimension(). update compares a version number with
 * the stored one, then either refreshes the changed dimensions in place or rebuilds everything.
 * Either way it clears the derived caches so they are recomputed against the new dimensions, then
 * records the new version. update is synchronized, and readers go through volatile fields and
 * concurrent maps.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.BusModel;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * 记录Model缓存对象，Model对象缓存被占用相对多一些
 * 尽量使用id获取对象 最大化利用Java的引用,获取同一个对象
 */
public class Model extends BaseCache {

	private static final Log log = LogFactory.getLog(Model.class);
	private static final long serialVersionUID = -860952831984613278L;

	/**
	 * Filled from the entity's "number" field in of(DynamicObject), while the model's own number
	 * comes from "shownumber".
	 */
	private String cubeNumber = null;

	public final void setCubeNumber(String cubeNumber){
		this.cubeNumber = cubeNumber;
	}

	public final String getCubeNumber(){
		return this.cubeNumber;
	}

	/**
	 * Starts at 0 and is compared by update; a model made by of(BizModel) keeps 0, so update(0L)
	 * returns early while update(6L) refreshes.
	 */
	private Long version = 0L;
	private Date createTime;

	/**
	 * Also stamps createTime with the current time, so createTime records when this version was
	 * applied, not when the object was made.
	 */
	public void setVersion(Long versionNo) {
		this.version = versionNo;
		this.createTime = new Date();
	}

	public Long getVersion() {
		return version;
	}
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * 报表类型
	 */
	private String reportType = "";

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportType() {
		return reportType;
	}

	/**
	 * 多数据源 选项 
	 */
	private Long dataSourceId = null;

	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public Long getDataSourceId() {
		return dataSourceId;
	}

	/**
	 * 模型编制人
	 */
	private Long creator = null;
	private Long levelLong;


	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Long getCreator() {
		return creator;
	}
	public Long getLevelLong() {
		return levelLong;
	}


	public void setLevelLong(Long levelLong) {
		this.levelLong = levelLong;
	}
	/**
	 * 默认语言
	 */
	private final Lang lang = RequestContext.get().getLang();

	/**
	 * 获取模型语言
	 * @return
	 */
	public Lang getLang(){
		return this.lang;
	}



	/**
	 * 维度集合
	 */
	private volatile List<Dimension> dimensions = new ArrayList<>();

	public List<Dimension> getDimension() {
		return Collections.unmodifiableList(dimensions);
	}

	/**
	 * Cached Dataset per dataset id; a loader that returns null stores no entry, so a failed load
	 * is tried again on the next call.
	 */
	private Map<Long, Dataset> datasetMap = new ConcurrentHashMap<>();

	/**
	 * 获取数据集（分析视图）
	 * @param datasetId
	 * @return
	 */
	public Dataset getDataset(@NotNull Long datasetId){
		// Null or 0 returns null without touching the cache, which could not take a null key
		// anyway.
		if(datasetId == null || datasetId == 0L){
			return null;
		}
		// createDataSet calls getBusModel, which works on busModelMap, so loading one map never
		// re-enters this one.
		return datasetMap.computeIfAbsent(datasetId, v -> createDataSet(datasetId));
	}

	private Map<Long, BusModel> busModelMap = new ConcurrentHashMap<>();

	/**
	 * 获取业务模型对象
	 * @param busModelId
	 * @return
	 */
	public BusModel getBusModel(@NotNull Long busModelId){
		if(busModelId == null || busModelId == 0L){
			return null;
		}
		return busModelMap.computeIfAbsent(busModelId, v -> createBusModel(busModelId));
	}

	/**
	 * Filters the model's full dimension list down to those the business model references, and
	 * loads two view maps keyed by dimension number: one without base views and one with them.
	 */
	private BusModel createBusModel(Long busModelId){

		BusModel busModel = new BusModel(busModelId);

		List<Dimension> dimensionList = BusinessModelServiceHelper.getRefDim(busModelId, getDimension());
		Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(busModelId);
		Map<String, Long> includeBaseViewMap = BusinessModelServiceHelper.getViewIds(busModelId, true);

		busModel.setDimensionList(dimensionList);
		busModel.setViewMap(viewMap);
		busModel.setIncludeBaseViewMap(includeBaseViewMap);

		return busModel;
	}

	/**
	 * Returns null (so nothing is cached) when either the dataset or its business model cannot be
	 * loaded; each failure is logged with the dataset id.
	 */
	private Dataset createDataSet(Long datasetId){
		Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
		if(dataset == null){
			log.error("budget-olap-log : "+String.format("load-cache-error-dataset. id=%s", datasetId));
			return null;
		}
		// 获取对应的 业务模型 下的数据
		DynamicObject busModelObj = DatasetServiceHelper.getBusModelObjByDataset(datasetId);
		if(busModelObj == null){
			log.error("budget-olap-log : "+String.format("load-cache-error-busModel. id=%s", datasetId));
			return null;
		}
		long busModelId = busModelObj.getLong("id");
		dataset.setBusModelId(busModelId);
		List<Dimension> dimensionList = DatasetServiceHelper.getRefDim(datasetId, getDimension());

		dataset.setDimensionList(dimensionList);
		// The cube number is computed from the dataset after its business model id and dimension
		// list are set.
		dataset.setCubeNumber(ShrekOlapUtils.getCubeNumber(dataset));

		// 视图处理
		BusModel busModel = getBusModel(busModelId);
		if(busModel == null){
			dataset.setViewMap(Collections.emptyMap());
			dataset.setIncludeBaseViewMap(Collections.emptyMap());
		} else {
			dataset.setViewMap(busModel.getViewMap());
			dataset.setIncludeBaseViewMap(busModel.getIncludeBaseViewMap());
		}
		return dataset;
	}

	/**
	 * 根据数据集（分析视图）获取维度信息
	 * @param datasetId
	 * @return
	 */
	public List<Dimension> getDimensionByDataset(@NotNull Long datasetId){
		// A missing or 0 id falls back to every model dimension, unlike an id whose dataset fails
		// to load, which gives an empty list.
		if(datasetId == null || datasetId == 0L){
			log.error("budget-olap-log : warring:datasetId");
			return getDimension();
		}
		Dataset dataset = getDataset(datasetId);
		if(dataset == null){
			log.error("budget-olap-log : "+String.format("warring:datasetId=%s, dimensionSize = 0", datasetId));
			return Collections.emptyList();
		}
		return dataset.getDimensionList();
	}

	/**
	 * 根据数据集（分析视图）获取视图信息
	 * @param dataSetId
	 * @return
	 */
	public Map<String, Long> getViewsByDataSet(@NotNull Long dataSetId){
		Dataset dataset = getDataset(dataSetId);
		if(dataset == null){
			return Collections.emptyMap();
		}
		return dataset.getViewMap();
	}

	/**
	 * 获取数据集维度对应的视图信息
	 * @param dataSetId
	 * @param dimNumber
	 * @return
	 */
	public Long getViewByDataSetAndDimNumber(@NotNull Long dataSetId, String dimNumber){
		// Null when the dataset cannot be loaded or has no view for that dimension number.
		return getViewsByDataSet(dataSetId).get(dimNumber);
	}

	/***
	 * 获取数据集 标识
	 * @param dataSetId
	 * @return
	 */
	public String getDataSetNumberByDataSet(@NotNull Long dataSetId){
		Dataset dataset = getDataset(dataSetId);
		if(dataset == null){
			return null;
		}
		return dataset.getNumber();
	}

	/**
	 * 获取业务模型维度对应的视图信息
	 * @param busModelId
	 * @param dimNumber
	 * @return
	 */
	public Long getViewByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber){
		return getViewsByBusModel(busModelId).get(dimNumber);
	}

	/**
	 * 根据数据集（分析视图）获取视图信息,包含基础维度视图
	 * @param dataSetId
	 * @return
	 */
	public Map<String, Long> getViewsByDataSetIncludeBase(@NotNull Long dataSetId){
		Dataset dataset = getDataset(dataSetId);
		if(dataset == null){
			return Collections.emptyMap();
		}
		return dataset.getIncludeBaseViewMap();
	}

	/**
	 * 获取数据集关联的 业务模型
	 * @param dataSetId
	 * @return
	 */
	public Long getBusModelByDataSet(@NotNull Long dataSetId){
		Dataset dataset = getDataset(dataSetId);
		if(dataset == null){
			return null;
		}
		return dataset.getBusModelId();
	}

	/**
	 * 根据业务模型维度信息
	 * @param busModelId
	 * @return
	 */
	public List<Dimension> getDimensionByBusModel(@NotNull Long busModelId){
		BusModel busModel = getBusModel(busModelId);
		if(busModel == null){
			return Collections.emptyList();
		}
		return busModel.getDimensionList();
	}

	/**
	 * 根据业务模型获取视图信息
	 * @param busModelId
	 * @return
	 */
	public Map<String, Long> getViewsByBusModel(@NotNull Long busModelId){
		BusModel busModel = getBusModel(busModelId);
		if(busModel == null){
			return Collections.emptyMap();
		}
		return busModel.getViewMap();
	}

	/**
	 * 根据业务模型获取视图信息,包含 维度基础视图
	 * @param busModelId
	 * @return
	 */
	public Map<String, Long> getViewsByBusModelIncludeBase(@NotNull Long busModelId){
		BusModel busModel = getBusModel(busModelId);
		if(busModel == null){
			return Collections.emptyMap();
		}
		return busModel.getIncludeBaseViewMap();
	}


	/**
	 * 获取维度对象，按照传入的维度编码顺序排序
	 * @param dimNumbers
	 * @return
	 */
	public List<Dimension> getDimensionList(String[] dimNumbers) {
		if(dimNumbers == null || dimNumbers.length == 0){
			return new ArrayList<>();
		}
		Dimension dimension = null;
		List<Dimension> dimensions = Lists.newArrayListWithCapacity(dimNumbers.length);
		for (String dimNumber : dimNumbers) {
			dimension = this.dimensionNumMap.get(dimNumber);
			if(dimension != null){
				dimensions.add(dimension);
			}
		}
		return dimensions;
	}

	/**
	 * 维度字典
	 */
	private volatile Map<String, Dimension> dimensionNumMap = new ConcurrentHashMap<>();
	/**
	 * Insertion order follows buildDimensions' query order (dseq, then number), which
	 * getDimensions() exposes.
	 */
	private volatile Map<Long, Dimension> dimensionMap = new LinkedHashMap<>();

	/**
	 * 获取维度 id ，id对应的维度对象
	 * @return
	 */
	public Map<Long, Dimension> getDimensions() {
		return Collections.unmodifiableMap(this.dimensionMap);
	}

	/**
	 * 获取维度集合
	 * @param datasetId
	 * @return
	 */
	public Map<Long, Dimension> getDimensions(Long datasetId) {
		List<Dimension> dimensions = getDimensionByDataset(datasetId);
		// Collectors.toMap throws IllegalStateException if two dimensions share an id; a null or 0
		// id yields the whole model's dimensions.
		return dimensions.stream().collect(Collectors.toMap(Dimension::getId, dimension -> dimension));
	}

	/**
	 * 获取维度集合
	 * @param busModelId
	 * @return
	 */
	public Map<Long, Dimension> getDimensionsByBusModel(Long busModelId) {
		List<Dimension> dimensions = getDimensionByBusModel(busModelId);
		return dimensions.stream().collect(Collectors.toMap(Dimension::getId, dimension -> dimension));
	}

	/**
	 * 添加维度
	 * @param dimension
	 */
	public void add(Dimension dimension){
		// Each dimension goes into the list and both lookup maps, keeping all three in step;
		// a rebuild must replace all of them together.
		if(dimension == null){
			return;
		}
		this.dimensions.add(dimension);
		this.dimensionMap.put(dimension.getId(), dimension);
		this.dimensionNumMap.put(dimension.getNumber(), dimension);
	}

	public Dimension getDimension(@NotNull String dimensionNumber) {
		return this.dimensionNumMap.get(dimensionNumber);
	}
	/**
	 * Looks up through the read-only view of dimensionMap, so it sees the map installed by the
	 * latest reBuilder.
	 */
	public Dimension getDimension(Long dimensionId) {
		return getDimensions().get(dimensionId);
	}

	/**
	 * With no numbers it returns every dimension in model order; with numbers it keeps the
	 * requested order and maps unknown numbers to null instead of skipping them.
	 */
	public Map<String, Dimension> getDimensionMapByNum(String[] dimNumbers){

		Map<String, Dimension> _dimensionMap = null;
		if(dimNumbers == null || dimNumbers.length == 0){
			_dimensionMap = Maps.newLinkedHashMapWithExpectedSize(getDimension().size());
			for(Dimension dimension : getDimension()){
				_dimensionMap.put(dimension.getNumber(), dimension);
			}
		} else {
			_dimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimNumbers.length);
			for(String dimNumber: dimNumbers){
				_dimensionMap.put(dimNumber, this.dimensionNumMap.get(dimNumber));
			}
		}
		return _dimensionMap;
	}

	/**
	 * 获取维度编码
	 * @return
	 */
	public String[] getDimensionNums() {
		// The array follows the model's dimension order.
		List<String> dimensionNums = new ArrayList<>(getDimension().size());
		for(Dimension dimension : getDimension()){
			dimensionNums.add(dimension.getNumber());
		}
		return dimensionNums.toArray(new String[dimensionNums.size()]);
	}

	/**
	 * Same numbers as getDimensionNums but as a HashSet, so order is lost.
	 */
	public Set<String> getDimensionNumSet() {
		Set<String> dimensionNums = new HashSet<>(getDimension().size());
		for(Dimension dimension : getDimension()){
			dimensionNums.add(dimension.getNumber());
		}
		return dimensionNums;
	}

	/**
	 * 判断维度Account、ChangeType是否存在合计
	 * @return
	 */
	public boolean isHasAgg(){
		// A dimension missing from the model counts as having no aggregation, so the result is
		// true only if Account or ChangeType exists and reports it.
		Dimension account = getDimension(SysDimensionEnum.Account.getNumber());
		Dimension changeType = getDimension(SysDimensionEnum.ChangeType.getNumber());

		return (account != null && account.isHasAgg()) || (changeType != null && changeType.isHasAgg());
	}

	/**
	 * 重新加载自己的维度信息
	 */
	private void reBuilder(){
		// Order matters: dimensions are built apart and swapped in whole, caches are cleared next,
		// share members last, since share members are keyed by the rebuilt dimensions.
		Model built = new Model();
		// The temporary Model carries this id so buildDimensions queries this model's dimensions;
		// only its collections are kept.
		built.setId(getId());
		built.buildDimensions();
		for (Dimension dimension : built.dimensions) {
			// buildDimensions pointed each dimension at the temporary Model, so they are
			// re-pointed to this one before being installed.
			dimension.setModel(this);
		}
		this.dimensionMap = built.dimensionMap;
		this.dimensionNumMap = built.dimensionNumMap;
		this.dimensions = built.dimensions;
		clear();
		buildShareMembers();
	}

	/**
	 * 清空数据
	 */
	private void clear(){
		// Derived caches are rebuilt lazily by getBusModel, getDataset and
		// getAnalyzeViewIdByBaseViewId after this.
		this.busModelMap.clear();
		this.datasetMap.clear();
		baseViewToAnalyzeViewMap.clear();
	}

	/**
	 * 重新加载某个业务模型下的数据
	 */
	public void reBuilderByBusModel(Long busModelId){
		// A null or 0 id drops every business model; datasets are always dropped wholesale because
		// they copy view maps from business model entries and no index links a business model to
		// its datasets.
		if(busModelId != null && busModelId != 0L){
			busModelMap.remove(busModelId);
		} else {
			busModelMap.clear();
		}
		datasetMap.clear();
	}

	/**
	 * 重新加载某个分析数据集的数据
	 */
	public void reBuilderByDataset(Long datasetId){
		// A null or 0 id drops every cached dataset.
		if(datasetId != null && datasetId != 0L){
			datasetMap.remove(datasetId);
		} else {
			datasetMap.clear();
		}
	}


	/**
	 * Dimension id to parent member id to share members under that parent; replaced as a whole by
	 * buildShareMembers, and the getter returns this live map, not a copy.
	 */
	private volatile Map<Long, Map<Long, List<Member>>> shareMembers = new LinkedHashMap<>();

	/**
	 * 共享成员在模型中也可以获取到， 维度->修改成员->影响成员列表
	 * @return
	 */
	public Map<Long, Map<Long, List<Member>>> getShareMembers() {
		return this.shareMembers;
	}

	/**
	 * 更新模型信息
	 */
	public void update() {
		// Takes the current cube version from ModelCacheContext and applies it through
		// update(Long).
		update(ModelCacheContext.getCubeVersion(getId()));
	}

	/**
	 * 比较版本号，更新模型信息
	 */
	public synchronized void update(Long versionNo) {
		// Does nothing without a model id or version; equal versions (e.g. stored 5, given 5) also
		// return early, while 6 triggers a refresh.
		if(getId() == null || getId() == 0L || versionNo == null) {
			return;
		}
		if(getVersion().compareTo(versionNo) == 0) {
			return;
		}
		updateSource();

		boolean reBuilder = false;
		boolean updateDim = false;
		// View id to stored version for every view of the model, used below to drop cached views
		// whose version changed.
		Map<Long, Long> viewIds = new LinkedHashMap<Long, Long>();
		String sql = "select fid, fnumber, fversion from t_eb_dimension where fmodelid = ?";
		String viewSql = "select fid, fversion from t_eb_dimensionview where fmodelid = ?";
		List<Map<String, Object>> dimensions;
		try (DataSet ds = DB.queryDataSet("checkDimVersion", BgBaseConstant.epm, sql, new Object[]{getId()})) {
			dimensions = CommonServiceHelper.transDataSet(ds);
		}

		try (DataSet ds = DB.queryDataSet("checkViewVersion", BgBaseConstant.epm, viewSql, new Object[]{getId()})) {
			for (Row row : ds) {
				viewIds.put(row.getLong("fid"), row.getLong("fversion"));
			}
		}
		// 判断 模型是否有删除、新增维度
		if(dimensions.size() == getDimension().size()){
			Dimension _dimension = null;
			for(Map<String, Object> dimMap : dimensions){
				// 修改了维度编码
				_dimension = getDimension((String)dimMap.get("fnumber"));
				if(_dimension == null){
					reBuilder = true;
					break;
				}
				Long version = (Long)dimMap.get("fversion");
				// Rows with no version cannot be compared and are treated as unchanged.
				if(version == null){
					continue;
				}
				if(_dimension.getVersion().compareTo(version) != 0){
					// 属性修改，直接更新维度属性 即可
					updateDim = true;
				}
			}
		} else {
			reBuilder = true;
		}
		// The in-place path still drops business model and dataset entries, because their
		// dimension lists and view maps were copied from the old dimension state.
		if(!reBuilder && updateDim){
			busModelMap.clear();
			datasetMap.clear();
			// 遍历更新
			for(Map<String, Object> dimMap : dimensions){
				Dimension _dimension = getDimension((String)dimMap.get("fnumber"));
				if(_dimension == null){
					continue;
				}
				Long version = (Long)dimMap.get("fversion");
				if(version == null){
					continue;
				}
				
				// A dimension whose version moved is refreshed from its row and rebuilds itself;
				// the steps after this apply only to dimensions whose version is unchanged.
				if(_dimension.getVersion().compareTo(version) != 0){
					_dimension.update(dimMap);
					_dimension.reBuilder();
					continue;
				}

				// 维度版本未变时，移除版本不一致的视图
				Map<Long, View> views = _dimension.getViews();

				// Views missing from t_eb_dimensionview are kept; only views whose stored version
				// differs from the cached one are removed.
				Set<Long> removes = new HashSet<>(views.size());
				for(View view : views.values()){
					version = viewIds.get(view.getId());
					if(version == null){
						continue;
					} 
					if(version.compareTo(view.getVersion()) != 0){
						removes.add(view.getId());
					}
				}
				
				for(Long viewId : removes){
					_dimension.getViews().remove(viewId);
				}
			}

			// Share members are reloaded after the dimensions change, since they are keyed by
			// dimension id.
			buildShareMembers();
		} else {
			// 缓存重新加载
			reBuilder();
		}
		// The data source is read again from the epm_model entity, and the version is stored last,
		// so an exception thrown earlier leaves the old version and the next update tries again.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(getId(), "epm_model");
		this.setDataSourceId(object.getLong("datasource.id"));
		setVersion(versionNo);
	}

	private void updateSource() {
		/**
		 * 多数据源
		 */
		try (DataSet ds = DB.queryDataSet("querySource", BgBaseConstant.epm, "select fdatasource from t_eb_model where fid = ?",
				new Object[]{getId()})) {
			// With no matching row the current data source id is left as it is.
			if (ds != null && ds.hasNext()) {
				Row row = ds.next();
				this.setDataSourceId(row.getLong("fdatasource"));
			}
		}
	}

	/**
	 * 是否EB模型
	 * @return
	 */
	public boolean isModelByEB(){
		// The report type string is turned into an ApplicationTypeEnum, and
		// ApplicationTypeEnum.isEB decides the answer.
		ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(this.getReportType());
		return ApplicationTypeEnum.isEB(app);
	}
	/**
	 * 是否BG类型模型
	 * @return
	 */
	public boolean isModelByNewEB(){
		ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(this.getReportType());
		// A report type that maps to no enum value counts as not BG.
		if (app != null) {
			return ApplicationTypeEnum.BG == app;
		}
		return false;
	}

	/**
	 * 是否BgMD模型
	 * @return
	 */
	public boolean isModelByBGMD(){
		return ApplicationTypeEnum.isBGMD(this.getReportType());
	}

	/**
	 * Throws NullPointerException on null; setVersion here also stamps createTime, unlike
	 * of(BizModel).
	 */
	public static Model of(DynamicObject object) {
		if(object == null)
			throw new NullPointerException("model object is null.");
		Model model = new Model();
		model.setId(object.getLong("id"));
		model.setName(object.getString("name"));
		model.setNumber(object.getString("shownumber"));
		model.setCubeNumber(object.getString("number"));
		model.setVersion(object.getLong("version"));
		model.setReportType(object.getString("reportType"));
		model.setDataSourceId(object.getLong("datasource.id"));
		return model;
	}

	/**
	 * No version is set, so version stays 0 and createTime stays null until update applies one.
	 */
	public static Model of(BizModel bizModel) {
		if(bizModel == null)
			throw new NullPointerException("model object is null.");
		Model model = new Model();
		model.setId(bizModel.getId());
		model.setName(bizModel.getName());
		model.setNumber(bizModel.getNumber());
		model.setCubeNumber(bizModel.getCubeNumber());
		model.setReportType(bizModel.getReportType());
		model.setDataSourceId(bizModel.getDataSourceId());
		return model;
	}

	/**
	 * Appends without clearing existing dimensions; reBuilder calls it only on a freshly created
	 * Model, and nothing happens when the id is missing or 0.
	 */
	public void buildDimensions() {
		if(getId() == null || getId() == 0L){
			return;
		}
		Dimension dimension = null;

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", getId()));
		String dimEntityKey = "epm_dimension";
		DynamicObjectCollection objects = QueryServiceHelper.query(dimEntityKey,
				"id, name, number, shortnumber, dseq, fieldmapped, membermodel, issysdimension, version",
				builder.toArrays(),"dseq, number");
		if (objects != null && !objects.isEmpty()) {
			for (DynamicObject obj : objects) {
				dimension = new Dimension();
				dimension.setModel(this);
				dimension.setId(obj.getLong("id"));
				dimension.setName(obj.getString("name"));
				dimension.setNumber(obj.getString("number"));
				dimension.setShortNumber(obj.getString("shortnumber"));
				dimension.setFieldMapped(obj.getString("fieldmapped"));
				dimension.setMemberModel(obj.getString("membermodel"));
				dimension.setSeq(obj.getInt("dseq"));
				dimension.setPreset(obj.getBoolean("issysdimension"));
				dimension.setVersion(obj.getLong("version"));
				add(dimension);
			}
		}

		//查询维度对应的基础视图
		initBaseViewOnDim();
	}

	/**
	 * 查询维度对应的一些视图
	 */
	private void initBaseViewOnDim(){
		// Picks this model's views whose source is "1" and sets each one as its dimension's base
		// view id; views of unknown dimensions are skipped, and a later row for the same dimension
		// overwrites an earlier one.
		QFBuilder qfBuilder = new QFBuilder("model", "=", getId());
		qfBuilder.add("source", "=", "1");
		DynamicObjectCollection objects = QueryServiceHelper.query("eb_dimensionview",
				"dimension,id", qfBuilder.toArray());
		objects.forEach(object -> {
			Long dimId = object.getLong("dimension");
			Long viewId = object.getLong("id");
			Dimension dimension = dimensionMap.get(dimId);
			if(dimension != null && viewId != null){
				dimension.setBaseViewId(viewId);
			}
		});

	}

	/**
	 * 加载共享对象
	 */
	public void buildShareMembers() {
		// Built into a new map and swapped in whole, so a non-EB model always ends with no share
		// members.
		Map<Long, Map<Long, List<Member>>> built = new LinkedHashMap<>();
		// Only EB models load share members; a missing result from the cache load leaves an empty
		// map installed.
		if (isModelByEB()) {
			QFBuilder builder = new QFBuilder();
			builder.add("model", "=", getId());
			Map<Object, DynamicObject> shareMembers = BusinessDataServiceHelper.loadFromCache("eb_dimsharemember",
					"id, number, name, longnumber, level, memberid, parent, dimension",
					builder.toArrays());

			if (shareMembers == null) {
				this.shareMembers = built;
				return;
			}
			Map<Long, List<Member>> shareMemberMap = null;
			List<Member> members = null;
			Member shareMember = null;
			for (DynamicObject share : shareMembers.values()) {
				shareMember = new Member();
				// The member id comes from the share row's memberid, not from the share row's own
				// id.
				shareMember.setId(share.getLong("memberid"));
				shareMember.setName(share.getString("name"));
				shareMember.setNumber(share.getString("number"));
				shareMember.setLongNumber(share.getString("longnumber"));
				shareMember.setLevel(share.getInt("level"));

				// Members are grouped first by their dimension id and then by their parent member
				// id.
				shareMemberMap = built.computeIfAbsent(share.getLong("dimension.id"), f -> Maps.newLinkedHashMap());
				members = shareMemberMap.computeIfAbsent(share.getLong("parent"), f -> Lists.newArrayList());
				members.add(shareMember);
			}
		}
		this.shareMembers = built;
	}

	/**
	 * Base view id to its analysis view ids, cleared only by clear(), which runs on a full
	 * rebuild.
	 */
	private Map<Long, List<Long>> baseViewToAnalyzeViewMap = new ConcurrentHashMap<>();

	/**
	 * 通过基础视图获取分析视图ID
	 * @param baseViewId
	 * @return
	 */
	public List<Long> getAnalyzeViewIdByBaseViewId(@NotNull Long baseViewId){
		// A null loader result is not stored and is fetched again next time; a null baseViewId
		// makes ConcurrentHashMap throw NullPointerException.
		return baseViewToAnalyzeViewMap.computeIfAbsent(baseViewId, k -> DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(baseViewId));
	}
}
