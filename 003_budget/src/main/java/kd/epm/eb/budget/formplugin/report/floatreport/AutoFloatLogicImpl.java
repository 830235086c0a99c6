/*
 * Grows and shrinks the floating rows or columns on the first sheet of a spreadsheet report so
 * they match the records returned for each dynamic range, then writes member labels and values
 * into the cells. autoFloat queries result sets keyed by each base point's original range and
 * walks positions and their base points in sorted order. For each base point it gathers rows,
 * filters them by fixed and floated members, matches them against lines already on the sheet,
 * deletes or inserts lines, and labels the new ones. The current position, base point, filtered
 * row list, member and org name maps and the company row tables are fields set per base point and
 * read by the helpers, so those helpers only work inside that loop. Sheet changes go to an
 * AbstractMultiReportPlugin when one is given; otherwise this class edits the SpreadManager
 * itself, shifts area ranges, marks special cells and informs the client, caching
 * index-to-base-point matches in the page cache between calls.
 */
package kd.epm.eb.budget.formplugin.report.floatreport;

import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;
import kd.epm.eb.budget.formplugin.report.style.adjust.FloatDataProvider;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebBusiness.sql.DimGroupKey;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.MemberGroupKey;
import kd.epm.eb.ebBusiness.sql.Row;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.MDDataHandleService;
import kd.epm.eb.ebSpread.model.dao.Tuple;

/**
 * Either plugin or abplugin is set, depending on the constructor; every helper picks its path by
 * testing plugin for null.
 */
public class AutoFloatLogicImpl {


    /**
     * Set only by the report-plugin constructor; when non-null, sheet edits, line inserts and
     * cell-map packing go through it.
     */
    private AbstractMultiReportPlugin plugin;
    /**
     * Set only by the second constructor; its page cache, model id and EPM flag are used when
     * plugin is null.
     */
    private AbstractBaseFormPlugin abplugin;
    /**
     * Read by getRows only when plugin is null; otherwise the plugin supplies its own template
     * model.
     */
    private TemplateModel templateModel;
    /**
     * Used when plugin is null to mark special cells and to send row or column operations to the
     * spread control named by spread_key.
     */
    private IFormView view;
    private String spread_key;
    private SpreadManager sm;
    /**
     * Client update maps of row, column and value gathered during autoFloat; a new list is made at
     * the start of each run and sent only when isBase64 is true.
     */
    private List<Map<String, Object>> cellValues;
    /**
     * Member details per dimension number and member number, read through the name and number
     * keys; rebuilt by collectMemMsg for each floated group before labels are written.
     */
    private Map<String, Map<String, Map<String, String>>> result;
    /**
     * Entity member number to display name for the current rows, used for the org column.
     */
    private Map<String, String> orgname;
    /**
     * Entity number of the report; stands in for the entity when a cell has none, and rows of
     * other entities are flagged against it.
     */
    private String reportOrgNumber;
    /**
     * Rows for the current base point or fixed-member line; filterFloatDim and checkHasFloat
     * shrink or rebuild this same list in place, and the insert and write steps use what remains.
     */
    private List<Row> rowslimitfix;
    private PositionInfo positionInfo;
    /**
     * Cursor for the base point being processed; getDmNumberLis, getRows and the float helpers
     * read it instead of taking a parameter.
     */
    private BasePointInfo basePointInfo;
    private IRelaMembSupplier<String, String> relaMembSupplier;
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Rows grouped by my-company member number; set to null before each base point and built on
     * first need by filterFloatDim.
     */
    private Multimap<String, Row> mcMap;
    /**
     * Rows grouped by intercompany member number, built before filterFloatDim runs and used to
     * filter every floated dimension other than my-company.
     */
    private Multimap<String, Row> icMap;

    /**
     * Report-plugin mode: sheet model and client changes go through the plugin, which also
     * supplies the spread key, template model and model id.
     */
    public AutoFloatLogicImpl(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
        this.sm = plugin.getSpreadModel();
    }
    /**
     * Form-plugin mode: this class edits the given SpreadManager and view itself and keeps its
     * index matches in the plugin's page cache.
     */
    public AutoFloatLogicImpl(AbstractBaseFormPlugin plugin,SpreadManager sm,IFormView view,String spread_key,TemplateModel templateModel) {
        this.abplugin = plugin;
        this.sm = sm;
        this.view = view;
        this.spread_key = spread_key;
        this.templateModel=templateModel;
    }
    
    /**
     * Passed to the result-set query in autoFloat, so it takes effect only when set before that
     * call.
     */
    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    /**
     * isBase64 decides whether collected cell updates are pushed to the client; orgNumber becomes
     * the report entity used when matching and flagging rows. The value fill runs once after every
     * base point has been floated, so it sees the final layout.
     */
    public void autoFloat(boolean isCsl, boolean isBase64, String orgNumber) {
        reportOrgNumber = orgNumber;
        AbstractBaseFormPlugin currentPlugin;
        if (plugin == null) {
            currentPlugin = abplugin;
        } else {
            currentPlugin = plugin;
        }
        // Result sets are keyed by a base point's original dynamic range, with a second set under
        // the same key plus unleaf; the direction flag comes from the page cache.
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(sm, getModelId(), FloatLogicImpl.isDirectHoriz(currentPlugin.getPageCache()), relaMembSupplier);
        cellValues = new ArrayList<>();
        // Names are filled in before any member is built from these dimensions.
        fillBackDimName();
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), FloatLogicImpl.isDirectHoriz(currentPlugin.getPageCache()))) {
            positionInfo = ps;
            // A position without base points has nothing to float.
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) continue;
            for (BasePointInfo bpi : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())
            ) {
                basePointInfo = bpi;
                List<String> dmNumberLis = getDmNumberLis();
                // Null means the base point has no fixed-member lines, so there is no key to group
                // rows by.
                if (dmNumberLis == null) continue;
                List<Row> rows = getRows(isCsl, setmap);
                // An empty row list resets the area to its original lines only when neither result
                // set for the range has records and the area holds at least one data cell;
                // otherwise the sheet is left as it is.
                if (rows.isEmpty()){
                    if(isNoRecord(setmap,bpi)&&!isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))){
                        clearNoValueRowOrCol();
                    }
                    continue;
                }
                // NONSUPPORT writes one line per row for each fixed-member line, with an org name;
                // other summary ways write one line per distinct floated-member combination.
                if (positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
                    checkAndFloatForDifferentOrg(dmNumberLis, rows);
                } else {
                    checkAndFloat(dmNumberLis, rows, currentPlugin.getPageCache());
                }
            }
        }
        // Values are written after all inserts and deletes, when cell positions no longer move.
        fillValue2Cell(setmap);
        if (isBase64) {
            // The spread key comes from the plugin in report-plugin mode, otherwise from the
            // constructor.
            SpreadClientInvoker.invokeUpdataValueMethod(currentPlugin.getClientViewProxy(), plugin == null ? spread_key : plugin.getSpreadKey(), cellValues);
        }
    }

    /**
     * 为没有名称的浮动维度从模型缓存回填名称
     */
    private void fillBackDimName() {
        // Collects every inner-line dimension with no name across all positions and base points,
        // then looks each one up in the model cache; dimensions the cache does not know keep a
        // null name.
        List<IDimension> noNameDim=new ArrayList<>(16);
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        for(PositionInfo positionInfo:postionInfoSet){
            List<BasePointInfo> basePoints = positionInfo.getBasePoints();
            for(BasePointInfo basePointInfo:basePoints){
                List<BasePointInnerLineInfo> basePointInnerLineInfo = basePointInfo.getBasePointInnerLineInfo();
                for(BasePointInnerLineInfo innerLineInfo:basePointInnerLineInfo){
                    IDimension dimension = innerLineInfo.getDimension();
                    if(dimension.getName()==null){
                        noNameDim.add(dimension);
                    }
                }
            }
        }
        if(!noNameDim.isEmpty()){
            long modelId = getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for(IDimension dimension:noNameDim){
                Dimension cacheDim = modelCacheHelper.getDimension(dimension.getNumber());
                if(cacheDim!=null)dimension.setName(cacheDim.getName());
            }
        }
    }

    /**
     * True only when both the plain and the unleaf result sets for the base point's original range
     * are missing or hold no records.
     */
    private boolean isNoRecord(Map<String, MDResultSet> valueMap,BasePointInfo bp){
        MDResultSet rs = valueMap.get(bp.getOriginalDynaRange());
        boolean isNoRecord=rs==null||rs.getCount()<=0;
        rs = valueMap.get(bp.getOriginalDynaRange()+"unleaf");
        return isNoRecord&&(rs==null||rs.getCount()<=0);
    }

    /**
     * The walk stops at the first data-domain cell, so the recorder ends true exactly when one was
     * found; a range with no such cell gives true. The recorder is used because the lambda cannot
     * assign a local.
     */
    private boolean isBlankAreaNoCrossDimCell(RangeModel range){
        Recorder<Boolean>bool=new Recorder<>(false);
        getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(),range.getY_end(),range.getX_start(),range.getX_end(),cell->{
            bool.setRecord(cell.isMdDataDomain());
            return cell.isMdDataDomain();
        });
        return !bool.getRecord();
    }


    /**
     * Merges the value maps of both result sets of every base point into one map keyed over the
     * area's row and column dimensions, then writes them to the sheet in one call. Positions with
     * no base points, or with no row or no column tuples, add nothing; a key seen again overwrites
     * the earlier value, so later base points win.
     */
    private void fillValue2Cell(Map<String, MDResultSet> valueMap) {
        List<Tuple<String, String>> rowTuples = null, colTuples = null;
        MDResultSet rs = null;
        Map<String, Object> allSets = new HashMap<>();
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            if (e.getKey().getBasePoints() == null || e.getKey().getBasePoints().isEmpty()) continue;
            rowTuples = MDDataHandleService.genTuples(sm.getAreaManager().getRowDimDoman(e.getKey()));
            colTuples = MDDataHandleService.genTuples(sm.getAreaManager().getColDimDomain(e.getKey()));
            if (rowTuples.size() == 0 || colTuples.size() == 0) continue;
            List<String> selectDimKey = MDDataHandleService.genDimKeySet(new List[]{rowTuples, colTuples});
            for (BasePointInfo bp : e.getKey().getBasePoints()) {
                rs = valueMap.get(bp.getOriginalDynaRange());
                if (rs != null) allSets.putAll(rs.asMap("", selectDimKey));
                rs = valueMap.get(bp.getOriginalDynaRange()+"unleaf");
                if (rs != null) allSets.putAll(rs.asMap("", selectDimKey));
            }
        }
        MDDataHandleService.updateCellValues(sm, allSets, false);
    }

    /**
     * Returns a floated area to its original size by inserting fresh lines and deleting the old
     * ones. Example, vertical: original range rows 5..6 (two lines), current range rows 5..9. Two
     * rows are inserted at 9, pushing old row 9 to 11; rows 5..8 and 11 are then deleted, leaving
     * the two new rows. Both sheet changes are sent only in report-plugin mode.
     */
    private void clearNoValueRowOrCol() {
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange=new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<>(10);
        List<Integer>insertdata=new ArrayList<>(10);
        // Number of lines in the original range along the float direction; X_start 2 and X_end 3
        // give 2.
        int originacolorrow = basePointInfo.isDirectHoriz() ? originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1 : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;
        if (basePointInfo.isDirectHoriz()) {
            for (int i = rangeModel.getX_start(); i < rangeModel.getX_end(); i++) {
                deledata.add(i);
            }
            // The extra index is the old last column, which is shifted past the original lines
            // that are first re-inserted at the range end, and is removed with the others.
            deledata.add(rangeModel.getX_end()+originacolorrow);
        } else {
            for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getY_end()+originacolorrow);
        }
        int start2insert=basePointInfo.isDirectHoriz()?rangeModel.getX_end():rangeModel.getY_end();
        for(int i=0;i<originacolorrow;i++){
            insertdata.add(start2insert);
        }
        {
            // Row inserts are flagged contiguous, column inserts are not.
            AskExcuteInfo insexcuteinfo=basePointInfo.isDirectHoriz()?new AskExcuteInfo(1,RowColExcuteEnum.INSERTCOL, insertdata):new AskExcuteInfo(0,RowColExcuteEnum.INSERTROW,insertdata);
            if(!basePointInfo.isDirectHoriz()){
                insexcuteinfo.setCon(true);
            }
            if(plugin!=null)
                plugin.adjustSheetModelAndJs(insexcuteinfo);
        }
        if (plugin != null) {
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata) : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            plugin.adjustSheetModelAndJs(excuteinfo);
        }
    }

    /**
     * For each fixed-member line, selects the rows whose fixed members match that line, narrows
     * them by floated members, lets checkHasFloat fill lines already on the sheet, and if rows
     * remain inserts one line per row after the last filled line and writes labels, values and org
     * names into it. The company tables are set here once, so every line of this base point shares
     * them.
     */
    private void checkAndFloatForDifferentOrg(List<String> dmNumberLis, List<Row> rows) {
        // Groups all rows by the fixed dimensions in getDmNumberLis order, matching the key
        // getRowKey builds from each line's members.
        Map<MemberGroupKey, List<Row>> rowMap = this.toRowMap(rows, dmNumberLis);
        orgname = FloatDataProvider.getOrgNameMap(getModelId(), rows);
        mcMap = null;
        icMap = FloatLogicImpl.getRowTable(rows, DimTypesEnum.INTERCOMPANY.getNumber());
        Map<Integer, List<IDimMember>> fixmem = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        for (Map.Entry<Integer, List<IDimMember>> entry : fixmemset) {
            // The map key is the line's offset from the start position, across the float
            // direction.
            int entryKey = entry.getKey();
            List<String> floatnumber = new ArrayList<>();
            List<IDimMember> dimMembers = entry.getValue();
            MemberGroupKey key = getRowKey(dimMembers, dmNumberLis);
            rowslimitfix = rowMap.get(key);
            // No rows for this line means nothing to float.
            if (rowslimitfix == null || rowslimitfix.isEmpty()) continue;
            // Fills floatnumber with the floated dimensions and drops rows whose company members
            // fall outside the allowed sets.
            filterFloatDim(rows, floatnumber);
            if (rowslimitfix.size() == 0) continue;
            String range = basePointInfo.getDynaRange();
            int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Index of the value lines' start, from the position start cell: the row index for
            // horizontal floating, the column index for vertical.
            int startvalueindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(positionInfo.getStartPosition().split(":")[0]) : ExcelUtils.pos2X(positionInfo.getStartPosition().split(":")[0]);
            // A fresh set is passed because this path does not use the indices of matched lines.
            boolean hasfloat = checkHasFloat(entryKey, floatnumber, rangestartindex, rangeendindex, startvalueindex, new HashSet<>());
            // checkHasFloat returns true when the range had data cells but built no row groups; in
            // that case, or when no rows are left, this line is skipped.
            if (hasfloat || rowslimitfix == null || rowslimitfix.isEmpty()) continue;
            // Rows are sorted by the floated dimensions so the inserted lines follow that order.
            FloatDataProvider.sortRowByDim(rowslimitfix, floatnumber.toArray(new String[0]));
            result = FloatLogicImpl.collectMemMsg(rowslimitfix, basePointInfo, this.getModelId());
            int start2insert = findStart2insertIndex(range, basePointInfo.isDirectHoriz());
            if (plugin != null) {
                // Room for one line per remaining row is made starting at start2insert.
                plugin.insertRank(start2insert, rowslimitfix.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz());
            } else {
                this.insertRank(start2insert, rowslimitfix.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(), abplugin.getPageCache());
            }
            // Writes labels and values from start2insert onward, one line per row.
            this.updataSheetValue(entryKey, startvalueindex, start2insert);
        }
    }

    /**
     * Uses only the first fixed-member entry as the value line, filters rows by all fixed-member
     * lines, lets checkHasFloat fill matching lines already on the sheet, then groups the
     * remaining rows by floated members and writes one new line per group. Returns early without
     * changing the sheet when there are no entries, no rows survive a filter, or checkHasFloat
     * reports no groups.
     */
    private void checkAndFloat(List<String> dmNumberLis, List<Row> rows, IPageCache pageCache) {
        Map<Integer, List<IDimMember>> fixmem = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = basePointInfo.getDynaRange();
        // Range bounds along the float direction and the value line index across it, computed as
        // in the per-org path.
        int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        int startvalueindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(positionInfo.getStartPosition().split(":")[0]) : ExcelUtils.pos2X(positionInfo.getStartPosition().split(":")[0]);
        List<String> floatnumber = new ArrayList<>();
        // Collects indices of lines checkHasFloat matched; used below to decide whether the first
        // line is skipped.
        Set<Integer> existRowIndex = new HashSet<>(16);
        if (fixmemset.size() == 0) return;
        rows = this.filterByFixMembers(rows);
        if (rows.size() == 0) return;
        // From here rows and rowslimitfix are the same list, so filtering rowslimitfix also
        // shrinks rows.
        rowslimitfix = rows;
        mcMap = null;
        icMap = FloatLogicImpl.getRowTable(rows, DimTypesEnum.INTERCOMPANY.getNumber());
        filterFloatDim(rows, floatnumber);
        if (rows.size() == 0) return;
        // Only the first fixed-member entry's offset picks the value line that is matched.
        if(checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex, startvalueindex, existRowIndex)) return;
        FloatDataProvider.sortRowByDim(rowslimitfix, floatnumber.toArray(new String[0]));
        // Groups keep the sorted order because toRowMap uses a LinkedHashMap; their count is the
        // number of lines needed.
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, floatnumber);
        // Maps each floated dimension number to its place in a group key, in floatnumber order.
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        orgname = FloatDataProvider.getOrgNameMap(plugin == null ? abplugin.getModelId() : plugin.getModelId(), rows);
        int start2insert = findStart2insertIndex(range, basePointInfo.isDirectHoriz());
        result = FloatLogicImpl.collectMemMsg(rowslimitfix, basePointInfo, this.getModelId());
        int addSize;
        if (plugin != null) {
            // In form-plugin mode addSize is the requested count minus the lines between
            // start2insert and the range end, never below zero.
            addSize = plugin.insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz());
        } else {
            addSize = this.insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(), pageCache);
        }
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        int missIndex = -1;
        // missIndex is a line the loop steps over. Inserting at the range start after matches
        // skips start2insert itself; otherwise the line addSize + 1 past start2insert is skipped:
        // start2insert 10 and addSize 3 give 14, so the fifth group lands on 15. Inserting at the
        // start with no matches leaves -1 and skips nothing.
        if(start2insert == rangestartindex){
            if(!existRowIndex.isEmpty())missIndex=start2insert;
        }else missIndex = addSize + start2insert + 1;
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            if (start2insert == missIndex) start2insert++;
            this.updataSheetModel(dimlist, start2insert, rangeModel, dimkey);
            start2insert++;
        }
    }

    /**
     * Keeps only rows whose fixed-dimension members equal one of the base point's fixed-member
     * lines. Dimensions come from the first line and each line's key is built in its own list
     * order, so all lines must list their dimensions in the same order. An empty first line
     * returns the input unchanged.
     */
    private List<Row> filterByFixMembers(List<Row> rows) {
        List<Row> realrows = new ArrayList<>(10);
        List<IDimMember> samplemems = basePointInfo.getFixMemberPosition().values().iterator().next();
        if (samplemems.size() < 1) return rows;
        List<String> fixdim = new ArrayList<>(samplemems.size());
        for (IDimMember m : samplemems) {
            fixdim.add(m.getDimension().getNumber());
        }
        Map<MemberGroupKey, List<Row>> rowMap = this.toRowMap(rows, fixdim);
        for (List<IDimMember> members : basePointInfo.getFixMemberPosition().values()) {
            List<Object> objMembers = new ArrayList<>(10);
            for (IDimMember m : members) {
                objMembers.add(m.getNumber());
            }
            MemberGroupKey key = MemberGroupKey.create(objMembers);
            List<Row> list = rowMap.get(key);
            if (list != null) realrows.addAll(list);
        }
        return realrows;
    }

    /**
     * Appends each floated dimension number to floatnumber in inner-line order and, for floated
     * dimensions not named by isIncludeFilterDim that have an allowed number set, removes from
     * rowslimitfix every row whose company member is outside that set. The loop stops once
     * rowslimitfix is empty, leaving later floated dimensions out of floatnumber; both callers
     * return right after on an empty list.
     */
    private void filterFloatDim(List<Row> rows, List<String> floatnumber) {
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) floatnumber.add(info.getDimension().getNumber());
            if (!info.isFloated() || FloatDataProvider.isIncludeFilterDim(info.getDimension().getNumber())) continue;
            Set<String> numbers = TemplateFloatUtil.getNumbersByInnerInfo(info, getModelId());
            // Null means no restriction for this dimension.
            if (null == numbers) continue;
            // The my-company table is built lazily and reused within a base point. Any dimension
            // other than my-company filters by the intercompany table, which each float path
            // builds from its rows before filtering.
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(info.getDimension().getNumber()) && mcMap == null) {
                mcMap = FloatLogicImpl.getRowTable(rows, DimTypesEnum.MYCOMPANY.getNumber());
            }
            Multimap<String, Row> filtermap = DimTypesEnum.MYCOMPANY.getNumber().equals(info.getDimension().getNumber()) ? mcMap : icMap;
            // Example: allowed set {C1}, table keys C1 and C2: every row under C2 is removed.
            for (String fkey : filtermap.keySet()) {
                if (numbers.contains(fkey)) continue;
                rowslimitfix.removeAll(filtermap.get(fkey));
            }
            if (rowslimitfix.size() == 0) break;
        }
    }

    /**
     * Dimension numbers of the first fixed-member line, in member order; null only when there are
     * no lines, while an empty line gives an empty list.
     */
    private List<String> getDmNumberLis() {
        Iterator<List<IDimMember>> it = basePointInfo.getFixMemberPosition().values().iterator();
        List<String> dmNumberLis = new ArrayList<>();
        if (it.hasNext()) {
            List<IDimMember> dmList = it.next();
            for (IDimMember dm : dmList) {
                dmNumberLis.add(dm.getDimension().getNumber());
            }
            return dmNumberLis;
        }
        return null;
    }

    /**
     * Directions 1 and 2 take rows from the area and template model; any other direction reads the
     * result set for the base point's original range directly.
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
        List<Row> rows;
        if (basePointInfo.getDirect() == 1 || basePointInfo.getDirect() == 2) {
            rows = FloatDataProvider.getResultRowByArea(plugin == null ? templateModel : plugin.getTemplateModel(), sm,setmap, positionInfo, basePointInfo);
        } else {
            rows = FloatDataProvider.getResultRowByArea(setmap, basePointInfo.getOriginalDynaRange());
        }
        return rows;
    }

    /**
     * Walks every line of the range at the value line startvalueindex + entryKey. For each data
     * cell with members it builds a key of floated-dimension member pairs plus an entity pair and
     * looks it up among rowslimitfix grouped by the same dimensions. Matched cells get their value
     * through dealRowByPack and their index goes into existRowIndex; unmatched lines are deleted
     * and as many blank lines are inserted at the range end so the range keeps its length. Returns
     * true only when data cells exist but no group map was built.
     */
    private boolean checkHasFloat(int entryKey, List<String> floatnumber, int rangestartindex, int rangeendindex, int startvalueindex, Set<Integer> existRowIndex) {
        Map<MemberGroupKey, List<Row>> mapData = null;
        List<Integer> deledata = new ArrayList<>();
        int moneyColIndex=-1;
        boolean gobyfilter =false;
        boolean entityOnFixMemb = checkEntityOnFixMemb();
        List<Pair<String,String>> k=new ArrayList<>();
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            // Horizontal floating walks columns along the value row; vertical walks rows along the
            // value column.
            Cell cell = basePointInfo.isDirectHoriz() ? this.getEffectiveSheet().getCell(startvalueindex + entryKey, i) : this.getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            if (!cell.isMdDataDomain()) continue;
            gobyfilter=true;
            List<IDimMember> mems = cell.getMemberFromUserObject();
            if (mems == null || mems.isEmpty()) continue;
            boolean floatEntity=false;
            for (IDimMember mem : mems) {
                if (!floatnumber.contains(mem.getDimension().getNumber()))continue;
                k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                if(DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber()))floatEntity=true;
            }
            // The entity pair comes from the cell's entity object; without one, the report org is
            // used unless an entity is already floated or fixed, in which case no entity pair is
            // added.
            if (cell.getUserObject("entity") != null) {
                k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), (String) cell.getUserObject("entity")));
            } else if (!floatEntity && !entityOnFixMemb) {
                k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), reportOrgNumber));
            }
            // The group map is built once from the first key's dimensions, so every later key must
            // list the same dimensions in the same order to match.
            if(mapData==null){
                // Column of the money field in the rows, passed on for value filling.
                moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                List<String> dims = new ArrayList<>(k.size());
                for (Pair p : k) {
                    dims.add(p.p1.toString());
                }
                mapData = toRowMap(rowslimitfix, dims);
            }
            List<Object> members = new ArrayList<>(k.size());
            for(Pair p:k){
                members.add(p.p2);
            }
            MemberGroupKey key = MemberGroupKey.create(members);
            if (mapData.containsKey(key)) {
                FloatDataProvider.dealRowByPack(mapData, key, cellValues, cell, reportOrgNumber,moneyColIndex);
                existRowIndex.add(i);
            } else deledata.add(i);
            k.clear();
        }
        if (deledata.size() > 0) {
            AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata) : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
            adjustSheetByPlugin(excuteinfo);
            // The range is read after the delete so the new lines go at its current end.
            RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
            List<Integer> insertdata = new ArrayList<>(deledata.size());
            for (int i = 0; i < deledata.size(); i++) {
                insertdata.add(basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end());
            }
            AskExcuteInfo insertinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
            adjustSheetByPlugin(insertinfo);
        }
        // When the range had data cells, rowslimitfix is rebuilt from the groups mapData still
        // holds after dealRowByPack; with no data cells it is left as it was.
        if(gobyfilter){
            if(mapData==null||mapData.isEmpty())return true;
            rowslimitfix.clear();
            for(List<Row>rs:mapData.values()){
                rowslimitfix.addAll(rs);
            }
        }
        return false;
    }


    /**
     * Report-plugin mode hands the operation to the plugin; otherwise the sheet model is changed
     * first, then ranges, special-cell marks and the client are updated.
     */
    private void adjustSheetByPlugin(AskExcuteInfo excuteinfo) {
        if (plugin != null) {
            plugin.adjustSheetModelAndJs(excuteinfo);
            return;
        }
        SpreadDataModel.adjustSheet(excuteinfo, this.sm);
        this.adjustPositonInfo(excuteinfo, abplugin.getPageCache());
    }

    /**
     * True when the first fixed-member line holds an entity member; checkHasFloat then adds no
     * report-org entity pair.
     */
    private boolean checkEntityOnFixMemb(){
        if(!basePointInfo.getFixMemberPosition().isEmpty()){
            List<IDimMember> dimMembers = basePointInfo.getFixMemberPosition().entrySet().iterator().next().getValue();
            if(dimMembers!=null){
                for (IDimMember member:dimMembers){
                    if(SysDimensionEnum.Entity.getNumber().equals(member.getDimension().getNumber())) return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one float group into the line at startIndex: for each floated inner line, the cell at
     * the range start plus its offset gets the group's member for that dimension and its display
     * text. Example, vertical: X_start 3, offset 2, startIndex 10 give cell (10, 5); sequence
     * lines use offset 0. The first floated cell written is then passed to setMsgBack2Cell.
     */
    private void updataSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey) {
        int row = 0, col = 0;
        int checkRowIndex=-1,checkColIndex=-1;
        List<IDimMember> members = new ArrayList<>();
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                members.clear();
                int offset = info.getOffset();
                if (info.isSeq()) offset = 0;
                if (basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                if(checkColIndex==-1)checkColIndex=col;
                if(checkRowIndex==-1)checkRowIndex=row;
                IDimension dimension = info.getDimension();
                // The member number sits in the group key at the dimension's index in dimkey.
                String numbernum = dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber())).toString();
                Map<String, Map<String, String>> mems = result.get(dimension.getNumber());
                IDimMember member;
                // Members found by collectMemMsg are built from its name and number; when it has
                // nothing for the dimension, one database query per cell loads the member.
                if (mems != null && mems.size() > 0) {
                    Map<String, String> membermsg = mems.get(numbernum);
                    member = new DimMember(membermsg.get("name"), membermsg.get("number"), null, dimension);
                } else {
                    DynamicObject dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(info.getDimension().getNumber()), "id,name,number", new QFilter[]{new QFilter("number", "=", numbernum).and(new QFilter("dimension.number", "=", info.getDimension().getNumber()))});
                    member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                }
                members.add(member);
                // Sequence lines keep the member under seqobject; others add it to the cell's
                // dimensions, and members holds only this one because it is cleared for each inner
                // line.
                if (info.isSeq()) {
                    this.getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                } else {
                    this.getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                }
                PositionInfo.FloatMemDisplayPattern pattern = positionInfo.getFloatMemDisplayPattern();
                // No pattern maps to 0, otherwise the enum ordinal plus one.
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                String msg = this.getEffectiveSheet().getCell(row, col).displayDimMsg(ordinal);
                this.getEffectiveSheet().getCell(row, col).setValue(msg);
                if (plugin != null) {
                    cellValues.add(plugin.packedUpdateCellMap(row, col, msg));
                } else {
                    cellValues.add(this.packedUpdateCellMap(row, col, msg));
                }
            }
        }
        // Runs once per line, and only when a floated inner line was written.
        if(checkColIndex!=-1||checkRowIndex!=-1){
            TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.sm,
                    checkRowIndex, checkColIndex, null, true,false
                    ,positionInfo,basePointInfo);
        }
    }

    /**
     * Builds one client update entry with row, column and value under the update method's keys;
     * used when no report plugin is present.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Writes each row of rowslimitfix into its own line, counting up from start2insert: member
     * labels into the floated cells, the money value into the cell on the value line
     * startvalueindex + entryKey, and the org name into the org column. Unlike updataSheetModel,
     * the display pattern is looked up per cell and setMsgBack2Cell runs for every floated cell
     * with the row's entity.
     */
    private void updataSheetValue(int entryKey, int startvalueindex, int start2insert) {
        String range = basePointInfo.getDynaRange();
        int row = 0, col = 0;
        List<IDimMember> members = new ArrayList<>();
        for (Row r : rowslimitfix) {
            if (basePointInfo.isDirectHoriz()) {
                // Each row moves one line along the float direction; the index across is set per
                // inner line below.
                col = start2insert++;
            } else {
                row = start2insert++;
            }
            for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                if (info.isFloated()) {
                    members.clear();
                    int offset = info.getOffset();
                    if (info.isSeq()) offset = 0;
                    if (basePointInfo.isDirectHoriz()) {
                        row = ExcelUtils.pos2Y(range.split(":")[0]) + offset;
                    } else {
                        col = ExcelUtils.pos2X(range.split(":")[0]) + offset;
                    }
                    IDimension dimension = info.getDimension();
                    String numbernum = r.getString(info.getDimension().getNumber());
                    Map<String, Map<String, String>> mems = result.get(dimension.getNumber());
                    IDimMember member;
                    if (mems != null && mems.size() > 0) {
                        Map<String, String> membermsg = mems.get(numbernum);
                        member = new DimMember(membermsg.get("name"), membermsg.get("number"), null, dimension);
                    } else {
                        DynamicObject dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(info.getDimension().getNumber()), "id,name,number", new QFilter[]{new QFilter("number", "=", numbernum).and(new QFilter("dimension.number", "=", info.getDimension().getNumber()))});
                        member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                    }
                    members.add(member);
                    if (info.isSeq()) {
                        this.getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                    } else {
                        this.getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                    }
                    PositionInfo.FloatMemDisplayPattern pattern=TemplateFloatUtil.findFloatDisplayPattern(sm, row, col);
                    int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                    String msg = this.getEffectiveSheet().getCell(row, col).displayDimMsg(ordinal);
                    this.getEffectiveSheet().getCell(row, col).setValue(msg);
                    cellValues.add(plugin != null ? plugin.packedUpdateCellMap(row, col, msg) : this.packedUpdateCellMap(row, col, msg));
                    TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.sm,
                            row, col, r.getString(DimTypesEnum.ENTITY.getNumber()), true,false);
                }
            }
            Map<String, Object> orgvalMap = new HashMap<>();
            String dataOregNumber = r.getString(DimTypesEnum.ENTITY.getNumber());
            if (basePointInfo.isDirectHoriz()) {
                Cell cell = this.getEffectiveSheet().getCell(startvalueindex + entryKey, col);
                cell.setValue(r.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                // Outside EPM, a cell whose row belongs to an entity other than the report's is
                // flagged notupdata.
                if(!(plugin != null ? plugin : abplugin).isEPM()) {
                    log.info("not update value r:"+cell.getRow()+" c:"+cell.getCol());
                    cell.setUserObject("notupdata",!dataOregNumber.equals(reportOrgNumber));
                }
                // floatmd marks the value as written by floating.
                cell.setUserObject("floatmd", true);
                // Horizontal floating writes the org name only when the position has an org
                // column; otherwise orgvalMap stays empty and that empty entry is still added
                // below.
                if (positionInfo.getOrgMemColIndex() != -1) {
                    String name = orgname.get(r.getString(DimTypesEnum.ENTITY.getNumber()));
                    orgvalMap = plugin != null ? plugin.packedUpdateCellMap(startvalueindex + positionInfo.getOrgMemColIndex(), col, name) : this.packedUpdateCellMap(startvalueindex + positionInfo.getOrgMemColIndex(), col, name);
                }
            } else {
                Cell cell = this.getEffectiveSheet().getCell(row, startvalueindex + entryKey);
                cell.setValue(r.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                if(!(plugin != null ? plugin : abplugin).isEPM()) {
                    log.info("not update value r:"+cell.getRow()+" c:"+cell.getCol());
                    cell.setUserObject("notupdata",!dataOregNumber.equals(reportOrgNumber));
                }
                cell.setUserObject("floatmd", true);
                // Vertical floating writes the org name whenever the summary way is NONSUPPORT,
                // which is the only path that calls this method.
                if (positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
                    String name = orgname.get(r.getString(DimTypesEnum.ENTITY.getNumber()));
                    orgvalMap = plugin != null ? plugin.packedUpdateCellMap(row, startvalueindex + positionInfo.getOrgMemColIndex(), name) : this.packedUpdateCellMap(row, startvalueindex + positionInfo.getOrgMemColIndex(), name);
                }
            }
            cellValues.add(orgvalMap);
        }
    }

    /**
     * Model id of whichever plugin this instance was built with.
     */
    private long getModelId() {
        if (plugin == null) return abplugin.getModelId();
        return plugin.getModelId();
    }

    /**
     * Groups rows by their values in the named columns, with column indices read from the first
     * row, so rows must be non-empty and share one layout. The LinkedHashMap keeps groups in
     * first-seen order, which callers rely on after sorting.
     */
    private Map<MemberGroupKey, List<Row>> toRowMap(List<Row> rows, List<String> dims) {
        int[] colIndeies = new int[dims.size()];
        for(int i=0;i<dims.size();i++){
            colIndeies[i]=rows.get(0).getColIndex(dims.get(i));
        }
        Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<>();
        for (Row row : rows) {
            MemberGroupKey key = MemberGroupKey.create(colIndeies,row);
            List<Row> rs = rowMap.get(key);
            if (rs == null) {
                rs = new ArrayList<>();
                rowMap.put(key, rs);
            }
            rs.add(row);
        }
        return rowMap;
    }

    /**
     * Orders member numbers by dmNumberList, so member order in the line does not matter:
     * dimensions [a, b] with members listed b then a still give the key (a's number, b's number).
     * A missing or repeated dimension makes the count differ and throws IllegalArgumentException.
     */
    private MemberGroupKey getRowKey(List<IDimMember> dimMembers, List<String> dmNumberList) {
        List<Object> members=new ArrayList<>(dimMembers.size());
        for(String dimNumber:dmNumberList){
            for(IDimMember mem:dimMembers){
                if(dimNumber.equals(mem.getDimension().getNumber())){
                    members.add(mem.getNumber());
                }
            }
        }
        if (members.size() != dmNumberList.size()) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数错误。", "AutoFloatLogicImpl_0", "epm-eb-budget", new Object[0]));
        }
        MemberGroupKey key = MemberGroupKey.create(members);
        return key;

    }

    /**
     * Scans the range from its last line backward, and each line from its last cell backward,
     * returning at the first cell that has members and a value; every cell passed before that sets
     * the result to its own line. Example, vertical, rows 5..9, columns 2..4: if rows 9 and 8 are
     * blank and (7,4) is filled, the result is 8; if (7,4) has no members and (7,3) is filled, it
     * is 7. A range with no filled cell gives its first line. isCol true scans columns the same
     * way.
     */
    public int findStart2insertIndex(String range, boolean isCol) {
        String start = range.split(":")[0];
        String end = range.split(":")[1];
        int start2insert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);
        if (isCol) {
            for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); --i) {
                for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); --j) {
                    Cell cell = this.getEffectiveSheet().getCell(j, i);
                    if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                        if (cell.getValue() == null) {
                            start2insert = i;
                            continue;
                        }
                        return start2insert;
                    }
                    start2insert = i;
                }
            }
        } else {
            for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); --i) {
                for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); --j) {
                    Cell cell = this.getEffectiveSheet().getCell(i, j);
                    if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                        if (cell.getValue() == null) {
                            start2insert = i;
                            continue;
                        }
                        return start2insert;
                    }
                    start2insert = i;
                }
            }
        }
        return start2insert;
    }

    /**
     * Only the first sheet of the book is read or written.
     */
    private Sheet getEffectiveSheet() {
        return this.sm.getBook().getSheet(0);
    }

    /**
     * Form-plugin counterpart of the plugin's sheet adjustment. It takes the index matches cached
     * by insertRank, or computes them now, and removes the cache entry so it serves one operation.
     * Matched base points are unmarked, the operation is sent to the client, every position and
     * matched base point is shifted once per index (minus one for deletes, plus one for inserts),
     * and the base points are marked again.
     */
    private void adjustPositonInfo(AskExcuteInfo excuteinfo,IPageCache pageCache){
        String serial = pageCache.get(MatchBaseInfoWithRowCol);
        List<MatchBaseInfo>matchbaseinfos;
        if(serial!=null){
            matchbaseinfos = (List<MatchBaseInfo>) ObjectSerialUtil.deSerializedBytes(serial);
        }else{
            // Operation 1 is a column operation, matching the horizontal direction.
            boolean isdirectHoriz=excuteinfo.getOperation()==1?true:false;
            matchbaseinfos = (List<MatchBaseInfo>) ObjectSerialUtil.deSerializedBytes(
                    ObjectSerialUtil.toByteSerialized(matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo, sm,pageCache)));
        }
        pageCache.remove(MatchBaseInfoWithRowCol);
        for(MatchBaseInfo matchbaseinfo:matchbaseinfos){
            BasePointInfo currentbasepositinfo=matchbaseinfo.getBasepoint();
            if (null!=currentbasepositinfo) {
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, view, spread_key);
            }
        }
        returndatatoView(excuteinfo, view);

        boolean deleteOrAdd = (excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL ||
                excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW);
        excuteinfo.getOperationdata().forEach((dealdata) -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ?-1:1);
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach((pos) -> {
                pos.adjustRange(adjust);
            });
            for(MatchBaseInfo matchbaseinfo:matchbaseinfos){
                BasePointInfo currentbasepositinfo=matchbaseinfo.getBasepoint();
                if (null!=currentbasepositinfo) {
                    currentbasepositinfo.adjustRange(adjust);
                }
            }
        });

        for(MatchBaseInfo matchbaseinfo:matchbaseinfos){
            BasePointInfo currentbasepositinfo=matchbaseinfo.getBasepoint();
            if (null!=currentbasepositinfo) {
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, view, spread_key);
            }
        }
    }

    /**
     * Contiguous operations are sent as one entry with the first index and the count; others send
     * the raw index list. Example: contiguous inserts [7, 7, 7] become index 7, count 3. The
     * status flag is always true.
     */
    private void returndatatoView(AskExcuteInfo excuteinfo,IFormView view){
        LinkedHashMap datamap=new LinkedHashMap();
        datamap.put("status",true);
        List<Map<String, Object>>rangeList;
        if(excuteinfo.isCon()&&excuteinfo.getOperationdata().size()>0){
            rangeList=new ArrayList<>();
            Map<String,Object> data=new HashMap<>();
            data.put("index",excuteinfo.getOperationdata().get(0));
            data.put("count",excuteinfo.getOperationdata().size());
            rangeList.add(data);
            datamap.put("data",rangeList);
        }else datamap.put("data",excuteinfo.getOperationdata());
        view.getService(IClientViewProxy.class).invokeControlMethod(spread_key, excuteinfo.getMethod().getMethod(), new Object[]{datamap});
    }

    /**
     * Page-cache key for the serialized index-to-base-point matches, written by the matching
     * method and insertRank and consumed once by adjustPositonInfo.
     */
    private static final String MatchBaseInfoWithRowCol = "matchbaseinfowithrowcol";

    /**
     * Works on a serialized copy of the indices because matching removes claimed indices from its
     * list, and the operation's own list is still needed for the shift.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,AskExcuteInfo excuteinfo,
                                                                  SpreadManager sm,IPageCache pageCache) {
        List<Integer>operationdata= (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return this.matchBasePositonWithOperationdata(direct,operationdata,sm,pageCache);
    }

    /**
     * Each base point claims the indices inside its dynamic range on the float axis (X when direct
     * is true, else Y); a claimed index is removed, so it goes to the first base point that holds
     * it. Example: indices [4, 9], base point A rows 3..5, B rows 8..10 give A [4] and B [9]. A
     * final entry with no position or base point keeps what no range claimed, and the list is
     * stored in the given page cache.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata,SpreadManager sm,IPageCache pageCache) {
        List<MatchBaseInfo> matchbaseinfos=new ArrayList<>();
        sm.getAreaManager().getPostionInfoSet().forEach((position) -> {
            position.getBasePoints().forEach((basepoint) -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<>());
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer data = dataiterator.next();
                    if (direct) {
                        if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        // The one-line flag is set only when at least one index is still checked
                        // against this range.
                        if (rangemodel.getX_start() == rangemodel.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        if (rangemodel.getY_start() == rangemodel.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                if (matchbaseinfo.getRowOrcols().size() > 0) {
                    matchbaseinfos.add(matchbaseinfo);
                }
            });
        });
        matchbaseinfos.add(new MatchBaseInfo(null, null, operationdata));
        pageCache.put(MatchBaseInfoWithRowCol, ObjectSerialUtil.toByteSerialized(matchbaseinfos));
        return matchbaseinfos;
    }

    /**
     * Serializable so a list of matches can be kept in the page cache; the last entry of such a
     * list has a null base point and holds unclaimed indices.
     */
    static class MatchBaseInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint;
        private PositionInfo positioninfo;
        private List<Integer> rowOrcols = new ArrayList<>();
        private boolean isOnlyOneRowCol=false;
        public MatchBaseInfo(PositionInfo positioninfo,BasePointInfo basepoint,List<Integer> rowOrcols) {
            this.positioninfo=positioninfo;
            this.setBasepoint(basepoint);
            this.rowOrcols=rowOrcols;
        }
        public PositionInfo getPositioninfo() {
            return positioninfo;
        }
        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }

        public BasePointInfo getBasepoint() {
            return basepoint;
        }
        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }
        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }
        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }
        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }
        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }
    }
    /**
     * Form-plugin insert of room for num lines. Lines already between start2insert and the range
     * end are subtracted first: range rows 5..12, start2insert 10, num 5 gives 3, and four copies
     * of the insert index are sent as one contiguous batch, since the loop runs num + 1 times.
     * Zero or fewer inserts nothing and returns 0; otherwise the reduced count is returned.
     */
    public int insertRank(int start2insert, int num, String range, boolean isCol,IPageCache pageCache) {
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck=true;
        int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        num -= endindex - start2insert;
        // Inserting at the range start moves the insert point down one line; matches are computed
        // for the start index and cached, and the later shift runs with check off.
        if(start2insert==beginindex){
            List<Integer> tem= new ArrayList<>();
            tem.add(start2insert);
            start2insert++;
            AskExcuteInfo excuteinfo = (isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem));
            pageCache.put(MatchBaseInfoWithRowCol,ObjectSerialUtil.toByteSerialized(
                    matchBasePositonWithOperationdata(isCol, excuteinfo, sm,abplugin.getPageCache())));
            ischeck=false;
        }
        if (num > 0) {
            for (int i = 0; i <= num; ++i) {
                insertdata.add(start2insert);
            }
        }
        AskExcuteInfo excuteinfo = (isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata));
        // ischeck is false only after the range-start case; it is passed into each
        // AdjustRangeEvent of the shift.
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        adjustInsertIndex(excuteinfo,range);
        SpreadDataModel.adjustSheet(excuteinfo, this.sm);
        this.adjustPositonInfo(excuteinfo,pageCache);
        return num < 0 ? 0 : num;
    }

    /**
     * A single insert at the range start is moved one line down; deletes and any other inserts
     * pass unchanged.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo,String range){
        if(RowColExcuteEnum.DELETECOL==excuteinfo.getMethod()||RowColExcuteEnum.DELETEROW==excuteinfo.getMethod()){
            return;
        }
        String startPoint = range.split(":")[0];
        int start=RowColExcuteEnum.INSERTCOL==excuteinfo.getMethod()? ExcelUtils.pos2X(startPoint): ExcelUtils.pos2Y(startPoint);
        if(excuteinfo.getOperationdata().size()==1&&excuteinfo.getOperationdata().get(0)==start){
            excuteinfo.getOperationdata().clear();
            excuteinfo.getOperationdata().add(start+1);
        }
    }



}
