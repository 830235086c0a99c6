package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission, TreeNodeClickListener, HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

	private DynamicReportProcess dynamicReportProcess = null;
	private DynamicTemplateProcess dynamicTemplateProcess =null;
	private FixReportProcess fixReportProcess = null;
	private TabManager tabManager = null;

	private void saveDefaultRptTarScheme(){
		DynamicObjectCollection saveDatas = new DynamicObjectCollection();
		final DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_reportscheme");
		// The number "default" is what queryTarRptScheme(false) excludes. This record is therefore
		// not listed among the user schemes.
		scheme.set("number","default");
		scheme.set("name", ResManager.loadKDString("默认方案","ReportQueryProcess_64","epm-eb-formplugin",new Object[]{}));
		long schemeId = GlobalIdUtil.genGlobalLongId();
		scheme.set("id",schemeId);
		long dataSetId = getDataSetId();
		scheme.set("dataset",dataSetId);
		// The scheme stores the cached TemplateModel JSON as it is at save time.
		scheme.set("data",getCache("TemplateModel"));
		scheme.set("model", getModelId());
		scheme.set("targetid", getPkIdFromTargetData());
		scheme.set("creator", UserUtils.getUserId());
		scheme.set("createtime", TimeServiceHelper.now());

		scheme.set("modifier", UserUtils.getUserId());
		scheme.set("modifytime", TimeServiceHelper.now());

		saveDatas.add(scheme);
		if (saveDatas.size() > 0) {
			SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 判断报表和方案关联关系是否存在
	 */
	private boolean checkExistRptTarScheme(final ITemplateModel templateModelNew) {
		final String templateModelCache = getCache("TemplateModel");
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
		//不同的ITemplateModel需要处理下
		if(checkTemplateModel(templateModel, templateModelNew)){
			//ITemplateModel已经变化了需要更新
			final String templateModelCacheNew = TemplateModelJSONUtil.toJSONString(templateModelNew);
			setCache("TemplateModel", templateModelCacheNew);
			templateModel = templateModelNew;
		}
		// Passing true also matches the scheme numbered "default". Every scheme is matched against
		// the possibly updated current model.
		final DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			for (final DynamicObject dynamicObject : dynamicObjects) {
				final ITemplateModel existTemplateModel = TemplateModelJSONUtil
						.parseITemplateModel(dynamicObject.getString("data"));

				// checkTemplateModel returns false when nothing differs, so a stored scheme whose
				// model matches the current one counts as existing.
				if(!checkTemplateModel(templateModel, existTemplateModel)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断ITemplateModel是否有变化
	 */
	private boolean checkTemplateModel(final ITemplateModel templateModel,final  ITemplateModel templateModelNew){
		//判断两个ITemplateModel是否相等
		if(templateModel == null || templateModelNew == null){
			// Both models are required. A null model stops the operation with a business error,
			// even when only one side is missing.
			throw new KDBizException(ResManager.loadKDString("报表数据模型为空！","ReportQueryProcess_54","epm-eb-formplugin",new Object[]{}));
		}
		//维度成员选择
		List<IPageDimensionEntry> pageMembEntry  = templateModel.getPagemembentry();
		//维度成员需要按照维度排下序，维度顺序变化不影响逻辑
		pageMembEntry = pageMembEntry.stream().sorted(Comparator.comparing(e->e.getDimension().getDSeq())).collect(Collectors.toList());
		String pageMembEntryStr = SerializationUtils.toJsonString(pageMembEntry);
		List<IPageDimensionEntry> pageMembEntryNew  = templateModelNew.getPagemembentry();
		pageMembEntryNew = pageMembEntryNew.stream().sorted(Comparator.comparing(e->e.getDimension().getDSeq())).collect(Collectors.toList());
		String pageMembEntryStrNew = SerializationUtils.toJsonString(pageMembEntryNew);
		// Each section is compared as JSON text, and the first difference returns true. The
		// remaining checks, including the model id, are then skipped.
		if(!pageMembEntryStr.equals(pageMembEntryStrNew)){
			return true;
		}
		//固定动态行列
		String areaRangeEntryStr = SerializationUtils.toJsonString(templateModel.getAreaRangeEntry());
		String areaRangeEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getAreaRangeEntry());
		if(!areaRangeEntryStr.equals(areaRangeEntryStrNew)){
			return true;
		}
		//分区设置
		String partitionSettingStr = SerializationUtils.toJsonString(templateModel.getPartitionSetting());

		String partitionSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getPartitionSetting());
		if(!partitionSettingStr.equals(partitionSettingStrNew)){
			return true;
		}
		//隐藏维度类
		String hideDimEntryStr = SerializationUtils.toJsonString(templateModel.getHidedimentry());
		String hideDimEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getHidedimentry());
		if(!hideDimEntryStr.equals(hideDimEntryStrNew)){
			return true;
		}
		//视角维度
		String viewPointMembEntryStr = SerializationUtils.toJsonString(templateModel.getViewpointmembentry());
		String viewPointMembEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getViewpointmembentry());
		if(!viewPointMembEntryStr.equals(viewPointMembEntryStrNew)){
			return true;
		}
		//维度属性显示
		String pageMembPropEntryStr = SerializationUtils.toJsonString(templateModel.getPagemembpropentry());
		String pageMembPropEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getPagemembpropentry());
		if(!pageMembPropEntryStr.equals(pageMembPropEntryStrNew)){
			return true;
		}
		//表头设置
		String headAreaSettingStr = SerializationUtils.toJsonString(templateModel.getHeadAreaSetting());
		String headAreaSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getHeadAreaSetting());
		if(!headAreaSettingStr.equals(headAreaSettingStrNew)){
			return true;
		}
		//数据模型
		long modelId = templateModel.getModelId();
		long modelIdNew = templateModelNew.getModelId();
		// The model id is checked last. Two models with identical layout sections but different
		// data models still count as changed.
		if(modelId != modelIdNew){
			return true;
		}

		return false;
	}

	private void setSelectSchemeCombo(String selectNumber) {
		DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);

		final List<ComboItem> items = new ArrayList<>(16);
		// When no schemes are found, the existing combo items stay in place. The selected value
		// below is still set.
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				String number = dynamicObject.getString("number");
				final ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(dynamicObject.getString("name")));
				item.setValue(number);
				items.add(item);
			}
			ComboEdit comboEdit = getControl("selectscheme");
			comboEdit.setComboItems(items);
		}
		getModel().setValue("selectscheme", selectNumber);
		getView().updateView("selectscheme");
	}

	private DynamicObjectCollection queryTarRptScheme(boolean defaultFlag) {
		final QFilter qFilter1 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
		final QFilter qFilter2 = new QFilter("model", "=", getModelId());
		final QFilter qFilter3 = new QFilter("dataset", "=", getDataSetId());
		// With defaultFlag false the "default" scheme is filtered out, leaving only saved-as
		// schemes.
		if(BooleanUtils.isFalse(defaultFlag)) {
			qFilter3.and(new QFilter("number", "!=", "default"));
		}
		// Schemes are scoped to the current target, model and data set, and ordered by number.
		return QueryServiceHelper.query("eb_reportscheme", "id,name,number,data", new QFilter[] { qFilter1, qFilter2 ,qFilter3},"number asc");
	}

	private DynamicObject queryOneTarRptScheme(String number) {
		final QFilter qFilter1 = new QFilter("number", "=", number);
		final QFilter qFilter2 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
		final QFilter qFilter3 = new QFilter("model", "=", getModelId());
		final QFilter qFilter4 = new QFilter("dataset", "=", getDataSetId());
		// Same scope as queryTarRptScheme, narrowed to one number. The modifier and modifytime
		// fields are loaded as well.
		return BusinessDataServiceHelper.loadSingle("eb_reportscheme", "id,name,number,data,modifier,modifytime", new QFilter[] { qFilter1, qFilter2,qFilter3,qFilter4 });
	}

	/**
	 * 弹框回调
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		final String key = evt.getActionId();
		final String tab = getCache("cache_tab");
		switch (key) {
			case "modelclick":
				modelCallBack(evt);
				break;
			case "catalog_close":
				reportCatalogCallBack(evt);
				break;
			case "interest_close":// 目录是否关注回调
				// 刷新目录
				if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success")) {
					getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76","epm-eb-formplugin",new Object[]{}));
					writeLog(ResManager.loadKDString( "保存", "ReportQueryProcess_80","epm-eb-formplugin",new Object[]{}),ResManager.loadKDString("保存数据集成功", "ReportQueryProcess_81","epm-eb-formplugin",new Object[]{}));
				}
				// On the dimension settings tab the refresh is skipped. The success message and
				// log are still written.
				if(!tab.equalsIgnoreCase("tab_dimset"))
					clickRefresh();

				break;
			case "baseinfo_close":
				// 刷新目录
				if (evt.getReturnData() != null && evt.getReturnData().toString().equalsIgnoreCase("success")) {
					getView().showSuccessNotification(ResManager.loadKDString("基本信息修改成功！", "ReportQueryProcess_2","epm-eb-formplugin",new Object[]{}));
				}
				clickRefresh();
				break;
			case "btn_schemesaveas":
				// 重新加载方案下拉
				if (evt.getReturnData() != null) {
					// 设置属性
					String schemeNumber = (String)evt.getReturnData();
					setSelectSchemeCombo(schemeNumber);
					getView().showSuccessNotification(ResManager.loadKDString("另存方案成功", "ReportQueryProcess_68","epm-eb-formplugin",new Object[]{}));
				}
				break;
			case  "eb_rptquerydesigner_list":
				if (evt.getReturnData() != null) {
					final String templateModelCache = evt.getReturnData().toString();
					final ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
					afterGetTemplateModel(templateModel);
				}
				setShowDimPanel(true);
				break;
			case "eb_querysetting":
				if (evt.getReturnData() != null) {
					// The dialog returns a Base64 serialised ShareSettingDto. It is re-serialised
					// to JSON before being cached and sent.
					final ShareSettingDto shareSettingDto = (ShareSettingDto) SerializationUtils.deSerializeFromBase64(evt.getReturnData().toString());
					// 共享设置更新
					updateDimPanelVisible(SerializationUtils.toJsonString(shareSettingDto));
				}
				break;
			case "eb_rptquerydesigner":
				setShowDimPanel(true);

				// 设计器节点仍为当前节点时，用缓存的模型重新渲染设计器
				if (Objects.equals(getCache("cache_designer_node_id"), getCurrentNodeId()) && getCache("isNoExecuteShowInDesigner") == null) {
					final String templateModelCache = getCache("TemplateModel");
					showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(templateModelCache), false);
				}
				break;
			case "metricdisplay":
				// Only a String return value counts. Cancelling the dialog, or any other type,
				// leaves the display and view untouched.
				if (evt.getReturnData() instanceof String) {
					getOrCacheMetricDisplay((String) evt.getReturnData());

					// 若需要关闭弹窗后立马联动，则系统触发「确定」按钮点击
					final Control designerOk = getControl("designer_ok");
					// When the designer OK button exists, its click handler runs so the new
					// display is applied. Without it, a plain refresh runs instead.
					if (designerOk != null) {
						click(new ClickEvent(designerOk));
					} else {
						clickRefresh();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 更新查询面板可见性
	 */
	private void updateDimPanelVisible(String querySetting) {
		CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", "updateDimPanelVisible", new Object[]{querySetting});
		// The setting is cached per report query id, so each query keeps its own panel visibility.
		setCache("querysetting" + getCache("reportqueryid"), querySetting);
		sendMsg(getView(), commandParam);
	}

	/**
	 * 确认弹框回调
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent msgBoxEvt) {
		super.confirmCallBack(msgBoxEvt);
		final String callBackId = msgBoxEvt.getCallBackId();
		// Both delete and unfollow callbacks receive the event whatever button was pressed. Exit
		// closes the view only on Yes.
		if (callBackId.equals("delete_reportcatalog_comfirm")) {
			delRptCatalogConfirmCallBack(msgBoxEvt);
		} else if (callBackId.equals("uninterest_comfirm")){
			uninterestConfirmCallBack(msgBoxEvt);
		} else if (callBackId.equals("btn_exit1") && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)) {
			getView().close();
		}
	}

	@Override
	public void customEvent(final CustomEventArgs e) {
		super.customEvent(e);
		final String name = e.getEventName();
		final String key = e.getEventArgs();
		if ("closeTab".equals(name)){
			closeTab(key);
		}

	}

	private void closeTab(String key){
		// A null or empty key is ignored.
		if (key != null && !key.isEmpty()) {
			String tabKey = getCache("cache_tab");
			TabManager tabManager = getTabManager(tabKey);
			// With no open tabs there is nothing to release, and the cached tab state is not
			// rewritten.
			if(tabManager.getTabCount() == 0){
				return;
			}
			tabManager.releaseTabByKey(key);
			getView().executeClientCommand("closeTab", new Object[]{key});
			// Once the last tab is closed, the cached tree root becomes the current node and the
			// left panel reappears before the refresh.
			if(tabManager.getTabCount() == 0){
				// 前台页签关闭完了，就要点击树节点 & 设置缓存
				TreeNode cacheTreeNode = getCacheTreeNode();
				if (cacheTreeNode == null) {
					// Without a cached tree this returns before cacheTabManager. The release above
					// is then not stored back.
					return;
				}
				// 点击树节点 & 设置缓存
				String curNodeCacheName = getCurNodeCacheName();
				//最后一个节点关闭，重新刷新树节点
				setCache(curNodeCacheName, cacheTreeNode.getId());
				switchShowLeftPanel(true);
				clickRefresh();
			}else{
				// Otherwise the first remaining tab becomes selected, and its tree node is clicked
				// so the content follows the tab.
				TabInfo firstTabInfo = tabManager.getFirstTabInfo();
				if (Objects.nonNull(firstTabInfo)) {
					tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
					fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
				}
			}
			// The updated tab state is stored under the outer tab key read at the start.
			cacheTabManager(tabKey);
		}
	}

	public String getSpreadKey() {
		return "report";
	}

	public String getModelSign() {
		return "model";
	}

	private void initReportPlugin(String reporttype, String isReport) {
		final Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		// The task process id may be absent, and the processors then receive null.
		final Long taskProId = (Long) this.getView().getFormShowParameter().getCustomParam("taskprocessid");
		//动态类型：报表用DynamicReportProcess，模板用DynamicTemplateProcess
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			// Only "1" selects the report processor. Any other value, including null, uses the
			// template processor.
			if("1".equals(isReport)) {
				// Processors are created once and reused. Bizrules, ids and the view are
				// reapplied, and the processor is re-initialised, on every call.
				if (dynamicReportProcess == null) {
					dynamicReportProcess = new DynamicReportProcess();
					// Only the dynamic report processor has its permission check turned off here.
					dynamicReportProcess.setNeedCheckPerm(false);
				}
				setReportBizRules(dynamicReportProcess);
				dynamicReportProcess.setTaskProcessId(taskProId);
				dynamicReportProcess.setProcessId(reportProcessId);
				dynamicReportProcess.setView(getView());
				dynamicReportProcess.initialize();
			}else{
				if(dynamicTemplateProcess == null){
					dynamicTemplateProcess = new DynamicTemplateProcess();
				}
				dynamicTemplateProcess.setSpreadKey(getSpreadKey());
				dynamicTemplateProcess.setView(getView());
				dynamicTemplateProcess.initialize();
			}



		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
			if (fixReportProcess == null) {
				fixReportProcess = new FixReportProcess();
			}
			setReportBizRules(fixReportProcess);
			fixReportProcess.setProcessId(reportProcessId);
			fixReportProcess.setTaskProcessId(taskProId);
			fixReportProcess.setView(getView());
			fixReportProcess.initialize();


		} else {
			getView().addService(ISpreadAction.class, new ReportQuerySpreadAction(this));
		}
	}

	private void setReportBizRules(AbstractReportPlugin arPlugin) {
        String bizRuleIdsStr = getCache("cache_bizRule_query");
        // Business rules are applied only when the cache holds a non-empty JSON id set.
        if (!StringUtils.isEmpty(bizRuleIdsStr) && arPlugin != null) {
            final Set<Long> bizRuleIds = SerializationUtils.fromJsonString(getCache("cache_bizRule_query"), Set.class);
            arPlugin.setBizRules(bizRuleIds);
        }
    }

	private void addTabListeners() {
		final Tab tab1 = getControl("reporttab");
		// The report tab may be missing from the form. The outer tab "tabap" is always expected.
		if (tab1 != null) {
			tab1.addTabSelectListener(this::tabReportSelected);
		}
		final Tab tab = getControl("tabap");
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(final TabSelectEvent arg0) {
				// The template type and report flag are cleared so values from the previous tab do
				// not carry into the refresh.
				ReportQueryProcess.this.clearCache("templatetype");
				ReportQueryProcess.this.clearCache("isreport");
				final String tab = arg0.getTabKey();
				// The new tab key is cached before the refresh calls. Later handlers such as
				// closedCallBack and closeTab read it from the cache.
				ReportQueryProcess.this.setCache("cache_tab", tab);
				ReportQueryProcess.this.setVisiAndDropByTab(tab);
				ReportQueryProcess.this.refreReportTab(tab);
				ReportQueryProcess.this.clickRefresh();
			}
		});
	}
	private void tabReportSelected(TabSelectEvent tabSelectEvent) {
		// 点击树节点，从缓存中取出上次选中的节点 id
		String curCacheNodeKey = getCurNodeCacheName();
		String nodeId = getCache(curCacheNodeKey);
		// 如果已经点击过了，则不再点击
		if (!nodeId.equalsIgnoreCase(tabSelectEvent.getTabKey())) {
			fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
		}
	}

	private void fireClickTreeNodeAndFocus(String tabRepKey) {
		// 设置树 focus
		TreeView treeview = getControl("treeviewap");
		TreeNode root = getCacheTreeNode();
		if (root != null) {
			// When the node is not found under the cached root, nothing is focused or clicked.
			TreeNode currentNode = root.getTreeNode(tabRepKey, 20);
			if (currentNode != null) {
				treeview.focusNode(currentNode);
				// A synthetic event carrying the tab key as node id routes through the same path
				// as a real tree click.
				TreeNodeEvent event = new TreeNodeEvent("", "", tabRepKey);
				clickTreeNode(event);
			}
		}
	}

	private void addTreeNodeListeners() {
		TreeView tree = getControl("treeviewap");
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				ReportQueryProcess.this.clickTreeNode(evt);
			}
		});
	}
}
