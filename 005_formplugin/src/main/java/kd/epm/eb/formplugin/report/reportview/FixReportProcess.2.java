package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);
    private Log logger = LogFactory.getLog(FixReportProcess.class);


    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;

    private boolean isFirstRefreshData = false;

    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (null == viewArea || null == getSpreadManager() || !getSpreadManager().isHasFloat()) {
            return;
        }
        // Full-area refresh is requested only when the template's areas overlap by row; any other
        // overlap result refreshes just the affected area.
        boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(),this.getspreadContainer());
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        // With a single area there is nothing to overlap, so "col" is kept as the default and the
        // overlap check is skipped.
        String areaOverLap = "col";
        if (this.getTemplateModel().getAreaRanges().size() > 1) {
              areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(this.getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        autoFloatHelper.setFilterMemberList(this.getFilterWithFilterAndCentralized());
        // The row span passed is end minus start, e.g. rows 10 to 30 give 20.
        autoFloatHelper.autoFloatByMember(floatRows, viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);
        insertedRowCols = autoFloatHelper.getInsertedRowCols();
        updatedRowCols = autoFloatHelper.getUpdatedRowCols();

        // On the first data refresh the pending-row pruning and manager caching are skipped; the
        // refresh rows are only adjusted when refreshCellData drives the call.
        if (!isFirstRefreshData) { //执行refreshCellData时才刷新数据
            refreshRows = getRefreshedRows();
            if (null != updatedRowCols && updatedRowCols.size() > 0) {
                log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + updatedRowCols);
                // Rows whose members auto-float just rewrote are taken out of the pending refresh
                // set so their new contents are not overwritten by a refresh keyed to the old
                // layout.
                boolean rowRemoved = refreshRows.removeIf(e -> updatedRowCols.contains(e));
                if (rowRemoved) {
                    log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                }
            }

            if (null != insertedRowCols) {
                // The smallest inserted row index marks where the layout shifted; any queued
                // refresh row at or after it is dropped, because auto-float moved those rows and
                // their old indices no longer point at the same cells.
                Integer insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
                if (viewArea.getEndrow() > insertRowStart) {
                    log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                    boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                    if (rowRemoved) {
                        log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                    }
                }
            }

            // Caches the spread manager after auto-float changed its rows, so later requests see
            // the inserted and updated members.
            this.cacheSpreadManager();
        }
    }

    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // A lock controller that stopped the command in resolveSpreadLock leaves "true" here, and
        // member-permission styling is then skipped too.
        if ("true".equals(getPageCache().get("spreadLockContextIsStop"))) {
            return;
        }
        FixSpreadStyleControlContext fixSpreadStyleControlContext = getFixSpreadStyleControlContext();
        MemPermStyleController styleController = new MemPermStyleController(viewArea, getRefreshedRows());
        styleController.controlFix(fixSpreadStyleControlContext);
        this.getspreadContainer().setCellStyle(fixSpreadStyleControlContext.getAreasStyles());
    }

    /**
     * 重新创建模板操作action
     */
    protected void initSpreadManager() {
        ITemplateModel templateModel = this.getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        initFormulaMap(templateModel, ebSpreadManager);
        setEbSpreadManager(ebSpreadManager);
    }

    /**
     * 把公式集合缓存在spreadManager中
     *
     * @param templateModel
     * @param ebSpreadManager
     */
    private void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        formulaMap.putAll(templateModel.getFormulaMap());
        ebSpreadManager.setFormulaMap(formulaMap);
    }

    /**
     * 重新构建模板
     */
    protected void rebuildSpreadReportView() {
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        setEbSpreadManager(ebSpreadManager);
    }


    @Override
    protected void invokeSpreadJson() {
        String serial = null;
        // The spread serial stored in eb_exportinfo for this template wins; the database serial is
        // read only when no record exists or its serial is empty.
        boolean resolveSpread = true;
        //优先使用eb_exportinfo中已存的spreadserial
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
                new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
        if (dynamicObject != null) {
            serial = dynamicObject.getString("spreadserial");
            if (StringUtils.isNotEmpty(serial)) {
                resolveSpread = false;
            }
        }
        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }
        this.getspreadContainer().rebuildSpread(serial);
        this.getspreadContainer().closeToolbar();
        // Row/column deletion is told whether the serial came from the database rather than the
        // stored export info.
        invokeDeleteRowCol(resolveSpread);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            int memberDisplayType = 1;
            String key = evt.getItemKey();
            switch (key) {
                case "btn_close":
                    this.getView().close();
                    break;
                case "btn_save":
                    saveReportData();
        			// Float reports re-query after save unless the page cache flag is explicitly
        			// "false"; a missing flag counts as true. The flag is removed afterwards so it
        			// applies to one save only.
        			if (this.getSpreadManager() != null && getSpreadManager().isHasFloat()) {
        				String booleanStr = this.getView().getPageCache().get("refresh_boolean_CacheKey");
        				if (StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)) {
        					refreshSpreadAfterSave(); //重新取数
        				}
        				this.getView().getPageCache().remove("refresh_boolean_CacheKey");
        			} else {
        				// Fixed reports without float rows clear the pending refresh rows and
        				// refresh the last view area instead of rebuilding.
        				removeRefreshRows();
        				refreshCellData(true, getLastViewArea(),true);
        			}
                    break;
                case "btn_unit0":  //单位
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                case "show_dimname":
                case "show_dimnumber":
                case "show_dimnamenumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "btn_showlongnumber":
                case "btn_showlongname":
                case "btn_showlongnamenum":
                    if (key.equals("show_dimnumber")) {
                        memberDisplayType = MemberDisplayTypeEnum.NUMBER.getIndex();
                    } else if (key.equals("show_dimnamenumber")) {
                        memberDisplayType = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
                    } else if (key.equals("btn_showsimname")) {
                        memberDisplayType = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
                    } else if (key.equals("btn_showsimnamenum")) {
                        memberDisplayType = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
                    } else if (key.equals("btn_showlongnumber")) {
                        memberDisplayType = MemberDisplayTypeEnum.LONGNUMBER.getIndex();
                    } else if (key.equals("btn_showlongname")) {
                        memberDisplayType = MemberDisplayTypeEnum.LONGNAME.getIndex();
                    } else if (key.equals("btn_showlongnamenum")) {
                        memberDisplayType = MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex();
                    } else { //显示名称
                        memberDisplayType = MemberDisplayTypeEnum.NAME.getIndex();
                    }
                    // The display type is cached per process id before rebuilding headers, so
                    // getMemberDisplayType returns the new value during the rebuild.
                    cacheMemberDisplayType(memberDisplayType);
                    buildSpreadRowColDimension(memberDisplayType, null);
                    resetDimPropertyName();
                    this.cacheSpreadManager();
                    this.replaceFormulaCellValue(memberDisplayType);
                    break;
                case "data_update": //数据修改
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
            }
        } finally {
            logger.info(stats.toString());
        }
    }

    private void cacheMemberDisplayType(int memberDisplayType) {
        getPageCache().put("MemberDisplayType" + this.getProcessId(), String.valueOf(memberDisplayType));
    }

    // Falls back to the name display type when nothing was cached for this process id.
    public int getMemberDisplayType() {
        String str = getPageCache().get("MemberDisplayType" + this.getProcessId());
        if (str != null) {
            return Integer.parseInt(str);
        } else {
            return MemberDisplayTypeEnum.NAME.getIndex();
        }
    }

    @Override
    public void cellClick(SpreadSelector selector) {
    	// In admin mode a check that needs a result stops all cell-click handling, including the
    	// parent's.
    	if (AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), getView())) {
			return;
        }
        super.cellClick(selector);
        showDimensionInfoOnBottom(selector); //显示维度信息
        showSortMenu(selector);//提供右键快捷排序功能
        showTemplateHyperLink(selector); //显示模板超链接
        if (canQuickAnalyze()) {  // 根据权限来显示
            new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer()).displayMenuItems(); //控件快捷分析功能
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 成员下拉框
     *
     * @param row
     * @param col
     */
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, 1, 1);
        // The clicked cell is kept in the page cache so the F7 close callback can locate the
        // target cell.
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        this.openF7Form(areaInfo, true, this.getView());
    }

    protected void resolveSpreadLock() {
        /*
         * 1.权限控制器拦截
         */
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext();
        // Without a context or its spread manager no controller can run, so the stop flag is left
        // as it was in the page cache.
        if (controlContext == null || controlContext.getEbSpreadManager() == null)
            return;
        // Controllers run in list order and the first one that sets the stop flag ends the loop;
        // the flag is stored in the page cache for memPermStyleControl to read.
        boolean spreadLockContextIsStop = false;
        for (ISpreadLockControl style : spreadStyleControls) {
            style.controlfix(controlContext);
            if (controlContext.isStopcommand()) {
                spreadLockContextIsStop = true;
                break;
            }
        }
        getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));
        if (controlContext.getAreasStyles().size() > 0) {
            this.getspreadContainer().setCellStyle(controlContext.getAreasStyles());
        }
    }

    /**
     * 解析单元格样式控制器
     */
    @Override
    public void setCellStyles() {
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
        spreadStyleControls.forEach(stylecontrol -> {
            stylecontrol.controlFix(spreadStyleControlContext);
        });
        if (spreadStyleControlContext.getAreasStyles().size() > 0) {
            this.getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }

        if (spreadStyleControlContext.getEnumCells().size() > 0) {
            this.getspreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(), true, true);
        }
    }

    /**
     * 成员下拉框项增加
     *
     * @param areaInfo
     */
    public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {
        // Only float cells open the member selector; missing area info, missing view, missing cell
        // or a non-float cell all return silently.
        if (areaInfo == null || parentview == null) {
            return;
        }
        ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
    	if (null == cell || !cell.isFloatCell()) {
    		return;
    	}

        Map<String, Map<String, String>> varValus = null;
        if (IDUtils.isNotNull(this.getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), this.getTemplateModel().getModelId(), this.getTaskProcessId(), this.getTemplateModel().getTemplateBaseInfo().getVarBase());
        }
        this.getPageCache().remove("floatarea");
        // The float area starts at the clicked absolute row and just after the row partition
        // columns; e.g. area x_start 2 with 3 partition dims starts at column 5, and with x_end 10
        // the column count is 7.
        int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
        int c = areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        int rc = 1;
        int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end() - areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        CellArea floatarea = new CellArea(r, c, rc, cc);
        // The previous float area is removed first so a stale area is never left behind if an
        // early return follows.
        this.getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));

    	MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        // No float user object on the cell means there is no scope to select from, so no selector
        // is opened.
        if (floatCellUserObject == null) {
            return;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject.get("scope");
        Integer rangeType = (Integer) floatCellUserObject.get("rangeType");
        String dimNumber = dimensionEntry.getDimension().getNumber();
        Long viewId = DimensionViewServiceHelper.getViewId(this.getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());
        List<QFilter> qFilters = new ArrayList<>(16);
        //浮动成员，选择表头“下级”是后也可以选末级
        boolean isAllLeafChild = rangeType != null && rangeType == 0;

        for (IDimensionMember dimensionMember : dimensionEntry.getMembers()) {
            // A member scoped to all detail that is not itself a leaf forces leaf-only selection
            // across the whole list.
            if (dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()) {//成员属性是 末级的，只允许选它的下级末级
                if (IDUtils.isNotNull(this.getTaskProcessId())) {
                    dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(this.getTemplateModel().getModelId(), dimensionMember.getNumber(), dimNumber, varValus));
                }
                // getMember is expected to find every configured member number here; the result is
                // dereferenced without a null check.
                if (getModelCacheHelper().getMember(dimNumber, viewId, dimensionMember.getNumber()).isLeaf() == false) {
                    isAllLeafChild = true;
                }
            }
        }
        List<String> numbers = new ArrayList<>(16);
        List<String> qFilterNums = new ArrayList<>(16); //可选范围
        for (IDimensionMember member : dimensionEntry.getMembers()) {
            // Variable members are resolved to real members before their scope is expanded, so the
            // expanded numbers reflect the current task's variable values.
            member.setNumber(ReportVarUtil.getRealDimByVar(this.getTemplateModel().getModelId(), member.getNumber(),
                    dimNumber, varValus));

            List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId, member.getNumber(), member.getScope());

            if (members != null) {
                for (Member member1 : members) {
                    numbers.add(member1.getNumber());
                }
            }
        }
        List<Map<String, List<MemberCondition>>> filterMemberMap = this.getFilterMemberMap();
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getTemplateModel().getModelId());
            Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache,
                    getModelCacheHelper(),
                    dimNumber,
                    getSpreadManager().getBusModelid(),
                    getCurrentEntityNumber());
            // Report filters only narrow the candidate list when they resolve to at least one
            // member; an empty result leaves the list unchanged.
            if (CollectionUtils.isNotEmpty(filterMember)) {
                numbers.retainAll(filterMember);
            }
        }
        // qFilterNums holds the selectable range and filterNums the mandatory filter; both start
        // from the same numbers and are narrowed by the dimension relation independently.
        qFilterNums.addAll(numbers); //可参考的数据
        //科目 限制为 模板取数科目范围
        if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
            qFilters.add(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        //增加单组织限制
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !this.getIsPreview()) {
            // Outside preview, entity selection is limited to the current entity and its
            // descendants, matched by long number prefix with the "!" separator.
            qFilters.add(new QFilter("number", "=", getCurrentEntityNumber()).or("longnumber", "like", getCurrentEntityLongNumber() + "!%"));
        }

        //过滤成员必选
        List<String> filterNums = new ArrayList<>(16);
        filterNums.addAll(numbers);
        //维值关联行维度时候，参考选择项增加限制
        if (checkPageDimNeedRelationFilter(dimNumber)) {
            List<String> relationMems = getRowDimRelationMems(dimNumber); //根据关联的行维度成员 获取可用成员
            //父节点需要特殊处理
            relationMems = DimensionRelationUtils.mergeNotLeafMember(getModelCacheHelper(), viewId, dimNumber, relationMems, false);
            filterNums.retainAll(relationMems);//取交集
            qFilterNums.retainAll(relationMems);//取交集
        }

        qFilters.add(new QFilter("number", "in", qFilterNums));

        Set<Long> seletedIds = null;
        UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        // The cell's current member, when it resolves, is preselected in the selector.
        if (!(userObject == null || userObject.get("number") == null)) {
            Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId, String.valueOf((Object) userObject.get("number")));
            if (selectedMember != null) {
                seletedIds = Sets.newLinkedHashSet();
                seletedIds.add(selectedMember.getId());
            }
        }
        IFormPlugin formPlugin;
        CloseCallBack closeCallBack;
        // Opened from the paste-check form, the close callback goes to that form's
        // FloatPasteCheckPlugin and pasted text narrows by name; if that plugin is absent, nothing
        // opens.
        if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {  // 粘贴校验界面打开
            FloatPasteCheckPlugin floatPasteCheckPlugin = null;
            FormViewPluginProxy formViewPluginProxy = (FormViewPluginProxy) parentview.getService(FormViewPluginProxy.class);
            List<IFormPlugin> formPlugins = formViewPluginProxy.getPlugIns();
            for (IFormPlugin plugIn : formPlugins) {
                if (plugIn instanceof FloatPasteCheckPlugin) {
                    floatPasteCheckPlugin = (FloatPasteCheckPlugin) plugIn;
                    formPlugin = floatPasteCheckPlugin;
                    closeCallBack = new CloseCallBack(formPlugin, "cellF7");

                    String pasteValue = parentview.getPageCache().get("pasteValue");
                    if (pasteValue != null) {
                        //按名称过滤
                        qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
                    }
                    mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
                    return;
                }
            }
        } else {
            formPlugin = this;
            closeCallBack = new CloseCallBack(formPlugin, "cellF7");
            // Inside the report itself the callback targets this plugin with control key "cellf7".
            closeCallBack.setControlKey("cellf7");
            mulCustomF7(getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
        }
    }
}
