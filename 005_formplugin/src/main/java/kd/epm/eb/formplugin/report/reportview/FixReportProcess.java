/*
 * Runs a fixed-layout budget report form. It loads the template model and the spread manager from
 * the page cache, draws the row and column member headers, and fills cell values from OLAP for the
 * rows that come into view. Float areas grow from queried float members, which are sorted by
 * cached sort settings or by the stored order; unused template rows on total reports are hidden.
 * Saving walks every area's value cells, builds BGCell records scaled by the data unit, stores the
 * float layout in eb_reportfloatmember and writes the cells through OlapReportService. State lives
 * in the page cache between requests, so handlers read it back lazily and call cacheSpreadManager
 * after changing the manager.
 */
package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

import org.apache.commons.collections4.CollectionUtils;
import com.google.common.collect.Sets;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import java.math.BigDecimal;
import java.util.LinkedList;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import kd.bos.algo.DataSet;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.UserUtils;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.bos.form.field.BasedataEdit;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ShowType;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import java.util.LinkedHashSet;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.spread.template.dimension.IDimension;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.Comparator;
import java.util.TreeMap;
import kd.bos.algo.Row;
import kd.bos.form.IPageCache;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import org.jetbrains.annotations.NotNull;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.epm.eb.business.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

/**
 * 定值报表处理类
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    // Logger for the float-info, F7, enum and hyperlink paths. The logger field below has the same
    // category and serves the save, toolbar, insert and refresh paths.
    private Log log = LogFactory.getLog(FixReportProcess.class);

    //保存时维度默认值
    private Map<String, Long> defaultDimMember;

    // Used when the form framework creates the plugin. parentPlugin then stays null, and dialog
    // close callbacks go to the first plugin registered on the view.
    public FixReportProcess() {
    }

    // Used when a host plugin embeds this report. parentPlugin receives the close callbacks of the
    // insert-rows, custom-sort and paste-check dialogs and the refresh click sent by
    // refreshSperadView.
    public FixReportProcess(IFormPlugin parentPlugin){
        this.parentPlugin = parentPlugin;
    }

    // Extra F7 filters keyed by dimension number. refreshDefaultDimMember replaces the map with an
    // Entity entry taken from the entity F7 control's filter.
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    private static final String TOOLBARAP = "toolbarap";

    // 模板模型
    protected ITemplateModel templateModel = null;

    /** 钻透的主键 */
    private String drillthrough_key;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    // Report version id. initVersion generates it on each rebuild and mirrors it in the page cache
    // under reportVersion, where later requests and the paste dialog read it.
    private String version;

    // Rows that the last refreshFloatMembers inserted. While this holds any row, cellValueUpdate
    // cancels edits.
    private Set<Integer> insertedRowCols = null;

    // Rows whose float members the last refreshFloatMembers rewrote. Their entries are removed
    // from the refreshed-row set so their data is queried again.
    private Set<Integer> updatedRowCols = null;

    // The parent sets up first; the page-dimension F7 controls are registered afterwards.
    @Override
    public void initialize() {
        super.initialize();
        addF7IntoCustoms();
    }

    // Builds the view for new data: display type, header text, property names, version id and
    // menus. A null event, as passed by refreshSpreadAfterSave, always runs the full rebuild.
    @Override
    public void afterCreateNewData(EventObject e) {

        // An event from a data model that is already initialized means a reload, not new data.
        // Outside preview mode the method returns without rebuilding.
        if (e != null){
            if (e.getSource() instanceof FormDataModel) {
                if(((FormDataModel)e.getSource()).isInitialized() && !this.getIsPreview()){
                    return;
                }
            }
        }

        // Clearing refreshed rows and sync data makes the next viewport query every visible row
        // again, instead of skipping rows that were loaded before the rebuild.
        removeRefreshRows();
        clearSyncData();

        // A null viewport is cached so that no stale window survives the rebuild.
        cacheLastViewArea(null);

        BgTemplate bgTemplateBaseInfo = getTemplateBaseInfo();

        // The template's default display type seeds the per-process cache that
        // getMemberDisplayType reads, so the headers below use it.
        if(bgTemplateBaseInfo != null){
            cacheMemberDisplayType(bgTemplateBaseInfo.getDimMemDefaultDisplayType());
        }

        // Virtual mode is turned on before the parent builds the view; data then arrives per
        // viewport through virtualModelCallBack.
        setVirtualMode(true);

        super.afterCreateNewData(e);
        // Header text is drawn with the display type cached above; no property map is passed.
        buildSpreadRowColDimension(getMemberDisplayType(), null);
        resetDimPropertyName();
        // A new version id is generated on every rebuild, including the rebuild after a save.
        initVersion();
        hideOrShowMenu();

        // hide the sort entries of the context menu
        List<MenuItem> showItems = new ArrayList<MenuItem>(16);
        List<MenuItem> hideItems = new ArrayList<MenuItem>(16);

        // Sort, slicer-ascending and slicer-descending are always hidden from the built-in context
        // menu; sorting goes through the showSortMenu entry that cellClick adds.
        ArrayList<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND, ContextMenuItemsEnum.SLICERSORTDESCEND);
        for(ContextMenuItemsEnum contextMenuItemsEnum : contextMenuItemsEnums){
            MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
            hideItems.add(menuItem);
        }

        // showItems stays empty, so this call only hides items.
        this.getspreadContainer().hideShowContextMenuItems(hideItems, showItems);


    }

    @Override
    protected void beforeResolveStyles() {


    }

    // Without area managers there is nothing to lock or style, so the method returns before any
    // controller runs.
    @Override
    protected void afterResolveStyles() {
        if (getSpreadManager().getMultiAreaManager() == null || getSpreadManager().getMultiAreaManager().size() == 0){
            return;
        }
        resolveSpreadLock();

        setCellStyles();

        // Formula cells are shown with member names here whatever display type is cached; the
        // display-type buttons in itemClick redo this step with the chosen type.
        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
    }

    // Report id from the current_report_id cache entry; when that converts to 0 the process id is
    // used instead. This id keys the stored float layout and the filter cache.
    private Long getCurrentReportId() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));

        if (reportId == 0) {
            return getProcessId();
        }

        return reportId;
    }

    /**
     * Sorts the float rows by the cached page sort settings, or by default order when none are cached.
     *
     * @param floatRows
     */
    public void sortFloatRows(List<FloatRows> floatRows) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }

        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        // Sort settings are cached per process as JSON: a map from area index to a list of sort
        // entries, written by orderByAsc, orderByDesc and the customSort callback.
        String sortInfoStr = getPageCache().get(getSortInfoKey());

        // With cached settings the whole list is sorted by sortByPageConfig, which also receives
        // the stored layout; a null map or a missing model cache leaves the order as queried.
        if (StringUtils.isNotEmpty(sortInfoStr)) {
            Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(sortInfoStr, Map.class);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());

            if (modelCache != null && sortInfoMap != null) {
                FixReportSortUtils.sortByPageConfig(floatRows, sortInfoMap, getTemplateModel(), modelCache, floatMemberInfo);
            }
        } else {
            // Without settings each float area gets the default order, one call per list index.
            for (int i = 0; i < floatRows.size(); i++) {
                FixReportSortUtils.defaultSort(floatRows, floatMemberInfo, i, getTemplateModel());
            }
        }
    }

    /**
     * Default sort of one float area: by member number, then in the recorded order.
     *
     * @param floatRows
     * @param floatMemberInfo
     */
    private void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i) {

        FloatRows floatRow = floatRows.get(i);
        IMultiAreaSetting areaRange = getAreaRange(floatRow);

        int rangeType = 0;

        if (areaRange != null) {
            rangeType = areaRange.getFloatInfos().get(floatRow.getSeq()).getRangeType();
        }

        List<FloatRows.FloatRow> sortedRows = floatRow.getFloatRows();

        FixReportSortUtils.sortByMemberNumber(sortedRows);

        if (rangeType != 0 || CollectionUtils.isEmpty(floatMemberInfo) || floatMemberInfo.size() <= 0) {
            return;
        }

        for (FloatRows rows : floatMemberInfo) {
            if (floatRow.equals(rows)) {
                List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows();

                List<String> floatDims = floatRow.getFloatDims();
                List<FloatRows.FloatRow> recordFloatRow = rows.getFloatRows();

                if (CollectionUtils.isEmpty(queryFloatRow) || CollectionUtils.isEmpty(recordFloatRow)) {
                    continue;
                }

                HashSet<FloatRows.FloatRow> querySet = new HashSet<>(queryFloatRow);
                Iterator<FloatRows.FloatRow> iterator = recordFloatRow.iterator();

                // keep only recorded rows with matching dimensions that are still queried
                while (iterator.hasNext()) {

                    FloatRows.FloatRow next = iterator.next();

                    if (next.getColItems().size() != floatDims.size()) {
                        iterator.remove();
                        continue;
                    }

                    if (!querySet.contains(next)) {
                        iterator.remove();
                        continue;
                    }
                }

                querySet.clear();
                HashSet<FloatRows.FloatRow> recordSet = new HashSet<>(recordFloatRow);
                List<FloatRows.FloatRow> notInRecord = new ArrayList<>(16);
                Iterator<FloatRows.FloatRow> queryIterator = queryFloatRow.iterator();

                // queried rows without a record are appended after the recorded ones
                while (queryIterator.hasNext()) {
                    FloatRows.FloatRow next = queryIterator.next();

                    if (recordSet.contains(next)) {
                        continue;
                    }

                    notInRecord.add(next);
                }

                recordSet.clear();
                queryFloatRow.clear();
                queryFloatRow.addAll(recordFloatRow);
                queryFloatRow.addAll(notInRecord);
            }
        }
    }

    private IMultiAreaSetting getAreaRange(FloatRows floatRow) {
        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();

        for (IMultiAreaSetting areaRange : areaRanges) {
            if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
                return areaRange;

            }
        }

        return null;
    }


    // True only during firstRefreshData. While it holds, refreshFloatMembers does not trim the
    // refreshed rows and refreshCellData does not cache the spread manager.
    private boolean isFirstRefreshData = false;

    // First data load: queries only the float members of every area, sorts them, then fills a
    // fixed window of rows 0 to 100 and columns 0 to 50.
    @Override
    protected void firstRefreshData() {
        isFirstRefreshData = true;
        super.firstRefreshData();
        // Rows marked as refreshed are cleared so that the first window is queried in full.
        removeRefreshRows();
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(),
                getSpreadManager(),
                getspreadContainer(),
                getModelCacheHelper()
        );

        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());

        // The current organization's number and long number go to the float query; the long number
        // is also cached for the entity filter that openF7Form builds.
        Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
        if(orgMember != null){
            olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
            olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
            setCurrentEntityLongNumber(orgMember.getLongNumber());
        }

        // Only float members are queried here, without cell values; they decide how many rows each
        // float area grows to.
        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();

        // No float members: the areaFloatMembers cache entry is removed and no data is loaded in
        // this pass.
        if (floatRows == null || floatRows.size() <= 0) {
            getPageCache().remove("areaFloatMembers");
            return;
        }

        sortFloatRows(floatRows);

        // Fixed initial window. Later windows come from the viewport callbacks in
        // virtualModelCallBack.
        OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, 100, 0, 50);

        cacheLastViewArea(viewArea);
        refreshCellData(false, viewArea, false, floatRows);

        isFirstRefreshData = false;
    }

    // Picks up the default page members that refreshDefaultDimMember cached before a rebuild, then
    // removes the entry so they apply only once.
    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        if (StringUtils.isNotEmpty(serial)) {
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        }
    }

    // Refresh without a precomputed float member list; with null, hiddenEmptyTotalFloatRow returns
    // at once.
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData) {
        refreshCellData(isSave, viewArea, needSyncRefreshData, null);
    }

    // Loads the float layout saved for this report and page-member key, using the same reportid
    // and memberkey filter as saveFloatInfo. Returns null when no row or no layout is stored, and
    // also when loading throws; the error is only logged.
    public List<FloatRows> getFloatMemberInfo() {
        try {

            Long taskProId = getCurrentReportId();
            String pageMembersKey = getPageMembersKey();

            QFilter filter = new QFilter("reportid", "=", taskProId);
            filter.and(new QFilter("memberkey", "like", pageMembersKey));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember", "floatmemberinfo", filter.toArray());

            if (dynamicObject == null) {
                return null;
            }

            Object floatmemberinfo = dynamicObject.get("floatmemberinfo");
            if (floatmemberinfo == null) {
                return null;
            }

            List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatmemberinfo.toString());

            return floatRows;
        } catch (Exception e) {
            log.error("load float info error", e);
            return null;
        }
    }

    /**
     * Refreshes the cell data of the given view area.
     *
     * @param isSave
     * @param viewArea
     * @param needSyncRefreshData
     */
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData, List<FloatRows> floatRows) {

        // Nothing is refreshed without a viewport, a template model or at least one area range.
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }

        // Float rows are expanded first, because expansion shifts the row positions that the
        // member collection below reads.
        refreshFloatMembers(viewArea, floatRows);

        // Empty template float rows are hidden only when a float member list was passed in, as
        // firstRefreshData does.
        hiddenEmptyTotalFloatRow(floatRows);

        // Members of the viewport rows not yet refreshed; null or empty means nothing needs a
        // query.
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
        // A non-empty relation graph map means the report was opened from a relation graph to
        // locate one cell.
        boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null &&  getRelationGraphPointMemberMap().size() > 0 ;

        if (allDimMems != null && allDimMems.size() > 0) {

            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(),
                    getSpreadManager(),
                    getspreadContainer(),
                    getView().getPageId(),
                    viewArea,
                    getRefreshedRows(),
                    allDimMems,
                    getModelCacheHelper()
            );

            olapQuerySync.setRptEntityId(getCurrentReportId());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());

            // Business rules are passed to the query only when there are some.
            Set<Long> bizRuleSet = getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());

            if(isFormRelationGraph){
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }

            Counter counter = new Counter();
            // The counter is filled by the query and handed on to the fill step.
            Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);

            // With log caching enabled, the query input and output are kept in the page cache for
            // diagnosis.
            if (logCacheEnabled()) {
                getPageCache().put("queryDataInput", SerializationUtils.toJsonString(allDimMems));
                getPageCache().put("queryDataOutput", SerializationUtils.toJsonString(datas));
            }
            // Writes the queried values into the fixed cells.
            olapQuerySync.refreshFixCellData(datas, counter);

            // Relation graph case: on the first window (start row 0) a tip is shown when the
            // target cell was not found among the loaded data.
            if(isFormRelationGraph && viewArea.getStartrow() == 0 && !olapQuerySync.isFindRelationGraphPointCell()){
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u6570\u636e\u8f83\u591a\uff0c\u65e0\u6cd5\u51c6\u786e\u5b9a\u4f4d\u5355\u5143\u683c\u3002","FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
            }


            // During the first pass the spread manager is not cached here.
            if (!isFirstRefreshData) {
                cacheSpreadManager();
            }

            // Member-permission styles are applied to the refreshed window.
            memPermStyleControl(viewArea);

        }else {
            // No members in view: in the relation graph case a tip is shown on the first window.
            if(isFormRelationGraph && viewArea.getStartrow() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u7ef4\u7684\u7ec4\u5408\u4e0b\u65e0\u6cd5\u5339\u914d\u5230\u8054\u67e5\u6570\u636e\uff0c\u8bf7\u5207\u6362\u9875\u9762\u7ef4\u6210\u5458\u3002","FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
            }
        }

        // The window's rows are recorded as refreshed, and later viewport callbacks skip them.
        cacheRefreshRows(viewArea);

        // Data-detail menu visibility depends on page and row/column members, so it is decided
        // again after each refresh.
        hideOrShowMenu();


    }


    /**
     * Hides the empty rows of float areas on total reports.
     **/
    private void hiddenEmptyTotalFloatRow(List<FloatRows> floatRows) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        // Works only with a single area, or when checkRowColOverlapOnAreas reports col for the
        // areas; other layouts return without hiding anything.
        boolean colOverLap =  getTemplateModel().getAreaRanges().size() == 1 || "col".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        if (!colOverLap) {
            return;
        }

        Map<String, Long> dimensionViews = null;
        if (getSpreadManager() != null) {
            dimensionViews = getSpreadManager().getDimemsionViews();
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        boolean isTotalReport = false;
        // a report is a total report when any page dimension member is not a leaf
        for (Map.Entry<String, PageViewDimMember> dimEntry : ebSpreadManager.getPageViewDims().entrySet()) {

            String dimNumber = dimEntry.getKey();
            String memNumber = dimEntry.getValue() != null ? dimEntry.getValue().getNumber():null;

            boolean notLeaf = !DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews,
                    dimEntry.getValue().isIsleaf(), dimNumber, memNumber, null);

            if (notLeaf){
                isTotalReport = true;
                break;
            }
        }
        if (!isTotalReport){
            // otherwise only go on when every float range is of type 1
            boolean isAllTotalRow = true;
            for(IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()){
                if (!isAllTotalRow){
                    break;
                }
                // One float range of any type other than 1 ends the scan, and the method returns
                // without hiding.
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()){
                    if (1 !=floatInfo.getRangeType()){
                        isAllTotalRow = false;
                        break;
                    }
                }
            }
            if (!isAllTotalRow){
                return;
            }
        }
        // colSize adds up the column-dimension count of every area processed so far, including the
        // current one, and is subtracted from each absolute row. insertCount adds up extra rows
        // from earlier float ranges and is added to each absolute row.
        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);
        // Queried float rows are matched to areas by area start cell and to float ranges by
        // sequence number.
        Set<String> floatNumber = floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Set<Integer> floatSeq = floatRows.stream().map(x -> x.getSeq()).collect(Collectors.toSet());
        for(IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()){

            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())){
                continue;
            }

            // Rows are hidden only in areas with two or more float ranges, but the counters still
            // advance for single-range areas, so later areas keep correct positions.
            boolean onlyOneFloatInfos = areaRange.getFloatInfos().size() < 2;
            // Absolute top-left point of the area, from its range string and start position.
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(floatRows)){
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for(int i = 0 ; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; i++){
                        if (!onlyOneFloatInfos){
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;
            }
            // The area has queried float rows; each of its float ranges is handled by its index i.
            if (floatNumber.contains(areaRange.getAreaRangeStart())){

                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    // float range without queried rows: hide all its rows
                    if (!floatSeq.contains(i)){
                        for(int j = 0 ; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; j++){
                            if (!onlyOneFloatInfos){
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                            }
                        }
                        continue;
                    }
                    // Only the queried group for this area and this range index is used.
                    for (FloatRows floatRow : floatRows) {
                        if (!floatRow.getNumber().equals(areaRange.getAreaRangeStart()) || i != floatRow.getSeq()) {
                            continue;
                        }
                        // Range with an empty group: all of its template rows are hidden.
                        if (CollectionUtils.isEmpty(floatRow.getFloatRows())){
                            for(int j = 0 ; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; j++){
                                if (!onlyOneFloatInfos){
                                    rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                }
                            }
                            continue;
                        }
                        // span = rowEnd_offset - row_offset is one less than the number of
                        // template rows. Offsets 2..4 give span 2 and three rows, so needInsertRow
                        // holds from three queried rows up.
                        boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                        // fewer rows than the template holds: hide the unused ones
                        if (!needInsertRow){
                            // Template rows from the queried count up to span are hidden. With
                            // offsets 2..4 and one queried row, j runs 1..2, which hides y+3 and
                            // y+4, each less colSize plus insertCount.
                            for(int j = floatRow.getFloatRows().size() ; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; j++){
                                if (!onlyOneFloatInfos){
                                    rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                }
                            }
                            continue;
                        }
                        // Range type 0 hides one row right after the expanded rows and adds size -
                        // span to insertCount. Five rows over span 2 hide y+7 (adjusted) and add
                        // 3.
                        if (0 == floatInfo.getRangeType() && needInsertRow){
                            if (!onlyOneFloatInfos){
                                rowIndex.add(absolutePosPoint.y + floatRow.getFloatRows().size() + floatInfo.getRow_offset() + insertCount - colSize);
                            }
                            insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                            continue;
                        }
                        // Range type 1 adds one fewer: five rows over span 2 add 2 to insertCount,
                        // and no row is hidden.
                        if (1 == floatInfo.getRangeType() && needInsertRow){
                            insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                        }
                    }
                }
            }else {
                // Area without queried float rows: every template float row is hidden when the
                // area has several ranges.
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for(int i = 0 ; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; i++){
                        if (!onlyOneFloatInfos){
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        // All collected rows are hidden in one call; nothing here makes rows visible again.
        this.getspreadContainer().setRowsVisible(new ArrayList<>(rowIndex),false);
        return;
    }

    // Expands float areas with the given members through AutoFloatHelper and records which rows
    // were inserted or rewritten. Returns at once when the report has no float areas.
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (null == viewArea || null == getSpreadManager() || !getSpreadManager().isHasFloat()) {
            return;
        }
        // When the areas overlap on rows, all areas are refreshed together.
        boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(),this.getspreadContainer());
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        // A single area counts as column overlap; with several areas the overlap is computed.
        String areaOverLap = "col";
        if (this.getTemplateModel().getAreaRanges().size() > 1) {
              areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(this.getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        autoFloatHelper.setFilterMemberList(this.getFilterWithFilterAndCentralized());
        // The window height is passed as a row count; a view from row 0 to 100 passes 100.
        autoFloatHelper.autoFloatByMember(floatRows, viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);
        insertedRowCols = autoFloatHelper.getInsertedRowCols();
        updatedRowCols = autoFloatHelper.getUpdatedRowCols();

        if (!isFirstRefreshData) { //执行refreshCellData时才刷新数据
            // Updated rows changed their members, so they are removed from the refreshed set to
            // have their data queried again.
            refreshRows = getRefreshedRows();
            if (null != updatedRowCols && updatedRowCols.size() > 0) {
                log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + updatedRowCols);
                boolean rowRemoved = refreshRows.removeIf(e -> updatedRowCols.contains(e));
                if (rowRemoved) {
                    log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                }
            }

            // Insertions shift every row after the first inserted one. If the view reaches that
            // row, all refreshed rows from it on are dropped: inserted rows 40 and 41 with end row
            // 100 drop refreshed rows 40 and above.
            if (null != insertedRowCols && !insertedRowCols.isEmpty()) {
                Integer insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
                if (viewArea.getEndrow() > insertRowStart) {
                    log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                    boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                    if (rowRemoved) {
                        log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                    }
                }
            }

            // The expanded layout is cached for the next request.
            this.cacheSpreadManager();
        }
    }

    // Applies member-permission styles to the window, unless resolveSpreadLock recorded that a
    // lock controller stopped the chain.
    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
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
        // The formula map is copied into a new outer map, so entries added to the manager later do
        // not reach the template's map; the inner maps are shared.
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
        // Rebuilds the current manager in place with member numbers and metric numbers both
        // hidden.
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        setEbSpreadManager(ebSpreadManager);
    }

    @Override
    protected void invokeSpreadJson() {
        // Loads the sheet JSON. A serial stored in eb_exportinfo for this template is preferred
        // over the template's own serial in eb_templateentity.
        String serial = null;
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
        // resolveSpread is true only when the template serial is used, and it is passed on to row
        // and column deletion.
        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }
        this.getspreadContainer().rebuildSpread(serial);
        this.getspreadContainer().closeToolbar();
        invokeDeleteRowCol(resolveSpread);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Every click key is logged through LogStats in the finally block, even when the handler
        // throws.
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
        			// Float reports are rebuilt in full through refreshSpreadAfterSave unless
        			// refresh_boolean_CacheKey holds false. An empty key counts as true, and the
        			// key is removed either way.
        			if (this.getSpreadManager() != null && getSpreadManager().isHasFloat()) {
        				String booleanStr = this.getView().getPageCache().get("refresh_boolean_CacheKey");
        				if (StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)) {
        					refreshSpreadAfterSave(); //重新取数
        				}
        				this.getView().getPageCache().remove("refresh_boolean_CacheKey");
        			} else {
        				// Without float areas only the data is reloaded: clearing refreshed rows
        				// makes the last viewport query everything again.
        				removeRefreshRows();
        				refreshCellData(true, getLastViewArea(),true);
        			}
                    break;
                // The last character of the key is the unit exponent: btn_unit4 gives 4.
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
                    // Each key maps to one display type index; show_dimname falls through to the
                    // last branch and gets NAME.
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
                    // The chosen type is cached per process, headers and property names are
                    // redrawn with it, the manager is cached and formula cells are redisplayed.
                    cacheMemberDisplayType(memberDisplayType);
                    buildSpreadRowColDimension(memberDisplayType, null);
                    resetDimPropertyName();
                    this.cacheSpreadManager();
                    this.replaceFormulaCellValue(memberDisplayType);
                    break;
                case "data_update": //数据修改
                    // Opens the data update page with entity numbers and the latest budget period
                    // of the report.
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
            }
        } finally {
            logger.info(stats.toString());
        }
    }

    // Keyed by process id, so several reports on one page keep separate display types.
    private void cacheMemberDisplayType(int memberDisplayType) {
        getPageCache().put("MemberDisplayType" + this.getProcessId(), String.valueOf(memberDisplayType));
    }

    // Cached display type for this process, or NAME when nothing is cached.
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
    	// In admin mode this check can end the click handling; when it returns true nothing else
    	// runs, not even the parent handler.
    	if (AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), getView())) {
			return;
        }
        super.cellClick(selector);
        // Status bar and menus are rebuilt on every click: dimension info with the insert-rows
        // menu, sort menu, hyperlink menu, then quick analysis when permitted.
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
        // The clicked cell is cached because the cellF7 close callback arrives in a later request
        // and reads it from there.
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        // Opens the multi-select member picker for that cell on this view.
        this.openF7Form(areaInfo, true, this.getView());
    }

    protected void resolveSpreadLock() {
        /*
         * 1.权限控制器拦截
         */
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        // Controllers run in the order listed by resolveSpreadLockController; the first one that
        // sets the stop flag ends the chain.
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext();
        // Without a context or a spread manager, no lock is applied and the stop flag is not
        // written.
        if (controlContext == null || controlContext.getEbSpreadManager() == null)
            return;
        boolean spreadLockContextIsStop = false;
        for (ISpreadLockControl style : spreadStyleControls) {
            style.controlfix(controlContext);
            if (controlContext.isStopcommand()) {
                spreadLockContextIsStop = true;
                break;
            }
        }
        // The flag is stored as text; memPermStyleControl reads it and skips permission styling
        // when it is true.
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

        // Enum metric cells get drop-down lists on the sheet.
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
        if (areaInfo == null || parentview == null) {
            return;
        }
        // Only float cells get the picker; other cells return without a change.
        ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
    	if (null == cell || !cell.isFloatCell()) {
    		return;
    	}

        // Template variables are resolved only when a task process id exists; otherwise varValus
        // stays null.
        Map<String, Map<String, String>> varValus = null;
        if (IDUtils.isNotNull(this.getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), this.getTemplateModel().getModelId(), this.getTaskProcessId(), this.getTemplateModel().getTemplateBaseInfo().getVarBase());
        }
        this.getPageCache().remove("floatarea");
        // floatarea is one row: the row is area start plus relative row, and the column starts
        // after the row partition dims. x_start 1 with two row dims gives start column 3; cc is
        // x_end minus the row-dim count.
        int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
        int c = areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        int rc = 1;
        int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end() - areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        CellArea floatarea = new CellArea(r, c, rc, cc);
        this.getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));

    	MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (floatCellUserObject == null) {
            return;
        }
        // The scope user object on the float cell holds the dimension entry the float members come
        // from. rangeType 0 already allows leaf members below a parent header.
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject.get("scope");
        Integer rangeType = (Integer) floatCellUserObject.get("rangeType");
        String dimNumber = dimensionEntry.getDimension().getNumber();
        Long viewId = DimensionViewServiceHelper.getViewId(this.getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());
        List<QFilter> qFilters = new ArrayList<>(16);
        //浮动成员，选择表头“下级”是后也可以选末级
        boolean isAllLeafChild = rangeType != null && rangeType == 0;

        // Any all-detail scope member that is not a leaf also limits the picker to leaves. In a
        // task its number is first resolved through template variables.
        for (IDimensionMember dimensionMember : dimensionEntry.getMembers()) {
            if (dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()) {//成员属性是 末级的，只允许选它的下级末级
                if (IDUtils.isNotNull(this.getTaskProcessId())) {
                    dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(this.getTemplateModel().getModelId(), dimensionMember.getNumber(), dimNumber, varValus));
                }
                if (getModelCacheHelper().getMember(dimNumber, viewId, dimensionMember.getNumber()).isLeaf() == false) {
                    isAllLeafChild = true;
                }
            }
        }
        List<String> numbers = new ArrayList<>(16);
        List<String> qFilterNums = new ArrayList<>(16); //可选范围
        // Candidate numbers are expanded from each scope member and its scope type; variables are
        // resolved here on every call, with null values when no task is set.
        for (IDimensionMember member : dimensionEntry.getMembers()) {
            member.setNumber(ReportVarUtil.getRealDimByVar(this.getTemplateModel().getModelId(), member.getNumber(),
                    dimNumber, varValus));

            List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId, member.getNumber(), member.getScope());

            if (members != null) {
                for (Member member1 : members) {
                    numbers.add(member1.getNumber());
                }
            }
        }
        // Report filters narrow the candidates only when they resolve to a non-empty set.
        List<Map<String, List<MemberCondition>>> filterMemberMap = this.getFilterMemberMap();
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getTemplateModel().getModelId());
            Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache,
                    getModelCacheHelper(),
                    dimNumber,
                    getSpreadManager().getBusModelid(),
                    getCurrentEntityNumber());
            if (CollectionUtils.isNotEmpty(filterMember)) {
                numbers.retainAll(filterMember);
            }
        }
        qFilterNums.addAll(numbers); //可参考的数据
        //科目 限制为 模板取数科目范围
        if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
            qFilters.add(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        //增加单组织限制
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !this.getIsPreview()) {
            // Outside preview, the entity picker is limited to the current organization and its
            // descendants, whose long numbers start with the current long number followed by !.
            qFilters.add(new QFilter("number", "=", getCurrentEntityNumber()).or("longnumber", "like", getCurrentEntityLongNumber() + "!%"));
        }

        //过滤成员必选
        List<String> filterNums = new ArrayList<>(16);
        // filterNums limits which ids can be selected; qFilterNums becomes an in filter on the
        // picker list. A dimension relation narrows both.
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

        // The member already in the cell is preselected.
        Set<Long> seletedIds = null;
        UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (!(userObject == null || userObject.get("number") == null)) {
            Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId, String.valueOf(userObject.get("number")));
            if (selectedMember != null) {
                seletedIds = Sets.newLinkedHashSet();
                seletedIds.add(selectedMember.getId());
            }
        }
        IFormPlugin formPlugin;
        CloseCallBack closeCallBack;
        // Opened from the paste check dialog: that dialog's plugin takes the callback, and the
        // pasted text becomes a name filter.
        if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {  // 粘贴校验界面打开
            FloatPasteCheckPlugin floatPasteCheckPlugin = null;
            FormViewPluginProxy formViewPluginProxy = parentview.getService(FormViewPluginProxy.class);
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
                    // Returns after the first FloatPasteCheckPlugin found; without one the picker
                    // is not opened.
                    mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
                    return;
                }
            }
        } else {
            // Normal path: this plugin receives cellF7 through the cellf7 control, which
            // onGetControl resolves to CellF7Control.
            formPlugin = this;
            closeCallBack = new CloseCallBack(formPlugin, "cellF7");
            closeCallBack.setControlKey("cellf7");
            mulCustomF7(getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
        }
    }

    // Reads a cell's user object without creating the cell; null when the area, data, sheet or
    // cell is missing.
    private UserObject getUserObject(MultiAreaManager multiAreaManager,int realrow,int realcol){
        if (multiAreaManager!=null && multiAreaManager.getData()!=null && multiAreaManager.getData().getDataSheet()!=null){
            ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol);
            if (cell!=null)
                return cell.getUserObject();
            else
                return null;
        }else{
            return null;
        }
    }

    protected void invokeDeleteRowCol(boolean resolveSpread) {
        FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(), getSpreadManager(), getSpreadContainer(), getView(), resolveSpread);
    }

    /**
     * 根据模板模型构建spreadmanager
     */
    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {

        // Reuses the current manager and rebuilds its areas from the templateModel field, so
        // getTemplateModel must have loaded that field earlier. Template variables are cached
        // before the build.
        IEbSpreadManager spreadManager = this.getSpreadManager();
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);

        if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
            setCacheVar(this.templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
            spreadManager.buildReportManager(this.templateModel);
        }
        return spreadManager;
    }

    // Switches the displayed unit. An empty template unit counts as 0 and the new unit is the
    // key's last character; when they match nothing happens. Otherwise the unit is cached, buttons
    // restyled, values rescaled and unit formula cells refreshed.
    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        String changeunit = key.substring(key.length() - 1);
        if (dataunit.equals(changeunit)) {
            return;
        }
        this.cacheDataUnit(changeunit);
        this.refreshBtnUnitStyle();

        // Rescaling uses the old unit read above, before cacheDataUnit replaced it.
        refreshDataWhenUnitChange(dataunit, changeunit,true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(this.getSpreadContainer(),this.getSpreadManager().getFormulaMap(),changeunit);

    }

    // Stores the new unit in three places: the cached base info, the cached template model, and a
    // per-process key that getTemplateModel reapplies whenever it loads the model.
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        //修改缓存中的单位
        if (templateBaseInfo != null) {
            templateBaseInfo.setDataunit(changeunit);
            this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        this.cacheTemplateModel();
        if (IDUtils.isNotNull(getProcessId())) {
            this.getPageCache().put("cacheDataUnit" + getProcessId(),changeunit);
        }

    }

    /**
     * @param oldunit      current unit
     * @param newunit      new unit
     * @param needSendToView whether to push the changed values to the view
     */
    private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView ) {
        // Factor = 10^new / 10^old. From unit 0 to 4 it is 10000, so 50000 shows as 5; from 4 back
        // to 0 it is 0.0001, so 5 shows as 50000.
        BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).
                divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

        // Unit settings per metric number; p1 FALSE marks a metric whose values are not converted.
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());

        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        // 获得页面上的指标
        String metricNumberPageView = this.getMetricNumberFromPageView();
        String metricNumber = null;
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // 区域上的指标
            PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();

            ISheet sheet = multiAreaManager.getData().getDataSheet();
            MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
            int valueStartRow = valueStart.getRow_start();
            int valueStartCol = valueStart.getCol_start();
            // Rows run to the sheet's real max row inclusive; rows without row members are
            // skipped.
            for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    // 列上没有维度成员
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }

                    // 页面优先，然后区域定义上
                    if (metricNumberPageView != null) {
                        metricNumber = metricNumberPageView;
                    } else if (metricNumberAreaPageView != null) {
                        metricNumber = metricNumberAreaPageView;
                    } else {
                        CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if (cellDimMember == null) {
                            cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
                        }
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
                        }
                    }

                    // Cells for which no metric is known are skipped and not sent.
                    if (metricNumber == null) {
                        continue;
                    }

                    ECell cell = sheet.getECellNotAdd(row, col);
                    if (cell == null) {
                        continue;
                    }


                    // Values other than Long and BigDecimal, such as numeric text, are written
                    // back unchanged and still sent to the view.
                    Object value = cell.getValue();

                    // 长整数、大小数，是单位，数字文本不是单位
                    if (value instanceof Long || value instanceof BigDecimal) {
                        Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);

                        // 未定义的指标，默认是单位，也是最精、最细的级次
                        if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1)) {
                            // 指标不按单位换算
                        } else if (value instanceof Long) {
                            // A Long value is converted to BigDecimal and divided by the factor,
                            // the same as a BigDecimal value. With a factor of 10000, a Long 5
                            // becomes 0.0005.
                            value = BigDecimal.valueOf((Long) value).divide(changebigdecimal);
                        } else if (value instanceof BigDecimal) {
                            value = ((BigDecimal) value).divide(changebigdecimal);
                        }
                    }

                    cell.setValue(value);

                    if (needSendToView) {
                        Map<String, Object> valMap = new HashMap<>(16);
                        // View positions add the value area start to the sheet row and column.
                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                        parameters.add(valMap);
                    }
                }
            }
        }

        // When sending, all cells go to the view in one update and the manager is cached.
        if (needSendToView) {
            this.getspreadContainer().updateCellValue(parameters);
            this.cacheSpreadManager();
        }



    }

    // Spreadsheet actions from the page are handled by FixSpreadJsAction, bound to the report
    // spread key.
    protected Object getSpreadDataModelService() {
        return new FixSpreadJsAction(this,getSpreadKey());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the toolbarap toolbar reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public String getSpreadKey(){
        return "report";
    }

    // Handles dialog results by action id: customSort updates cached sort settings, cellF7 writes
    // picked members into float rows, floatpasteupdate applies confirmed pasted members, and
    // insertFloatRows inserts blank float rows.
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        SpreadSelector selector = this.getSpreadSelector();
        // Makes sure the manager field is loaded before the cases use it directly.
        ebSpreadManager = this.getSpreadManager();
        switch (key) {
            case "customSort":
                Object returnData = closedCallBackEvent.getReturnData();
                if(returnData!=null){
                    Map<String,Object> data = (Map<String, Object>) returnData;
                    String sortInfo = this.getPageCache().get(this.getSortInfoKey());
                    // The custom sort dialog returns exactly dimList and areaIndex; any other
                    // shape is ignored.
                    if(data!=null && data.size()==2 ){
                        List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>)data.get("dimList");
                        String areaIndex = (String)data.get("areaIndex");
                        // A non-empty list replaces that area's sort entries, creating the cache
                        // map when none exists, then the table is refreshed.
                        if(CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                            if(StringUtils.isNotEmpty(sortInfo)){
                                Map<String,List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo,Map.class);
                                map.put(areaIndex,dimList);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }else{
                                Map<String,List<FixReportSortDiminfoDto>> map = new HashMap<String,List<FixReportSortDiminfoDto>>(16);
                                map.put(areaIndex,dimList);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }
                            // 刷新表格
                            this.refreshBySortChange();
                        }else if(CollectionUtils.isEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                            // An empty list removes the area's sort, and the table is refreshed
                            // even when no sort was cached.
                            if(StringUtils.isNotEmpty(sortInfo)){
                                Map<String,List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo,Map.class);
                                map.remove(areaIndex);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }
                            //如果删除了所有维度刷新表格
                            this.refreshBySortChange();

                        }
                    }
                }
                break;
            case "cellF7":
                Object returndata = closedCallBackEvent.getReturnData();
                if (returndata == null) {
                    return;
                }

                // The cell saved by spreadF7Click takes priority over the current selection.
                String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
                if (StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
                if(areaInfo != null){
                    List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
                    // Choosing n members first inserts n - 1 rows, so every member gets its own
                    // row; three members insert two rows.
                    if (insertMembers != null && insertMembers.size() > 1) {
                        this.insertFloatRows(selector,insertMembers.size() - 1,
                                insertMembers.get(0).getDimension().getNumber(), false);
                    }
                    AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),ebSpreadManager,this.getspreadContainer());
                    autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
                    // Writes the picked members into the area starting at the saved cell, with the
                    // cached display type.
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(),selector.getStartRow(), selector.getStartCol(),true);
                    cacheSpreadManager();
                }else{
                    this.log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);
                }
                break;
            case "floatpasteupdate":

                returndata = closedCallBackEvent.getReturnData();
                if (returndata == null) {
                    return;
                }
                // Paste results arrive as a serialized list; the member property cache is rebuilt
                // before they are applied.
                List<FloatPasteInfo> floatPasteInfos = (List) ObjectSerialUtil.deSerializedBytes((String) returndata);
                MemberPropCacheService.rebulid(this.getTemplateModel().getModelId());
                Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(),ebSpreadManager.getReportProcessId());
                // Every pasted dimension that appears in the report's dimension relations clears
                // the relation cache for this process.
                for(FloatPasteInfo floatPasteInfo : floatPasteInfos) {
                    if(dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
                        //移除维度成员关系缓存
                        removeRelationCache();
                    }
                }
                //粘贴更新
                floatPasteUpdate(floatPasteInfos);
                break;
            case "insertFloatRows":

                // The return data is read as an integer count; a parse failure becomes a
                // KDBizException carrying the original message.
                Integer count  = null;
                if(closedCallBackEvent.getReturnData() != null) {
                    try {
                        count  = Integer.valueOf(closedCallBackEvent.getReturnData() + "");
                    }catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                // The float dimension was cached by showDimensionInfoOnBottom on the last cell
                // click; when it is empty nothing is inserted.
                String dimNumber = this.getPageCache().get("floatDimNumber");
                this.insertFloatRows(selector, count,  dimNumber, true);

        }
    }

    /**
     * 插入多个浮动行，首行沿用当前单元格的成员，其余行插入空成员。
     */
    private void insertFloatRows(SpreadSelector selector, Integer count, String dimNumber, boolean cacheSpreadManager) {
        // Nothing happens without a selector, a count or a dimension number.
        if (selector == null || count == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        ebSpreadManager = this.getSpreadManager();
        logger.info("insertFloatRows count=" + count +",selector=" + selector + ",ebSpreadManager=" + ebSpreadManager + ",dimNumber=" + dimNumber);
        //插入浮动行
        if(selector != null && ebSpreadManager != null && dimNumber != null && count != null) {
            AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            //插入模板当前选中维度成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            logger.info("insertFloatRows areaInfo = " + (areaInfo == null ? "null" : areaInfo.getMultiAreaManager().getAreaRange()));
            if(areaInfo != null) {
                UserObject cellUserObject = this.getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(), areaInfo.getRelativecol());
                List<Member> members = new LinkedList<>();
                // Builds count members. Only the first can reuse the member in the current cell,
                // and only when the cell belongs to dimNumber; the rest are placeholders with id 0
                // and empty number and name. Count 3 on a cell holding A gives A, empty, empty.
                for(int i = 0; i < count.intValue(); i++) {
                    // 仅首行沿用当前单元格中同维度的成员
                    if (i == 0 && cellUserObject != null && dimNumber.equals(cellUserObject.getUserObject("dimNumber"))
                            && cellUserObject.getUserObject("number") != null) {
                        //插入真实带有编码的单元格
                        Member member = new Member();
                        member.setNumber((String) cellUserObject.getUserObject("number"));
                        member.setName((String) cellUserObject.getUserObject("name"));
                        member.setDimension(dimension);
                        members.add(member);
                    } else {
                        //插入占位空成员
                        Member member = new Member();
                        member.setId(0L);
                        member.setNumber("");
                        member.setName("");
                        member.setDimension(dimension);
                        members.add(member);
                    }
                }

                //AutoFloatHelper指将成员刷新到前端
                AutoFloatHelper autoFloatHelper1 = new AutoFloatHelper(getView(), getSpreadManager(), this.getspreadContainer());
                autoFloatHelper1.setActionType("insertFloatRows");
                // Members are written with the insertFloatRows action type. The manager is cached
                // only when asked, because the cellF7 path caches after writing its own members.
                autoFloatHelper1.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), false, false);
                if(cacheSpreadManager) {
                    this.cacheSpreadManager();
                }
            }
        }
    }

    /**
     * 移除缓存
     */
    private void removeRelationCache() {
        Long processId =getProcessId();
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }

    /**
     * 浮动粘贴更新
     */
    private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos) {
        // Uses a refreshed model cache to look up the pasted members. Each position is an
        // Excel-style address turned into a point, x being the column and y the row.
        IModelCacheHelper modelCacheHelperUpdated = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId(), true);
        for(FloatPasteInfo floatPasteInfo : floatPasteInfos) {
            Member tempm = modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getNumber());
            Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
            AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y , point.x);
            AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),ebSpreadManager,this.getspreadContainer());
            autoFloatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(), point.y ,point.x,true);
        }
        cacheSpreadManager();
    }

    // Applies a value picked from a cell drop-down: data cells take enum values, header cells take
    // dimension members.
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC());
        if(areaInfo == null) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        // 数据区域：回填枚举值（eb_enumvalue）
        if(arg.getR() >= multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {
            Long id = arg.getId();
            QFilter qFilter = new QFilter("entryid", "=", id);
            // Only ids that exist as entryid in eb_enumvalue are accepted; any other id is
            // ignored.
            if(QueryServiceHelper.exists("eb_enumvalue",new QFilter[]{qFilter})) {
                ECell cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                cell.setValue(arg.getName());
                Long modelId = getSpreadManager().getModelobj().getId();
                // In approval-adjust mode the change is saved at once as an adjust record and the
                // cell is not marked changed; otherwise it is marked changed and waits for a
                // normal save.
                if (ApproveUtils.getInstance().approveAdjust(modelId,getSpreadManager().getReportProcessId(), getView(), getApproveBillId())){
                    Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(),
                            cell.getCol() + areaInfo.getCol_start());
                    if(memberMap != null && memberMap.size() > 0) {
                        Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(getTemplateModel().getDimensionView(),
                                memberMap, getModelCacheHelper(), areaInfo.getMultiAreaManager().getAreaIndex());
                        saveAdjust(memberMap, dimViewMap, arg.getName(), MetricDataTypeEnum.ENUM.getIndex(), getApproveBillId());
                        cell.setChangeVal(false);
                    }
                } else {
                    cell.setChangeVal(true);
                }
                cacheSpreadManager();
                // The enum name is sent to the view at the absolute position.
                getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(),arg.getC(), arg.getName())));
            }
            return;
        }
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        // The dimension is the header column on a row-floating area, or the header row on a
        // column-floating one.
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        String dimnumber;
        if (floatonrow) {
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
        } else {
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
        }

        List<Member> members = new ArrayList<>(8);
        // Empty name and number mean the cell was cleared, and a null list clears it. A number not
        // in the cache leaves the cell as it is.
        if (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber())) {
            members =null;
        } else {
            Member m = getModelCacheHelper().getMember(dimnumber,
                    DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()),
                    arg.getNumber());
            if (m == null) {
                return;
            }
            members.add(m);
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        AutoFloatHelper afh = new AutoFloatHelper(getView(), spreadManager, getspreadContainer());
        //成员显示方式
        afh.setMemberDisplayType(getMemberDisplayType());
        afh.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(), true);
        cacheSpreadManager();
    }

    // Loads the model once per plugin instance, from the page cache or else the TemplateModel show
    // parameter; with neither it starts an empty FixTemplateModel. Every step below runs only on
    // that first load; later calls return the field as it is.
    @Override
    public ITemplateModel getTemplateModel() {
        if(templateModel!= null){
            return templateModel;
        }

        String str = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(str)) {
            str = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }

        if (StringUtils.isEmpty(str)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(str);
            // 表页存在组织维度时使用当前组织视图
            if (StringUtils.isNotBlank(getCurrentEntityViewId())){
                // Only a positive current entity view id replaces the Entity view.
                long entityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(pageDimensionEntry -> SysDimensionEnum.Entity.getNumber().equals(pageDimensionEntry.getDimension().getNumber())).findFirst();
                if (entityViewId > 0 && optional.isPresent()){
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(),entityViewId);
                }
            }
        }
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            // Base info without a business model gets it from the dataset through the model cache.
            if(templateBaseInfo.getBizModel() ==null && templateBaseInfo.getDatasetID()!=null) {
                Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                templateBaseInfo.setBizModel(bizModelId);
            }
            templateModel.setTemplateBaseInfo(templateBaseInfo);
        }

        // 关联数据单元后页面修改的信息
        if (IDUtils.isNotNull(getProcessId())) {
            // A unit chosen on the page for this process overrides the template's unit.
            String cacheDataUnit = getPageCache().get("cacheDataUnit" + getProcessId());
            if (templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(cacheDataUnit)) {
                templateModel.getTemplateBaseInfo().setDataunit(cacheDataUnit);
            }
        }

        //初始化下 界面维度数据
        setTemplatePageEntity(templateModel);
        // The user style flag is read once from the model setting and set on every area.
        templateModel.getAreaRanges().forEach(multiAreaSetting -> {
            multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId()));
        });

        if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
            //集中提报 且存在过滤维度
            //从集中关联表中获取配置的关联维度
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
                log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
                // Removal changes the loaded model's filter dims, so later setFilterMemberMap
                // calls do not see these dimensions.
                templateModel.getFilterDims().removeAll(centralRelDimInfo);
                log.info("after hidden filter:{}", templateModel.getFilterDims());
            }
        }
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    // 获取模板基础信息
    private BgTemplate getTemplateBaseInfo() {
        // Reads base info from the page cache, falling back to the show parameter; null when
        // neither has it.
        BgTemplate bgTemplate = null;
        String baseInfoStr = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(baseInfoStr)) {
            baseInfoStr = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(baseInfoStr)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(baseInfoStr);
        }
        return bgTemplate;
    }

    /**
     * 缓存模型
     */
    public void cacheTemplateModel() {
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
        }
    }

    /*
     * 数据单位
     */
    protected String getDataUnit() {
        return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        // Loaded lazily. The field is set from the cache only when the cached JSON contains
        // areaManager, so an empty or placeholder entry leaves it null.
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }

        String str = getPageCache().get("spread_mananger_cache_key");
        if (StringUtils.isNotEmpty(str) && str.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(str);
        }
        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        cacheSpreadManager(false);
    }

    /**
     * defer-true：不立即更新缓存，在destory时再更新spreadmanager
     *
     * @param defer 是否延后更新缓存。
     */
    public void cacheSpreadManager(boolean defer) {
        // With defer true only a flag is set, and destory writes the manager when the plugin is
        // torn down.
        if (defer) {
            isCacheSpreadManager = true;
        } else {
            getPageCache().put("spread_mananger_cache_key", ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }
    }

    // Writes a deferred manager when the plugin is torn down, then clears the flag.
    @Override
    public void destory() {
        super.destory();
        if (isCacheSpreadManager) {
            getPageCache().put("spread_mananger_cache_key", ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }

        isCacheSpreadManager = false;
    }

    public String getSpreadManagerSerial() {
        if (ebSpreadManager == null) {
            return getPageCache().get("spread_mananger_cache_key");
        }
        return FixSpreadManagerSerializerUtil.toJson(ebSpreadManager);
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    // Also caches the default Entity id under defaultEntityId when the map has one.
    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,  // 清除内容
                ContextMenuItemsEnum.INSERTROWS,// 插入行
                ContextMenuItemsEnum.INSERTCOLUMNS,// 插入列
                ContextMenuItemsEnum.INSERTROWMANY,// 插入多行
                ContextMenuItemsEnum.INSERTCOLUMNMANY,// 插入多列
                ContextMenuItemsEnum.DELETEROWS,// 删除行
                ContextMenuItemsEnum.DELETECOLUMNS,// 删除列
                ContextMenuItemsEnum.INSERTSHEET,// 插入sheet
                ContextMenuItemsEnum.DELETESHEET,// 删除sheet
                ContextMenuItemsEnum.SORT,// 排序
                ContextMenuItemsEnum.SLICERSORTASCEND,// 切片排序升
                ContextMenuItemsEnum.SLICERSORTDESCEND,// 切片排序降
                ContextMenuItemsEnum.INSERTCOMMENT,// 插入批注
                ContextMenuItemsEnum.RICHTEXT,// 富文本
                ContextMenuItemsEnum.EDITCOMMENT,// 编辑批注
                ContextMenuItemsEnum.DELETECOMMENT,// 删除批注
                ContextMenuItemsEnum.TOGGLECOMMENT,// 批注显示/隐藏
                ContextMenuItemsEnum.HIDEROWS,// 隐藏行
                ContextMenuItemsEnum.UNHIDEROWS,// 取消隐藏行
                ContextMenuItemsEnum.HIDECOLUMNS,// 隐藏列
                ContextMenuItemsEnum.UNHIDECOLUMNS,// 取消隐藏列
                ContextMenuItemsEnum.HIDESHEET,// 隐藏sheet
                ContextMenuItemsEnum.UNHIDESHEET ,// 取消隐藏sheet
                ContextMenuItemsEnum.REMOVESLICER// 清除切片
        );
    }

    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.FONTSTYLE,// 字体
                ToolBarItemsEnum.FONTDECORATION,// 字体效果
                ToolBarItemsEnum.FOREANDBACKCOLOR,// 前景色和背景色
                ToolBarItemsEnum.CELLSBORDER,// 边框
                ToolBarItemsEnum.CLEARCELLS,// 清除单元格
                ToolBarItemsEnum.CELLSFORMAT,// 单元格格式
                ToolBarItemsEnum.TEXTALIGN,// 文本水平对齐
                ToolBarItemsEnum.TEXTINDENT,// 文本缩进
                ToolBarItemsEnum.LOCKCELLS,// 锁定单元格
                ToolBarItemsEnum.MERGECELLS,// 合并单元格
                ToolBarItemsEnum.DATAVALIDATION,// 数据有效性
                ToolBarItemsEnum.INSERTROWANDCOL ,// 插入列和行
                ToolBarItemsEnum.FROZENSHEETS,// 冻结
                ToolBarItemsEnum.SWITCHVIEW,// 切换视图
                ToolBarItemsEnum.UPLOADFILE ,// 上传附件
                ToolBarItemsEnum.VERTICALALIGN  // 垂直对齐
        );
    }

    // Returns null; this class hides no metric columns or rows.
    protected List<Integer> getHideMetricColIndex() {
        return null;
    }

    protected List<Integer> getHideMetricRowIndex() {
        return null;
    }

    // Reads the template's spreadserial from eb_templateentity; null when no row matches. The data
    // set is closed by try-with-resources.
    protected String getSpreadSerialFromDb(){
        final QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    // Fixed reports use getFixSpreadContext instead of the generic lock context.
    protected SpreadLockContext getSpreadContext() {
        return null;
    }

    protected FixSpreadLockContext getFixSpreadContext() {
        return new FixSpreadLockContext(getSpreadManager(), getTemplateModel());
    }

    // Fixed reports use getFixSpreadStyleControlContext instead of the generic style context.
    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(getSpreadManager(), getTemplateModel());
        return spreadStyleControlContext;
    }

    // Order matters: resolveSpreadLock stops at the first controller that sets the stop flag, so
    // page-dimension and approval checks run before the cell-level locks.
    protected void resolveSpreadLockController(List<ISpreadLockControl> lockControllers) {
        // 表页维度不允许选择非明细
        lockControllers.add(new FixPageViewDimNoLeafController(getView()));
        //锁定审批需检查部分
        lockControllers.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), ApproveBillHelper.queryBill(getApproveBillId())));

        lockControllers.add(new FixNoLeafCellLockController());
        lockControllers.add(new RealFixNoLeafCellLockController());
        // 锁定维度大小关系
        lockControllers.add(new DimRelationLockController(getView()));
        // 锁滚动
        lockControllers.add(new FixRollCellLockController());

        lockControllers.add(new FixDataLockCellLockController());
        // 调整分解行权限
        lockControllers.add(new AdjustDecomposeCellLockController(getView()));
        // 实际数变动明细单元格锁定
        lockControllers.add(new FixActualChangesLeafCellLockController());
        lockControllers.add(new FixMetricCellLockController());
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> styleControllers) {
        styleControllers.add(new FixSheetMetricDimStyleController());
        styleControllers.add(new FixEnumMetricCellController());
    }

    // Supplies the cellf7 control that acts as close-callback target when the member picker is
    // opened from this view.
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if("cellf7".equals(e.getKey())){
            e.setControl(new CellF7Control(this));
        }
    }

    // Minimal control that forwards the picker's close event to the owning plugin's
    // closedCallBack.
    private static class CellF7Control extends Control implements ICloseCallBack {

        private IFormPlugin formPlugin;

        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            formPlugin.closedCallBack(closedCallBackEvent);
        }
    }

    // Map from page F7 field key to dimension number: page cache first, then the f7_mapping_key
    // show parameter, else an empty map.
    @Override
    public Map<String, String> getDimMapping(){
        final String f7serial = getPageCache().get("f7_mapping_cache");
        String serial = f7serial;
        if (serial == null) {
            serial = (String) getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(serial)) {
            dim_f7Key = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(serial);
        }
        return dim_f7Key;
    }

	// Save entry point. A report without a manager or areas just shows success and returns true.
	// Otherwise the page members are collected and doSaveReportData runs.
	@Override
	public boolean beginSaveReportData() {
		if (getSpreadManager() == null || getTemplateModel() == null
				|| getTemplateModel().getAreaRanges() == null || getTemplateModel()
				.getAreaRanges().isEmpty()) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0",
					"epm-eb-formplugin", new Object[0]));
			return true;
		}
		String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
		BigDecimal unit = null;
		if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
		}

		IEbSpreadManager ebSpreadManager = getSpreadManager();
		ebSpreadManager.getModelobj().getId();
		try {
			// The modified flag is cleared before saving, so it stays cleared even when the save
			// throws.
			setModified(false);
			Map<String, String> pageViewMemberMap = new HashMap<>(16);
			for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().
					entrySet()) {
				pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
			}

			// A false result is returned without a success message.
			boolean b = doSaveReportData(pageViewMemberMap);

			if (!b) {
				return b;
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
				return true;
			}
		} catch (KDBizException ex) {
			logger.error(ex);
			// Error code EB030001 shows a 10-second tip and returns false. Other business errors
			// are logged, written to the operation log and rethrown as an OLAP save failure.
			String errorCode = ex.getErrorCode().getCode();
			if (errorCode.equals("EB030001")) {
				getView().showTipNotification(ResManager.loadResFormat(
						"请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6",
						"epm-eb-formplugin", ThrowableHelper.getMessage(ex)),
						10000);
				return false;
			} else {
				writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4",
						"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败"
						, "FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
				throw new KDBizException(ResManager.loadResFormat(
						"olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
						ThrowableHelper.getMessage(ex)));
			}
		} catch (Exception e) {
			logger.error(e);
			writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4",
					"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败"
					, "FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
			throw new KDBizException(ResManager.loadResFormat(
					"olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
					ThrowableHelper.getMessage(e)));
		}
	}

	// Turns every value cell of every area that has a value or is marked deleted into a BGCell
	// keyed by all dimension members, scales numbers by unit, records the float layout, validates,
	// then saves the layout and writes the cells to OLAP. Returns false when the validator's
	// isFromItemClickSave is false; nothing is written then, but the layout is cached under
	// floatMembers.
	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		BigDecimal unit = null;
		// Template unit factor, applied unless the metric's own setting replaces it.
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
		// 区域起始位置 -> (浮动行偏移范围 -> 浮动序号)
		List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
		// Per area start: maps "rowOffset:rowEndOffset" of each float range to its index, so "2:4"
		// maps to 0 for the first range. Float cells are looked up here by their floatIndex user
		// object.
		HashMap<String, Map<String, Integer>> floatMap = new HashMap<>(16);
		for (int i = 0; i < areaRanges.size(); i++) {
			IMultiAreaSetting iMultiAreaSetting = areaRanges.get(i);
			Map<String, Integer> temp = new HashMap<>(16);
			for (int j = 0; j < iMultiAreaSetting.getFloatInfos().size(); j++) {
				MultiAreaSetting.FloatInfo floatInfo = iMultiAreaSetting.getFloatInfos().get(j);
				temp.put(floatInfo.getRow_offset() + ":" + floatInfo.getRowEnd_offset() ,j);
			}
			floatMap.put(iMultiAreaSetting.getAreaRangeStart(),temp);

		}

		IEbSpreadManager ebSpreadManager = getSpreadManager();

		Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
		// Dimension order of the dataset, used later to build BGCell keys.
		List<String> dimNumbers = dimensions.stream().map(e -> e.getNumber()).collect(Collectors.toList());
		List<BGCell> datas = new LinkedList<>();
		// 浮动成员被修改时，按修改前的成员组合生成的数据
		List<BGCell> toResetDatas = new LinkedList<>();
		FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(getView(), datas);
		List<FloatRows> floatRowsList = new ArrayList<>(16);
		for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
			List<BGCell> tempCells = new LinkedList<>();

			Map<String, Integer> indexMap = floatMap.get(multiAreaManager.getAreaIndex());

			ISheet sheet = multiAreaManager.getData().getDataSheet();
			int floatOnWhere = multiAreaManager.getFloatonWhere();
			// Deletions are stored as "row&col" strings and can lie beyond the sheet's real size,
			// so the scan bounds are widened to cover them.
			Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
			Set<String> updatedData = multiAreaManager.getUpdatedData();
			int realMaxRows = sheet.getRealMaxRows();
			int realMaxCols = sheet.getRealMaxCols();
			if (toDeleteRowCols != null) {
				for (String rcs : toDeleteRowCols) {
					String[] rc = rcs.split("&");
					int dRow = Integer.parseInt(rc[0]);
					int dCol = Integer.parseInt(rc[1]);
					if (dRow > realMaxRows) {
						realMaxRows = dRow;
					}
					if (dCol > realMaxCols) {
						realMaxCols = dCol;
					}
				}
			}
			// floatIndex carries over from an earlier float row when a row's cells have no
			// floatIndex.
			Integer floatIndex = null;
			for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}
				Map<String, String> updatedDimMembers = new HashMap<>(16);
				Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
				String dimNumber = null;
				// Only row-floating areas record float members and detect changed members.
				if (floatOnWhere == 0) {
					List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
					List<String> tempMember = new ArrayList<>(16);
					List<String> tempDim = new ArrayList<>(16);
					boolean isFloatRow = false;
					// For each float cell, numberLoaded is the member the row was loaded with. If
					// the row is in updatedData and the current number differs, the loaded member
					// is remembered so the old combination can be reset.
					for (ECell rowCell : rowCells) {
						if (rowCell.isFloatCell()) {
							if (rowCell.getUserObject("floatIndex") != null) {
								floatIndex = indexMap.get(rowCell.getUserObject("floatIndex"));
							}
							isFloatRow = true;
							Object numberLoaded;
							if ((numberLoaded = rowCell.getUserObject("numberLoaded")) != null
									&& (dimNumber = (String) rowCell.getUserObject("dimNumber")) != null) {
								loadedDimMembers.put(dimNumber, (String) numberLoaded);
								if (updatedData.contains(String.valueOf(row)) &&
										!numberLoaded.equals(rowCell.getUserObject("number"))) {
									updatedDimMembers.put(dimNumber, (String) numberLoaded);
								}
							}
							// The row's current member numbers become the float row's items, and
							// tempDim collects the matching dimension numbers.
							if (((String) rowCell.getUserObject("number")) != null) {
								tempMember.add((String) rowCell.getUserObject("number"));
								if (StringUtils.isNotEmpty(dimNumber)) {
									tempDim.add(dimNumber);
								}
							}
						}
					}


					// Float rows are grouped by area and float index: the first row of a group
					// creates its FloatRows, later rows are appended.
					if (tempMember.size() > 0 && isFloatRow) {
						FloatRows floatRows;
						boolean isinclude = false;
						for (FloatRows floatRows1 : floatRowsList) {
							if (floatRows1.getSeq() == floatIndex && floatRows1.getNumber().equals(multiAreaManager.getAreaIndex())) {
								FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
								floatRow.setColItems(tempMember);
								floatRows1.getFloatRows().add(floatRow);
								isinclude = true;
								break;
							}
						}
						if ((!isinclude && floatIndex != null)) {
							floatRows = new FloatRows(multiAreaManager.getAreaIndex(), floatIndex, tempDim);
							FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
							floatRow.setColItems(tempMember);
							List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
							if (floatRows1 == null) {
								floatRows1 = new ArrayList<>(16);
								floatRows1.add(floatRow);
								floatRows.setFloatRows(floatRows1);
							} else {
								floatRows.getFloatRows().add(floatRow);
							}
							floatRowsList.add(floatRows);
						}
					}
				}
				// Columns also run to the widened bound inclusive.
				for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}
					ECell cell = sheet.getECellNotAdd(row, col);
					// A cell is kept when it has a value or is marked for deletion; a deleted cell
					// that is gone is written with a null value.
					boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
					if (!isdelete && (cell == null || cell.getValue() == null)) {
						continue;
					}

					// Property cells hold member attributes, not data, and are never saved.
					if (TemplateHelper.checkPropertyCell(cell)) {
						continue;
					}
					// The member map starts from page members; area hidden, row and column members
					// then override it in that order.
					BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
					String metricNumber = null;

					for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().
							entrySet()) {
						// The metric comes from the last source that has one: page, area hidden,
						// row, then column.
						if ("Metric".equals(pageviewdim.getKey())) {
							metricNumber = pageviewdim.getValue().getNumber();
						}
						data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
					}

					for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().
							entrySet()) {
						if ("Metric".equals(areapageviewdim.getKey())) {
							metricNumber = areapageviewdim.getValue().getNumber();
						}
						data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
					}

					boolean needContinue = false;

					String memNumber = null;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						// A row dimension without a member drops this cell, unless it is a deleted
						// float row whose loaded member is known.
						if (cellDimMember == null) {
							// 删除的浮动行取加载时的成员
							if(isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {
							} else {
								needContinue = true;
								break;
							}
						}else {
							memNumber = cellDimMember.getDimMemberNumber();
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
					}
					if (needContinue) {
						continue;
					}
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember == null) {
							needContinue = true;
							break;
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(),
								cellDimMember.getDimMemberNumber());
					}
					if (needContinue) {
						continue;
					}
					// BigDecimal values are multiplied back to base units; with a template factor
					// of 10000, 5 becomes 50000. A metric with p1 FALSE and its own p2 uses p2
					// instead.
					Object value = cell!=null ? cell.getValue() : null;
					if (value instanceof BigDecimal) {
						unit = templateUnit;
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						if (unitSetting != null) {
							if (Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
								unit = unitSetting.p2;
							}
						}
						if (unit != null) {
							value = ((BigDecimal) value).multiply(unit);
						}
					}
					data.setValue(value);
					// The cell's ut user object is passed as the BGCell's update time.
					if(cell != null){
						data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
					}

					datas.add(data);
					tempCells.add(data);
					// For a changed float member, a second cell with the old members and no value
					// set here is queued to reset the old combination.
					if (updatedDimMembers.size() > 0) {
						BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
						updatedDimMembers.forEach((k, v) -> {
							toResetData.getMemberMap().put(k, v);
						});
						toResetDatas.add(toResetData);
					}
				}
				if (loadedDimMembers.size() > 0) {
					Collection<String> values = loadedDimMembers.values();
					StringJoiner joiner = new StringJoiner("#");
					values.forEach(t->{
						joiner.add(t);
					});
				}
			}
			// Validation runs only for row-floating areas and only when the page cache flag
			// isFromItemClickSave is true.
			if (0 == floatOnWhere && "true".equals(getView().getPageCache().get("isFromItemClickSave"))){
				processValidate.multiAreaManager(multiAreaManager).refreshedRows(getRefreshedRows()).build().validate();
			}
			// The area is marked unchanged even if the save stops later.
			multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
		}

		FixReportProcessValidate build = processValidate.build();

		build.joinerRepeatHandler();

		boolean bol = build.isFromItemClickSave();
		// The layout is cached before the check, so confirmCallBack can store it if the user
		// continues.
		getPageCache().put("floatMembers", SerializationUtils.serializeToBase64(floatRowsList));
		if (!bol){
			return bol;
		}
		saveFloatInfo(floatRowsList);
		// Reset cells whose key equals a cell entered by the user are dropped, so data typed for a
		// reused combination is not overwritten.
		if(toResetDatas.size() > 0) {
			// 用户已录入的成员组合不再重置
			Map<String, List<BGCell>> userInputDatas = datas.stream().collect(Collectors.groupingBy((e) -> e.getKey(dimNumbers)));
			toResetDatas.removeIf(e -> userInputDatas.containsKey(e.getKey(dimNumbers)));
			datas.addAll(toResetDatas);
		}
		if(!datas.isEmpty()) {
			saveToOlap(datas);
		}
		return true;
	}

	// Saves the float layout for this report and page-member key in eb_reportfloatmember: updates
	// the existing row, or creates one with creator, date, model and report id, then stores the
	// deduplicated layout as base64.
	private void saveFloatInfo(List<FloatRows> floatRowsList) {
		Long taskProId = getCurrentReportId();
		String pageMembersKey = getPageMembersKey();
		QFilter filter = new QFilter("reportid", "=", taskProId);
		filter.and(new QFilter("memberkey", "like", pageMembersKey));

		boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
		DynamicObject dynamicObject;
		if (exists) {
			dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
					"id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey",
					filter.toArray());
		} else {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
			dynamicObject.set("creater", UserUtils.getUserId());
			dynamicObject.set("createdate", TimeServiceHelper.now());
			dynamicObject.set("modelid", getTemplateModel().getModelId());
			dynamicObject.set("reportid", taskProId);
		}

		distinctFloatMember(floatRowsList);

		// Only when the flag is explicitly false is the stored order merged in front; a missing
		// flag skips the merge.
		if ("false".equals(getPageCache().get("isFromItemClickSave"))){
			importHandleHistorySortInfo(floatRowsList);
		}

		dynamicObject.set("modifier", UserUtils.getUserId());
		dynamicObject.set("modifydate", TimeServiceHelper.now());
		dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
		dynamicObject.set("memberkey", pageMembersKey);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	// Removes duplicate float rows in place and keeps the last occurrence: A, B, A becomes B, A.
	// After a removal, i steps back so the shifted element is checked.
	private void distinctFloatMember(List<FloatRows> floatRowsList) {
		if (CollectionUtils.isNotEmpty(floatRowsList)){
			for (FloatRows floatinfo : floatRowsList) {
				List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
				for (int i = 0; i< floatRows.size(); i++){
					for (int j = i+1; j< floatRows.size(); j++){
						if (floatRows.get(i).equals(floatRows.get(j))){
							floatRows.remove(i);
							--i;
							break;
						}
					}
				}
			}
		}
	}

	// For each stored area layout equal to a new one, stored rows missing from the new list go
	// first in their stored order: stored A, B, C with new C, D gives A, B, C, D. The stored lists
	// are changed in place.
	private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
		List<FloatRows> floatMemberInfo = getFloatMemberInfo();
		if (CollectionUtils.isEmpty(floatMemberInfo)){
			return;
		}
		for (FloatRows historyRow : floatMemberInfo) {

			for (FloatRows floatRow : floatRows) {

				if (historyRow.equals(floatRow)) {
					List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
					List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
					historyFloatRow.removeAll(importFloatRow);
					importFloatRow.addAll(0, historyFloatRow);
				}
			}
		}

	}

	// Writes cells through OlapReportService with rule info built from the template, current org
	// and current members. Returns without writing when base info is missing or the list is empty.
	protected void saveToOlap(List<BGCell> datas) {
		BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
		if (templateBaseInfo == null || datas == null || datas.isEmpty())
			return;
		Long modelId = templateBaseInfo.getModelID();
		Long datasetId = templateBaseInfo.getDatasetID();
		Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));

		Long templateId = templateBaseInfo.getId();

		if (this.logCacheEnabled()) {
			getPageCache().put("saveDatas", Arrays.toString(datas.toArray()));
		}

		putInSaveDataContext();
		OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, this.getSpreadManager().getAlldimensionWithMembers()), new SaveRequest(modelId, datasetId, datas));
		// After a successful write, pending deletions of all areas are cleared and the manager is
		// cached; an exception skips all of this.
		this.getSpreadManager().getMultiAreaManager().forEach((area) -> {
			area.getToDeleteData().clear();
		});
		//更新缓存
		this.cacheSpreadManager();
		BgTemplate bgTemplate = getTemplateBaseInfo();
		this.writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]),
				ResManager.loadResFormat("报表%1保存成功","FixReportProcess_5", "epm-eb-formplugin", new Object[]{ bgTemplate ==null ? "":bgTemplate.getName()}));
		// Cached float data is cleared after each save.
		CacheServiceHelper.clearFloatDataByCache();
	}

	/**
	 * 获取某个点关联的所有维度值（包含页面维和区域隐藏维）。
	 */
	public Map<String, String> getAllDimMembNumByCell(Point point) {
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(point.y, point.x);
		Map<String, String> dimNums = new HashMap<>(16);

		// Empty map outside any area, or for header cells before the data start.
		if (areaInfo == null) {
			return dimNums;
		}
		int realRowIndex = areaInfo.getRow_start();
		int readColIndex = areaInfo.getCol_start();
		MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
		if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
			return dimNums;
		}
		CellDimMember cellDimMember = null;

		//列维度
		Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
		// Point x is the column and y the row; both are made relative to the area start.
		// Dimensions without a member map to null.
		for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
			if (colPartMembs != null) {
				cellDimMember = colPartMembs.get(dimNum);
				if (cellDimMember != null) {
					dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
				} else {
					dimNums.put(dimNum, null);
				}
			}
		}

		//行维度
		Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
		for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
			if (rowPartMembs != null) {
				cellDimMember = rowPartMembs.get(dimNum);
				if (cellDimMember != null) {
					dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
				} else {
					dimNums.put(dimNum, null);
				}
			}
		}

		//页面维
		for (Map.Entry<String, PageViewDimMember> pvMemb : this.getSpreadManager().getPageViewDims().entrySet()) {
			// Later sources override earlier ones for the same dimension: page members here, then
			// area hidden members.
			dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
		}

		//区域的隐藏维
		for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
			dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
		}
		return dimNums;
	}

	/**
	 * 提供 F7 模糊查询的下拉数据
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Cells at or after the data start get enum values; header cells get member search
		// results.
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
		if (areaInfo == null) {
			return;
		}

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		if (args.getR() >= multiAreaManager.getValueAreaStart().getData_row_start()
				&& args.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {
			this.enumValueLookupData(args, areaInfo);
		} else {
			this.memberF7LookupData(args, areaInfo);
		}
	}

	// Fuzzy member search for a float header cell; each row sent back holds index, number and
	// label.
	private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {
		if (args == null || areaInfo == null) {
			return;
		}
		ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
		if (cell == null || cell.getUserObject("scope") == null) {
			return;
		}

		// -1是查找全部
		int size = args.getCountEnd() > 0 ? args.getCountEnd() : 10;
		// A request for 50 or more becomes -1, which returns all matches with name-and-number
		// labels. countEnd 0 gives 10, countEnd 60 gives -1.
		if(size >= 50){
			size = -1;
		}

		IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
		Integer rangeType = (Integer) cell.getUserObject("rangeType");
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		String dimNumber = dimensionEntry.getDimension().getNumber();
		Long viewId = DimensionViewServiceHelper.getViewId(this.getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());

		List<String> relationMems = new ArrayList<String>(16);
		// Dimension relation limits apply only when the page dimension needs them, with non-leaf
		// members merged.
		if (this.checkPageDimNeedRelationFilter(dimNumber)) {
			relationMems = this.getRowDimRelationMems(dimNumber);
			//合并非叶子成员下叶子成员
			relationMems = DimensionRelationUtils.mergeNotLeafMember(this.getModelCacheHelper(), viewId, dimNumber, relationMems, false);
		}

		Map<String, Map<String, String>> varValus = null;
		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(),getTemplateModel().getTemplateBaseInfo().getVarBase());
		}
		List<Map<String, List<MemberCondition>>> filterMemberMap = this.getFilterMemberMap();
		Set<String> filterMember = new HashSet<>(16);
		if(CollectionUtils.isNotEmpty(filterMemberMap)) {
			MemberPropCache memberPropCache=MemberPropCacheService.getOrCreate(getTemplateModel().getModelId());
			filterMember =ReportDimFilterUtils.getFilterMember(filterMemberMap,memberPropCache,this.getModelCacheHelper(),dimNumber, this.getSpreadManager().getBusModelid(),this.getCurrentEntityNumber());
		}

		// The search uses relation limits, variables, the current organization, range type and
		// report filters.
		List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry, args.getValue().trim(), size, relationMems, varValus,
				 this.getCurrentEntityNumber(), this.getCurrentEntityLongNumber(), rangeType,filterMember);

		List<Object> arrs = new ArrayList<Object>(members.size());

		int i = 0;
		for (Member member : members) {
			List<Object> arr = new ArrayList<Object>(16);
			arr.add(i++);
			arr.add(member.getNumber());
			
			if(size == -1){
				arr.add(member.getName() + " " + member.getNumber());
			}else{
				arr.add(member.getName());
			}
			
			arrs.add(arr);
		}

		this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
	}

	// Finds the cell's metric, then lists its enum values from eb_enumvalue as entryid, number and
	// name, ordered by textfield1.
	private void enumValueLookupData(LookUpDataArgs args, AreaInfo areaInfo) {
		if (args == null || areaInfo == null || areaInfo.getMultiAreaManager() == null) {
			return;
		}

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// 定位指标
		String metricDimMember = null;
		PageViewDimMember pageViewDimMember = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		// With Metric as a page dimension, the first metric member of the whole report is used.
		if (pageViewDimMember != null) {
			Set<String> mems = this.ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
			if (mems != null && mems.size() > 0) {
				metricDimMember = mems.iterator().next();
			}
		} else {
			List<CellDimMember> cellDimMembers = null;
			// 判断区域隐藏维是否有指标维度.
			PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			if (apvd != null && apvd.getNumber() != null) {
				metricDimMember = apvd.getNumber();
			} else {
				// 获取指标维度成员
				if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					// A position outside the partition members returns without a list.
					int dimMemPos = args.getR() - multiAreaManager.getValueAreaStart().getData_row_start();
					if ((dimMemPos < 0) || (dimMemPos >= multiAreaManager.getRowpartitionDimMems().size())) {
						return;
					}
					cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
				} else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					int dimMemPos = args.getC() - multiAreaManager.getValueAreaStart().getData_col_start();
					if ((dimMemPos < 0) || (dimMemPos >= multiAreaManager.getColpartitionDimMems().size())) {
						return;
					}
					cellDimMembers = multiAreaManager.getColpartitionDimMems().get(dimMemPos);
				}

				if (cellDimMembers != null) {
					for (CellDimMember cellDimMember : cellDimMembers) {
						if (cellDimMember != null && cellDimMember.isMetric() && cellDimMember.getDimMemberNumber() != null) {
							metricDimMember = cellDimMember.getDimMemberNumber();
							break;
						}
					}
				}
			}
		}

		// 查询指标的枚举值
		if (metricDimMember != null) {
			Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricDimMember);
			if(member != null) {
				QFilter filter = new QFilter("id", "=", member.getId());
				DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[] { filter }, "textfield1");

				List<Object> arrs = new ArrayList<Object>(16);
				// No enum values: nothing is sent and the hook below is skipped.
				if (docs == null || docs.size() == 0) {
					return;
				}
				for (DynamicObject doc : docs) {
					List<Object> arr = new ArrayList<Object>(16);
					arr.add(doc.getString("entryid"));
					arr.add(doc.getString("enumnumber"));
					arr.add(doc.getString("enumname"));
					arrs.add(arr);
				}
				this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
			}

			// Hook called with the metric member, which can be null.
			afterEnumSpreadF7LookUpData(member);
		}
	}

	// Fresh global id per rebuild, cached under reportVersion for later requests and for the paste
	// dialog.
	private void initVersion() {
		version = String.valueOf(DBServiceHelper.genGlobalLongId());
		getPageCache().put("reportVersion", version);
	}

	public String getReportVersion() {
		if (version != null) {
			return version;
		}
		version = getPageCache().get("reportVersion");
		return version;
	}

	/**
	 * 单据数据是否已修改
	 */
	@Override
	public boolean isModified() {
		// True when any area's sheet is marked changed. Relation graph views always report false.
		if (this.getSpreadManager() != null && this.getSpreadManager().getMultiAreaManager() != null) {
			if (isGraphRelation()) {
				return false;
			}

			List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();
			for (MultiAreaManager multiAreaManager : multiAreaManagers) {
				if (multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 设置单据修改状态
	 */
	@Override
	public void setModified(boolean modified) {
		// Needs a loaded manager with areas; sets the flag on every area's sheet.
		List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
		}
	}

	// True when this view or its parent view is the eb_relation_graph form.
	private boolean isGraphRelation() {
		// 判断是弹出界面，还是完全独立的拓扑图界面
		String entityId = this.getView().getEntityId();
		IFormView parentView = this.getView().getParentView();
		String parentEntityId = parentView != null ? parentView.getEntityId() : "";
		if ("eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取当前区域的维度信息
	 *
	 * @param areaInfo
	 * @return
	 */
	private String getDimByAreaInfo(AreaInfo areaInfo) {
		int relationRow = areaInfo.getRelativerow();
		int relationCol = areaInfo.getRelativecol();
		String dimnumber = getDimByAreaInfo(areaInfo, relationRow, relationCol);
		return dimnumber;
	}

	/**
	 * 获取当前区域的维度信息
	 *
	 * @param areaInfo
	 * @return
	 */
	private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
		// Row-floating areas take the dimension at the given column of the row headers;
		// column-floating areas take it at the given row of the column headers.
		boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
		String dimnumber = "";
		if (floatonrow) {// 获取左侧维度
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
			dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
		} else {// 获取上方维度
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
			dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
		}
		return dimnumber;
	}

	/**
	 * 根据returnData获取Member
	 *
	 * @param returndata
	 * @param areaInfo
	 * @return
	 */
	private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
		// Maps picker rows to cached members by primary key in the cell's dimension view. Unknown
		// ids are logged and skipped, so the list can be shorter than the selection.
		String dimnumber = getDimByAreaInfo(areaInfo);
		ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
		List<Member> insertMembers = new ArrayList<Member>(rows.size());
		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
		Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow row = rows.get(i);
			Long id = Long.valueOf(row.getPrimaryKeyValue() + "");

			Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
			if (member != null) {
				insertMembers.add(member);
			} else {
				log.error("Cannot find member: id=" + row.getPrimaryKeyValue() + ", viewId=" + viewId + ", dimnumber=" + dimnumber);
			}
		}
		return insertMembers;
	}

	/**
	 * 报表常用勾稽项-点击右键添加菜单报表联查
	 */

	protected void showTemplateHyperLink(SpreadSelector selector) {
	    // Not offered on approval bills or in preview.
	    if (isApproveBill() || getIsPreview())
            return;

		AreaInfo areaInfo = null;

		// The previous target and menu entry are removed first, so the menu shows only for a cell
		// that has a link.
		getPageCache().remove("templateInfo");
		this.getspreadContainer().deleteContextMenuItems(new String[] { "reportHyperLink" });

		if (selector != null && this.getSpreadManager() != null) {
			areaInfo = this.getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
		}

		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			this.getspreadContainer().deleteContextMenuItems(new String[] { "reportHyperLink" });
			return;
		}

		// 检查选中区域
		if (selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol()) {
			return;
		}
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		if (!multiAreaManager.isHasCellHyperLinkInfo()) {
			return;
		}
		ISheet dataSheet = multiAreaManager.getData().getDataSheet();
		String rect = this.getSpreadSelector().getRect();
		CellArea e = new CellArea(rect);

		Long templateId = 0L;
		ECell cell = null;
		try {
			// The cell position comes from the selection rectangle relative to the value area
			// start; a failure is logged and no menu is shown.
			cell = dataSheet.getECell(e.getR() - multiAreaManager.getValueAreaStart().getRow_start(), e.getC() - multiAreaManager.getValueAreaStart().getCol_start());
		} catch (Exception ex) {
			log.error("获取单元格错误");
			return;
		}
		if (cell == null) {
			FixReportProcess.this.log.info("cell is null");
			return;
		}
		String templateName = "";
		Object templateId1 = cell.getUserObject("templateId");
		if (templateId1 == null) {
			return;
		}
		templateId = IDUtils.toLong(templateId1);
		Object templateName1 = cell.getUserObject("templateName");
		if (templateName1 != null) {
			templateName = String.valueOf(templateName1);
		}
		Map<String, Object> templateInfo = new HashMap<String, Object>(2);
		templateInfo.put("id", templateId);
		// Every [ is removed from the name.
		if (templateName.startsWith("[")) {
			templateName = templateName.replace("[", "");
		}
		templateInfo.put("name", templateName);
		// reportHyperLink reads this entry when the menu item is chosen.
		getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
		this.getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_0", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
	}

	/**
	 * 显示排序菜单
	 */
	protected void showSortMenu(SpreadSelector selector) {
		// Not offered in preview.
		if (getIsPreview()) {
			return;
		}
		AreaInfo areaInfo = null;
		//删除上次的排序菜单
		getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
		if (selector == null || (getSpreadManager() == null) || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)) {

			getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
			return ;
		}
		// Areas that do not float (-1) get no sort menu.
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
			return;
		}

		// The selection must end in the same area it starts in.
		AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
		if (areaInfoend == null || !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
			return;
		}
		//排序菜单触发的条件：选中区域不包括数据区，有交集则不显示菜单
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
		RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		// The value range spans from the data start to the area's end. Any overlap with the
		// selection hides the menu, so sorting is offered only from header cells.
		RangeModel valueRange = new RangeModel(valueAreaStart.getData_row_start(), areaRange.getY_end(), valueAreaStart.getData_col_start(), areaRange.getX_end());

		if (ExcelUtils.isOverlap(rangeSelect, valueRange)) {
			return;
		}
		getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));

	}

	/**
	 * 在选中非数据区时，在下方显示维度成员
	 * 增加插入浮动行菜单
	 */
	protected void showDimensionInfoOnBottom(SpreadSelector selector) {
		// Writes the selected cell's dimension members to the status bar and offers the
		// insert-float-rows menu on float header cells.
		AreaInfo areaInfo = null;
		// Outside an area the status bar is cleared and the insert menu removed.
		if (selector == null || (getSpreadManager() == null) || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)) {
			setStatusBarContent("","","");
			getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
			return;
		}
		ECell cell =null;
		cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
		String dimnumber = null;
		//根据拿到的单元格来的值 来决定是否在状态栏显示维度
		String floatDimNumber = null;
		String propertyName ="";
		Map<String,CellDimMember> dimMemberMap =new LinkedHashMap<>();
		boolean onfloatcell =false;
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		//属性个数
		int rowPropetyCount =0;
		int colPropetyCount = 0;
		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders()) ;
		Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders()) ;
		// Property columns and rows count as header positions too.
		if (multiAreaManager != null &&   multiAreaManager.getDimPropertys() != null) {
			rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),multiAreaManager.getRowpartitionDims());
			colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),multiAreaManager.getColpartitionDims());
		}
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0){
			//选中的是否在维度行区域之内
			if (areaInfo.getRelativecol() <areaInfo.getMultiAreaManager().getRowpartitionDims().size()+rowPropetyCount){
				//选中的单元格和属性列的交叉区
				cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
				// On a row-floating area, a click left of the data (row dims plus property
				// columns) is a header cell; only a float cell there enables inserting rows.
				dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex,areaInfo.getRelativecol());
				onfloatcell = true;
				if (cell !=null && cell.isFloatCell()){
					floatDimNumber = dimnumber;
				}
			}
		}else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1){
			// On column-floating areas header rows are recognised, but no insert menu is offered.
			if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size()+colPropetyCount){
				cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex,areaInfo.getRelativerow());
                onfloatcell = true;
			}
		}
		// Data cell: row, column and area hidden members are merged, and their count must equal
		// the template's row/column dims; otherwise the status bar is cleared.
		if(!onfloatcell){
			Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (rowMems!=null){
				dimMemberMap.putAll(rowMems);
			}
			Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
			if (colMems!=null){
				dimMemberMap.putAll(colMems);
			}
			Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
			if (pageViewDimMemberMap!=null){
				for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
					dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(),entry.getValue().getNumber()));
				}
			}
			if (dimMemberMap.size()!=getTemplateModel().getRowcolDims().size()){
				setStatusBarContent("","","");
				getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
				return;
			}
		}
		StringBuilder sb = new StringBuilder();
		Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
		// Cached even when null, so the insertFloatRows callback always sees the dimension of the
		// last click.
		getPageCache().put("floatDimNumber",floatDimNumber);
		if (floatDimNumber!=null){
			getspreadContainer().addContextMenuItems("insertFloatRows",ResManager.loadKDString("插入浮动行","FixReportProcess_16","epm-eb-formplugin"),new ContextMenuWorkArea().setViewport(true));
		}
		if(cell!=null&&dimnumber!=null){
			Dimension dim = getModelCacheHelper().getDimension(dimnumber);
			if(dim != null){
				sb.append(dim.getName()).append("：");
				// Property cells show the member plus the property type and value; member cells
				// show number and name.
				if(TemplateHelper.checkPropertyCell(cell)){
					if (cell.getUserObject()!=null&&cell.getUserObject().containsKey("typename")){
						String cellValue = (cell.getValue()==null)?"":cell.getValue().toString();
						String property = ResManager.loadResFormat("属性[%1：%2]","FixReportProcess_11","epm-eb-formplugin",new Object[]{cell.getUserObject("typename"), cellValue});
						Member m = getModelCacheHelper().getMember(dimnumber,DimensionViewServiceHelper.getViewId(dimensionViews,dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()),String.valueOf(cell.getUserObject("memnum")));
						if (m != null) {
							sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
						}
					}
				}else{
					Member m = getModelCacheHelper().getMember(dimnumber,DimensionViewServiceHelper.getViewId(dimensionViews,dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()),String.valueOf(cell.getUserObject("number")));
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
		}else{
			for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
				if(entry.getValue()==null){
					continue;
				}
				Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
				if(dim != null){
					sb.append(dim.getName()).append("：");
					Member m = getModelCacheHelper().getMember(entry.getKey(),dimensionViews.get(dimnumber),entry.getValue().getDimMemberNumber());
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
		}
		// Drops the trailing separator before showing.
		if (sb.length()>0) {
			sb.setLength(sb.length()-1);
			setStatusBarContent("",sb.toString(),"");
		}
	}

	/**
	 * 保存后刷新
	 */
	private void refreshSpreadAfterSave(){
		// Re-reads page F7 values as defaults, rebuilds the view through afterCreateNewData(null),
		// then reapplies report filters.
		refreshDefaultDimMember();
		afterCreateNewData(null);
		setFilterMemberMap(getFilterWithFilterAndCentralized());
	}

	/**
	 * 刷新默认维度
	 */
	protected  void refreshDefaultDimMember(){
		// Collects the id chosen in each page F7 field and caches the map under defaultDimMember
		// for beforeSetSpreadJson; throws when no mapping is available.
		Map<String, String> mapping = getDimMapping();
		if(mapping==null){
			throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。","FixReportProcess_12","epm-eb-formplugin"));
		}
		//默认维值成员
		Map<String,Long> defaultDimMember =new HashMap<>(16);
		//页面维成员
        mapping.forEach((f7key, dimnumber) -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7key);
            if (dynamicObject != null) {
                defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
            }

            // The entity F7's filter is kept as the extra Entity filter.
            if (f7key.equals("ebf7_entity")) {
                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
                if (basedataEdit != null && basedataEdit.getQFilter() != null) {
                    Map<String, QFilter> extraQfilter = new HashMap<>(16);
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                    this.setExtraQfilter(extraQfilter);
                }
            }

        });

		this.getPageCache().put("defaultDimMember",ObjectSerialUtil.toByteSerialized(defaultDimMember));
	}

	// Checks an edited value against the metric's data type. It then either marks the sheet
	// changed, or in adjust mode saves the value at once.
	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		// Edits are cancelled while float rows from the last refresh are recorded as inserted.
		if (floatMembersInserted()) {
			cellValueEvent.setCancel(true);
			return;
		}
		AreaInfo areaInfo = cellValueEvent.getAreaInfo();

		String metricMember = null;
		String metricDataType = null;

		// The metric type comes from the page, then the area hidden dims, then the cell's row or
		// column metric member.
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if(pageViewDimMember==null){
			pageViewDimMember = areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		}
		//是从维度成员上面获取
		if (pageViewDimMember!=null){
			Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), pageViewDimMember.getNumber());
			if (cacheMember !=null){
				metricMember = cacheMember.getNumber();
				metricDataType = cacheMember.getDatatype();
			}
		}
		//如果没有从页面取到
		if(metricDataType==null){
			MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
			if(metricCellDimMember!=null){
				metricMember = metricCellDimMember.getDimMemberNumber();
				metricDataType= String.valueOf(metricCellDimMember.getDatatype());
			}
		}
		boolean changed = false;
		if(metricDataType!=null){
			//数值型
			if(MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)||
					MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)||
					MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)){
				// Rate, currency and non-monetary metrics must hold numbers; checkDataIsDouble
				// decides whether the value counts as changed.
				changed = checkDataIsDouble(cellValueEvent);
			}else if(MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)){  //日期型
				changed = checkDataIsDate(cellValueEvent);
			}else if(MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){  //枚举型
				Boolean flag = checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue());
				if(flag){
					changed = true;
				}else{
					// 不合法清掉输入值
					cellValueEvent.setSetValueNull(true);
				}
			}else{
				changed = true;
			}
			if(changed){
				// Adjust mode (isAdjust = 1) saves an adjust record at once and keeps the sheet
				// unchanged. Enum cells get their original value back; other cells record the
				// changed member key.
				if ("1".equals(getView().getPageCache().get("isAdjust"))) {
					ECell cell = cellValueEvent.getCell();
					Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
					if (memberMap != null && memberMap.size() > 0) {
						Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(getTemplateModel().getDimensionView(), memberMap, getModelCacheHelper(), areaInfo.getMultiAreaManager().getAreaIndex());
						saveAdjust(memberMap,dimViewMap, cellValueEvent.getNewValue(), metricDataType, getApproveBillId());
						areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(false);
					}
					if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
						cell.setValue(cellValueEvent.getOriginValue());
					}else{
						this.cacheUpdateMembersKey(areaInfo.getRow_start() + cell.getRow(),areaInfo.getCol_start() + cell.getCol(),cellValueEvent.getOldValue(),cellValueEvent.getNewValue());
					}
				} else {
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
				}
			}
		}
		
	}

	 private String getMetricNumberFromPageView() {
	        PageViewDimMember pageViewDimMember = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
	        if (pageViewDimMember != null) {
	            return pageViewDimMember.getNumber();
	        }
	        return null;
	    }

	// Row members are checked before column members; null when neither holds the Metric dimension.
	private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo){

	        if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
	            Map<String, CellDimMember> dimMemberMap = null;
	            if (areaInfo.getRelativerow() >= 0) {
	                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
	                if (dimMemberMap != null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
	                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
	                }
	            }

	            if (areaInfo.getRelativecol() >= 0) {
	                dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
	                if (dimMemberMap != null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
	                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
	                }
	            }

	            return null;
	        } else {
	            return null;
	        }
	      
	}

	    // Runs the task plugin's drill-through command on this view after copying process id, type
	    // and the report/task object into its page cache. Business errors show their message; any
	    // other error shows a generic prompt.
	    public void drillthrough(Object param) {
	        try {
	        	IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
	        	taskPlugin.setView(this.getView());
	        	taskPlugin.initialize();
	        	//获取参数
	        	taskPlugin.getView().getPageCache().put("processId", this.getProcessId()+"");
	        	taskPlugin.getView().getPageCache().put("processType", this.getProcessType());
	        	CacheUtils.put(taskPlugin.getView().getPageCache(),ReportOrTaskPojo.class.getName(),CacheUtils.get(this.getPageCache(),ReportOrTaskPojo.class.getName()));
	            new ShowInfoCommand("drillthrough").execute(taskPlugin);
	        } catch (KDBizException e) {
	            this.getView().showErrorNotification(e.getMessage());
	        } catch (Exception e) {
	            this.getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。","FixReportProcess_14","epm-eb-formplugin"));
	        }
	    }

    // Handles the viewport the spreadsheet reports: widens it for frozen rows, trims it to rows
    // not yet loaded, refreshes attachment tags and loads data, then reapplies the cached filter.
    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Guard: a callback that arrives while another is still refreshing is ignored.
        if("true".equals(this.getPageCache().get("refreshInprogress")))
            return;

        try {
            if (dataInfo instanceof LinkedHashMap) {
                this.getPageCache().put("refreshInprogress", "true");
                LinkedHashMap<String, Integer> data = (LinkedHashMap) ((LinkedHashMap) dataInfo).get("data");
                // The raw viewport is cached before adjustment; the non-float save path reloads
                // it.
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                this.cacheLastViewArea(viewArea);
                viewArea = this.handleFixViewPort(viewArea, data.get("fixedViewport"));
                OlapQuerySync.ViewArea viewAreaToRefresh = this.viewAreaToRefresh(viewArea);
                if (getSpreadManager() != null) {
                    /* 定值标签及附注数据缓存 */
                    Long taskProId = this.getProcessId();
                    // For REPORT processes, tags are keyed by the current report id instead of the
                    // process id.
                    if(ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
                        taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                    }
                    if(IDUtils.isNotNull(taskProId)) {
                        String pageMembersKey = this.getPageMembersKey();
                        this.setTaskAttachementTag(taskProId, pageMembersKey);
                    }
                }
                // Returning here also skips the filter re-application below, since the return
                // passes only through finally.
                if (viewAreaToRefresh == null || getSpreadManager() == null) {
                    return;
                }
                refreshCellData(false, viewAreaToRefresh, false);
            }
        } catch (Exception ex) {
            this.logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        } finally {
            // Always reset, so an error does not block later callbacks.
            this.getPageCache().put("refreshInprogress", "false");
        }

        // The filter cached under the process id is reapplied, which also re-hides filtered rows
        // and columns.
        String memberCacheStr = this.getPageCache().get(this.getProcessId()+"filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap=new HashMap<>(16);
        if(kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)){
            memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        this.setFilterMemberMap(Collections.singletonList(memberCacheMap));
    }

    /**
     * 针对浮动在固定区域行列的，修改刷新区域
     */
    private OlapQuerySync.ViewArea handleFixViewPort(OlapQuerySync.ViewArea viewArea, Object fixViewPortObj) {
        // Merges a frozen viewport into the view. The first frozen part whose top and bottom rows
        // are not both refreshed widens the view: frozen rows 0 to 2 with view 50 to 80 gives 0 to
        // 80.
        if(viewArea != null && fixViewPortObj instanceof ArrayList) {
            ArrayList fixViewPorts = (ArrayList)fixViewPortObj;
            refreshRows = this.getRefreshedRows();

            for (Object vpObject : fixViewPorts) {
                if (vpObject instanceof LinkedHashMap) {
                    Integer fixTopRow = (Integer)((LinkedHashMap) vpObject).get("topRow");
                    Integer fixBottomRow = (Integer)((LinkedHashMap) vpObject).get("bottomRow");
                    if((refreshRows.contains(fixTopRow) && refreshRows.contains(fixBottomRow))){
                        continue;
                    }

                    Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
                    Integer bottomRow = Math.max(fixBottomRow, viewArea.getEndrow());
                    logger.info("handleFixViewPort "+vpObject + ": " + viewArea + " changed to topRow=" + topRow + ", bottomRow=" + bottomRow);
                    return new OlapQuerySync.ViewArea(topRow, bottomRow, viewArea.getStartcol(), viewArea.getEndcol());
                }
            }
        }

        return viewArea;
    }

    /**
     * get all DimensionMembers of the pic
     *
     */
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        FixSpreadManager fixSpreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = null;
        if (fixSpreadManager == null || (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) == null) {
            return null;
        }

        // Per dimension number, the members needed to query the view: row members of unrefreshed
        // rows in view, plus all column members and area hidden members of areas that have such
        // rows.
        Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);

        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            String areaIndex = multiAreaManager.getAreaIndex();
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();

            List<List<CellDimMember>> rowPartitionDimMems = multiAreaManager.getRowpartitionDimMems();
            Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());

            List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
            List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
            // One set per row dimension, filled by position among the non-property cells.
            row_dimnums.forEach(e -> rowdimMems.add(new HashSet(16)));
            col_dimnums.forEach(e -> coldimMems.add(new HashSet(16)));

            boolean hasRowMembers = false;
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int row_start = valueAreaStart.getRow_start();
            int relatedRow = -1;
            int endRow = viewArea.getEndrow();
            Set<Integer> refreshedRows = getRefreshedRows();

            for (int row = viewArea.getStartrow(); row <= endRow; row++) {
                // relatedRow is relative to the start row of the value area
                relatedRow = row - row_start;
                // Rows already loaded, or above this area's value start, are skipped.
                if(outsideViewArea(refreshedRows, row, relatedRow)){
                    continue;
                }

                // Rows past the last value row of this area have no partition members, so the
                // loop stops there.
                if (relatedRow >= rowPartitionDimMems.size()) {
                    break;
                }
                List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }

                // Only rows with all dimension cells filled are queried. Property cells are
                // skipped, so rowDimPos counts dimensions only.
                if(DimPropertyHelper.isFullDimCells(rowDimPosMap, row_dimMembers)) {
                    int rowDimPos = 0;
                    for (int i = 0; i < row_dimMembers.size(); i++) {
                        if(row_dimMembers.get(i) == null ||
                                row_dimMembers.get(i).isProperty()) {
                            continue;
                        }
                        rowdimMems.get(rowDimPos).add(row_dimMembers.get(i));
                        rowDimPos++;
                    }
                    hasRowMembers = true;
                }
            }

            // An area with no queried row adds nothing, not even its column members.
            if (hasRowMembers) {
                for (int i = 0; i < row_dimnums.size(); i++) {
                    Set<CellDimMember> members = membersWithinView.get(row_dimnums.get(i));
                    if (members == null) {
                        members = new HashSet<>(16);
                        membersWithinView.put(row_dimnums.get(i), members);
                    }
                    members.addAll(rowdimMems.get(i));
                }

                for (int i = 0; i < col_dimnums.size(); i++) {
                    Set<CellDimMember> members = membersWithinView.get(col_dimnums.get(i));
                    if (members == null) {
                        members = new HashSet<>(16);
                        membersWithinView.put(col_dimnums.get(i), members);
                    }
                    // Column members are read at the header position of each column dimension.
                    int colDimPos = colDimPosMap.get(col_dimnums.get(i));
                    for (List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()) {
                        if(m != null && m.get(colDimPos) != null && !m.get(colDimPos).isProperty()) {
                            members.add(m.get(colDimPos));
                        }
                    }
                }

                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    Set<CellDimMember> members = membersWithinView.get(entry.getKey());
                    if (members == null) {
                        members = new HashSet<>(16);
                        membersWithinView.put(entry.getKey(), members);
                    }
                    members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                }
            }

            // Members without a partition get this area's index; the loop covers every member
            // gathered so far.
            for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
                cellDimMembers.forEach(e -> {
                    if (e.getPartition() == null) {
                        e.setPartition(areaIndex);
                    }
                });
            }
        }

        // Null means nothing to query: no members at all, or some dimension without members.
        if (membersWithinView.isEmpty()) {
            return null;
        }


        for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                return null;
            }

        }

        Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
        for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
            alldimensionWithMembers.put(entry.getKey(), entry.getValue());
        }
        logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(fixSpreadManager.getAlldimensionWithMembers()));
        // Dimensions not on rows or columns are filled from the manager's full member sets, taken
        // through a serialization round trip.
        Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
        for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));

        }
        logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
        return alldimensionWithMembers;
    }

    // A row is skipped when the view already loaded it, or when it lies above the area's value
    // start (relatedRow < 0).
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow){
        return (getView() != null && refreshedRows.contains(row)) || (relatedRow < 0);
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }

    /**
     * 获取单元格所在维度行及列切片（该获取方式针对定值）
     */
    public Map<String, String> getMemberMapByCell(String range) {
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();

        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow()<0 || areaInfo.getRelativecol()<0) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        // A missing member on the row or column returns an empty map.
        for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
            if (entry.getValue() == null) {
                return allDimMap;
            }
        }

        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
            }
        }

        // Members must cover every template row/column dimension; otherwise the map stays empty.
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        // Dimensions not on the cell take the first member the report holds for them, or an empty
        // string.
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if(rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if(dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }

        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion->dimsion.getNumber()).collect(Collectors.toList());

        // The result is ordered by the dataset's dimension order.
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    /**
     * 用单元格附注刷新定值标签及附注
     * @param memberskeyStr 当前维度成员组合
     * @param remark 单元格附注
     * @param isShow 是否显示
     * @return 匹配的单元格数量
     */
    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {

        // Dimension order comes from getDimIndex sorted by position; the selected key string is
        // parsed into a MembersKey in that order.
        Map<String, Integer> dimindexs = this.getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();

        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);

        // Scans every data cell of every area and compares its members with the selected key;
        // matches get a tag and the remark as comment.
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            multiAreaManager.getValueAreaStart();
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaManager.getAreaRange().toString(), multiAreaManager.getStartpoint());

            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();
            int rowHeadDimsCount = row_dimnums.size();
            int colHeadDimsCount = col_dimnums.size();

            // 维度属性同样占用表头位置
            if(multiAreaManager.getDimPropertys() != null) {
                rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
                colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
            }

            multiAreaManager.getData().getDataSheet();
            for (int row = 0; row < multiAreaManager.getRowpartitionDimMems().size(); row++) {
                // The row offset includes header rows on column-floating areas; the column offset
                // includes header columns on row-floating areas.
                int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row + colHeadDimsCount : row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); col++) {
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    // Columns whose member count differs from the header count (dims plus
                    // properties) are skipped.
                    if (col_dimMembers == null || col_dimMembers.size() == 0
                            || col_dimMembers.size() != colHeadDimsCount) {
                        continue;
                    }
                    membersKey = new MembersKey();
                    String metricType = getDimNumbers(membersKey,
                            dimindexs, row_dimnums, col_dimnums,
                            row_dimMembers, col_dimMembers, multiAreaManager);
                    // Cells without a metric type cannot be keyed and are skipped.
                    if (metricType == null) {
                        continue;
                    }

                    int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
                    if (!selMembersKey.equals(membersKey)) {
                        continue;
                    }
                    // Excel address built from the area start plus the relative offsets.
                    String axis = ExcelUtils.xy2Pos(relativecol + dataPoint.x,
                            relativerow + dataPoint.y);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis, remark);
                }
            }
        }

        if(attachementRanges.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, this.spreadContainer);
        }
        if(rangesRemarkMap.size() > 0) {
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow, this.spreadContainer);
        }

        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        // Clears comment and tag at each position. Each entry's key and value are parsed as
        // integers for the position, and the count of positions is returned.
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }

        if(cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList, this.spreadContainer);
        }
        if(commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, this.spreadContainer);
        }

        return cellTagList.size();
    }

    /**
     * 获取当前行的维度及之前维度关联关系，（该取法针对定值正文）
     */
    public List<String> getRowDimRelationMems(String dim) {
        Map<String, String> dimMemberMap = this.getBeforeDimRowMemberMapByCell();
        return getDimRelationMems(dim, dimMemberMap);
    }

    /**
     * 获取定值当前选中单元格所在行的浮动维度成员
     */
    public Map<String, String> getRowFloatMemberMapByCell() {
        Map<String, String> dimMap = this.getRowMemberMapByCell();
        List<String> floatDims = this.getRowFloatDimByCell();
        dimMap = dimMap.entrySet().stream().filter(kv -> floatDims.contains(kv.getKey())).collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue()));
        return dimMap;
    }

    /**
     * 获取定值当前选中单元格所在维度之前的行维度成员，以及页面、视点维度成员
     */
    public Map<String, String> getBeforeDimRowMemberMapByCell() {
        // Starts from page members, limited to the template's viewpoint and page dimensions.
        List<String> viewDims = getTemplateModel().getViewpointmembentry().stream().map(pageEntry-> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        List<String> pageDims = getTemplateModel().getPagemembentry().stream().map(pageEntry-> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        viewDims.addAll(pageDims);

        Map<String, String> dimMap = getSpreadManager().getPageViewDims().entrySet().stream().filter(kvEntry -> viewDims.contains(kvEntry.getKey())).collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getNumber()));

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();

        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow()<0 || areaInfo.getRelativecol()<0) {
            return dimMap;
        }
        String dim = this.getDimByAreaInfo(areaInfo);
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
        // Adds row members in row-dimension order up to, but not including, the selected cell's
        // dimension.
        for (String rowdim : rowpartitionDims) {
            if(dim.equals(rowdim)) {
                break;
            }
            if(rowMems.get(rowdim) != null) {
                dimMap.put(rowdim, rowMems.get(rowdim).getDimMemberNumber());
            }
        }

        return dimMap;
    }

    /**
     * 选中单元格所在区域的行成员  键：维度编码， 值：成员编码
     *
     * @return
     */
    public Map<String, String> getRowMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
                .getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        // Null members become empty strings.
        dimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));

        return dimMap;
    }

    /**
     * 获取浮动维度列表
     *
     * @return
     */
    public List<String> getRowFloatDimByCell() {
        List<String> dimList = new ArrayList<>(16);
        Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
        if (dimCellMap == null || dimCellMap.size() == 0) {
            return dimList;
        }
        dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
        return dimList;
    }

    /**
     * 获取浮动维度单元格对应map
     *
     * @return
     */
    public Map<String, ECell> getRowFloatDimCellByCell() {
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        return getRowFloatDimCellByCell(row, col);
    }

    // Each float cell of the row is keyed by the dimension at its position; later cells of the
    // same dimension replace earlier ones.
    public Map<String, ECell> getRowFloatDimCellByCell(int row, int col) {
        Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimCellMap;
        }

        List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
        String dimNum = "";
        for (ECell rowCell : rowCells) {
            if (rowCell != null && rowCell.isFloatCell()) {
                dimNum = getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
                dimCellMap.put(dimNum, rowCell);
            }
        }

        return dimCellMap;
    }

    /**
     * 维度属性重新加载名称
     */
    public void resetDimPropertyName() {
        try {
            ITemplateModel templateModel = getTemplateModel();

            // Area settings and area managers are matched by list index.
            for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
                IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(i);
                MultiAreaManager areaManager = getSpreadManager().getMultiAreaManager().get(i);

                // Property names are reloaded into the template settings, which are cached at the
                // end.
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(templateModel.getModelId(), multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);

                List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();

                if (ecellLists == null || ecellLists.size() == 0) {
                    continue;
                }
                List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, templateModel.getModelId(), getMemberDisplayType());
                if (updateECells.isEmpty()) {
                    continue;
                }
                // Startpoint is "x:y" and is added to the area range start to give absolute
                // positions: range start (1,2) with startpoint 0:3 gives (1,5).
                String[] startPointSplit = areaManager.getStartpoint().split(":");
                Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]), areaManager.getAreaRange().getY_start() + Integer.parseInt(startPointSplit[1]));
                updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
                ISpreadContainer spreadContainer = getspreadContainer();
                spreadContainer.updateCellValue2(updateECells);
            }

            cacheTemplateModel();
        } catch (Exception e) {
            // Any failure ends the loop with a tip, and the model is not cached then.
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCellFix(getSpreadManager(), row, col);
    }

    // Opens the multi-select member picker with dataset, business model (taken from the dataset
    // when missing), view, preselected ids, leaf-only flag, allowed ids from the filter numbers
    // and extra QFilters.
    public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds, CloseCallBack closeCallBack,
                            List<String> filters, Long viewId, boolean isOnlyLeaf) {
        Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setDatasetId(dataSetId);
        if (IDUtils.isNull(dataModelId)) {
            dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }

        f7Param.setBusModelId(dataModelId);
        f7Param.setSelectIds(seletedIds);
        f7Param.setViewId(viewId);
        f7Param.setOnlySelLeaf(isOnlyLeaf);

        Set<Long> selectRangeIds = NewF7Utils.transMemberNumber(dimNumber, filters, this.getModelCacheHelper());
        f7Param.setSelectRangeIds(selectRangeIds);

        if (qFilters != null) {
            f7Param.addCustomFilter(qFilters);
        }

        // backFloatF7Scopes can adjust the parameter and return false to keep the picker closed.
        boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, seletedIds);

        if (isOpenF7) {
            NewF7Utils.openF7(formView, f7Param, closeCallBack);
        }
    }

    /**
     * 在选区中生成维度信息
     *
     * @param memberDisplayType
     */
    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {

        // Dimensions shown with long names or long numbers for this display type.
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());

        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();


        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            if (multiAreaManager.getFloatonWhere() != 0) continue;//只处理行浮动区域

            MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
            int rowStart = valueArea.getRow_start();
            int colStart = valueArea.getCol_start();
            List<String> rowDims = multiAreaManager.getRowpartitionDims();//行的维度列表
            List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());//行维度位置对应关系

            String dimNumber, memNumber, longName = "";
            // index counts member rows including empty ones, so the cell row stays aligned with
            // the member list.
            int index = 0;
            for (int i = 0; i < rowDims.size(); i++) {
                dimNumber = rowDims.get(i);
                Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(
                        spreadManager.getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex()));
                int colPos = rowDimIndex.get(dimNumber);
                index = 0;


                //生成列中的维度信息
                for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
                    if (oneRowDimMembers == null) {//有可能被删除为空
                        index++;
                        continue;
                    }
                    CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                    if (cellDimMember != null) {
                        memNumber = cellDimMember.getDimMemberNumber();

                        ECell c = new ECell();
                        // Cell position is the value area start plus the row index and the
                        // dimension's header column.
                        c.setRowAndCol(rowStart + index, colStart + colPos);

                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        // Export templates fill the cell through the subclass hook instead.
                        if (isExportTemplate()) {
                            setRowColMemberForExportTemplate(member, c, memNumber);
                        } else {
                            // NUMBER shows the number even for a member missing from the cache;
                            // every other type needs the cached member.
                            if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                                c.setValue(memNumber);
                            } else if (member != null) {
                                String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                                if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType
                                        || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
                                    c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                                } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                    c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                                } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                    c.setValue(simpleName);
                                } else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType
                                        || MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
                                    c.setValue(member.getName());
                                } else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
                                    c.setValue(memNumber);
                                }
                                c.setUserObject("dimnumber", dimNumber);

                                String longNumber = member.getLongNumber();
                                if (modelCacheHelper != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(longNumber)) {
                                    longName = member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false));

                                }
                                // Long display types may replace the value set above with the long
                                // name or long number.
                                setCellValueByLongDisplayType(memberDisplayType, c, longDisplayDimNums, longName, longNumber);
                            }
                        }

                        eCells.add(c);
                    }

                    index++;
                }
            }
        }
        if (eCells.size() > 0) {//更新单元格并设置文本样式
            getspreadContainer().updateCellValue2(eCells);
            AreasStyle areasStyle = new AreasStyle();
            CellStyleInfo styleInfo = new CellStyleInfo();
            // Text format @ keeps member codes as text in the sheet.
            styleInfo.setFm("@");
            areasStyle.setStyle(styleInfo);
            List<CellArea> cellAreas = new LinkedList<>();
            eCells.forEach(e -> {
                cellAreas.add(new CellArea(e.getRow(), e.getCol(), 1, 1));
            });
            areasStyle.setRange(cellAreas);
            getSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
        }

    }

    // Hook; true routes header cells through setRowColMemberForExportTemplate.
    public boolean isExportTemplate() {
        return false;
    }

    // 只作子类重写
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {
    }

    @Override
    public void periodDistributionAverage(Object args) {
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    // Distribution is refused when the current task is closed, or when the report has unsaved
    // changes.
    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {// 任务已禁用
            getView().showErrorNotification(
                    ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                            "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;// 任务禁用
        }
        if (isModified()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("执行期间分解前请先保存。",
                            "PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        new PeriodDistributionCommand(average).execute(this);
    }

    // Asks for a row count in a modal dialog; the answer returns to closedCallBack as
    // insertFloatRows, handled by parentPlugin when set, else by the view's first plugin.
    public void insertFloatRows(Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_insertfloatrows");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin : getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "insertFloatRows"));
        getView().showForm(formShowParameter);
    }

    // A failure releases the adjust locks taken so far and is rethrown as a system error.
    public void openAdjustmementPage(Object param) {
        try {
            showAdjustTrialPage(true, false);
        } catch (Exception exp) {
            ReportAdjustUtils.unlock(dLockList);
            logger.error("FixReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
        }
    }

    /**
     * 排序-升序-选中的浮动维度添加为排序条件（结果集排序）
     *
     * @param param
     */
    public void orderByAsc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = getPageCache().get(this.getSortInfoKey());
        // Only a result holding area index and dimension list is used.
        if (sortMap == null || sortMap.size() != 2) {
            return;
        }
        List<String> dimList = (List<String>) sortMap.get("dimList");
        String areaIndex = (String) sortMap.get("areaIndex");
        if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
            // Each selected dimension gets an entry with its position; "0" marks ascending here,
            // and orderByDesc uses "1".
            List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
            for (int i = 0; i < dimList.size(); i++) {
                FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0", "0", i, dimList.get(i), false);// 默认升序
                sortDtoList.add(temp);
            }
            // Replaces this area's sort entries; other areas keep theirs.
            if (StringUtils.isNotEmpty(sortInfo)) {
                Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                map.put(areaIndex, sortDtoList);
                this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
            } else {
                Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                map.put(areaIndex, sortDtoList);
                this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
            }
            refreshBySortChange();
        }
    }

    /**
     * 取得选择的排序维度<br/>
     * 流式报表: 多部件时取光标所在的部件<br/>
     * 固定报表: 显示行取所有列维度编码、显示列取所有行维度编码<br/>
     *
     * @return
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        AreaInfo areaInfo = null;
        if (spreadSelector != null && this.getSpreadManager() != null) {
            areaInfo = this.getSpreadManager().getAreaInfoByRowCol(spreadSelector.getStartRow(),
                    spreadSelector.getStartCol());
        } else {
            return null;
        }
        // Null when nothing is selected, or when the cell lies outside an area or before its
        // start.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return null;
        }
        List<String> sortDimnumberList = new ArrayList<>(16);

        // 定义每个维度(12个模型同一位置维度数量可能不同)
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        int rowPropetyCount = 0;// 行维度所在列(2、3、4、5、6...) 只需要考虑部件内横向字段
        int colPropetyCount = 0;//列维度所在行(2、3、4、5、6...)
        // 获取部件内横向字段位置、垂直字段位置
        // 变化后为：{groupinfo=1,gztype=2,employeedetail=3,version=4,child=5,haspackage=6,probation=7,age=8,seniority=9,seq=10,sex=11,nation=12,study=13,type=14,document=15,dept=16,position=17}
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
            // {职务=2, 员工明细=3, 部门=2}
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {// 0为行浮动，1为列浮动
            if (areaInfo.getRelativecol() < (areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount)) {// 是维度所在列
                if (isCustom) {
                    // 取出浮动列的所有维度编码(自定义排序)
                    sortDimnumberList.addAll(rowDimIndex.keySet());
                } else {
                    // 取出选择的浮动列的最底层维度编码(排序)
                    int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();// 选择列数-1
                    // Each non-empty selected cell along the header adds the dimension at its
                    // position, so a two-column selection gives two entries.
                    if (selectColCount >= 0) {
                        for (int i = 0; i <= selectColCount; i++) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                            if (cell != null) {
                                // 成员及属性列都需要排序
                                String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }
        } else {
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {// 0为行浮动，1为列浮动
                if (areaInfo.getRelativerow() < (areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount)) {// 是维度所在行
                    if (isCustom) {
                        // 取出浮动列的所有维度编码(自定义排序)
                        sortDimnumberList.addAll(colDimIndex.keySet());
                    } else {
                        // 取出选择的浮动行的最底层维度编码(排序)
                        int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();// 选择行数-1
                        if (selectrowCount >= 0) {
                            for (int i = 0; i <= selectrowCount; i++) {
                                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                                if (cell != null) {
                                    // 成员及属性列都需要排序
                                    String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                    sortDimnumberList.add(dimnumber);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The map always holds both keys, so callers' size check of 2 passes for any area cell;
        // dimList can be empty.
        Map<String, Object> sortMap = new HashMap<>(2);
        sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
        sortMap.put("dimList", sortDimnumberList);
        return sortMap;
    }

    // Opens the custom sort dialog with all header dimensions of the area. Earlier custom entries
    // of that area are passed in index order, and the result returns as customSort.
    public void orderByCustom(Object param) {

        Map<String, Object> sortMap = getSortDimnumber(true);
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            if (CollectionUtils.isNotEmpty(dimList)) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("eb_report_customsort");
                form.getOpenStyle().setShowType(ShowType.Floating);
                IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin : this.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
                CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "customSort");
                form.setCloseCallBack(closeCallBack);

                String historyInfo = getPageCache().get(getSortInfoKey());
                if (StringUtils.isNotEmpty(historyInfo)) {
                    Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(historyInfo, Map.class);
                    List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));
                    if (CollectionUtils.isNotEmpty(sortInfo)) {
                        List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
                        for (Map<String, Object> map : sortInfo) {
                            // Only entries flagged custom are offered again.
                            if (map.containsKey("custom") && (boolean) map.get("custom")) {
                                temp.add(map);
                            }
                        }
                        if (temp.size() > 0) {
                            temp.sort((a, b) -> Integer.compare((int) a.get("index"), (int) b.get("index")));
                            form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                        }
                    }

                }
                form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
                form.setCustomParam("modelid", getTemplateModel().getModelId());
                form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_32", "epm-eb-formplugin"));
                getView().showForm(form);
            }

        }
    }

    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = getPageCache().get(getSortInfoKey());
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                if (StringUtils.isNotEmpty(sortInfo)) {
                    Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                refreshBySortChange();
            }
        }
    }

    // 高级调整日志
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    // Opens the adjust page, or its log when isRecord is true. Adjusting (not log viewing) is
    // refused while the parent organization's report is in approval. With isExecCheck the selected
    // cells are validated and passed in.
    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        try {
            Long modelId = getTemplateModel().getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(this.getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许进行审批调整", "Fn_25", "epm-eb-formplugin"));
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                Long approveBillId = getApproveBillId();
                // The approve bill id falls back to the one linked to the report process.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);
                loadTableData(parameter, isRecord);
            }
            visitNewPage(parameter, isRecord, this.parentPlugin == null ? this : this.parentPlugin);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());

        }
    }

    // Checks each selected cell and builds the adjust parameters from its members.
    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        // 需要调整的区域字段信息
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        for (int i = startRow; i <= endRow; i++) {
            int j = startCol;

            while (j <= endCol) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                // indexName puts the cell's name in front of every error message.
                indexName = BasedataUtil.loadIndexName(j, i) + ":";
                if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
                if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
                    String msg = ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
                if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
                    String msg = ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.isEmpty()) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                // Permission and parent-child checks apply only when adjusting, not when viewing
                // logs.
                if (!isRecord) {
                    try {
                        // 权限校验
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimenData, adjustParam, getSpreadManager().getReportProcessId());
                        // 维度上下级关系校验
                        ReportAdjustUtils.checkDimsRelation(this.getView(), modelCacheHelper, dimenData, this.getSpreadManager());
                    } catch (KDBizException e) {
                        throw new KDBizException(indexName + e.getMessage());
                    }
                }
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);
                j++;
            }

        }

        // Cells in a parent-child relation cannot be adjusted together.
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions)) {
            String fn9 = ResManager.loadKDString("当前单元格之间存在上下级关系，不允许同时进行调整", "Fn_9", "epm-eb-formplugin");
            throw new KDBizException(indexName + fn9);
        }
        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", new ArrayList<>(colSet));
        rowAndCol.put("rows", new ArrayList<>(rowSet));
        // When trylocks returns true, the locks are released and the parameters are left unfilled.
        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, this::addLockKey)) {
            ReportAdjustUtils.unlock(this.dLockList);
            return;
        }
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());
    }

    // Caches member maps per cell under datasetId_pageMembers_row_col, with page member numbers
    // joined without separator: dataset 100, page members A and B, cell 5,3 give 100_AB_5_3. Empty
    // results are computed again on each call.
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join); // key: datasetId_pageDimStr_i_j
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    // Answers two confirmations: repeat_confirm continues or undoes a pending save, and
    // confirmSort comes before sorting unsaved data.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        if ("repeat_confirm".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Excel reports swap the buttons: Cancel undoes there, while Yes undoes here.
            boolean fromExcel = this instanceof ExcelFixReportProcess;
            // excel and common callback result is inverse
            if (fromExcel ? result.getValue() == MessageBoxResult.Cancel.getValue() : result.getValue() == MessageBoxResult.Yes.getValue()) {
                // Undo: cached area styles are sent back to the view and the pending float layout
                // is dropped.
                String areaStyleListStr = getView().getPageCache().get("areaStyleListCacheKey");

                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);

                getView().getPageCache().remove("areaStyleListCacheKey");
                //提交到前端执行撤销动作
                spreadContainer.setCellStyle(areasStyleList);
                getPageCache().remove("floatMembers");
            } else if (fromExcel ? result.getValue() == MessageBoxResult.Yes.getValue() : result.getValue() == MessageBoxResult.Cancel.getValue()) {
                // Continue: the cached float layout is stored, then the pending cells are written.
                String floatMembers = getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                confirmSave();

            }
        } else if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes saves through the base class before refreshing; No clears the modified flag and
            // refreshes, discarding the edits.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                // 保存后刷新视图
                refreshSperadView();
            } else {
                this.setModified(false);
                refreshSperadView();
            }
        }
    }

    // Writes the cells cached under repeat_cells_CacheKey, then rebuilds the view. OLAP errors are
    // logged and rethrown as save failures.
    private void confirmSave() {
        // 待保存的预算数据
        List<BGCell> datas = (List<BGCell>) SerializationUtils.deSerializeFromBase64(getPageCache().get("repeat_cells_CacheKey"));

        try {
            saveToOlap(datas);
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadKDString("Olap保存失败", "FixReportProcess_7", "epm-eb-formplugin"));
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
        }

        // 刷新spread视图
        refreshSpreadAfterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
    }

    // 快速新增 参数
    public void quickAddNew(Object param) {
        // Quick creation of a float member from text typed in a header cell: the text is checked
        // against members under the scope's default parent, and the paste check dialog opens with
        // that single entry.
        if (param instanceof Map && ((Map) param).get("cell") instanceof Map) {
            Map<String, Object> cell = (Map<String, Object>) ((Map) param).get("cell");
            Integer r = (Integer) cell.get("r");
            Integer c = (Integer) cell.get("c");
            Object v = cell.get("v");
            // Blank or incomplete cell data is ignored.
            if (r == null || c == null || v == null || StringUtils.isEmpty(String.valueOf(v).trim())) return;

            AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
            if (areaInfo == null) return;

            ECell scopeCell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (scopeCell != null) {
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
                IDimension dimension = dimensionEntry.getDimension();
                String parentNum = dimensionEntry.getDefaultParentNum();
                // Nothing happens without a dimension and a default parent on the scope.
                if (dimension != null && parentNum != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, areaInfo.getMultiAreaManager().getAreaIndex());

                    FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                    floatPasteInfo.setDimNumber(dimNumber);
                    floatPasteInfo.setViewId(viewId);
                    floatPasteInfo.setPosition(new Point(c, r).toString());
                    floatPasteInfo.setPasteValue(String.valueOf(v));
                    floatPasteInfo.setParentNumber(parentNum);
                    // 检查是否存在：0 不存在，1 已存在
                    int isExist = checkIsExistProperty(v, parentNum, dimNumber);
                    floatPasteInfo.setCheckResult(isExist);
                    floatPasteInfo.setDeal(1);
                    floatPasteInfo.setAreaIndex(areaInfo.getMultiAreaManager().getAreaIndex());

                    List<FloatPasteInfo> floatPasteInfos = Lists.newArrayList(floatPasteInfo);

                    FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                    floatPasteCheckPlugin.setModelId(this.getTemplateModel().getModelId());
                    floatPasteCheckPlugin.setModelCacheHelper(this.getModelCacheHelper());
                    try {
                        FormShowParameter form = createForm(floatPasteInfos);
                        this.getView().showForm(form);
                    } catch (Exception e) {
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }

    // Returns 1 when a user-defined member tree node under the parent has exactly the typed name,
    // else 0. When the parent equals the dimension, the whole dimension is searched; dimension D
    // with parent P uses longnumber like D!%P!%.
    private int checkIsExistProperty(Object v, String parentNum, String dimNumber) {
        int isExist = 0;
        if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(parentNum)) {
            QFilter qFilter = new QFilter("model", "=", this.getTemplateModel().getModelId());
            QFilter qFilter2 = new QFilter("longnumber", "like", parentNum.equals(dimNumber) ? dimNumber + "!%" : dimNumber + "!%" + parentNum + "!%");
            QFilter and = qFilter.and(qFilter2);
            Map<Object, DynamicObject> epm_userdefinedmembertrees = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", "propertyvalue,customselected,propertyentry,longnumber,number,name,fullname,model", and.toArray());
            if (epm_userdefinedmembertrees != null && epm_userdefinedmembertrees.size() > 0) {
                for (DynamicObject epm_userdefinedmembertree : epm_userdefinedmembertrees.values()) {
                    String name = epm_userdefinedmembertree.getLocaleString("name") != null ? epm_userdefinedmembertree.getLocaleString("name").getLocaleValue() : null;
                    if (name != null) {
                        if (name.equals(String.valueOf(v))) {
                            isExist = 1;
                            break;
                        }
                    }
                }
            }
        }
        return isExist;
    }

    // Paste check dialog: a floating form with the serialized paste entries, model id and report
    // version; its result returns as floatpasteupdate.
    @NotNull
    private FormShowParameter createForm(List<FloatPasteInfo> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        IFormPlugin callBackPlugin = (parentPlugin == null ? getView().getService(FormViewPluginProxy.class).getPlugIns().get(0) : parentPlugin);
        CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);

        form.setCustomParam("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));  // 序列化
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());// 模型
        form.setCustomParam("reportVersion",  getView().getService(IPageCache.class).get("reportVersion"));// 报表版本
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin", new Object[0]));
        return form;
    }

    // Redisplays formula cells with process, organization, unit and display type; the entity view
    // is 0 when none is set.
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        Long entityViewId = 0L;
        // 实体视图
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), getSpreadManager().getFormulaMap(),
                getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit,
                modelId, displayTypeIndex, entityViewId);
    }

    /**
     * 查看详情
     */
    public void dataDetailsItem(Object param) {
        // Opens data details after caching the distinct row and column dimensions, the dimension
        // names, and each selected cell's members keyed by cell name, serialized with sorted
        // fields.
        FormShowParameter showParameter = new FormShowParameter();
        // 维度数据
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));

        // 存储中文
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> dimenCnName.put(dimension.getNumber(), dimension.getName()));
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

        // 选中区域处理:获取datasetId
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol(), endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow(), endRow = getSpreadSelector().getEndRow();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                // Cells without members are left out.
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName, dimenData);
            }
        }
        if (dimensionData.size() > 0) {
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData, new SerializerFeature[]{SerializerFeature.SortField}));
        }
        visitDataDetailsPage(showParameter);
    }

    /**
     * 根据变动类型维度或行列维度显示或隐藏数据明细
     */
    protected void hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // When hideOrShowMenuForNotBgm returns true, nothing else is decided here.
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember == null) {
            //存在一个单元格，两个维度来自于页面，一个来自于行或者列的情况；
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            // Each area decides visibility in turn; the first area that hides the menu ends the
            // loop.
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(),
                        areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            String number = pageViewDimMember.getNumber();
            // With ChangeType on the page, details show unless its member is DataIntegration.
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }
    }

    /**
     * 构造数据更新页面参数
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        // Entity numbers come from the page, or else from each area's row dims, with column dims
        // used when the row lookup gives a negative index.
        FormShowParameter formShowParameter = new FormShowParameter();
        //组织实体是否是页面维度 ：true ：页面 false ： 行列
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
                            areaManager.getRowpartitionDimMems(),
                            SysDimensionEnum.Entity.getNumber());
                    if (indexOf < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                                areaManager.getColpartitionDimMems(),
                                SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // The tree map sorts keys in descending order, and the first value becomes
        // BUDGETPERIOD_KEY; loadAllLeafMember fills it from the leaf members of the periods found.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        }); // 降序排序
        //预算期间是否是页面维度 ：true ：页面 false ： 行列
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        IEbSpreadManager spreadManager = getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        }else{
            //获取行列中的预算期间
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(),
                        periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                            areaManager.getColpartitionDimMems(),
                            periodDimKey);
                }
                // Period numbers gather across areas, so later areas load the members of earlier
                // ones again; the map keeps one value per key.
                List<Member> collect = entitys.stream().map(number -> {
                    return modelCacheHelper.getMember(periodDimKey, number);
                }).collect(Collectors.toList());
                loadAllLeafMember(map, collect);
            }
        }
        if(map.size() > 0){
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY",  periodList.get(0));
        }
    }

    /**
     * 浮动表F7设置
     */
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds) {
        // Hook; this class always opens the picker.
        return true;
    }

    /**
     * 后台计算F7成员结果
     */
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // Computes picker results without opening it: the parameter is cached under
        // Member_F7_Cache for ExcelMemberListPropF7, whose filter is then run and queried.
        getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return queryF7Members(evt, F7List.getF7Parameter());
    }

    /**
     * 按过滤条件查询F7成员编码
     */
    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        // Numbers of all members matching the merged filters, in the picker's order.
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                f7Param.entityNumber(),
                "number",
                builder.toArrays(),
                f7Param.orderBy())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                data.add(row.getString("number"));
            }
        }
        return data;
    }

    /**
     * 是否有插入的浮动成员
     */
    public boolean floatMembersInserted() {
        // True when the last float refresh inserted rows.
        return insertedRowCols != null && insertedRowCols.size() >0;
    }

    /**
     * 是否有更新的浮动成员
     */
    public boolean floatMembersUpdated() {
        return updatedRowCols != null && updatedRowCols.size() >0;
    }

    /**
     * 获取需要更新的单元格
     */
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        // Finds the cells whose members failed an examine check and returns at most 100 of them
        // for marking.
        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        //可以更新的行列
        List<CellArea> needUpdateCellArea = new ArrayList<>(10);
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            //定位需要更新的行和列
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();
            Set<String> matchRowDimGroup = new HashSet<>(16);
            Set<String> matchColDimGroup = new HashSet<>(16);
            Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
            //获取需要匹配的行列维度；
            getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup, noPassRowColDimGroup);
            //获取匹配的行列；
            List<Integer> matchRows = new ArrayList<>(10);
            List<Integer> matchCols = new ArrayList<>(10);
            //找到行列
            findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);
            addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols, matchRowDimGroup, matchColDimGroup);
            if(matchCols.size() < 1 || matchRows.size() < 1){
                continue;
            }
            for (Integer matchRow:matchRows) {
                for (Integer matchCol : matchCols) {
                    // checkExamineMatchCell returning true skips the cell.
                    if(checkExamineMatchCell(multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart),
                            multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart), noPassRowColDimGroup)){
                        continue;
                    }

                    //若标记的单元格超过100,则不再标记
                    if(needUpdateCellArea.size() > 99){
                        getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin", new Object[0]),5000);
                        return needUpdateCellArea;
                    }

                    needUpdateCellArea.add(new CellArea(matchRow,matchCol,1,1));
                }
            }
        }
        return needUpdateCellArea;
    }

    /**
     * 获取匹配的行列
     */
    private void findMatchRowCols(MultiAreaManager multiAreaManager,
                                  Set<String> matchRowDimGroup,
                                  Set<String> matchColDimGroup,
                                  List<Integer> matchRows,
                                  List<Integer> matchCols) {
        // Builds a comma-joined key of members per row and per column, and keeps the indexes whose
        // key is among the failed groups; row members A and B give "A,B".
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        List<String> rowDims= multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        int rowStart  = valueAreaStart.getData_row_start();
        int colStart  = valueAreaStart.getData_col_start();

        //找到匹配的行
        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;
            if(oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()){
                continue;
            }
            StringBuilder matchRowDimGroupStr = new StringBuilder();
            for (String dimNumber : rowDims) {
                Integer position = rowDimIndex.get(dimNumber);
                // Row members are read at each dimension's header position; a missing member ends
                // the key early.
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                if(cellDimMember == null){
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchRowDimGroupStr.append(memNumber).append(",");
            }
            if(matchRowDimGroupStr.length() > 0){
                matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
            }

            if(matchRowDimGroup.contains(matchRowDimGroupStr.toString())){
                // Absolute row is the data start plus the list index.
                matchRows.add(rowStart + rowIndex);
            }
        }

        //找匹配的列
        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;
            if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
                continue;
            }

            StringBuilder matchColDimGroupStr = new StringBuilder();
            for (int i = 0; i < colDims.size(); i++) {
                // Column members are read by plain position i.
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if(cellDimMember == null){
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchColDimGroupStr.append(memNumber).append(",");
            }

            if (matchColDimGroupStr.length() > 0) {
                matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
            }
            if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
                matchCols.add(colStart + colIndex);
            }
        }
    }

    /**
     * 获取匹配行维度所需要的维度组合；
     */
    private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims,
                                        ExamineCheckMemGroup noPassMemberGroup,
                                        MultiAreaManager multiAreaManager,
                                        Set<String> matchRowDimGroup,
                                        Set<String> matchColDimGroup,
                                        Set<Map<String, String>> noPassRowColDimGroup) {
        // For each failed member key array, indexed through dimIndex, keeps it only when page and
        // area hidden members match. It then adds the row key, the column key and a map of both.
        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
        for (String[] memberKeys : memberKeyList) {
            //匹配页面维度，如果维度不匹配，则不符合标记要求
            boolean isMatchPageViewDiMem = true;
            boolean isMatchAreaPageViewDiMem = true;
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }
            //匹配区域页面维度，如果维度不匹配，则不符合标记要求
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchAreaPageViewDiMem = false;
                    break;
                }
            }
            if(!isMatchPageViewDiMem || !isMatchAreaPageViewDiMem){
                continue;
            }

            //匹配行维度
            Map<String, String> rowColDimMap = new HashMap<>(16);
            StringBuilder rowDimStr = new StringBuilder();
            for (String rowColDim : rowDims) {
                Integer index = dimIndex.get(rowColDim);
                rowDimStr.append(memberKeys[index]).append(",");
                rowColDimMap.put(rowColDim, memberKeys[index]);
            }
            if(rowDimStr.length() > 0){
                rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                matchRowDimGroup.add(rowDimStr.toString());
            }

            //匹配列维度
            StringBuilder colDimStr = new StringBuilder();
            for (String rowColDim : colDims) {
                Integer index = dimIndex.get(rowColDim);
                colDimStr.append(memberKeys[index]).append(",");
                rowColDimMap.put(rowColDim, memberKeys[index]);
            }
            noPassRowColDimGroup.add(rowColDimMap);
            if(colDimStr.length() > 0){
                colDimStr.deleteCharAt(colDimStr.length() - 1);
                matchColDimGroup.add(colDimStr.toString());
            }
        }
    }

    private void refreshBySortChange() {
        // With unsaved changes and no mutex lock, the user is asked first and the answer returns
        // as confirmSort; otherwise the view refreshes at once.
        if (isModified() && canSaveReport()) {
            IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin
                    : getView().getService(FormViewPluginProxy.class).getPlugIns()
                    .get(0);
            getView()
                    .showConfirm(ResManager.loadKDString("\u662f\u5426\u4fdd\u5b58\u6570\u636e\u540e\u518d\u8fdb\u884c\u6392\u5e8f",
                    "FixReportProcess_34", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirmSort", callBackPlugin));
        } else {
            refreshSperadView();
        }
    }

    private void refreshSperadView() {
        // Refreshes by sending the host its own refresh click: toolbarap refresh for preparation
        // lists, toolbaraprpt refresh for tasks, toolbarap refresh1 for report queries. Other
        // hosts get nothing.
        if (parentPlugin instanceof ReportPreparationListPlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh", null));
        } else if (parentPlugin instanceof BgTaskExecutePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbaraprpt"), "refresh", null));
        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh1", null));
        }
    }

    private boolean canSaveReport() {
        // A report locked by mutex cannot be saved, so sorting skips the save prompt.
        if ("true".equals(getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    private String getSortInfoKey() {
        return "sortInfo" + getProcessId();
    }

    public void reportHyperLink(Object params) {
        // Opens the report linked from the chosen cell for the same entity, version, data type and
        // period as the current process.
        String templateInfoStr = getPageCache().get("templateInfo");
        if (StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                "entity,version,datatype,period", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if (dy == null) {
            log.info("current process info null");
            return;
        }
        String templateName = (String) templateInfo.get("name");
        // A name of two space-separated parts is read as number and name, and the template is
        // looked up by number in this model.
        String[] split = templateName.split(" ");
        Object templateId = templateInfo.get("id");
        if (split.length == 2) {
            QFilter qFilter = new QFilter("number", "=", split[0]);
            qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id",
                    new QFilter[]{qFilter});
            if (dynamicObject1 != null) {
                templateId = dynamicObject1.getLong("id");
            }
        }
        // The linked report process must match the template and the current process's entity,
        // version, data type and period.
        QFilter qFilter = new QFilter("template", "=", templateId);
        qFilter.and(new QFilter("entity", "=", Long.valueOf(dy.getLong("entity.id"))))
                .and(new QFilter("version", "=", Long.valueOf(dy.getLong("version.id"))))
                .and(new QFilter("datatype", "=", Long.valueOf(dy.getLong("datatype.id"))))
                .and(new QFilter("period", "=", Long.valueOf(dy.getLong("period.id"))));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,template",
                new QFilter[]{qFilter});
        // No matching report process shows an error naming the template.
        if (dynamicObject == null) {
            getView()
                    .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            return;
        }
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(Long.valueOf(dynamicObject.getLong("id")), getTemplateModel().getModelId());
        if (reportProcessQuoteMap == null || reportProcessQuoteMap.size() == 0) {
            getView()
                    .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            return;
        }
        String entityId = getView().getEntityId();
        // Task view: the link opens through the task plugin after checking that the user is
        // dispatched in their role for that task.
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
                return;
            }
            ReportProcessQuote next = reportProcessQuotes.iterator().next();
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                String userRole = ((BgTaskExecutePlugin) parentPlugin).getUserRole();
                if (!ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(), dy.getLong("entity.id"),
                        userRole)) {
                    if ("supervisor".equals(userRole)) {
                        getView()
                                .showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u4efb\u52a1\u76d1\u7763\u4eba",
                                "FixReportProcess_37", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    getView()
                            .showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u4efb\u52a1\u6267\u884c\u4eba",
                            "FixReportProcess_38", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Builds the four-level tree path the task plugin uses to show a report.
                TreeNode levelOneNode = new TreeNode(null, next.getSourceId() + "_1", "");
                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(),
                        next.getSourceId() + "_" + dy.getLong("entity.id") + "_2", "");
                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(),
                        dy.getLong("entity.id") + "_" + next.getReportOrTaskIdLong() + "_3", "");
                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(),
                        next.getSourceId2() + "_" + templateInfo.get("id") + "_4",
                        dynamicObject.getString("template.name"));
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("templatetype", dynamicObject.getString("template.templatetype"));
                map.put("reporttype", dynamicObject.getString("template.templatetype"));
                map.put("templateid", templateInfo.get("id") + "");
                map.put("processid", next.getReportOrTaskIdLong() + "");
                map.put("orgViewId", next.getSourceId3() + "");
                levelfourNode.setData(map);
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                parentPlugin1.getPageCache().put("current_rpt", templateInfo.get("id") + "");
                parentPlugin1.showFinReport(levelfourNode);
            }
        } else if ("bgm_rptpreparation".equals(entityId) || "eb_rptpreparation_nbg".equals(entityId)) {
            // Preparation views open the report after a template permission check.
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof ReportPreparationListPlugin) {
                if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(getTemplateModel().getModelId(),
                        UserUtils.getUserId(), IDUtils.toLong(templateInfo.get("id")), dy.getLong("entity.id"))) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("\u7528\u6237\u6ca1\u6709\u5bf9\u5e94\u9884\u7b97\u6a21\u677f\u7684\u64cd\u4f5c\u6743\u9650",
                            "ReportOpenUtil_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                ((ReportPreparationListPlugin) parentPlugin).getRptPluginCommonLogic()
                        .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
            }
        } else if ("eb_reportquery_new".equals(entityId)) {
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof ReportQueryListPagePlugin) {
                // Query views try the report route with template permission first, then the task
                // route as executor, then as supervisor; when none succeeds an error is shown.
                Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
                if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                    if (TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(getTemplateModel().getModelId(),
                            UserUtils.getUserId(), IDUtils.toLong(templateInfo.get("id")),
                            dy.getLong("entity.id"))) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("report check no template prem");
                }
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
                if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    if (ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(),
                            dy.getLong("entity.id"), "executor")) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("user rule check no executor prem");
                    if (ReportOpenUtil.checkDispatchUserByRole(next.getReportOrTaskIdLong(),
                            dy.getLong("entity.id"), "supervisor")) {
                        RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin)
                                .batchOpenReports(Collections.singleton(dynamicObject.getLong("id")));
                        return;
                    }
                    log.info("user rule check no supervisor prem");
                }
                getView()
                        .showErrorNotification(ResManager.loadResFormat("\u6ca1\u6709\u627e\u5230\u3010%1\u3011\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "FixReportProcess_36", "epm-eb-formplugin", new Object[]{templateInfo.get("name")}));
            }
        }
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Combines central-submission filters with the template's filter dimensions, caches the
        // first filter map for this report, and hides filtered rows and columns.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        log.info("centralizedFilter:{}", JSONUtils.toString(centralizedFilter));
        List<String> filterDims = getTemplateModel().getFilterDims();
        if (CollectionUtils.isNotEmpty(filterDims)) {
            List<Map<String, List<MemberCondition>>> temp = new ArrayList<>(16);
            for (Map<String, List<MemberCondition>> stringListMap : filterMemberMap) {
                Map<String, List<MemberCondition>> tempMap = new HashMap<>(16);
                for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                    // Keys ending in $default are kept only when their base dimension is a filter
                    // dimension and the bill is not central; Entity$default is kept when Entity is
                    // a filter dimension.
                    if (entry.getKey().endsWith("$default")) {
                        String tempKey = entry.getKey();
                        tempKey = tempKey.replace("$default", "");
                        if (filterDims.contains(tempKey) && !isCentralBill()) {
                            tempMap.put(entry.getKey(), entry.getValue());
                        }
                        continue;
                    }
                    if (filterDims.contains(entry.getKey())) {
                        tempMap.put(entry.getKey(), entry.getValue());
                    }
                }
                // A non-empty map gets an empty templateFilter marker entry.
                if (tempMap.size() > 0) {
                    tempMap.put("templateFilter", new ArrayList<>(16));
                }
                temp.add(tempMap);
            }
            centralizedFilter.addAll(temp);
            // Only the first map is cached; an empty list clears the cache.
            if (CollectionUtils.isNotEmpty(filterMemberMap)) {
                getPageCache()
                        .put(getCurrentReportId() + "filterMemberCache",
                        ObjectSerialUtil.toByteSerialized(filterMemberMap.get(0)));
            } else {
                getPageCache().remove(getCurrentReportId() + "filterMemberCache");
            }
        }
        if (CollectionUtils.isNotEmpty(centralizedFilter)) {
            handleFilterHidden(centralizedFilter);
        }
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // Central filters followed by the cached page filter.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        if (CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // Cached filter for this report as a one-element list, or an empty list.
        String filterMemberCacheStr = getPageCache().get(getCurrentReportId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        return Collections.singletonList(ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
    }

    protected void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // Resolves the conditions to member numbers and hides each area's rows and columns whose
        // members are filtered out.
        if (CollectionUtils.isEmpty(filterMemberList)) {
            return;
        }
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getTemplateModel().getModelId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper,
                filterMemberNumberList, bizModel, getCurrentEntityNumber());
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        // Overlap mode is col for one area; with several areas it is computed.
        String areaOverLap = "col";
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager, filterMemberNumberList,
                    areaOverLap, getspreadContainer(), 0, rowHidden, colHidden);
        }
        if (CollectionUtils.isNotEmpty(rowHidden)) {
            spreadContainer.setRowsVisible(new ArrayList<>(rowHidden), false);
        }
        if (CollectionUtils.isNotEmpty(colHidden)) {
            spreadContainer.setColumnsVisible(new ArrayList<>(colHidden), false);
        }
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        // Process id for the approval lock check: curProcessId, else current_report_id, then
        // mapped through getVrRptProcessId.
        String reportProcessId = getPageCache().get("curProcessId");
        if (StringUtils.isEmpty(reportProcessId)) {
            reportProcessId = getPageCache().get("current_report_id");
        }
        reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), getSpreadManager());
        return reportProcessId;
    }

    // User-style flag, read once from the model setting; null until the first read.
    private Boolean isUserStyle = null;

    private boolean getUserStyleFromSysParam(Long modelId) {
        if (isUserStyle == null) {
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        }
        return isUserStyle;
    }
}
