package kd.epm.eb.formplugin.task;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage,ICustomStatusTabAp,ApproveBillEditSupport{

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

	private static final String[] LAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared", "lab_submitted", "lab_checked",
			"lab_overdue", "lab_readonly", "lab_incomplete" };
	
	/**
	 * 注册事件
	 * 
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("floatmenuap", "toolbaraprpt", "toolbaraptask1", "toolbaraptemplate");
		this.addClickListeners("expand_all", "shrink_all", "expand_current", "shrink_current", "orgcommit",
				"lab_tasktransfer", "designer_float","designer_switchlist");
		this.addClickListeners("searchbefore", "searchnext");
		this.addClickListeners("submittednum", "notsubmittednum", "allnum", "overduenum","modelswitch",
		    "treepanelswitch","treepanelswitchrpt","lockicon","unlockicon");
		this.addClickListeners("showhidedetail", "btn_pagedim_float");
		// 筛选项
		this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
		// 筛选项
		this.addClickListeners(LAB_KEYS);
		// 关联F7加入监听器
		for (String key : BgTaskConstant.getInstance().getF7Keys()) {
			// F7 controls missing from this form are skipped, so the shared key list can cover
			// several layouts.
			BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
			if (basedataEdit_eb != null) {
				basedataEdit_eb.addBeforeF7SelectListener(this);
				basedataEdit_eb.addAfterF7SelectListener(this::afterF7Select);
			}
		}
		// 年度f7选择器添加
		BasedataEdit year = this.getControl("year");
		if (year != null) {
			year.addBeforeF7SelectListener(this);
		}
		// 搜索控件
		Search search = this.getControl("searchap");

		search.addEnterListener(new SearchEnterListener() {
			public void search(final SearchEnterEvent event) {
				final String trim;
				// An empty or null entry only shows a hint and leaves the tree untouched. Any
				// other text is lowercased and trimmed before matching.
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键",
							"BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					trim = event.getText().toLowerCase().trim();
					TreeSearchUtil.searchMember(trim, getView(), getPageCache(),
							new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
					afterSearchTree();
				}
			}
		});

		final EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);
		eg.addDataBindListener(this);

		final Tab reporttab = this.getControl("reporttab");
		if (reporttab != null) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
		
	}

	private void afterSearchTree() {
		final String resultList = this.getPageCache().get("resultList");
		if (StringUtils.isNotEmpty(resultList)) {
			// The search utility stores the matches and the focus index in the page cache. The
			// focus defaults to 0 when absent, and it must be a valid index into the deserialised
			// list.
			final List<TreeNode> nodes = (List<TreeNode>)SerializationUtils.deSerializeFromBase64(resultList);
			if (CollectionUtils.isNotEmpty(nodes)) {
				final TreeView control = (TreeView)this.getControl("tasktree");
				final String focusStr = this.getPageCache().get("focus");
				int focus = 0;
				if (StringUtils.isNotEmpty(focusStr)) {
					focus = Integer.parseInt(focusStr);
				}
				final TreeNode treeNode = nodes.get(focus);
				final String parentId = treeNode.getParentid();
				final String id = treeNode.getId();
				control.treeNodeClick(parentId, id);
			}
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// The supervisor view and approve-bill pages always hide the attachment delete and batch
		// import buttons. The relation-graph entry additionally opens the report of the first list
		// row right away, when that row has a process id.
		if(!isSupervisorView()&&!isApproveBill()) {
			if(isFromRelationGraph()){
				getView().setEnable(false,"delattachement");
				getView().setVisible(false,"btn_batch_export_template", "btn_batch_import_data", "orgcommit","btn_attachement", "delattachement","btn_batch_import_data");
				Object processid = getModel().getValue("ls_taskprocessid",0);
				if(processid != null){
					// Submit info for row 0 is cached before the report opens, so the report page
					// can read it.
					cacheSubmitInfo(0);
					openReportPage(processid.toString());
				}
			}
		}else{
			getView().setEnable(false,"delattachement");
			getView().setVisible(false,"delattachement","btn_batch_import_data");
		}
		initStatusTabs();
	}

	private void reportTabSelected(final TabSelectEvent tabSelectEvent) {
		final TabManager tabManager = getTaskTabManager();
		if (tabManager != null) {
			// The last selected cell of the tab being left is cached before the new tab is
			// focused, so it can be restored when the user returns.
			TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
			if (prevSelectedTab != null) {
				getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
			}
		}

		// A pending tab key is recorded only when there are unsaved changes that can be saved. The
		// target tab is still activated right away below.
		if (isModified() && canSaveReport()) {
			getPageCache().put("pendingSwitchTabKey", tabSelectEvent.getTabKey());
		}

		this.fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());

		if (isApproveBill() || isFromRelationGraph()) {
			List<String> cacheAuditList = getCacheAuditList();
			if ((cacheAuditList != null && cacheAuditList.contains(getProcessIdStr()))
					|| StringUtil.equals(getBillStatus(), "C")) {
				getView().setVisible(true, "save");
			}
		}

		String json = this.getPageCache().get("currentFloatId");
		// 如果在悬浮卡片查看的不是当前报告，则刷新
		if(!getReportProcessPlugin().getProcessId().toString().equals(json)){
			CommandParam commandParam = new CommandParam("bgm_rptpreparation","eb_examine_report_sketch", "tabSelect", new Object[]{this.getProcessId()});
			sendMsg(this.getView(), commandParam);
		}
	}

	private RptPluginCommonLogic rptPluginCommonLogic = null;

	public RptPluginCommonLogic getRptPluginCommonLogic() {
		if (this.rptPluginCommonLogic == null) {
			this.rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return this.rptPluginCommonLogic;
	}

	private void fireClickTreeNodeAndFocus(final String nodeid) {
		if (nodeid == null)
			return;
		TreeNode root = this.getCacheLeftRoot();
		if (root != null) {
			final TreeView tree = (TreeView) this.getControl("tasktree");
			// The node is looked up to a depth of 20. If it is missing, the current status filter
			// may have hidden it, so the filter is reset to "allnum" and the tree is rebuilt
			// before searching once more.
			TreeNode currentNode = root.getTreeNode(nodeid, 20);
			if (currentNode == null) {
				this.getPageCache().put("filterCache", "allnum");
				this.updateStatusNumberBC("allpanel");
				this.refreshTaskTree(false, true);

				// The tree refresh replaces the cached root, so the root has to be read again.
				// Otherwise the old root would still be missing the node.
				if ((root = this.getCacheLeftRoot()) != null) {
					currentNode = root.getTreeNode(nodeid, 20);
				}
			}
			if (currentNode != null) {
				tree.focusNode(currentNode);
				tree.treeNodeClick(root.getId(), currentNode.getId());
			}
		}
	}

	@Override
	public void customEvent(final CustomEventArgs e) {
		final String name = e.getEventName();
		final String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			this.closeTab(key);
			// The report mutex lock is released with the key kept in the page cache, after the tab
			// itself has been closed.
			if (this.isNeedMutexLock()) {
				this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
						true);
			}
			CommandParam commandParam = new CommandParam("eb_executetask","eb_examine_report_sketch", "closeTab", new Object[0]);
			sendMsg(this.getView(), commandParam);
		} else if ("closeTabs".equals(name)) {
			final Set<String> keys = new HashSet<String>(16);
			// The argument is expected to be a JSON array of objects. Only entries that are maps
			// with a non-null "id" are used, and anything else is silently skipped.
			final Object keys_obj = JSONUtils.parse(key, Object.class);
			if (keys_obj instanceof List) {
				final List<?> key_list = (List<?>) keys_obj;
				for (final Object item : key_list) {
					Object id_obj;
					if (item instanceof Map && (id_obj = ((Map<?, ?>) item).get("id")) != null)
						keys.add(String.valueOf(id_obj));
				}
			}
			// The mutex lock is released only when at least one key was parsed, yet the sketch
			// page is notified in every case.
			if (keys.size()>0) {
				this.closeTabs(keys);
				if (this.isNeedMutexLock()) {
					this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
							true);
				}
			}
			CommandParam commandParam = new CommandParam("eb_executetask","eb_examine_report_sketch", "closeTab", new Object[0]);
			sendMsg(this.getView(), commandParam);
		} else if (name.startsWith("statusTab")) {
			statusTabCustomEvent(e);
		}
	}

	private void closeTabs(final Set<String> keys) {
		if (keys != null && !keys.isEmpty()) {

			final TabManager tabManager = this.getTaskTabManager();

			final TabAp tabap = new TabAp();
			tabap.setKey("reporttab");
			tabap.setName(new LocaleString("reporttab"));
			tabap.setGrow(0);

			// Tabs are released before the remaining ones are read, so the rebuilt "reporttab"
			// metadata lists only the tabs still open.
			keys.forEach(k -> tabManager.releaseTabByKey(k));

			final Iterator<TabInfo> it = tabManager.iterator();
			TabInfo tab;
			TabPageAp page;
			while (it.hasNext()) {
				tab = it.next();
				page = new TabPageAp();
				page.setKey(tab.getTabKey());
				page.setName(new LocaleString(tab.getTabName()));
				tabap.getItems().add(page);
			}

			final Map<String, Object> features = tabap.createControl();
			final Map<String, Object> busyTips = new HashMap<String, Object>(1);
			busyTips
					.put("zh_CN",
							ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
			features.put("busyTip", busyTips);
			this.getView().updateControlMetadata("reporttab", features);

			final Map<String, Object> closeMap = new HashMap<String, Object>(16);
			closeMap.put("closable", true);
			// Each closed key is marked closable again after the tab container has been redrawn.
			keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));

			// The manager is cached before any follow-up navigation, so later requests see the
			// reduced tab set.
			this.cacheTaskTabManager();
			// If no tab is left, the view goes back. If the closed set held the current tab, the
			// first remaining tab is selected and its tree node is clicked.
			if (tabManager.getTabCount() == 0) {
				this.clickBack();
			} else {
				final String currentTabKey = this.getPageCache().get("current_node_id");
				if (keys.contains(currentTabKey)) {
					final TabInfo firstTabInfo = tabManager.getFirstTabInfo();
					if (firstTabInfo != null) {
						tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
						this.fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
					}
				}
			}

		}
	}

	private void closeTab(final String key) {
		this.closeTabs(Collections.singleton(key));
	}

	@Override
	public void onGetControl(final OnGetControlArgs e) {
		super.onGetControl(e);
		if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7"))
			this.getReportProcessPlugin().onGetControl(e);
	}

	private void setModelObject(final Object modelObject) {
		this.getModel().getDataEntity().set("model", modelObject);
		this.updateModelLables();
	}
	
	private void updateModelLables() {
		// This assumes "model" is already set on the data entity. A null model would fail here.
		final String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
		((Label) this.getControl("modellabel")).setText(modelname);
		((Label) this.getControl("modellabelrpt")).setText(modelname);
	}
	
	public void clickTreeNode(final TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		final TreeNode root = this.getCacheLeftRoot();
		TreeNode node = null;
		if (root != null) {
			final int pas = 10;
			node = root.getTreeNode(nodeId, pas);
		}
		
		// 去掉分页后缀
		if(isCentralBill() && node!=null && node.getData()!=null){
			Map<String,String> data = (Map<String, String>) node.getData();
			Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
			// For central bills the node id carries a "!<bill>" paging suffix. A bill value of 0
			// means no suffix was appended, so the id is kept as it is.
			if(centralBill!=0){
				nodeId = nodeId.replace("!"+centralBill, "");
			}
		}
		
		// This runs before the null-node check so the export and import buttons are still reset
		// when the clicked id is not found in the cached tree.
		setExportBtnEnableByNodeId(nodeId);
		
		if (root == null || node == null)
			return;
		this.cacheNodeInfo(node, root);
		// The last character of the node id encodes the node kind: "1" to "3" draw the task list
		// panel and "4" opens a report. The paging suffix must be stripped before this, or a
		// central-bill id would end in the bill number instead of the kind.
		final String type = nodeId.substring(nodeId.length() - 1);
		
		// 右侧展开数据报表容器面板使表格显示完全
		this.getView().setVisible(true, "flexpanelap14");
		
		switch (type) {
		case "1":
		case "2":
		case "3":
			if (type.equalsIgnoreCase("1")) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "batch_commit", "examinecheck_inlist" });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "batch_commit", "examinecheck_inlist" });
			}
			if ("supervisor".equals(this.getUserRole())) {
				this.getView().setVisible(false, "ls_assigner");
			} else {
				this.getView().setVisible(false, "ls_executor");
			}
			new ListPanelDraw(this.getModelId(), this.getUserRole(), this.getPageCache().get("current_taskp"),
					this.getPageCache().get("current_org"), this.getPageCache().get("current_task"), this
							.getPageCache().get("filterCache"), this.getView(), node.getId().endsWith("1")).build(true);
			this.resetOtherLab("lab_all");
			this.getView().updateView("entryentity");
			
			if(isShowExamineReportList()){
				treeNodeForExamineReport();
			}
			break;
		case "4":
			try {
				this.showFinReport(node);
			}catch (final VarException e){
				log.error(e);
				closeNovalidTab(e);
			}catch (final KDBizException ex) {
				log.error(ex);
				throw new KDBizException(ThrowableHelper.getMessage(ex));
			} catch (final Exception ex) {
				log.error(ex);
				throw new KDBizException(ThrowableHelper.getMessage(ex));
			}

			// 刷新报告窗体中涉及到的页面按钮
			this.setParentPageItemVisible(false);
			break;
		default:
			break;
		}

		if (this.isSupervisorView()) {
			this.setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "btn_dataunit",
					"examine_check", "currency_convert", "btn_export_template", "btn_import_data",
					"btn_batch_import_data", "orgcommit");
		} else {
			this.setItemvisible(false, "submits", "submits1");
		}
		
		//设置上翘路径、提交打回可见性以及按钮可用性
		this.setVisibleAndEnable();
		
		// 处理页签关联显示/不显示 : 数据表类型节点时，显示页签关联
		this.setWeaveVisible(node);

		// 更新纵向统计数据
		this.updateStateCount();
	}

	private void setExportBtnEnableByNodeId(String nodeId) {
		if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
			this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
			this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
		} else {
			String type = nodeId.substring(nodeId.length() - 1);
			//异业入口进入[中央操作]或[流程视角]时不需要更改按钮权限
			if(!isFromRelationGraph()){
				this.getView().setEnable("2".equals(type), "btn_export_data", "btn_batch_import_data","btn_batch_export_template");
				this.getView().setVisible("2".equals(type), "btn_export_data", "btn_batch_import_data","btn_batch_export_template");
			}
		}
	}

	private void closeNovalidTab(final VarException e) {
		final String noteid = this.getPageCache().get("current_node_id");
		this.closeTab(noteid);
		final TabManager tabManager = this.getTaskTabManager();
		// If only one tab remains, it is the failing one. It is released, cached, and the error is
		// raised as a business exception. Otherwise only a notification is shown and the other
		// tabs stay usable.
		if(tabManager!=null &&  tabManager.getTabCount()==1){
			tabManager.releaseTabByKey(noteid);
			this.cacheTaskTabManager();
			throw new KDBizException(e.getMessage());
		}else{
			getView().showErrorNotification(e.getMessage());
		}
	}


}
