package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预执行分析 查询结果列表页面
 *
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

	private final static String BTN_QUERYANALYSE = "btn_queryanalyse";
	private final static String BTN_SAVESCHEME = "btn_savescheme";
	private final static String BTN_ENJOY = "btn_enjoy";
	private final static String BTN_SHOWNUMBER = "btn_shownumber";
	private final static String SCHEME_ENTITY = "eb_execschemeentity";
	//隐藏空行
	private final static String BTN_CHANGESHOWEPMTY = "btn_changeshowepmty";
	private final static String ENTRYENTITY = "entryentity";
	private final static String ENTRYENTITY1 = "entryentity1";
	private final static String BTN_UNIT = "btn_unit";
	private final static String BTN_LOADMORE = "btn_loadmore";
	private final static String BTN_EXPORTALL = "exportall";
	private final static String BTN_EXPORTEXCEL = "exportexcel";

	private DynamicObject scheme = null;
	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

	private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// A true result from check ends handling of the click.
		if(check(itemKey)) {
			return;
		}
		switch (itemKey) {
			case BTN_QUERYANALYSE:
				// 打开查询分析页面
				openQueryAnalysePage(null, false);
				break;
			case BTN_SAVESCHEME:
				viewSchemePage();
				break;
			case BTN_ENJOY:
				selectShareUsers();
				break;
			case "btn_shownumber0":
			case "btn_shownumber1":
			case "btn_shownumber2":
				// The text after the prefix is the show type value, e.g. "btn_shownumber2" gives
				// "2".
				String showTypeNumber = itemKey.replace(BTN_SHOWNUMBER, "");
				Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
				// Show type, button text and columns are updated only when the grid members were
				// updated successfully.
				if (success) {
					this.setShowType(showTypeNumber);
					String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
					if (show != null) {
						this.updateBtnShow(BTN_SHOWNUMBER, show);
					}
					updateGridColumns();
				}
				break;
			case "btn_showemptyrow":
				// State changes only when the setting actually flips, so clicking the current
				// option again does nothing.
				if (!this.isShowEmpty()) {
					this.setShowEmpty(true);
					showEmptyRowStatusChange();
					this.updateBtnShow(BTN_CHANGESHOWEPMTY, executeAnalyseUtil.getEmptyTypeShow(true));
					removeExpandOptimizationCaches();
				}
				break;
			case "btn_notshowemptyrow":
				if (this.isShowEmpty()) {
					this.setShowEmpty(false);
					showEmptyRowStatusChange();
					this.updateBtnShow(BTN_CHANGESHOWEPMTY, executeAnalyseUtil.getEmptyTypeShow(false));
					removeExpandOptimizationCaches();
				}
				break;
			case BTN_EXPORTALL:
				// Full export is refused when the grid has no rows.
				if (!existQueryData()) {
					this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				export(false);
				break;
			case BTN_EXPORTEXCEL:
				EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY1);
				int[] selectRows = control.getSelectRows();

				// Selected export needs at least one selected grid row.
				if (selectRows == null || selectRows.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExecuteAnalyseReportPlugin_33", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				export(true);
				break;
			case "btn_unit0":
			case "btn_unit2":
			case "btn_unit3":
			case "btn_unit4":
			case "btn_unit6":
			case "btn_unit8":
				// The text after the prefix is the unit value, e.g. "btn_unit6" gives "6". Rows
				// are updated before the new unit is stored.
				String unit = itemKey.replace(BTN_UNIT, "");
				this.updateCurEntryEntityData(unit);
				this.setUnit(unit);
				break;
			case BTN_LOADMORE:
				List<PathItem> pathItems = this.getPathItems();
				// No path items means no query has been run yet.
				if (pathItems.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				String nextPageStartRow = getNextPageStartRow();
				// An empty next page start row means every member row is already loaded.
				if (StringUtils.isEmpty(nextPageStartRow)) {
					this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[]{}));
					return;
				}
				try {
					this.loadMoreRows(pathItems);
				} catch (Exception ex) {
					// Only the message of the caught exception is kept.
					throw new KDBizException(ex.getMessage());
				}
				break;
		}
	}

	/**
	 * 导出
	 */
	private void export(boolean isSelExport) {
		DynamicObject curScheme = this.getCurScheme(null);
		String schemeName = curScheme.getString("name");
		// Export starts at page index 1 with empty rows hidden, whatever page or empty-row setting
		// the grid currently shows.
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
				this.getRowDimKeys(), 1, false);
		this.preDealExportParameter(queryParameter);
		// Export always uses initQueryParam, the full queried range. It does not use
		// curQueryParam, which follows the drill path used by load more.
		queryParameter.setQueryParam((Map<String, List<String>>) this.getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
		AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter,
				this.getSchemeDimension(), (Map) this.getCache("periodRange", HashMap.class, () -> new HashMap<>(16)),
				this.getShowType(), schemeName);
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
		queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
		queryParameter.setColSettings(getSchemeColSettings(null));

		//设置导出已选的行数据
		if (isSelExport) {
			exportParameter.setSelExport(true);
			// Column settings are set on queryParameter before this call because the column keys
			// are read from it.
			exportParameter.setSelExportData(getSelExportData(queryParameter));
		}
		exportParameter.setShowTotal(needShowTotal());
		JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
		// The callback key "analyseExportData" marks this export when the progress form closes.
		jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
		JobForm.dispatch(jobFormInfo, this.getView());
	}

	/**
	 * 选择行的导出数据
	 * @param queryParameter
	 * @return
	 */
	private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
		Map<String, String> entryKeyMapping = this.getDynamicKeyMapping().getEntryKeyMapping();
		List<String> colKeyList = queryParameter.getColKeyList();
		DataEntityPropertyCollection properties = this.getModel().getEntryEntity(ENTRYENTITY1).getDynamicObjectType().getProperties();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY1);
		int[] selectRows = entryGrid.getSelectRows();
		List<Object[]> selExportData = new ArrayList<>(selectRows.length);
		// Rows are exported in the order returned by getSelectRows.
		for (int selectRow : selectRows) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY1, selectRow);
			// Each row gets one cell per column key, in colKeyList order. Columns absent from the
			// entry type, or with empty values, stay null.
			Object[] data = new Object[colKeyList.size()];
			for (int j = 0; j < colKeyList.size(); j++) {
				String colKey = colKeyList.get(j);
				if (properties.containsKey(colKey)) {
					String value = rowEntity.getString(colKey);
					//处理维度列特殊导出,导出需要增加层级如 2_XXX
					if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
						String dimMemText = rowEntity.getString(colKey + "_text");
						if (StringUtils.isNotEmpty(dimMemText)) {
							String pre = rowEntity.getString("spec_level_count");
							// Dimension columns that have a display text are exported as level
							// count, underscore, value. With spec_level_count "2" and value
							// "1001", the cell becomes "2_1001".
							value = pre + "_" + value;
						}
					}
					if (StringUtils.isNotEmpty(value)) {
						data[j] = value;
					}
				}
			}
			selExportData.add(data);
		}
		return selExportData;
	}

	private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter) {
		JobInfo jobInfo = new JobInfo();
		String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", exportParameter.getSchemeName());
		jobInfo.setName(name);
		//指定后台服务中分析导出的任务类
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
		//指定一个任务执行的编号（不能重复）
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setCaption(name);
		jobInfo.setFailNotify(true);
		// 1,800,000 ms is 30 minutes and applies to the background task itself.
		jobInfo.setTimeout(1800000);//30分钟后超时
		//定时任务的类型
		jobInfo.setJobType(JobType.REALTIME);
		//以当前用户身份执行
		jobInfo.setRunByUserId(UserUtils.getUserId());
		//跟随当前应用id
		jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
		//参数设置
		jobInfo.setParams(exportParameter.toMapValues());
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		//20s超时
		jobFormInfo.setTimeout(20000);
		//设置父页面，VIEW
		jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
		return jobFormInfo;
	}

	private void showEmptyRowStatusChange() {
		// The page row cache is cleared first so paging starts over. It is cleared even when no
		// query has run yet.
		this.clearPageRowCache();
		Map<String, List<String>> queryParam = (Map<String, List<String>>) this.getCache("baseQueryParam", HashMap.class, () -> new HashMap<>(16));
		// An empty baseQueryParam means nothing has been queried, so only the toggle state
		// changes.
		if (queryParam.size() == 0) {
			return;
		}
		long dataSetId = this.getDataSetId();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), dataSetId,
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
				this.getRowDimKeys(), this.getPageIndex(), this.isShowEmpty());
		List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
		this.updateRowDims(queryParam, queryParameter, datasets);

		// The initial and current query parameters are both reset to the same map, so any drill
		// path is dropped when the empty-row setting changes.
		this.putCache("initQueryParam", queryParam);
		this.putCache("curQueryParam", queryParam);

		this.initRows(queryParameter, new LoadRowParameter());

		this.updateDefaultPathPanel();

	}

	/**
	 * 加载更多行
	 *
	 * @param pathItems
	 */
	private void loadMoreRows(List<PathItem> pathItems) {
		List<String> rowDimKeys = this.getRowDimKeys();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
				(Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
				(Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
				rowDimKeys, this.getPageIndex(), this.isShowEmpty());
		Map<String, List<String>> queryParam = (Map<String, List<String>>) this.getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
		queryParameter.setQueryParam(queryParam);
		List<String> memberList = null;
		int dimIndex = 0;
		// With the budget period on rows, the max month of every queried budget period is
		// recomputed before loading, overwriting earlier entries for the same period.
		if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
			Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
			if (maxMonthMap == null) {
				maxMonthMap = new HashMap<>(16);
				queryParameter.setMaxMonthMap(maxMonthMap);
			}
			List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
			for (String bPeriod : bPeriods) {
				String minOrMaxPeriodNumber = this.getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false);
				maxMonthMap.put(bPeriod, minOrMaxPeriodNumber);
			}
		}
		String dimKey;
		// A single path item is the root level. No member list is passed, dimIndex stays 0, and
		// the dimension comes from the preExpandDim cache.
		if (pathItems.size() != 1) {
			PathItem pathItem = pathItems.get(pathItems.size() - 1);
			dimKey = pathItem.getDimKey();
			memberList = pathItem.getMemberList();
			dimIndex = rowDimKeys.indexOf(dimKey);
		} else {
			dimKey = (String) this.getCache("preExpandDim", String.class);
		}
		boolean sameDim = this.isSameDim(pathItems, dimKey);
		// On the same dimension, the cached expanded member replaces the entry at dimIndex in the
		// last path item's member list, so that list is changed in place.
		if (sameDim && memberList != null) {
			String expandMember = (String) this.getCache("expandMember", String.class);
			if (StringUtils.isNotEmpty(expandMember)) {
				memberList.set(dimIndex, expandMember);
			}
		}
		LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
		// clearAll false keeps the rows already loaded, and the next page is appended below them.
		loadRowParameter.setClearAll(false);
		loadRowParameter.setSameDim(sameDim);
		loadRowParameter.setLoadMore(true);
		this.initRows(queryParameter, loadRowParameter);
	}

	private boolean existQueryData() {
		int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY1);
		return rowCount != 0;
	}

	private void viewSchemePage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_execanalysescheme");
		// 当前选择方案信息
		DynamicObject curScheme = this.getCurScheme(null);
		// 方案另存为时，新增方案，而不是覆盖原来的方案
		DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
		// Number and name are excluded from the copy because both get a copy index appended below.
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
		//复制方案时，编码和名称加上序号
		String number = curScheme.getString("number");
		String indexStr = executeAnalyseUtil.getCopyIndex(number,SCHEME_ENTITY,this.getModelId());

		// Number and name receive the same suffix, taken from getCopyIndex for this model.
		scheme_copy.set("number", number + indexStr);
		scheme_copy.set("name", scheme.getString("name") + indexStr);

		//引用方案肯定是非预设方案
		scheme_copy.set("ispreset", false);

        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
		// 当前选择方案列设置
		List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
		formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
		formShowParameter.setCustomParam("busModel", this.getDataSetId());
		formShowParameter.setCustomParam("model", this.getModelId());
		if(NewEbAppUtil.isNewEbApp(this.getView())){
			formShowParameter.setCustomParam("newEbForm","true");
		}
		// 支持到页面的时候，增加特殊的参数
		addSpecialParam(formShowParameter);

		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
		this.getView().showForm(formShowParameter);
	}

	private void openQueryAnalysePage(String colMember, boolean needReplace) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY1);
		// A linked query needs at least one selected row.
		if (entryGrid.getSelectRows().length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。",
					"ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin", new Object[]{}));
			return;
		}
		Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(entryGrid.getSelectRows());
		// Only with needReplace is the range of one dimension overridden after it is built from
		// the selected rows.
		if(needReplace){
			this.replaceDimRange(queryDimRange, colMember);
		}
		FormShowParameter formShowParameter = new ReportShowParameter();
		String formId = "eb_relexecuterecord";
		formShowParameter.setCustomParam("model", this.getModelId());
		formShowParameter.setCustomParam("dataset", this.getDataSetId());
		formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
		if(NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())){
			formShowParameter.setCustomParam("newEbForm","true");
			// New-app views and new models open the "_nbg" variant, i.e.
			// "eb_relexecuterecord_nbg".
			formId += "_nbg";
		}
		// 支持到页面的时候，增加特殊的参数
		addSpecialParam(formShowParameter);

		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"eb_relexecuterecord"));
		this.getView().showForm(formShowParameter);
	}

	private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember) {
		//设置列维度对应的成员
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		// With a column member, the first column dimension is pinned to that member. Otherwise the
		// budget period range is replaced by all amount periods.
		if (StringUtils.isNotEmpty(colMember)) {
			Dimension dimension = (Dimension) this.getSchemeDimension().getColDimensions().get(0);
			this.replaceFixMembers(modelCacheHelper, dimension.getNumber(), queryDimRange, colMember);
		} else {
			// 金额日期范围数据
			Set<String> amountRange = (Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16));
			this.replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), queryDimRange, amountRange.toArray(new String[0]));
		}

	}

	private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Map<String, List<Long>> queryDimRange, String... members) {
		List<Long> memberIds = new ArrayList<>(16);
		for (String memberNumber : members) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberNumber);
			memberIds.add(member.getId());
		}
		// The dimension's previous range is overwritten, and no members gives an empty list.
		queryDimRange.put(dimKey, memberIds);
	}

	private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
		List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
		for (Dimension dimension : rowDimensions) {
			String number = dimension.getNumber();
			List<Long> memberIds = new ArrayList<>();
			for (int row : selectRows) {
				DynamicObject rowEntry = this.getModel().getEntryRowEntity(ENTRYENTITY1, row);
				// Grid property keys are "entryentity_" plus the lower-case dimension number, e.g.
				// "Entity" becomes "entryentity_entity".
				String key = ENTRYENTITY + "_" + number.toLowerCase();
				DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
				if (properties != null && properties.containsKey(key)) {
					Long memberId = IDUtils.toLong(rowEntry.getString(key));
					// Rows without the property or with an empty id add nothing. Repeated ids
					// across rows are kept.
					if (IDUtils.isNotEmptyLong(memberId)) {
						memberIds.add(memberId);
					}
				}
			}
			// Every row dimension gets an entry, even when its list is empty.
			queryDimRange.put(number, memberIds);
		}
	}
}
