/*
 * Exports (or imports) a fixed-layout report into an Apache POI workbook instead of an interactive
 * page. It first tries a spread serial saved for the template in eb_exportinfo and otherwise
 * builds the sheet from the template JSON. firstRefreshData then expands float rows from OLAP
 * float members and fills cell values in row windows, adding up the values returned and checking
 * the total against maxExportSize at the end. The POI container is created lazily from the
 * workbook, file name and sheet name, so set those before the first getspreadContainer call when
 * no container was given. Spread manager caching is turned off, and filter conditions live in the
 * page cache, keyed by process id.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxFloatRowException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIFixReportProcess extends FixReportProcess {

    /**
     * The logger uses the parent class as its category, so these messages show up under that
     * logger name.
     */
    private static final Log log = LogFactory.getLog(FixReportProcess.class);

    private XSSFWorkbook workbook = null;

    private String fileName = null;

    private String sheetName = null;

    /**
     * Upper row bound of every refresh window in firstRefreshData; rows past 500000 are never
     * queried. With the default batchRowSize of 1000 this gives 500 windows.
     */
    private static final int MAX_REFRESH_ROWS = 500000;

    /**
     * 分批刷新行
     */
    private boolean batchRefreshRows = true;
    /**
     * 批大小设置
     */
    private int batchRowSize = 1000;

    /**
     * When false, firstRefreshData, refreshFloatMembers and refreshCellData all return at once, so
     * the sheet keeps its layout but gets no queried data.
     */
    private boolean isRefreshData = true;

    /**
     * 程序是否正在渲染预览报表数据
     */
    private boolean rebuildWithPreviewData;

    private ReportExportTypeEnum exportTypeEnum;

    private Long exportLogId;

    /**
     * Default cap on the number of values returned by the queries; it is checked once, after all
     * windows are done.
     */
    private int maxExportSize = 2000000;

    /**
     * 是否导入数据
     */
    private boolean isImportData = false;

    /**
     * This constructor leaves exportLogId null and maxExportSize at its default.
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer,String sheetName,
                               ReportExportTypeEnum exportTypeEnum, boolean isRefreshData){
        this.spreadContainer=spreadContainer;
        this.isRefreshData=isRefreshData;
        this.sheetName=sheetName;
        this.exportTypeEnum=exportTypeEnum;
    }

    public POIFixReportProcess(Long exportLogId, ISpreadContainer spreadContainer,String sheetName,
                               ReportExportTypeEnum exportTypeEnum, boolean isRefreshData, int maxExportSize, int maxExportFloatRowSize){
        this.exportLogId=exportLogId;
        this.spreadContainer=spreadContainer;
        this.isRefreshData=isRefreshData;
        this.sheetName=sheetName;
        this.exportTypeEnum=exportTypeEnum;
        this.maxExportSize = maxExportSize;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * Rebuilds the page view cache with no view attached, pages unlocked and hidden dimensions
     * left out, using this process's default members, extra filters and drill-through key.
     */
    protected void rebuildPageView() {

        ITemplateModel templateModel=getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

        //重构页视图缓存
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel ,getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();

    }

    @Override
    protected void invokeSpreadJson() {
        // Reset first so a flag left over from an earlier call cannot skip the parent JSON build.
        rebuildWithPreviewData=false;
        // When the template's export info record has a non-empty spreadserial, the sheet is
        // rebuilt from it and row/column deletion is applied. Only when no such serial exists does
        // the parent build from the template JSON.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=",getTemplateModel().getTemplateBaseInfo().getId())});
        if (dynamicObject!=null){
            String serial = dynamicObject.getString("spreadserial");
            if (StringUtils.isNotEmpty(serial)){
                rebuildWithPreviewData=true;
                getspreadContainer().rebuildSpread(serial);
                super.invokeDeleteRowCol(false);
            }
        }
        if (!rebuildWithPreviewData){
            super.invokeSpreadJson();
        }
    }


    @Override
    protected void resolveSpreadLock() {
        // Lock resolution runs only for export; it is skipped while importing data.
        if(!isImportData) {
            super.resolveSpreadLock();
        }
    }

    @Override
    protected void afterResolveStyles() {
        super.afterResolveStyles();
    }



    @Override
    protected void firstRefreshData() {

        if(!isRefreshData){
            return;
        }
        try {
            // Step order matters: float members are queried and expanded over the whole area
            // first, then removeRefreshRows is called, and only then are cell values fetched, so
            // the data windows see the final row layout.
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getModelCacheHelper());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());

            // The entity member is looked up by view id and number. When it is found, its long
            // number and number go to the query, and the long number is also kept on this process.
            Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(
                    getCurrentEntityViewId()), getCurrentEntityNumber());
            if(orgMember != null){
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());

                setCurrentEntityLongNumber(orgMember.getLongNumber());
            }

            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            sortFloatRows(floatRows);//对rows排序，后写入前面的不会覆盖
            // The window covers rows 0 to 500000 and columns 0 to 50, so rows = 500000 is handed
            // to the float expansion.
            refreshFloatMembers(new OlapQuerySync.ViewArea(0,MAX_REFRESH_ROWS,0,50),floatRows);
            removeRefreshRows();
            // In batch mode, windows start at 0, 1000, 2000, … 499000, each batchRowSize rows
            // wide. batchRowSize must be positive, or i never advances.
            if(isBatchRefreshRows()){
                for (int i = 0; i < MAX_REFRESH_ROWS; i+=batchRowSize) {
                    // Cancellation is checked before every window so a cancelled export stops
                    // at the next batch.
                    ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    // Passing null float rows makes the refreshFloatMembers call inside
                    // refreshCellData return early, so floats are not expanded again for each
                    // window.
                    refreshCellData(false, new OlapQuerySync.ViewArea(i,i+batchRowSize,0,50),false,null);
                }
            } else {
                refreshCellData(false,new OlapQuerySync.ViewArea(0,MAX_REFRESH_ROWS,0,50),false,null);
            }
            // The cap is enforced on the running total from all windows, not per batch. For
            // example, with a cap of 2000000, the check fails only once the summed map sizes go
            // past it.
            ExportExceptionHelper.getInstance().judgeMaxExportSize(totalValueSize,maxExportSize);
        } catch (Exception exception) {
            //通过抛出自定义异常，统一处理导出失败输出的文件
            if (exception instanceof KDEpmExportMaxFloatRowException || exception instanceof KDEpmExportMaxException
                    || exception instanceof KDEpmExportCancelException || exception instanceof KDEpmExportTimeoutException) {
                throw exception;
            }
            if (exception instanceof KDBizException) {
                throw new KDBizException(((KDBizException) exception).getMessage());
            } else {
                log.error("POIFixReportProcess firstRefreshData:");
                log.error(exception);
                String errorInfo = exception.getMessage();

                if(org.apache.commons.lang3.StringUtils.isBlank(errorInfo)) {
                    errorInfo = ThrowableHelper.toString(exception);
                }

                throw new KDBizException(ResManager.loadResFormat("模板【%1】导出数据查询多维数据时发生异常：%2。", "POIFixReportProcess_01",
                        "epm-eb-formplugin", getTemplateModel().getTemplateBaseInfo().getName(), errorInfo));
            }
        }
    }

    /**
     * Returns early unless data refresh is on, the sheet has float areas and there are float rows.
     * In template-export mode the helper gets true for its last constructor flag.
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea,List<FloatRows> floatRows) {

        if(!isRefreshData){
            return;
        }

        if(!getSpreadManager().isHasFloat()){
            return;
        }

        if(floatRows == null || floatRows.isEmpty()){
            return;
        }

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(),
                exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE);
        //设置成员显示类型
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());

        //重叠区域
        String areaOverLap = "onlyone";
        // A single area range skips the overlap check and keeps the value "onlyone"; with several
        // ranges the helper computes the overlap.
        if(getTemplateModel().getAreaRanges().size() > 1){
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        //filter维度成员Filter条件，表过滤
        autoFloatHelper.setFilterMemberList(getFilterWithFilterAndCentralized());
        // The window height, for example 1000 for a window from 1000 to 2000, caps how many rows
        // the helper may expand.
        int rows = viewArea.getEndrow()-viewArea.getStartrow();
        autoFloatHelper.autoFloatByMember(floatRows,rows,true);

        cacheSpreadManager();
    }

    /**
     * Sums the sizes of the data maps from every refreshCellData call on this instance. Only
     * firstRefreshData reads it, to compare against maxExportSize.
     */
    private int totalValueSize = 0;
    @Override
    protected void refreshCellData(boolean  isSave,OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData, List<FloatRows> floatRows) {

        if(!isRefreshData){
            return;
        }

        // Returns without querying when there is no window or the template has no area ranges.
        if(viewArea == null ||  getTemplateModel() == null
                || getTemplateModel().getAreaRanges() == null || getTemplateModel().getAreaRanges().isEmpty()){
            return;
        }

        //先刷新自动浮动区域
        this.refreshFloatMembers(viewArea,floatRows);

        // Dimension members are collected only for cells in this window. An empty result means
        // there is nothing to query, and the total is left unchanged.
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);

        if(allDimMems == null ||allDimMems.size() <= 0){
            return;
        }

        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(),
                getspreadContainer(), getView().getPageId(), viewArea, getRefreshedRows(), allDimMems,
                getModelCacheHelper());
        // The report id is read from the page cache key current_report_id and converted to a Long
        // for the query.
        olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());

        // Business rules are handed to the query only when the set is non-empty.
        Set<Long> bizRuleSet = getBizRules();
        if (bizRuleSet != null && bizRuleSet.size() > 0) {
            olapQuerySync.setBizRules(bizRuleSet);
        }
        olapQuerySync.setIsRuleExecution(isRuleExecution());
        olapQuerySync.setExport(true);
        Counter counter = new Counter();
        // The same counter is passed to both the query and the cell fill, and the size of the
        // returned map is added to the running export total before the cells are written.
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter,false);
        if(datas!=null){
            totalValueSize=totalValueSize+datas.size();
        }
        olapQuerySync.refreshFixCellData(datas,counter);

        cacheSpreadManager();
    }

    /**
     * Only a negative related row counts as outside. The refreshed rows and the row itself are
     * ignored, so every mapped row is refreshed during export.
     */
    @Override
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        return relatedRow < 0;
    }

    @Override
    public boolean isExportTemplate() {
        return exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    @Override
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {
        // A null member leaves the cell as it is. Otherwise, number "A01" with name "Cash" gives
        // the cell value "A01@Cash".
        if (member != null) {
            c.setValue(memNumber + "@" + member.getName()); //导出模板用
        }
    }


    protected void setPanelVisible() {

    }

    protected void iniControl() {

    }

    @Override
    protected void hideOrShowMenu() {
    }

    /**
     * Deserialises the manager from the page cache only when the cached text contains
     * "areaManager". If it does not, null is returned and the lookup is tried again on the next
     * call.
     */
    @Override
    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager!=null){
            return ebSpreadManager;
        }

        String s = getPageCache().get("spread_mananger_cache_key");

        if (StringUtils.isNotEmpty(s)&&s.contains("areaManager")){

            ebSpreadManager= FixSpreadManagerSerializerUtil.read(s);
        }
        return ebSpreadManager;
    }

    /**
     * Intentionally empty, so changes made to the in-memory manager during export are never
     * written back to the page cache.
     */
    @Override
    public void cacheSpreadManager() {
        //导出时不缓存SpreadManager
    }

    /**
     * 保存
     */
    @Override
    public boolean beginSaveReportData() {
        // Each page view dimension key is mapped to its selected member number, and the save is
        // delegated with that map.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        Map<String, String> pageViewMemberMap = new HashMap<>(16);

        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }

        return doSaveReportData(pageViewMemberMap);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }

    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    /**
     * The POI container is built on the first call from the current workbook, fileName, sheetName
     * and exportLogId. Later changes to those fields do not affect a container that already
     * exists.
     */
    @Override
    public ISpreadContainer getspreadContainer() {
       if(spreadContainer==null){
           spreadContainer=new POISpreadContainer(this.workbook,fileName,sheetName,exportLogId);
       }
        return spreadContainer;
    }

    /**
     * Instead of opening an F7 dialog, the F7 result is stored in the container's operate map
     * under "backFloatF7Scopes", and false is returned. The cast requires the container to be a
     * POISpreadContainer.
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param,Set<Long> seletedIds) {
        ((POISpreadContainer)spreadContainer).getOperateMaps().put("backFloatF7Scopes",getF7Result(dimNumber, f7Param));
        return false;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * setSetValueNull(false) runs after the parent's handling, so it overrides whatever the parent
     * left on the event.
     */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        cellValueEvent.setSetValueNull(false);
    }


    @Override
    public String getBizEntityNumber() {
        // A null export type marks an import run, which reports a localized "import data" label
        // instead of the parent's entity number.
        if (exportTypeEnum == null) {
            //导入业务
            return ResManager.loadKDString("导入数据", "POIFixReportProcess_04",
                    "epm-eb-formplugin");

        }
        return super.getBizEntityNumber();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Hidden filters are handled first. Only a non-empty list is serialised into the page
        // cache, so a null or empty list leaves any earlier cached value in place.
        handleFilterHidden(filterMemberMap);
        if(CollectionUtils.isNotEmpty(filterMemberMap)) {
            getPageCache().put(getProcessId()+"filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }

    /**
     * 获取filter维度成员限定范围（filter和表分解条件）
     */
    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // Returns a new empty list when nothing is cached under processId + "filterMemberCache";
        // otherwise it deserialises the stored list.
        String filterInfoStr =  getPageCache().get(getProcessId()+"filterMemberCache");
        if(StringUtils.isEmpty(filterInfoStr)){
           return new ArrayList<>(16);
        }
        return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
    }

    /**
     * Holds the metric member from the most recent F7 lookup enumeration, or null before the first
     * one.
     */
    private  Member currentCellMetricMember=null;

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }

    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
        super.afterEnumSpreadF7LookUpData(metricMember);
        // Stored only after the parent's handling has finished.
        currentCellMetricMember=metricMember;
    }

}
