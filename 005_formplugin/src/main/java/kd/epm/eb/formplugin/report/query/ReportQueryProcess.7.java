package kd.epm.eb.formplugin.report.query;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin behind the report query page. It handles tree clicks, list hyperlinks, share links,
 * target data views, the report tab strip and metric decimal settings, and keeps most page state
 * in the page cache.
 */
public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission , TreeNodeClickListener , HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage ,ReportQueryDesignerConstant {

	private DynamicReportProcess dynamicReportProcess = null;

	private TabManager tabManager = null;

	/**
	 * True only when eb_reportquery holds a row with the current model, the current user as
	 * creator, and the number of the cached current tree node. Returns false when no tree is
	 * cached.
	 */
	public boolean judgeIsSaved(){
		boolean isSaved = false;
		TreeNode root = getCacheTreeNode();
		if(root == null){
			return isSaved;
		}
		String curCacheNodeKey = getCurNodeCacheName();
		String nodeId = getCache(curCacheNodeKey);
		// Finds the node by id, searching up to 10 levels deep.
		TreeNode curNode = root.getTreeNode(nodeId, 10);
		Long modelId = getModelId();
		Long userId = getUserId();
		LinkedHashMap map = (LinkedHashMap) curNode.getData();
		String number = (String)map.get("number");
		List <QFilter> filters = new ArrayList<>(16);
		QFilter fmodelid = new QFilter("model","=", modelId);
		filters.add(fmodelid);

		QFilter fcreator = new QFilter("creator","=", userId);
		filters.add(fcreator);

		QFilter fnumber = new QFilter("number","=", number);
		filters.add(fnumber);

		Boolean result = QueryServiceHelper.exists("eb_reportquery", filters.toArray(new QFilter[]{}));
		isSaved = result;
		return isSaved;
	}


	/**
	 * 获取我关注的树结点过滤
	 * @param nodeId 选择结点id或找到父节点下的所有子节点id
	 */
	public QFilter getInterestFilter(String nodeId){
		// Returns null when the node id is empty, no tree model is cached, or no child ids are
		// found, so callers must handle a null filter.
		QFilter qFilter = null;
		if (StringUtils.isNotEmpty(nodeId) ){
			TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
			if ( treemodel != null ){
				List<Long> childids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(nodeId), true);
				if ( childids.size() > 0 ){
					qFilter = new QFilter("reportcatalog", "in" , childids);
				}
			}
		}
		return qFilter;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg0) {
		// admin 模式 拦截操作
		if( AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView()) ) {
			return;
		}

		String node = null;
		String currTab = getCache("cache_tab");
		Map tabMap = this.getTabValue();
		// The tab map gives, for the cached tab key, the key of the list control on that tab.
		BillList billListap = (BillList)this.getControl(tabMap.get(currTab).toString());
		ListSelectedRow selectedRow = (ListSelectedRow) billListap.getCurrentSelectedRowInfo();
		node = selectedRow.getPrimaryKeyValue().toString();
		// Wraps the selected row's primary key in a tree event so a hyperlink click follows the
		// same path as a tree node click.
		TreeNodeEvent event = new TreeNodeEvent("", "", node);
		if(isFromTargetCusReport()){
			this.getView().setVisible(false, new String[] { "treepanelswitchpanelrpt" });
		}
		clickTreeNode(event);
	}

	/**
	 * 刷新数据集列表
	 */
	public void refreshDimSetList(){
		BillList billList =  (BillList)this.getView().getControl("billlistap4");
		QFilter filter = this.dataDimFilter();
		billList.setFilter(filter);
		billList.setClearSelection(true);
		billList.setOrderBy("\"createtime asc\"");
		billList.refresh();
	}

	private void resetRootTree(String tab) {

		TreeNode treeNode = new TreeNode();
		treeNode.setParentid("");
		TreeView tree = (TreeView) this.getControl("treeviewap");
		BillList billList = null;
		QFilter filter = null;
		isShowPanel(tab);

		// Both branches filter the list on model 0 rather than the current model.
		if (tab.equals("tab_dimset")) {
			treeNode.setText(ResManager.loadKDString("数据集", "ReportQueryProcess_57", "epm-eb-formplugin", new Object[0]));
			billList = (BillList) this.getView().getControl("billlistap4");
			filter = new QFilter("model", "=", 0L);
		} else{
			treeNode.setText(ResManager.loadKDString("我关注的报表", "ReportQueryProcess_50", "epm-eb-formplugin", new Object[0]));
			billList = (BillList) this.getView().getControl("billlistap1");
			filter = new QFilter("model", "=", 0L);
		}
		billList.setFilter(filter);
		billList.setClearSelection(true);
		billList.refresh();
		tree.addNode(treeNode);
		tree.focusNode(treeNode);
	}


	public void shareShow(String currParams){

		this.getView().getFormShowParameter().setAppId("bgm");

		// Expects at least four "/"-separated parts, read as model id, tab key, an unread part,
		// then flag id. Fewer parts throw ArrayIndexOutOfBoundsException.
		String[] pkId = currParams.split("/");
		String modelId =  pkId[0];
		String currTab = pkId[1];
		String flagid= pkId[3];
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare", "id,data", new QFilter[]{new QFilter("flagid", "=", flagid)});
		// An unknown flag id leaves the page without a template or model cache.
		if(dynamicObject == null){
			return;
		}
		// The shared template JSON is stored under the key that getCacheTemplatemodel reads.
		this.setCache("TemplateModel", dynamicObject.getString("data"));

		this.setCache("KEY_MODEL_ID", modelId);
		this.setCache("KEY_MODEL_ID", modelId);

		// 初始化一些默认缓存
		this.setAllDims(true);

		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
		String modelname = modelObj.getString("name");
		this.setModelLabel(modelname);

		this.setCache("cache_tab", currTab);
		this.setCache("tabkey", currTab);
		getView().setVisible(true, new String[] { "lefttreepanel" });
		getView().setVisible(true, new String[] { "flexpanelap4" });
		getView().setVisible(false, new String[] { "treepanelswitchpanelrpt" });
		getView().setVisible(false, new String[] { "billlistpanel" });
		getView().setVisible(false, new String[] { "unlockicon" });

		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab(currTab);
		TreeNodeEvent event = new TreeNodeEvent("", "", dynamicObject.getString("id"));
		clickTreeNode(event);
	}

	public void targetDataShow(){
		//目标定制差异报表查看数据
		this.getView().getFormShowParameter().setAppId("bgm");
		String modelId =  getFromPageModelId();
		String currTab = "tab_dimset";
		this.setCache("KEY_MODEL_ID", modelId);
		this.setCache("KEY_MODEL_ID", modelId);
		this.setCache("cache_lockLeftTree", "0");
		// 初始化一些默认缓存
		this.setAllDims(true);

		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
		String modelName = modelObj.getString("name");
		this.setModelLabel(modelName);

		this.setCache("cache_tab", currTab);
		this.setCache("tabkey", currTab);

		Tab tab = (Tab) this.getControl("tabap");
		tab.activeTab(currTab);
		List<Long> dataSetIds = getDataSetIdsByTarget();//查找方案对应数据集
		// An empty node id is the default. Only the "scheme" target flag selects the first data
		// set and caches it, and nothing is clicked when no data sets are found.
		TreeNodeEvent event = new TreeNodeEvent("", "", "");
		this.getView().setVisible(false, new String[] { "lockicon" });
		if(CollectionUtils.isNotEmpty(dataSetIds)){
			if("scheme".equalsIgnoreCase(getTargetFlag())){
				String dataSetStr = dataSetIds.get(0).toString();
				event = new TreeNodeEvent("", "", dataSetStr);
				this.setCache("dataset", dataSetStr);
				this.setCache("cache_tar_scheme_first", "scheme");
			}
			clickTreeNode(event);
		}
	}



	public String getDescription(String finalreportName, String reportid, Map<?, ?> dataMap) {

		String description = ResManager.loadKDString("报表分享", "ReportQueryProcess_51", "epm-eb-formplugin", new Object[0]);
		String tab = this.getCache("cache_tab");
		// On the report query tab the report name is the description. Otherwise it is looked up by
		// number and catalog, and the localized default is kept when no row matches.
		if(tab.equals("tab_rptquery")){

			description = finalreportName;
		}
		else{
			QFilter filter = new QFilter("number", "=",dataMap.get("number"));
			QFilter filter2 = new QFilter("reportcatalog", "=", IDUtils.toLong(dataMap.get("catalog")));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportquery", "id,description", new QFilter[]{filter , filter2});
			if(dynamicObject == null){
				return description;
			}
			description = dynamicObject.getString("description");
		}
		return description;
	}

	/**
	 * 获取数据集列表按当前分类及其子分类的过滤
	 */
	private QFilter dataDimFilter(){

		//需要本表多根分类树处理
		String selectFields = "id,parent";
		QFilter fmodelid = new QFilter("model","=", getModelId());  //模型id

		DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog",
				selectFields, new QFilter[]{ fmodelid });
		String currId = getCurrentNodeId();
		List<String> dataDimChildIds = new ArrayList<>();
		// Collects the descendant catalog ids of the current node, so the list covers the node and
		// all its sub-catalogs. The current node id must parse as a long.
		ReportQueryHelper.getDataDimChilds(currId, docs, dataDimChildIds);

		QFilter dataDimFilter =  new QFilter("catalog","=", Long.parseLong(currId));
		if (dataDimChildIds.size() > 0){
			dataDimFilter = dataDimFilter.or(new QFilter("catalog","in", ReportQueryHelper.getLongList(dataDimChildIds)));
		}
		//目标定制时数据集过滤
		if(isFromTargetCusReport()){
			List<Long> dataSetIds = getDataSetIdsByTarget();//查找方案对应数据集
			dataDimFilter.and(new QFilter("id" , "in" , dataSetIds));
		}
		return dataDimFilter;
	}

	/**
	 * 锁定/解锁左侧栏
	 */
	private void lockunlockLeftTree(String key){
		// lockicon unlockicon
		Boolean isLock = ("unlockicon").equalsIgnoreCase(key);
		getView().setVisible(isLock, new String[]{ "lockicon" });
		getView().setVisible(!isLock, new String[]{ "unlockicon" });
		this.setCache("cache_lockLeftTree", isLock ? "1" : "0");
	}

	/**
	 * 隐藏显示左侧栏
	 */
	private void switchShowLeftPanel(boolean showLeftTree){
		SplitContainer splitContainer = (SplitContainer) getControl("flexpanelap11");
		// The switch panel is shown only while the left tree is hidden, so the user can bring it
		// back.
		splitContainer.hidePanel(SplitDirection.left, !showLeftTree);
		getView().setVisible(!showLeftTree,new String[]{"treepanelswitchpanelrpt"});
		setCache("cache_LeftTree_visiable",showLeftTree ? "1" : "0");
	}

	private boolean isLeftTreeLocked(){
		return "1".equals(getCache("cache_lockLeftTree"));
	}

	/**
	 * The manager is held in a field once loaded, so later calls ignore tabKey and return the same
	 * instance. It is read from the page cache as serialized bytes, or created empty when nothing
	 * is cached.
	 */
	public TabManager getTabManager(String tabKey) {
		if(tabManager != null) {
			return tabManager;
		}
		String curTabManagerName =  getCurTabManagerCacheName(tabKey);
		String str = this.getCache(curTabManagerName);
		if(StringUtils.isNotEmpty(str)) {
			tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
		}else {
			tabManager =  new TabManager();
		}
		return  tabManager;
	}

	/**
	 * Changes to the manager reach the page cache only through this call; until then they live in
	 * this instance alone.
	 */
	protected void cacheTabManager(String tabKey) {
		if(tabManager != null) {
			String curTabManagerName =  getCurTabManagerCacheName(tabKey);
			this.setCache(curTabManagerName, ObjectSerialUtil.toByteSerialized(tabManager));
		}
	}


	/**
	 * Rebuilds the report tab control from the manager, with pages in iteration order. Each page
	 * is then made closable.
	 */
	private void refreReportTab( TabManager tabManager) {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>(16);
		Iterator<TabInfo> it =  tabManager.iterator();
		while (it.hasNext()) {
			TabInfo tab = it.next();
			TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		Map<String, Object> features = tabap.createControl();
		// The busy tip is set for zh_CN only.
		Map<String , Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍后...", "ReportQueryProcess_52", "epm-eb-formplugin", new Object[0]));
		features.put("busyTip",  busyTips);
		getView().updateControlMetadata("reporttab", features);

		Map<String , Object>  closeMap = new HashMap<>(16);
		closeMap.put("closable", true);
		keys.forEach(key -> {
			getView().updateControlMetadata(key, closeMap);
		});
	}

	private void refreReportTab(String tabKey) {
		TabManager tabManager = getTabManager(tabKey);
		if(tabManager != null) {
			refreReportTab(tabManager);
		}
	}


	@Override
	public String getBizEntityNumber(){
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),opName, opDescriotion);
	}

	public String getCacheTemplatemodel(){

		String templatemodelCache = this.getCache("TemplateModel");
		// Returns null and shows a tip when no template is cached, so callers must check for null.
		if(!StringUtils.isEmpty(templatemodelCache)){
			return templatemodelCache;
		}
		else{
			getView().showTipNotification(ResManager.loadKDString("请先构建报表模板", "ReportQueryProcess_53", "epm-eb-formplugin", new Object[0]));
			return null;
		}

	}


	/**
	 *  展开查看共享列表
	 */
	public void showShareRepordList(){
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setBillFormId("eb_reportshare");
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("noNeedDefaultQFilter", "true");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	/**
	 * 展开设置指标小数位数设置页面
	 */
	public void showFormMetricDisplay(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelid", getModelId());
		formShowParameter.setCustomParam("metricdisplay", SerializationUtils.toJsonString(getMetricDisplays()));//小数位映射 metricnumber -> decimal
		formShowParameter.setFormId("eb_metricdisplay");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "metricdisplay"));
		getView().showForm(formShowParameter);
	}


	/**
	 * Precedence: cached per-metric decimals come first, and the template's metric styles are used
	 * only when nothing is cached. Metrics of the three listed data types fill only the numbers
	 * still missing. Example: cached {M1:2}, with M1 defaulting to 4 and M2 to 0, gives {M1:2,
	 * M2:0}.
	 */
	private Map<String, Integer> getMetricDisplays(){
		Map<String, Integer> metricDisplays = new HashMap<>(16);
		List<MetricCellStyleInfo> metricCellStyleInfos = getMetricCellStyleInfo();//缓存的单元格指标格式解析成格式
		if(metricCellStyleInfos == null || metricCellStyleInfos.isEmpty()){//没有缓存的，取模板设置的指标格式
			String templateStr = getCacheTemplatemodel();
			if(StringUtils.isNotEmpty(templateStr)) {
				ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateStr);
				metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
			}
		}
		if(metricCellStyleInfos != null) {
			metricCellStyleInfos.forEach(e -> {
				Integer decimal = MetricUtils.formatStr2Decimal(e.getFm());
				// Formats that give no decimal count are skipped, so the metric's default can
				// apply.
				if(decimal != null) {
					metricDisplays.put(e.getMetricNumber(), decimal);
				}
			});
		}

		//存量、增量、百分比类型的指标未设置时取其默认小数位
		DynamicObjectCollection dynamicObjects = MetricUtils.getMetricsByDataType(getModelId(), Sets.newHashSet(MetricDatatypeEnum.CURRENT.getIndex(), MetricDatatypeEnum.NOT_CURRENT.getIndex(), MetricDatatypeEnum.RATE.getIndex()));
		for (DynamicObject dynamicObject : dynamicObjects) {
			metricDisplays.putIfAbsent(dynamicObject.getString("number"), dynamicObject.getInt("decimalnum"));
		}

		return metricDisplays;
	}

	/**
	 * Turns the cached number-to-decimal map back into style infos. Returns an empty list, never
	 * null, when nothing is cached.
	 */
	private List<MetricCellStyleInfo> getMetricCellStyleInfo(){//获取硬缓存的指标展示格式
		List<MetricCellStyleInfo> metricCellStyleInfos = new LinkedList<>();
		String metricdisplayStr = getOrCacheMetricDisplay(null);
		if(StringUtils.isNotEmpty(metricdisplayStr)){//存在缓存时
			Map<String, Integer> metricDisplays = (Map<String, Integer>)SerializationUtils.fromJsonString(metricdisplayStr, Map.class);
			if(metricDisplays != null && metricDisplays.size() > 0) {
				metricDisplays.forEach((k, v) -> metricCellStyleInfos.add(new MetricCellStyleInfo(k, MetricUtils.decimal2FormatStr(v))));
			}
		}
		return metricCellStyleInfos;
	}

	public String getReportName(String curTreeNodId) {
		String reportName = "";
		TreeNode root = getCacheTreeNode();
		if(root == null){
			return reportName;
		}
		// Keeps the text before the first "(": "Sales(3)" gives "Sales", and "(3)" gives "".
		reportName = root.getTreeNode(curTreeNodId, 10).getText();
		String[] names = reportName.split("\\(");
		if(names.length > 1){
			reportName = names[0];
		}
		return reportName;
	}


	/**
	 * 根据隐藏维度的控件名称
	 * 修改隐藏控件的成员值
	 */
	private void setHiddenDimControl(PropertyChangedArgs  e) {
		String ctrlKey = e.getProperty().getName();
		String suffix =  ReportQueryHelper.getCtrlKeySuffix(ctrlKey);

		// Controls ending in row, col or page mirror a hidden field named by the key's prefix.
		if(suffix.equals("row")|| suffix.equals("col") || suffix.equals("page")){
			String hiddenCtrl =  ReportQueryHelper.getCtrlKeyPrefix(ctrlKey);
			IDataModel model = this.getModel();
			// 修改隐藏维度字段
			if(model.getDataEntity().getDataEntityType().getProperties().containsKey(hiddenCtrl)) {
				//修改数据库更新页面cache
				ITemplateModel template =  changeTemplateModeDimValue(e);
				//重新绑定数据集的业务规则
				if(template!=null)
					setDataSetBizRuid(template);
				model.setValue(hiddenCtrl, e.getChangeSet()[0].getNewValue());
			}

			// 有选择的页面维度, 添加页面维度的切换缓存
			if (suffix.equals("page") && e.getChangeSet()[0].getNewValue(
					) != null){
				DynamicObject newValue = (DynamicObject)(e.getChangeSet()[0].getNewValue());
				this.setCache(ctrlKey , newValue.getString("id"));
			}
		}
	}

	/**
	 * Acts only on the data set tab. The found rule ids are cached as JSON. When none are found,
	 * the report's rules and the cache entry are both cleared so no earlier rules linger.
	 */
	private void setDataSetBizRuid(ITemplateModel templateModel){
		String curTab = this.getCache("cache_tab");
		//添加 biz规则业务
		if("tab_dimset".equals(curTab)){//当前页签为数据集
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			Map<String, Set<String>> bizRuleDimMember = getPageDimMemberByTemplate(templateModel);
			TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
			RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
			if (CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
				setReportBizRules(dynamicReportProcess);
				this.setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
			} else {
				dynamicReportProcess.setBizRules(null);
				this.clearCache("cache_bizRule_query");
			}
		}
	}
}
