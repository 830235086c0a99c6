/*
 * Base for helpers that build a spreadsheet report inside an analysis canvas item. The constructor
 * stores the item, the report model, the template model, the model cache and the form view, and
 * resolves the template's variable values once. Spread commands are queued in the shared
 * container, and buildSpreadCommand copies them onto the report model, so it must run after they
 * have been queued. initPageDim and initHideDim both write into the spread manager's member maps,
 * so when both touch one dimension the later call's member wins. Subclasses supply the spread
 * manager and implement the abstract sheet, lock, style and cache steps.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.control.CmdSpreadContainer;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * <h1>画布报表辅助类</h1>
 * 
 */
public abstract class AbstractReportHelper implements IReportHelper{
	private static final Log log = LogFactory.getLog(AbstractReportHelper.class);

	protected CustomItem customItem;
	//模板配置
	protected ReportModel reportModel;
	protected IModelCacheHelper modelCache;
	protected ITemplateModel templateModel;
	/**
	 * Never assigned in this class; a subclass must set it before any method that dereferences it,
	 * and setCacheVar checks it for null.
	 */
	protected IEbSpreadManager spreadManager;
	protected IFormView formView;

    /**
     * Makes page-cache keys unique per canvas item: item id 1001 gives
     * "templateModelCacheKey_1001", so several items on one form keep separate entries.
     */
    protected String pageCacheKeySuffix;


	/**
	 *  表格命令容器
	 */
	private final ISpreadContainer spreadContainer;


	// 模板传入的变量值
	protected Map<String,Map<String,String>> varValues;

	/**
	 * Non-variable templates get an immutable empty map rather than null, so later variable
	 * lookups receive a map in every case.
	 */
	public AbstractReportHelper(CustomItem customItem, ReportModel reportModel, ITemplateModel templateModel,
                                IModelCacheHelper modelCache, IFormView formView) {
        this.customItem = customItem;
        this.reportModel = reportModel;
		this.templateModel = templateModel;
		this.modelCache = modelCache;
		this.formView = formView;
        this.pageCacheKeySuffix = "_" + customItem.getId();
		spreadContainer = new CmdSpreadContainer();
		if (TemplateVarUtil.isVarTemplate(templateModel)) {
			varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.ANALYSIS.getNumber(),
					templateModel.getModelId(), IDUtils.toLong(customItem.getId()),templateModel.getTemplateBaseInfo().getVarBase());
		}else {
			varValues = Collections.emptyMap();
		}

	}
	/**
	 * Each queued command is a map whose first entry is read as name and argument. The argument is
	 * wrapped in a one-element array, for example {"setValue": x} becomes
	 * {"k":"setValue","v":[x]}. The result replaces the report model's commands.
	 */
	public void buildSpreadCommand(){

		List<Map<String,Object>> cmdList = ((CmdSpreadContainer)spreadContainer).getCmdList();

		List<Map<String,Object>> commands = new ArrayList<>(cmdList.size());
		cmdList.forEach(cmd -> {
			Map.Entry<String, Object> entry = cmd.entrySet().iterator().next();
			if (entry == null ) { return; }// 出现loop break说明命令异常
			commands.add(ImmutableMap.of("k", entry.getKey(), "v", new Object[] { entry.getValue() }));
		});
		reportModel.setCommands(commands);
	}


	/**
	 * Does nothing while the spread manager is unset. Otherwise it tags the manager with this
	 * item's id and the analysis process type.
	 */
	protected void setCacheVar(){
		if (getSpreadManager() != null) {
			getSpreadManager().setProcessId(IDUtils.toLong(customItem.getId()));
			getSpreadManager().setProcessType(ProcessTypeEnum.ANALYSIS.getNumber());
		}
	}

	/**
	 * Copies the template's formulas into a new map, so entries the manager adds do not change the
	 * template's outer map; the inner maps are shared.
	 */
	protected void initFormulaMap(final ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
		final Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
		formulaMap.putAll(templateModel.getFormulaMap());
		ebSpreadManager.setFormulaMap(formulaMap);
	}

	/**
	 * For each report dimension, a filter-set dimension (S flag) uses its first listed member. Any
	 * other dimension takes the member from filterDim, which overrides the default. A dimension
	 * whose member cannot be resolved in its view is skipped, so the manager keeps whatever it
	 * held for it before.
	 */
	protected void initPageDim(final ReportModel reportModel, final IEbSpreadManager spreadManager,
                               final IModelCacheHelper modelCache, final Map<String, String> filterDim) {
		final Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
		reportModel.getDims().forEach(dimModel -> {
			final String dimNumber = dimModel.getDim();
			Long viewId = dimensionViews.get(dimNumber);
			String memNumber ;

			// 这才能说明是筛选条件设置的维度
			if (dimModel.getS()){
				// Assumes a filter-set dimension lists at least one member; an empty list fails
				// here.
				MemberModel member = dimModel.getMems().get(0);
				memNumber = member.getNum();
			}else {
				// 不是筛选条件设置的, 有许多方法可以设置这个维度, 为了不抛异常, 我们去筛选条件取一次, 这个场景其实就是覆盖默认值了
				memNumber = filterDim.get(dimNumber);
			}
			// 校验维度成员是否存在
			Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memNumber);
			// Returning from the lambda only skips this dimension; the loop goes on with the next.
			if (member == null) {
				return;
			}
			// Replaces any earlier member set, so the dimension is narrowed to exactly this one
			// member.
			spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));

			final PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());
			// Only the Metric dimension carries the member's use value onto the page view entry.
			if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && StringUtils.isNotEmpty(member.getUse())) {
				pageViewDimMember.setUse(member.getUse());
			}

			spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
		});
	}

	/**
	 * Applies the template's viewpoint members to the manager in the same way as initPageDim.
	 * Variable placeholders are first turned into real member numbers using varValues.
	 */
	protected void initHideDim(final IEbSpreadManager spreadManager, final ITemplateModel templateModel,
                               final IModelCacheHelper modelCache){
		final Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
		for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
			final String dimNumber = entry.getDimension().getNumber();
			IDimensionMember entryMember = entry.getMember();
			Long viewId = dimensionViews.get(dimNumber);
			if (TemplateVarCommonUtil.checkIsVar(entryMember.getNumber(), dimNumber)) {
				// Writes the resolved number back into the template's own entry, so the template
				// keeps the real member afterwards.
				entryMember.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
						entry.getMember().getNumber(), dimNumber,varValues));
			}
			// 校验维度成员是否存在
			Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, entryMember.getNumber());
			// An unknown member leaves the manager unchanged for this dimension.
			if (member == null) {
				continue;
			}
			spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));

			final PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());
			if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && StringUtils.isNotEmpty(member.getUse())) {
				pageViewDimMember.setUse(member.getUse());
			}

			spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
		}
	}

	public IFormView getView() {
		return formView;
	}

	public ISpreadContainer getSpreadContainer() {
		return this.spreadContainer;
	}

	public IEbSpreadManager getSpreadManager() {
		return spreadManager;
	}

	public ITemplateModel getTemplateModel() {
		return templateModel;
	}

	/**
	 * Stores the template under two item-specific keys: the given template data, and the template
	 * base info serialized to JSON.
	 */
	void cacheTemplate(String templateData) {
		formView.getPageCache().put("templateModelCacheKey" + this.pageCacheKeySuffix, templateData);
		formView.getPageCache().put("templateBaseCacheKey" + this.pageCacheKeySuffix,
				JSON.toJSONString(templateModel.getTemplateBaseInfo()));
	}

	// 初始化接口
	protected void beforeResolveStyles() { }
	// sheet接口
	abstract void invokeSpreadJson();
	// toolbar和menu
	protected void invokeWorkOperations() {
		// 隐藏工具栏、快捷菜单
		hideToolbarAndContextMenuItems();
		// 添加快捷菜单
		addContextMenuItems();
		// 设置工作簿
		setWorkbookOptions();
	}
	// 样式接口
	protected void afterResolveStyles() { }
	// 数据接口
	protected abstract void resolveSpreadLock();

	abstract void resolveSpreadLockController(List<ISpreadLockControl> lockControls);

	abstract void lockAllData();

	abstract void setCellStyles();

	abstract void resolveSpreadStyleController(List<ISpreadStyleControl> styleControls);

	abstract void cacheSpreadManager();

	/**
	 * A null or empty list skips the matching container call, so no lock or hide command is
	 * queued.
	 */
	private void hideToolbarAndContextMenuItems() {
		List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
		List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
		if (lockToolBarItems != null && lockToolBarItems.size() > 0){
			getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
		}
		if (hideContextItems != null && hideContextItems.size() > 0){
			getSpreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<>());
		}
	}

	protected abstract List<ToolBarItemsEnum> getHideToolBarItems();

	/**
	 * Default list of context menu items to hide; subclasses may override it to hide fewer or
	 * more.
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {

		List<ContextMenuItemsEnum> hideContextItems = Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS,
				ContextMenuItemsEnum.INSERTROWMANY, ContextMenuItemsEnum.INSERTFLOATROWS,
				ContextMenuItemsEnum.INSERTCOLUMNMANY, ContextMenuItemsEnum.DELETEROWS,
				ContextMenuItemsEnum.DELETECOLUMNS, ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET,
				ContextMenuItemsEnum.SORT,
				//过滤 以下项
				ContextMenuItemsEnum.SLICERSORTASCEND, ContextMenuItemsEnum.SLICERSORTDESCEND,
				ContextMenuItemsEnum.INSERTCOMMENT, /* 插入批注 */
				ContextMenuItemsEnum.RICHTEXT, /* 从富文本编辑增加批注 */
				ContextMenuItemsEnum.EDITCOMMENT, /* 编辑批注 */
				ContextMenuItemsEnum.DELETECOMMENT, ContextMenuItemsEnum.TOGGLECOMMENT,
				ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS, ContextMenuItemsEnum.HIDECOLUMNS,
				ContextMenuItemsEnum.UNHIDECOLUMNS, ContextMenuItemsEnum.HIDESHEET, ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.REMOVESLICER);
		return hideContextItems;
	}

	/**
	 * 自定义右键菜单
	 */
	protected void addContextMenuItems() {
		// The added item is limited to the viewport work area, and its label is loaded through the
		// resource manager.
		getSpreadContainer().addContextMenuItems("viewComputeProcess", ResManager
				.loadKDString("计算过程", "AnalysisCanvasReportConfigPlugin_5", "epm-eb-formplugin", new Object[0])
				, new ContextMenuWorkArea().setViewport(true));
	}

	protected void setWorkbookOptions() {
		WorkbookOptions workbookOptions = new WorkbookOptions();
		workbookOptions.setGrayAreaBackColor("#ffffff");
		workbookOptions.setClipBoardOptions(1);

		// A missing cache value parses as false, so outside design mode the context menu stays
		// allowed.
		boolean designMode = Boolean.parseBoolean(getView().getPageCache().get("designMode"));
		if(designMode){
			workbookOptions.setAllowContextMenu(false);
		}
		getSpreadContainer().setWorkbookOptions(workbookOptions);
	}
}
