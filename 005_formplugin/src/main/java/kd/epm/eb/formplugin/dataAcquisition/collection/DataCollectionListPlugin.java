/*
 * Drives a list of collection configuration plans ("eb_collectionconfig") beside a tree of
 * integrated application records ("eb_collectionrecord"), both scoped to the model chosen in the
 * header field. initTree reads the model's records and builds a root, one node per cloud number
 * and one node per record. It serializes the focused node and the whole tree into the page cache
 * under "focusNode" and "rootTree". setFilter, tree clicks, new-bill, delete and enable/disable
 * actions all read the focus back from that cache, so the tree must be built before the list can
 * show rows. Confirm dialogs and the modal add-application form return through confirmCallBack and
 * closedCallBack, keyed by callback ids set where they are opened.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 数据采集应用注册
 * 
 */
public class DataCollectionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, HyperLinkClickListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectionListPlugin.class);
	private static final String MODEL = "model";
	private static final String BILLLIST_KEY = "billlistap";
	private static final String MAPCATTREE = "mapcattree";
	/**
	 * Depth limit passed to every TreeNode.getTreeNode search; the tree built here has only three
	 * levels (root, cloud, application), so a search never needs the full limit.
	 */
	private static final int MAXLEVEL = 10;

	@Override
	public void initialize() {
		super.initialize();
		// Binds the filter panel to the configuration entity, so the filter fields come from
		// eb_collectionconfig.
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("eb_collectionconfig");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Falls back to the model remembered for the user; if none is found, no tree is built, no
		// focus node is cached, and setFilter then hides every row.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
		if (IDUtils.isNull(model)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataCollectionListPlugin_0",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		this.getModel().setValue(MODEL, model);
		// The tree must be built first, because refreshEntry reloads the list through setFilter,
		// which reads the focus node that initTree caches.
		initTree();
		refreshEntry();
	}

	private void refreshEntry() {
		BillList billList = this.getControl(BILLLIST_KEY);
		// Clearing the selection keeps row keys from the previously shown node from staying
		// selected after the list reloads.
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The focus node comes from the page cache rather than the tree control, so it reflects
		// the last initTree or tree click.
		TreeNode focusNode = this.getFocusNode();
		if(focusNode != null) {
			// A cloud-node id that is not numeric reads as 0, and like the root id "0" it matches
			// no application.
			QFilter qFilter = new QFilter("apprecord", "=", IDUtils.toLong(focusNode.getId()));
			// The model condition keeps records of another model out even if an application id
			// matched.
			qFilter.and(new QFilter("model","=",this.getModelId()));
			e.getQFilters().add(qFilter);
		} else {
			e.getQFilters().add(new QFilter("1", "!=", 1));// 没有左侧节点数据不显示
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The two buttons are handled in click, and the toolbar items in itemClick.
		this.addClickListeners(new String[] { "btn_addcat", "btn_delcat" });
		addItemClickListeners("toolbarap");

		TreeView tview = this.getControl(MAPCATTREE);
		tview.addTreeNodeClickListener(this);
		// Registered after this plugin's own listener; the list refresh it triggers depends on the
		// focus node that treeNodeClick has just stored in the page cache.
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				refrushBillList();
			}
		});

		BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
		model.addBeforeF7SelectListener(this);

		BillList control = this.getControl("billlistap");
		control.addHyperClickListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// Finds the clicked node in the cached tree by id and caches it as the new focus; the
		// click is ignored if no tree is cached or the id is not found.
		String rootTree = this.getPageCache().get("rootTree");
		if (StringUtils.isNotEmpty(rootTree) && evt.getNodeId() != null) {
			TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootTree);
			TreeNode node = root.getTreeNode(String.valueOf(evt.getNodeId()), MAXLEVEL);
			if (node != null) {
				putFocusNodeAndRootTree(node, root);
			}
		}
	}

	private void refrushBillList() {
		BillList billList = this.getControl(BILLLIST_KEY);
		// Clears the selection and reloads, the same steps as refreshEntry, so setFilter runs
		// again with the newly focused application.
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case "btn_addcat":
			clickAddCloud();
			break;
		case "btn_delcat":
			clickDeleteCloud();
			break;
		default:
			break;
		}
	}

	private void clickDeleteCloud() {
		TreeNode focusNode = this.getFocusNode();
		if (focusNode != null) {
			// Only application nodes may be deleted: the root id "0" and the node id "FI" are
			// rejected with a tip.
			if(! "0".equals(focusNode.getId()) && ! "FI".equals(focusNode.getId())) {
				// Any configuration still pointing at this application blocks deletion before the
				// confirm dialog is shown; the actual delete runs later in confirmCallBack under
				// "del_data".
				DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig","id",new QFilter[]{new QFilter("apprecord","=",IDUtils.toLong(focusNode.getId()))});
				if(query.size() > 0) {
					throw new KDBizException(ResManager.loadKDString("删除失败。当前应用下有配置方案无法删除。",
							"DataCollectionListPlugin_19", "epm-eb-formplugin", new Object[0]));
				}
				this.getView().showConfirm(ResManager.loadKDString("确认删除?", "DataCollectionListPlugin_2",
						"epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("del_data", this));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的应用。", "DataCollectionListPlugin_1",
						"epm-eb-formplugin", new Object[0]));
			}
		}
	}

	private void deleteDataApply(String focusNodeId) {
		// Deletes the application record and every configuration attached to it in one
		// transaction, unless one of those configurations is enabled.
		if(! this.isStaterPlanByTreeNodeId(focusNodeId)) {
			try (TXHandle tx = TX.required("dataCollection_delete_app")) {
				try {
					DeleteServiceHelper.delete("eb_collectionrecord", new QFilter[] {new QFilter("id", "=", IDUtils.toLong(focusNodeId))});
					DeleteServiceHelper.delete("eb_collectionconfig", new QFilter[] {new QFilter("apprecord", "=", IDUtils.toLong(focusNodeId))});
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataCollectionListPlugin_3",
							"epm-eb-formplugin", new Object[0]));
				} catch (Throwable ex) {
					// Any failure rolls back both deletes, is logged with its stack trace and is
					// rethrown, so the tree is not rebuilt.
					tx.markRollback();
					log.error("--dataCollectionDelete--:\n" + ThrowableHelper.toString(ex));
					throw ex;
				}
			}
			
			// The tree is rebuilt after the transaction block closes; initTree moves the focus to
			// the first remaining application, or to the root if none remain.
			this.initTree();
			this.refreshEntry();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("该应用下有方案已启用,无法删除。", "DataCollectionListPlugin_4", "epm-eb-formplugin", new Object[0]));
		}

	}
	
	private boolean isStaterPlanByTreeNodeId(String focusNodeId) {
		// Returns true as soon as one configuration of the application has status set; with no
		// configurations it returns false.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig","status",new QFilter[]{new QFilter("apprecord","=",IDUtils.toLong(focusNodeId))});
		for(DynamicObject dynamicObject : query) {
			boolean stater = dynamicObject.getBoolean("status");
			if(stater) {
				return true;
			}
		}
		
		return false;
	}

	private void clickAddCloud() {
		// getModelId returns 0 when no model is chosen, so the add form cannot open without a
		// model.
		if(this.getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataCollectionListPlugin_0",
					"epm-eb-formplugin", new Object[0]));
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_collectionnewapply");
		formShowParameter.setShowTitle(Boolean.TRUE);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The modal form receives the model id as a string; its result comes back in
		// closedCallBack under "addCloud".
		formShowParameter.setCustomParam("appNumber", String.valueOf(this.getModelId()));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "addCloud"));
		formShowParameter.setCaption(ResManager.loadKDString("集成应用", "DataCollectionListPlugin_5",
				"epm-eb-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
			String operation = ((FormOperate) args.getSource()).getOperateKey();
			// The list's refresh operation also clears the current selection before reloading.
			if ("refresh".equals(operation)) {
				refreshEntry();
			}
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		switch (key) {
		// Enable and disable share itemClickInvoke, which branches on the key.
		case "btn_invoke":
		case "btn_stop":
			itemClickInvoke(key);
			break;
		case "bar_delete":
			deleteCheckout();
			break;
		default:
			break;
		}
	}

	/**
	 * 删除前校验选中的方案
	 */
	private void deleteCheckout(){
		BillList billList = (BillList)this.getView().getControl(BILLLIST_KEY);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Exactly one row must be selected, because confirmCallBack later deletes only the first
		// selected key.
		if(selectedRows.size() != 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中一行数据。", "DataCollectionListPlugin_17",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		Long value = (Long) selectedRows.getPrimaryKeyValues()[0];
		QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "=", value));
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,status", qfBuilder.toArray());
		for(DynamicObject dynamicObject : load){
			boolean status = dynamicObject.getBoolean("status");
			if (status) {
				throw new KDBizException(ResManager.loadKDString("该方案已启用,无法删除,请停用方案后重试。", "DataCollectionListPlugin_6",
						"epm-eb-formplugin", new Object[0]));
			}
		}
		// Collects the project references from every execution plan entry of the model; a plan
		// with several entries adds one value per entry row.
		List<String> projects = new ArrayList<>(16);
		QFBuilder qfBuilder1 = new QFBuilder("model", "=", this.getModelId());
		DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionexecute", "id,name,entryentity.project", qfBuilder1.toArray());
		query.forEach(e -> projects.add(e.getString("entryentity.project")));
		// Compares ids as strings, so the configuration id is read with getString to match the
		// referenced project values.
		for (DynamicObject dynamicObject : load) {
			String id = dynamicObject.getString("id");
			if (projects.contains(id)) {
				throw new KDBizException(ResManager.loadKDString("该方案已被执行方案引用，不可删除，请去掉引用关系后重试。", "DataCollectionListPlugin_18",
						"epm-eb-formplugin", new Object[0]));
			}
		}
		// The delete itself happens in confirmCallBack under "bar_delete", after the user answers
		// yes.
		this.getView().showConfirm(ResManager.loadKDString("确认删除?", "DataCollectionListPlugin_2",
				"epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("bar_delete", this));
	}
	
	private DynamicObject[] getDynamicStatus() {
		// Loads only id and status of the list's focused row, not of the selected rows.
		BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
		Long id = (Long) billList.getFocusRowPkId();
		QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "=", id));
		return BusinessDataServiceHelper.load("eb_collectionconfig", "id,status", qfBuilder.toArray());
	}

	private void itemClickInvoke(String key) {
		BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);

		// A null result means nothing is selected; getEntrySelectRows has already shown the error.
		List<Long> idList = getEntrySelectRows();
		if (idList == null) {
			return;
		}
		StringBuilder message = new StringBuilder();

		if ("btn_invoke".equals(key)) {
			// Enabling loads every configuration of the model, not just the selected ones, because
			// organisation conflicts are checked against all enabled plans.
			QFBuilder qfBuilder = new QFBuilder(new QFilter("model", "=", this.getModelId()));
			DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,status,entityrang", qfBuilder.toArray());
			List<String> invokeId = new ArrayList<>(16);
			List<DynamicObject> forbidden = new ArrayList<>(16);
			for (DynamicObject dynamicObject : load) {
				boolean sta = dynamicObject.getBoolean("status");
				Long id = dynamicObject.getLong("id");
				// Each enabled plan adds its organisation range to invokeId. Because id is a boxed
				// Long, remove drops it by value, so an already enabled selection is not enabled
				// again.
				if (sta) {
					List<String> entityrang = DataCollectionService.getEntityRang(dynamicObject.getString("entityrang"),
							this.getModelId());
					invokeId.addAll(entityrang);
					idList.remove(id);
				} else {
					if (idList.contains(id)) {
						forbidden.add(dynamicObject);
					}
				}
			}
			List<DynamicObject> saveDyn = new ArrayList<>(16);
			List<DynamicObject> temporary = new ArrayList<>(16);
			// A candidate whose range shares any organisation with an enabled plan is skipped with
			// a conflict message. For example, an enabled plan covering {A,B} blocks a candidate
			// covering {B,C}.
			for (DynamicObject dynamicObject : forbidden) {
				List<String> entityrang = DataCollectionService.getEntityRang(dynamicObject.getString("entityrang"),
						this.getModelId());
				List<String> collect = invokeId.stream().filter(entityrang::contains).collect(Collectors.toList());
				if (collect.size() == 0) {
					temporary.add(dynamicObject);
				} else {
					message.append(ResManager.loadKDString("跳过和已启用的适用组织产生冲突的方案。",
							"DataCollectionListPlugin_14", "epm-eb-formplugin", new Object[0]));
				}
			}
			// Resolves conflicts among the remaining candidates themselves; saveDyn receives only
			// those that can be enabled together.
			recursionProject(temporary, saveDyn);

			// A shorter saveDyn means some candidates conflicted with each other; that message is
			// added only if no conflict with enabled plans was recorded.
			if (temporary.size() != saveDyn.size()
					&& StringUtils.isEmpty(message.toString())) {
				message.append(ResManager.loadKDString("跳过选中方案适用组织产生冲突的。",
						"DataCollectionListPlugin_15", "epm-eb-formplugin", new Object[0]));
			}
			// Success is shown whenever at least one plan was saved, even if others were skipped.
			// With nothing saved, a recorded conflict gives the conflict tip and otherwise the
			// selection was already enabled.
			if (saveDyn.size() > 0) {
				SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[0]));
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DataCollectionListPlugin_8",
						"epm-eb-formplugin", new Object[0]));
			} else if (StringUtils.isNotEmpty(message.toString())){
				this.getView().showTipNotification(ResManager.loadKDString("选中方案的适用组织和已启用方案的适用组织产生冲突。",
						"DataCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("方案已启用。", "DataCollectionListPlugin_20",
						"epm-eb-formplugin", new Object[0]));
			}
			// 记录审计日志
			writeLog(ResManager.loadKDString("启用", "AbstractMultiReportPlugin_65", "epm-eb-budget"),
					ResManager.loadKDString("采集配置方案启用", "AbstractMultiReportPlugin_65", "epm-eb-budget"));
		} else {

			// Disabling works only on the selected ids. Enabled plans are switched off, and
			// numbers of plans already off are collected and joined by the separator.
			QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "in", idList));
			DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,number,status,entityrang", qfBuilder.toArray());
			List<DynamicObject> dynamicObjects  = new ArrayList<>(16);
			for (DynamicObject dynamicObject : load) {
				if (dynamicObject.getBoolean("status")) {
					dynamicObject.set("status", false);
					dynamicObjects.add(dynamicObject);
				} else {
					message.append(dynamicObject.getString("number"));
					message.append('、');
				}

			}
			// The last character is the trailing separator, so substring removes it before the
			// numbers are shown.
			if (message.length() > 0) {
				this.getView()
						.showTipNotification(
								ResManager.loadResFormat("编码为%1的方案已经是禁用状态。", "DataCollectionListPlugin_22",
										"epm-eb-formplugin",
										new Object[] { message.substring(0, message.length() - 1) }));
			}
			if (dynamicObjects.size() > 0) {
				// All loaded rows are saved, including those left unchanged, but only when at
				// least one status actually changed.
				SaveServiceHelper.save(load);
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DataCollectionListPlugin_9",
						"epm-eb-formplugin", new Object[0]));
			}
			// 记录审计日志
			writeLog(ResManager.loadKDString("禁用", "AbstractMultiReportPlugin_65", "epm-eb-budget"),
					ResManager.loadKDString("采集配置方案禁用", "AbstractMultiReportPlugin_65", "epm-eb-budget"));
		}

		// Clears the selection after either branch, so the acted-on rows are not carried into the
		// next action.
		billList.clearSelection();
		billList.refresh();
	}

	private List<Long> getEntrySelectRows() {
		BillList billList = (BillList) this.getView().getControl(BILLLIST_KEY);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Returns null, not an empty list, when nothing is selected, and callers stop on null.
		if (selectedRows.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中数据。", "DataCollectionListPlugin_7", "epm-eb-formplugin", new Object[0]));
			return null;
		}
		List<Long> idList = new ArrayList<>(16);
		for (Object id : selectedRows.getPrimaryKeyValues()) {
			idList.add((Long) id);
		}
		return idList;
	}

	/**
	 * Greedy pass over candidates. The first candidate is enabled only if it overlaps none of the
	 * rest. Every candidate that overlaps it is dropped, and the non-overlapping ones recurse.
	 * Example: P1{a,b}, P2{b}, P3{c}: P1 overlaps P2, so P1 and P2 are skipped and P3 alone is
	 * enabled in the next round.
	 */
	private void recursionProject(List<DynamicObject> forbidden, List<DynamicObject> saveDyn) {
		if(forbidden.size() > 0) {
			List<DynamicObject> objectList = new ArrayList<>(16);
			int index = 0;
			List<String> entityrang1 = DataCollectionService.getEntityRang(forbidden.get(0).getString("entityrang"), this.getModelId());
			for(int i = 1; i < forbidden.size(); i++){
				List<String> entityrang2 = DataCollectionService.getEntityRang(forbidden.get(i).getString("entityrang"), this.getModelId());
				List<String> collect = entityrang1.stream().filter(entityrang2::contains).collect(Collectors.toList());
				if(collect.size() == 0){
					objectList.add(forbidden.get(i));
				}else{
					index++;
				}
			}
			// index counts the candidates overlapping the first one, so zero means the first is
			// free of conflicts.
			if(index == 0){
				forbidden.get(0).set("status",true);
				saveDyn.add(forbidden.get(0));
			}
			recursionProject(objectList,saveDyn);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParameter = e.getParameter();
		if (billShowParameter instanceof BaseShowParameter) {
			// Only opening a new bill is checked; viewing or editing an existing plan passes
			// through unchanged.
			int statusVal = billShowParameter.getBillStatusValue();
			if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
				if(this.getModelId() == 0) {
					throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataCollectionListPlugin_0",
							"epm-eb-formplugin", new Object[0]));
				}
				// The new plan receives the current model and, when a node is focused, the
				// application it belongs to.
				billShowParameter.setCustomParam("modelId", this.getModelId());
				TreeNode treeNode = this.getFocusNode();
				if (treeNode != null) {
					String focusNode = treeNode.getId();
					// A focused node that is not a stored record (root or cloud) cancels the new
					// bill, and recordId is not set.
					if (!isDataSetNode(focusNode)) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择所属应用节点。",
								"DataCollectionListPlugin_10", "epm-eb-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
					// Parsing is reached only after the id was found as an application record, so
					// it is a numeric record key.
					billShowParameter.setCustomParam("recordId", Long.parseLong(focusNode));
				}
			}
		}
	}
	
	private boolean isDataSetNode(String dataSetId) {
		// Checks whether an application record with this primary key exists.
		return QueryServiceHelper.exists("eb_collectionrecord", dataSetId);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			// The choice is remembered only when a model is set; clearing the field still rebuilds
			// the tree, which is then empty and focused on the root.
			DynamicObject modelId = (DynamicObject) getModel().getValue(MODEL);
			if(modelId != null) {
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId.getLong("id"));
			}
			
			initTree();
			refreshEntry();
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("addCloud".equals(actionId)) {
			Object returnData = e.getReturnData();
			// The add form returns a Base64-serialized map with appname, appnumber, cloudname and
			// cloudnumber; any other return type is ignored.
			if (returnData instanceof String) {
				Map<String, String> appMap = (Map<String, String>)SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
				String applynumber = appMap.get("appnumber");
				// An empty application number means the form closed without a choice, so nothing
				// is saved.
				if(StringUtils.isEmpty(applynumber)) {
					return;
				}
				DynamicObjectCollection queryDataRecord = getQueryDataRecord();
				int count;
				// An application number already registered for this model shows a tip and is not
				// saved again; otherwise the record is saved and the tree rebuilt.
				if (queryDataRecord.size() > 0) {
					count = 0;
					for (DynamicObject dynamicObject : queryDataRecord) {
						if (applynumber.equals(dynamicObject.getString("appnumber"))) {
							this.getView().showTipNotification(ResManager.loadKDString("已存在相同应用列表。",
									"DataCollectionListPlugin_11", "epm-eb-formplugin", new Object[0]));
							count++;
						}
					}
					if (count == 0) {
						refreshTree(appMap, queryDataRecord);
					}
				} else {
					refreshTree(appMap, queryDataRecord);
				}

			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Both callbacks act only on the Yes result, which MessageBoxOptions.OKCancel gives for
		// OK.
		if ("del_data".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
			TreeNode focusNode = this.getFocusNode();
			if (focusNode != null) {
				this.deleteDataApply(focusNode.getId());
			}
		}
		if ("bar_delete".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
			BillList billList = (BillList)this.getView().getControl(BILLLIST_KEY);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Takes the first selected key, which deleteCheckout required to be the only one.
			Long value = (Long) selectedRows.getPrimaryKeyValues()[0];
			QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "=", value));
			DeleteServiceHelper.delete("eb_collectionconfig", qfBuilder.toArray());
			this.refreshEntry();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataCollectionListPlugin_3",
					"epm-eb-formplugin", new Object[0]));
			log.error("--Collection_Delete--:" + value);
			// 记录审计日志
			writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_65", "epm-eb-budget"),
					ResManager.loadKDString("采集配置方案删除", "AbstractMultiReportPlugin_65", "epm-eb-budget"));
		}
	}
	
	private void refreshTree(Map<String, String> appMap, DynamicObjectCollection queryDataRecord) {
		// Saving comes first so that initTree reads the new record back with its generated id.
		saveApplyRecord(appMap, queryDataRecord);
		initTree();
	}

	private void saveApplyRecord(Map<String, String> appMap, DynamicObjectCollection queryDataRecord) {

		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_collectionrecord");
		// The model is stored as its id in string form.
		object.set("model", String.valueOf(this.getModelId()));
		object.set("creator", UserUtils.getUserId());
		object.set("createtime", TimeServiceHelper.now());
		object.set("appname", appMap.get("appname"));
		object.set("appnumber", appMap.get("appnumber"));
		object.set("cloudname", appMap.get("cloudname"));
		object.set("cloudnumber", appMap.get("cloudnumber"));
		// dseq places the new record after the ones already loaded; with three existing records it
		// is 4.
		object.set("dseq", queryDataRecord.size() + 1);
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	private void initTree() {
		DynamicObjectCollection queryDataRecord = getQueryDataRecord();

		// The root always has id "0", so setFilter on it matches no application.
		TreeNode root = new TreeNode();
		root.setIsOpened(true);
		root.setText(ResManager.loadKDString("内部系统", "DataCollectionListPlugin_12", "epm-eb-formplugin", new Object[0]));
		root.setId("0");
		List<TreeNode> children = root.getChildren();
		// With no records the root keeps no children, and addTreeView focuses the root.
		if (queryDataRecord.size() > 0) {
			if (children == null) {
				children = new ArrayList<>();
				root.setChildren(children);
			}

			for (DynamicObject dynamicObject : queryDataRecord) {
				String cloudnumber = dynamicObject.getString("cloudnumber");
				// Cloud nodes use the cloud number as their id, so the first record of each cloud
				// creates the node and later records of that cloud reuse it. Records A and B in
				// cloud C1 and D in C2 give root, then C1 with A and B, then C2 with D.
				if (root.getTreeNode(cloudnumber, MAXLEVEL) == null) {
					TreeNode cloudTreeNode = new TreeNode();
					cloudTreeNode.setId(cloudnumber);
					cloudTreeNode.setText(dynamicObject.getString("cloudname"));
					cloudTreeNode.setParentid("0");
					cloudTreeNode.setIsOpened(true);
					List<TreeNode> children1 = cloudTreeNode.getChildren();
					// The cloud node is attached to the root only when its child list is first
					// created here.
					if (children1 == null) {
						children1 = new ArrayList<>();
						cloudTreeNode.setChildren(children1);
						children.add(cloudTreeNode);
					}
					TreeNode applyTreeNode = new TreeNode();
					applyTreeNode.setId(dynamicObject.getString("id"));
					applyTreeNode.setText(dynamicObject.getString("appname"));
					applyTreeNode.setParentid(cloudnumber);
					children1.add(applyTreeNode);
				} else {
					// Application nodes take the record id, which beforeShowBill later parses as
					// the recordId.
					TreeNode treeNode = root.getTreeNode(cloudnumber, MAXLEVEL);
					List<TreeNode> nodeChildren = treeNode.getChildren();
					TreeNode applyTreeNode = new TreeNode();
					applyTreeNode.setId(dynamicObject.getString("id"));
					applyTreeNode.setText(dynamicObject.getString("appname"));
					applyTreeNode.setParentid(treeNode.getId());
					nodeChildren.add(applyTreeNode);
				}
			}
		}
		// Passes the root's child list so that addTreeView can pick the first application to
		// focus.
		addTreeView(root, children);
	}

	private void addTreeView(TreeNode root, List<TreeNode> children) {
		TreeView control = this.getControl(MAPCATTREE);
		control.deleteAllNodes();
		control.addNode(root);
		// Focuses the first application of the first cloud and caches it with the tree. If that
		// cloud has no application, the cache keeps its previous values.
		if (children != null && children.size() > 0) {
			TreeNode treeNode = children.get(0);
			List<TreeNode> nodeChildren = treeNode.getChildren();
			if (nodeChildren != null && nodeChildren.size() > 0) {
				control.focusNode(nodeChildren.get(0));
				putFocusNodeAndRootTree(nodeChildren.get(0), root);
			}
		} else {
			// With no clouds the root itself becomes the focus, so the list shows nothing until an
			// application exists.
			control.focusNode(root);
			putFocusNodeAndRootTree(root, root);

		}
	}

	private void putFocusNodeAndRootTree(TreeNode focusNode, TreeNode root) {
		IPageCache pageCache = this.getPageCache();
		// Both values are Base64-serialized nodes, read back by getFocusNode and treeNodeClick;
		// the tree is stored whole, so every lookup deserializes it again.
		pageCache.put("focusNode", SerializationUtils.serializeToBase64(focusNode));
		pageCache.put("rootTree", SerializationUtils.serializeToBase64(root));
	}

	private TreeNode getFocusNode() {
		TreeNode treeNode = null;
		String focusNode = this.getPageCache().get("focusNode");
		// Returns null until a focus has been cached, which makes setFilter hide every row.
		if (StringUtils.isNotEmpty(focusNode)) {
			treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(focusNode);
		}
		return treeNode;
	}

	private DynamicObjectCollection getQueryDataRecord() {
		// With no model chosen, the filter uses id 0.
		QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());
		return QueryServiceHelper.query("eb_collectionrecord", getSelectDataRecord(), qfBuilder.toArray());
	}

	private String getSelectDataRecord() {
		return "id,model,creator,createtime,appname,appnumber,cloudname,cloudnumber,dseq";
	}

	@Override
	public Long getModelId() {
		// Returns 0 rather than null when no model is chosen, which the callers compare against.
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		if (model == null) {
			return 0L;
		}
		return model.getLong("id");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Only the model field gets the model filter and the selected-row handling of the F7 list.
		if(key.equals(MODEL)) {
			PluginUtils.setModelFilter(e, this.getView());
			ListShowParameter showParameter =  (ListShowParameter) e.getFormShowParameter();
			NewF7Utils.dealSelectRows(showParameter, e);
		}
	}

}
