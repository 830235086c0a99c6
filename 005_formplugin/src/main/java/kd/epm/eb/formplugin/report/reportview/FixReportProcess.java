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

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private Map<String, Long> defaultDimMember;

    public FixReportProcess() {
    }

    public FixReportProcess(IFormPlugin parentPlugin){
        this.parentPlugin = parentPlugin;
    }

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    private static final String TOOLBARAP = "toolbarap";

    protected ITemplateModel templateModel = null;

    private String drillthrough_key;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    private String version;

    private Set<Integer> insertedRowCols = null;

    private Set<Integer> updatedRowCols = null;

    @Override
    public void initialize() {
        super.initialize();
        addF7IntoCustoms();
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Once the model is initialized, re-creating data is skipped unless the view is a preview,
        // so a rebuild keeps its refreshed rows and sync data.
        if (e != null){
            if (e.getSource() instanceof FormDataModel) {
                if(((FormDataModel)e.getSource()).isInitialized() && !this.getIsPreview()){
                    return;
                }
            }
        }

        // Cached refreshed rows, sync data and the last view area are cleared before the base
        // class builds data, so nothing from an earlier page state is reused.
        removeRefreshRows();
        clearSyncData();

        cacheLastViewArea(null);

        BgTemplate bgTemplateBaseInfo = getTemplateBaseInfo();

        if(bgTemplateBaseInfo != null){
            cacheMemberDisplayType(bgTemplateBaseInfo.getDimMemDefaultDisplayType());
        }

        setVirtualMode(true);

        // Virtual mode is switched on before the base class runs, and the row and column
        // dimensions are built only after it.
        super.afterCreateNewData(e);
        buildSpreadRowColDimension(getMemberDisplayType(), null);
        resetDimPropertyName();
        initVersion();
        hideOrShowMenu();

        // hide the sort entries of the context menu
        List<MenuItem> showItems = new ArrayList<MenuItem>(16);
        List<MenuItem> hideItems = new ArrayList<MenuItem>(16);

        // The sort entries are hidden from the context menu, and nothing is added to the shown
        // list.
        ArrayList<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND, ContextMenuItemsEnum.SLICERSORTDESCEND);
        for(ContextMenuItemsEnum contextMenuItemsEnum : contextMenuItemsEnums){
            MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
            hideItems.add(menuItem);
        }

        this.getspreadContainer().hideShowContextMenuItems(hideItems, showItems);


    }

    @Override
    protected void beforeResolveStyles() {


    }

    @Override
    protected void afterResolveStyles() {
        // Styles and locks are applied only when the spread has at least one multi-area.
        if (getSpreadManager().getMultiAreaManager() == null || getSpreadManager().getMultiAreaManager().size() == 0){
            return;
        }
        resolveSpreadLock();

        setCellStyles();

        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
    }

    private Long getCurrentReportId() {
        Long reportId = IDUtils.toLong(getPageCache().get("current_report_id"));

        // IDUtils.toLong gives 0 when no report id is cached, and the process id is used instead.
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
        String sortInfoStr = (String) getPageCache().get(getSortInfoKey());

        // Stored page sort settings take priority. If the model cache is missing or the settings
        // parse to null, the rows are left unsorted rather than falling back to the default sort.
        if (StringUtils.isNotEmpty(sortInfoStr)) {
            Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(sortInfoStr, Map.class);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());

            if (modelCache != null && sortInfoMap != null) {
                FixReportSortUtils.sortByPageConfig(floatRows, sortInfoMap, getTemplateModel(), modelCache, floatMemberInfo);
            }
        } else {
            // The default sort runs once for each float area, by index into floatRows.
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
            // getSeq is used as an index into the area's float infos, and the lookup assumes it is
            // within bounds.
            rangeType = areaRange.getFloatInfos().get(floatRow.getSeq()).getRangeType();
        }

        List<FloatRows.FloatRow> sortedRows = floatRow.getFloatRows();

        FixReportSortUtils.sortByMemberNumber(sortedRows);

        // Only range type 0 with stored float info keeps a recorded order; any other range keeps
        // the member-number order from the previous step.
        if (rangeType != 0 || CollectionUtils.isEmpty(floatMemberInfo) || floatMemberInfo.size() <= 0) {
            return;
        }

        for (FloatRows rows : floatMemberInfo) {
            // The matching relies on FloatRows.equals. Both loops below rely on FloatRow equals
            // and hashCode for the set lookups.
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

                    // Recorded rows with a different number of column items than the area's float
                    // dimensions are dropped, so a layout change cannot restore stale rows.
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
                // queryFloatRow is the list held by floatRow, so the new order is written back in
                // place: recorded rows first, then newly queried rows in their current order.
                queryFloatRow.clear();
                queryFloatRow.addAll(recordFloatRow);
                queryFloatRow.addAll(notInRecord);
            }
        }
    }

    private IMultiAreaSetting getAreaRange(FloatRows floatRow) {
        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();

        for (IMultiAreaSetting areaRange : areaRanges) {
            // The area is matched by the text before ':' in its range string, which equals the
            // float row number.
            if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
                return areaRange;

            }
        }

        return null;
    }


    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        // The flag stops refreshCellData from caching the spread manager during the first load. It
        // is reset only on the normal path; the early return above leaves it set.
        isFirstRefreshData = true;
        super.firstRefreshData();
        removeRefreshRows();
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(),
                getSpreadManager(),
                getspreadContainer(),
                getModelCacheHelper()
        );

        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());

        Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
        if(orgMember != null){
            olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
            olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
            setCurrentEntityLongNumber(orgMember.getLongNumber());
        }

        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();

        // With no float members, the cached area float members are cleared so a later refresh does
        // not reuse members from another page.
        if (floatRows == null || floatRows.size() <= 0) {
            getPageCache().remove("areaFloatMembers");
            return;
        }

        sortFloatRows(floatRows);

        // The first load covers only rows 0 to 100 and columns 0 to 50. This area is cached as the
        // last view area so later refreshes can continue from it.
        OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, 100, 0, 50);

        cacheLastViewArea(viewArea);
        refreshCellData(false, viewArea, false, floatRows);

        // The flag is cleared only after the refresh, so refreshes that follow do cache the spread
        // manager.
        isFirstRefreshData = false;
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        if (StringUtils.isNotEmpty(serial)) {
            // The cached default members are read once and then removed, so they apply to a single
            // spread load.
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        }
    }

    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData) {
        refreshCellData(isSave, viewArea, needSyncRefreshData, null);
    }

    public List<FloatRows> getFloatMemberInfo() {
        try {

            Long taskProId = getCurrentReportId();
            String pageMembersKey = getPageMembersKey();

            // Float member info is found by report id and a LIKE match on the page-members key,
            // and only one record is loaded.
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

            // Any load or decode failure is logged and returns null, the same as no record, so
            // callers fall back to the default order.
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

        // Nothing is refreshed without a view area or area ranges, and the refreshed rows are not
        // cached in that case either.
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }

        refreshFloatMembers(viewArea, floatRows);

        // Empty total float rows are hidden right after the float members are refreshed and before
        // the data query.
        hiddenEmptyTotalFloatRow(floatRows);

        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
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

            Set<Long> bizRuleSet = getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());

            if(isFormRelationGraph){
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }

            Counter counter = new Counter();
            Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);

            if (logCacheEnabled()) {
                getPageCache().put("queryDataInput", SerializationUtils.toJsonString(allDimMems));
                getPageCache().put("queryDataOutput", SerializationUtils.toJsonString(datas));
            }
            olapQuerySync.refreshFixCellData(datas, counter);

            // The tip appears only for a refresh starting at row 0, so scrolling to later areas
            // does not show it again.
            if(isFormRelationGraph && viewArea.getStartrow() == 0 && !olapQuerySync.isFindRelationGraphPointCell()){
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u6570\u636e\u8f83\u591a\uff0c\u65e0\u6cd5\u51c6\u786e\u5b9a\u4f4d\u5355\u5143\u683c\u3002","FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
            }


            if (!isFirstRefreshData) {
                cacheSpreadManager();
            }

            memPermStyleControl(viewArea);

        }else {
            if(isFormRelationGraph && viewArea.getStartrow() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u7ef4\u7684\u7ec4\u5408\u4e0b\u65e0\u6cd5\u5339\u914d\u5230\u8054\u67e5\u6570\u636e\uff0c\u8bf7\u5207\u6362\u9875\u9762\u7ef4\u6210\u5458\u3002","FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
            }
        }

        // The refreshed area is recorded whether or not any data was found, so it is not queried
        // again.
        cacheRefreshRows(viewArea);

        hideOrShowMenu();


    }


    /**
     * Hides the empty rows of float areas on total reports.
     **/
    private void hiddenEmptyTotalFloatRow(List<FloatRows> floatRows) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        // Rows are hidden only when there is one area or the areas overlap by column; otherwise
        // hiding whole spread rows would also hide another area's rows.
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

            // The leaf check uses the page members' dimension views when the spread manager has
            // them. getValue() is used here without a null check, unlike the line above.
            boolean notLeaf = !DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews,
                    dimEntry.getValue().isIsleaf(), dimNumber, memNumber, null);

            if (notLeaf){
                isTotalReport = true;
                break;
            }
        }
        // A detail report, where all page members are leaves, is still handled when every float
        // range of every area has range type 1.
        if (!isTotalReport){
            // otherwise only go on when every float range is of type 1
            boolean isAllTotalRow = true;
            for(IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()){
                if (!isAllTotalRow){
                    break;
                }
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
        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);
        Set<String> floatNumber = floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Set<Integer> floatSeq = floatRows.stream().map(x -> x.getSeq()).collect(Collectors.toSet());
        // Rows to hide are collected over all areas first and hidden in one call at the end, so an
        // index added twice is hidden once.
        for(IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()){

            // colSize grows by each area's column-dimension count before that area's rows are
            // placed, so every hidden-row index is shifted up by the column dimensions of this and
            // all earlier areas.
            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())){
                continue;
            }

            boolean onlyOneFloatInfos = areaRange.getFloatInfos().size() < 2;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            // floatRows was checked as non-empty at the top, so this branch is not reached from
            // the start of this method.
            if (CollectionUtils.isEmpty(floatRows)){
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for(int i = 0 ; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; i++){
                        // With a single float range in the area, no row of it is ever hidden; only
                        // areas with two or more ranges drop rows.
                        if (!onlyOneFloatInfos){
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;
            }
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
                    for (FloatRows floatRow : floatRows) {
                        if (!floatRow.getNumber().equals(areaRange.getAreaRangeStart()) || i != floatRow.getSeq()) {
                            continue;
                        }
                        if (CollectionUtils.isEmpty(floatRow.getFloatRows())){
                            for(int j = 0 ; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; j++){
                                if (!onlyOneFloatInfos){
                                    rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                }
                            }
                            continue;
                        }
                        // A float range spans rowEnd_offset - row_offset + 1 template rows. A
                        // range with offsets 2..4 holds 3 rows: 3 queried rows give false here and
                        // nothing is hidden, while 4 rows give true.
                        boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                        // fewer rows than the template holds: hide the unused ones
                        if (!needInsertRow){
                            // Rows from the queried count up to the last template row stay empty
                            // and are hidden. With offsets 2..4 and one queried row, relative rows
                            // 1 and 2 are hidden.
                            for(int j = floatRow.getFloatRows().size() ; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; j++){
                                if (!onlyOneFloatInfos){
                                    rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                }
                            }
                            continue;
                        }
                        // For range type 0, the row just after the queried rows is hidden as well,
                        // and the spread grows by the surplus. With offsets 2..4 and 5 queried
                        // rows, insertCount grows by 5 - 2 = 3.
                        if (0 == floatInfo.getRangeType() && needInsertRow){
                            if (!onlyOneFloatInfos){
                                rowIndex.add(absolutePosPoint.y + floatRow.getFloatRows().size() + floatInfo.getRow_offset() + insertCount - colSize);
                            }
                            // insertCount carries the rows added by earlier ranges, so later row
                            // indexes in this and following areas are pushed down by that amount.
                            insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                            continue;
                        }
                        // Range type 1 adds one row fewer to the running offset than type 0 for
                        // the same row count.
                        if (1 == floatInfo.getRangeType() && needInsertRow){
                            insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                        }
                    }
                }
            }else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for(int i = 0 ; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() ; i++){
                        if (!onlyOneFloatInfos){
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        this.getspreadContainer().setRowsVisible(new ArrayList<>(rowIndex),false);
        return;
    }
}
