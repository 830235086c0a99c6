package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Title DynamicReportProcess
 * @Description 动态报表处理器
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport ,
        ISpreadRightClickSupport,ApproveBillEditSupport {
    /**
     * Class-level logger used by the template-filter code; most other methods log through the
     * instance field logger declared further down.
     */
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);
    /**
     * Key of the toolbar whose item clicks are registered in registerListener and dispatched by
     * itemClick.
     */
    private static final String TOOLBARAP = "toolbarap";

    /**
     * No-argument constructor; parentPlugin stays unset, so showAdjustTrialPage hands this plugin
     * itself to visitNewPage.
     */
    public DynamicReportProcess() {

    }

    /**
     * Stores the owning plugin so that showAdjustTrialPage passes it, instead of this instance, to
     * visitNewPage when the adjustment page is opened.
     */
    public DynamicReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /**
     * Loaded lazily by getTemplateModel on first use and reused afterwards; setTemplateModel
     * replaces it directly and cacheTemplateModel writes it back to the page cache.
     */
    private ITemplateModel templateModel = null;
    /**
     * Dimension number to member id; filled once from the "defaultDimMember" page-cache entry in
     * beforeSetSpreadJson or through the setter, and handed to PageViewPanelDraw as the initial
     * page-view selection.
     */
    private Map<String, Long> defaultDimMember;
    /**
     * Extra query filters per dimension, passed unchanged to the page-view panel in
     * rebuildPageView.
     */
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    /**
     * Dimension members tied to an approval bill, passed to each new EbSpreadManager created in
     * initSpreadManager.
     */
    private Map<String, List<Long>> approveBillDimMembers;
    /**
     * Instance logger created under the DynamicTemplateProcess class, so its lines carry that
     * class name although they come from this plugin.
     */
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
    /**
     * Drill-through key forwarded to PageViewPanelDraw when the page-view panel is rebuilt.
     */
    private String drillthrough_key = null;
    /**
     * Defaults to true and is passed to PageViewPanelDraw, which decides whether page-view member
     * choices are permission-checked.
     */
    private boolean needCheckPerm = true;

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public boolean isNeedCheckPerm() {
        return this.needCheckPerm;
    }

    @Override
    public void initialize() {
        // The container is created after super.initialize and is bound to this view and the
        // "report" spread key from getSpreadKey; every later call to getspreadContainer works
        // through it.
        super.initialize();
        spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive clicks from the report toolbar.
        this.addItemClickListeners(new String[]{TOOLBARAP});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Collects the clicked item key so the finally block can log the action even when the
        // handler throws.
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                // Save first checks the dimension count, then saves, then drops the refreshed-row
                // cache and any background sync result; with no row marked as loaded, the final
                // refresh of the last view area re-queries the saved values from the store instead
                // of showing what was typed.
                case "btn_save":
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    clearSyncData();
                    //完成后重新将数据刷入报表
                    refreshCellData(true, this.getLastViewArea(), false);
                    break;
                // Toggles member numbers in the row and column headers on or off.
                case "btn_shownumber":
                    buildSpreadRowColDimension(true);
                    break;
                case "btn_closenumber":
                    buildSpreadRowColDimension(false);
                    break;
                // Each display-mode item rebuilds the header text in the chosen format and then
                // re-renders formula cells with the same display type index, so headers and
                // formula labels stay consistent.
                case "show_dimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
                    break;
                case "show_dimnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBER.getIndex());
                    break;
                case "show_dimnamenumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                    break;
                case "btn_showsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                    break;
                case "btn_showsimnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                    break;
                case "btn_showlongnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                    break;
                case "btn_showlongname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAME.getIndex());
                    break;
                case "btn_showlongnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                    break;
                // Closing a dirty sheet asks first; the "isClose" callback id is matched in
                // confirmCallBack, which closes the view only on OK.
                case "btn_close":
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已改变且未保存，是否退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        this.getView().close();
                    }
                    break;
                // All unit buttons share one handler; dataUnitChange reads the target unit from
                // the last character of the key, so "btn_unit6" means unit "6".
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                // The visibility choice is stored as the string "false" or "true" under
                // "isEmptyrowsVisible"; the column buttons below use "isEmptycolsVisible" the same
                // way.
                case "btn_hideemptyrows":
                    hideShowEmptyRows(false);
                    this.getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                case "btn_showemptyrows":
                    hideShowEmptyRows(true);
                    this.getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    this.getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    this.getPageCache().put("isEmptycolsVisible", "true");
                    break;
                // Builds the entity and budget-period parameters for the data update page before
                // opening it.
                case "data_update":
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    this.visitDataUpdatePage(formShowParameter);
                    break;
                default:
                    break;
            }
        } finally {
            // Runs in finally so every toolbar action is logged, including failed ones.
            logger.info(stats.toString());
        }

    }

    public void hideShowEmptyRows(boolean isVisible) {
        // Rows are toggled first and then the filter-based hiding is re-applied with the
        // centralized and template filters combined; the column variant below does not re-apply
        // filters.
        hideShowEmptyRowCols(true, isVisible);
        handleFilterHidden(getFilterWithFilterAndCentralized());
    }

    public void hideShowEmptyCols(boolean isVisible) {
        hideShowEmptyRowCols(false, isVisible);
    }

    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        // Decides which value-area rows or columns count as empty and shows or hides them.
        // Starting set: every index in the value area; removed: every index with at least one
        // non-null cell value. When showing, an empty line is also removed if any of its partition
        // members is missing from the model cache or disabled, so such lines stay hidden. Example:
        // rows 5 to 8, row 6 has a value and row 7 is empty with a disabled member: hiding hides
        // 5, 7 and 8; showing shows only 5 and 8.
        IEbSpreadManager spreadManager = getSpreadManager();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            // Before hiding, all rows are loaded so emptiness is judged from real data; a row that
            // simply had not been fetched yet in virtual mode would otherwise look empty.
            if (!isVisible) {
                refreshAllRows();
            }
            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            // Upper bounds from getRealMaxRows and getRealMaxCols are exclusive in these loops.
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            if (isRow) {//处理空行
                boolean hasData;
                for (int i = rStart; i < rEnd; i++) {
                    indexs.add(i);
                    hasData = false;
                    for (int j = cStart; j < cEnd; j++) {
                        cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    // Only empty lines are checked for disabled members, and only when showing; a
                    // line with data is never hidden here, whatever its members.
                    if (isVisible && !hasData) {
                        final Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                            // A member that exists and is enabled keeps the line eligible to be
                            // shown; the first missing or disabled member removes it and ends the
                            // check.
                            if (member != null && !member.isDisable()) {
                                continue;
                            }
                            indexs.remove(i);
                            break;
                        }
                    }
                }
            } else {
                boolean hasData;
                for (int i = cStart; i < cEnd; i++) {
                    indexs.add(i);
                    hasData = false;
                    for (int j = rStart; j < rEnd; j++) {
                        cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    if (isVisible && !hasData) {
                        final Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);

                        for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                            if (member != null && !member.isDisable()) {
                                continue;
                            }
                            indexs.remove(i);
                            break;
                        }
                    }
                }
            }
            // Lines with any value are never affected by this action, whether hiding or showing.
            indexs.removeAll(indexsWithData);
            if (isRow) {
                this.getspreadContainer().setRowsVisible(Lists.newArrayList(indexs), isVisible);
                // 缓存隐藏状态
                if (!isVisible) {
                    this.getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                } else {
                    this.getPageCache().remove("hidedRows");
                }
            } else {
                this.getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs), isVisible);
                // 缓存隐藏状态
                if (!isVisible) {
                    this.getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                } else {
                    this.getPageCache().remove("hidedCols");
                }
            }
        }
    }

    public void refreshAllRows() {
        // Loads every value-area row by feeding virtualModelCallBack the same payload shape the
        // client sends when scrolling: topRow from the value-area start, bottomRow at
        // getRealMaxRows, and the column range fixed at 0 to 50. Rows already marked as refreshed
        // are skipped inside that flow, so repeated calls cost little. Returns quietly when no
        // spread manager exists yet.
        final IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", sheet.getValueAreaRowStart());
        dataMap.put("bottomRow", sheet.getRealMaxRows());
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the "drillthrough" control is handled here; other clicks fall through after the
        // superclass has processed them.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "drillthrough":
                drillthrough(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isModified() {
        // A sheet counts as modified only if the manager, book and first sheet all exist, the page
        // is not opened from or inside the relation graph, and the sheet's dirty flag is set; any
        // missing piece yields false instead of an exception.
        return getSpreadManager() != null && getSpreadManager().getEbook() != null
                && getSpreadManager().getEbook().getSheet(0) != null
                && !isGraphRelation()//关系图打开本页面无需判断是否有修改记录
                && getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    @Override
    public void setModified(boolean modified) {
        // Uses the same guards as isModified, so the flag is never written for the relation-graph
        // page or before the sheet exists.
        if (getSpreadManager() != null && getSpreadManager().getEbook() != null
                && getSpreadManager().getEbook().getSheet(0) != null
                && !isGraphRelation()//关系图打开本页面无需判断是否有修改记录
        ) {
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    private boolean isGraphRelation() {
        // True when this form or its parent form is "eb_relation_graph"; a missing parent view
        // counts as an empty entity id.
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id decides the branch: "isClose" from the close button, or "viewdimchange_"
        // plus the page-view field key from beforeF7Select.
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("DynamicReportProcess.confirmCallBack {}", key);
        if ("isClose".equals(key)) {
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                this.getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            // OK saves first; either way the dirty flag is cleared and the spread manager is
            // cached again.
            if (messageBoxClosedEvent.getResult().getValue() == (MessageBoxResult.OK.getValue())) {
                // On OK the data is saved and the pending delete list emptied; on Cancel the edits
                // are discarded by clearing the dirty flag below, so the new page-view member can
                // be chosen without asking again.
                saveReportData();
                ebSpreadManager.getToDeleteData().clear();

            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            // Re-caching is needed because the spread manager lives in the page cache between
            // requests; without it the cleared flag would be lost.
            cacheSpreadManager();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (isMockCreateNewData()) {//模拟请求重新执行报表执行逻辑，此时afterCreateNewData事件已经执行，防止重新触发afterCreateNewData代码
            return;
        }
        // 数据模型已初始化时不再重复初始化
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized()) {
            return;
        }
        // Steps run in a fixed order: refresh dimension properties in the template, forget loaded
        // rows, reset hidden empty rows unless this is a report query process, drop background
        // sync data, clear the last view area, switch on virtual mode, update the data-details
        // menu, and only then run the superclass, which builds the spread.
        updateDimProperty();
        removeRefreshRows();
        if (!isReportQueryProcess()) {
            resetHideEmptyRows();
        }
        clearSyncData();
        this.cacheLastViewArea(null);
        if (isReportAnalysis()) {
            // The analysis form passes 10 as the second virtual-mode argument; other forms use the
            // single-argument overload.
            this.setVirtualMode(true, 10);//设置虚拟模式
        } else {
            this.setVirtualMode(true);
        }
        hideOrShowMenu();
        super.afterCreateNewData(e);

    }

    /**
     * 隐藏含禁用成员且无数据的整行或整列
     */
    public void hideDisableMemberEmptyRowCols() {
        // For rows, a row is hidden only when at least one partition member is disabled in the
        // model cache and no value-area cell in that row holds a value; a member not found in the
        // cache is not treated as disabled. Columns are then checked the same way. Only hides; the
        // hidden indexes are not written to "hidedRows" or "hidedCols".
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            Set<Integer> rows = new HashSet(16);
            Set<Integer> notDisableRows = new HashSet(16);
            for (int i = rStart; i < rEnd; i++) {
                rows.add(i);
                final Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                boolean hasDisableMember = false;
                for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                    if (member != null && member.isDisable()) {
                        hasDisableMember = true;
                        break;
                    }
                }
                if (hasDisableMember) {
                    for (int j = cStart; j < cEnd; j++) {
                        List<ECell> cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            notDisableRows.add(i);
                            break;
                        }
                    }
                } else {
                    notDisableRows.add(i);
                }
            }
            // What remains after subtracting rows to keep are rows with a disabled member and no
            // data.
            rows.removeAll(notDisableRows);
            this.getspreadContainer().setRowsVisible(Lists.newArrayList(rows), false);
            Set<Integer> cols = new HashSet(16);
            Set<Integer> notDeleteCols = new HashSet(16);
            for (int i = cStart; i < cEnd; i++) {
                cols.add(i);
                final Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
                boolean hasDisableMember = false;
                for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    Member member = modelCache.getMember(entry.getKey(), value.getDimMemberNumber());
                    if (member != null && member.isDisable()) {
                        hasDisableMember = true;
                        break;
                    }
                }
                if (hasDisableMember) {
                    for (int j = rStart; j < rEnd; j++) {
                        List<ECell> cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            notDeleteCols.add(i);
                            break;
                        }
                    }
                } else {
                    notDeleteCols.add(i);
                }
            }
            // Same subtraction for columns: only columns with a disabled member and no data stay
            // in the set.
            cols.removeAll(notDeleteCols);
            this.getspreadContainer().setColumnsVisible(Lists.newArrayList(cols), false);
        }
    }


    /**
     * True only while firstRefreshData runs; refreshCellData uses it to locate the relation-graph
     * cell once and to skip re-caching the spread manager during the first load.
     */
    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        // The flag is set around the superclass call and the extra row refresh so that both run in
        // first-load mode.
        isFirstRefreshData = true;
        super.firstRefreshData();
        // After the superclass's own first load, rows 0 to 100 are loaded through the virtual-mode
        // path.
        refreshRows(0, 100);
        isFirstRefreshData = false;
    }

    public void refreshRows(int topRow, int bottomRow) {
        // Builds the virtual-mode payload for the given row range with columns fixed at 0 to 50
        // and processes it immediately, as if the client had scrolled there.
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", topRow);
        dataMap.put("bottomRow", bottomRow);
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);//刷新不再翻页加载的行
    }

    @Override
    protected void afterResolveStyles() {
        // Enum metric cells collected during style resolution are turned into dropdown lists
        // before other styles are applied.
        if (getSpreadStyleControlContext() != null && getSpreadStyleControlContext().getEnumCells().size() > 0) {
            getspreadContainer().setFListCells(getSpreadStyleControlContext().getEnumCells(), true, true);
        }
        // Only query-process reports show tree group nodes on their headers.
        if (isReportQueryProcess()) {
            applyGroupNodes();
        }
        if (getSpreadStyleControlContext() != null) {
            this.getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }

        // Formula cells are first rendered with member names; the display-mode buttons re-render
        // them later in other formats.
        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
    }

    /**
     * 设置行列维度单元格的分组节点
     */

    public void applyGroupNodes() {
        // Scans the row-header columns over every row and the column-header rows over every
        // column. A header cell whose "isLeaf" is FALSE becomes a group node: its stored
        // "groupNode" state is kept, or set to EXPEND when missing, and written back onto the
        // cell. Cells with "isLeaf" TRUE are collected as leaves, and cells without the flag are
        // ignored.
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet(16);
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        int dRowStart = sheet.getDimRowStart();
        int vRowStart = sheet.getValueAreaRowStart();
        int dColStart = sheet.getDimColStart();
        int vColStart = sheet.getValueAreaColStart();
        int maxRowCount = sheet.getMaxRowCount();
        int maxColCount = sheet.getMaxColumnCount();
        Set<ECell> leafMemberCells = new HashSet(16);
        for (int r = 0; r < maxRowCount; r++) {
            for (int c = dColStart; c < vColStart; c++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if (groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode", groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        leafMemberCells.add(eCell);
                    }
                }
            }
        }
        for (int c = 0; c < maxColCount; c++) {
            for (int r = dRowStart; r < vRowStart; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if (groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode", groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        leafMemberCells.add(eCell);
                    }
                }
            }
        }
        // Leaves are sent with type NONE, and only when at least one group node was found, so a
        // flat header produces no group-node update at all.
        if (groupNodeInfos.size() > 0) {
            leafMemberCells.forEach(e -> {
                groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level")));
            });
            getSpreadContainer().setGroupColNode(groupNodeInfos);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);


    }




    @Override
    public void beforeF7Select(BeforeF7SelectEvent b) {
        // Page-view member fields have keys starting with "ebf7_". Choosing a new member while the
        // sheet is dirty is cancelled and the user is asked whether to save first; the callback id
        // carries the field key so confirmCallBack can recognize it.
        String key = b.getProperty().getName();
        if (key != null && key.startsWith("ebf7_") && getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
            b.setCancel(true);//取消当前选择成员动作
            this.getView().showConfirm(ResManager.loadKDString("数据已改变且未保存，是否先保存数据？", "DynamicReportProcess_1", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewdimchange_" + key));
        }

    }

    public void dataUnitChange(String key) {
        // An empty template unit is treated as "0". The target unit is the last character of the
        // button key, so "btn_unit4" gives "4"; choosing the current unit does nothing.
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        if (StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        String changeunit = key.substring(key.length() - 1, key.length());
        if (dataunit.equals(changeunit)) {
            return;
        }
        //cachedInfo
        cacheDataUnit(changeunit);
        // 刷新buttonItem样式
        refreshBtnUnitStyle();
        // Values are rescaled from the old unit to the new one and pushed to the view, then
        // formula cells are refreshed for the new unit.
        refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0), dataunit, changeunit, true);

        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), this.getTemplateModel().getFormulaMap(), changeunit);

    }

    void cacheDataUnit(String changeunit) {
        // Writes the unit into three places that are read back later: the serialized base info
        // under "bgtemplate_info", the template model cached under "TemplateModel", and, when a
        // process id exists, "cacheDataUnit" plus the process id, which getTemplateModel
        // re-applies each time it loads the model.
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            templateBaseInfo.setDataunit(changeunit);
            getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        cacheTemplateModel();
        if (IDUtils.isNotNull(getProcessId())) {
            getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
        }
    }


    protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers) {
        // Factory for the query object so subclasses can substitute their own; it receives the
        // current template, manager, container, page id, target area, the set of already loaded
        // rows and the members to query.
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), this.getView().getPageId(), viewArea, getRefreshedRows(), alldimensionWithMembers, getModelCacheHelper());
        return olapQuerySync;
    }

    /**
     * 刷新当前视图区域的单元格数据
     *
     * @param isSave 是否由保存触发
     */
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needASyncRefreshData) {
        // Loads data for the rows in the given area that have not been loaded yet.
        // getAllDimensionMembers both builds the member sets to query and sets allDataIsRefresh;
        // when nothing is left to load the method returns before querying and also skips the menu
        // update at the end.
        if (viewArea == null) {
            return;
        }
        final Map<String, Set<CellDimMember>> alldimensionWithMembers = getAllDimensionMembers(viewArea);//获得当前行列所有维度下的成员列表（已去除所有已加载的行列成员维度）
        final boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
        if (allDataIsRefresh || alldimensionWithMembers == null) {
            return;
        } else {
            OlapQuerySync olapQuerySync = newOlapQuerySnc(viewArea, alldimensionWithMembers);

            // The query is told which report, process and process type it belongs to, plus any
            // business rules and the relation-graph point members, before refreshCellData runs.
            olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            olapQuerySync.setProcessId(this.getTaskProcessId());
            olapQuerySync.setProcessType(this.getProcessType());
            Set<Long> bizRuleSet = this.getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            if (isFormRelationGraph) {
                olapQuerySync.setRelationGraphPointMemberMap(this.getRelationGraphPointMemberMap());
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            olapQuerySync.refreshCellData(false);
            // Only during the first load from the relation graph: if the target cell was not
            // found, the tip depends on the sheet size, with more than 50 rows reported as too
            // much data to locate the cell.
            if (isFormRelationGraph && isFirstRefreshData) {//关系图执行规则后定位单元格
                ISheet sheet = getSpreadManager().getEbook().getSheet(0);
                if (!olapQuerySync.isFindRelationGraphPointCell()) {
                    if (sheet.getRealMaxRows() > 50) {
                        getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
            // During the first load the superclass caches the manager itself, so it is only cached
            // here on later refreshes.
            if (!isFirstRefreshData) {
                this.cacheSpreadManager();
            }
            this.memPermStyleControl(viewArea);
            // Rows in this area are recorded as loaded after permission styles are applied, so
            // later callbacks for the same rows return early.
            this.cacheRefreshRows(viewArea);

            if (needASyncRefreshData) {//第一次加载完单元格后 异步刷新数据
                aSyncRefreshCellData(isSave);
            }

        }
        this.hideOrShowMenu();


    }


    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // Member-permission styling is skipped when the page cache flag "spreadLockContextIsStop"
        // is "true".
        if("true".equals(this.getPageCache().get("spreadLockContextIsStop"))){
            return;
        }
        // Styles are computed for the rows in this area that are already loaded and then sent to
        // the container in one batch.
        new MemPermStyleController(viewArea, this.getRefreshedRows()).control(this.getSpreadStyleControlContext());
        if (getSpreadStyleControlContext() != null) {
            this.getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
    }

    private void aSyncRefreshCellData(boolean isSave) {
        // The thread name is the template number followed by the current time. It is stored as
        // "currentThread"; a running ReportTherad compares its own name against that entry and
        // stops when a newer refresh has replaced it.
        String threadname = String.valueOf(this.getTemplateModel().getTemplateBaseInfo().getNumber() + TimeServiceHelper.now());
        Thread thread = new ReportTherad(isSave, this.getTemplateModel(), this.getSpreadManager(), this.getView().getPageId(), this.getspreadContainer(), this.getRefreshedRows(), threadname);
        ThreadPools.executeOnceIncludeRequestContext(threadname, thread);
        getPageCache().put("currentThread", threadname);//其他操作导致进入新线程时，可取消上一线程
        logger.info("动态报表后台刷数线程启动" + threadname);
    }

    /**
     * Output flag of getAllDimensionMembers: true means no row in the requested area still needs
     * loading; it starts as true and refreshCellData reads it right after the call.
     */
    protected boolean allDataIsRefresh = true;

    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        // Collects, for each row in the area not yet loaded, the row partition members by
        // dimension position and, for every such row, all column partition members of the value
        // area; dimensions not on rows or columns are added from the manager's full member map.
        // Returns an empty map for a null area and null when every row in the area is loaded or
        // has no members. Example: area rows 10 to 12 with row 11 already loaded gathers members
        // of rows 10 and 12 only.
        allDataIsRefresh = true;
        if (viewArea == null) {
            return new HashMap<>(16);
        }
        IEbSpreadManager ebspreadManager = this.getSpreadManager();
        ISheet sheet = null;
        if (ebspreadManager != null && ebspreadManager.getEbook() != null && (sheet = ebspreadManager.getEbook().getSheet(0)) != null) {
            List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
            List<String> col_dimnums = ebspreadManager.getColpartitionDims();
            List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
            List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
            // One set per partition dimension, in the same position order as the dimension lists,
            // so index i of a row's member list always feeds the set for row dimension i.
            row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
            col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));

            for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
                // A missing view skips the loaded-row check, so every row in the area is
                // collected.
                if (this.getView() == null || !this.getRefreshedRows().contains(row)) {
                    List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
                    if (row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    else
                    {
                        allDataIsRefresh = false;
                    }
                    for (int i = 0; i < row_dimMembers.size(); i++) {
                        rowdimMems.get(i).add(row_dimMembers.get(i));
                    }
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        List<CellDimMember> col_dimMembers = ebspreadManager.getColpartitionDimMems().get(col);
                        if (col_dimMembers == null || col_dimMembers.size() == 0) {
                            continue;
                        }
                        for (int i = 0; i < col_dimMembers.size(); i++) {
                            coldimMems.get(i).add(col_dimMembers.get(i));
                        }
                    }
                }
            }
            if (allDataIsRefresh) {
                return null;
            }
            final Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
            for (int i = 0; i < row_dimnums.size(); i++) {
                alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
            }
            for (int i = 0; i < col_dimnums.size(); i++) {
                alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
            }
            logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(ebspreadManager.getAlldimensionWithMembers()));
            // The manager's member map is deep-copied through serialization, so filling this
            // result never changes the manager's own sets; computeIfAbsent keeps row and column
            // members where both exist.
            final Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));//克隆一份加载完再往里面填
            for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
                alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
            logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
            return alldimensionWithMembers;
        }
        return null;
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        // Wraps each member number in a CellDimMember. A null input gives null, and
        // computeIfAbsent then records no entry for that dimension.
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void beforeRefreshCellData(boolean isSave, Map<String, Set<String>> alldimensionWithMembers) {
    }

    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        // Lock controllers are added in this order; each decides which cells become read-only, and
        // the approval controller locks against the process id from
        // getReportProcessId4ApproveLock.
        spreadLockControls.add(new PageViewDimNoLeafController(this.getView()));
        spreadLockControls.add(new ApproveNeedLockCellController(getReportProcessId4ApproveLock(), this.getView(), getApproveBillInfo()));
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new RealNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(this.getView()));
        spreadLockControls.add(new RollCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController(this.getView()));
        spreadLockControls.add(new ActualChangesLeafCellLockController());
    }

    public String getBizAppId() {
        // Any app id other than EB or BGM, compared without case, is replaced by the BGM app
        // number.
        String appID = this.getView().getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID) && !ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)) {
            appID = ApplicationTypeEnum.BGM.getAppnum();
        }
        return appID;
    }


    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
		// The list is cleared first, so controllers added by a superclass are dropped.
		// Query-process reports get only metric-dimension styling; other reports also get row and
		// column widths, centered column dimensions and enum metric cells.
		spreadStyleControls.clear();
		if (isReportQueryProcess()) {
            spreadStyleControls.add(new SheetMetricDimStyleController());
		} else {
			spreadStyleControls.add(new SheetMetricDimStyleController());
			spreadStyleControls.add(new SheetRowColWidthController());
			spreadStyleControls.add(new ColDimCenterController());
            spreadStyleControls.add(new EnumMetricCellController());
		}
	}

    /**
     * 传入默认的维度值
     */
    @Override
    protected void beforeSetSpreadJson() {
        // The default members are read once and the cache entry removed, so they apply only to the
        // next page-view build.
        super.beforeSetSpreadJson();
        String serial = this.getPageCache().get("defaultDimMember");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)) {
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            this.getPageCache().remove("defaultDimMember");
        }
    }

    protected String getDataUnit() {
        // Trims the stored unit so it can be compared with the unit cached alongside background
        // sync data.
        return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(getSpreadManager(), this.getTemplateModel());
    }

    protected void rebuildPageView() {
        // The page-view panel is built without page locking and without showing hidden dimensions,
        // using the permission flag, default members, extra filters and drill-through key held by
        // this plugin.
        ITemplateModel templateModel = this.getTemplateModel();
        this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(needCheckPerm);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
        pageViewPanelDraw.setExtraQfilter(extraQfilter);
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();
    }

    @Override
    public String getSpreadKey() {
        // Must match the key used when the container is created in initialize.
        return "report";
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // After the superclass handles the edit, the value is validated by the data type of the
        // cell's metric: dates and numeric types by their checks, enums against the allowed values
        // (an invalid enum clears the cell), text is always accepted, and other types never count
        // as a change. Cells without a metric member are ignored.
        super.cellValueUpdate(cellValueEvent);
        MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
        if (metricCellDimMember == null) {
            return;
        }
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        boolean changed = false;
        if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            changed = checkDataIsDate(cellValueEvent);
        } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)
                || MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)
        ) {
            changed = checkDataIsDouble(cellValueEvent);
        } else if (MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
            if (checkEnumValueIsValid(metricCellDimMember.getDimMemberNumber(), cellValueEvent.getNewValue())) {
                changed = true;
            } else {
                cellValueEvent.setSetValueNull(true);
            }

        } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype)) {
            changed = true;
        }
        if (changed) {
            IEbSpreadManager spreadManager = getSpreadManager();
            // In adjustment mode ("isAdjust" equals "1") each accepted edit is saved at once as an
            // adjustment record and the sheet is left clean; the old and new values are cached by
            // members key. Outside that mode the sheet is only marked dirty until the user saves.
            if ("1".equals(this.getView().getPageCache().get("isAdjust"))) {
                //针对调整
                ECell cell = cellValueEvent.getCell();
                final Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
                if (memberMap != null && memberMap.size() > 0) {
                    final Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(this.getTemplateModel().getDimensionView(), memberMap, this.getModelCacheHelper(), spreadManager.getRowpartitionDimMemsByRow(cell.getRow()), spreadManager.getColpartitionDimMemsByCol(cell.getCol()));
                    saveAdjust(memberMap, dimViewMap, cellValueEvent.getNewValue(), datatype, getApproveBillId());
                    spreadManager.getEbook().getSheet(0).setIsdatachanged(false);

                }
                cacheUpdateMembersKey(cell.getRow(), cell.getCol(), cellValueEvent.getOldValue(), cellValueEvent.getNewValue());
            } else {
                spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
            }
        }
    }

    /**
     * 获得单元格上的指标维成员
     *
     * @param cell
     * @return
     */
    private MetricCellDimMember getMetricMemberByCell(ECell cell) {
        // Looks at the column's partition members first and falls back to the row's, so a column
        // metric wins if both axes carry one; returns null when neither does.
        MetricCellDimMember metricCellDimMember = null;
        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
            CellDimMember dimMember = stringCellDimMemberEntry.getValue();
            if (dimMember.isMetric()) {
                metricCellDimMember = (MetricCellDimMember) dimMember;
                break;
            }
        }
        if (metricCellDimMember == null) {
            for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
                CellDimMember dimMember = stringCellDimMemberEntry.getValue();
                if (dimMember.isMetric()) {
                    metricCellDimMember = (MetricCellDimMember) dimMember;
                    break;
                }
            }
        }
        return metricCellDimMember;
    }

    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Structure-changing and comment items are hidden because the report layout comes from the
        // template, not from the user.
        return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS, ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY, ContextMenuItemsEnum.INSERTFLOATROWS, ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET, ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND, ContextMenuItemsEnum.INSERTCOMMENT, ContextMenuItemsEnum.RICHTEXT,
                ContextMenuItemsEnum.EDITCOMMENT, ContextMenuItemsEnum.DELETECOMMENT, ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS, ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET, ContextMenuItemsEnum.REMOVESLICER);
    }

    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        // Formatting, merging, locking and freezing tools are hidden for the same reason.
        return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE,
                ToolBarItemsEnum.FONTDECORATION, ToolBarItemsEnum.FOREANDBACKCOLOR,
                ToolBarItemsEnum.CELLSBORDER, ToolBarItemsEnum.CLEARCELLS, ToolBarItemsEnum.CELLSFORMAT,
                ToolBarItemsEnum.WORDWRAP,
                ToolBarItemsEnum.TEXTALIGN,
                ToolBarItemsEnum.TEXTINDENT, ToolBarItemsEnum.LOCKCELLS, ToolBarItemsEnum.MERGECELLS,
                ToolBarItemsEnum.DATAVALIDATION, ToolBarItemsEnum.INSERTROWANDCOL, ToolBarItemsEnum.FROZENSHEETS,
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE,
                ToolBarItemsEnum.VERTICALALIGN);
    }

    protected List<Integer> getHideMetricColIndex() {
        // Returns a one-element list with the metric column index, or null when metrics are not on
        // a column axis.
        Integer metricColIndex = getSpreadManager().getMetricColIndex();
        if (metricColIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricColIndex);
            return indexList;
        } else {
            return null;
        }

    }

    protected List<Integer> getHideMetricRowIndex() {
        // Row counterpart of getHideMetricColIndex.
        Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
        if (metricRowIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricRowIndex);
            return indexList;
        } else {
            return null;
        }
    }

    protected void rebuildSpreadReportView() {
        // Rebuilds the layout with member numbers hidden for both dimensions and metrics, then
        // fixes header indentation before installing the new manager.
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        dealCellsIndent(ebSpreadManager);
        this.setEbSpreadManager(ebSpreadManager);
    }

    @Override
    protected void beforeResolveStyles() {
        // Query-process reports only set cell styles and skip both the superclass styling and the
        // title dimension names.
        if (isReportQueryProcess()) {
            setCellStyles();
            return;
        }
        super.beforeResolveStyles();
        // Dimension properties for every row and column dimension are loaded in one call and used
        // to label the title cells.
        final Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(templateModel);
        List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);
        setTitleDimName(templateModel, propertyMap);
    }

    protected void initSpreadManager() {
        // A new manager gets one sheet named "Sheet1" with style cells enabled. Query-process
        // reports turn off merged cells and header indents and use a default column width of 150.
        ITemplateModel templateModel = this.getTemplateModel();
        EbSpreadManager ebSpreadManager = new EbSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        ebSpreadManager.setApproveBillDimMembers(approveBillDimMembers);

        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        ebSpreadManager.setEbook(ieBook);
        ieBook.getSheet(0).setStyleCell(true);
        if(isReportQueryProcess()) {
            // 查询报表不合并单元格、不处理缩进
            ebSpreadManager.setNeedMergeCells(false);
            ebSpreadManager.setNeedHandleIndents(false);
            Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
            sheetDefaults.put("colWidth",String.valueOf(150));
            ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
        }

        setEbSpreadManager(ebSpreadManager);

    }

    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
        // Takes the existing manager, sets the number display flags, and returns it unbuilt when
        // the template has no partition setting or either the row or the column partition is
        // empty.
        IEbSpreadManager spreadManager = super.getSpreadManager();
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);
        if (this.templateModel.getPartitionSetting() == null || this.templateModel.getPartitionSetting().getRowPartition().size() <= 0 || this.templateModel.getPartitionSetting().getColPartition().size() <= 0) {
            return spreadManager;
        }
        this.setCacheVar(this.templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        if (this.isReportQueryProcess()) {
            // Query-process reports raise the manager's size limit to 1000000 before building.
            this.getSpreadManager().setMaxSize(1000000);
        }
        this.getSpreadManager().buildReportManager(this.templateModel);
        return spreadManager;
    }

    private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
        // Factor = 10^newunit / 10^oldunit, and each numeric value is divided by it. Example: from
        // "0" to "4" the factor is 10000 and 123450000 becomes 12345; from "4" back to "0" the
        // factor is 0.0001 and the value is multiplied back. Powers of ten always divide exactly,
        // so the unscaled BigDecimal divide does not throw.
        BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();

        List<Map<String, Object>> parameters = new ArrayList<>(16);
        boolean isMetricInPageView = false;
        String metricNumber = null;
        final PageViewDimMember pageViewMetric = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        // If the metric sits in the page view, every cell uses that one metric number; the
        // datatype map must also be present.
        if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
            metricNumber = pageViewMetric.getNumber();
            isMetricInPageView = true;
        }
        // Rows run up to and including getRealMaxRows while columns stop before getRealMaxCols;
        // lines without partition members are skipped.
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            final Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) continue;

                // Otherwise the metric is searched on the row and then the column, so a column
                // metric overrides a row metric for the same cell.
                if (!isMetricInPageView) {//页面维无指标时，定位行列中的指标
                    metricNumber = null;
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                        final CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
                        }
                    }
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                        final CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
                        }
                    }

                }
                final ECell cell = sheet.getECellNotAdd(row, col);
                if (cell != null) {
                    Object value = cell.getValue();
                    if (value instanceof Long || value instanceof BigDecimal) {
                        final Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                        // A metric whose unit setting has p1 equal to FALSE keeps its value
                        // unchanged; metrics with no setting are scaled. Only Long and BigDecimal
                        // values are converted, and Longs become BigDecimal.
                        if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
                            if (value instanceof Long) {
                                value = BigDecimal.valueOf((long) value).divide(changebigdecimal);
                            } else if (value instanceof BigDecimal) {
                                value = ((BigDecimal) value).divide(changebigdecimal);
                            }
                        }
                    }
                    cell.setValue(value);
                    // When false, only the given sheet is changed; senSyncDataIntoView uses this
                    // to rescale a background result without sending it to the client.
                    if (needSendToView) {
                        Map<String, Object> valMap = new HashMap(16);
                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                        parameters.add(valMap);
                    }
                }
            }
        }
        if (needSendToView) {
            this.getspreadContainer().updateCellValue(parameters);
            this.cacheSpreadManager();
        }
    }

    @Override
    public boolean beginSaveReportData() {
        // Page-view members are collected as dimension number to member number and passed to
        // doSaveReportData. Any failure is logged, recorded as a failed save in the operation log
        // and rethrown as KDBizException carrying the cause's message, so callers never see a
        // partial success.
        final IEbSpreadManager ebSpreadManager = getSpreadManager();
        try {
            final Map<String, String> pageViewMemberMap = new HashMap(16);
            for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
            }
            this.doSaveReportData(pageViewMemberMap);
            final BgTemplate bgTemplate = getTemplateBaseInfo();
            writeLog(ResManager.loadKDString("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadResFormat("报表%1保存成功", "DynamicReportProcess_9", "epm-eb-formplugin", new Object[]{bgTemplate == null ? "" : bgTemplate.getName()}));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败", "DynamicReportProcess_10", "epm-eb-formplugin", new Object[0]));
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "DynamicReportProcess_11_repair", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }
        return true;
    }

    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        // Scans the value area, rows and columns both up to and including the real maximum, and
        // turns each cell that has a value or is marked for deletion into a BGCell. Deletion marks
        // are keys of row, separator, column in getToDeleteData, and deleted cells are saved with
        // a null value. Each BGCell starts from a copy of the page-view members and adds row
        // members and then column members, so a column member replaces a row member of the same
        // dimension.
        BigDecimal unit = null;
        final BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        final Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Long modelId = ebSpreadManager.getModelobj().getId();
        Long datasetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        List<BGCell> cells = new LinkedList<>();
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            final Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
                final Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) continue;
                final ECell cell = sheet.getECellNotAdd(row, col);
                boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                if (!isdelete && (cell == null || cell.getValue() == null)) {
                    continue;
                }
                final BGCell data = new BGCell(new HashMap(pageViewMemberMap));
                String metricNumber = null;
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                    final CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(((MetricCellDimMember) cellDimMember).getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                }
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                    final CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(((MetricCellDimMember) cellDimMember).getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                }
                Object value = cell != null ? cell.getValue() : null;
                // Only BigDecimal values are rescaled before saving: they are multiplied by the
                // template unit factor, or by a metric's own p2 factor when its setting has p1
                // FALSE and p2 set. Other value types are saved unchanged.
                if (value instanceof BigDecimal) {
                    unit = templateUnit;
                    final Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                    if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                        unit = unitSetting.p2;
                    }
                    if (unit != null) {
                        value = ((BigDecimal) value).multiply(unit);
                    }
                }
                data.setValue(value);
                if (cell != null) {
                    data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));//乐观锁
                }
                cells.add(data);
            }
        }
        // The save context is prepared even when no cells were collected; getCells sees the final
        // list just before it is sent.
        putInSaveDataContext();
        if (!cells.isEmpty()) {
            this.getCells(cells);
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, ebSpreadManager.getAlldimensionWithMembers()),
                    new SaveRequest(modelId, datasetId, cells));
        }
        // Pending deletions and the dirty flag are cleared in every case, including when nothing
        // was sent.
        this.getSpreadManager().getToDeleteData().clear();
        this.getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);
        return true;
    }

    /**
     * Hook receiving the complete cell list before it goes to the OLAP service; the base version
     * does nothing.
     */
    protected void getCells(List<BGCell> cells) {}

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Handles a client viewport report: a LinkedHashMap whose "data" entry holds topRow,
        // bottomRow, leftCol and rightCol. Without a finished background result, the area is
        // remembered and any rows not yet loaded are queried; with one, the cached sheet is merged
        // instead. Afterwards attachment tags are painted for the current process, and every
        // exception is logged and shown as a notification instead of being rethrown.
        try {
            if (dataInfo instanceof LinkedHashMap) {
                if (this.getSpreadManager() == null) {
                    return;//重刷模板后报表重新加载虚拟模式回调参数
                }
                ISheet syncSheetValue = this.getSyncSheetValue();
                if (syncSheetValue == null) {
                    LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<String, Object>) dataInfo).get("data");
                    OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                    this.cacheLastViewArea(viewArea);
                    // Already loaded areas are not queried again; viewAreaToRefresh narrows the
                    // area before querying.
                    if (isViewDataRefreshed(viewArea) || this.getSpreadManager() == null) {
                        return;
                    }

                    refreshCellData(false, viewAreaToRefresh(viewArea), false);
                } else {
                    senSyncDataIntoView(syncSheetValue, this.getSyncSheetUnit());
                }

                //备注单元格区域上色
                Long taskProId = this.getProcessId();
                // Report-type processes tag attachments by the current report id instead of the
                // process id; no tagging happens without a valid id.
                if(ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())){
                    taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                }
                if(IDUtils.isNotNull(taskProId)) {
                    String pageMembersKey = getPageMembersKey();
                    setTaskAttachementTag(taskProId, pageMembersKey);
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                final KDBizException _ex = (KDBizException) ex;
                final String errorCode = _ex.getErrorCode().getCode();
                // Business errors with codes starting "EB04" show their own message; other errors
                // show the message built by ThrowableHelper.
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                } else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        }
    }


    private void senSyncDataIntoView(ISheet syncSheetValue, String syncSheetUnit) {
        // The background sheet was computed in the unit cached with it; if the user changed the
        // unit in the meantime, its values are rescaled locally without another query.
        if (!this.getDataUnit().equals(syncSheetUnit)) {//计算过程中单位发生改变后
            this.refreshDataWhenUnitChange(syncSheetValue, syncSheetUnit, this.getDataUnit(), false);//将修改的单位应用在同步数据上（不用重新刷数）
        }
        ISheet now_sheet = this.getSpreadManager().getEbook().getSheet(0);
        Set<Integer> refreshRows = this.getRefreshedRows();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        // Only rows not yet loaded in the foreground are copied from the background sheet, so
        // values already loaded or edited on screen are kept; cells with null values are not sent.
        for (int row = now_sheet.getValueAreaRowStart(); row < now_sheet.getRealMaxRows(); row++) {
            if (refreshRows.contains(row)) continue;
            now_sheet.setRow(row, syncSheetValue.getRow(row));
            for (int col = now_sheet.getValueAreaColStart(); col < now_sheet.getRealMaxCols(); col++) {
                ECell sync_cell = syncSheetValue.getECellNotAdd(row, col);
                if (sync_cell == null || sync_cell.getValue() == null) {
                    continue;
                }
                packageCells(parameters, sync_cell);
            }
        }
        // The whole value area is then recorded as loaded, the background data is dropped,
        // "syncAllDataFinished" is set and virtual mode is turned off, since no further viewport
        // loading is needed.
        this.cacheRefreshRows(new OlapQuerySync.ViewArea(now_sheet.getValueAreaRowStart(), now_sheet.getRealMaxRows(), now_sheet.getValueAreaColStart(), now_sheet.getRealMaxCols(), now_sheet));
        this.cacheSpreadManager();
        clearSyncData();
        syncAllDataFinished();
        this.setVirtualMode(false);
        if (parameters.size() > 0) {
            this.getspreadContainer().updateCellValue(parameters);
        }
    }

    private void syncAllDataFinished() {
        this.getPageCache().put("syncAllDataFinished", "1");
    }

    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        // One update entry in the row, column and value form that updateCellValue expects.
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }


    @Override
    public ITemplateModel getTemplateModel() {
        // First call only: the model JSON comes from the page cache, else from the show parameter
        // "TemplateModel", else an empty model is built. Later steps run only on that first call
        // because the field is returned early afterwards.
        if (templateModel != null) {
            return templateModel;
        }
        String template = getPageCache().get("TemplateModel");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(template)) {
            this.templateModel = TemplateFactory.buildTemplateModel();
        } else {
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            // A positive current entity view id replaces the Entity dimension view, but only when
            // the template has Entity as a page dimension.
            if(kd.bos.dataentity.utils.StringUtils.isNotBlank(this.getCurrentEntityViewId())){
                long currentEntityViewId = Long.parseLong(this.getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
                        .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber()))
                        .findFirst();
                if(currentEntityViewId > 0 && optional.isPresent()){
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
        }
        // The base info from "bgtemplate_info" replaces the model's own, except in a report query
        // process whose model already has base info; a missing business model is filled from the
        // dataset.
        if (!isReportQueryProcess() || (templateModel != null && templateModel.getTemplateBaseInfo() == null)) {
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if (templateBaseInfo != null) {
                if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
                    Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                    templateBaseInfo.setBizModel(bizModelId);
                }
                templateModel.setTemplateBaseInfo(templateBaseInfo);
            }
        }
        // A unit chosen earlier for this process overrides the template unit, so a unit switch
        // survives reloading the model.
        if (IDUtils.isNotNull(getProcessId())) {
            String changedUnit = getPageCache().get("cacheDataUnit" + getProcessId());
            if (templateModel.getTemplateBaseInfo() != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(changedUnit)) {
                templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
            }
        }

        // For central bills, filter dimensions covered by the central relation of the approval
        // bill are removed from the template's filter list.
        setTemplatePageEntity(templateModel);
        // 过滤中心单据
        if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
                log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(),centralRelDimInfo);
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

    private BgTemplate getTemplateBaseInfo() {
        // Reads "bgtemplate_info" from the page cache, then from the show parameter. Each call
        // deserializes a new object, so changes must be written back to the cache, as
        // cacheDataUnit does; returns null when neither source has a value.
        BgTemplate baseInfo = null;
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateinfo)) {
            baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
        }
        return baseInfo;
    }

    public void cacheTemplateModel() {
        // Writes both entries that getTemplateModel and getTemplateBaseInfo read, keeping them in
        // step.
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
    }

    private void checkDimensionNumber() {
        // Before saving, the dataset's dimension count must equal the number of dimensions known
        // to the spread manager, otherwise the save is refused with an error; with no manager or
        // model object the check is skipped.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getModelobj() == null) {
            return;
        }
        Long modelId = ebSpreadManager.getModelobj().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dims = modelCacheHelper.getDimensionList(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        if (dims == null || dims.size() != ebSpreadManager.getAlldimensionWithMembers().size()) {
            throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板", "DynamicReportProcess_14", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        // Besides storing the map, the default Entity member id is written to "defaultEntityId" in
        // the page cache when present.
        this.defaultDimMember = defaultDimMember;
        if (this.defaultDimMember != null) {
            Long defaultOrgId = defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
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

    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    public void drillthrough(Object param) {
        // Derives a new template from the current one, with page-view filters from this view and
        // row dimensions turned into page dimensions, and opens it in the analysis form in a new
        // main tab. The template, base info, F7 mapping, default members and process ids travel as
        // custom parameters; any error is shown as a notification.
        try {
            DrillThroughHelper helper01 = new DrillThroughHelper(getSpreadSelector(), getSpreadManager(), getTemplateModel());
            ITemplateModel templateModel_temp = helper01.getTemplateModel()
                    .initPageDimFilter(this.getView())
                    .transforRowDimIntoPageDim()
                    .collect();

            Map<String, String> defaultmember = helper01.getDefaultMember();

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair", "epm-eb-formplugin",
                    new Object[]{templateModel_temp.getTemplateBaseInfo().getName()}));
            formShowParameter.setFormId("eb_reportanalysis");
            formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
            formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
            formShowParameter.setCustomParam("f7_mapping_key", this.getPageCache().get("f7_mapping_cache"));
            formShowParameter.setCustomParam("defaultmember", defaultmember);
            formShowParameter.setCustomParam("current_processid", this.getTaskProcessId() + "");
            formShowParameter.setCustomParam("processId", this.getProcessId() + "");
            formShowParameter.setCustomParam("processType", this.getProcessType());


            // The model-switch context is forwarded only if it exists in the page cache.
            final String reportOrTaskPojoJsonString = CacheUtils.get(this.getPageCache(), ReportOrTaskPojo.class.getName());
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) { //模型切换上下文
                formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            }

            this.getView().showForm(formShowParameter);


        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }


    /**
     * Background loader started by aSyncRefreshCellData. It keeps references to the template,
     * manager, container and refreshed-row set captured at start and, as an inner class, also
     * calls the enclosing plugin's getRefreshedRows, getModelCacheHelper, cacheSyncData and
     * toSetCellDimMember. Its result is a sheet cached for virtualModelCallBack to merge later.
     */
    class ReportTherad extends Thread {
        private ITemplateModel templateModel;
        private IEbSpreadManager spreadManager;
        private String pageid;
        private ISpreadContainer spreadContainer;
        private Set<Integer> refreshedRows;

        public ReportTherad(boolean isSave, ITemplateModel templateModel, IEbSpreadManager spreadManager, String pageid, ISpreadContainer spreadContainer, Set<Integer> refreshedRows, String threadname) {
            this.templateModel = templateModel;
            this.spreadManager = spreadManager;
            this.pageid = pageid;
            this.spreadContainer = spreadContainer;
            this.refreshedRows = refreshedRows;
            // The name set here is the value compared with "currentThread" in run.
            super.setName(threadname);
        }

        @Override
        public void run() {
            // Returns at once when every row of the value area is already loaded.
            final Map<String, Set<CellDimMember>> alldimMembersNotRefreshed = getAllDimensionMembersNotRefresh();
            if (alldimMembersNotRefreshed == null) {
                return;
            }
            // Because the thread has no view, the page cache is opened by page id. The name check
            // runs before building the query, before running it and after it finishes; once a
            // newer refresh has stored another thread name, this thread stops without caching
            // anything.
            if (!this.getName().startsWith(new PageCache(pageid).get("currentThread"))) {
                logger.info("动态报表后台刷数线程被提前取消" + this.getName());
                return;
            }
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(sheet.getValueAreaRowStart(), sheet.getRealMaxRows(), sheet.getValueAreaColStart(), sheet.getRealMaxCols(), sheet);
            OlapQuerySync olapQuerySync = new OlapQuerySync(templateModel, spreadManager, spreadContainer, pageid, viewArea, getRefreshedRows(), alldimMembersNotRefreshed, getModelCacheHelper());

            if (!this.getName().startsWith(new PageCache(pageid).get("currentThread"))) {
                logger.info("动态报表后台刷数线程被提前取消" + this.getName());
                return;
            }
            olapQuerySync.runSync(pageid);
            if (!this.getName().startsWith(new PageCache(pageid).get("currentThread"))) {
                logger.info("动态报表后台刷数线程被提前取消" + this.getName());
                return;
            }
            // Only a successful query caches its sheet, stored with the unit it was computed in so
            // the merge can rescale it.
            if (olapQuerySync.isSyncSuccessed()) {
                ISheet sync_sheet = olapQuerySync.getEbSpreadManager().getEbook().getSheet(0);
                cacheSyncData(sync_sheet, this.templateModel.getTemplateBaseInfo().getDataunit(), pageid);
            }

            logger.info("动态报表后台刷数线程执行完毕" + this.getName());
        }

        private Map<String, Set<CellDimMember>> getAllDimensionMembersNotRefresh() {
            // Same collection as getAllDimensionMembers but over the whole value area, excluding
            // only loaded rows. Any unloaded row, even one without members, makes the result
            // non-null.
            boolean allDataIsRefresh = true;
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<String> row_dimnums = spreadManager.getRowpartitionDims();
            List<String> col_dimnums = spreadManager.getColpartitionDims();
            List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
            List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
            row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
            col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));
            for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                if (!refreshedRows.contains(row)) {
                    allDataIsRefresh = false;
                    List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(row);
                    if (row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    for (int i = 0; i < row_dimMembers.size(); i++) {
                        rowdimMems.get(i).add(row_dimMembers.get(i));
                    }
                }
                else
                {
                    continue;
                }
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                    List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    for (int i = 0; i < col_dimMembers.size(); i++) {
                        coldimMems.get(i).add(col_dimMembers.get(i));
                    }
                }
            }
            if (allDataIsRefresh) {
                return null;
            }

            final Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
            for (int i = 0; i < row_dimnums.size(); i++) {
                alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
            }
            for (int i = 0; i < col_dimnums.size(); i++) {
                alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
            }
            final Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(spreadManager.getAlldimensionWithMembers()));//克隆一份加载完再往里面填
            for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
                alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
            return alldimensionWithMembers;
        }
    }

    /**
     * point.x is the column and point.y the row. Page-view members come first, then column
     * members, then row members, so on the same dimension the row wins. A partition dimension with
     * no member on that line maps to null, and if the whole line has no member map, its dimensions
     * are left out.
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        IEbSpreadManager spreadManager = this.getSpreadManager();
        CellDimMember cellDimMember = null;
        Map<String, String> dimNums = new HashMap<>(16);
        if (spreadManager != null) {
            Map<String, PageViewDimMember> pvMembs = spreadManager.getPageViewDims();
            for (Map.Entry<String, PageViewDimMember> pvMemb : pvMembs.entrySet()) {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }
            final Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            List<String> colPartDims = spreadManager.getColpartitionDims();
            for (String dimNum : colPartDims) {
                if (colPartMembs != null) {
                    cellDimMember = colPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
            final Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            List<String> rowPartDims = spreadManager.getRowpartitionDims();
            for (String dimNum : rowPartDims) {
                if (rowPartMembs != null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }

    private MetricCellDimMember getMetricCellDimMember(int r, int c) {
        // Uses the row's members when Metric is a row dimension and the column's otherwise,
        // returning the first metric member found or null.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        List<CellDimMember> cellDimMembers = null;
        if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
            cellDimMembers = ebSpreadManager.getRowpartitionDimMems().get(r);
        } else {
            cellDimMembers = ebSpreadManager.getColpartitionDimMems().get(c);
        }
        if (cellDimMembers != null) {
            for (CellDimMember cellDimMember : cellDimMembers) {
                if (cellDimMember instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) cellDimMember;
                }
            }
        }
        return null;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Fills the dropdown of an enum cell: rows of eb_enumvalue whose id equals the metric
        // member's id, ordered by textfield1, each sent as entry id, enum number and enum name. No
        // metric, no cached member or no rows leaves the cell without a list.
        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
        if (metricCellDimMember == null) {
            return;
        }
        Member cacheMem = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricCellDimMember.getDimMemberNumber());
        if (cacheMem == null) {
            return;
        }
        QFilter filter = new QFilter("id", "=", cacheMem.getId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");// 排序
        if (docs == null || docs.isEmpty()) {
            return;
        }
        List<Object> arrs = new ArrayList<>(16);
        for (DynamicObject doc : docs) {
            List<Object> arr = new ArrayList<>(16);
            arr.add(doc.getString("entryid"));
            arr.add(doc.getString("enumnumber"));
            arr.add(doc.getString("enumname"));
            arrs.add(arr);
        }
        this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
        afterEnumSpreadF7LookUpData(cacheMem);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Writes the chosen enum name into the cell. When approval adjustment applies, the value
        // is saved at once as an adjustment and the cell is marked unchanged; otherwise it is
        // marked changed and waits for a normal save. In both cases the view and the cached
        // manager are updated.
        final IEbSpreadManager ebSpreadManager = getSpreadManager();
        final ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        cell.setValue(arg.getName());
        IEbSpreadManager spreadManager = getSpreadManager();
        Long modelId = spreadManager.getModelobj().getId();
        if (ApproveUtils.getInstance().approveAdjust(modelId, spreadManager.getReportProcessId(), this.getView(), getApproveBillId())) {
            final Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
            if (memberMap != null && memberMap.size() > 0) {
                final Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(this.getTemplateModel().getDimensionView(), memberMap, this.getModelCacheHelper(), spreadManager.getRowpartitionDimMemsByRow(cell.getRow()), spreadManager.getColpartitionDimMemsByCol(cell.getCol()));
                saveAdjust(memberMap, dimViewMap, arg.getName(), MetricDataTypeEnum.ENUM.getIndex(), getApproveBillId());
                cell.setChangeVal(false);
            }
        } else {
            cell.setChangeVal(true);
        }
        this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        this.cacheSpreadManager();

    }

    public void autoFitCols() {
        // Fits every column, including data columns.
        autoFitCols(true);
    }

    public void autoFitCols(boolean includeDataCols) {
        // With data columns, fits all columns of the sheet; without them, only the leading
        // columns, one per row dimension in the template, or just column 0 when that is unknown.
        // Example: two row dimensions fit columns 0 and 1.
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        List<Integer> autoFitCols = new LinkedList<>();
        int colSize = 1;
        if (includeDataCols) {
            colSize = sheet.getMaxColumnCount();
        } else if (this.getTemplateModel() != null && this.getTemplateModel().getAreaRangeEntry() != null && this.getTemplateModel().getAreaRangeEntry().getRowdimensions() != null) {
            colSize = this.getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
        }
        for (int i = 0; i < colSize; i++) {
            autoFitCols.add(i);
        }
        this.getspreadContainer().setColsAutoFit(autoFitCols);
    }

    public Map<String, String> getMemberMapByCell(String membersKey) {

        // Uses the selection's start cell; the string argument plays no part. Outside the value
        // area an empty map is returned. Column members are added first, then row members, which
        // win on the same dimension. Any other dimension takes the first member of its set in the
        // manager's member map, or "" when that set is empty, and the result is ordered like the
        // dataset's dimensions.
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        } else {
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
            final Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
            if (colMems != null) {
                dimMemberMap.putAll(colMems);
            }
            final Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }
            Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                    .collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

            final Map<String, Set<String>> allDimMems = this.getSpreadManager().getAlldimensionWithMembers();
            for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
                String curDim = dimMem.getKey();
                if (rowColDimMap.containsKey(curDim)) {
                    allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
                    continue;
                }
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
            //按数据集顺序排序
            Long datasetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());

            Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
            return result;
        }

    }


    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        // Parses the members key string against the dimensions ordered by position, then compares
        // it with the key built for each value-area cell; getDimNumbers refills one MembersKey
        // instance per cell. Matching cells are addressed in spreadsheet notation from column and
        // row, then tagged and given the remark as comment. Returns the number of matching cells.
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        //排序后
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                //获得成员组合
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null);
                if (selMembersKey.equals(membersKey)) {
                    String axis = ExcelUtils.xy2Pos(col, row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis,remark);
                }
            }
        }
        if(attachementRanges.size()>0){
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, spreadContainer);
        }
        if(rangesRemarkMap.size()>0){
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        // Each map entry's key and value are parsed as the two integer coordinates of a cell; its
        // tag and comment are cleared with an empty text and false. Returns the number of cells
        // reset.
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for (Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }
        if(cellTagList.size()>0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }
        if(commentList.size()>0){
            AttachmentHelper.setCellCommonByRange(commentList,spreadContainer);
        }
        return cellTagList.size();
    }

    public Boolean isDimRelation(){
        // True only when the cached base info marks dimension relations with "1"; false without
        // base info.
        Boolean result=false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if(templateBaseInfo!=null){
            result="1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    public Map<String,String> getRowMemberMapByCell() {

        // Row members of the selection's start cell, with "" for a null member; an empty map
        // outside the value area.
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        } else {
            final Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
                allDimMap = rowMems.entrySet().stream()
                    .collect(Collectors.toMap(key -> key.getKey(),
                            value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));
            return allDimMap;
        }
    }

    public ITemplateModel updateDimProperty() {
        // The model is re-cached only when TemplateHelper reports that a dimension property
        // changed; templates without a partition setting are returned untouched.
        ITemplateModel templateModel =getTemplateModel();
        if (templateModel == null||templateModel.getPartitionSetting()==null) {
            return templateModel;
        }
        if( TemplateHelper.updateDimProperty(templateModel)){
            cacheTemplateModel();
        }
        return templateModel;
    }

    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCell(getSpreadManager(), row, col);
    }

    @Override
    public void periodDistributionAverage(Object args) {
        // Both period-distribution entry points share the checks in periodDistribution and differ
        // only in the distribution type.
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        // Refused when the current task is closed or when the sheet has unsaved edits, since the
        // distribution works on saved data.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {//任务已禁用时不允许操作
            getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (this.isModified()) {
            getView().showErrorNotification(ResManager.loadKDString("执行期间分解前请先保存。", "PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        PeriodDistributionCommand command =new PeriodDistributionCommand(average);
        command.execute(this);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        // Admin mode is checked before and after the superclass handles the click; a restriction
        // at either point ends the handler.
        if (AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), this.getView())) {
            // 管理员模式显示限制操作
            return;
        }
        super.cellClick(selector);
        if (AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), this.getView())) {
            // 管理员模式显示限制操作
            return;
        }
        // 点击首列时获取分组节点信息
        if (!isReportAnalysis() && selector != null && selector.getStartCol() == 0) {
            this.getspreadContainer().getOutlineColumnNode(0, "getOutlineColumnNodeCallBack");
        }
        if (canQuickAnalyze()) { //单元格点击触发快速分析
            new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer()).displayMenuItems();
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        // Double-clicking the locked top-left cell auto-fits all columns.
        if(row==0&&col==0){
            autoFitCols();
        }
    }

    protected boolean isReportAnalysis() {
        return "eb_reportanalysis".equals(this.getView().getFormShowParameter().getFormId());
    }

    public void openAdjustmementPage(Object param) {
        // On any failure, locks already gathered in dLockList are released before the error is
        // rethrown as a system error.
        try {
            showAdjustTrialPage(true, false);
            return;
        } catch (Exception exp) {
            ReportAdjustUtils.unlock(this.dLockList);
            logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError);
        }
    }



    public void openAdjuestmementLogPage(Object param){
        // Opens the same page in record mode, which skips the parent-organization check and all
        // adjustment validation and locking.
        showAdjustTrialPage(true,true);
    }

    /**
     *
     * @param isExecCheck  是否执行原来的判断逻辑
     * @param isRecord  记录
     */
    public void showAdjustTrialPage(boolean isExecCheck,boolean isRecord) {
        // Outside record mode, refuses when the parent organization's report is already in
        // approval. The approval bill id falls back to a lookup by process id when none is set,
        // and selected cells are validated and loaded before the page opens. Business errors end
        // up as a tip instead of an exception.
        try {
            Long modelId = this.getTemplateModel().getModelId();
            BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
            if(!isRecord &&  ApproveOptimization.getInstance().isParentEntityInApprove(this.getView(), templateBaseInfo != null ? templateBaseInfo.getId() : 0, modelId)){
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许进行审批调整", "Fn_25", "epm-eb-formplugin", new Object[0]));
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, this.getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                Long approveBillId=getApproveBillId();
                if(IDUtils.isNull(approveBillId)){
                    approveBillId=getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);
                loadTableData(parameter,isRecord);
            }
            visitNewPage(parameter,isRecord, parentPlugin == null ? this : parentPlugin);
        }catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void loadTableData(FormShowParameter parameter,boolean isRecord) {
        // Walks every selected cell. A cell outside the value area aborts with its spreadsheet
        // position as prefix, such as "B3:". Outside record mode each cell must pass the adjust
        // and dimension-relation checks, and the selection must not contain cells in a
        // parent-child relation. indexName keeps the last position visited and prefixes these
        // messages.
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();
        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i) + ":";
                if (i < valueAreaRowStart || j < valueAreaColStart) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(indexName+msg);
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if(!isRecord) {
                    try {
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimenData, adjustParam, getSpreadManager().getReportProcessId());
                        ReportAdjustUtils.checkDimsRelation(this.getView(),modelCacheHelper, dimenData, getSpreadManager());
                    }catch (KDBizException e){
                        throw new KDBizException(indexName+e.getMessage());
                    }
                }
                Map<String, Long> dimemsionViews = this.templateModel.getDimensionView();

                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(dimemsionViews, dimenData, modelCacheHelper, getSpreadManager().getRowpartitionDimMemsByRow(i), getSpreadManager().getColpartitionDimMemsByCol(j));
                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
            }
        }
        if(!isRecord && AdjustServiceHelper.hasRelationShip(modelId,selectedDimensions)) {
            String msg = ResManager.loadKDString("当前单元格之间存在上下级关系，不允许同时进行调整", "Fn_9", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(indexName + msg);
        }
        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", getSpreadManager().getColpartitionDims());
        rowAndCol.put("rows", rowpartitionDims);
        // Locks are then requested for the selected member combinations; when trylocks returns
        // true, the locks collected so far are released and the method returns before any
        // adjustment parameters are added.
        if(!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions,this::addLockKey)){
            ReportAdjustUtils.unlock(this.dLockList);
            return;
        }
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol,getDataUnit());
    }

    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        // Memoizes member maps per cell under dataset id, concatenated page-view member numbers,
        // row and column, for example "5_P1E1_3_4" for members P1 and E1. Empty results are not
        // reused and are computed again on the next call.
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // With no current entity view the view id passed is 0.
        ITemplateModel templateModel = this.getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }

        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), templateModel.getFormulaMap(), getProcessType(), getTaskProcessId(),
                getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex,entityViewId);
    }


    public void dataDetailsItem(Object param) {
        // Prepares the data-details page through the page cache: row and column dimension numbers,
        // dimension names, and each selected cell's member map keyed by its position. Cells
        // without members are skipped, and the data key is written only when at least one cell
        // qualifies; SortField gives the JSON a stable field order.
        FormShowParameter showParameter = new FormShowParameter();
        List<String> rowAndColDims = new ArrayList<>(10);
        addDims(rowAndColDims, getSpreadManager().getRowpartitionDims());
        addDims(rowAndColDims, getSpreadManager().getColpartitionDims());
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        getModelCacheHelper().getModelobj().getDimension().forEach(dimension -> {
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName, dimenData);
            }
        }
        if (dimensionData.size() > 0) {
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData,SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }

    protected void hideOrShowMenu() {
        // Nothing changes without a manager or model cache, or when hideOrShowMenuForNotBgm
        // handles the model. With ChangeType on the page view, false is passed when its member is
        // "DataIntegration" and true otherwise; without it, checkRowAndCol decides from the row
        // and column members.
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null ) {
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }

        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            this.hideOrShowDataDetails(!"DataIntegration".equals(number));
        } else {
            boolean flag = checkRowAndCol(ebSpreadManager.getRowpartitionDims(), ebSpreadManager.getRowpartitionDimMems(),
                    ebSpreadManager.getColpartitionDims(), ebSpreadManager.getColpartitionDimMems());
            this.hideOrShowDataDetails(flag);
        }

    }


    private FormShowParameter getFormShowParameterForDataUpdate() {
        // Entity numbers come from the page view when Entity is there; otherwise from the rows,
        // and only if not found on the rows, from the columns.
        FormShowParameter formShowParameter = new FormShowParameter();
        PageViewDimMember entityPageViewDims = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (entityPageViewDims != null) {
            String number = entityPageViewDims.getNumber();
            entitys.add(number);
        } else {
            int indexOf = this.collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(),
                    getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            if (indexOf < 0) {
                this.collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(),
                        getSpreadManager().getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            }

        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // The TreeMap orders its Double keys from largest to smallest, so the first entry after
        // loadAllLeafMember fills it is the leaf with the largest key, and its id is passed as
        // "BUDGETPERIOD_KEY"; nothing is passed when no leaf is found.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        PageViewDimMember budgetPeriodPageViewDims = getSpreadManager().getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, number);
            this.loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            int indexOf = this.collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(),
                    getSpreadManager().getRowpartitionDimMems(), periodDimKey);
            // Column members are collected only when Period is not on the rows; the members found
            // on either axis are then loaded.
            if (indexOf < 0) {
                this.collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(),
                        getSpreadManager().getColpartitionDimMems(), periodDimKey);
            }
            List<Member> collect = entitys.stream().map(number -> modelCacheHelper.getMember(periodDimKey, number)).collect(Collectors.toList());
            this.loadAllLeafMember(map, collect);
        }
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    public void groupNodeChange(Object param) {
        // Expects {"cell": {"groupNodeType", "r", "c"}}: type 1 expands one level, any other value
        // collapses. The cell must carry "dimnumber" and "number" user objects; the axis is the
        // row when that dimension is a row partition dimension.
        if (param instanceof Map) {
            Map<String, Integer> cellMap = (Map<String, Integer>) ((Map) param).get("cell");
            if (cellMap != null) {
                int groupNodeType = cellMap.get("groupNodeType");
                boolean isExpand = (groupNodeType == 1 ? true : false);
                int r = cellMap.get("r");
                int c = cellMap.get("c");
                EbSpreadManager ebSpreadManager = (EbSpreadManager) this.getSpreadManager();
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                ECell eCell = sheet.getECellNotAdd(r, c);
                String dimNumber;
                String memNumber;
                if (eCell != null) {
                    if ((dimNumber = (String) eCell.getUserObject("dimnumber")) != null) {
                        if ((memNumber = (String) eCell.getUserObject("number")) != null) {
                            boolean isRow = this.getSpreadManager().getRowpartitionDims().contains(dimNumber);
                            if (isExpand) {
                                expandNode(ebSpreadManager, r, c, isRow, 0);
                            } else {
                                collapseNode(ebSpreadManager, r, c, isRow, 0);
                            }
                            // In query-process reports, disabled empty lines are hidden again, the
                            // manager cache is copied to the current tab's key, and the hidden row
                            // and column caches are dropped because indexes shifted.
                            if (isReportQueryProcess()) {
                                hideDisableMemberEmptyRowCols();
                                String tabKey = this.getPageCache().get("currentTabKey");
                                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tabKey)) {
                                    this.getPageCache().put("spread_mananger_cache_key" + tabKey, this.getPageCache().get("spread_mananger_cache_key"));
                                }
                                this.getPageCache().remove("hidedRows");
                                this.getPageCache().remove("hidedCols");
                            }
                        }
                    }
                }
            }
        }
    }

    public void collapseNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int collapseLevel) {
        // With collapseLevel 0 or less, the clicked node itself is collapsed. Otherwise the cells
        // after it on the same axis are scanned until one with a level at or above the clicked
        // level (a value not greater than it), and each descendant exactly collapseLevel levels
        // deeper is collapsed. Example: clicked level 1 and collapseLevel 1 collapses every
        // level-2 child in its block.
        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes = new LinkedList<>();
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        if (collapseLevel <= 0) {
            result = ebSpreadManager.collapseNode(r, c);
            indexes = (List<Integer>) result.get("indexes");
            cells.push(sheet.getECellNotAdd(r, c));
        } else {
            ECell eCell = sheet.getECellNotAdd(r, c);
            ECell nextCell = null;
            Integer selectedCellLevel = null;
            Integer nextCellLevel = null;
            Map<String, Object> subResult;
            if (eCell != null) {
                selectedCellLevel = (Integer) eCell.getUserObject("level");

                if (selectedCellLevel != null) {
                    Integer targetLevel = selectedCellLevel + collapseLevel;
                    int iStart = isRow ? r + 1 : c + 1;
                    int iEnd = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
                    for (int i = iStart; i < iEnd; i++) {
                        nextCell = isRow ? sheet.getECellNotAdd(i, c) : sheet.getECellNotAdd(r, i);
                        if (nextCell != null) {
                            if ((nextCellLevel = (Integer) nextCell.getUserObject("level")) != null) {
                                if (nextCellLevel <= selectedCellLevel) {
                                    break;
                                }
                                if (nextCellLevel.equals(targetLevel)) {
                                    cells.push(nextCell);
                                }
                            }
                        }
                    }
                    if (cells.size() > 0) {
                        while (!cells.isEmpty() && (nextCell = cells.pop()) != null) {
                            subResult = ebSpreadManager.collapseNode(nextCell.getRow(), nextCell.getCol());
                            List<Integer> sunIndexes;
                            if (subResult != null) {
                                if ((sunIndexes = (List<Integer>) subResult.get("indexes")) != null) {
                                    if (subResult.size() > 0) {
                                        indexes.addAll(sunIndexes);
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }
        // The manager is cached even when nothing was removed.
        this.cacheSpreadManager();
        if (indexes.size() > 0) {
            this.getSpreadContainer().deleteRowCol(isRow ? indexes : null, isRow ? null : indexes);
            Set<Integer> refreshedRows = null;
            // Removed rows shift every later row index, so loaded rows after the clicked row are
            // forgotten and will be queried again. Example: loaded {3,4,5,9} with r = 4 becomes
            // {3,4}.
            if (isRow && (refreshedRows = this.getRefreshedRows()) != null) {
                refreshedRows.removeIf(row -> row > r);
                this.cacheRefreshRows(refreshedRows);
            }
        }
        // Sends the group-node state of the cells left in the stack; on the level-zero path this
        // is the clicked cell.
        Collection<CellGroupNodeInfo> cellGroupNodeInfos = new LinkedList<>();
        for (ECell eCell : cells) {
            Integer groupNode;
            Integer level;
            if (eCell != null) {
                if ((groupNode = (Integer) eCell.getUserObject("groupNode")) != null) {
                    if ((level = (Integer) eCell.getUserObject("level")) != null) {
                        cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    }
                }
            }
        }
        this.getSpreadContainer().setGroupColNode(cellGroupNodeInfos);
    }

    public void collapseAll(int r, int c) {
        // Collapses the header node at the given cell with level 0, provided it carries both a
        // dimension and a member number.
        EbSpreadManager ebSpreadManager = (EbSpreadManager) this.getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        ECell eCell = sheet.getECellNotAdd(r, c);
        String dimNumber;
        String memNumber;
        if (eCell != null) {
            if ((dimNumber = (String) eCell.getUserObject("dimnumber")) != null) {
                if ((memNumber = (String) eCell.getUserObject("number")) != null) {
                    boolean isRow = this.getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    collapseNode(ebSpreadManager, r, c, isRow, 0);
                }
            }
        }
    }

    public void expandAll(int r, int c) {
        // Expands the header node with depth 15, which also expands its descendants through the
        // recursion in internalExpandNode.
        EbSpreadManager ebSpreadManager = (EbSpreadManager) this.getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        ECell eCell = sheet.getECellNotAdd(r, c);
        String dimNumber;
        String memNumber;
        if (eCell != null) {
            if ((dimNumber = (String) eCell.getUserObject("dimnumber")) != null) {
                if ((memNumber = (String) eCell.getUserObject("number")) != null) {
                    boolean isRow = this.getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    expandNode(ebSpreadManager, r, c, isRow, 15);
                }
            }
        }
    }


    public void expandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int expandLevel) {
        // Expansion results are merged into one count and one cell list. With any result the
        // manager is cached; with cells, count rows are inserted below r (or columns after c),
        // tags in the inserted block are cleared, the new header cells are written, and group
        // nodes and leaves are sent.
        Map<String, Object> result = new HashMap<>(16);
        internalExpandNode(ebSpreadManager, r, c, isRow, expandLevel, result);
        if (result.get("count") != null) {
            this.cacheSpreadManager();
            Integer count = (Integer) result.get("count");
            List<ECell> cells = (List<ECell>) result.get("cells");

            if (cells == null || cells.size() == 0) {
                return;
            }
            IEBook ebook = ebSpreadManager.getEbook();
            ISheet sheet = ebook.iterator().next();
            if (isRow) {
                this.getSpreadContainer().insertRowsBelow(r, count, true);
                int valueAreaColStart = sheet.getValueAreaColStart();
                int realMaxCols = sheet.getRealMaxCols();
                this.getSpreadContainer().clearRowCellTags3(r,count,valueAreaColStart,realMaxCols);
            } else {
                this.getSpreadContainer().insertColsAfter(c, count, true);
                int startRow = sheet.getValueAreaRowStart();
                int endRow = sheet.getRealMaxRows();
                this.getSpreadContainer().clearColCellTags3(c,count,startRow,endRow);
            }
            this.getSpreadContainer().updateCellValue2(cells);
            Set<CellGroupNodeInfo> groupNodeInfos = new HashSet(16);
            cells.forEach(e -> {
                if (e.getUserObject("groupNode") != null && e.getUserObject("level") != null) {
                    groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), (Integer) e.getUserObject("groupNode"), (Integer) e.getUserObject("level")));
                }
                if (Boolean.TRUE.equals(e.getUserObject("isLeaf"))) {
                    if (e.getUserObject("level") != null) {
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level")));
                    }
                }
            });
            if (groupNodeInfos.size() > 0) {
                this.getSpreadContainer().setGroupColNode(groupNodeInfos);
            }

            Set<Integer> refreshedRows = this.getRefreshedRows();
            if (refreshedRows != null) {
                // Loaded rows after r shift down by count. Example: loaded {2,5,8}, r = 5 and
                // count = 3 gives {2,5,11}. A column expansion forgets all loaded rows, since
                // every row now has unloaded cells.
                if (isRow) {
                    Set<Integer> renewRows = new HashSet<>(16);
                    for (Integer row : refreshedRows) {
                        if (row <= r) {
                            renewRows.add(row);
                        } else {
                            renewRows.add(row + count);
                        }
                    }
                    this.cacheRefreshRows(renewRows);
                } else {
                    removeRefreshRows();
                }
            }
            //刷新缓存行
            if (isRow) {
                refreshRows(r, r + (count.intValue() < 100 ? count.intValue() : 100));
            } else {
                final OlapQuerySync.ViewArea lastViewArea = this.getLastViewArea();
                if (lastViewArea != null) {
                    refreshRows(lastViewArea.getStartrow(), lastViewArea.getEndrow());
                } else {
                    refreshRows(0, 100);
                }
            }
            if (isReportQueryProcess()) {
                this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
            }

        }
    }

    private void internalExpandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int level, Map<String, Object> allResult) {
        // Level 0 or less expands the node once. A higher level expands it and, when children
        // appeared, recurses into each child at level - 1, located at r + i for rows or c + i for
        // columns. A call with level n thus expands the node and n further generations below it.
        // Children are gathered before any recursion starts.
        if (level <= 0) {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c);
            updateResult(result, allResult);
        } else {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c);
            Integer count;
            if (result != null && (count = (Integer) result.get("count")) != null && count > 0) {
                updateResult(result, allResult);
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                List<ECell> childCells = new LinkedList<>();

                for (int i = 1; i <= count; i++) {
                    childCells.add(sheet.getECell(isRow ? r + i : r, isRow ? c : c + i));
                }
                for (ECell eCell : childCells) {
                    internalExpandNode(ebSpreadManager, eCell.getRow(), eCell.getCol(), isRow, level - 1, allResult);
                }
            }
        }
    }

    private void updateResult(Map<String, Object> result, Map<String, Object> allResult) {
        // Adds this step's count to the running total and appends its cells; the count is added
        // even when the step produced no cells.
        Integer count;
        List<ECell> cells;
        if (result != null
                && (count = (Integer) result.get("count")) != null
                && (cells = (List<ECell>) result.get("cells")) != null
                && allResult != null) {
            int allCount = allResult.get("count") == null ? 0 : (Integer) allResult.get("count");
            List<ECell> allCells = allResult.get("cells") == null ? new LinkedList<>() : (List<ECell>) allResult.get("cells");
            allResult.put("count", allCount + count);
            if (cells.size() > 0) {
                allCells.addAll(cells);
                allResult.put("cells", allCells);
            }
        }
    }

    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        // Marks cells of failed examine checks. Failed member keys matching the page view are
        // turned into comma-joined row and column member strings, matching rows and columns are
        // found, and each row-column pair not excluded by checkExamineMatchCell becomes a one-cell
        // area. Example: 12 matching rows and 10 matching columns stop at 100 areas, with a tip.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        // 确定行列匹配的成员组合
        Set<String> matchRowDimGroupMap = new HashSet<>(16);
        Set<String> matchColDimGroupMap = new HashSet<>(16);
        Set<Map<String,String>> noPassRowColDimGroup = new HashSet<>(16);
        getMatchRowDimGroupMap(noPassMemberGroup, ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, noPassRowColDimGroup);
        // 遍历行列，找到匹配的行
        List<Integer> matchRows = new ArrayList<>(10);
        List<Integer> matchCols = new ArrayList<>(10);
        findMatchRowCols(ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, matchRows, matchCols);
        // 添加检查结果日志
        addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols, matchRowDimGroupMap, matchColDimGroupMap);
        // 匹配的单元格进行标记
        if (matchCols.size() < 1 || matchRows.size() < 1) {
            return new ArrayList<>(0);
        }
        // 生成需要着色的单元格区域
        List<CellArea> needUpdateCellArea = new ArrayList<>(matchRows.size() * matchCols.size());
        for (Integer matchRow : matchRows) {
            for (Integer matchCol : matchCols) {
                if (checkExamineMatchCell(ebSpreadManager.getRowpartitionDimMemsByRow(matchRow),
                        ebSpreadManager.getColpartitionDimMemsByCol(matchCol), noPassRowColDimGroup)) {
                    continue;
                }
                // 只对前100个单元格进行标记
                if (needUpdateCellArea.size() > 99) {
                    this.getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。",
                            "DynamicReportProcess_39", "epm-eb-formplugin", new Object[0]),5000);
                    return needUpdateCellArea;
                }
                needUpdateCellArea.add(new CellArea(matchRow, matchCol, 1, 1));
            }
        }
        return needUpdateCellArea;
    }

    private void findMatchRowCols(IEbSpreadManager ebSpreadManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup,
                                  List<Integer> matchRows, List<Integer> matchCols) {
        // Each row's partition member numbers are joined with commas in map order, for example
        // "E1,M1", and the row matches when that exact string is in the set; columns are handled
        // the same way. Lines without members give "" and never match, because empty strings are
        // never added to the sets.
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxCol = sheet.getRealMaxCols();
        int maxRow = sheet.getRealMaxRows();
        int startCol = sheet.getValueAreaColStart();
        int startCow = sheet.getValueAreaRowStart();
        for (int row = startCow; row < maxRow; row++) {
            StringBuilder rowDimKeyGroup = new StringBuilder();
            // 行维度成员
            Map<String, CellDimMember> rowPartitionDimMem = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowPartitionDimMem != null && rowPartitionDimMem.size() > 0) {
                for (Map.Entry<String, CellDimMember> entry : rowPartitionDimMem.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        rowDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
                    }
                }
            }
            if (rowDimKeyGroup.length() > 0) {
                rowDimKeyGroup.deleteCharAt(rowDimKeyGroup.length() - 1);
            }
            if (matchRowDimGroup.contains(rowDimKeyGroup.toString())) {
                matchRows.add(row);
            }
        }
        for (int col = startCol; col < maxCol; col++) {
            StringBuilder colDimKeyGroup = new StringBuilder();
            Map<String, CellDimMember> colPartitionDimMem = ebSpreadManager.getColpartitionDimMemsByCol(col);
            if (colPartitionDimMem != null && colPartitionDimMem.size() > 0) {
                for (Map.Entry<String, CellDimMember> entry : colPartitionDimMem.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        colDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
                    }
                }
            }
            if (colDimKeyGroup.length() > 0) {
                colDimKeyGroup.deleteCharAt(colDimKeyGroup.length() - 1);
            }
            if (matchColDimGroup.contains(colDimKeyGroup.toString())) {
                matchCols.add(col);
            }
        }
    }

    private void getMatchRowDimGroupMap(ExamineCheckMemGroup noPassMemberGroup, IEbSpreadManager ebSpreadManager,
                                        Set<String> matchRowDimGroupMap, Set<String> matchColDimGroupMap,
                                        Set<Map<String,String>> noPassRowColDimGroup) {
        // A member key array is indexed through dimIndex. A key counts only if it equals every
        // page-view member; it then contributes a row string, a column string and a map of all its
        // row and column members.
        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
        List<String> rowDims = ebSpreadManager.getRowpartitionDims();
        List<String> colDims = ebSpreadManager.getColpartitionDims();

        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        Map<String, String> reportPageViewMember = new HashMap<>(pageViewDims.size());
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            reportPageViewMember.put(entry.getKey(), entry.getValue().getNumber());
        }

        for (String[] memberKeys : memberKeyList) {
            // 页面维是否匹配上
            boolean isMatchPageViewDiMem = true;
            for (Map.Entry<String, String> entry : reportPageViewMember.entrySet()) {
                String dimNum = entry.getKey();
                String memNum = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(memNum)) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }
            // 页面维匹配上，进行行列维度判断
            if (isMatchPageViewDiMem) {
                // 行维度
                Map<String,String> rowColDimMap = new HashMap<>(16);
                StringBuilder rowDimStr = new StringBuilder();
                for (String rowColDim : rowDims) {
                    Integer index = dimIndex.get(rowColDim);
                    rowDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim,memberKeys[index]);
                }
                if (rowDimStr.length() > 0) {
                    rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                    matchRowDimGroupMap.add(rowDimStr.toString());
                }
                // 列维度
                StringBuilder colDimStr = new StringBuilder();
                for (String rowColDim : colDims) {
                    Integer index = dimIndex.get(rowColDim);
                    colDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim,memberKeys[index]);
                }
                noPassRowColDimGroup.add(rowColDimMap);
                if (colDimStr.length() > 0) {
                    colDimStr.deleteCharAt(colDimStr.length() - 1);
                    matchColDimGroupMap.add(colDimStr.toString());
                }
            }
        }
    }

    public void exportSpread() {
        // All rows are loaded first so the exported file has data everywhere; the client then
        // returns its spread JSON through the "doExportSpread" callback.
        this.refreshAllRows();
        this.getSpreadContainer().getSpreadJson("doExportSpread");
    }

    public void doExportSpread(Object param) {
        // The "data" entry is the current spread JSON, kept to restore the sheet after export.
        // Hidden rows and columns from the page cache are removed, two rows are inserted at the
        // top, and row 0 gets each page-view dimension name with row 1 holding its member name.
        // Freezing is removed, the file is exported under the template name, and the spread is
        // rebuilt from the saved JSON.
        if (param instanceof Map) {
            BgTemplate bgTemplate = this.getTemplateModel() != null ? this.getTemplateModel().getTemplateBaseInfo() : getTemplateBaseInfo();
            if (bgTemplate == null) {
                logger.error("doExportSpread bgTemplate is null.");
                return;
            }
            String spreadserial = ((Map) param).get("data") + "";
            // 导出时去除隐藏行列
            String hidedRowsStr = this.getPageCache().get("hidedRows");
            String hidedColsStr = this.getPageCache().get("hidedCols");
            List<Integer> hidedRows = StringUtils.isNotEmpty(hidedRowsStr) ? Lists.newArrayList(SerializationUtils.fromJsonString(hidedRowsStr, Set.class)) : null;
            List<Integer> hidedCols = StringUtils.isNotEmpty(hidedColsStr) ? Lists.newArrayList(SerializationUtils.fromJsonString(hidedColsStr, Set.class)) : null;
            this.getSpreadContainer().setColumnsVisible(hidedCols,true);
            getSpreadContainer().deleteRowCol(hidedRows, hidedCols);
            // 额外添加一行维度及成员描述信息
            Map<String, PageViewDimMember> pageViewMems = getSpreadManager().getPageViewDims();
            int pageViewDimSize = pageViewMems != null ? pageViewMems.size() : 0;
            if (pageViewDimSize > 0) {
                // 在首行前插入两行
                List<Integer> rowIndexes = new LinkedList<>();
                for (int i = 0; i < 2; i++) {
                    rowIndexes.add(0);
                }
                getSpreadContainer().insertRowCol(rowIndexes, null, false);
                getSpreadContainer().appendRowCols(0, pageViewDimSize);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
                List<ECell> cells = new LinkedList<>();
                int colindex = 0;
                // The column index advances only for dimensions and members found in the model, so
                // the description cells stay contiguous.
                for (Map.Entry<String, PageViewDimMember> entry : pageViewMems.entrySet()) {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                    Member member = null;
                    if (dimension != null && (member = dimension.getMember(entry.getValue().getNumber())) != null) {
                        cells.add(new ECell(0, colindex, dimension.getName()));
                        cells.add(new ECell(1, colindex, member.getName()));
                        colindex++;
                    }
                }
                this.getSpreadContainer().updateCellValue2(cells);
            }

            //去除冻结行列
            this.getSpreadContainer().frozenSheet(new SheetFrozenInfo(null, null, null, null));
            this.getSpreadContainer().exportExcelFile(bgTemplate.getName());
            //恢复原表格
            this.getSpreadContainer().rebuildSpread(spreadserial);
            // Query-process reports get their group nodes applied again after the rebuild.
            if (isReportQueryProcess()) {
                this.applyGroupNodes();
            }
        }

    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Starts from the centralized filter of the approval bill. From each incoming map, only
        // entries for the template's filter dimensions are kept; "$default" keys are kept only
        // outside central bills. A non-empty result gets an empty "templateFilter" marker, and
        // empty results are still appended. Example: filter dimension Entity with {Entity$default,
        // Account} keeps Entity$default plus the marker.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        log.info("centralizedFilter:{}", JSONUtils.toString(centralizedFilter));
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            if (centralizedFilter == null) {
                centralizedFilter = new ArrayList<>(1);
            }
            List<String> filterDims = this.getTemplateModel().getFilterDims();
            if (CollectionUtils.isNotEmpty(filterDims)) {
                List<Map<String, List<MemberCondition>>> temp = new ArrayList<>(16);
                for (Map<String, List<MemberCondition>> stringListMap : filterMemberMap) {
                    Map<String, List<MemberCondition>> tempMap = new HashMap<>(16);
                    for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                        if (entry.getKey().endsWith("$default")) {
                            String tempKey = entry.getKey();
                            tempKey = tempKey.replace("$default", "");
                            if (filterDims.contains(tempKey) && !isCentralBill()) {
                                tempMap.put(entry.getKey(), entry.getValue());
                            }
                        } else if (filterDims.contains(entry.getKey())) {
                            tempMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    if(tempMap.size()>0) {
                        tempMap.put("templateFilter", new ArrayList<>(16));//有过滤成员时标记为模板过滤
                    }
                    temp.add(tempMap);
                }
                centralizedFilter.addAll(temp);
            }


            // Only the first incoming map is cached, under the current report id plus
            // "filterMemberCache", and getFilterMemberMap reads it back.
            this.getPageCache().put(this.getPageCache().get("current_report_id") + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap.get(0)));
        }
        if (CollectionUtils.isNotEmpty(centralizedFilter)) {
            handleFilterHidden(centralizedFilter);
        }

    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // Returns an empty list when nothing is cached for the current report, otherwise a
        // one-element list holding the cached map.
        String filterMemberCacheStr = this.getPageCache().get(this.getPageCache().get("current_report_id") + "filterMemberCache");
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(filterMemberCacheStr)){
            return new ArrayList<>(16);
        }
        return Collections.singletonList((Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes( filterMemberCacheStr));
    }

    protected void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // Nothing to hide with an empty list; otherwise rows and columns are hidden using the
        // current entity and the template's filter dimensions.
        if (CollectionUtils.isEmpty(filterMemberList)) {
            return;
        }
        ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(getSpreadManager(), filterMemberList, this.getspreadContainer(), getCurrentEntityNumber(), getTemplateModel().getFilterDims());
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // The approval bill's central ranges come first, followed by the cached template filter;
        // an empty central list is replaced by a new list.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        if (CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        // Central dimension ranges of the current approval bill, as ApproveUtils provides them.
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }
    protected String getReportProcessId4ApproveLock() {
        // The id comes from "curProcessId", falling back to "current_report_id", and is then
        // resolved by ReportHelper with the approval bill id and spread manager.
        String reportProcessId = this.getPageCache().get("curProcessId");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId)) {
            reportProcessId = this.getPageCache().get("current_report_id");
        }
        reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), getSpreadManager());
        return reportProcessId;
    }
}
