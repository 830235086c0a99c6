/*
 * Base form plugin for spreadsheet views. It registers a spread action service when the plugin
 * initializes. It keeps its working state (spread manager, selector, refreshed row numbers, last
 * view area, sync sheet) in the page cache, and each getter lazily restores its piece on first
 * access in a new plugin instance. For incremental data loading, cacheRefreshRows records which
 * rows have been fetched, and isViewDataRefreshed and viewAreaToRefresh use that record to decide
 * what still needs loading. On teardown, destory writes a deferred spread manager back to the
 * cache and clears the model cache context.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * cellClick and cellValueUpdate are left empty here so subclasses can override only the events
 * they handle.
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin implements IReportModelSupport, SpreadActionListener, ISpreadBaseSupport,CommonMethod {
    /**
     * In-memory working copy of the spread manager; it stays null until set or restored from the
     * page cache, and it must be written back with cacheSpreadManager to persist changes.
     */
    protected IEbSpreadManager ebSpreadManager = null;
    protected ISpreadContainer spreadContainer = null;
    private SpreadSelector spreadSelector = null;
    private static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";
    public static final String SPREAD_MANANGER_CACHE_KEY = "spread_mananger_cache_key";
    private static final Log logger = LogFactory.getLog(AbstractSpreadPlugin.class);

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void initialize() {
        super.initialize();
        initService();
    }

    public void initService() {
        // The service is registered under ISpreadAction; subclasses can override
        // getSpreadDataModelService to supply a different implementation.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
    }

    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, getSpreadKey());
    }


    @Override
    public IEbSpreadManager getSpreadManager() {
        // Returns the live instance when present; otherwise it deserializes from the cache, and
        // the result stays null if nothing has been cached yet.
        if (ebSpreadManager != null) return ebSpreadManager;
        String serial = getPageCache().get(SPREAD_MANANGER_CACHE_KEY);
        if (StringUtils.isNotEmpty(serial)) {
            ebSpreadManager = EbSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    /**
     * Set by a deferred cacheSpreadManager(true) call, then consumed and reset in destory.
     */
    protected boolean isCacheSpreadManager = false;

    /**
     * @param isDefer true: 暂不设置缓存，最后在destory()中缓存,false:立即缓存
     */
    public void cacheSpreadManager(boolean isDefer) {
        if (isDefer) {
            isCacheSpreadManager = true;
        } else
            try {
                // A null manager stores null under the key, dropping the previous serial. Only the
                // cache-size-exceeded error code is rethrown, as a business message asking the
                // user to narrow the member range.
                getPageCache().put(SPREAD_MANANGER_CACHE_KEY, ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
            } catch (KDException e) {
                if (e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())) {
                    throw new KDBizException(ResManager.loadKDString("当前报表大小超出限制，请缩小维度成员范围或联系运维人员增加系统缓存最大值限制。", "EbSpreadManager_2", "epm-eb-spread", new Object[0]));
                }
            }
    }

    @Override
    public void cacheSpreadManager() {
        cacheSpreadManager(false);
    }

    public String getSpreadManagerSerial() {
        // Prefers a fresh serialization of the live manager; the cached serial is used only when
        // no manager has been loaded in this instance.
        if (ebSpreadManager == null) {
            return getPageCache().get(SPREAD_MANANGER_CACHE_KEY);
        } else {
            return EbSpreadManagerSerializerUtil.toJson(ebSpreadManager);
        }
    }


    @Override
    public ISpreadContainer getspreadContainer() {
        // Created once per plugin instance and bound to the view and the spread key.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        // The selector is stored as a byte-serialized string, so it is restored with
        // ObjectSerialUtil rather than JSON.
        if (spreadSelector == null) {
            String serial = this.getPageCache().get(SPREAD_SELECTOR_CACHE_KEY);
            if (StringUtils.isNotEmpty(serial)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    @Override
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        // Unlike the spread manager, the selector is written to the cache immediately on every
        // set.
        cacheSpreadSelector();
    }

    @Override
    public void cacheSpreadSelector() {
        if (spreadSelector == null) {
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, null);
        } else {
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }


    @Override
    public void cellClick(SpreadSelector selector) {
        // 实现在子类中
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // 实现在子类中
    }

    /**
     * Row numbers whose data has already been fetched, mirrored as JSON under "refreshDataRows";
     * null means not yet loaded from the cache.
     */
    protected Set<Integer> refreshRows;

    protected void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        // Loads the existing set first so that new rows are added to it rather than replacing it.
        getRefreshedRows();
        // The range is inclusive, so a view area with rows 10..19 adds ten row numbers; columns
        // are ignored.
        for (int i = viewArea.getStartrow(); i <= viewArea.getEndrow(); i++) {
            refreshRows.add(i);
        }
        getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(refreshRows));
    }

    public void cacheRefreshRows(int startRow, int endRow) {
        // The column bounds 0..100 do not matter here, because cacheRefreshRows reads only the row
        // range.
        cacheRefreshRows(new OlapQuerySync.ViewArea(startRow, endRow, 0, 100));
    }

    /**
     * 缓存已经刷新过的行
     */
    public void cacheRefreshRows(Set<Integer> rows) {
        // Replaces the whole set; passing null clears the cache entry and resets the field to an
        // empty set.
        refreshRows = rows;
        if (rows != null) {
            getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(rows));
        } else {
            removeRefreshRows();
        }
    }


    /**
     * 已经刷新过的行
     */
    protected Set<Integer> getRefreshedRows() {
        if (refreshRows != null) return refreshRows;
        String serial = getPageCache().get("refreshDataRows");
        if (StringUtils.isNotEmpty(serial)) {
            refreshRows = SerializationUtils.fromJsonString(serial, Set.class);
        } else {
            // An empty set is used so that callers can add to it without a null check.
            refreshRows = new HashSet<>();
        }
        return refreshRows;
    }

    protected void removeRefreshRows() {
        getPageCache().remove("refreshDataRows");
        refreshRows = new HashSet<>();
    }


    /**
     * 当前显示区域是否已经被取数过
     * 视图区域
     * 行号连续，且视图区域在已取过的行号范围内
     */
    protected boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        // Example: rows {3,4,5,6} give min 3 and max 6, and 6-3 equals 4-1, so they are
        // contiguous; a view of 4..6 returns true and a view of 5..8 returns false. Rows {3,5}
        // fail the contiguity check because 2 does not equal 1.
        Set<Integer> rows = getRefreshedRows();
        if (rows == null || rows.isEmpty()) return false;
        if (viewArea == null) return false;
        // get() cannot fail here because an empty set has already returned false.
        Integer minRow = rows.stream().min(Integer::compareTo).get();
        Integer maxRow = rows.stream().max(Integer::compareTo).get();
        boolean noJumpRows = (maxRow - minRow) == rows.size() - 1;
        return noJumpRows && (minRow <= viewArea.getStartrow() && maxRow >= viewArea.getEndrow());
    }

    /**
     * 基于已经刷新过的行，计算当前需要刷新的区域,
     * 返回的预处理过的区域是一个连续行号的区域，从第一个没有刷新过的行开始，长度等于原来区域的长度，
     * 保证按顺序递进式的加载余下行
     */
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea) {
        // A null area falls through and is returned as null.
        if (viewArea != null) {
            int startRow = viewArea.getStartrow();
            int endRow = viewArea.getEndrow();
            // count is the row span minus one, so the returned area covers the same number of rows
            // as the requested one.
            int count = endRow - startRow;
                refreshRows = getRefreshedRows();
                int notRefreshedRowStart = startRow;
                boolean isAllRowsRefreshed = true;
                // Scans for the first unfetched row. Example: view 0..9 with rows {0..4} refreshed
                // gives start 5 and returns 5..14 with the same columns; if all of 0..9 are
                // refreshed, the method returns null and nothing is loaded.
                for (int i = startRow; i <= endRow; i++) {
                    if (!refreshRows.contains(i)) {
                        notRefreshedRowStart = i;
                        isAllRowsRefreshed = false;
                        break;
                    }
                }
                if (isAllRowsRefreshed) {
                    logger.info("viewAreaToRefresh:all rows refreshed: " + viewArea);
                    return null;
                } else {
                    OlapQuerySync.ViewArea viewAreaToRefresh = new OlapQuerySync.ViewArea(
                            notRefreshedRowStart, notRefreshedRowStart + count
                            , viewArea.getStartcol(), viewArea.getEndcol());
                    logger.info(String.format("viewAreaToRefresh:resetting %s to %s, count=%s, refreshRows=%s"
                            , viewArea, viewAreaToRefresh, count, refreshRows));
                    return viewAreaToRefresh;
                }
        }
        return viewArea;
    }

    /**
     * A null area removes the entry, so getLastViewArea then returns null.
     */
    protected void cacheLastViewArea(OlapQuerySync.ViewArea viewArea) {
        if (viewArea == null) {
            getPageCache().remove("lastViewArea");
        } else {
            getPageCache().put("lastViewArea", ObjectSerialUtil.toByteSerialized(viewArea));
        }
    }

    protected OlapQuerySync.ViewArea getLastViewArea() {
        String serial = getPageCache().get("lastViewArea");
        if (StringUtils.isNotEmpty(serial)) {
            return (OlapQuerySync.ViewArea) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    /**
     * Writes to the page cache identified by pageid, not necessarily this page. The sheet is
     * wrapped in a one-sheet book so the spread manager serializer can be reused, and
     * getSyncSheetValue reads sheet 0 back.
     */
    protected void cacheSyncData(ISheet sync_sheet, String dataunit, String pageid) {
        PageCache pageCache = new PageCache(pageid);
        IEbSpreadManager ebSpreadManager = new EbSpreadManager();
        ebSpreadManager.setEbook(new EBook());
        ebSpreadManager.getEbook().addSheet(sync_sheet);
        pageCache.put("syncSheetValue", EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        pageCache.put("syncSheetUnit", dataunit);
    }

    protected void clearSyncData() {
        getPageCache().remove("syncSheetValue");
        getPageCache().remove("syncSheetUnit");
        // Also removes the syncAllDataFinished flag along with the sheet and data unit.
        getPageCache().remove("syncAllDataFinished");
    }

    protected ISheet getSyncSheetValue() {
        String serial = getPageCache().get("syncSheetValue");
        if (StringUtils.isEmpty(serial)) {
            return null;
        }
        // Mirrors cacheSyncData: the cached value is a whole serialized manager whose book holds
        // the synced sheet at index 0.
        IEbSpreadManager ebSpreadManager_temp = EbSpreadManagerSerializerUtil.read(serial);
        if (ebSpreadManager_temp != null) {
            return ebSpreadManager_temp.getEbook().getSheet(0);
        }
        return null;
    }

    protected String getSyncSheetUnit() {
        return getPageCache().get("syncSheetUnit");
    }

    /**
     * Returns true for the eb_reportqueryprocess form, or for eb_executetask when the role
     * parameter is "supervisor" or the approveBill parameter is non-empty.
     */
    protected boolean canQuickAnalyze() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // 支持该功能的页面为：数据填报(查看)和执行任务(审核系统经理)
        return ("eb_reportqueryprocess".equals(formId) ||
                ("eb_executetask".equals(formId) && ("supervisor".equals(formShowParameter.getCustomParam("role")) || StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("approveBill")))));
    }

    @Override
    public void destory() {
        super.destory();
        ModelCacheContext.remove();
        if (isCacheSpreadManager) {
            getPageCache().put(SPREAD_MANANGER_CACHE_KEY, ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }
        isCacheSpreadManager = false;
    }


    /**
     * 显示名
     * @param cell
     * @param memName
     * @param longDisplayDimNums 长名维度编码
     */
    protected void setCellValueByDisplayType(int dimMemShowType, ECell cell, String memName, List<String> longDisplayDimNums) {
        // An empty member name leaves the cell unchanged, so the long-name pass below is skipped
        // as well.
        if(StringUtils.isEmpty(memName)){
            return;
        }
        Object simpleName = cell.getUserObject("simplename");
        Object memNum = cell.getUserObject("number");
        Object longName = cell.getUserObject("longname");
        Object longNumber = cell.getUserObject("longnumber");
        //处理短名或者长名为空时的处理
        if (simpleName == null || StringUtils.isEmpty(simpleName.toString())){
            simpleName = memName;
        }
        if (longName == null || StringUtils.isEmpty(longName.toString())){
            longName = memName;
        }

        // Property cells show typenum#properytnum in place of the member number; this also becomes
        // the long-number fallback below.
        if(DimPropertyHelper.checkPropertyCell(cell)){
            memNum = cell.getUserObject("typenum") +"#"+ cell.getUserObject("properytnum");
        }

        if (longNumber == null || StringUtils.isEmpty(longNumber.toString())){
            longNumber = memNum;
        }
        //显示名：名称、简称、编码、名称+编码、简称+编码
        if (MemberDisplayTypeEnum.NAME.getIndex() == dimMemShowType || MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemShowType) {
            cell.setValue(memName);
        } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == dimMemShowType)
        {
            cell.setValue(simpleName);
        } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == dimMemShowType || MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemShowType) {
            cell.setValue(memNum);
        }  else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == dimMemShowType || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemShowType) {
            cell.setValue(memName + ":" + memNum);
        } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == dimMemShowType){
            cell.setValue(simpleName + ":" + memNum);
        }
        setCellValueByLongDisplayType(dimMemShowType, cell, longDisplayDimNums, longName, longNumber);
    }

    protected void setCellValueByLongDisplayType(int dimMemShowType, ECell cell, List<String> longDisplayDimNums, Object longName, Object longNumber) {
        // Without a list of long-display dimensions, the short value written by
        // setCellValueByDisplayType stays in the cell.
        if(cell == null || CollectionUtils.isEmpty(longDisplayDimNums)){
            return;
        }
        Object dimnum = cell.getUserObject("dimnumber");
        // dimnumber must be a String to match; only the three long display types overwrite the
        // cell value.
        if (dimnum instanceof String && longDisplayDimNums.contains(dimnum.toString())) {
            if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemShowType) {
                cell.setValue(longNumber);
            } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemShowType) {
                cell.setValue(longName);
            } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemShowType) {
                cell.setValue(longName+":"+longNumber);
            }
        }
    }




    /**
     * Logs against the form's app id and the model's entity type name, both resolved on each call.
     */
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber() , opName, opDescription);
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

}
