/*
 * Builds OLAP query requests for a dynamic report from the spread manager held in the page cache,
 * and writes the returned cell values back into that sheet. getAllDimMember gathers the row,
 * column and other dimension members of the visible rows not yet refreshed, and buildQueryRequest
 * turns them into one request, or one per row-partition and column-partition pair when the
 * template views are partitioned. processResult then walks the same rows and columns, matches each
 * value cell to a returned BGCell by its member key, scales the value by the data unit and
 * collects the changed cells. The per-cell lookups resolve a sheet position to its dimensions and
 * members.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务数据查询-动态报表服务
 */
public class DynamicReportService extends AbstractReportService {


    /**
     * The spread manager is loaded right after the super call, so every other method can rely on
     * spreadManager being set from the page cache under this instance's key suffix.
     */
    public DynamicReportService(String itemId, AnalysisCanvasBox canvasBox, ReportModel reportModel,
                                ITemplateModel templateModel, IFormView formView) {
        super(itemId, canvasBox, reportModel, templateModel, formView);
        initSpreadManager();
    }

    @Override
    protected final void initSpreadManager() {
        String serial = getFormView().getPageCache().get("spreadManagerCacheKey" + this.pageCacheKeySuffix);
        this.spreadManager = EbSpreadManagerSerializerUtil.read(serial);
    }

    /**
     * Returns null when there is no template or nothing to query, otherwise a list of requests
     * whose member sets come from getAllDimMember and whose views are the template views overlaid
     * by the report model's own views.
     */
    @Override
    protected List<AlgoCalcRequest> buildQueryRequest(AnalysisContext analysisContext,
                                                      AnalysisCanvasConstants.OptType optType,
                                                      JSONObject calcParam) {
        if (this.templateModel == null) {
            return null;
        }
        List<AlgoCalcRequest> calcRequestList = new LinkedList<>();
        Map<String, Long> reportModelViewMap = this.getViewMap(this.reportModel.getDimensionViews());
        //动态报表一个请求包含维度及成员视图-》最新(原(分区))
        Map<String, Long> templateViewMap = this.spreadManager.getDimemsionViews();
        //获取所有维度及维度成员
        Map<String, Set<CellDimMember>> allDimensionMembers = this.getAllDimMember(this.viewArea);
        // This is also the case when every row of the view area is already refreshed, because
        // getAllDimMember then returns null.
        if (MapUtils.isEmpty(allDimensionMembers)) {
            return null;
        }
        /*查询数据查询分别调度每个分区*/
        boolean isNeedPartition = (templateViewMap != null
                && templateViewMap.keySet().stream().anyMatch(k -> k.contains("_")));
        // Partitioned views are queried separately: each dimension's members are grouped by their
        // partition, and every row partition is paired with every column partition.
        if (isNeedPartition) {
            //分区查询数据并组装
            List<String> rowDimNums = this.templateModel.getAreaRangeEntry().getRowdimensions().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
            List<String> colDimNums = this.templateModel.getAreaRangeEntry().getColdimensions().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
            boolean isMetricInRow = this.templateModel.getAreaRangeEntry().isMetricInRow();
            Map<String, Map<String, List<CellDimMember>>> rowParitionByDimNumMap = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> rowParitionByParitionNumMap = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> colParitionByDimNumMap = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> colParitionByParitionNumMap = new HashMap<>(16);
            Map<String, String> pageViewDimMemMap = new HashMap<>(16);
            // The metric dimension goes to rows or columns by isMetricInRow and never to the page
            // group; any other dimension outside the row and column lists is a page dimension.
            for (Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                if (rowDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && isMetricInRow)) {
                    rowParitionByDimNumMap.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(CellDimMember::getPartition)));
                } else if (colDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && !isMetricInRow)) {
                    colParitionByDimNumMap.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(CellDimMember::getPartition)));
                } else {
                    // A page dimension with no member makes the whole report empty, so the query
                    // is stopped with an error rather than sent.
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        throw new AnalysisCanvasException(ResManager
                                .loadResFormat("编码为：%1 的维度无有效成员，报表为空。", "DynamicReportService_1", "epm-eb-business",
                                        entry.getKey()));
                    }
                    // Only one member is kept for a page dimension, the first its set yields,
                    // since a page dimension has a single value for the whole sheet.
                    pageViewDimMemMap.put(entry.getKey(), entry.getValue().iterator().next().getDimMemberNumber());
                }
            }
            // Inverts dimension, then partition, into partition, then dimension, so each
            // partition's map holds every row dimension that has members in it.
            for (Entry<String, Map<String, List<CellDimMember>>> entry : rowParitionByDimNumMap.entrySet()) {
                String dimNumber = entry.getKey();
                for (Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>> allDimMemInPartition = rowParitionByParitionNumMap.get(partNumber);
                    // The inner map is created the first time a partition number is seen and
                    // shared by the later dimensions of the same partition.
                    allDimMemInPartition = rowParitionByParitionNumMap.computeIfAbsent(partNumber, k -> new HashMap<>(16));
                    allDimMemInPartition.put(dimNumber, partEntry.getValue());
                }
            }
            for (Entry<String, Map<String, List<CellDimMember>>> entry : colParitionByDimNumMap.entrySet()) {
                String dimNumber = entry.getKey();
                for (Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>> allDimMemInPartition = colParitionByParitionNumMap.get(partNumber);
                    allDimMemInPartition = colParitionByParitionNumMap.computeIfAbsent(partNumber, k -> new HashMap<>(16));
                    allDimMemInPartition.put(dimNumber, partEntry.getValue());
                }
            }
            // For example, 2 row partitions and 3 column partitions give 6 requests; if either
            // side has no partition at all, no request is built and the list stays empty.
            for (Entry<String, Map<String, List<CellDimMember>>> rowEntry : rowParitionByParitionNumMap.entrySet()) {
                String rowPartition = rowEntry.getKey();
                Map<String, List<CellDimMember>> rowDimMemMap = rowEntry.getValue();
                for (Entry<String, Map<String, List<CellDimMember>>> colEntry : colParitionByParitionNumMap.entrySet()) {
                    String colPartition = colEntry.getKey();
                    Map<String, List<CellDimMember>> colDimMemMap = colEntry.getValue();
                    // Each pair gets a fresh member map holding that pair's row and column members
                    // plus all page members.
                    Map<String, Set<String>> memberInfo = new HashMap<>(16);
                    rowDimMemMap.forEach((k, v) -> memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet())));
                    colDimMemMap.forEach((k, v) -> memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet())));
                    pageViewDimMemMap.forEach((k, v) -> memberInfo.put(k, Sets.newHashSet(v)));
                    // Report model views are put last, so on a shared dimension they replace the
                    // view taken from the partitioned template views.
                    Map<String, Long> viewMap = extractDimensionViewsByPartition(templateViewMap, rowPartition, colPartition);
                    viewMap.putAll(reportModelViewMap);
                    calcRequestList.add(this.buildCalcRequest(analysisContext, optType, memberInfo, viewMap, calcParam));
                }
            }
        } else {
            // Without partitions a single request covers all dimensions, and every dimension,
            // including row and column ones, must have at least one member.
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            for (Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                if (entry.getValue() != null && entry.getValue().size() > 0) {
                    memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                } else {
                    throw new AnalysisCanvasException(ResManager
                            .loadResFormat("编码为：%1 的维度无有效成员，报表为空。", "DynamicReportService_1", "epm-eb-business",
                                    entry.getKey()));
                }
            }
            Map<String, Long> viewMap;
            // The template views are copied so that overlaying the report model views does not
            // change the spread manager's own map.
            if (templateViewMap != null) {
                viewMap = new HashMap<>(templateViewMap);
            } else {
                viewMap = new HashMap<>();
            }
            viewMap.putAll(reportModelViewMap);
            calcRequestList.add(this.buildCalcRequest(analysisContext, optType, memberInfo, viewMap, calcParam));
        }
        // Holds one request per row-partition and column-partition pair, or exactly one request in
        // the unpartitioned case.
        return calcRequestList;
    }


    //获取所有的维度和成员
    private Map<String, Set<CellDimMember>> getAllDimMember(OlapQuerySync.ViewArea viewArea) {
        //已刷新行
        Set<Integer> refreshedRows = this.getRefreshedRows(this.pageCacheKeySuffix);
        // Only sheet 0 is used; the row and column partition dimension lists fix the order in
        // which each row's or column's member list is read.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<String> rowDimNumList = spreadManager.getRowpartitionDims();
        List<String> colDimNumList = spreadManager.getColpartitionDims();

        // Each set sits at the same index as its dimension in the matching dimension list, and
        // sets drop duplicate members gathered from different rows or columns.
        List<Set<CellDimMember>> rowDimMemList = new ArrayList<>(16);
        List<Set<CellDimMember>> colDimMemList = new ArrayList<>(16);

        rowDimNumList.forEach(e -> rowDimMemList.add(new HashSet<>(16)));
        colDimNumList.forEach(e -> colDimMemList.add(new HashSet<>(16)));

        boolean needQuery = false;

        //只查询更改的 行列
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            //忽略已刷新行
            if (refreshedRows.contains(row)) {
                continue;
            }
            // Set before the member check, so a pending row without members still counts as
            // needing a query.
            needQuery = true;
            // Member i of a row's list belongs to row partition dimension i; the same index rule
            // holds for columns below.
            List<CellDimMember> rowDimMemberList = (List) spreadManager.getRowpartitionDimMems().get(row);
            if (rowDimMemberList == null || rowDimMemberList.size() == 0) {
                continue;
            }
            for (int i = 0; i < rowDimMemberList.size(); ++i) {
                rowDimMemList.get(i).add(rowDimMemberList.get(i));
            }

            // The column sweep repeats for every pending row, but it adds the same members each
            // time, which the sets absorb.
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); ++col) {
                List<CellDimMember> colDimMemberList = (List) spreadManager.getColpartitionDimMems().get(col);
                if (colDimMemberList == null || colDimMemberList.size() == 0) {
                    continue;
                }
                for (int i = 0; i < colDimMemberList.size(); ++i) {
                    colDimMemList.get(i).add(colDimMemberList.get(i));
                }
            }
        }
        // Null tells buildQueryRequest that all rows in the view area were already refreshed.
        if (!needQuery) {
            return null;
        }
        Map<String, Set<CellDimMember>> allDimMembers = new HashMap<>(16);

        // Column dimensions are put after row ones, so a dimension number present in both lists
        // ends up with its column members.
        for (int i = 0; i < rowDimNumList.size(); ++i) {
            allDimMembers.put(rowDimNumList.get(i), rowDimMemList.get(i));
        }
        for (int i = 0; i < colDimNumList.size(); ++i) {
            allDimMembers.put(colDimNumList.get(i), colDimMemList.get(i));
        }

        // The full dimension-to-members map is copied through a serialize and deserialize round
        // trip, and only dimensions with no row or column entry take all of their members from it.
        Map<String, Set<String>> allDimensionWithMemberStr = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(spreadManager.getAlldimensionWithMembers()));
        for (Entry<String, Set<String>> entry : allDimensionWithMemberStr.entrySet()) {
            allDimMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
        }
        // Dimensions still absent after this are filled in by fillMissDimensionInCellDimMember.
        fillMissDimensionInCellDimMember(allDimMembers);
        return allDimMembers;
    }


    /**
     * Returns null when the query gave no cells; otherwise returns the packaged cells of every
     * value-area position in pending rows whose member key could be built.
     */
    @Override
    protected List<Map<String, Object>> processResult(List<BGCell> bgCellList,
                                                      AnalysisCanvasConstants.OptType optType,
                                                      JSONObject calcParam) {
        if (CollectionUtils.isEmpty(bgCellList)) {
            return null;
        }

        // Results are keyed by MembersKey built in the dataset's dimension order, and
        // getCellMemberKeyAndMetric below builds its keys from the same order so that lookups
        // match.
        List<Dimension> allDims = this.modelCache.getDimensionList(this.datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<MembersKey, BGCell> keyBGCellMap = CellConvertUtils.convertToMap(bgCellList, sortedDimList);

        //已刷新行
        Set<Integer> refreshedRows = this.getRefreshedRows(this.pageCacheKeySuffix);
        // The data unit comes from the template and is applied to every written value together
        // with the cell's metric type.
        BigDecimal unit = this.getDataUnit(templateModel);
        List<Map<String, Object>> parameters = new ArrayList<>(keyBGCellMap.size());
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<String> rowDimList = spreadManager.getRowpartitionDims();
        List<String> colDimList = spreadManager.getColpartitionDims();

        //只更新修改的 行和列
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            //忽略已刷新行
            if (refreshedRows.contains(row)) {
                continue;
            }
            // Rows and columns are walked exactly as in getAllDimMember, so only the cells that
            // were queried are rewritten.
            List<CellDimMember> rowDimMemberList = (List) spreadManager.getRowpartitionDimMems().get(row);
            if (rowDimMemberList == null || rowDimMemberList.size() == 0) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); ++col) {
                List<CellDimMember> colDimMemberList = (List) spreadManager.getColpartitionDimMems().get(col);
                if (colDimMemberList == null || colDimMemberList.size() == 0) {
                    continue;

                }
                //单元格内容计算
                Pair<MembersKey, String> pair = getCellMemberKeyAndMetric(sortedDimList,
                        rowDimList,
                        colDimList,
                        rowDimMemberList,
                        colDimMemberList,
                        null,
                        spreadManager,
                        modelCache,
                        optType,
                        calcParam);
                // A null pair means no key could be built for this cell, so it is left untouched
                // and not packaged.
                if (pair == null) {
                    continue;
                }

                MembersKey membersKey = pair.getLeft();
                String metricType = pair.getRight();

                // A cell missing from the sheet is created, so every position that got a key
                // receives a value.
                ECell cell = sheet.getECellNotAdd(row, col);
                if (cell == null) {
                    cell = sheet.getECell(row, col);
                }

                BGCell bgCell = keyBGCellMap.get(membersKey);

                // A cell with no returned BGCell still gets written with the result of applying
                // the data unit to a null value, so stale figures are replaced.
                Object newValue = null;
                if (bgCell != null) {
                    newValue = bgCell.getValue();
                }

                newValue = getValueWithDataUnit(unit, metricType, newValue);

                cell.setValue(newValue);

                // Each written cell is packaged into the parameter list sent back to the view.
                packageCells(parameters, cell);
            }
        }

        // May be empty when no position produced a key, as opposed to null for an empty query
        // result.
        return parameters;

    }

    /**
     * Maps every dimension number to one member number for a value cell; cells left of or above
     * the value area give null.
     */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
        	return null;
        }
        
        // Column members go in first and row members after, so a dimension present on both axes
        // takes the row member.
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String, CellDimMember> colDimMem = spreadManager.getColpartitionDimMemsByCol(col);
        if (colDimMem != null) {
            dimMemberMap.putAll(colDimMem);
        }
        Map<String, CellDimMember> rowDimMem = spreadManager.getRowpartitionDimMemsByRow(row);
        if (rowDimMem != null) {
            dimMemberMap.putAll(rowDimMem);
        }
        //维度和维度成员编码对应
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                value -> value.getValue().getDimMemberNumber(), (o1, o2) -> o2));
        Map<String, String> allDimMap = new HashMap<>(rowColDimMap);

        Map<String, Set<String>> allDimMembers = spreadManager.getAlldimensionWithMembers();

        // Dimensions not on the cell's row or column take the first member of their set, or an
        // empty string when that set is null or empty.
        for (Entry<String, Set<String>> entry : allDimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (!rowColDimMap.containsKey(dimNumber)) {
                String memNumber = "";
                if (entry.getValue() != null && entry.getValue().size() > 0) {
                    memNumber = entry.getValue().iterator().next();
                }
                allDimMap.put(dimNumber, memNumber);
            }
        }
        // Any dimension still absent is added by fillMissDimensionInMap before the map is
        // returned.
        fillMissDimensionInMap(allDimMap);
        return allDimMap;
    }

    /**
     * Returns the row dimension numbers of a value cell, or null outside the value area or when
     * the row has no member map.
     */
    @Override
    public Set<String> getRowDim(int row, int col) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
        	return null;
        }
        
        Map<String, CellDimMember> rowDimMem = spreadManager.getRowpartitionDimMemsByRow(row);
        if (rowDimMem != null) {
            // The key set is returned as the spread manager's map provides it, not copied.
            return rowDimMem.keySet();
        }
        return null;
    }
}
