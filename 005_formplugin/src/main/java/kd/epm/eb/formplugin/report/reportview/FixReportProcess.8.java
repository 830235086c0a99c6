package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * 定值报表处理类
 *
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener , ITemplateModelSupport , ApproveBillEditSupport {

    private Log logger =  LogFactory.getLog(FixReportProcess.class);

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Re-entry guard: a callback that arrives while a refresh is still running is dropped. The
        // finally block always resets the flag to "false", so one failed refresh never blocks
        // later callbacks.
        if("true".equals(this.getPageCache().get("refreshInprogress")))
            return;

        try {
            if (dataInfo instanceof LinkedHashMap) {
                this.getPageCache().put("refreshInprogress", "true");
                LinkedHashMap<String, Integer> data = (LinkedHashMap) ((LinkedHashMap) dataInfo).get("data");
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                this.cacheLastViewArea(viewArea);
                // The view area is cached before the fixed-viewport widening, so the cached area
                // is the one the client reported, not the enlarged one.
                viewArea = this.handleFixViewPort(viewArea, data.get("fixedViewport"));
                OlapQuerySync.ViewArea viewAreaToRefresh = this.viewAreaToRefresh(viewArea);
                if (getSpreadManager() != null) {
                    /* 定值标签及附注数据缓存 */
                    Long taskProId = this.getProcessId();
                    // For report-type processes, attachment tags are keyed by the current report
                    // id from the page cache rather than the process id.
                    if(ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
                        taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                    }
                    if(IDUtils.isNotNull(taskProId)) {
                        String pageMembersKey = this.getPageMembersKey();
                        this.setTaskAttachementTag(taskProId, pageMembersKey);
                    }
                }
                // Attachment tags are still set when there is nothing to refresh; only the cell
                // data refresh is skipped.
                if (viewAreaToRefresh == null || getSpreadManager() == null) {
                    return;
                }
                refreshCellData(false, viewAreaToRefresh, false);
            }
        } catch (Exception ex) {
            this.logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        } finally {
            this.getPageCache().put("refreshInprogress", "false");
        }

        // Runs after the finally block, so the filter-member map is reapplied even when the
        // callback returned early, threw, or got no LinkedHashMap. When the cache entry is absent
        // or empty, an empty map is passed rather than none.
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
        if(viewArea != null && fixViewPortObj instanceof ArrayList) {
            ArrayList fixViewPorts = (ArrayList)fixViewPortObj;
            // This assigns the refreshRows field, not a local, so the set of refreshed rows stays
            // on the instance after the call.
            refreshRows = this.getRefreshedRows();

            for (Object vpObject : fixViewPorts) {
                if (vpObject instanceof LinkedHashMap) {
                    Integer fixTopRow = (Integer)((LinkedHashMap) vpObject).get("topRow");
                    Integer fixBottomRow = (Integer)((LinkedHashMap) vpObject).get("bottomRow");
                    // A fixed viewport whose top and bottom rows were both refreshed already does
                    // not widen the area. For example, fixed rows 2..4 not yet refreshed and a
                    // view of rows 10..30 give a refresh area of rows 2..30.
                    if((refreshRows.contains(fixTopRow) && refreshRows.contains(fixBottomRow))){
                        continue;
                    }

                    Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
                    Integer bottomRow = Math.max(fixBottomRow, viewArea.getEndrow());
                    logger.info("handleFixViewPort "+vpObject + ": " + viewArea + " changed to topRow=" + topRow + ", bottomRow=" + bottomRow);
                    // Only the first fixed viewport that needs it widens the area; later entries
                    // are not looked at. Columns are kept as they were.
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
            row_dimnums.forEach(e -> rowdimMems.add(new HashSet(16)));
            col_dimnums.forEach(e -> coldimMems.add(new HashSet(16)));

            boolean hasRowMembers = false;
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int row_start = valueAreaStart.getRow_start();
            int relatedRow = -1;
            int endRow = viewArea.getEndrow();
            Set<Integer> refreshedRows = getRefreshedRows();

            // Rows are absolute sheet rows, while rowPartitionDimMems is indexed from the
            // value-area start. For example, with row_start 5, sheet row 7 reads index 2. Rows
            // above the value area give a negative index and are skipped by outsideViewArea.
            for (int row = viewArea.getStartrow(); row <= endRow; row++) {
                // relatedRow is relative to the start row of the value area
                relatedRow = row - row_start;
                if(outsideViewArea(refreshedRows, row, relatedRow)){
                    continue;
                }

                // Assumes endRow - row_start stays within the partition list; a view reaching past
                // the last value row would index out of range.
                List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }

                // Only rows whose header cells fill every row dimension count. Property cells and
                // nulls are skipped, so rowDimPos moves only over real dimension members, matching
                // the order of row_dimnums.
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

            // Column and page-view members of an area are collected only when at least one of its
            // rows in view supplied members, so areas with no rows in view add nothing.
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
                    // Assumes every column partition dimension has a position in the column
                    // headers; unboxing a missing entry would throw.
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

            // This runs over every set collected so far, not just this area's, so members that
            // still lack a partition take the index of the first area that visits them.
            for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
                cellDimMembers.forEach(e -> {
                    if (e.getPartition() == null) {
                        e.setPartition(areaIndex);
                    }
                });
            }
        }

        // A null return means "no complete slice": no members at all, or some dimension with an
        // empty set.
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
        // A serialize/deserialize round trip gives a detached copy of the manager's dimension map
        // before it is read. Dimensions not seen in the view are filled from it with every member,
        // and dimensions found in the view keep their own members because computeIfAbsent does not
        // overwrite them.
        Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
        for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));

        }
        logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
        return alldimensionWithMembers;
    }

    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow){
        // refreshedRows only counts when a view exists, so without a view only the negative-offset
        // check applies.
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
        // A selection outside any area, or on a header cell (negative relative row or column),
        // gives an empty map.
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
        // Any null row or column member means the cell has no full coordinate, and the empty map
        // is returned.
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

        // The cell counts only when row, column and page-view members together cover exactly as
        // many dimensions as the template's row/column dimensions; otherwise the result is empty.
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if(rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                // Dimensions not on the cell's row or column take the first member of their set;
                // with a hash-based set, which member that is can vary. A dimension with no
                // members maps to the empty string.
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

        // The result is reordered to match the dataset's dimension order.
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

        Map<String, Integer> dimindexs = this.getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();

        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);

        // Scans every value cell of every area and collects the cells whose full member key equals
        // the given one. It returns how many cells matched, and the same remark goes on all of
        // them.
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
                // The header offset is added only along the axis the area floats on. When
                // floatonWhere is 1, rows shift by the column header count; when it is 0, columns
                // shift by the row header count (line 374).
                int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row + colHeadDimsCount : row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); col++) {
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    // Column headers whose member count differs from the header count, properties
                    // included, are skipped as incomplete.
                    if (col_dimMembers == null || col_dimMembers.size() == 0
                            || col_dimMembers.size() != colHeadDimsCount) {
                        continue;
                    }
                    membersKey = new MembersKey();
                    String metricType = getDimNumbers(membersKey,
                            dimindexs, row_dimnums, col_dimnums,
                            row_dimMembers, col_dimMembers, multiAreaManager);
                    // A null result from getDimNumbers means no usable key could be built for this
                    // cell, and the cell is skipped.
                    if (metricType == null) {
                        continue;
                    }

                    int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
                    if (!selMembersKey.equals(membersKey)) {
                        continue;
                    }
                    // For example, with dataPoint (2,3), col 0 and 4 row header slots, the x
                    // offset is 0+4+2 = 6 and the y offset is relativerow+3.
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
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                // Each map entry is one cell: the key is parsed as the first coordinate and the
                // value as the second. Non-numeric text throws NumberFormatException. An empty
                // comment and a hidden tag are written for each cell.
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
        // Page and viewpoint members come first, so a selection outside any area still returns
        // them.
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
        // Collects the row members of the dimensions that come before the selected cell's
        // dimension, in row-partition order. If that dimension is not a row dimension, all row
        // members are taken. Null members are left out.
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

}
