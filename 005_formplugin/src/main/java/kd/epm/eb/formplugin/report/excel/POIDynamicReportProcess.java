/*
 * Runs the dynamic report process against an Apache POI workbook instead of a view. The
 * constructors or setters supply the container, sheet name, refresh flag, export log id and size
 * limit. The overrides keep that container through initialize, build one lazily from the workbook
 * when none is given, and turn the view-only steps into no-ops. The import flag switches off
 * spread lock resolution and changes the reported business entity.
 */
package kd.epm.eb.formplugin.report.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 动态报表在服务端（POI）的处理：导出时把报表渲染到工作簿，导入时从工作簿读取数据。
 * 与 POIFixReportProcess 对应，没有界面，不缓存 SpreadManager。
 */
public class POIDynamicReportProcess extends DynamicReportProcess {

    /**
     * Stays null unless setWorkbook is called; it is only used when getspreadContainer has to
     * create a container.
     */
    private XSSFWorkbook workbook = null;

    private String fileName = null;

    private String sheetName = null;

    private boolean isRefreshData = true;

    private Long exportLogId;

    /**
     * Default of 2,000,000 when the shorter constructors are used; only the export constructor
     * overrides it.
     */
    private int maxExportSize = 2000000;

    /**
     * 是否导入数据
     */
    private boolean isImportData = false;

    /**
     * Last metric member passed to afterEnumSpreadF7LookUpData; null until that hook first runs.
     */
    private Member currentCellMetricMember = null;

    public POIDynamicReportProcess() {
    }

    /**
     * Export constructor: workbook and file name stay null here, so the lazy container in
     * getspreadContainer would be built without them.
     */
    public POIDynamicReportProcess(Long exportLogId, POISpreadContainer spreadContainer, String sheetName,
                                   boolean isRefreshData, int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.sheetName = sheetName;
        this.isRefreshData = isRefreshData;
        this.maxExportSize = maxExportSize;
    }

    public POIDynamicReportProcess(POISpreadContainer spreadContainer, String sheetName, boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.sheetName = sheetName;
        this.isRefreshData = isRefreshData;
    }

    /** The dynamic report's initialize puts a view's spreadsheet container in place; the export's POI container stays. */
    @Override
    public void initialize() {
        // Saved before the parent call and restored after it; when nothing was set, whatever the
        // parent leaves in place is kept.
        ISpreadContainer container = this.spreadContainer;
        super.initialize();
        if (container != null) {
            this.spreadContainer = container;
        }
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // The container is created lazily from the current workbook, file name and sheet name.
        if (spreadContainer == null) {
            // Created only once; later changes to workbook, fileName or sheetName do not reach an
            // existing container unless setSpreadContainer(null) clears it first.
            spreadContainer = new POISpreadContainer(this.workbook, fileName, sheetName, exportLogId);
        }
        return spreadContainer;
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

    @Override
    protected void firstRefreshData() {
        // With refresh turned off, the parent's first data load is not run at all.
        if (!isRefreshData) {
            return;
        }
        super.firstRefreshData();
    }

    @Override
    protected void resolveSpreadLock() {
        // Spread lock resolution is skipped while importing data.
        if (!isImportData) {
            super.resolveSpreadLock();
        }
    }

    /**
     * These view-only steps have no panel, controls or menu to act on here, so they are empty.
     */
    @Override
    protected void setPanelVisible() {
    }

    @Override
    protected void iniControl() {
    }

    @Override
    protected void hideOrShowMenu() {
    }

    @Override
    public void cacheSpreadManager() {
        //导出时不缓存SpreadManager
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        // Set after the parent has handled the event, so it overrides whatever set-null flag the
        // parent left.
        cellValueEvent.setSetValueNull(false);
    }

    @Override
    public String getBizEntityNumber() {
        // An import run reports the fixed import label as its business entity.
        if (isImportData) {
            return ResManager.loadKDString("导入数据", "POIFixReportProcess_04", "epm-eb-formplugin");
        }
        return super.getBizEntityNumber();
    }

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }

    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
        super.afterEnumSpreadF7LookUpData(metricMember);
        // Recorded after the parent hook, so getCurrentCellMetricMember returns the member from
        // the most recent enumeration.
        currentCellMetricMember = metricMember;
    }
}
