/*
 * Serves the list page for budget adjustment and transfer bills, including filtering, opening
 * bills, import, export, submit checks and workflow display. The chosen model id and business
 * model id live in the page cache under KEY_MODEL_ID and KEY_BUSMODEL_ID. The filter container
 * callbacks write these keys; getModelId and getBizModelId read them for every later step. On
 * submit, beforeDoOperation loads the selected bills and turns each into header and row dimension
 * strings in buildBillInfoCollection. It then runs the CheckAdjustment or CheckAdjust batch checks
 * and removes failing rows from the selection. It also stores the row count and errors in the page
 * cache, where afterDoOperation reads them to report results. Branches depend on the app: isBgm,
 * isBGModel or the special BGRP app use bgm_ entities with business-model custom dimensions, while
 * isEB uses eb_ entities with model-wide custom dimensions.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustBillListPlugin extends filterContainerModelListPlugin implements BeforeF7SelectListener {
    /**
     * Bill type codes written to the billtype filter and compared against row data: "1" is an
     * adjustment bill and "2" a transfer bill; getFormType falls back to "1" for anything other
     * than "2".
     */
    private final String formType_adjust = "1";
    private final String formType_adjpst = "2";
    private final String billstatus_key = "billstatus";
    /**
     * Ordered detail-row field keys read when building a row's dimension string;
     * buildBillInfoCollection stops at the first key containing "customdim", so only the keys
     * before it are read generically, and initialize may swap in a shorter list.
     */
    private List<String> entryentityKeys = new ArrayList<>(Arrays.asList("Period", "Entity", "Account", "Metric",
	    "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
    private static Log log = LogFactory.getLog(AdjustBillListPlugin.class);
    /**
     * Model number to custom dimension info (seq, number, short number, name, id); stays null
     * until queryAllCustomDimsInfoOfModels runs on an isEB submit, and getCustomDimsByModelCube
     * returns null while it is null.
     */
    private Map<String, DynamicInfoCollection> CustomDimInfo;

    /**
     * Bill id to the non-preset dimensions of the cached business model, as epm_dimension objects;
     * filled by buildBgmDefineds and read both when building row strings and by the bgm batch
     * checks.
     */
    private Map<Long, List<DynamicObject>> definedDimMap = new HashMap<>();

    // 缓存每张单据下各科目的自定义维度
    private Map<Long, Map<Long, Set<Dimension>>> accountDefinedDimMap = new HashMap<>(16);

    /**
     * Lazily computed result of isCheckOrg; null means not yet known.
     */
    private Boolean isCheckOrg = null;

    @Override
    public void initialize() {
	// The app checks below pass model id 0L, unlike the isBgm/isBGModel/isEB helpers further down,
	// which pass the cached model id.
	super.initialize();
	if (AdjustUtil.isBgm(this.getView(), 0L) || AdjustUtil.isBG(this.getView(), 0L)
		|| NewEbAppUtil.isSpecialBGRPApp(getView())) {
	    // These apps drop Period from the row keys but keep Metric, so a row string starts
	    // Entity|Account|Metric.
	    entryentityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "customdim1", "customdim2",
		    "customdim3", "customdim4", "customdim5", "customdim6"));
	} else if (AdjustUtil.isEB(this.getView(), 0L)) {
	    // isEB keeps Period but drops Metric; any other app keeps the full default list with both.
	    entryentityKeys = new ArrayList<>(Arrays.asList("Period", "Entity", "Account", "customdim1", "customdim2",
		    "customdim3", "customdim4", "customdim5", "customdim6"));
	}
    }

    /**
     * Looks for an enabled plugin on the bill entity's list form config whose class implements
     * EpmCustomInterface and takes its isCheckOrg answer; if several match, the last one wins. A
     * result is cached only once an implementation is found, so when none exists the scan is
     * repeated on each call. Any exception while creating instances ends the scan and keeps what
     * was found so far.
     */
    private boolean isCheckOrg() {
	if (isCheckOrg == null) {
	    IFormView formView = this.getView();
	    if (formView == null) {
		// Returns early without caching, so a later call with a view can still compute the value.
		return false;
	    }
	    // 获取目标实体id
	    String entityId = ((ListView) formView).getBillFormId();
	    FormConfig formConfig = FormMetadataCache.getListFormConfig(entityId);
	    // 从列表插件中查找自定义接口实现
	    if (formConfig != null) {
		List<Plugin> plugins = formConfig.getPlugins();
		try {
		    for (Plugin plugin : plugins) {
			String className = plugin.getClassName();
			if (className != null && plugin.isEnabled()) {
			    // Each plugin class is instantiated by name only to ask whether it implements the
			    // interface.
			    Object instance = TypesContainer.createInstance(className);
			    if (instance instanceof EpmCustomInterface) {
				EpmCustomInterface customInterface = (EpmCustomInterface) instance;
				isCheckOrg = customInterface.isCheckOrg();
			    }
			}
		    }
		} catch (Exception ignored) {

		}
	    }
	}

	// An unset result counts as false.
	return isCheckOrg == null ? false : isCheckOrg;
    }

    private boolean isEB() {
	return AdjustUtil.isEB(this.getView(), getModelId());
    }

    private boolean isBGModel() {
	return AdjustUtil.isBG(this.getView(), getModelId());
    }

    private boolean isBgm() {
	return AdjustUtil.isBgm(this.getView(), getModelId());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
	// Only the "model.name" column is handled; its combo items are rebuilt from the models loaded
	// below.
	List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
	List<FilterColumn> modelFilterColumns = commonFilterColumns.stream()
		.filter(e -> "model.name".equals(e.getFieldName())).collect(Collectors.toList());
	// Without a model column nothing is initialised, including the business model defaults.
	if (CollectionUtils.isEmpty(modelFilterColumns)) {
	    return;
	}
	CommonFilterColumn modelFilterColumn = (CommonFilterColumn) modelFilterColumns.get(0);
	// 从条件获取查询选择的模型id
	ControlFilters controlFilters = modelFilterColumn.getContext().getControlFilters();
	// A model.id value preset in the control filters takes priority: it is cached now, so the
	// default chosen below and isBGModel read it.
	if (controlFilters != null) {
	    List<Object> modelFilterList = controlFilters.getFilter("model.id");
	    if (CollectionUtils.isNotEmpty(modelFilterList)) {
		String modelIdStr = modelFilterList.get(0).toString();
		if (StringUtils.isNotEmpty(modelIdStr)) {
		    getPageCache().put("KEY_MODEL_ID", modelIdStr);
		}
	    }
	}
	// 管报和智慧管报初始化不使用业务模型
	if (isBGModel()) {
	    commonFilterColumns.removeIf(filterColumn -> "bizmodel.name".equals(filterColumn.getFieldName()));
	}

	// The list is a fresh mutable copy, so the check-org branch can clear it and substitute the
	// app-based filter.
	List<QFilter> modelQFilters = getModelQFilter();
	// 根据应用更改体系过滤

	if (isCheckOrg()) {
	    modelQFilters.clear();
	    modelQFilters.add(ModelUtil.getModelQfilterByApp(getView()));
	}

	// 加载体系
	Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epm_model", "id,name",
		modelQFilters.toArray(new QFilter[0]));
	// Collects combo items and a set of valid model ids; the id set is used to test whether the
	// user's previous selection still exists.
	List<ComboItem> modelList = new ArrayList<>(modelMap.size());
	Set<Long> modelIds = new HashSet<>(modelMap.size());
	// 清除下拉框多余数据
	modelFilterColumn.getComboItems().clear();
	modelMap.values().forEach(e -> {
	    modelIds.add(e.getLong("id"));
	    modelList.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
	});
	// With no models at all the page cannot work, and the else branch throws a "no model" business
	// exception.
	if (CollectionUtils.isNotEmpty(modelList)) {
	    modelFilterColumn.setComboItems(modelList);

		// Default order: a cached model id first, otherwise the first loaded model.
		if (StringUtils.isNotEmpty(getPageCache().get("KEY_MODEL_ID"))) {
			modelFilterColumn.setDefaultValue(getPageCache().get("KEY_MODEL_ID"));
	    } else {
		modelFilterColumn.setDefaultValue(modelList.get(0).getValue());
	    }
		// When nothing was cached, the user's last chosen model is used if it is still among the
		// loaded models, otherwise the first item; either way the id is cached, so getModelId is
		// no longer 0 afterwards.
		if (getPageCache().get("KEY_MODEL_ID")==null){
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
		if (IDUtils.isNotNull(modelId) && modelIds.contains(modelId)) {
		    modelFilterColumn.setDefaultValue(modelId.toString());
			getPageCache().put("KEY_MODEL_ID", modelId.toString());
		} else {
			getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
		}
	    }
		Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
	    boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
	    // Only these app types select a business model; other apps skip the business model
	    // default.
	    if (modelId != 0 && (isBgm() || isBGModel()||specialBGRPApp)) {
		// 加载体系下的业务模型
		DynamicObjectCollection bizModelList = QueryServiceHelper.query("eb_businessmodel",
			"id, name, number", new QFilter[] { new QFilter("model.id", "=", modelId) },
			"createdate desc");
		// With no business model under the model, KEY_BUSMODEL_ID keeps whatever it held before.
		if (bizModelList.isEmpty()) {
		    // 不筛选业务模型
		    return;
		}
		boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
		// For isBGModel or the special BGRP app on a new EB model, the newest business model
		// (query ordered createdate desc) is cached without offering a choice.
		if (!isBgm() && newEbModel) {
		    DynamicObject bizModel = bizModelList.get(0);
		    long bizModelId = bizModel.getLong("id");
		    getPageCache().put("KEY_BUSMODEL_ID", Long.toString(bizModelId));
						// 管报和智慧管报初始化不使用业务模型
			if (specialBGRPApp){
			commonFilterColumns.removeIf(filterColumn -> "bizmodel.name".equals(filterColumn.getFieldName()));
		    }
		} else {
		    // isBgm or older models get a business model combo; on the isBGModel path the column
		    // may already be gone, so the combo updates are null-guarded while the cache is still
		    // written.
		    List<FilterColumn> bizModelFilterColumns = commonFilterColumns.stream()
			    .filter(e -> e.getFieldName().equals("bizmodel.name"))
			    .collect(Collectors.toList());
		    // The "bizmodel.name" column may be missing, since on the BG path it was removed earlier;
		    // the business model is then only cached.
		    CommonFilterColumn bizModelFilterColumn = bizModelFilterColumns.isEmpty() ? null
			    : (CommonFilterColumn) bizModelFilterColumns.get(0);
		    // 清除下拉框多余数据
		    if (bizModelFilterColumn != null) {
			bizModelFilterColumn.getComboItems().clear();
		    }
		    // 取用户体系下所选的业务模型，若无则取最新创建
		    Long userSelectModelBizModelId = UserSelectUtils.getUserSelectBusinessModelId(getView(),
			    getModelId());
		    String bizModelId = "";
		    Set<Long> bizModelIds = new HashSet<>(bizModelList.size());
		    List<ComboItem> bizModelComboItems = new ArrayList<>(16);
		    bizModelList.forEach(dynamicObject -> {
			bizModelIds.add(dynamicObject.getLong("id"));
			bizModelComboItems.add(
				new ComboItem(new LocaleString(dynamicObject.getString("name")),
					dynamicObject.getString("id")));
		    });

		    // Example: models ordered [B3 newest, B1]; the default is B3 unless the user's saved
		    // choice is B1, which still exists, so B1 wins; a saved id missing from the list is
		    // ignored.
		    if (!bizModelComboItems.isEmpty()) {
			bizModelId = bizModelComboItems.get(0).getValue();
		    }
		    // 用户已选的业务模型仍存在时优先选中
		    if (IDUtils.isNotNull(userSelectModelBizModelId) && bizModelIds.contains(userSelectModelBizModelId)) {
			bizModelId = String.valueOf(userSelectModelBizModelId);
		    }
		    if (bizModelFilterColumn != null) {
			bizModelFilterColumn.setDefaultValue(bizModelId);
			bizModelFilterColumn.setComboItems(bizModelComboItems);
		    }
		    // 存值
		    getPageCache().put("KEY_BUSMODEL_ID", bizModelId);
		}
	    }
	} else {
	    throw new KDBizException(
		    ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin"));
	}

    }

    @Override
    public boolean isCheckModel() {
	// The base class's model check is turned off when a custom interface requests org-based
	// checking.
	return !isCheckOrg();
    }

    /**
     * Returns a new list each call so callers may clear or extend it without side effects.
     */
    private List<QFilter> getModelQFilter() {
	List<QFilter> modelQFilters = new ArrayList<>(16);
	// 体系过滤
	modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
	return modelQFilters;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	// Records model and business model switches so the next setFilter, F7 and bill opening use the
	// new values; only the first FieldName and Value entries of the current filter are read.
	super.filterContainerSearchClick(args);
	// 记录体系、业务模型的切换
	Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
	if (currentCommonFilter != null) {
	    if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
		Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
		UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		// Caching the model id here is what makes setFilter filter by the newly chosen model.
		getPageCache().put("KEY_MODEL_ID", modelId.toString());
	    } else if ("bizmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
		Long bizModelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
		UserSelectUtils.saveUserSelectBusinessModelId(getView(), getModelId(), bizModelId);
		// Stores the raw filter value string; getBizModelId parses it back to a long.
		getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
	    }
	}

    }

    @Override
    protected Map<String, List<String>> getResetContainerFilterMap() {
	// 当体系做出调整时，需额外清除的单据条件
	List<String> modelFilterList = new ArrayList<>(16);
	// 管报和智慧管报，需清除业务模型
	if (isBgm() || (NewEbAppUtil.isSpecialBGRPApp(getView()) && !NewEbAppUtil.isNewEbModel(this.getModelId()))) {
	    modelFilterList.add("bizmodel.id");
	}
        modelFilterList.add(billstatus_key);
	Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);
	resetContainerFilterMap.put("model.id", modelFilterList);
	return resetContainerFilterMap;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	String fieldName = args.getFieldName();
	// 业务模型过滤
	if ("bizmodel.id".equals(fieldName)) {
	    List<QFilter> qFilters = args.getQfilters();
	    // 根据体系过滤
	    qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));

	} else if ("model.id".equals(fieldName)) {
	    // 体系过滤
	    Object specialApp = getView().getFormShowParameter().getCustomParam("app_special");
	    if (specialApp != null) {
		args.addCustomParam("app_special", specialApp);
	    }
	    List<QFilter> modelQFilter = getModelQFilter();
	    if (isCheckOrg()) {
		modelQFilter.clear();
		// Flags the page cache so the default model filter is not added again alongside the
		// app-based one.
		getPageCache().put("noNeedDefaultQFilter", "true");
		modelQFilter.add(ModelUtil.getModelQfilterByApp(getView()));
	    }
	    args.getQfilters().addAll(modelQFilter);
	}
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
	BillShowParameter showParameter = e.getParameter();
	boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
	long modelId = getModelId();
	if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
	    if (modelId == 0) {
		getView().showTipNotification(ResManager.loadKDString("请先选择体系",
			"AdjustBillListPlugin_17", "epm-eb-formplugin"));
		e.setCancel(true);
	    } else {
		showParameter.setCustomParam("model", getModelId());
		if (isBgm() || isBGModel()||specialBGRPApp) {
		    long bizModelId = getBizModelId();
		    if (bizModelId == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择业务模型",
				"AdjustBillListPlugin_18", "epm-eb-formplugin"));
			e.setCancel(true);
		    }
		    // 传递业务模型和申请人
		    showParameter.setCustomParam("bizmodel", getBizModelId());
		    BillList billlistap = this.getControl("billlistap");
		    ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		    // The applier is copied only when exactly one list row is selected, loading that bill
		    // from cache to read applier.id.
		    if (selectedRows.size() == 1) {
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
			DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache(primaryKeyValue, showParameter.getFormId());
			Long applier = dynamicObject.getLong("applier.id");
			showParameter.setCustomParam("applier", String.valueOf(applier));
		    }
		}
	    }
	}
	// Runs for every opening status, not only new bills; bill type "1" gets adjustment captions,
	// any other type transfer captions, and models that are not new EB models get the shorter
	// caption.
	if(isBGModel()||specialBGRPApp){
	    String formId = showParameter.getFormId();
	    FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
	    if("1".equals(getFormType())){
		formConfig.setCaption(new LocaleString(ResManager.loadKDString("费用预算调整单","AdjustBillListPlugin_26","epm-eb-formplugin",new Object[0])));
		if(!NewEbAppUtil.isNewEbModel(modelId)){
		    formConfig.setCaption(new LocaleString(ResManager.loadKDString("调整单","AdjustBillListPlugin_30","epm-eb-formplugin",new Object[0])));
		}
	    }else {
		formConfig.setCaption(new LocaleString(ResManager.loadKDString("费用预算调剂单","AdjustBillListPlugin_27","epm-eb-formplugin",new Object[0])));
		if(!NewEbAppUtil.isNewEbModel(modelId)){
		    formConfig.setCaption(new LocaleString(ResManager.loadKDString("调剂单","AdjustBillListPlugin_31","epm-eb-formplugin",new Object[0])));
		}
	    }
	    // The caption is set on the form config and that config is handed to the show parameter.
	    showParameter.setFormConfig(formConfig);
	}
    }

    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
	// Registers the toolbar so itemClick receives btn_import and btn_export.
	this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
	super.afterCreateNewData(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
	super.beforeCreateListColumns(args);
	String hiddenKey;
	if (isBgm() || isBGModel() ||NewEbAppUtil.isSpecialBGRPApp(getView())) {
	    hiddenKey = "year.name";
	} else {
	    hiddenKey = "budgetperiods.name";
	}
	// 对不可见字段进行隐藏
	List<IListColumn> columns = args.getListColumns();
	Iterator<IListColumn> iterator = columns.iterator();
	while (iterator.hasNext()) {
	    IListColumn column = iterator.next();
	    if (hiddenKey.equals(column.getListFieldKey())) {
		iterator.remove();
	    }
	}
	args.setListColumns(columns);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
	Long modelId = getModelId();
	// 过滤单据
	QFilter qBillType = new QFilter("billtype", "=", this.getFormType());
	e.getQFilters().add(qBillType);
	QFilter qModelAndBuilder = new QFilter("model.id", "=", modelId);
	e.getQFilters().add(qModelAndBuilder);
	// 处理数据权限的过滤
	List<QFilter> dataPermQFilters = e.getDataPermQFilters();
	// 赋上 where (1=1)
	e.setDataPermQFilters(new ArrayList<>(16));

	// 判断当前用户在所选体系是否为该体系主管
	Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
	// Users who manage the model see every bill of the type; all other users get an ownership
	// filter.
	if (!manageModelIds.contains(modelId)) {
	    // 只能查看自己所拥有的权限
	    Long userId = UserUtils.getUserId();
	    // Example: permission filters [f1, f2] give (applier = user or handler = user) or (f1 and
	    // f2); f1 is extended in place by and.
	    QFilter user = new QFilter("applier.id", "=", userId).or("handler.id", "=", userId);

	    if (dataPermQFilters != null) {
		log.info("AdjustBillListPlugin_preDataPermFilter: " + dataPermQFilters.toString());
		QFilter qFilter = null;
		for (QFilter dataPermQFilter : dataPermQFilters) {
		    if (qFilter == null) {
			qFilter = dataPermQFilter;
			continue;
		    }
		    qFilter.and(dataPermQFilter);
		}
		user.or(qFilter);
	    }

	    log.info("AdjustBillListPlugin_setFilter: " + user.toString());

	    if (dataPermQFilters != null) {
		log.info("AdjustBillListPlugin_preDataPermFilter: " + dataPermQFilters.toString());
	    }

	    e.getQFilters().add(user);
	}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
	super.itemClick(evt);
	String operationKey = evt.getItemKey();
	switch (operationKey) {
	case "btn_import":
	    if (Long.valueOf(0).equals(getModelId())) {
		this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustBillListPlugin_18",
			"epm-eb-formplugin"));
		return;
	    }
	    importBill();
	    break;
	case "btn_export":
	    if (Long.valueOf(0).equals(getModelId())) {
		this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustBillListPlugin_18",
			"epm-eb-formplugin"));
		return;
	    }
	    exportBill();
	    break;
	default:
	}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	super.beforeDoOperation(args);
	FormOperate formOperate = (FormOperate) args.getSource();
	String opType = formOperate.getType();
	ListSelectedRowCollection rows = args.getListSelectedData();
	if (opType.equals("copy")) {
	    // Batch copy is refused by cancelling the operation.
	    if (rows.size() > 1) {
		this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制，请重新选择", "AdjustBillListPlugin_0",
			"epm-eb-formplugin"));
		args.setCancel(true);
	    }
	} else if (opType.equals("submit")) {
	    // 提交单据
	    Set<String> modelIds = new HashSet<>(16);
	    List<Long> rowIds = new ArrayList<>(10);
	    for (ListSelectedRow row : rows) {
		Long id = (Long) row.getPrimaryKeyValue();
		rowIds.add(id);
	    }

	    // Header dimension keys checked per bill; these apps use budgetperiods where isEB uses
	    // Year, and if no branch matches the list stays empty and no header keys are checked.
	    List<String> headDimKeys = new ArrayList<>(16);
	    boolean isBgm = isBgm();
	    boolean isEb = isEB();
	    boolean isBG = isBGModel();
	    boolean isBgrp = NewEbAppUtil.isSpecialBGRPApp(getView());
	    if (isBgm || isBG ||isBgrp) {
		Collections.addAll(headDimKeys, "DataType", "Version", "budgetperiods", "ChangeType", "Currency");
	    } else if (isEb) {
		Collections.addAll(headDimKeys, "DataType", "Version", "Year", "ChangeType", "Currency");
	    }

	    // The same app test picks the entity, so isEB and other apps load from eb_adjustbill.
	    String entity = isBgm || isBG || isBgrp ? "bgm_adjustbill" : "eb_adjustbill";

	    DynamicObject[] bills = BusinessDataServiceHelper.load(rowIds.toArray(),
		    EntityMetadataCache.getDataEntityType(entity));

	    // Gathers distinct model ids so custom dimension info can be queried once for all models.
	    for (DynamicObject bill : bills) {
		String modelId = bill.getString("model.id");
		modelIds.add(modelId);
	    }
	    // 获取所有相关模型的自定义维度信息
	    if (isEb) {
		queryAllCustomDimsInfoOfModels(modelIds);
	    } else if (isBgm || isBG||isBgrp) {
		buildBgmDefineds(bills);
	    }

	    List<String> errorInfos = new ArrayList<>(16);
	    // Builds one info object per bill that passes the basic checks; bills that fail are
	    // reported in errorInfos and left out.
	    DynamicInfoCollection billInfos = buildBillInfoCollection(bills, headDimKeys, errorInfos);

	    // 待验证集中的单据信息
	    List<DynamicInfoCollection.InfoObject> infoList = billInfos.getValues();

	    if (infoList.size() > 0) {
		if (isBgm || isBG ||isBgrp) {
		    // 管报/智慧管报处理
		    List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
		    List<Long> passedBillIds = new ArrayList<>(values.size());
		    // Reloads only the bills that passed the basic checks from bgm_adjustbill for the
		    // batch checks.
		    for (DynamicInfoCollection.InfoObject in : values) {
			String billId = (String) in.getValueByPropName("billId");
			passedBillIds.add(Long.valueOf(billId));
		    }

		    DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIds.toArray(),
			    EntityMetadataCache.getDataEntityType("bgm_adjustbill"));
		    // Bill type "1" goes through CheckAdjustment and any other type through CheckAdjust.
		    if ("1".equals(getFormType())) {
			CheckAdjustment.bgmbatchIsSubmitAdjustment(passedBills, definedDimMap, billInfos);
		    } else {
			CheckAdjust.bgmbatchIsSubmitAdjust(passedBills, definedDimMap, billInfos);
		    }

		} else if (isEb) {
		    if ("1".equals(getFormType())) {
			CheckAdjustment.batchIsSubmitAdjustment(billInfos, headDimKeys, CustomDimInfo);
		    } else {
			CheckAdjust.batchIsSubmitAdjust(billInfos, headDimKeys, CustomDimInfo);
		    }
		}
		// Moves info objects that carry an errorInfo into errorInfos, leaving only bills that
		// passed every check.
		getCheckInfoAndMoveBills(billInfos.getValues(), errorInfos);
	    }

	    // Example: 5 rows selected and 3 info objects left give the title 5 total, 3 succeeded, 2
	    // failed.
	    int allNum = rows.size();
	    if (errorInfos.size() > 0) {
		int sussNum = infoList.size();
		int failNum = allNum - sussNum;
		String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条",
			"AdjustBillListPlugin_2_repair", "epm-eb-formplugin",
			new Object[] { allNum, sussNum, failNum });

		CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errorInfos,
			ResManager.loadKDString("提交结果", "AdjustBillListPlugin_8", "epm-eb-formplugin"), title);

		// With no passing bill the operation is cancelled; otherwise failing rows leave the
		// selection so only passing bills go to the workflow.
		if (sussNum == 0) {
		    args.setCancel(true);
		} else {
		    Iterator<ListSelectedRow> iterator = rows.iterator();
		    List<Object> passedBillIds = billInfos.getAllValOfOneProp("billId");
		    while (iterator.hasNext()) {
			ListSelectedRow row = iterator.next();
			// 未通过核验的单据不进入审批流
			if(!passedBillIds.contains(String.valueOf(row.getPrimaryKeyValue()))){
			    iterator.remove();
			}
		    }
		}

	    }
	    // 通过核验的单据在进入审批流之前，审核不通过状态置为暂存
	    List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
	    List<Long> passedBillIds = new ArrayList<>(values.size());
	    for (DynamicInfoCollection.InfoObject in : values) {
		String billId = (String) in.getValueByPropName("billId");
		passedBillIds.add(Long.valueOf(billId));
	    }

	    DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIds.toArray(),
		    EntityMetadataCache.getDataEntityType(isBgm || isBG ||isBgrp ? "bgm_adjustbill" : "eb_adjustbill"));
	    for (DynamicObject adjustBill : passedBills) {
		String billStatus = adjustBill.getString("billstatus");
		if (AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
		    adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
		}
		AdjustUtil.fillEntityBailOrg(getModelId(), adjustBill);
		SaveServiceHelper.save(new DynamicObject[] { adjustBill });
	    }

	    // rows.size() is taken after failing rows were removed; afterDoOperation subtracts the
	    // operation's success count from it and appends its errors to this list.
	    getPageCache().put("submitRowCount", String.valueOf(rows.size()));
	    getPageCache().put("submitErrorInfos", SerializationUtils.serializeToBase64(errorInfos));

	} else if ("invalid".equals(opType)) {
	    // The first invalid attempt cancels and shows a confirm; confirmCallBack sets the flag and
	    // reinvokes, and this branch then removes the flag so the next invalid asks again.
	    String invalidNeedConfirm = this.getPageCache().get("invalidNeedConfirm");
	    if (StringUtils.isEmpty(invalidNeedConfirm)) {
		// 增加确认
		this.getView().showConfirm(ResManager.loadKDString("记录废弃后将无法恢复，确定要废弃该记录吗？",
			"AdjustBillListPlugin_35", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
			new ConfirmCallBackListener("invalidConfirm", this));
		args.setCancel(true);
	    } else {
		getPageCache().remove("invalidNeedConfirm");
	    }
	}

    }

    /**
     * 构建管报业务模型下的单据明细上自定义维度属性的缓存
     */
    private void buildBgmDefineds(DynamicObject[] bills) {
	for (DynamicObject tempBill : bills) {
	    List<DynamicObject> customDims = new ArrayList<>();
	    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
	    List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
	    for (Dimension dimension : dimensionList) {
		if (!dimension.isPreset()) {
		    DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		    dim.set("id", dimension.getId());
		    dim.set("shortnumber", dimension.getShortNumber());
		    dim.set("number", dimension.getNumber());
		    dim.set("name", dimension.getName());
		    customDims.add(dim);
		}
	    }
	    definedDimMap.put(tempBill.getLong("id"), customDims);

	    Map<Long, Set<Dimension>> accountDimMap = new HashMap<>(16);
	    DynamicObjectCollection adjdetailentity = tempBill.getDynamicObjectCollection("adjdetailentity");
	    for (DynamicObject dynamicObject : adjdetailentity) {
		long account = dynamicObject.getLong("account.id");

		// Rows without an account are skipped and get no expected dimension set.
		if (IDUtils.isNull(account)) {
		    continue;
		}

		DynamicObject accountDy = BusinessDataServiceHelper.loadSingleFromCache(account,
			"epm_accountmembertree");
		long dataSet = accountDy.getLong("dataset.id");

		List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataSet);
		// A repeated account overwrites its entry with the same dataset dimensions.
		accountDimMap.put(account, dimensions.stream().filter(dimension -> !dimension.isPreset())
			.collect(Collectors.toSet()));
	    }
	    accountDefinedDimMap.put(tempBill.getLong("id"), accountDimMap);
	}
    }

    @Override
    public Long getModelId() {
	String strModelId = getPageCache().get("KEY_MODEL_ID");
	Long modelId = 0L;
	if (StringUtils.isNotEmpty(strModelId)) {
	    modelId = Long.valueOf(strModelId);
	}
	return modelId;
    }

    /**
     * Same convention as getModelId: 0 means no business model cached.
     */
    public Long getBizModelId() {
	String strBizModelId = getPageCache().get("KEY_BUSMODEL_ID");
	Long bizModelId = 0L;
	if (StringUtils.isNotEmpty(strBizModelId)) {
	    bizModelId = Long.valueOf(strBizModelId);
	}
	return bizModelId;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
	super.afterDoOperation(eventArgs);
	String operateKey = eventArgs.getOperateKey();
	switch (operateKey) {
	case "refresh":
        clearImportCache();
        refreshBill();
	    break;
	case "submit":
	    // 处理提交错误
	    String submitRowCount = getPageCache().get("submitRowCount");
	    // The list stored by beforeDoOperation's submit branch; operation errors are appended to
	    // it.
	    List<String> submitErrorInfos = (List<String>) SerializationUtils
		    .deSerializeFromBase64(getPageCache().get("submitErrorInfos"));
	    OperationResult result = eventArgs.getOperationResult();
	    result.getAllErrorInfo().forEach(error -> {
		submitErrorInfos.add(error.getMessage());
	    });
	    //计算成功/失败数
	    int succCount =  result.getSuccessPkIds().size();
	    // Example: stored count 3 and 2 successful ids give failCount 1, so the default message is
	    // suppressed and the merged error form is shown.
	    int failCount = Integer.parseInt(submitRowCount) - succCount;
	    String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条", "AdjustBillListPlugin_2_repair", "epm-eb-formplugin", new Object[] { submitRowCount, succCount, failCount});

	    if (failCount > 0) {
		// 有失败时展示错误信息
		result.setShowMessage(false);
		CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), submitErrorInfos,
			ResManager.loadKDString("提交结果", "AdjustBillListPlugin_8", "epm-eb-formplugin"), title);
	    }

	    // Both entries are removed so a later submit starts from fresh values.
	    getPageCache().remove("submitRowCount");
	    getPageCache().remove("submitErrorInfos");
	    break;
	case "invalid":
	    boolean isSuccess = eventArgs.getOperationResult().getValidateResult().isSuccess();
	    if (isSuccess) {
		// Only the first successful id is handled, and it is loaded from bgm_adjustbill whatever
		// the app type.
		Object successPkId = eventArgs.getOperationResult().getSuccessPkIds().get(0);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(successPkId,
			"bgm_adjustbill");
		if (dynamicObject != null) {
		    dynamicObject.set("handler", 0l);
		    SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	    }
	    break;
	case "unsubmit":
	    break;
	default:
	}
    }

    /**
     * Removes every info object carrying a non-empty errorInfo and, when a list is given, appends
     * "bill number plus error" to it.
     */
    private void getCheckInfoAndMoveBills(List<DynamicInfoCollection.InfoObject> infoList, List<String> errorInfos) {
	DynamicInfoCollection.InfoObject info;
	Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
	while (iterator.hasNext()) {
	    info = iterator.next();
	    String billNum = (String) info.getValueByPropName("billno");
	    Object errorInfo = info.getValueByPropName("errorInfo");
	    if (errorInfo != null && StringUtils.isNotEmpty(errorInfo.toString())) {
		if (errorInfos != null) {
		    // 错误信息，去掉末尾分隔符
		    StringBuilder errorMessage = new StringBuilder(errorInfo.toString());
		    // The last two characters of errorInfo are treated as a trailing separator and dropped
		    // before the message is built.
		    errorMessage.setLength(errorMessage.length() - 2);
		    errorInfos.add(ResManager.loadResFormat("单据%1%2", "AdjustBillListPlugin_11_repair",
			    "epm-eb-formplugin", new Object[] { billNum, errorMessage.toString() }));
		}
		iterator.remove();
	    }
	}
    }

    /************** 单据核验信息封装 ******************/
    /**
     * 核验--预处理，合并单据基本信息和明细维度成员组合
     */
    private DynamicInfoCollection buildBillInfoCollection(DynamicObject[] bills, List<String> headDimKeys,
	    List<String> errorInfo) {
	DynamicInfoCollection customDimInfo = null;
	// Column order here must match the addInfo array at the end: modelId, modelCube, billno,
	// billId, headDimStr, entityDimStrs, errorInfo, billtype.
	DynamicInfoCollection billInfos = new DynamicInfoCollection(ResManager.loadKDString(
		"单据信息封装--体系Id,体系cube，单据编码，单据id，单据头维度串，分录维度串集合，错误信息", "AdjustBillListPlugin_13", "epm-eb-formplugin"),
		new String[] { "modelId", "modelCube", "billno", "billId", "headDimStr", "entityDimStrs", "errorInfo",
			"billtype" });
	String formType = null;

	// With a null list passed in, messages go to a local list and are not seen by the caller.
	if (errorInfo == null) {
	    errorInfo = new ArrayList<>(16);
	}

	billLoop: for (DynamicObject bill : bills) {
	    String modelCube = bill.getString("model.number");
	    String modelId = bill.getString("model.id");
	    String billStatus = bill.getString(billstatus_key);
	    String billno = bill.getString("billno");
	    String billId = bill.getString("id");
	    formType = bill.getString("billtype");
	    // Only bills in status A or D are checked further; others get the status message at the
	    // end of the loop.
	    customDimInfo = getCustomDimsByModelCube(modelCube);
	    // 暂存或审核不通过
	    if (billStatus.equals("A") || billStatus.equals("D")) {
		// 单据初始行项
		List<String> vals = new ArrayList<>(16);
		// 验证单据头维度是否有未填的项
		DynamicObject dimVal = null;
		// Multi-value fields add each fbasedataid number and single base data adds its number;
		// anything else counts as missing. Example: D1, V1, FY, C1, CNY give header
		// "D1|V1|FY|C1|CNY".
		for (String key : headDimKeys) {
		    if (bill.get(key) instanceof DynamicObjectCollection) {
			DynamicObjectCollection docs = bill.getDynamicObjectCollection(key);
			for (DynamicObject obj : docs) {
			    vals.add(obj.getDynamicObject("fbasedataid").getString("number"));
			}
		    } else if (bill.get(key) instanceof DynamicObject) {
			dimVal = bill.getDynamicObject(key);
			vals.add(dimVal.getString("number"));
		    } else {
			// 路径不对，或者没有填对单据维度
			errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项%2未填",
				"AdjustBillListPlugin_15_repair", "epm-eb-formplugin", new Object[] { billno, key }));
			continue billLoop;
		    }
		}
		// 判断单据是否填写调整原因
		if (bill.getString("adjustreason").equals("")) {
		    errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项调整原因未填",
			    "AdjustBillListPlugin_16_repair", "epm-eb-formplugin", new Object[] { billno }));
		    // A plain continue here moves on to the next bill, like the labelled continues
		    // elsewhere.
		    continue;
		}
		// 完成单据头维度封装
		String headDimStr = String.join("|", vals.toArray(new String[1]));
		// 遍历行
		DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("adjdetailentity");
		// A bill with no detail rows is rejected.
		if (entryRows.isEmpty()) {
		    errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项调整明细未填",
			    "AdjustBillListPlugin_17_repair", "epm-eb-formplugin", new Object[] { billno }));
		    continue;
		}
		List<String> entityDimStrs = new ArrayList<>(16);
		String rowDimStr = null;
		// 获取自定维度的序列数
		List<Object> dimSeqs = customDimInfo == null ? new ArrayList<>(16)
			: customDimInfo.getAllValOfOneProp("seq");

		// 判断所有分录行是否存在调整数
		Map<String, Boolean> markRowAdjData = new HashMap<>(16);
		// Keyed by the part of ordersign before ':'; a group becomes true once any of its rows has
		// a non-zero adjustment. Example: "1:a" with 0 and "1:b" with 5 make group 1 true, while a
		// lone "2:a" with 0 leaves group 2 false and rejects the bill.
		String rowSign;
		for (DynamicObject row : entryRows) {
		    boolean hasAdjust = false;
		    // vals is reused for each row after the header string was built.
		    vals.clear();
		    for (String key : entryentityKeys) {
			// 自定义维度另行处理
			if (key.contains("customdim")) {
			    // Generic keys end at the first custom dimension; custom dimensions are handled
			    // per app below.
			    break;
			}
			dimVal = row.getDynamicObject(key);
			if (dimVal == null) {
			    errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项%2未填",
				    "AdjustBillListPlugin_15_repair", "epm-eb-formplugin",
				    new Object[] { billno, key }));
			    // A missing fixed dimension on any row rejects the whole bill.
			    continue billLoop;
			}
			vals.add(dimVal.getString("number"));
		    }
		    // 自定义维度层

		    if (isBgm() || isBGModel()||NewEbAppUtil.isSpecialBGRPApp(getView())) {
			// Appends customdim1..customdimN numbers, with N the count of business-model custom
			// dimensions; empty slots are skipped rather than rejected.
			List<DynamicObject> definedDims = definedDimMap.get(bill.getLong("id"));
			for (int i = 0; i < definedDims.size(); i++) {
			    dimVal = row.getDynamicObject("customdim" + (i + 1));
			    if (dimVal != null) {
				vals.add(dimVal.getString("number"));
			    }
			}

			Map<Long, Set<Dimension>> accountDimension = accountDefinedDimMap.get(bill.getLong("id"));

			long account = row.getLong("account.id");

			Set<Dimension> dimensions = accountDimension.get((Long) account);

			DynamicObject dimension = null;

			Set<Long> hasData = new HashSet<>(50);

			// Scans customdim1 to customdim50 for filled members and loads them from
			// epm_userdefinedmembertree to find which dimensions they belong to.
			for (int i = 0; i < 50; i++) {
			    dimension = row.getDynamicObject("customdim" + (i + 1));
			    if (dimension != null) {
				hasData.add(dimension.getLong("id"));
			    }
			}
			Map<Object, DynamicObject> userDefinedMap = BusinessDataServiceHelper
				.loadFromCache(hasData.toArray(), "epm_userdefinedmembertree");

			Set<Long> dimensionIds = new HashSet<>(userDefinedMap.size());
			for (DynamicObject value : userDefinedMap.values()) {
			    dimensionIds.add(value.getLong("dimension.id"));
			}

			// Compares the number of covered dimensions with the account's expected set. Example:
			// expecting {Project, Channel} with only a Project member filled gives 1 against 2,
			// and Channel is reported as missing.
			if (dimensionIds.size() != dimensions.size()) {

			    Set<String> collect = dimensions.stream()
				    .filter(dimension1 -> !dimensionIds.contains(dimension1.getId()))
				    .map(BaseCache::getName).collect(Collectors.toSet());
			    errorInfo.add(ResManager.loadResFormat("单据“%1”有自定义属性%2未填",
				    "AdjustBillListPlugin_20_repair", "epm-eb-formplugin",
				    new Object[] { billno, org.apache.commons.lang3.StringUtils.join(collect, "，") }));
			    continue billLoop;
			}

		    } else if (isEB()) {
			// seq runs 1..k per model in dseq order, so every customdim1..customdimk of the model
			// must be filled on each row.
			for (Object key : dimSeqs) {
			    dimVal = row.getDynamicObject("customdim" + key);
			    if (dimVal == null) {
				errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项%2未填",
					"AdjustBillListPlugin_15_repair", "epm-eb-formplugin",
					new Object[] { billno, key }));
				continue billLoop;
			    }
			    vals.add(dimVal.getString("number"));
			}
		    }

		    // 调剂单填充组号
		    String groupNum = "null";
		    // Transfer bills need a group number on every row; adjustment bills put the literal
		    // "null" in its place.
		    if (formType.equals(formType_adjpst)) {
			groupNum = row.getString("groupnum");
			if (groupNum.equals("")) {
			    errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项调剂组号未填",
				    "AdjustBillListPlugin_18_repair", "epm-eb-formplugin", new Object[] { billno }));
			    continue billLoop;
			}
		    }
		    rowSign = row.getString("ordersign").split(":")[0];
		    // 填充调整数
		    BigDecimal adjustData = row.getBigDecimal("adjustdata");
		    BigDecimal budgetData = row.getBigDecimal("budgetdata");
		    adjustData = row.getBigDecimal("adjustdata");
		    BigDecimal finalData = row.getBigDecimal("finaldata");
		    // Appends "(group@budget@adjust@final)". Example: G1, 100, 20, 120 give
		    // "(G1@100@20@120)", so a row reads "P1|E1|A1|M1|C1|(G1@100@20@120)".
		    vals.add("(" + groupNum + "@" + budgetData.toString() + "@"
			    + adjustData.toString() + "@" + finalData.toString() + ")");

		    if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
			hasAdjust = true;
		    }

		    Object existingFlag = markRowAdjData.get(rowSign);

		    // A group that is already true stays true, so one non-zero row is enough for its
		    // group.
		    if (existingFlag == null || existingFlag.equals(false)) {
			markRowAdjData.put(rowSign, hasAdjust);
		    }

		    // Each row string is kept in entityDimStrs and later matched against rows by the batch
		    // checks.
		    rowDimStr = String.join("|", vals.toArray(new String[1]));
		    entityDimStrs.add(rowDimStr);
		}
		// 遍历结束判断是否所有分录行调整数值都为0(同一序列下)

		if (!markRowAdjData.containsValue(false)) {
		    // 加上cube信息
		    billInfos.addInfo(new Object[] { modelId, modelCube, billno, billId, headDimStr, entityDimStrs, null,
			    formType });
		} else {
		    // Reached when some ordersign group has only zero adjustments.
		    errorInfo.add(ResManager.loadResFormat("单据“%1”有必录项调整数未填",
			    "AdjustBillListPlugin_19_repair", "epm-eb-formplugin", new Object[] { billno }));
		}

	    } else {
		// Bills in any status other than A or D cannot be submitted.
		errorInfo.add(ResManager.loadResFormat("单据“%1”非暂存或审核不通过状态",
			"AdjustBillListPlugin_14_repair", "epm-eb-formplugin", new Object[] { billno }));

	    }

	}
	return billInfos;
    }

    /**
     * Returns null when the map is not built or has no entry for this model number, such as on the
     * non-isEB path.
     */
    private DynamicInfoCollection getCustomDimsByModelCube(String modelCube) {
	DynamicInfoCollection infos = null;
	if (CustomDimInfo != null) {
	    infos = CustomDimInfo.get(modelCube);
	}
	return infos;
    }

    // 查询关联模型的自定义维度信息
    private void queryAllCustomDimsInfoOfModels(Set<String> modelIds) {

	// Queries non-system dimensions (issysdimension 0) of all given models ordered by dseq and
	// rebuilds CustomDimInfo as a whole.
	QFBuilder qb = new QFBuilder("model", "in", IDUtils.toLongs(modelIds));
	qb.add("issysdimension", "=", "0");
	// 按体系查询维度
	DynamicObjectCollection customDims = QueryServiceHelper.query("epm_dimension",
		"number,name,id,model.number,dseq,shortnumber", qb.toArray(), "dseq");
	Map<String, DynamicInfoCollection> custemInfos = new HashMap<>(16);
	int seq = 1;
	if (!customDims.isEmpty()) {
	    for (DynamicObject dim : customDims) {
		// 体系number
		String modelCube = dim.getString("model.number");
		// 维度名称
		String name = dim.getString("name");
		// 维度编码
		String number = dim.getString("number");
		// 维度id
		String id = dim.getString("id");
		String shortNum = dim.getString("shortnumber");
		DynamicInfoCollection dimInfo = custemInfos.get(modelCube);
		if (dimInfo == null) {
		    dimInfo = new DynamicInfoCollection(
			    ResManager.loadKDString("自定义维度信息-序号、编码、简码、名称、id",
				    "AdjustBillListPlugin_16", "epm-eb-formplugin"),
			    new String[] { "controlkey", "seq", "number", "shortNum", "name", "id" });
		    custemInfos.put(modelCube, dimInfo);
		}
		// 序号seq
		seq = dimInfo.getValues().size() + 1;
		dimInfo.addInfo(new Object[] { number, seq, number, shortNum, name, id });
	    }
	}
	CustomDimInfo = custemInfos;
    }

    /**
     * 获取单据类型
     */
    private String getFormType() {
	// Read from the form show parameter; a null or unrecognised value means an adjustment bill.
	String formType = (String) this.getView().getFormShowParameter().getCustomParam("formType");
	if (formType != null && formType.equals(formType_adjpst)) {
	    return formType_adjpst;
	}
	return formType_adjust;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	args.setListDataProvider(new ListDataProvider() {
	    @Override
	    public DynamicObjectCollection getData(int pageStart, int pageSize) {
		// 为当前页单据填充审批人
		long t1 = System.currentTimeMillis();
		DynamicObjectCollection collection = super.getData(pageStart, pageSize);
		List<String> pkId = new ArrayList<>(16);
		collection.forEach(v -> {
		    pkId.add(String.valueOf(v.getPkValue()));
		});
		// The workflow lookup runs only when the page contains rows.
		if (pkId.size() > 0) {
		    try {
			setNextAuditor(collection, pkId);
		    } catch (Exception e) {
			AdjustBillListPlugin.log.info("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常");
		    }
		}
		long t2 = System.currentTimeMillis();
		AdjustBillListPlugin.log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
		return collection;
	    }
	});
    }


    /**
     * Sets handlertext only for bills with workflow status; a failure on a row, such as a missing
     * field, is logged and the next row continues.
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
	Map<String, String> auditorsNameMap = getNextAuditor(pkId);
	collection.forEach(doc -> {
	    String pkIdTemp = String.valueOf(doc.getPkValue());
	    try {
		if (auditorsNameMap.get(pkIdTemp) != null) {
		    doc.set("handlertext", auditorsNameMap.get(pkIdTemp));
		}
	    } catch (Exception e) {
		AdjustBillListPlugin.log.info("下一步审批人字段在列表中不存在");
	    }
	});
    }

    /**
     * 按单据id获取当前审批节点及审批人
     */
    private Map<String, String> getNextAuditor(List<String> pkIds) {
        // For each bill the last status in its list wins, because put overwrites. Example: node
        // "Review" with participant "Finance" gives "Review / Finance"; a blank participant gives
        // just "Review".
        Map<String, String> nodeMap = new HashMap<>();
	String[] ids = new String[pkIds.size()];
	// pkid集合数组的转换
	pkIds.toArray(ids);
	Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
	for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                // 查得到审批人时拼接
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr = nodeStr + " / " + auditor;
                }
                nodeMap.put(pkid, nodeStr);
            });
        }
        return nodeMap;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Clears the selection before reloading, so stale selections do not survive a refresh.
     */
    private void refreshBill() {
	BillList billList = this.getControl("billlistap");
	billList.clearSelection();
	billList.refresh();
    clearImportCache();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
	// Closing the import page triggers the refresh operation, which clears import cache entries
	// and reloads the list through afterDoOperation.
	super.closedCallBack(evt);
	String actionId = evt.getActionId();
	if ("importPage".equals(actionId)) {
	    // 需要refresh,上传内容改变了
	    this.getView().invokeOperation("refresh");
	}

    }

    /**
     * 1.导入
     *
     * 2.根据单据标识来判断走哪个子类
     *
     * 3.具体逻辑放到子类中
     */
    private void importBill() {
	// 添加关闭监听
	CloseCallBack callBack = new CloseCallBack(this, "importPage");
	// 传递模型参数
	Map<String, Object> paramMap = new HashMap<>(16);
	paramMap.put("model", getModelId());
	// 获取实体和实体简称
	String entityKey;
	String entityName;
	// These app types import into bgm_ entities with the overall-budget handler and the business
	// model; isBGModel or the special BGRP app on a new EB model keep the bgm_ entity but show
	// expense-budget names. Transfer bills switch to the adjpst entities.
	boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
	// 管报/智慧管报实体,和费用预算实体不同
	if (isBgm() || isBGModel() || specialBGRPApp) {
	    entityKey = "bgm_adjustbill";
	    entityName = ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin");
	    boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(getModelId());
	    if (isBGModel()||isBGRPBgModel) {
	    	entityName = ResManager.loadKDString("费用预算调整单","AdjustBillListPlugin_26","epm-eb-formplugin",new Object[0]);
	    }
	    if (formType_adjpst.equals(getFormType())) {
		entityKey = "bgm_adjpstbill";
		entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin");
		if (isBGModel()||isBGRPBgModel) {
		    entityName = ResManager.loadKDString("费用预算调剂单","AdjustBillListPlugin_27","epm-eb-formplugin",new Object[0]);
		}
	    }
	    // 传递具体数据处理类
	    paramMap.put("bizmodel", getBizModelId());
	    paramMap.put("IMPORTHANDLERCLASSNAME",
			    "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustImportPlugin");
	} else {
	    entityKey = "eb_adjustbill";
	    entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin");
	    if (formType_adjpst.equals(getFormType())) {
		entityKey = "eb_adjpstbill";
		entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin");
	    }
	    // 传递具体数据处理类
	    paramMap.put("IMPORTHANDLERCLASSNAME",
		    "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustImportPlugin");
	}
	// 使用回调打开导入页
	paramMap.put("billtype", getFormType());
	// The "importPage" callback id is what closedCallBack matches to refresh after import.
	BillImpExpUtils.openImportPage(getView(), entityKey, entityName, paramMap, callBack);

    }

    private void exportBill() {
	// 参数map
	Map<String, Object> params = new HashMap<>(16);
	String billKey;
	// Mirrors importBill's entity and handler choice; EXPORTBILLLISTKEY names the list control to
	// export from, and the factory picks the export start by bill key.
	boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
	params.put("model", getModelId());
	// 管报和智慧管报的实体
	if (isBgm() || isBGModel()||specialBGRPApp) {
	    billKey = "bgm_adjustbill";
	    if (formType_adjpst.equals(getFormType())) {
		billKey = "bgm_adjpstbill";
	    }
	    params.put("bizmodel", getBizModelId());
	    params.put("IMPORTHANDLERCLASSNAME",
		    "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustExportPlugin");
	} else {
	    billKey = "eb_adjustbill";
	    if (formType_adjpst.equals(getFormType())) {
		billKey = "eb_adjpstbill";
	    }
	    params.put("IMPORTHANDLERCLASSNAME",
		    "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustExportPlugin");
	}
	params.put("billtype", getFormType());
	params.put("EXPORTBILLLISTKEY", "billlistap");
	BillExportStart exportStart = BillImpExpStarFactory.getExportStart(billKey, params);
	// 导出数据插件处理
	exportStart.exportData(getView(), params);
    }

    /**
     * 清除导入时产生的缓存数据
     */
    private void clearImportCache() {
        // Clears the per-model keys used during import; example: model 100 clears header100,
        // dimInfo100, bgmheader100 and bgmdimInfo100.
        long modelId = getModelId();
        // 费用预算导入
        getPageCache().put("header" + modelId, null);
        getPageCache().put("dimInfo" + modelId, null);
        // 全面预算导入
        getPageCache().put("bgmheader" + modelId, null);
        getPageCache().put("bgmdimInfo" + modelId, null);
    }

    @Override
    protected String getModelIDFilterKey() {
	// Field key the base class uses to read the model id filter.
	return "model.id";
    }

    @Override
    protected String getModelFilterKey() {
	// Field key of the model name column in the filter container.
	return "model.name";
    }

    @Override
    public String getBGRPSpecialEntity() {
	// Only the special BGRP app on a new EB model uses the nbg entities, chosen by bill type; in
	// every other case it returns null.
	Long modelId = getModelId();
	if (NewEbAppUtil.isSpecialBGRPApp(getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
	    if (formType_adjpst.equals(getFormType())) {
		return "eb_adjpstbill_nbg";
	    }
	    return "eb_adjustbill_nbg";
	}
	return null;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Every item except btn_close goes through the admin-mode check first.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
	// 管理员模式校验，关闭按钮除外
	Set<String> excludeKey = Sets.newHashSet("btn_close");
	AdminModelUtil.checkAdminModeBeforeItemClick(evt,getModelId(),this.getView(),excludeKey);
		// Delete accepts only status A, D or H; an empty selection shows a tip and cancels, while
		// a disallowed status throws and stops the click.
		if ("btn_delete".equals(itemKey)){
	    // 删除校验，只有暂存、审核不通过、废弃的单据才能删除
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // 没有选中
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要操作的行",
                    "AdjustBillListPlugin_32", "epm-eb-formplugin"));
            evt.setCancel(true);
        }
        // 选中不可删除状态的单据
        else {
            for (ListSelectedRow selectedRow : selectedRows) {
                String billStatus = selectedRow.getBillStatus();
				if (!"A".equals(billStatus) && !"D".equals(billStatus) && !"H".equals(billStatus)) {
					throw new KDBizException(ResManager.loadKDString("只能删除暂存、审核不通过、废弃的单据", "AdjustBillListPlugin_33",
							"epm-eb-formplugin"));
                }
            }

        }
				} else if ("btn_dumped".equals(itemKey)) {
			// 废弃单据只能是暂存状态下才能废弃
			BillList billlistap = this.getControl("billlistap");
			// Discarding accepts only status A; the check happens before the operation runs.
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// 没有选中
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择要操作的行",
						"AdjustBillListPlugin_32", "epm-eb-formplugin"));
				evt.setCancel(true);
			}
			// 选中非暂存
			else {
				for (ListSelectedRow selectedRow : selectedRows) {
					String billStatus = selectedRow.getBillStatus();
					if (!"A".equals(billStatus)) {
						throw new KDBizException(ResManager.loadKDString("只能废弃暂存或被驳回的单据", "AdjustBillListPlugin_34",
								"epm-eb-formplugin"));
					}
				}

			}
		}
    }

    @Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes answer sets the flag and reinvokes invalid; any other answer leaves the flag
		// unset, so the operation simply stays cancelled.
		String callBackId = event.getCallBackId();
		if ("invalidConfirm".equals(callBackId)) {
			MessageBoxResult result = event.getResult();
			if (MessageBoxResult.Yes == result) {
				this.getPageCache().put("invalidNeedConfirm", "false");
	this.getView().invokeOperation("invalid");
			}
		}
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 管理员模式校验不通过时禁止穿透
	if (AdminModelUtil.checkAdminModeNeedResult(getModelId(),this.getView())){
	    args.setCancel(true);
	    return;
	}
	super.billListHyperLinkClick(args);
    }
}
