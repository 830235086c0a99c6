/*
 * Drives a list page that shows budget models as a tree grid and runs toolbar actions on the
 * selected rows. Top-level rows come from `epm_model`, filtered by level, enablement, application
 * and the user's permissions. Child rows are inserted only when a node is expanded: saved children
 * are found by parent number, and staged sub-model schemes come from `MainSubModelService`.
 * `beforeItemClick` enforces selection and admin checks before `itemClick` opens the target form,
 * and most opened forms report back through `closedCallBack`, which rebuilds the tree. The
 * quick-search filters live serialized in the page cache, so `refreshTreeView` can rebuild the
 * full tree and then prune it again. Deletion waits for the user to confirm; sync hands the
 * options returned by the sync dialog to a background job.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as the tree-node query, hyperlink and toolbar listener for the page;
 * `queryTreeNodeChildren` loads children lazily when a node is expanded, and `initialize` and
 * `registerListener` hook the grid and toolbar up to this instance.
 */
public class BgmdMainSubModelList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener {
	/**
	 * Key of the tree grid entry; each row carries model id, shownumber, name, permcontrol, sync
	 * info and `mainsubstatus`, where "1" marks a saved model and anything else a staged scheme.
	 */
	private static final String TREEENTRYENTITY = "treeentryentity";
	private static final String EBMODEL = "epm_model";
	private static final String TBLNEW = "tblnew";
	private static final String TBLNEWSUB = "tblnewsub";
	private static final String BAR_MODIFIER = "bar_modifier";
	private static final String TBLDEL = "tbldel";
	private static final String DISTRIBUTE = "distribute";
	private static final String BTNQUERYDATA = "btnquerydata";
	private static final String TBLREFRESH = "tblrefresh";
	private static final String TBLCLOSE = "tblclose";
	private static final String BTN_SYNC = "btn_sync";
	private static final String BTN_SYN_LOG = "btn_syn_log";

	/**
	 * Page-cache key holding the byte-serialized list of quick-search filters; `refreshTreeView`
	 * reads it to decide whether a rebuild must be followed by pruning.
	 */
	private static final String FILTERSEARCH = "filterSearch";
	private static final Log log = LogFactory.getLog(BgmdMainSubModelList.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Fills the grid with the unfiltered top levels as soon as the page's data exists.
		initTreeView(null);
	}

	@Override
	public void initialize() {
		super.initialize();
		TreeEntryGrid memberTree = getControl(TREEENTRYENTITY);
		memberTree.addCellClickListener(this);
		memberTree.addHyperClickListener(this);


		// The filter container is bound to `epm_model` so its fast filters are built against model
		// fields, and its search click goes to `filterContainerSearchClick`.
		FilterContainer fc = this.getControl("filtercontainerap");
		if (fc != null) {
			fc.getContext();
			fc.setBillFormId("epm_model");

			fc.addSearchClickListener(this::filterContainerSearchClick);
		}
	}

	/**
	 * The fast filters are never passed to `initTreeView`; the tree is always rebuilt in full and
	 * then pruned in memory by `searchModel`.
	 */
	private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
		List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
		if (CollectionUtils.isNotEmpty(fastQFilters)) {
			// Caching the filters lets later refreshes after deletes or dialog callbacks reapply
			// the same search.
			getPageCache().put(FILTERSEARCH, ObjectSerialUtil.toByteSerialized(fastQFilters));
			initTreeView(null);
			searchModel(fastQFilters);
		} else {
			// Clearing the cache on an empty search stops `refreshTreeView` from reapplying an
			// older search.
			getPageCache().remove(FILTERSEARCH);
			initTreeView(null);
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	/**
	 * Saved rows open the model home page, while staged rows open the sub-model scheme page for
	 * editing. For a staged row the `model` column holds the id of the `eb_mainsubmodel_base`
	 * record, because `createModelData` copies that id, so the lookup below finds the scheme and
	 * reads its main model.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		int row = hyperLinkClickEvent.getRowIndex();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
		DynamicObject object = entryEntity.get(row);
		// `String.valueOf` turns a null status into "null", so a row without a status is handled
		// as staged.
		boolean isSave = StringUtils.equals("1", String.valueOf(object.get("mainsubstatus")));
		if (isSave) {
			openSaveModel(row);
		} else {
			String model = object.getString("model");
			if (StringUtils.isEmpty(model)) {
				return;
			}
			QFBuilder qfBuilder = new QFBuilder("id", "=", Long.parseLong(model));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id,mainmodel", qfBuilder.toArray());
			// Without a matching scheme record the click is silently ignored.
			if(dynamicObject == null){
				return;
			}
			long mainmodel = dynamicObject.getLong("mainmodel");
			openMainSubModel(false, row, mainmodel, "modify");
		}
	}


	@Override
	public boolean isCheckModel() {
		return false;
	}

	/**
	 * Applies three gates in order: keys outside the exempt list need at least one selected row;
	 * `btn_dimcontrol` needs a sub-model row whose main or sub model the user administers; and
	 * several admin-only keys need exactly one administered row. Setting cancel on the event stops
	 * `itemClick` from running.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		TreeEntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
		int[] selectedRows = treeEntryGrid.getSelectRows();
		// Only these keys may run with nothing selected, such as new, refresh, close and the sync
		// log.
		if (!"import".equals(key) && !TBLNEW.equals(key) && !TBLREFRESH.equals(key) && !TBLCLOSE.equals(key)
				&& !"btn_close".equals(key) && !"testrollback".equals(key)
				&& !StringUtils.equals("btn_syn_log", key)) {
			if (selectedRows.length <1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条执行数据。",
						"BgmdModelList_1", "epm-eb-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		// 维度管控
		if (StringUtils.equals("btn_dimcontrol", key)) {
			// Only the first selected row is checked, even when several are selected.
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY,selectedRows[0]);
			if(entryRowEntity != null){
				// 先判断是不是 子体系
				QFilter qFilter = new QFilter("number", "=", entryRowEntity.getString("shownumber"));
				// Only the `number` of `eb_mainsubmodel_base` is matched against the row's
				// shownumber, so a top-level model with no scheme record is rejected here.
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id, mainmodel", qFilter.toArray());
				if (dynamicObject == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择子体系或孙体系数据。",
							"BgmdMainSubModelList_19", "epm-eb-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}

				long mainModelId = 0L;
				long subModelId = 0L;
				String mainModelName = "";
				String subModelName = "";

				// Ids of the models the current user administers; this same set drives every admin
				// check in this class.
				Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();

				// 获取 主体系 ID
				qFilter = new QFilter("id", "=", dynamicObject.getLong("mainmodel"));
				dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,name", qFilter.toArray());

				if (dynamicObject == null) {
					getView().showTipNotification(ResManager.loadKDString("当前体系的主体系不存在。",
							"BgmdMainSubModelList_20", "epm-eb-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				} else {
					mainModelId = dynamicObject.getLong("id");
					mainModelName = dynamicObject.getString("name");
				}

				// 获取 子体系 ID
				qFilter = new QFilter("shownumber", "=", entryRowEntity.getString("shownumber"));
				dynamicObject = QueryServiceHelper.queryOne("epm_model", "id, name", qFilter.toArray());

				if (dynamicObject == null) {
					getView().showTipNotification(ResManager.loadKDString("当前体系不存在。",
							"BgmdMainSubModelList_20", "epm-eb-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				} else {
					subModelId = dynamicObject.getLong("id");
					subModelName = dynamicObject.getString("name");
				}

				// Being admin of either the main model or the sub model is enough; the click is
				// cancelled only when the user administers neither.
				if (!modelIds.contains(mainModelId) && !modelIds.contains(subModelId)) {
					getView().showTipNotification(ResManager.loadResFormat(
									"当前用户不是子体系( %1 ) 或主体系（%2）的体系管理员，不可查看或修改管控策略。",
									"BgmdMainSubModelList_20", "epm-eb-formplugin", new Object[]{subModelName, mainModelName}));
					evt.setCancel(true);
				}
			}
		}

		// An empty selection never reaches this check, because the first gate already cancelled
		// it, so `itemClick` can safely read `selectedRows[0]` for these keys.
		if ("btn_openadmin".equals(key) || "btn_closeadmin".equals(key) || "btn_announcement".equals(key) || "btn_mntscheme".equals(key) || "btn_executelog".equals(key) || "btn_executeplan".equals(key)) {
			if (selectedRows != null && selectedRows.length > 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
						"BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
				evt.setCancel(true);
			} else if (selectedRows != null && selectedRows.length == 1) {
				Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
				DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, selectedRows[0]);
				if (entryRowEntity != null) {
					QFilter qFilter = new QFilter("id", "=", entryRowEntity.getLong("model"));
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,name", qFilter.toArray());
					// If the row's model id is not found in `epm_model`, the click is allowed to
					// proceed.
					if (dynamicObject != null) {
						if (!ids.contains(dynamicObject.getLong("id"))) {
							getView().showTipNotification(ResManager.loadKDString("仅体系管理员可执行此操作。",
									"BgmdModelList_17", "epm-eb-formplugin", new Object[0]));
							evt.setCancel(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Returns true when `eb_mnt_executeplan` has any row for the model whose status is "1" or "2".
	 */
	private boolean queryExecutePlan(Long modelid) {
		QFilter filter = new QFilter("model", "=", modelid);
		QFilter filter1 = new QFilter("status", "in", new String[]{"1", "2"});
		return QueryServiceHelper.exists("eb_mnt_executeplan", new QFilter[]{filter, filter1});
	}

	/**
	 * Reads only `currentmode` from the cached model and answers true only when it equals the
	 * `ADMIN` index; a missing model gives false.
	 */
	private boolean queryModelCurrentMode(Long modelId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelId, EBMODEL, "currentmode");
		if (dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"))) {
			return true;
		}
		return false;
	}

	/**
	 * Dispatches on the toolbar key. Most branches re-read the grid selection, check that the row
	 * is saved ("1") and that the user administers it, then open a form whose close callback id is
	 * handled in `closedCallBack`.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Opens a blank model form modally; the "modelnew" callback then opens the home page of
		// the model it returns.
		if (TBLNEW.equals(key)) {
			BaseShowParameter param = new BaseShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId(EBMODEL);
			param.setStatus(OperationStatus.ADDNEW);
			CloseCallBack closeCallBack = new CloseCallBack(this, "modelnew");
			param.setCloseCallBack(closeCallBack);

            // The caption is replaced only when the page runs under the "eb" app.
            if (isEb()) {
                param.setCaption(ResManager.loadKDString("费用预算体系", "BgmdModelList_12",
                        "epm-eb-formplugin", new Object[0]));
            }

            getView().showForm(param);
		} else if (DISTRIBUTE.equals(key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。",
						"BgmdModelList_2", "epm-eb-formplugin", new Object[0]));
				return;
			}

			boolean isSave = StringUtils.equals("1", String.valueOf(getModel().getValue("mainsubstatus", selectedRows[0])));
			if (isSave) {
				Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
				Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
				if (!modelIds.contains(modelId)) {
					getView().showTipNotification(ResManager.loadResFormat("当前用户不是%1的体系管理员，不可指定该体系的管理员。",
							"BgmdModelList_3", "epm-eb-formplugin", new Object[]{getModel().getValue("name", selectedRows[0])}));
					return;
				}

				Map<String, Object> openParameter = new HashMap<>();
				openParameter.put("formId", "epm_modelperm");

				QFilter qcfPerm = new QFilter("model", "=", modelId);
				FormShowParameter showParameter;
				// Without an `epm_modelperm` record for the model the form opens in ADDNEW with
				// the model id; otherwise it opens that record in EDIT and gets the model name and
				// the id as a string.
				if (!QueryServiceHelper.exists("epm_modelperm", new QFilter[]{qcfPerm})) {
					showParameter = FormShowParameter.createFormShowParameter(openParameter);
					showParameter.setCustomParam("model", modelId);
					showParameter.setStatus(OperationStatus.ADDNEW);
				} else {
					DynamicObject perm = QueryServiceHelper.queryOne("epm_modelperm", "id", new QFilter[]{qcfPerm});
					openParameter.put("pkId", perm.getString("id"));
					showParameter = FormShowParameter.createFormShowParameter(openParameter);
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCustomParam("modelName", getModel().getValue("name", selectedRows[0]));
					showParameter.setCustomParam("modelId", String.valueOf(modelId));
				}
				showParameter.setCaption(ResManager.loadKDString("体系管理员", "BgmdModelList_5",
						"epm-eb-formplugin", new Object[0]));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack closeCallBack = new CloseCallBack(this, DISTRIBUTE);
				showParameter.setCloseCallBack(closeCallBack);
				getView().showForm(showParameter);
			} else {
				getView().showTipNotification(ResManager.loadKDString("暂存状态的不能指定管理员",
						"BgmdMainSubModelList_3", "epm-eb-formplugin", new Object[0]));
			}
		} else if (BAR_MODIFIER.equals(key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改！",
						"BgmdModelList_6", "epm-eb-formplugin", new Object[0]));
				return;
			}

			boolean isSave = StringUtils.equals("1", String.valueOf(getModel().getValue("mainsubstatus", selectedRows[0])));
			if (isSave) {
				Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
				// 只有 体系管理员 才可进行修改体系
				if (CollectionUtils.isNotEmpty(checkModelPer(Sets.newHashSet(modelId)))) {
					getView().showTipNotification(ResManager.loadKDString("只有体系管理员才允许执行该操作。",
							"BgmdMainSubModelList_16", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					CloseCallBack close = new CloseCallBack(this, "modifierclose");
					BaseShowParameter param = new BaseShowParameter();
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.setFormId(EBMODEL);
					param.setPkId(modelId);
					param.setStatus(OperationStatus.EDIT);
					param.setCloseCallBack(close);
					getView().showForm(param);
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("暂存体系无法修改,请点击超链完成体系创建。",
						"BgmdMainSubModelList_0", "epm-eb-formplugin", new Object[0]));
			}
		} else if (BTNQUERYDATA.equals(key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
						"BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));

			if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
				getView().showTipNotification(ResManager.loadResFormat("只有体系管理员才允许进行数据查询，请联系体系管理员处理",
						"BgmdMainSubModelList_4", "epm-eb-formplugin", new Object[]{getModel().getValue("name", selectedRows[0])}));
				return;
			}

			DynamicObjectCollection treeentryentity = this.getView().getModel().getEntryEntity("treeentryentity");
			DynamicObject dynamicObject = treeentryentity.get(selectedRows[0]);
			String shownumber = dynamicObject.getString("shownumber");
			boolean exists = QueryServiceHelper.exists(EBMODEL, new QFilter("shownumber", "=", shownumber).toArray());
			if (exists) {
				openQueryData(key, modelId);
			} else {
				getView().showTipNotification(ResManager.loadKDString("当前所选体系不存在，不能进行数据查询",
						"BgmdMainSubModelList_5", "epm-eb-formplugin", new Object[0]));
			}

		} else if (TBLDEL.equals(key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择数据。",
						"QingAnalysisDsListPlugin_4", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Set<Long> selectIds = new HashSet<>(16);
			Map<Long, String> map = new HashMap<>(16);

			for (int selectedRow : selectedRows) {
				if (StringUtils.equals(String.valueOf(getModel().getValue("mainsubstatus", selectedRow)),
						"1")) {
					selectIds.add(IDUtils.toLong(getModel().getValue("model", selectedRow)));
					map.put(IDUtils.toLong(getModel().getValue("model", selectedRow)),
							String.valueOf(getModel().getValue("name", selectedRow)));
				}
			}
			//只有 体系管理员 才可进行删除体系
			Set<Long> notPerIds = checkModelPer(selectIds);

			if (CollectionUtils.isNotEmpty(notPerIds)) {
				// Names of the models the user does not administer are joined with a full-width
				// comma, and the trailing comma is kept in the message.
				StringBuilder sb = new StringBuilder();
				for (Long notPerId : notPerIds) {
					if (map.containsKey(notPerId)) {
						sb.append(map.get(notPerId)).append("，");
					}
				}
				getView().showTipNotification(ResManager.loadResFormat("%1 不是体系管理员，不能进行删除操作。",
						"BgmdMainSubModelList_17", "epm-eb-formplugin", new Object[]{sb.toString()}));
				return;
			}

			// 判断全部删除的体系 是不是所有子体系
			Set<Long> set = new HashSet<>(16);
			// `getAllSubIds` fills `set` with the sub-models of the selection. Deleting A when A
			// has subs B and C is allowed only if B and C are also selected; selecting A and B
			// alone leaves C out, so `isAll` becomes false.
			BgmdMainSubControlHelper.getInstance().getAllSubIds(set, selectIds);
			boolean isAll = true;
			for (Long id : set) {
				if (!selectIds.contains(id)) {
					isAll = false;
					break;
				}
			}
			//存在不在删除范围内的子体系时，直接提示，不允许删除
			if(!isAll){
				// A business exception, not a tip, aborts this click.
				throw new KDBizException(ResManager.loadKDString("当前体系存在子体系，不允许被删除",
						"BgmdMainSubModelList_6", "epm-eb-formplugin", new Object[0]));
			}

			// Nothing is deleted here; the work runs in `confirmCallBack` under the id
			// "deleteModel" once the user confirms.
			this.getView().showConfirm(ResManager.loadKDString("删除体系的同时会删除其包含的所有维度和所有维度成员，删除成功后无法恢复，确定删除？",
							"BgmdMainSubModelList_7", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteModel", this));
			return;
		} else if (TBLREFRESH.equals(key)) {
			refreshTreeView();
		} else if (TBLNEWSUB.equals(key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
						"BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			boolean isSave = StringUtils.equals("1", String.valueOf(getModel().getValue("mainsubstatus", selectedRows[0])));
			if (isSave) {
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
				long modelId = entryEntity.get(selectedRows[0]).getLong("model");

				// 第3级体系下不允许再新增子体系
				int level = BgmdMainSubControlHelper.getInstance().queryLevel(modelId);
				if (level == 3) {
					getView().showTipNotification(ResManager.loadKDString("系统不允许新增第3级子体系",
							"BgmdMainSubModelList_1", "epm-eb-formplugin", new Object[0]));
					return;
				}

				if (CollectionUtils.isNotEmpty(checkModelPer(Sets.newHashSet(modelId)))) {
					getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才允许新增子体系，请联系体系管理员处理。",
							"BgmdMainSubModelList_15", "epm-eb-formplugin", new Object[0]));
				} else {
					openMainSubModel(true, selectedRows[0], 0L, "addNew");
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("暂存体系无法新增子体系。",
						"BgmdMainSubModelList_1", "epm-eb-formplugin", new Object[0]));
			}
		} else if (TBLCLOSE.equals(key)) {
			getView().close();
		} else if (BTN_SYNC.equals(key)) {
			handleModelSyncItemClick();
		} else if (BTN_SYN_LOG.equals(key)) {
			handleModelSyncLogItemClick();
		} else if ("test".equals(key)) {
			// test
			Set<Long> set = new HashSet<>(16);
			set.add(UserUtils.getUserId());
			long modelId = 1371106870739330048L;
			BgmdMainSubControlHelper.getInstance().sendMessage(this.getView(), modelId, set, null, null);
		} else if(BTNQUERYDATA.equals(key) || "btndeletedata".equals(key)){
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
						"BgmdModelList_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			boolean isSave = StringUtils.equals("1", String.valueOf(getModel().getValue("mainsubstatus", selectedRows[0])));
			if (!isSave) {
				getView().showTipNotification(ResManager.loadKDString("请选择已创建体系。",
						"BgmdMainSubModelList_14", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
			String modelName = String.valueOf(getModel().getValue("name", selectedRows[0]));
			Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
			if (!modelIds.contains(modelId)) {
				getView().showTipNotification(ResManager.loadResFormat("当前用户不是体系“%1”的管理员。",
						"BgmdModelList_11", "epm-eb-formplugin", new Object[]{modelName}));
				return;
			}

			openQueryData(key,modelId);

		} else if( StringUtils.equals("btn_dimcontrol", key)){
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			if (selectedRows.length != 1) {
				getView().showTipNotification(ResManager.loadKDString("请先选择一个子体系。",
						"BgmdModelList_6", "epm-eb-formplugin", new Object[0]));
				return;
			}

			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
			String number = String.valueOf(getModel().getValue("shownumber", selectedRows[0]));
			FormShowParameter param = new FormShowParameter();
			param.setFormId("eb_mainsub_dimcontrol");
			param.setCustomParam("subModelId", modelId);
			param.setCustomParam("subModelNumber", number);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCloseCallBack(new CloseCallBack(this, "dimcontrol"));
			this.getView().showForm(param);
		} else if( StringUtils.equals("btn_openadmin", key)){
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_announcement");
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("modelid", modelId);
			this.getView().showForm(formShowParameter);
		} else if( StringUtils.equals("btn_executelog", key) || StringUtils.equals("btn_executeplan", key)){

			FormShowParameter formShowParameter = new FormShowParameter();
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
			formShowParameter.setCustomParam("model", modelId);
			formShowParameter.setFormId("btn_executelog".equals(key) ? "eb_mnt_executeloglist" : "eb_mnt_executeplanlist");
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setShowTitle(true);
			this.getView().showForm(formShowParameter);
		} else if (StringUtils.equals("btn_closeadmin", key)) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();
			Long modelId = IDUtils.toLong(getModel().getValue("model", selectedRows[0]));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_closeadminmode");
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("modelid", modelId);
			this.getView().showForm(formShowParameter);
		}

	}

	/**
	 * Opens a saved model's home page in the main tab area after the admin check, reusing the tab
	 * if it is already open.
	 */
	private void openSaveModel(int selectedRow) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
		DynamicObject object = entryEntity.get(selectedRow);
		Long modelId = object.getLong("model");
		if (CollectionUtils.isNotEmpty(checkModelPer(Sets.newHashSet(modelId)))) {
			getView().showTipNotification(ResManager.loadKDString("只有体系管理员才允许执行该操作。",
					"BgmdMainSubModelList_16", "epm-eb-formplugin", new Object[0]));
			return;
		}
		IFormView mainPageView = this.getView().getMainView();
		// The page id joins this page's id and the model id, for example "p1" and 42 give "p142",
		// so each model gets one home tab per list page.
		final String pageId = this.getView().getPageId() + modelId;
		// When the main view already holds a view with that id, it is activated and pushed to the
		// client instead of opening a second tab.
		IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
		if (toshowform == null) {
			Map<String, Object> openParameter = new HashMap<>(16);
			openParameter.put("formId", "epm_modelindexview");
			openParameter.put("pkId", modelId.toString());
			FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
			param.setCustomParam("KEY_MODEL_ID", modelId);
			param.setCustomParam("pkId", modelId);
			param.setFormId("epm_modelindexview");
			IFormView parentView = this.getView().getParentView();
			// The parent page id is passed both as the show parameter's parent and as a custom
			// param, and only when this list has a parent view.
			if (parentView != null) {
				param.setParentPageId(parentView.getPageId());
				param.setCustomParam("parentpageid", parentView.getPageId());
			}
			param.setPageId(pageId);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCaption(isEb() ? ResManager.loadKDString("费用预算体系首页", "BgmdModelList_8", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("预算体系首页", "BgmdModelList_9", "epm-eb-formplugin", new Object[0]));
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setStatus(OperationStatus.VIEW);
			// The home page receives the same report type that `getReportType` derives for this
			// list.
			param.setCustomParam("reporttype", getReportType());
			this.getView().showForm(param);
		} else {
			toshowform.activate();
			this.getView().sendFormAction(toshowform);
		}
	}

	/**
	 * 跳转 子体系方案 页面
	 *
	 * @param isSave
	 * @param selectedRow
	 * @param mainmodel 主体系ID，为0时取所选行的体系ID
	 */
	private void openMainSubModel(boolean isSave, int selectedRow, long mainmodel, String modify) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
		DynamicObject object = entryEntity.get(selectedRow);
		long modelId = object.getLong("model");
		modelId = mainmodel == 0 ? modelId : mainmodel;
		FormShowParameter formShow = getFormShow(isSave, modelId);
		formShow.setPageId(this.getView().getPageId() + modify + modelId);
		if (!isSave) {    // 修改， 暂存状态不存在主键ID 直接将需要编辑的参数传递
			String number = object.getString("shownumber");
			DynamicObject mainSubModelId = MainSubModelService.getInstance().getMainSubModelId(number);
			formShow.setCustomParam("modelDyn", SerializationUtils.serializeToBase64(mainSubModelId));
			formShow.setCustomParam("status", modify);
		}
		formShow.setCloseCallBack(new CloseCallBack(this, "closeMainSubModelPage"));
		getView().showForm(formShow);
	}


	/**
	 * Builds the shared base parameters for the `eb_mainsubmodel` page: a titled main tab, the
	 * `isSave` flag and the model id as a string. Callers add a page id, the serialized scheme or
	 * a close callback as they need.
	 */
	private FormShowParameter getFormShow(boolean isSave, long modelId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setShowTitle(true);
		formShowParameter.setFormId("eb_mainsubmodel");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("isSave", isSave);
		formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
		return formShowParameter;
	}

	/**
	 * 权限校验， 是否为主体系管理员（判断自己的权限）
	 *
	 * @param modelId 待校验的体系ID
	 * @return 当前用户不是体系管理员的体系ID
	 */
	private Set<Long> checkModelPer(Set<Long> modelId) {
		Set<Long> set = new HashSet<>(16);
		Set<Long> db = MemberPermHelper.getLimitedModelListByUser();

		for (Long id : modelId) {
			if (!db.contains(id)) {
				set.add(id);
			}
		}
		return set;
	}

	/**
	 * 同步日志
	 */
	private void handleModelSyncLogItemClick() {
		// Opens the sync-log report in a new main tab; it needs no selection, which is why
		// `btn_syn_log` is exempt in `beforeItemClick`.
		ReportShowParameter reportShowParameter = new ReportShowParameter();
		reportShowParameter.setFormId("bgmd_submodelsync_loglist");
		reportShowParameter.setCaption(ResManager.loadKDString("主子体系同步日志查询", "BgmdModelList_14", "epm-eb-formplugin", new Object[0]));
		reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(reportShowParameter);
	}

	/**
	 * 体系同步
	 */
	private void handleModelSyncItemClick() {
		// The map is empty whenever a check failed, and the tip has already been shown, so the
		// dialog is simply not opened.
		Map<Long, Long> selectedMainSubModelIdMap = getSelectedMainSubModelIdMap();
		this.openModelSyncDialog(selectedMainSubModelIdMap);
	}

	/**
	 * The sub-to-main id map reaches the sync dialog as Base64; the dialog's result returns
	 * through the "subModelSync" callback.
	 */
	private void openModelSyncDialog(Map<Long, Long> selectedMainSubModelIdMap) {
		if (selectedMainSubModelIdMap == null || selectedMainSubModelIdMap.size() == 0) {
			return;
		}
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bgmd_submodelsync");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "subModelSync"));
		formShowParameter.setCustomParam("subMainModelIdMap", SerializationUtils.serializeToBase64(selectedMainSubModelIdMap));
		this.getView().showForm(formShowParameter);
	}


	/**
	 * Any exception during loading becomes null, and the caller reads null as a staged row that
	 * cannot be synced.
	 */
	private DynamicObject queryModelDynamicObject(Long modelId) {
		try {
			return BusinessDataServiceHelper.loadSingle(modelId, EBMODEL);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Yields at most one entry, mapping sub-model id to main-model id. The row must be a single
	 * loadable saved model with a parent number, its parent must exist under the current report
	 * type, and the user must administer that parent.
	 */
	private Map<Long, Long> getSelectedMainSubModelIdMap() {
		Map<Long, Long> result = new LinkedHashMap<>(16);
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
		int[] selectedRows = treeEntryGrid.getSelectRows();
		if (selectedRows == null || selectedRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要同步的子体系数据。",
					"BgmdMainSubModelList_8", "epm-eb-formplugin", new Object[0]));
			return result;
		}

		// 获取有效的模型数据
		Object model = getModel().getValue("model", selectedRows[0]);
		Long subModelId = IDUtils.toLong(model);
		// 检查选中的是不是数据
		DynamicObject subModelObj = this.queryModelDynamicObject(subModelId);
		if (subModelObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("该体系是暂存状态，不能进行体系同步。",
					"BgmdMainSubModelList_9", "epm-eb-formplugin", new Object[0]));
			return result;
		}

		String parentnumber = subModelObj.getString("parentnumber");
		if (org.apache.commons.lang3.StringUtils.isBlank(parentnumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要同步的子体系数据。",
					"BgmdMainSubModelList_10", "epm-eb-formplugin", new Object[0]));
			return result;
		}

		String reportType = this.getReportType();

		// The parent is resolved by matching its shownumber to the child's parentnumber, limited
		// to the report type from `getReportType`.
		QFilter qFilter = new QFilter("shownumber", "=", parentnumber);
		qFilter.and("reporttype", "=", reportType);
		DynamicObject parentModelObj = QueryServiceHelper.queryOne(EBMODEL, "id", qFilter.toArray());
		if (parentModelObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("子体系的主体系不存在。",
					"BgmdMainSubModelList_11", "epm-eb-formplugin", new Object[0]));
			return result;
		}

		long mainSubModelId = parentModelObj.getLong("id");

		Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
		// An empty admin set and a parent outside the set both give the same refusal.
		if (CollectionUtils.isEmpty(limitedModelListByUser)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。",
					"BgmdMainSubModelList_12", "epm-eb-formplugin", new Object[0]));
			return result;
		}

		if (!limitedModelListByUser.contains(mainSubModelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。",
					"BgmdMainSubModelList_12", "epm-eb-formplugin", new Object[0]));
			return result;
		}


		result.put(subModelId, mainSubModelId);
		return result;
	}

	/**
	 * Acts only on a Yes to "deleteModel". It re-reads the selection, refuses the whole batch if
	 * any staged row's main model is not in the managed set, deletes saved models through the
	 * "modeldel" operation, removes scheme records, resets parent levels, writes a log and
	 * refreshes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("deleteModel".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
			int[] selectedRows = treeEntryGrid.getSelectRows();

			Set<Long> saveModel = new HashSet<>(16); // 已发布体系
			Set<String> unSaveModel = new HashSet<>(16);// 暂存体系
			StringBuilder stringBuilder = new StringBuilder();

			// Staged rows are authorized against this set, not against the admin set used for
			// saved rows.
			Set<Long> manageModels = ModelUtil.getModelIds(this.getView(), true);

			for (int selectedRow : selectedRows) {
				boolean isSave = StringUtils.equals("1", String.valueOf(getModel().getValue("mainsubstatus", selectedRow)));
				if (isSave) {
					saveModel.add(IDUtils.toLong(getModel().getValue("model", selectedRow)));
					// A saved row's shownumber also goes into `unSaveModel`, so `deleteSubModel`
					// is asked to remove scheme records for saved models as well as staged ones.
					unSaveModel.add(String.valueOf(getModel().getValue("shownumber", selectedRow)));
				} else {
					String shownumber = String.valueOf(getModel().getValue("shownumber", selectedRow));
					DynamicObject mainSubModelId = MainSubModelService.getInstance().getMainSubModelId(shownumber);
					// The scheme's main model id is read from `mainmodel_id`; a main model outside
					// the managed set flags this number as not deletable.
					long id = mainSubModelId.getLong("mainmodel_id");
					if (!manageModels.contains(id)) {
						stringBuilder.append(shownumber).append("、");
					}
					unSaveModel.add(shownumber);
				}
			}

			// One unauthorized staged row cancels the whole deletion; `deleteCharAt` drops the
			// trailing separator from the list of numbers.
			if (stringBuilder.length() > 0) {    // 暂存体系 未权限校验 不能进行 删除
				getView().showTipNotification(ResManager.loadResFormat("您没有 %1 体系的删除权限，仅主体系管理员可以删除暂存的子体系，删除失败。"
						, "BgmdMainSubModelList_6", "epm-eb-formplugin", new Object[]{stringBuilder.deleteCharAt(stringBuilder.length() - 1)}));
				return;
			}

			boolean deleteResult = true;
			// 记录被删除体系的主体系，删除后更新其层级
			Set<Long> parentModelIds = BgmdMainSubControlHelper.getInstance().getMainModel(saveModel);

			DynamicObject[] models = new DynamicObject[0];
			if (CollectionUtils.isNotEmpty(saveModel)) {
				QFilter qFilter = new QFilter("id", "in", saveModel);
				// Full model objects with these fields are loaded because the delete operation
				// takes objects, not ids.
				models = BusinessDataServiceHelper.load(EBMODEL, "id,name,number,shownumber,version,reportType,datasource", qFilter.toArray());

				OperateOption op = OperateOption.create();
				// Both variables name the BGMD app for the operation.
				op.setVariableValue("currbizappid", ApplicationTypeEnum.BGMD.getAppnum());
				op.setVariableValue("appnumber",ApplicationTypeEnum.BGMD.getAppnum());
				OperationResult operationResult = OperationServiceHelper.executeOperate("modeldel",
						"epm_model", models, op);
				// On failure only the first error is shown, and the return below skips scheme
				// removal, level updates, the log and the refresh.
				if (!operationResult.isSuccess()) {
					deleteResult = false;
					if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
						this.getView().showTipNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
					}
				}
			}
			if (!deleteResult) {
				return;
			}
			// 删除 暂存体系
			if (CollectionUtils.isNotEmpty(unSaveModel)) {
				MainSubModelService.getInstance().deleteSubModel(unSaveModel);
			}

			if (CollectionUtils.isNotEmpty(parentModelIds)) {
				// The ids returned by `checkMainSubModelHasSub` for the former parents get level 0
				// through `updateMainSubModelLevel`.
				Set<Long> ids = BgmdMainSubControlHelper.getInstance().checkMainSubModelHasSub(parentModelIds);
				BgmdMainSubControlHelper.getInstance().updateMainSubModelLevel(ids, 0);
			}

			// The log lists the numbers of the deleted saved models, then every number in
			// `unSaveModel`, each followed by a comma.
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dynamicObject : models) {
				sb.append(dynamicObject.getString("number")).append(",");

			}
			for(String unSaveNumber : unSaveModel){
				sb.append(unSaveNumber).append(",");
			}
			writeLog(ResManager.loadKDString("删除体系", "BgmdMainSubLog_5", "epm-eb-formplugin", new Object[0]),
					ResManager.loadResFormat("删除体系 %1 成功", "BgmdMainSubLog_6", "epm-eb-formplugin", new Object[]{sb.toString()}));
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
					"DataCollectionListPlugin_3", "epm-eb-formplugin", new Object[0]));
			refreshTreeView();
		}
	}

	/**
	 * With cached filters the tree is first rebuilt in full, then `searchModel` prunes it, the
	 * same order `filterContainerSearchClick` uses.
	 */
	private void refreshTreeView() {
		String qfilterStr = this.getPageCache().get(FILTERSEARCH);
		if (StringUtils.isEmpty(qfilterStr)) {
			initTreeView(null);
		} else {
			// The cached string is the byte-serialized filter list written by
			// `filterContainerSearchClick`.
			List<QFilter> qFilter = (List<QFilter>) ObjectSerialUtil.deSerializedBytes(qfilterStr);
			initTreeView(null);
			searchModel(qFilter);
		}
	}

	/**
	 * Routes each close callback by its action id; most of them rebuild the tree so changes made
	 * in the closed form show up.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		final String actionId = e.getActionId();
		switch (actionId) {
			case "modelnew":
				// Empty return data means the new-model form closed without saving, so nothing is
				// refreshed or opened.
				if (ObjectUtils.isEmpty(e.getReturnData())) {
					return;
				}
				refreshTreeView();
				FormShowParameter param = new FormShowParameter();
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.getOpenStyle().setTargetKey("_submaintab_");
				param.setFormId("epm_modelindexview");
				param.setStatus(OperationStatus.VIEW);
				// The return data is used directly as the new model's id for its home page.
				param.setCustomParam("KEY_MODEL_ID", e.getReturnData());
				param.setCustomParam("reporttype", getReportType());
				param.setCustomParam("view", getView().getParentView()!=null? this.getView().getParentView().getPageId():null);
				this.getView().showForm(param);
				break;
			case "modifierclose":
				refreshTreeView();
				break;
			case DISTRIBUTE:
				refreshTreeView();
				break;
			case "closeMainSubModelPage":    // 转入子体系方案列表 修改回调
				refreshTreeView();
				break;
			// The sync dialog returns a map holding mainModelId, subModelNumber and type. For
			// "add" a background job is submitted; for "modify" the scheme page reopens with
			// `isSync` set and reports back through "modifySyncScheme".
			case "subModelSync":
				Object returnData = e.getReturnData();
				if (returnData == null) {
					return;
				}
				Map<String, Object> returnParamMap = (Map<String, Object>) returnData;
				Long mainModelId = IDUtils.toLong(returnParamMap.get("mainModelId"));
				// Concatenating with "" turns a missing number into the text "null" rather than a
				// null reference.
				String subModelNumber = returnParamMap.get("subModelNumber") + "";
				Object type = returnParamMap.get("type");
				if (type != null) {
					if (StringUtils.equals("add", type.toString())) {
						this.dispatch(subModelNumber, returnParamMap);
					} else if (StringUtils.equals("modify", type.toString())) {
						FormShowParameter formShowParameter = getFormShow(true, mainModelId);
						DynamicObject mainSubModelScheme = MainSubModelService.getInstance().getMainSubModelId(subModelNumber);
						formShowParameter.setCustomParam("modelDyn", SerializationUtils.serializeToBase64(mainSubModelScheme));
						formShowParameter.setCustomParam("isSync", true);
						formShowParameter.setCloseCallBack(new CloseCallBack(this, "modifySyncScheme"));
						formShowParameter.setCaption(ResManager.loadKDString("主子体系同步方案修改", "BgmdMainSubModelList_13",
								"epm-eb-formplugin", new Object[0]));
						this.getView().showForm(formShowParameter);
					}
				}
				break;
			case "modifySyncScheme":
				Object returnData1 = e.getReturnData();
				if (returnData1 != null) {
					Map<String, Object> returnDataMap = (Map<String, Object>) returnData1;
					Object successTips = returnDataMap.get("successTips");
					Object errorTips = returnDataMap.get("errorTips");
					// A success message takes precedence; the error tip is shown only when no
					// success text came back.
					if (successTips != null) {
						getView().showSuccessNotification(successTips.toString());
					} else if (errorTips != null) {
						getView().showTipNotification(errorTips.toString());
					}
				}
				break;
			case "dimcontrol":
				// Only a returned `Boolean` true produces the success message.
				Boolean dimcontrolReturn = (Boolean) e.getReturnData();
				if(dimcontrolReturn != null && dimcontrolReturn){
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
							"BgmdMainSubModelList_21", "epm-eb-formplugin", new Object[0]));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Submits a realtime background job that syncs one sub-model. Each option value is read as
	 * text, so a missing key becomes "null". The timeout is 7,200,000 ms, which is two hours, and
	 * progress clicks and the final close are handled by the named task classes.
	 */
	private void dispatch(final String subModelNumber, Map<String, Object> syncParam) {
		if (syncParam == null) {
			return;
		}

		// 提交主子体系同步的后台任务
		final String syncBizRule = syncParam.get("syncBizRule") + "";
		final String syncExamine = syncParam.get("syncExamine") + "";
		final String syncTemplate = syncParam.get("syncTemplate") + "";
		final String syncAdd = syncParam.get("syncAdd") + "";
		final String syncDelete = syncParam.get("syncDelete") + "";
		final String syncModify = syncParam.get("syncModify") + "";
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(this.getBizAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName("BgmdMainSubModelSync job");
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setCaption(ResManager.loadKDString("正在主子体系同步", "", "epm-eb-formplugin", new Object[0]));
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(7200000);
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask");
		final Map<String, Object> params = new HashMap<>(16);
		// Despite the key name, the value is the single sub-model number passed in.
		params.put("subModelNumberList", subModelNumber);

		// 同步业务规则
		params.put("syncBizRule", syncBizRule);
		// 同步审批流
		params.put("syncExamine", syncExamine);
		// 同步表单模板
		params.put("syncTemplate", syncTemplate);
		// 同步新增成员
		params.put("syncAdd", syncAdd);
		// 同步删除成员
		params.put("syncDelete", syncDelete);
		// 同步修改成员
		params.put("syncModify", syncModify);

		DynamicObject executeUser = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[] {
				new QFilter("id", "=", this.getUserId())});
		// If the current user has no `bos_user` row, the job is silently not submitted.
		if (executeUser == null) {
			return;
		}
		params.put("executeuser", executeUser.getString("number"));

		jobInfo.setRunByUserId(this.getUserId());
		jobInfo.setParams(params);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
		// The job form receives all of this page's custom params, along with this page's id as
		// parent and its root page id.
		jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		jobFormInfo.setClickClassName("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTaskClick");
		jobFormInfo.setCanBackground(true);
		CloseCallBack closeCallBack = new CloseCallBack("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTaskCallBack",
				"syncSubModelCallBack");
		jobFormInfo.setCloseCallBack(closeCallBack);
		JobForm.dispatch(jobFormInfo, this.getView());
	}

	/**
	 * Gives "4" under the "eb" app, "6" when that app also uses the new EB form, and "7" for any
	 * other app.
	 */
	private String getReportType() {
		String reportType = "4";
		if (isEb()) {
			if (isNewEbForm()) {
				reportType = "6";
			}
		} else {
			reportType = "7";
		}
		return reportType;
	}

	/**
	 * Expands one node by collecting its saved children from `epm_model` by parentnumber and its
	 * staged children from `MainSubModelService` by the row's model id. Saved children come first
	 * in one array, and the rows are inserted right after the expanded row. Rendering uses
	 * `onlyParent` false, so level 2 and 3 models are shown here.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		int rowNumber = evt.getRowKey();
		DynamicObject selectRow = getModel().getEntryRowEntity(TREEENTRYENTITY, rowNumber);
		String shownumber = selectRow.getString("shownumber");

		QFilter qFilter = new QFilter("parentnumber", "=", shownumber);
		DynamicObject[] models = this.getModelDynamicObject(qFilter);
		DynamicObjectCollection dynamicObjects = MainSubModelService.getInstance().querySubModel(selectRow.getLong("model"));
		// The array is sized for both sources; for example 2 saved and 1 staged children give a
		// length of 3, with the staged entry copied to index 2.
		DynamicObject[] allModels = new DynamicObject[models.length + dynamicObjects.size()];
		System.arraycopy(models, 0, allModels, 0, models.length);

		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject[] unSaveModels = this.createModelData(dynamicObjects);
			System.arraycopy(unSaveModels, 0, allModels, models.length, unSaveModels.length);
		}

		Boolean isAllPerm = checkHasAllPerm();
		// Group-node flags are computed for the new children, so each one that has children of its
		// own can be expanded in turn.
		Set<String> hasChildModel = this.hasChildModel(allModels);

		IDataModel iDataModel = this.getModel();
		iDataModel.getDataEntity(true);
		iDataModel.beginInit();

		// The rows are inserted after `rowNumber`, so rendering starts at `rowNumber + 1`;
		// expanding row 4 with three children fills rows 5, 6 and 7.
		iDataModel.batchInsertEntryRow(TREEENTRYENTITY, rowNumber, allModels.length);
		int i = 0;
		int newRow = rowNumber + 1;
		while (i < allModels.length) {
			this.renderTreeView(allModels[i], newRow, hasChildModel, false, isAllPerm);
			i++;
			newRow++;
		}

		// The rows are filled between `beginInit` and `endInit`, and `updateView` then sends the
		// grid to the client.
		iDataModel.endInit();
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * 将暂存体系转为体系数据对象
	 */
	private DynamicObject[] createModelData(DynamicObjectCollection dynamicObjects) {
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return new DynamicObject[0];
		}

		DynamicObject[] result = new DynamicObject[dynamicObjects.size()];
		for (int i = 0; i < dynamicObjects.size(); i++) {
			DynamicObject dynamicObject = dynamicObjects.get(i);
			DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
			model.set("id", dynamicObject.getLong("id"));
			model.set("shownumber", dynamicObject.getString("number"));
			model.set("name", dynamicObject.getString("name"));
			model.set("startfy", dynamicObject.getString("startfy"));
			model.set("mainsubstatus", "0");
			model.set("reporttype", "7");
			model.set("description", dynamicObject.getString("text"));
			result[i] = model;
		}
		return result;
	}


	/**
	 * Collapses `rowCount` consecutive rows starting at `beginRow`, so a begin of 3 and a count of
	 * 2 collapse rows 3 and 4; a count of 0 does nothing.
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}

	// 初始化数据
	private void initTreeView(List<QFilter> qFilters) {
		List<Integer> level = Lists.newArrayList(0, 1);
		QFilter qFilter = new QFilter("level", "in", level);
		if (CollectionUtils.isNotEmpty(qFilters)) {
			for (QFilter filter : qFilters) {
				qFilter.and(filter);
			}
		}
		DynamicObject[] models = this.getModelDynamicObject(setFilter(qFilter));

		// Existing rows are removed first, so each call replaces the whole tree, including any
		// expanded children.
		getModel().deleteEntryData(TREEENTRYENTITY);

		if (models.length > 0) {
			IDataModel iDataModel = this.getModel();
			iDataModel.beginInit();
			iDataModel.batchCreateNewEntryRow(TREEENTRYENTITY, models.length);

			Boolean isAllPerm = this.checkHasAllPerm();
			Set<String> hasChildModel = this.hasChildModel(models);

			for (int i = 0; i < models.length; i++) {
				this.renderTreeView(models[i], i, hasChildModel, true, isAllPerm);
			}

			iDataModel.endInit();
			this.getView().updateView(TREEENTRYENTITY);
		}
	}

	/**
	 * 填充树形分录行，onlyParent 为 true 时跳过 2、3 级体系
	 */
	private void renderTreeView(DynamicObject dynamicObject, int rowKey, Set<String> hasChildModel, Boolean onlyParent, Boolean isAllPerm) {
		if (dynamicObject == null) {
			return;
		}

		if (onlyParent) {
			int levelI = dynamicObject.getInt("level");
			if ((levelI == 2 || levelI == 3)) {
				return;
			}
		}

		DynamicObject row = getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey);
		row.set("model", dynamicObject.getLong("id"));
		row.set("shownumber", dynamicObject.getString("shownumber"));
		row.set("name", dynamicObject.getString("name"));
		row.set("mainsubstatus", dynamicObject.containsProperty("mainsubstatus") ? "0" : "1");
		row.set("startfy", dynamicObject.getString("startfy"));
		row.set("reporttype", dynamicObject.getString("reporttype"));
		row.set("description", dynamicObject.getString("description"));
		row.set("syncstatus", dynamicObject.getString("syncstatus"));
		row.set("syncdate", dynamicObject.getDate("syncdate"));
		row.set("lastsyncuser", dynamicObject.getString("lastsyncuser"));
		String permcontrol = dynamicObject.getString("permcontrol");
		// `beforePackDate` leaves permcontrol empty when the user neither administers the model
		// nor has function permission for it; superusers then get "2" on such rows.
		if(StringUtils.isEmpty(permcontrol) && isAllPerm){
			dynamicObject.set("permcontrol", 2);
		}

		row.set("permcontrol", dynamicObject.getString("permcontrol"));

		if (hasChildModel.contains(row.getString("shownumber"))) {
			row.set("isgroupnode", true);
		}
	}

	/**
	 * Reports whether the current user id appears in `t_perm_superuser` on the "sys" route; one
	 * row is enough for true, and the data set is closed by try-with-resources.
	 */
	private Boolean checkHasAllPerm() {
		String sql = "select fid from t_perm_superuser where fuserid = " + UserUtils.getUserId();
		String sign = "queryPerm";
		try (DataSet ds = DB.queryDataSet(sign, DBRoute.of("sys"), sql)) {
			while (ds.hasNext()) {
				return true;
			}
		}
		return false;
	}

	// 判断是否有子体系
	private Set<String> hasChildModel(DynamicObject[] models) {
		Set<String> set = new HashSet<>(16);

		Set<Long> ids = new HashSet<>(16);
		Set<String> showNumbers = new HashSet<>(16);
		Map<Long, String> map = new HashMap<>(16);
		for (DynamicObject dynamicObject : models) {
			ids.add(dynamicObject.getLong("id"));
			showNumbers.add(dynamicObject.getString("shownumber"));
			map.put(dynamicObject.getLong("id"), dynamicObject.getString("shownumber"));
		}

		// 查询 保存的，在 model中根据 父编码获取所有
		set.addAll(getSaveHasChildModel(showNumbers));

		// 查询 未保存的，未保存的数据 查在子体系表中
		Set<Long> hasChildModelIds = MainSubModelService.getInstance().queryHasSubModel(ids);
		for (Long id : hasChildModelIds) {
			if (map.containsKey(id)) {
				set.add(map.get(id));
			}
		}
		return set;
	}

	/**
	 * 查询 保存的，在 model中根据 父编码获取所有
	 */
	private Set<String> getSaveHasChildModel(Set<String> shownumbers) {
		Set<String> set = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(shownumbers)) {
			QFilter qFilter = new QFilter("parentnumber", "in", shownumbers);
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(EBMODEL, "parentnumber", qFilter.toArray());
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				set.add(dynamicObject.getString("parentnumber"));
			}
		}
		return set;
	}

	/**
	 * Loads the listed fields for the matching models, newest modification first, then overwrites
	 * permcontrol for the current user.
	 */
	private DynamicObject[] getModelDynamicObject(QFilter qFilter) {
		String selectStr = "id,name,shownumber,permcontrol,startfy,reporttype,description,syncstatus,syncdate,lastsyncuser,parentnumber,level,currentmode";
		DynamicObject[] models = BusinessDataServiceHelper.load(EBMODEL, selectStr, qFilter.toArray(), "modifytime desc");
		beforePackDate(models);
		return models;
	}

	/**
	 * Marks each model "1" when the user administers it, "2" when the user only has function
	 * permission for it, and otherwise leaves it null; admin rights win when both apply.
	 */
	private void beforePackDate(DynamicObject[] models) {
		QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
		Set<Long> userPerm = FunPermissionHelper.getAllHasPermModel(new QFilter[]{filter});
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();

		for(DynamicObject object : models){
			object.set("permcontrol", null);
			if(manageModelIds.contains(object.getLong("id"))){
				object.set("permcontrol", "1");
			}else if(userPerm.contains(object.getLong("id"))){
				object.set("permcontrol", "2");
			}
		}
	}


	// 获取过滤条件
	private QFilter setFilter(QFilter qFilter) {
		if (qFilter == null) {
			qFilter = new QFilter("enable", "=", true);
		} else {
			qFilter.and("enable", "=", true);
		}

		if (noNeedDefaultQFilter()) {
			return qFilter;
		}

		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		// 获取父页面的权限
		String billNumber = getParentBillNumber();

		// When opened from the user-assign-permission page, the ids come from the parent entity's
		// effective permissions plus the models the user administers; the report-type limit is
		// added only when the parent's cache names `epm_model`.
		if ("epm_user_assignperm".equals(billNumber)) {
			IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

			if ("epm_model".equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum"))) {
				qFilter.and(new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex())
						.or(new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex()))
						.or(new QFilter("ReportType", "=", ApplicationTypeEnum.BG.getIndex())));
			}
			// 已授权模型
			Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getParentView().getEntityId(), application);
			// 主体系管理员可以授权
			Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();

			ids.addAll(manageModelIds);
			qFilter.and(new QFilter("id", "in", ids));
		} else {
			// A `special_appId` param replaces the app-derived report-type filter with an exact
			// report-type match.
			Object appId = this.getView().getFormShowParameter().getCustomParam("special_appId");
			QFilter qcf;
			if (appId == null) {
				qcf = ModelUtil.getModelQfilterByApp(this.getView());
			} else {
				qcf = new QFilter("ReportType", "=", appId.toString());
			}
			qFilter.and(qcf);

			String entityId = this.getParentBillNumber();

			// 已授权模型
			Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
			// 主体系管理员可以授权
			Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
			Set<Long> perRoleids;
			// The variable-manager parent uses the role lookup that takes the bill number and an
			// extra fixed argument; every other parent uses the plain role lookup.
			if ("epm_variablemanager".equals(billNumber)) {
				perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, billNumber, "47150e89000000ac");
			} else {
				perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId().longValue(), "epm_model", application);
			}

			ids.addAll(manageModelIds);
			ids.addAll(perRoleids);
			// Adds every ancestor of the permitted models, so a permitted sub-model's parents also
			// load and the sub-model stays reachable in the tree.
			getAllModelByIds(ids, ids);
			qFilter.and(new QFilter("id", "in", ids));
		}
		return qFilter;
	}

	/**
	 * Each pass adds the ids in `subIds` to `ids`, collects their non-empty parent numbers, finds
	 * the models with those shownumbers and recurses on their ids. For example, C under B under A:
	 * pass one adds C and finds B, pass two adds B and finds A, pass three adds A and stops when
	 * no further parent is found.
	 */
	private void getAllModelByIds(Set<Long> ids, Set<Long> subIds) {
		if (CollectionUtils.isNotEmpty(subIds)) {
			QFilter qFilter = new QFilter("id", "in", subIds);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EBMODEL, "id,parentnumber,shownumber", qFilter.toArray());
			Set<String> set = new HashSet<>(16);
			// `subIds` is replaced by a new set, so ids collected for the next pass do not change
			// the set this pass queried with.
			subIds = new HashSet<>(16);
			if (CollectionUtils.isNotEmpty(dynamicObjects)) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					if (StringUtils.isNotEmpty(dynamicObject.getString("parentnumber"))) {
						set.add(dynamicObject.getString("parentnumber"));
					}
					ids.add(dynamicObject.getLong("id"));
				}
				QFilter sub = new QFilter("shownumber", "in", set);
				DynamicObjectCollection subs = QueryServiceHelper.query(EBMODEL, "id,parentnumber,shownumber", sub.toArray());
				for (DynamicObject dynamicObject : subs) {
					subIds.add(dynamicObject.getLong("id"));
				}

				if (CollectionUtils.isNotEmpty(subs)) {
					getAllModelByIds(ids, subIds);
				}
			}
		}
	}

	/**
	 * Returns the parent page's entity id, or "" when there is no parent page. For list pages
	 * shown through the generic list, template-tree-list or tree-list forms, it returns the listed
	 * bill form id instead.
	 */
	private String getParentBillNumber() {
		IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (view == null) {
			return "";
		}
		String source = view.getEntityId();
		if (view instanceof ListView && "bos_list".equals(source)) {
			source = ((ListView) view).getBillFormId();
		} else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
			source = ((ListView) view).getBillFormId();
		} else if (view instanceof ListView && "bos_treelist".equals(source)) {
			source = ((ListView) view).getBillFormId();
		}
		return source;
	}

	private boolean noNeedDefaultQFilter() {
		// Only the presence of the param counts; its value is never read.
		return this.getView().getFormShowParameter().getCustomParam("noNeedDefaultQFilter") != null;
	}


	/**
	 * Decides whether the page gets `newEbForm` = "true". modelType "old" leaves it unset and
	 * "new" sets it. Otherwise only a `bos_list` form outside the BGMD app is examined: with no
	 * report type "4" or "6" models it is set, and with some it is set only if one of them has the
	 * BG index.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter listShowParameter = (FormShowParameter) e.getSource();

		String appId = listShowParameter.getAppId();
		String formId = listShowParameter.getFormId();
		String type = (String) listShowParameter.getCustomParam("modelType");
		if ("old".equals(type)) {
			return;
		}

		if ("new".equals(type)) {
			listShowParameter.setCustomParam("newEbForm", "true");
			return;
		}

		if (!"bos_list".equals(formId)) {
			return;
		}

		ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appId);
		if (ApplicationTypeEnum.BGMD == app) {
			return;
		}

		QFilter qFilter = new QFilter("ReportType", "=", "4");
		qFilter.or("ReportType", "=", "6");
		DynamicObjectCollection models = QueryServiceHelper.query(EBMODEL, "ReportType", new QFilter[]{qFilter});
		if (models.size() == 0) {
			listShowParameter.setCustomParam("newEbForm", "true");
			return;
		}
		boolean isNewEb = false;
		for (DynamicObject model : models) {
			String reportType = model.getString("ReportType");
			// 标准预算体系
			if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
				isNewEb = true;
				break;
			}
		}
		if (isNewEb) {
			listShowParameter.setCustomParam("newEbForm", "true");
		}
	}

	/**
	 * 是否为 EB
	 */
	private boolean isEb() {
		return "eb".equals(this.getView().getFormShowParameter().getAppId());
	}

	/**
	 * 打开 数据查询或数据删除页面
	 *
	 * @param key
	 * @param modelId
	 */
	private void openQueryData(String key, Long modelId) {
		FormShowParameter formShow = new FormShowParameter();
		if(BTNQUERYDATA.equals(key)){
			formShow.setFormId("epm_dataanalyse");
		}else if("btndeletedata".equals(key)){
			formShow.setFormId("eb_datadelete");
		}
		formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShow.setCustomParam("MODELID", modelId);
		formShow.setPageId(formShow.getFormId() + "_" + modelId + "_" + this.getView().getPageId());
		this.getView().showForm(formShow);
	}


	/**
	 * Prunes the fully built tree to the rows whose models match the search, together with their
	 * ancestors. Matching group rows are expanded on the spot, so their inserted children are
	 * checked by the same loop. Unmatched rows are then deleted, and the parents of matched rows
	 * are expanded.
	 */
	private void searchModel(List<QFilter> fastQFilters){
		if(CollectionUtils.isEmpty(fastQFilters)){
			return;
		}
		String searchValueBefore = String.valueOf(fastQFilters.get(0).getValue());
		log.info("searchValueBefore:"+searchValueBefore);
		// The search text after the first "#" is lowercased with all "%" removed; for example
		// "x#Bud%" becomes "bud", and a value without "#" keeps its whole text.
		String searchValue = searchValueBefore.trim().substring(searchValueBefore.indexOf("#")+1).toLowerCase().replace("%","");
		Set<String> matchModelNumber = this.getMatchModelNumber(searchValue);
		log.info("searchValueAfter:"+searchValue);
		log.info("matchModelNumber:"+SerializationUtils.toJsonString(matchModelNumber));
		List<Integer>  needDelRows = new ArrayList<>(10);
		Set<Long> needExpandNodeIds = new HashSet<>(16);
		int i = 0;
		// `i` walks the rows until no row is found at that index; rows inserted by expansion come
		// right after `i`, so they are visited next.
		while (this.getModel().getEntryRowEntity(TREEENTRYENTITY,i) != null) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY,i);
			String curModelNumber = rowEntity.getString("shownumber");
			if(matchModelNumber.contains(curModelNumber)){
				// A row's pid is its parent row's id; it is stored so the parent can be expanded
				// after pruning and the match stays visible.
				needExpandNodeIds.add(rowEntity.getLong("pid"));
				//判断当前带匹配编码的子体系存不存在孙体系，若孙体系存在，则将孙体系先加载
				if(rowEntity.getBoolean("isgroupnode")){
					TreeNodeEvent treeNodeEvent = new TreeNodeEvent(this.getControl(TREEENTRYENTITY),rowEntity.get("pid"),rowEntity.get("id"));
					treeNodeEvent.setRowKey(i);
					// The row key tells `queryTreeNodeChildren` where to insert, which also makes
					// those children reachable by this loop.
					this.queryTreeNodeChildren(treeNodeEvent);
				}
			}else{
				needDelRows.add(i);
			}
			i++;
		}

		if(CollectionUtils.isNotEmpty(needDelRows)){
			// The rows are deleted in one call after the scan, so the indexes collected during the
			// scan are not shifted by deletions part-way through.
			this.getModel().deleteEntryRows(TREEENTRYENTITY,needDelRows.stream().mapToInt(Integer::valueOf).toArray());
		}

		this.getView().updateView(TREEENTRYENTITY);
		List<Integer>  needExpandRows = new ArrayList<>(16);
		DynamicObjectCollection entryEntity  =  this.getModel().getEntryEntity(TREEENTRYENTITY);
		List<String> records = new ArrayList<>(10);
		if(CollectionUtils.isNotEmpty(entryEntity)){
			for(DynamicObject object  : entryEntity){
				records.add(object.getString("shownumber")+":"+object.getString("seq"));
				if(object.getBoolean("isgroupnode") && needExpandNodeIds.contains(object.getLong("id"))){
					// `seq` is 1-based, so subtracting 1 gives the grid index to expand.
					needExpandRows.add(object.getInt("seq")-1);
				}
			}
		}
		log.info("newRecords:"+SerializationUtils.toJsonString(records));
		log.info("needExpandRows:"+SerializationUtils.toJsonString(needExpandRows));
		if(CollectionUtils.isNotEmpty(needExpandRows)){
			TreeEntryGrid control = this.getControl(TREEENTRYENTITY);
			control.expandOne(needExpandRows.stream().mapToInt(Integer::valueOf).toArray());
		}
	}


	/**
	 * Starts from the root rows (pid "0") and walks down one level per pass, through saved
	 * children in `epm_model` and staged schemes whose status is false, recording each child's
	 * parent number. Every model whose number or name contains the search text is then returned
	 * along with all its ancestors; for example, root A with child B named "Travel" and a search
	 * for "trav" gives {B, A}.
	 */
	private Set<String> getMatchModelNumber(String searchValue){
		// 记录 能匹配到的模型的 编码
		Set<String> matchMainModelNumber = new HashSet<>(16);
		// 记录体系编码-体系对象的关系
		Map<String, SimpleObject> modelObjects = new HashMap<>(16);
		// 获取第一层的体系
		DynamicObjectCollection models  =  this.getModel().getEntryEntity(TREEENTRYENTITY);
		Set<String> mainModelNumbers = new HashSet<>(10);
		if(CollectionUtils.isNotEmpty(models)){
			for(DynamicObject rowEntity : models){
				if("0".equals(rowEntity.getString("pid"))){
					String showNumber = rowEntity.getString("shownumber");
					mainModelNumbers.add(showNumber);
					modelObjects.put(showNumber,new SimpleObject(rowEntity.getLong("id"),rowEntity.getString("name"),rowEntity.getString("shownumber")));
				}
			}
		}

		// 记录体系编码-父体系编码的关系
		Map<String,String> parentMap = new HashMap<>(16);

		// Each pass queries the children of the current level's numbers and ends when a level has
		// no saved or staged children.
		while(CollectionUtils.isNotEmpty(mainModelNumbers)){
			QFilter qf = new QFilter("parentnumber", "in",mainModelNumbers);
			DynamicObjectCollection query = QueryServiceHelper.query(EBMODEL,"id,parentnumber,shownumber,name", qf.toArray());
			QFBuilder qfBuilder = new QFBuilder("mainmodel.shownumber","in",mainModelNumbers);
			qfBuilder.and("status","=",false);
			DynamicObjectCollection stashModels = QueryServiceHelper.query("eb_mainsubmodel_base","id,name,number,mainmodel.shownumber", qfBuilder.toArray());
			// The set is cleared only after both queries have run, then refilled with this level's
			// numbers to seed the next pass.
			mainModelNumbers.clear();
			if(CollectionUtils.isNotEmpty(query)){
				for(DynamicObject object : query){
					String showNumber = object.getString("shownumber");
					parentMap.put(showNumber,object.getString("parentnumber"));
					modelObjects.put(showNumber,new SimpleObject(object.getLong("id"),object.getString("name"),showNumber));
					mainModelNumbers.add(showNumber);
				}
			}

			if(CollectionUtils.isNotEmpty(stashModels)){
				for(DynamicObject object : stashModels){
					String number = object.getString("number");
					parentMap.put(number,object.getString("mainmodel.shownumber"));
					modelObjects.put(number,new SimpleObject(object.getLong("id"),object.getString("name"),number));
					mainModelNumbers.add(number);
				}
			}
		}

		if(modelObjects.size()>0){
			for(Map.Entry<String,SimpleObject> entry  : modelObjects.entrySet()){
				SimpleObject value = entry.getValue();
				String number = value.getNumber();
				String name = value.getName();
				// Entries without a number or a name are skipped, so the lowercase comparisons
				// below never run on null.
				if(number == null || name == null){
					continue;
				}
				if(value.getNumber().toLowerCase().contains(searchValue) || value.getName().toLowerCase().contains(searchValue)){
					String mainModelNumber = value.getNumber();
					matchMainModelNumber.add(mainModelNumber);
					// Roots have no `parentMap` entry, so the walk stops at the top-level model
					// after adding every ancestor.
					while(parentMap.containsKey(mainModelNumber)){
						mainModelNumber = parentMap.get(mainModelNumber);
						matchMainModelNumber.add(mainModelNumber);
					}
				}
			}

		}
		return matchMainModelNumber;
	}
}
