/*
 * Writes smart-calculation results into the fixed, multi-area report template of an analysis
 * canvas. The constructor restores the spread manager from the form's page cache, and every other
 * method reads it. buildQueryRequest calls getAllDimMember to collect the dimension members in the
 * visible rows of the inherited viewArea. It then builds one request per partition when the
 * template has several areas, or a single request otherwise. processResult walks the same visible
 * rows, rebuilds each cell's MembersKey, and copies the matching BGCell value into the area's data
 * sheet. getMemberMapByCell and getRowDim resolve one sheet position into its members.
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
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FixReportService extends AbstractReportService {

    /**
     * initSpreadManager runs right after super, so spreadManager is set before any query, result
     * or lookup method uses it. The page cache must already hold the serialized manager under the
     * suffixed key.
     */
    public FixReportService(String itemId, AnalysisCanvasBox canvasBox, ReportModel reportModel, ITemplateModel templateModel, IFormView formView) {
        super(itemId, canvasBox, reportModel, templateModel, formView);
        initSpreadManager();
    }

    @Override
    protected final void initSpreadManager() {
        // The key joins a fixed prefix with pageCacheKeySuffix, so each report item reads its own
        // cached manager. Whatever read returns for an absent entry becomes spreadManager.
        String serial = getFormView().getPageCache().get("spreadManagerCacheKey" + pageCacheKeySuffix);
        spreadManager = FixSpreadManagerSerializerUtil.read(serial);
    }

    @Override
    protected List<AlgoCalcRequest> buildQueryRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        if (templateModel == null || templateModel.getAreaRanges().isEmpty()) {
            return null;
        }
        List<AlgoCalcRequest> calcRequestList = new LinkedList<>();
        Map<String, Long> reportModelViewMap = getViewMap(reportModel.getDimensionViews());
        Map<String, Long> templateViewMap = spreadManager.getDimemsionViews();
        Map<String, Set<CellDimMember>> allDimensionMembers = getAllDimMember(viewArea);
        if (MapUtils.isEmpty(allDimensionMembers)) {
            return null;
        }
        // With more than one area range, members are split by partition (the area index), so
        // members shown in one area are never crossed with those of another in one request.
        if (templateModel.getAreaRanges().size() > 1) {
            //多区域，一个区域查询
            List<String> rowColDims = templateModel.getRowcolDims();
            Map<String, Map<String, List<CellDimMember>>> partitionMapByDimNum = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> partitionMapByPartNum = new HashMap<>(16);
            Map<String, String> pageHideDimMemMap = new HashMap<>(16);
            for (Map.Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                String dimNumber = entry.getKey();
                // Row and column dimensions are grouped by partition. Any other dimension keeps
                // only the first member its set's iterator returns, so each request carries a
                // single member for it.
                if (rowColDims.contains(dimNumber)) {
                    partitionMapByDimNum.put(dimNumber, entry.getValue().stream().collect(Collectors.groupingBy(CellDimMember::getPartition)));
                } else {
                    pageHideDimMemMap.put(dimNumber, entry.getValue().iterator().next().getDimMemberNumber());
                }
            }
            // Turns dimension → partition → members into partition → dimension → members. Example:
            // Account {A1:[a], A2:[b]} and Period {A1:[p]} give A1 → {Account:[a], Period:[p]} and
            // A2 → {Account:[b]}.
            for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : partitionMapByDimNum.entrySet()) {
                String dimNumber = entry.getKey();
                for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>> allDimMemsInPartition = partitionMapByPartNum.computeIfAbsent(partNumber, k -> new HashMap<>(16));
                    allDimMemsInPartition.put(dimNumber, partEntry.getValue());
                }
            }
            for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : partitionMapByPartNum.entrySet()) {
                String partitionKey = entry.getKey();
                Map<String, List<CellDimMember>> colDimMems = entry.getValue();
                Map<String, Set<String>> memberInfo = new HashMap<>(16);
                colDimMems.forEach((k, v) -> {
                    Set<String> set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                });
                // Every partition gets the same single page or hidden member. The return value of
                // put is unused in both loops.
                pageHideDimMemMap.forEach((k, v) -> {
                    Set<String> set = memberInfo.put(k, Sets.newHashSet(v));
                });
                Map<String, Long> viewMap = extractDimensionViewsByPartition(templateViewMap, partitionKey, null);
                // Views from the report model overwrite the partition's template views for the
                // same dimension number.
                viewMap.putAll(reportModelViewMap);
                calcRequestList.add(buildCalcRequest(analysisContext, optType, memberInfo, viewMap, calcParam));
            }
        } else {
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            for (Map.Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                // In the single-area case every dimension needs at least one member, or an
                // exception names the empty dimension.
                if (entry.getValue() == null || entry.getValue().size() <= 0) {
                    throw new AnalysisCanvasException(ResManager.loadResFormat("编码为：%1 的维度无有效成员，报表为空。", "DynamicReportService_1", "epm-eb-business", entry.getKey()));
                }
                memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
            }
            // Copying keeps the spread manager's own view map unchanged while report model views
            // take precedence.
            Map<String, Long> viewMap = new HashMap<>(templateViewMap);
            viewMap.putAll(reportModelViewMap);
            calcRequestList.add(buildCalcRequest(analysisContext, optType, memberInfo, viewMap, calcParam));
        }
        return calcRequestList;
    }

    /**
     * Collects, per dimension number, the members visible in every area. It then adds each
     * dimension missing from that view, taken from the spread manager's full dimension-member map.
     * Returns null if no area had a usable visible row, or if any visible dimension ended up with
     * no members.
     */
    private Map<String, Set<CellDimMember>> getAllDimMember(OlapQuerySync.ViewArea viewArea) {
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        // 展示范围内的维度以及其对应展示的成员
        Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);
        //用于页签刷新，刷新过的页签行，需要记录，在获取智能计算数据时，需要把这部分行进行过滤。
        Set<Integer> refreshedRows = getRefreshedRows(pageCacheKeySuffix);
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            String areaIndex = multiAreaManager.getAreaIndex();
            List<String> rowDimNumList = multiAreaManager.getRowpartitionDims();
            List<String> colDimNumList = multiAreaManager.getColpartitionDims();
            Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
            // 行维度对应的成员
            List<Set<CellDimMember>> rowDimMemList = new ArrayList<>(16);
            // One set per row partition dimension, matched by position in rowDimNumList.
            rowDimNumList.forEach(e -> rowDimMemList.add(new HashSet<>(16)));

            boolean hasRowMembers = false;
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
                //刷新页签时 这部分行不需要获取智能计算数据
                if (refreshedRows.contains(row)) {
                    continue;
                }
                // Converts the absolute sheet row to an index into the row member lists. Example:
                // rowStart 5 and view row 7 give index 2.
                int relatedRow = row - rowStart;
                if (relatedRow < 0 || relatedRow >= multiAreaManager.getRowpartitionDimMems().size()) {
                    continue;
                }
                // As in processResult, a view row past the last partition row is skipped before
                // get() is called on that list.
                List<CellDimMember> rowDimMemberList = multiAreaManager.getRowpartitionDimMems().get(relatedRow);
                if ((rowDimMemberList == null || rowDimMemberList.size() == 0)) {
                    continue;
                }
                // Rows whose members do not cover every row dimension, as judged by
                // isFullDimCells, add nothing.
                Boolean isFullDim = DimPropertyHelper.isFullDimCells(rowDimPosMap, rowDimMemberList);
                if (!isFullDim) {
                    continue;
                }
                // Null and property cells are skipped without advancing rowDimPos, so the k-th
                // real member lands in the k-th dimension's set. This relies on real members
                // appearing in rowDimNumList order.
                int rowDimPos = 0;
                for (CellDimMember cellDimMember : rowDimMemberList) {
                    if (cellDimMember != null && !cellDimMember.isProperty()) {
                        rowDimMemList.get(rowDimPos).add(cellDimMember);
                        rowDimPos++;
                    }
                }
                hasRowMembers = true;
            }
            // Column and page members are added only when this area had at least one usable
            // visible row, so an area scrolled out of view contributes nothing.
            if (hasRowMembers) {
                for (int i = 0; i < rowDimNumList.size(); i++) {
                    Set<CellDimMember> members = membersWithinView.computeIfAbsent(rowDimNumList.get(i), k -> new HashSet<>(16));
                    members.addAll(rowDimMemList.get(i));
                }
                for (String s : colDimNumList) {
                    Set<CellDimMember> members = membersWithinView.computeIfAbsent(s, k -> new HashSet<>(16));
                    // colDimPosMap gives this dimension's index inside each column member list.
                    // Null or property entries at that index are left out.
                    int colDimPos = colDimPosMap.get(s);
                    for (List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()) {
                        if (m.get(colDimPos) == null || m.get(colDimPos).isProperty()) {
                            continue;
                        }
                        members.add(m.get(colDimPos));
                    }
                }
                //页面隐藏维度
                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    Set<CellDimMember> members = membersWithinView.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                    // Page-view dimensions are wrapped as CellDimMember objects tagged with this
                    // area's index as their partition.
                    members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                }
            }
            // This pass covers the map shared by all areas. Members tagged in an earlier iteration
            // keep their partition, so only members this area added without one get its index. The
            // member objects themselves are changed.
            for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
                cellDimMembers.forEach(e -> {
                    if (e.getPartition() == null) {
                        e.setPartition(areaIndex);
                    }
                });
            }
        }
        if (membersWithinView.isEmpty()) {
            return null;
        }
        // A single visible dimension with an empty set makes the whole result null, so no partial
        // query is built.
        for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                continue;
            }
            return null;
        }
        Map<String, Set<CellDimMember>> allDimMembers = new HashMap<>(membersWithinView);
        //补充全部维度
        //序列化的map的值set成员是转成json序列化，所以需要反序列化。
        Map<String, Set<String>> allDimensionWithMemberStr = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(spreadManager.getAlldimensionWithMembers()));
        for (Map.Entry<String, Set<String>> entry : allDimensionWithMemberStr.entrySet()) {
            // computeIfAbsent keeps the visible members and only adds dimensions absent from the
            // view. Their member strings are converted through toSetCellDimMember.
            allDimMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
        }
        // Runs the inherited fill on the merged map as the last step before returning.
        fillMissDimensionInCellDimMember(allDimMembers);
        return allDimMembers;
    }

    @Override
    protected List<Map<String, Object>> processResult(List<BGCell> bgCellList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        if (CollectionUtils.isEmpty(bgCellList)) {
            return null;
        }
        // 组织维度，业务模型下所有维度
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Result cells are keyed in the model's dimension order. The same sortedDimList goes to
        // getCellMemberKeyAndMetric, so both keys use one order.
        Map<MembersKey, BGCell> keyBGCellMap = CellConvertUtils.convertToMap(bgCellList, sortedDimList);
        // 刷新过的行不需要刷新
        Set<Integer> refreshedRows = getRefreshedRows(pageCacheKeySuffix);
        //数量单位
        BigDecimal unit = getDataUnit(templateModel);
        // 结果列表
        List<Map<String, Object>> parameters = new ArrayList<>(keyBGCellMap.size());
        // 一个页签可能有多个区域，遍历多个区域，取出每个区域的值并拼装结果，填充到最终Sheet
        for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueRowColStart.getRow_start();
            int colStart = valueRowColStart.getCol_start();
            List<String> rowDimList = multiAreaManager.getRowpartitionDims();
            List<String> colDimList = multiAreaManager.getColpartitionDims();
            int rowHeadDimsCount = rowDimList.size();
            int colHeadDimsCount = colDimList.size();
            //计算属性占用的行列数
            if (multiAreaManager.getDimPropertys() != null) {
                rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), rowDimList);
                colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), colDimList);
            }
            // 取出底层的数据Sheet
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int rowSize = multiAreaManager.getRowpartitionDimMems().size();
            // 遍历可视范围内的每个单元格
            for (int viewRow = viewArea.getStartrow(); viewRow <= viewArea.getEndrow(); viewRow++) {
                //刷新页签时 这部分行不需要获取智能计算数据
                if (refreshedRows != null && refreshedRows.contains(viewRow)) {
                    continue;
                }
                //当前区域内的行
                int row;
                //布局在左侧
                if (multiAreaManager.getFloatonWhere() == 1) {
                    row = viewRow - rowStart - colHeadDimsCount;
                } else {
                    //布局在上方
                    row = viewRow - rowStart;
                }
                if (row < 0 || row > rowSize - 1) {
                    continue;
                }
                List<CellDimMember> rowDimMemberList = multiAreaManager.getRowpartitionDimMems().get(row);
                if ((rowDimMemberList == null || rowDimMemberList.size() == 0)) {
                    continue;
                }
                // 取出当前行的维度和成员
                long rowDimCount = rowDimMemberList.stream().filter(mem -> mem != null && !mem.isProperty()).count();
                if (rowDimList.size() != rowDimCount) {
                    continue;
                }
                // 数据Sheet中的行
                int relativeRow = multiAreaManager.getFloatonWhere() == 1 ? row + colHeadDimsCount : row;
                // 遍历竖维的所有列
                int relativeCol;
                for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); col++) {
                    List<CellDimMember> colDimMemberList = multiAreaManager.getColpartitionDimMems().get(col);
                    if ((colDimMemberList == null || colDimMemberList.size() == 0)) {
                        continue;
                    }
                    long colDimCount = colDimMemberList.stream().filter(mem -> mem != null && !mem.isProperty()).count();
                    if (colDimList.size() != colDimCount) {
                        continue;
                    }
                    // 取出当前列的维度和成员，和当前行一起，构成完整的MembersKey
                    Pair<MembersKey, String> pair = getCellMemberKeyAndMetric(sortedDimList, rowDimList, colDimList, rowDimMemberList, (colDimMemberList), multiAreaManager, spreadManager, modelCache, optType, calcParam);
                    // A null pair means no key could be formed for this row and column, and the
                    // cell is left untouched.
                    if (pair == null) {
                        continue;
                    }
                    MembersKey membersKey = pair.getLeft();
                    String metricType = pair.getRight();
                    //布局在上方是计算列，布局在左侧是计算行
                    if (multiAreaManager.getFloatonWhere() == 0) {
                        relativeCol = col + rowHeadDimsCount;
                    } else {
                        relativeCol = col;
                    }
                    // getECell is tried only when getECellNotAdd returns null for this position.
                    ECell cell = sheet.getECellNotAdd(relativeRow, relativeCol);
                    if (cell == null) {
                        cell = sheet.getECell(relativeRow, relativeCol);
                    }
                    // 取出智能计算返回的对应的单元
                    BGCell bgCell = keyBGCellMap.get(membersKey);
                    // With no matching BGCell, a null value still goes through
                    // getValueWithDataUnit and is written.
                    Object newValue = null;
                    if (bgCell != null) {
                        newValue = bgCell.getValue();
                    }
                    //单位处理
                    newValue = getValueWithDataUnit(unit, metricType, newValue);
                    // 设置值
                    cell.setValue(newValue);
                    // 动态区的单元格列要偏移固定区的列数，l 因为获取的是扩展区的行列，这里需要还原到原始模型的位置。
                    cell.setRow(cell.getRow() + rowStart);
                    cell.setCol(cell.getCol() + colStart);
                    packageCells(parameters, cell);
                }
            }
        }
        return parameters;
    }

    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
            Map<String, CellDimMember> rowDimMem = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowDimMem != null) {
                // Insertion order is row, then column, then page members. A later put of the same
                // dimension replaces the earlier member.
                dimMemberMap.putAll(rowDimMem);
            }
            Map<String, CellDimMember> colDimMem = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if (colDimMem != null) {
                dimMemberMap.putAll(colDimMem);
            }
            Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (MapUtils.isNotEmpty(pageViewDimMemberMap)) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                }
            }
            //获取的模型行列维度 与单元格对应的模型行列维度不匹配时，返回null
            if (dimMemberMap.size() != templateModel.getRowcolDims().size()) {
                return null;
            }
            // A null member becomes an empty string. The merge function never fires, because the
            // keys come from a map.
            Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, value -> {
                CellDimMember value1 = value.getValue();
                if (value1 == null) {
                    return "";
                } else {
                    return value1.getDimMemberNumber();
                }
            }, (o1, o2) -> o2));
            Map<String, String> allDimMap = new HashMap<>(rowColDimMap);
            // Dimensions that are not on rows or columns take the first member of their set from
            // the area's own spread manager, or an empty string when the set is null or empty.
            Map<String, Set<String>> allDimMembers = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
            for (Map.Entry<String, Set<String>> entry : allDimMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (!rowColDimMap.containsKey(dimNumber)) {
                    String memNumber = "";
                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        memNumber = entry.getValue().iterator().next();
                    }
                    allDimMap.put(dimNumber, memNumber);
                }
            }
            fillMissDimensionInMap(allDimMap);
            return allDimMap;
        }
        return null;
    }

    @Override
    public Set<String> getRowDim(int row, int col) {
        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            Map<String, CellDimMember> rowDimMem = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowDimMem != null) {
                return rowDimMem.keySet();
            }
            return null;
        }
        return null;
    }

}
