/*
 * Lays out a one-sheet spreadsheet for a difference-analysis scheme. Row headers come from the row
 * dimension's members, in column 0 and indented by tree level. Each column-dimension member gets a
 * header spanning one column per scheme analysis column, with the scheme column names on the row
 * below. Without a column dimension, only the scheme names form a single header row. While
 * building, it records which dimension member each sheet row and column belongs to, and stores
 * metric, data type and lead period on the header cells. The expected order is: call
 * initSpreadManager, set the row, column and common dimensions, then call buildSpreadManager. The
 * cache helper, permission cache, business model id and metric data types are loaded lazily on
 * first use.
 */
package kd.epm.eb.spread.template.spreadmanager;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The named serializer and deserializer classes produce and read the JSON form, instead of
 * Jackson's default field mapping.
 */
@JsonSerialize(using = DiffAnalyzeSpreadManagerSerializer.class)
@JsonDeserialize(using = DiffAnalyzeSpreadManagerDeserializer.class)
public class DiffAnalyzeSpreadManager implements IDiffAnalyzeSpreadManager {
    private static final long serialVersionUID = -2887194079676145688L;

    /**
     * Replaced by a fresh book in the constructor and on every build; all helpers below read only
     * sheet 0.
     */
    private IEBook ebook = null;
    private DiffAnalyzeScheme scheme;
    private Dimension rowDimension;
    private Dimension colDimension;
    /**
     * Must be non-null before buildReportColPartition runs, because that method streams it to find
     * the Metric dimension.
     */
    private List<Dimension> commonDimension;
    /**
     * Indexed by absolute sheet row, so entries above the value area's first row stay null.
     */
    private List<DiffCellDimMember> rowCellDimMembers;
    /**
     * Indexed by absolute sheet column; it stays null when there is no column dimension, and
     * getSchemeRowIndex reads that.
     */
    private List<DiffCellDimMember> colCellDimMembers;

    /**
     * Transient, so the getters rebuild these from the model and dataset ids whenever they are
     * null, such as after Java deserialization.
     */
    private transient IModelCacheHelper modelCacheHelper;
    private transient IMemberPermCache memberPerm;

    /**
     * Maps a dimension number to the view id used to look up its members; filled once by
     * initDimensionViews.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();

    private Long modelid;

    private Long datasetid;

    private Long busmodelid;

    private boolean hideEmptyRows = false;
    private String dataUnit = null;
    /**
     * Compared against MemberDisplayTypeEnum indexes to choose how member headers are rendered.
     */
    private int memberDisplayType = 1;

    public DiffAnalyzeSpreadManager() {
        initBook();
    }

    /**
     * Discards any earlier book, so no cells from a previous build remain.
     */
    private void initBook() {
        ebook = new EBook("Sheet1");
        // 设置默认宽度
        initSheetDefaults(ebook.getSheet(0));
    }

    /**
     * 初始化默认值
     * @param sheet
     */
    private void initSheetDefaults(ISheet sheet) {
        // A null sheet is skipped and keeps its own defaults.
        if (sheet != null) {
            sheet.setStyleCell(true);

            // 设置默认样式
            Map<String, Object> defaultStyle = Maps.newHashMapWithExpectedSize(1);
            defaultStyle.put("borderColor", "#D3D3D3");
            defaultStyle.put("font", "10px Microsoft YaHei");
            sheet.setDefaultDataNodeStyle(defaultStyle);

            // 设置列宽为100px
            Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
            sheetDefaults.put("colWidth", String.valueOf(100));
            sheet.setSheetDefaults(sheetDefaults);
        }
    }

    @Override
    public DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return this.scheme;
    }

    @Override
    public void setDiffAnalyzeScheme(DiffAnalyzeScheme scheme) {
        this.scheme = scheme;
    }

    @Override
    public IEBook getEbook() {
        return this.ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public void initSpreadManager(Long modelid, Long datasetid, DiffAnalyzeScheme scheme) {
        this.modelid = modelid;
        this.datasetid = datasetid;
        this.scheme = scheme;

        // Views are loaded only while the map is empty, so a later call with another dataset keeps
        // the views already loaded.
        if(dimemsionViews.isEmpty() ) initDimensionViews();
    }

    @Override
    public void buildSpreadManager() {
        // Without a scheme, model id or dataset id, nothing is rebuilt and the existing book is
        // left as it is.
        if( !verify() ) return;

        initBook();
        // Cleared because the column build fills it only when a column dimension with members
        // exists; otherwise a stale list would make getSchemeRowIndex return 1.
        this.colCellDimMembers = null;
        // Must run before the row build, which starts writing at the value-area row start set
        // here.
        setRowColStart();
        buildReportRowPartition();
        buildReportColPartition();
    }

    /**
     * 构建行维度树
     * @return
     */
    @Override
    public List<ECell> buildReportRowPartition() {
        // Returns null when the model id, dataset id or row dimension is missing, and an empty
        // list when the dimension has no members.
        if(modelid != null && datasetid != null && this.rowDimension != null ) {
            initSheetDefaults(getSheet());
            int r = getSheet().getValueAreaRowStart();
            int c = 0;
            List<kd.epm.eb.common.model.Member> members = this.rowDimension.getMembers();
            String dimNumber = this.rowDimension.getNumber();
            DiffCellDimMember cellDimMember = null;
            Map<String, DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
            List<ECell> updateUICells = new LinkedList<>();

            if (members != null && members.size() > 0) {
                // Two extra slots cover the header rows, because rows start at index 1 or 2. For
                // example, 3 members under a column dimension use rows 2 to 4, so the list needs
                // indices 0 to 4, which is size 5.
                int rowSize = members.size() + 2;
                this.rowCellDimMembers = new ArrayList<>(rowSize);
                for (int i = 0; i < rowSize; i++) this.rowCellDimMembers.add(null);

                // Indent is the level relative to this offset. With a first member at level 2, a
                // level-4 member is indented by 2.
                int levelOffset = members.get(0).getLevel();
                Set<String> topItems = this.getTopItems();


                List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(this.memberDisplayType, getModelCacheHelper());

                Long viewId = IDUtils.toLong(this.getDimemsionViews().get(dimNumber));
                IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                Map<String, kd.epm.eb.common.cache.impl.Member> cacheMemberMap = getCacheMemberMap(modelCacheHelper, members, dimNumber, viewId);
                for (kd.epm.eb.common.model.Member member : members) {

                    // A member named in TOP_ITEMS resets the offset to its own level, so it sits
                    // at indent 0 and the members that follow are indented relative to it.
                    if (topItems != null && topItems.contains(member.getNumber())) levelOffset = member.getLevel();
                    kd.epm.eb.common.cache.impl.Member cacheMember = cacheMemberMap.get(member.getNumber());
                    StyleCell cell = getStyleCell(r, c, member.getName(), member.getNumber(), member.getSimpleName(), member.getLevel() - levelOffset, cacheMember, longDisplayDimNums, dimNumber, viewId);
                    cell.setUserObject("dimnumber", dimNumber);
                    cell.setUserObject("memnumber", member.getNumber());
                    cell.setUserObject("name", member.getName());
                    cell.setUserObject("simplename", member.getSimpleName());
                    updateUICells.add(cell);

                    String longNumber = member.getLongNumber();
                    // Expects the long number to contain at least one "!"; the text before the
                    // last one is the parent's long number, so "A!B!C" gives "A!B".
                    String parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                    // The parent is found only among group nodes already seen, so a parent must
                    // come before its children in the member list; otherwise the parent link is
                    // null.
                    cellDimMember = new DiffCellDimMember(dimNumber, member.getNumber(), member.getLevel(), member.isLeaf(), cellDimMemberMap.get(parentLongNumber));
                    if (!member.isLeaf()) { // 非叶子节点为组节点
                        // putIfAbsent keeps the first node registered for a repeated long number.
                        cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                        cellDimMember.setGroupNodeType(1);
                    }

                    rowCellDimMembers.set(r, cellDimMember);

                    r++;
                }
            }
            return updateUICells;
        }
        return null;
    }

    /**
     * Returns an empty map when the helper, the members or the dimension number is missing, so
     * callers can call get without null checks.
     */
    private Map<String, kd.epm.eb.common.cache.impl.Member> getCacheMemberMap(IModelCacheHelper modelCacheHelper, List<kd.epm.eb.common.model.Member> members, String dimNumber, Long viewId) {
        Map<String, kd.epm.eb.common.cache.impl.Member> cacheMemberMap = new HashMap<>(16);
        if (modelCacheHelper == null || CollectionUtils.isEmpty(members) || StringUtils.isEmpty(dimNumber)) {
            return cacheMemberMap;
        }
        List<String> collect = members.stream().map(Member::getNumber).collect(Collectors.toList());
        List<kd.epm.eb.common.cache.impl.Member> cacheHelperMembers = modelCacheHelper.getMembers(modelCacheHelper.getDimension(dimNumber), viewId, collect);
        if (CollectionUtils.isEmpty(cacheHelperMembers)) return cacheMemberMap;
        // When several cache members share a number, the merge function keeps the first one.
        cacheMemberMap = cacheHelperMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
        return cacheMemberMap;
    }

    /**
     * 构建列维度树
     * @return
     */
    @Override
    public List<ECell> buildReportColPartition() {
        if(modelid != null && datasetid != null && this.scheme != null ) {
            initSheetDefaults(getSheet());
//            初始化基础设置
            List<DiffAnalyzeScheme.DiffAnalyzeColumn> schemeColumns = this.scheme.getAnalyzeColumns();
            // The scheme must supply a non-null column list; each entry becomes one sheet column
            // per column-dimension member.
            int schemeColSize = schemeColumns.size();
            // Starts at column 1 because column 0 holds the row headers, matching the value-area
            // column start of 1.
            int tcol = 1;
            List<ECell> updateUICells = new LinkedList<>();

//            初始化 维度成员、公共度量
            List<kd.epm.eb.common.model.Member> members = null;
            String METRIC = kd.epm.eb.common.enums.SysDimensionEnum.Metric.getNumber();
            String commonMetric = null;
            String colMetric = null;
            Map<String, String> metricDataTypes = getMetricDataTypeMap();

            // The first member of the common Metric dimension is the fallback metric for scheme
            // columns that name none.
            Dimension metricDim = getCommonDimension().stream().filter(e -> METRIC.equals(e.getNumber())).findFirst().orElse(null);
            if(metricDim != null ) {
                if(metricDim.getMembers() != null && metricDim.getMembers().size() > 0) {
                    commonMetric = metricDim.getMembers().get(0).getNumber();
                }
            }

            if( this.colDimension != null ) {
                String dimNumber = colDimension.getNumber();
                members = this.colDimension.getMembers();

                if (members != null && members.size() > 0) {

                    // Each member spans schemeColSize columns starting at column 1. With 3 members
                    // and 2 scheme columns, columns 1 to 6 are used and the list has size 8.
                    int colSize = members.size() * schemeColSize + 2;
                    this.colCellDimMembers = new ArrayList<>(colSize);
                    for (int i = 0; i < colSize; i++) this.colCellDimMembers.add(null);

                    List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(this.memberDisplayType, getModelCacheHelper());
                    Long viewId = IDUtils.toLong(this.getDimemsionViews().get(dimNumber));
                    IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                    Map<String, kd.epm.eb.common.cache.impl.Member> cacheMemberMap = getCacheMemberMap(modelCacheHelper, members, dimNumber, viewId);
                    for (Member member : this.colDimension.getMembers()) {
                        // The member header on row 0 spans the member's block of scheme columns.
                        ESpanInfo spanInfo = new ESpanInfo();
                        spanInfo.setColcount(schemeColSize);
                        kd.epm.eb.common.cache.impl.Member cacheMember = cacheMemberMap.get(member.getNumber());
                        StyleCell cell = getStyleCell(0, tcol, member.getName(), member.getNumber(), member.getSimpleName(), spanInfo, cacheMember, longDisplayDimNums, dimNumber, viewId);
                        cell.setUserObject("dimnumber", this.colDimension.getNumber());
                        cell.setUserObject("memnumber", member.getNumber());
                        cell.setUserObject("name", member.getName());
                        cell.setUserObject("simplename", member.getSimpleName());

                        for (int i = 0; i < schemeColSize; i++) {
                            // A metric set on the scheme column's own data row overrides the
                            // common metric.
                            colMetric = schemeColumns.get(i).getDataRow().getMetas().get(METRIC);
                            if (colMetric == null) {
                                colMetric = commonMetric;
                            }
                            // The null span argument selects the ESpanInfo overload, whose null
                            // branch writes the display name as it is, without display-type
                            // formatting.
                            ECell schemeCell = getStyleCell(1, tcol + i, schemeColumns.get(i).getDisplayName(), null, null, null, null, null, null, null);
                            schemeCell.setUserObject("dimnumber", this.colDimension.getNumber());
                            schemeCell.setUserObject("number", member.getNumber());
                            schemeCell.setUserObject("simplename", member.getSimpleName());
                            schemeCell.setUserObject("index", i);
                            schemeCell.setUserObject("metric", colMetric);
                            schemeCell.setUserObject("metricDT", metricDataTypes.get(colMetric));
//                            增加领先期间逻辑
                            if( SysDimensionEnum.BudgetPeriod.getNumber().equals(this.colDimension.getNumber()) && member.getNumber() != null  && schemeColumns.get(i).getDataRow().getLead() != null){
                                String leadPeriod = PeriodLeadUtils.get(member.getNumber(), PeriodLeadUtils.parse(schemeColumns.get(i).getDataRow().getLead()));
                                schemeCell.setUserObject("leadPeriod", leadPeriod);
                            }else {
                                schemeCell.setUserObject("leadPeriod", null);
                            }

                            // Every scheme column under a member maps back to that member; column
                            // entries carry no parent.
                            this.colCellDimMembers.set(schemeCell.getCol(), new DiffCellDimMember(dimNumber, member.getNumber(), member.getLevel(), member.isLeaf(), null));
                            updateUICells.add(schemeCell);
                        }
                        updateUICells.add(cell);
                        // Moves to the first column of the next member's block.
                        tcol += schemeColSize;
                    }
                }
            }else {
                // Without a column dimension, the scheme names take header row 0, one column each
                // from column 1, and no column-member list is built.
                for (int i = 0; i < schemeColSize; i++) {
                    //                设置其余行的值、度量 量纲
                    colMetric = schemeColumns.get(i).getDataRow().getMetas().get(METRIC);
                    if (colMetric == null) {
                        colMetric = commonMetric;
                    }
                    ECell schemeCell = getStyleCell(0, tcol + i, schemeColumns.get(i).getDisplayName(), null, null, null, null, null, null, null);
//                设置 0行动态行业务值
                    schemeCell.setUserObject("index", i);
                    schemeCell.setUserObject("metric", colMetric);
                    schemeCell.setUserObject("metricDT", metricDataTypes.get(colMetric));

                    updateUICells.add(schemeCell);
                }
            }
            return updateUICells;
        }
        return null;
    }

    /**
     * 设置行列起点
     */
    public void setRowColStart() {
        // The corner cell spans the header rows: 2 rows (member row plus scheme row) when there is
        // a column dimension, and 1 row without one, matching the value-area row start.
        kd.epm.eb.spread.template.spreadmanager.sheet.ECell cell = getECell(0, 0);
        cell.setValue("  ");
        if (this.colDimension != null) {
            getSheet().setValueAreaRowStart(2);
            cell.setSpanInfo(new kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo(2, 1));
        } else {
            getSheet().setValueAreaRowStart(1);
            cell.setSpanInfo(new kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo(1, 1));
        }
        getSheet().setValueAreaColStart(1);
    }

    /**
     * 根据行列设置样式单元格
     * @param row
     * @param col
     * @param cellName
     * @param ti
     * @return
     */
    private StyleCell getStyleCell(int row, int col, String cellName, String cellNum, String simpleName, int ti, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums, String dimNumber, Long viewId) {
        // Used for row headers; the value follows the display type, and the text indent shows the
        // relative tree level.
        StyleCell cell = getStyleCell(row, col);
        setCellValueByMemberDisPlayType(cell, cellName, cellNum, simpleName, cacheMember, longDisplayDimNums, dimNumber, viewId);
        cell.setFont("13px Microsoft YaHei");
        cell.setTextIndent(ti);

        return cell;
    }


    /**
     * 根据行列、展示单元格、span信息设置样式单元格
     * @param row
     * @param col
     * @param cellName
     * @param spanInfo
     * @return
     */
    private StyleCell getStyleCell(int row, int col, String cellName, String cellNum, String simpleName, ESpanInfo spanInfo, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums, String dimNumber, Long viewId) {
        // With a span, the value follows the display type and the cell spans several columns; with
        // a null span, the raw cell name is written, as for scheme columns.
        StyleCell cell = getStyleCell(row, col);
        cell.setFont("13px Microsoft YaHei");
        if (spanInfo != null) {
            setCellValueByMemberDisPlayType(cell, cellName, cellNum, simpleName, cacheMember, longDisplayDimNums, dimNumber, viewId);
            cell.setSpanInfo(spanInfo);
        } else {
            cell.setValue(cellName);
        }
        return cell;
    }

    private void setCellValueByMemberDisPlayType(StyleCell cell, String cellName, String cellNum, String simpleName, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums, String dimNumber, Long viewId) {
        // Simple-name display types fall back to the full name when the simple name is empty. For
        // example, SIMNAMENUMBER with no simple name writes name + ":" + number. An unmatched type
        // leaves the value unset here.
        if (MemberDisplayTypeEnum.NAME.getIndex() == this.memberDisplayType ||
                (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == this.memberDisplayType && StringUtils.isEmpty(simpleName)) ||
                MemberDisplayTypeEnum.LONGNAME.getIndex() == this.memberDisplayType) {
            cell.setValue(cellName);
        } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == this.memberDisplayType) {
            cell.setValue(simpleName);
        } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == this.memberDisplayType || MemberDisplayTypeEnum.LONGNUMBER.getIndex() == this.memberDisplayType) {
            cell.setValue(cellNum);
        } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == this.memberDisplayType ||
                (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == this.memberDisplayType && StringUtils.isEmpty(simpleName)) ||
                MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == this.memberDisplayType){
            cell.setValue(cellName + ":" + cellNum);
        } else if(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == this.memberDisplayType){
            cell.setValue(simpleName + ":" + cellNum);
        }
        // Runs last so that, for long display types, the long name or long number can replace the
        // value just written.
        setCellValueByLongDisplayType(cell, longDisplayDimNums, cacheMember, dimNumber, viewId);
    }

    protected void setCellValueByLongDisplayType(StyleCell cell, List<String> longDisplayDimNums, kd.epm.eb.common.cache.impl.Member cacheMember, String dimNumber, Long viewId) {
        // Returns early when no dimension is configured for long display or the member was not
        // found in the cache, leaving the short value in place.
        if (cell == null || CollectionUtils.isEmpty(longDisplayDimNums) || cacheMember == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        boolean displayLong = (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == this.memberDisplayType)
                || (MemberDisplayTypeEnum.LONGNAME.getIndex() == this.memberDisplayType)
                || (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == this.memberDisplayType);
        if (longDisplayDimNums.contains(dimNumber) && displayLong) {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            String longNumber = cacheMember.getLongNumber();
            // The long name is built from the member's parents in order, and only when a long
            // number exists. An empty result falls back to the plain name, and an empty long
            // number falls back to the plain number.
            String longName = StringUtils.isNotEmpty(longNumber) ? cacheMember.getLongName(modelCacheHelper.getParentsByOrder(viewId, cacheMember, false)) : "";
            if (StringUtils.isEmpty(longName)) {
                longName = cacheMember.getName();
            }
            if (StringUtils.isEmpty(longNumber)) {
                longNumber = cacheMember.getNumber();
            }
            // Both long forms are stored on the cell whichever long type is chosen, so either one
            // can be read later.
            cell.setUserObject("longname", longName);
            cell.setUserObject("longnumber", longNumber);
            if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == this.memberDisplayType) {
                cell.setValue(longNumber);
            } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == this.memberDisplayType) {
                cell.setValue(longName);
            } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == this.memberDisplayType) {
                cell.setValue(longName + ":" + longNumber);
            }
        }
    }

    /**
     * The cast requires sheet 0 to hold StyleCell instances at these positions.
     */
    private  StyleCell getStyleCell(int row, int col){
        return (StyleCell) (getEbook().getSheet(0).getECell(row,col));
    }
    private  StyleCell getStyleCellNotAdd(int row, int col){
        return (StyleCell) (getEbook().getSheet(0).getECellNotAdd(row,col));
    }

    private  ECell getECell(int row, int col){
        return (getEbook().getSheet(0).getECell(row,col));
    }

    private ISheet getSheet() {
        return getEbook().getSheet(0);
    }

    @Override
    public int getValueRowStart() {
        return getSheet().getValueAreaRowStart();
    }

    @Override
    public int getValueRowEnd() {
        return getSheet().getRealMaxRows();
    }

    @Override
    public int getValueColStart() {
        return getSheet().getValueAreaColStart();
    }

    @Override
    public int getValueColEnd() {
        return getSheet().getRealMaxCols();
    }

    @Override
    public int getSchemeRowIndex() {
        // Returns 1 when column headers take two rows (scheme names on row 1), and 0 when scheme
        // names sit on row 0.
        return this.colCellDimMembers != null && this.colCellDimMembers.size() > 0 ? 1 : 0;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        if( this.modelCacheHelper == null ) {
            // Created lazily from the model id; modelid must be set before the first call.
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelid());
        }
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        if(this.memberPerm == null ) {
            // Built from the model id and the business model that the cache helper resolves for
            // the dataset.
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelid(),
                    getModelCacheHelper().getBusModelByDataSet(this.getDatasetid()), null);
        }
        return memberPerm;
    }

    @Override
    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    @Override
    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    @Override
    public Long getBusmodelid() {
        // Looked up from the dataset only once; the result stays null while no dataset id is set.
        if( busmodelid == null && this.getDatasetid() != null ) {
            this.busmodelid = DatasetServiceHelper.getBusModelIdByDataset(this.getDatasetid());
        }
        return this.busmodelid;
    }

    public void setBusmodelid(Long busmodelid) {
        this.busmodelid = busmodelid;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return this.dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    /**
     * 初始化维度视图
     */
    private void initDimensionViews() {
        // Expects the dataset record to exist; only the business model's view entries are loaded.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(this.getDatasetid(), "eb_dataset",
                        "businessmodel, businessmodel.viewentry");

        DynamicObjectCollection dimViews =
                dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
        if( dimViews != null ) {
            for (DynamicObject dimView : dimViews) {
                // Entries without a dimension number are skipped; a repeated dimension number
                // keeps the last view id.
                if( dimView.getString("dimension.number") != null )
                    dimemsionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
            }
        }
    }

    /**
     * 校验基础数据
     * @return
     */
    private boolean verify() {
        // Column building needs the scheme, and both partitions need the model and dataset ids.
        if( this.scheme == null || modelid == null || datasetid == null ) return false;
        return true;
    }

    @Override
    public Dimension getRowDimension() {
        return rowDimension;
    }

    @Override
    public void setRowDimension(Dimension rowDimension) {
        this.rowDimension = rowDimension;
    }

    @Override
    public Dimension getColDimension() {
        return colDimension;
    }

    @Override
    public void setColDimension(Dimension colDimension) {
        this.colDimension = colDimension;
    }

    @Override
    public List<Dimension> getCommonDimension() {
        return commonDimension;
    }

    @Override
    public void setCommonDimension(List<Dimension> commonDimension) {
        this.commonDimension = commonDimension;
    }

    @Override
    public List<DiffCellDimMember> getRowCellDimMembers() {
        return rowCellDimMembers;
    }

    public void setRowCellDimMembers(List<DiffCellDimMember> rowCellDimMembers) {
        this.rowCellDimMembers = rowCellDimMembers;
    }

    @Override
    public List<DiffCellDimMember> getColCellDimMembers() {
        return colCellDimMembers;
    }

    public void setColCellDimMembers(List<DiffCellDimMember> colCellDimMembers) {
        this.colCellDimMembers = colCellDimMembers;
    }

    /**
     * Reads TOP_ITEMS from the scheme's config JSON. It accepts either a JSON list of objects with
     * a "number" key or a comma-separated string, and returns null when the key is absent or
     * empty.
     */
    private Set<String> getTopItems() {
        if (null != scheme && StringUtils.isNotEmpty(scheme.getConfigJson())) {
            Map<String, String> configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
            String topItems = configMap.get("TOP_ITEMS");
            if (StringUtils.isNotEmpty(topItems)) {
                String[] items;
                if (isJson(topItems)) {
                    List<String> item = new ArrayList<>(8);
                    List<Map<String, String>> topMap = SerializationUtils.fromJsonString(topItems, List.class);
                    for (Map<String, String> stringStringMap : topMap) {
                        item.add(stringStringMap.get("number"));
                    }
                    items = item.toArray(new String[0]);
                } else {
                    // Pieces of the comma-separated form are used exactly as split, spaces
                    // included.
                    items = topItems.split(",");
                }
                return Sets.newHashSet(items);
            }
        }
        return null;
    }

    /**
     * Only the outer brackets are checked; the content is not parsed until fromJsonString runs.
     */
    private boolean isJson(String config) {
        boolean result = false;
        if (config.startsWith("{") && config.endsWith("}")) {
            result = true;
        } else if (config.startsWith("[") && config.endsWith("]")) {
            result = true;
        }
        return result;
    }

    /**
     * Cached for the life of the instance after the first load, and never refreshed.
     */
    Map<String, String> metricDataTypeMap = null;
    private Map<String, String> getMetricDataTypeMap() {
        if( metricDataTypeMap != null ) {
            return metricDataTypeMap;
        }

        metricDataTypeMap = new HashMap<>(16);
        List<kd.epm.eb.common.cache.impl.Member> members = getModelCacheHelper().getMembers(SysDimensionEnum.Metric.getNumber());
        if(members != null ) {
            members.forEach(m->{
                // Maps each metric number to its data type; a repeated number keeps the last one.
                metricDataTypeMap.put(m.getNumber(), m.getDatatype());
            });
        }
        return metricDataTypeMap;
    }

    @Override
    public boolean isHideEmptyRows() {
        return hideEmptyRows;
    }

    @Override
    public void setHideEmptyRows(boolean hideEmptyRows) {
        this.hideEmptyRows = hideEmptyRows;
    }

    @Override
    public String getDataUnit() {
        return dataUnit;
    }

    @Override
    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    @Override
    public int getMemberDisplayType() {
        return this.memberDisplayType;
    }

    @Override
    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }
}
