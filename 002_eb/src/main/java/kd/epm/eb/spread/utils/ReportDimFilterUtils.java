/*
 * Applies report filter selections to a spreadsheet by resolving filter conditions into sets of
 * member numbers and hiding the rows and columns whose header members fall outside those sets. It
 * also gathers the member ids that a filter on one dimension can offer. resolveFilterMember or
 * getFilterMember expand each condition through the model cache, trim the result by read
 * permission and, for Entity properties, narrow it to the current organisation. The two hide
 * methods then test each header row or column against the resolved maps. A map tagged with the
 * "templateFilter" key comes from a "$default" entry and is judged separately from the other maps,
 * so when both kinds apply a row must pass both. getDefaultFilter seeds an Entity default and
 * stores it in the page cache, while getFilterId, getEntityId and getRowOrColMembers collect ids
 * from the template's rows, columns, floating areas and page views.
 */
package kd.epm.eb.spread.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A holder of static helpers with no instance state; the logger is its only field.
 */
public class ReportDimFilterUtils {

    /**
     * Shared logger; the fixed-area hide method uses it to record the filter maps that remain
     * after page-view pruning and when it hides a whole area.
     */
    public static final Log log = LogFactory.getLog(ReportDimFilterUtils.class);


    /**
     * 动态报表按筛选成员隐藏行列
     *
     */
    public static void handleDynamicReportProcessFilterHidden(IEbSpreadManager spreadManager,
                                                              List<Map<String, List<MemberCondition>>> filterMemberList,
                                                              ISpreadContainer spreadContainer,
                                                              String currentEntityNumber,
                                                              List<String> templateFilterDims) {
        // Only the first sheet is handled. The value-area start and the real max counts bound the
        // sheet rows and columns that are tested, so cells above or left of the value area are
        // never hidden by this method.
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        int realMaxRows = sheet.getRealMaxRows();
        int realMaxCols = sheet.getRealMaxCols();


        //获取行列维度
        List<String> row_dimnums = spreadManager.getRowpartitionDims();
        // Position k in these dimension lists matches position k in each row's or column's
        // CellDimMember list, and the loops below rely on this to pair a dimension number with its
        // member.
        List<String> col_dimnums = spreadManager.getColpartitionDims();


        //解析可见成员
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(spreadManager.getModelobj().getId());

        // The model cache is passed to resolveFilterMember to expand member conditions by view,
        // number and range code.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());

        //设置隐藏的行列，再反选
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        // The business model id is used in resolveFilterMember to look up read-permitted member
        // numbers for each dimension.
        Long busModelid = spreadManager.getBusModelid();
        // resolveFilterMember appends one map per input map that resolved to something. An empty
        // list here means no condition produced any member, and the method returns without hiding
        // anything.
        resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList, busModelid, currentEntityNumber);


        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }

        // Indexes in these sets are absolute sheet positions. Each tested row and column goes into
        // the all-set, and only those never added to the visible set are hidden at the end.
        Set<Integer> rowVisable = new HashSet<>(16);
        Set<Integer> colVisable = new HashSet<>(16);

        // Because a row is added to allRow before its members are checked, a row with no partition
        // members is never marked visible and ends up hidden.
        Set<Integer> allRow = new HashSet<>(16);
        Set<Integer> allCol = new HashSet<>(16);
        for (int i = valueAreaRowStart; i < realMaxRows; i++) {
            allRow.add(i);
            //暂时校验行维度不考虑属性
            List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(i);
            if (row_dimMembers == null || row_dimMembers.size() == 0) {
                continue;
            }
            // Each set ends with at most two values (true and false): one verdict per filter map,
            // split by whether the map carries the template marker.
            Set<Boolean> templateViasbleSet = new HashSet<>(2);
            Set<Boolean> centrelViasbleSet = new HashSet<>(2);
            // Maps that are null, empty or share no dimension with the row header cast no verdict
            // on this row.
            for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0 || !CollectionUtils.containsAny(stringSetMap.keySet(),
                        row_dimnums)) {
                    continue;
                }
                // The marker key holds an empty set and matches no dimension number, so it only
                // decides which verdict set the map feeds.
                boolean templateFilter = stringSetMap.containsKey("templateFilter");


                // temp collects one boolean per compared dimension, telling whether that
                // dimension's member is accepted by the map.
                Set<Boolean> temp = new HashSet<>(row_dimnums.size());
                for (int k = 0, len = row_dimnums.size(); k < len; k++) {
                    String dimKey = row_dimnums.get(k);

                    // The member at position k belongs to dimension k; a null cell member means
                    // that dimension is not compared.
                    CellDimMember cellDimMember = row_dimMembers.get(k);
                    if (cellDimMember == null) {
                        continue;
                    }
                    // A dimension the map does not name adds nothing. A dimension mapped to an
                    // empty set adds false, because contains on an empty set is false, so such a
                    // placeholder rejects every row.
                    Set<String> memberNumberSet = stringSetMap.get(dimKey);
                    if (memberNumberSet != null) {
                        temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                    } else {
                        //行头没有维度
                        if (!stringSetMap.containsKey(dimKey)) {
                            continue;
                        }
                    }
                }
                // If no dimension could be compared, for example because every matching cell
                // member was null, the map casts no verdict.
                if (CollectionUtils.isEmpty(temp)) {
                    continue;
                }
                // A map passes only when every compared dimension matched. Example: row members
                // [A1, E2] against {Account:{A1,A3}, Entity:{E1}} give temp {true,false}, so false
                // is recorded.
                if (templateFilter) {
                    templateViasbleSet.add(!temp.contains(false));
                } else {
                    centrelViasbleSet.add(!temp.contains(false));
                }

            }

            // If both kinds of map cast verdicts, the row stays visible only when at least one
            // template map and at least one other map passed; for example, template {true} with
            // other {false} hides it. If only one kind voted, one pass of that kind is enough. A
            // row on which no map voted stays visible.
            if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                if (centrelViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (templateViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else {
                rowVisable.add(i);
            }
        }

        // Columns follow the same rules as rows, using the column dimensions and
        // getColpartitionDimMems read by absolute sheet column.
        for (int j = valueAreaColStart; j < realMaxCols; j++) {
            allCol.add(j);
            // A column with no partition members is never marked visible, so it is hidden like an
            // empty row.
            List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(j);
            if (col_dimMembers == null || col_dimMembers.size() == 0) {
                continue;
            }
            Set<Boolean> templateViasbleSet = new HashSet<>(2);
            Set<Boolean> centrelViasbleSet = new HashSet<>(2);
            for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0 || !CollectionUtils.containsAny(stringSetMap.keySet(),
                        col_dimnums)) {
                    continue;
                }
                boolean templateFilter = stringSetMap.containsKey("templateFilter");
                Set<Boolean> temp = new HashSet<>(col_dimnums.size());
                // This loop is bounded by the member list length and reads the dimension at the
                // same position in col_dimnums.
                for (int i = 0; i < col_dimMembers.size(); i++) {
                    String dimKey = col_dimnums.get(i);
                    CellDimMember cellDimMember = col_dimMembers.get(i);
                    if (cellDimMember == null) {
                        continue;
                    }
                    Set<String> memberNumberSet = stringSetMap.get(dimKey);
                    if (memberNumberSet != null) {
                        temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                    } else {
                        //列头没有维度
                        if (!stringSetMap.containsKey(dimKey)) {
                            continue;
                        }
                    }
                }
                // As for rows, a map whose dimensions could not be compared casts no verdict on
                // this column.
                if (CollectionUtils.isEmpty(temp)) {
                    continue;
                }
                if (templateFilter) {
                    templateViasbleSet.add(!temp.contains(false));
                } else {
                    centrelViasbleSet.add(!temp.contains(false));
                }
            }
            // This is the same combining rule as for rows: both kinds must have a pass when both
            // voted; otherwise one pass of the voting kind is enough, and no votes means visible.
            if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                if (centrelViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (templateViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else {
                colVisable.add(j);
            }


        }


        // What remains in allRow failed the filters. This method only hides rows and columns; it
        // never makes one visible again.
        allRow.removeAll(rowVisable);

        if (CollectionUtils.isNotEmpty(allRow)) {
            spreadContainer.setRowsVisible(new ArrayList<>(allRow), false);
        }
        // Columns are handled the same way as rows, and the call is skipped when nothing is left
        // to hide.
        allCol.removeAll(colVisable);
        if (CollectionUtils.isNotEmpty(allCol)) {
            spreadContainer.setColumnsVisible(new ArrayList<>(allCol), false);
        }

    }


    /**
     * For one fixed area, decides which sheet rows and columns fail the filters and records them
     * in the caller's rowHidden and colHidden sets instead of hiding them directly. startIndex is
     * the first sheet row tested, and columns are tested only when it is 0. areaOverLap chooses
     * whether a whole-area hide goes to rows or to columns.
     */
    public static void handleFixReportProcessFilterHidden(MultiAreaManager multiAreaManager,
                                                          List<Map<String, Set<String>>> filterMemberNumberList,
                                                          String areaOverLap, ISpreadContainer spreadContainer, int startIndex,
                                                          Set<Integer> rowHidden,
                                                          Set<Integer> colHidden) {
        // With no resolved filters the caller's sets are left unchanged.
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        //获取起始索引
        MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
        int row_start = valueRowColStart.getRow_start();
        int col_start = valueRowColStart.getCol_start();


        //获取行列维度
        List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
        List<String> col_dimnums = multiAreaManager.getColpartitionDims();

        // These counts are the header offsets used to map sheet positions to member rows and
        // columns.
        int rowHeadDimsCount = row_dimnums.size();
        int colHeadDimsCount = col_dimnums.size();

        //附加属性也要保持原来的偏移量
        if (multiAreaManager.getDimPropertys() != null) {
            // Properties shown beside a dimension take header slots too, so their count is added.
            // For example, two row dimensions with a property count of 1 give a rowHeadDimsCount
            // of 3.
            rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
            colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
        }


        // These counts bound the valid member-row and member-column indexes; positions outside
        // them are skipped below.
        int rowSize = multiAreaManager.getRowpartitionDimMems().size();
        int colSize = multiAreaManager.getColpartitionDimMems().size();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
        // Pruning works on a copy so that the loops can keep iterating over the caller's original
        // list.
        List<Map<String, Set<String>>> filterList = new ArrayList<>(filterMemberNumberList);
        for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : areaPageViewDims.entrySet()) {
            for (Map<String, Set<String>> stringListMap : filterMemberNumberList) {
                for (Map.Entry<String, Set<String>> filterMap : stringListMap.entrySet()) {
                    // A map that names a page-view dimension is dropped when the area's page-view
                    // member is not among its accepted numbers, or when that dimension's set is
                    // empty. If the page-view member cannot be found in the cache, the map is
                    // kept.
                    if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey()) && CollectionUtils.isNotEmpty(filterMap.getValue())) {
                        PageViewDimMember pageViewDimMember = pageViewDimMemberEntry.getValue();
                        Member member = multiAreaManager.getModelCacheHelper().getMember(filterMap.getKey(),
                                pageViewDimMember.getNumber());
                        if (member == null) {
                            continue;
                        }
                        if (!filterMap.getValue().contains(member.getNumber())) {
                            // remove drops an equal map from the copy; repeating it for a map that
                            // is already gone has no effect.
                            filterList.remove(stringListMap);
                        }
                    } else if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey()) && CollectionUtils.isEmpty(filterMap.getValue())) {
                        filterList.remove(stringListMap);
                    }
                }
            }
        }

        log.info("filterList:{}", JSONObject.toJSONString(filterList));

        // The flag stays false when no map survived, and also in the case described below, where
        // only the template map survived out of several.
        boolean onlyTemplateFilter = false;
        if (CollectionUtils.isNotEmpty(filterList)) {

            Optional<Map<String, Set<String>>> templateFilter = filterList.stream().filter(x -> x.containsKey("templateFilter"))
                    .findFirst();
            // When a template map is left, the flag is set if the caller passed a single map or if
            // more than one map survived. It stays false when several maps were passed but one
            // survived, which, given that a template map was found, means every other map was
            // dropped by the page-view check.
            if (templateFilter.isPresent()) {
                if (filterMemberNumberList.size() == 1) {
                    onlyTemplateFilter = true;
                } else if (filterList.size() > 1) {
                    onlyTemplateFilter = true;
                }
            } else {
                // When no template map is left, any surviving map sets the flag.
                onlyTemplateFilter = true;
            }

        }
        // On the first pass (startIndex 0), an area with no usable filters is hidden whole and the
        // method returns. With a non-zero startIndex it goes on to test single rows against
        // filterList.
        if (CollectionUtils.isEmpty(filterList) || !onlyTemplateFilter) {
            if (startIndex == 0) {
                log.info("hidden by areapageview");
                // A "col" overlap or a null value puts the area's rows Y_start through Y_end into
                // rowHidden; any other value puts its columns X_start through X_end into
                // colHidden.
                if ("col".equals(areaOverLap) || areaOverLap == null) {
                    for (int x = multiAreaManager.getAreaRange().getY_start();
                            x <= multiAreaManager.getAreaRange().getY_end(); x++) {
                        rowHidden.add(x);
                    }
                } else {
                    for (int j = multiAreaManager.getAreaRange().getX_start();
                            j <= multiAreaManager.getAreaRange().getX_end(); j++) {
                        colHidden.add(j);
                    }
                }
                return;
            }
        }
        // Visible rows and columns are collected here and removed from the caller's sets after
        // each pass.
        Set<Integer> rowVisable = new HashSet<>(16);
        Set<Integer> colVisable = new HashSet<>(16);
        // The upper bound adds the header offset so the loop reaches the last member row when the
        // area floats with headers above it.
        for (int i = startIndex; i <= multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount; i++) {
            // Example: with row_start 5, colHeadDimsCount 2 and floatonWhere 1, i = 9 gives row 2
            // and relativerow 4, so the sheet row used is 4 + 5 = 9, equal to i. With any other
            // floatonWhere, row is i - 5 and the sheet row is again i.
            int row = (multiAreaManager.getFloatonWhere() == 1) ? (i - row_start - colHeadDimsCount) : (i - row_start);

            // Sheet rows that map before the first or past the last member row of this area are
            // not tested.
            if (row < 0 || row > rowSize - 1) {
                continue;
            }
            int relativerow = (multiAreaManager.getFloatonWhere() == 1) ? (row + colHeadDimsCount) : row;
            List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);

            if (row_dimMembers == null || row_dimMembers.size() == 0) {
                continue;
            }
            // A row whose non-null, non-property members do not cover every row dimension is left
            // untouched: it is neither added to rowHidden nor removed from it.
            long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
            if (row_dimnums.size() != rowDimCount) {
                continue;
            }
            // Each complete row is marked hidden first and removed again at the end if a rule
            // keeps it visible.
            rowHidden.add(relativerow + row_start);

            Set<Boolean> templateViasbleSet = new HashSet<>(2);
            Set<Boolean> centrelViasbleSet = new HashSet<>(2);
            for (Map<String, Set<String>> stringSetMap : filterList) {
                if (stringSetMap == null || stringSetMap.size() == 0 || !CollectionUtils.containsAny(stringSetMap.keySet(),
                        row_dimnums)) {
                    continue;
                }
                boolean templateFilter = stringSetMap.containsKey("templateFilter");
                Set<Boolean> temp = new HashSet<>(row_dimnums.size());
                for (int k = 0, len = row_dimnums.size(); k < len; k++) {
                    String dimKey = row_dimnums.get(k);
                    // The dimension's slot is its position among all row headers, counting
                    // property headers too; only headers of type Dimension can match. This matches
                    // the layout of row_dimMembers, which may hold property entries.
                    List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
                    int index = -1;
                    for (int i1 = 0; i1 < rowHeaders.size(); i1++) {
                        IHeaderInfo iHeaderInfo = rowHeaders.get(i1);
                        if (!"Dimension".equals(iHeaderInfo.getType())) {
                            continue;
                        }
                        if (dimKey.equals(iHeaderInfo.getNumber())) {
                            index = i1;
                            break;
                        }
                    }
                    CellDimMember cellDimMember = row_dimMembers.get(index);
                    if (cellDimMember == null) {
                        continue;
                    }
                    // As in the dynamic case, an unnamed dimension adds nothing and an empty set
                    // rejects the row.
                    Set<String> memberNumberSet = stringSetMap.get(dimKey);
                    if (memberNumberSet != null) {
                        temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                    } else {
                        //行头没有维度
                        if (!stringSetMap.containsKey(dimKey)) {
                            continue;
                        }
                    }
                }
                if (CollectionUtils.isEmpty(temp)) {
                    continue;
                }
                if (templateFilter) {
                    templateViasbleSet.add(!temp.contains(false));
                } else {
                    centrelViasbleSet.add(!temp.contains(false));
                }

            }
            // This uses the same combining rule as the dynamic report, applied to the pruned
            // filterList.
            if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                    rowVisable.add(relativerow + row_start);
                }
            } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                if (centrelViasbleSet.contains(true)) {
                    rowVisable.add(relativerow + row_start);
                }
            } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (templateViasbleSet.contains(true)) {
                    rowVisable.add(relativerow + row_start);
                }
            } else {
                rowVisable.add(relativerow + row_start);
            }
        }
        // The removal runs on the caller's set, so a row that passes here also removes that index
        // if the caller or an earlier area had already put it there.
        rowHidden.removeAll(rowVisable);

        // Columns are tested only on the first pass, so later calls with a non-zero startIndex
        // only re-check rows.
        if (startIndex == 0) {
            for (Integer j = 0; j <= multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount; j++) {
                // Here the header offset applies when floatonWhere is 0, the reverse of the row
                // case. Either way the sheet column recorded, relativecol + col_start, equals j.
                int col = (multiAreaManager.getFloatonWhere() == 0)
                        ? (j - col_start - rowHeadDimsCount) : (j - col_start);
                if (col < 0 || col > colSize - 1) {
                    continue;
                }

                int relativecol = (multiAreaManager.getFloatonWhere() == 0) ? (col + rowHeadDimsCount) : col;
                // Columns already in colHidden are skipped, so this pass never makes them visible.
                if (colHidden.contains(relativecol + col_start)) {
                    continue;
                }
                List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }

                // As for rows, a column that lacks a member for some column dimension is neither
                // hidden nor shown.
                long colDimCount = col_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
                if (col_dimnums.size() != colDimCount) {
                    continue;
                }
                // The column is marked hidden first and removed at the end if a rule keeps it
                // visible.
                colHidden.add(relativecol + col_start);
                Set<Boolean> templateViasbleSet = new HashSet<>(2);
                Set<Boolean> centrelViasbleSet = new HashSet<>(2);
                for (Map<String, Set<String>> stringSetMap : filterList) {
                    if (stringSetMap == null || stringSetMap.size() == 0 || !CollectionUtils.containsAny(stringSetMap.keySet(),
                            col_dimnums)) {
                        continue;
                    }
                    Set<Boolean> temp = new HashSet<>(col_dimnums.size());
                    boolean templateFilter = stringSetMap.containsKey("templateFilter");
                    // The loop runs over col_dimnums. Each dimension's member is found by its
                    // header position, since col_dimMembers may also hold property entries.
                    for (int i = 0, len = col_dimnums.size(); i < len; i++) {
                        String dimKey = col_dimnums.get(i);
                        List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
                        int index = -1;
                        for (int i1 = 0; i1 < colHeaders.size(); i1++) {
                            IHeaderInfo iHeaderInfo = colHeaders.get(i1);
                            if (!"Dimension".equals(iHeaderInfo.getType())) {
                                continue;
                            }
                            if (dimKey.equals(iHeaderInfo.getNumber())) {
                                index = i1;
                                break;
                            }
                        }
                        // The index comes from the header lookup above, so property entries in
                        // col_dimMembers are skipped over.
                        CellDimMember cellDimMember = col_dimMembers.get(index);
                        if (cellDimMember == null) {
                            continue;
                        }
                        Set<String> memberNumberSet = stringSetMap.get(dimKey);
                        if (memberNumberSet != null) {
                            temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                        } else {
                            //列头没有维度
                            if (!stringSetMap.containsKey(dimKey)) {
                                continue;
                            }
                        }
                    }
                    if (CollectionUtils.isEmpty(temp)) {
                        continue;
                    }
                    if (templateFilter) {
                        templateViasbleSet.add(!temp.contains(false));
                    } else {
                        centrelViasbleSet.add(!temp.contains(false));
                    }
                }
                // This is the same combining rule as for rows: both kinds need a pass when both
                // voted, and no votes means visible.
                if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                    if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                        colVisable.add(relativecol + col_start);
                    }
                } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                    if (centrelViasbleSet.contains(true)) {
                        colVisable.add(relativecol + col_start);
                    }
                } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                    if (templateViasbleSet.contains(true)) {
                        colVisable.add(relativecol + col_start);
                    }
                } else {
                    colVisable.add(relativecol + col_start);
                }
            }
            // Removing from the caller's set also drops an index that was placed there earlier if
            // the column passes now.
            colHidden.removeAll(colVisable);
        }
    }


    /**
     * This converts each filter map of member conditions into a map from dimension number to
     * accepted member numbers, and appends the result to filterMemberNumberList. It also puts the
     * "templateFilter" marker into the result map built from a "$default" key.
     */
    public static void resolveFilterMember(List<Map<String, List<MemberCondition>>> filterMemberList, MemberPropCache memberPropCache,
                                            IModelCacheHelper modelCacheHelper, List<Map<String, Set<String>>> filterMemberNumberList, Long businessModelId, String currentEntityMember) {

        // The Entity dimension's view ids are loaded once per call from eb_dimensionview. They are
        // used only to narrow property-matched Entity members to the current organisation in every
        // view.
        QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
        qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObjectCollection entityViewIdSet = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());

        // Each input map produces at most one output map; the entries of one input map write into
        // the same temp map.
        for (Map<String, List<MemberCondition>> stringListMap : filterMemberList) {
            Map<String, Set<String>> temp = new HashMap<>(16);
            for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                Set<String> memberList = new HashSet<>(16);
                Set<String> propMemberList = new HashSet<>(16);
                String key = entry.getKey();
                // Only a non-empty "$default" list adds the marker; an empty one is still stripped
                // and treated as an ordinary key.
                if (key.endsWith("$default")) {
                    key = key.replace("$default", "");
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        temp.put("templateFilter", new HashSet<>(16));
                    }
                }
                // Under a template filter, each dimension first gets an empty placeholder, which
                // is replaced below if members resolve. If it stays empty, the hide methods reject
                // every row or column on that dimension.
                if (temp.containsKey("templateFilter") || stringListMap.containsKey("templateFilter")) {
                    temp.put(key, new HashSet<>(16));
                }
                // These read-permitted member numbers for the dimension are used to trim both
                // property matches and member matches.
                Set<String> permMembNumbers = DimMembPermHelper
                        .getPermMembNumbers(key, modelCacheHelper.getModelobj().getId(), businessModelId, DimMembPermType.READ, true);
                for (MemberCondition memberCondition : entry.getValue()) {
                    //属性
                    if (memberCondition.isProp()) {
                        //通过属性找出对应的成员
                        Set<String> result = memberPropCache.getRefMemberNums(key, IDUtils.toLong(memberCondition.getId()));
                        if (CollectionUtils.isEmpty(result)) {
                            continue;
                        }
                        Set<String> membersByPropValues = new HashSet<>(result);
                        // The permission trim applies only when a permission set exists, so an
                        // empty permission set leaves the members untrimmed.
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(membersByPropValues)) {
                            membersByPropValues.retainAll(permMembNumbers);
                        }
                        // Entity property matches are narrowed only when a current organisation is
                        // given and Entity views exist. Otherwise the permission-trimmed set is
                        // kept.
                        if (CollectionUtils.isNotEmpty(membersByPropValues) && SysDimensionEnum.Entity.getNumber().equals(key)
                                && StringUtils.isNotEmpty(currentEntityMember) && CollectionUtils.isNotEmpty(entityViewIdSet)) {
                            //取所有实体视图下的当前组织成员
                            Set<String> collect = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entityViewIdSet) {
                                // For each Entity view, the members that the cache returns for the
                                // current organisation with range code VALUE_50 are pooled before
                                // the intersection.
                                List<Member> member = modelCacheHelper.getMember(key, dynamicObject.getLong("id"), currentEntityMember,
                                        RangeEnum.VALUE_50.getValue());
                                if (CollectionUtils.isNotEmpty(member)) {
                                    collect.addAll(member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                }
                            }

                            membersByPropValues.retainAll(collect);
                        }
                        if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                            propMemberList.addAll(membersByPropValues);
                        }
                    } else {
                        //成员
                        List<Member> member = modelCacheHelper
                                .getMember(key, IDUtils.toLong(memberCondition.getViewId()), memberCondition.getNumber(),
                                        Integer.parseInt(memberCondition.getRange()));
                        // The condition's view id, number and range code select the members. The
                        // range string must parse as an int, otherwise Integer.parseInt throws
                        // NumberFormatException.
                        Set<String> collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(collect)) {
                            collect.retainAll(permMembNumbers);
                        }
                        //没有有权限的成员时，取全部成员
                        if (CollectionUtils.isEmpty(collect)) {
                            collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        }

                        // Member matches from all non-property conditions of this dimension add up
                        // in memberList.
                        memberList.addAll(collect);
                    }
                }
                //成员与属性成员取交集，如果没有交集，取并集
                if (CollectionUtils.isNotEmpty(memberList) && CollectionUtils.isNotEmpty(propMemberList)) {
                    // Example: members {A,B} and property members {B,C} give {B}, while members
                    // {A} and property members {C} share nothing and give {A,C}.
                    Set<String> result = new HashSet<>(16);
                    result.addAll(memberList);
                    result.retainAll(propMemberList);
                    if (CollectionUtils.isEmpty(result)) {
                        memberList.addAll(propMemberList);
                    } else {
                        memberList = result;
                    }

                } else {
                    // With one side empty this is a plain union that keeps whichever side has
                    // members.
                    memberList.addAll(propMemberList);
                }

                // A dimension that resolved to nothing is not stored, so it either keeps its empty
                // placeholder or is absent from the map.
                if (CollectionUtils.isNotEmpty(memberList)) {
                    temp.put(key, memberList);
                }
            }
            // Both branches append, so any non-empty map is kept, including one that holds only
            // the template marker.
            if (temp.containsKey("templateFilter") && temp.size() > 1) {
                filterMemberNumberList.add(temp);
            } else if (temp.size() > 0) {
                filterMemberNumberList.add(temp);
            }
        }
    }


    /**
     * Resolves the conditions of one dimension across all filter maps into one set of accepted
     * member numbers, using the same expansion and permission steps as resolveFilterMember. Both
     * the plain key and its "$default" form are read, and no marker is produced.
     */
    public static Set<String> getFilterMember(List<Map<String, List<MemberCondition>>> filterMemberList,
                                              MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper,
                                              String dimNumber, Long businessModelId, String currentEntityMember) {
        // For other dimensions the collection stays empty, which turns off the Entity narrowing
        // below.
        DynamicObjectCollection entityViewIdSet = new DynamicObjectCollection();
        if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {

            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
            entityViewIdSet = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
        }
        Set<String> memberSets = new HashSet<>(16);
        for (Map<String, List<MemberCondition>> stringListMap : filterMemberList) {
            for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                String key = entry.getKey();
                Set<String> memberList = new HashSet<>(16);
                Set<String> propMemberList = new HashSet<>(16);
                // The "$default" suffix is stripped only to compare the key with dimNumber.
                if (key.endsWith("$default")) {
                    key = key.replace("$default", "");
                }
                // Entries for other dimensions are ignored, so maps without dimNumber add nothing.
                if (!key.equals(dimNumber)) {
                    continue;
                }

                Set<String> permMembNumbers = DimMembPermHelper
                        .getPermMembNumbers(key, modelCacheHelper.getModelobj().getId(), businessModelId, DimMembPermType.READ, true);

                for (MemberCondition memberCondition : entry.getValue()) {
                    //属性
                    if (memberCondition.isProp()) {
                        //通过属性找出对应的成员
                        Set<String> result = memberPropCache.getRefMemberNums(key, IDUtils.toLong(memberCondition.getId()));
                        if (CollectionUtils.isEmpty(result)) {
                            continue;
                        }
                        Set<String> membersByPropValues = new HashSet<>(result);
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(membersByPropValues)) {
                            membersByPropValues.retainAll(permMembNumbers);
                        }
                        if (CollectionUtils.isNotEmpty(membersByPropValues) && SysDimensionEnum.Entity.getNumber().equals(key)
                                && StringUtils.isNotEmpty(currentEntityMember) && CollectionUtils.isNotEmpty(entityViewIdSet)) {

                            //取所有实体视图下的当前组织成员
                            Set<String> collect = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entityViewIdSet) {
                                List<Member> member = modelCacheHelper.getMember(key, dynamicObject.getLong("id"), currentEntityMember,
                                        RangeEnum.VALUE_50.getValue());
                                if (CollectionUtils.isNotEmpty(member)) {
                                    collect.addAll(member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                }
                            }

                            membersByPropValues.retainAll(collect);
                        }

                        // Here the property members are added even when narrowing left the set
                        // empty, in which case nothing is added.
                        propMemberList.addAll(membersByPropValues);
                    } else {
                        //成员
                        List<Member> member = modelCacheHelper
                                .getMember(key, IDUtils.toLong(memberCondition.getViewId()), memberCondition.getNumber(),
                                        Integer.parseInt(memberCondition.getRange()));
                        Set<String> collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(collect)) {
                            collect.retainAll(permMembNumbers);
                        }
                        //没有有权限的成员时，取全部成员
                        if (CollectionUtils.isEmpty(collect)) {
                            collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        }
                        // Each member condition adds its permitted numbers, or all of its numbers
                        // if none are permitted.
                        memberList.addAll(collect);
                    }
                }
                //成员与属性成员有交集时取交集，否则取并集
                boolean b = CollectionUtils.containsAny(memberList,
                        propMemberList);
                // retainAll runs on the accumulated memberSets, so members gathered from earlier
                // entries that are not among this entry's property members are removed as well.
                // Example: memberSets {X} with memberList {A,B} and propMemberList {B} leaves {B}.
                if (b) {

                    memberSets.addAll(memberList);
                    memberSets.retainAll(propMemberList);
                } else {
                    // With no overlap, both sides are added to the running result.
                    memberSets.addAll(memberList);
                    memberSets.addAll(propMemberList);
                }
            }
        }

        // The result is the union, or the trimmed intersection, over every entry for dimNumber; it
        // is empty when no entry matched.
        return memberSets;
    }

    /**
     * Builds the default Entity condition: the member found by currnetEntityNumber, with range
     * code VALUE_50, marked as not a property and tied to orgViewId. An unknown number gives an
     * empty list.
     */
    public static List<MemberCondition> getDefaultFilterEntity(IModelCacheHelper modelCacheHelper, String currnetEntityNumber,
                                                               ITemplateModel templateModel, Long orgViewId) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currnetEntityNumber);
        if (member != null) {
            MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "",
                    RangeEnum.VALUE_50.getValue() + "");
            memberCondition.setId(member.getId() + "");
            memberCondition.setProp(Boolean.FALSE);
            memberCondition.setViewId(orgViewId + "");
            // singletonList returns an immutable list, so callers cannot add conditions to it.
            return Collections.singletonList(memberCondition);
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * Returns the filter map for a process. The map is deserialized from filterMemberStr when that
     * is given, otherwise started empty, and an Entity "$default" condition is added when the
     * template filters on Entity and no Entity entry exists yet.
     */
    public static Map<String, List<MemberCondition>> getDefaultFilter(String filterMemberStr, IModelCacheHelper modelCacheHelper,
                                                                      String entityNumber, ITemplateModel templateModel, IPageCache pageCache,
                                                                      Long processId, Long orgViewId) {
        Map<String, List<MemberCondition>> filterMember = new HashMap<>(16);
        // When the template has no filter dimensions, the cache entry keyed by processId plus
        // "filterMemberCache" is removed and an empty map is returned.
        if (CollectionUtils.isEmpty(templateModel.getFilterDims())) {
            pageCache.remove(processId + "filterMemberCache");
            return filterMember;
        }
        if (StringUtils.isNotEmpty(filterMemberStr)) {
            // The string is turned back into the map by ObjectSerialUtil; the cast is unchecked.
            filterMember = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(filterMemberStr);
            // An Entity entry that is already present, plain or "$default", is kept as is and
            // nothing is written to the cache.
            if (filterMember != null && !filterMember
                    .containsKey(SysDimensionEnum.Entity.getNumber()) && !filterMember
                    .containsKey(SysDimensionEnum.Entity.getNumber() + "$default")) {
                List<String> filterDims = templateModel.getFilterDims();
                if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                    List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper, entityNumber,
                            templateModel, orgViewId);
                    if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                        filterMember.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                        // The cache is rewritten only when the default was added, so the stored
                        // bytes then include it.
                        pageCache.put(processId + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMember));
                    }
                }
            }
        } else {
            List<String> filterDims = templateModel.getFilterDims();
            if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper, entityNumber,
                        templateModel, orgViewId);
                // The default is added only when the current organisation number is found in the
                // model cache.
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    filterMember.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                    pageCache.put(processId + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMember));
                }
            }
        }
        return filterMember;
    }

    /**
     * Collects ids for one dimension: members used in the template's rows, columns, floats and
     * page views, plus the ids of the dimension's custom property values. It returns null instead
     * of an empty set when nothing is found.
     */
    public static Set<Long> getFilterId(Long viewId, String dimNumber,
                                        Map<String, Long> defaultDimMember,
                                        ITemplateModel templateModel, IEbSpreadManager spreadManager, Long processId, String processType) {

        //获取内存模型
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<Long> rowOrColMembers = getRowOrColMembers(dimNumber, templateModel, processId, processType, spreadManager);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(templateModel.getModelId());
        List<CustomPropertyValue> propertyValuesByDim = memberPropCache
                .getPropertyValuesByDim(modelCacheHelper.getDimension(dimNumber).getId());


        // With no header members and no property values, there is nothing to return.
        if (CollectionUtils.isEmpty(rowOrColMembers) && CollectionUtils.isEmpty(propertyValuesByDim)) {
            return null;
        }
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {

            // For Entity, a known current organisation replaces the header members with that
            // organisation's members across views; otherwise the set is kept.
            rowOrColMembers = getEntityId(viewId, dimNumber, defaultDimMember, spreadManager, modelCacheHelper, rowOrColMembers);


        }
        // Property value ids go into the same set as member ids.
        rowOrColMembers.addAll(propertyValuesByDim.stream().map(x -> x.getId()).collect(Collectors.toSet()));
        if (CollectionUtils.isEmpty(rowOrColMembers)) {
            return null;
        }
        return rowOrColMembers;
    }

    /**
     * When defaultDimMember names a current organisation that is found in view viewId, returns the
     * ids from getAllMembers of that member in viewId and in every other Entity view the spread
     * manager uses. Otherwise it returns rowOrColMembers unchanged.
     */
    public static Set<Long> getEntityId(Long viewId, String dimNumber, Map<String, Long> defaultDimMember,
                                        IEbSpreadManager spreadManager, IModelCacheHelper modelCacheHelper,
                                        Set<Long> rowOrColMembers) {
        String curOrgNumber = "";
        if (defaultDimMember != null) {
            Long curOrgId = defaultDimMember.get(dimNumber);
            Member member = modelCacheHelper.getMember(dimNumber, curOrgId);
            if (member != null) {
                curOrgNumber = member.getNumber();
            }
        }

        // An empty number, from a missing map or an unknown id, keeps the input set.
        if (StringUtils.isNotEmpty(curOrgNumber)) {
            Dimension _dim = modelCacheHelper.getDimension(dimNumber);
            Member _dimMember = _dim.getMember(viewId, curOrgNumber);
            if (_dimMember != null) {
                Set<Long> processMemberId = _dimMember.getAllMembers().stream().map(x -> x.getId()).collect(Collectors.toSet());
                //获取实体的视图列表，再处理一遍行头列头的实体成员
                Set<Long> entityViewIdSet = new HashSet<>(16);
                // View keys are either the dimension number or that number plus "_" and a suffix.
                // A view equal to viewId is skipped because it was read above.
                for (Map.Entry<String, Long> stringLongEntry : spreadManager.getDimemsionViews().entrySet()) {
                    if ((stringLongEntry.getKey().equals(SysDimensionEnum.Entity.getNumber()) || stringLongEntry.getKey()
                            .startsWith(SysDimensionEnum.Entity.getNumber() + "_")) && !stringLongEntry.getValue().equals(viewId)) {
                        entityViewIdSet.add(stringLongEntry.getValue());
                    }

                }
                if (CollectionUtils.isNotEmpty(entityViewIdSet)) {
                    for (Long aLong : entityViewIdSet) {
                        // A view in which the organisation number is not found adds nothing.
                        _dimMember = _dim.getMember(aLong, curOrgNumber);
                        if (_dimMember != null) {
                            processMemberId.addAll(_dimMember.getAllMembers().stream().map(x -> x.getId()).collect(Collectors.toSet()));
                        }
                    }
                }


                // The collected ids replace the header members that were passed in; they are not
                // merged with them.
                rowOrColMembers = processMemberId;
            }
        }
        return rowOrColMembers;
    }

    /**
     * Gathers the ids of dimNumber members that the template places in headers, kept in insertion
     * order. Variables in member numbers are replaced with the process's values, which are loaded
     * only when processId is set.
     */
    private static Set<Long> getRowOrColMembers(String dimNumber, ITemplateModel templateModel,
                                                Long processId, String processType, IEbSpreadManager spreadManager) {
        int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
        Map<String, Map<String, String>> varValus = null;
        if (IDUtils.isNotNull(processId)) {
            varValus = ReportVarUtil.getVarValues(processType, templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<Long> members = new LinkedHashSet<>();
        // Template type 1 reads the dynamic partitions: rows first, and columns only when the rows
        // gave no member.
        if (templatetype == 1) {
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members,
                    partitionSetting.getRowPartition(), spreadManager);
            if (CollectionUtils.isNotEmpty(members)) {
                return members;
            }
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members,
                    partitionSetting.getColPartition(), spreadManager);
        } else {
            // Other template types walk each area manager and add members from its column headers,
            // row headers, floating settings and page view.
            Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
            for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
                List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
                List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
                int index = -1;
                //如果该区域没有单独设置视图就用全局的
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimNumber,
                        multiAreaManager.getAreaIndex());
                if (dimemsionViews.containsKey(dimNumber + "_" + multiAreaManager.getAreaIndex())) {
                    viewId = dimemsionViews.get(dimNumber + "_" + multiAreaManager.getAreaIndex());
                }

                // There is no break, so the last Dimension header with this number sets the index.
                for (int i = 0; i < colHeaders.size(); i++) {
                    IHeaderInfo colDimNumber = colHeaders.get(i);
                    if (!"Dimension".equals(colDimNumber.getType())) {
                        continue;
                    }
                    if (colDimNumber.getNumber().equals(dimNumber)) {
                        index = i;
                    }
                }
                if (index != -1) {
                    List<List<CellDimMember>> colpartitionDimMems = multiAreaManager.getColpartitionDimMems();
                    for (List<CellDimMember> colpartitionDimMem : colpartitionDimMems) {
                        // Column member lists that are too short to reach the index are skipped
                        // instead of being read past their end.
                        if (colpartitionDimMem.size() <= index) {
                            continue;
                        }
                        CellDimMember cellDimMember = colpartitionDimMem.get(index);
                        // A variable placeholder is turned into a real member number before the
                        // lookup; members not found in the view are skipped.
                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                cellDimMember.getDimMemberNumber(), dimNumber, varValus);
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                        if (member == null) {
                            continue;
                        }
                        members.add(member.getId());
                    }
                }
                index = -1;
                for (int i = 0; i < rowHeaders.size(); i++) {
                    IHeaderInfo rowDimNumber = rowHeaders.get(i);
                    if (!"Dimension".equals(rowDimNumber.getType())) {
                        continue;
                    }
                    if (rowDimNumber.getNumber().equals(dimNumber)) {
                        index = i;
                    }
                }
                if (index != -1) {
                    List<List<CellDimMember>> rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();

                    for (int i = 0; i < rowpartitionDimMems.size(); i++) {
                        List<CellDimMember> cellDimMembers = rowpartitionDimMems.get(i);
                        // Empty row lists and rows with no member at this slot are skipped.
                        if (CollectionUtils.isEmpty(cellDimMembers)) {
                            continue;
                        }
                        if (cellDimMembers.get(index) == null) {
                            continue;
                        }
                        CellDimMember cellDimMember = cellDimMembers.get(index);
                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                cellDimMember.getDimMemberNumber(), dimNumber, varValus);
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                        if (member == null) {
                            continue;
                        }
                        members.add(member.getId());

                    }
                    //处理浮动成员
                    for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
                        if (areaRange.getAreaRange().startsWith(multiAreaManager.getAreaIndex())) {
                            for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                                for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition()
                                        .getRowColDimensionEntries()) {
                                    if (!rowColDimensionEntry.getDimension().getNumber().equals(dimNumber)) {
                                        continue;
                                    }

                                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                                member.getNumber(), dimNumber, varValus);
                                        // A scope of VALUE_60 or VALUE_70 from the setting is
                                        // kept; any other scope is replaced by VALUE_50 for the
                                        // lookup.
                                        int scope = RangeEnum.VALUE_50.getValue();
                                        if (member.getScope() == RangeEnum.VALUE_60.getValue()
                                                || member.getScope() == RangeEnum.VALUE_70.getValue()) {
                                            scope = member.getScope();
                                        }
                                        List<Member> member1 = modelCacheHelper.getMember(dimNumber, viewId, number, scope);

                                        // Every member returned for that scope is added, not only
                                        // the configured one.
                                        members.addAll(member1.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                                    }
                                }
                            }
                        }
                    }
                }

                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                // The area's page-view member for this dimension is added too.
                if (areaPageViewDims.containsKey(dimNumber)) {
                    PageViewDimMember pageViewDimMember = areaPageViewDims.get(dimNumber);
                    String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), pageViewDimMember.getNumber(),
                            dimNumber, varValus);
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                    if (member == null) {
                        // continue moves on to the next area; because this is the last step, it
                        // only skips the add.
                        continue;
                    }
                    members.add(member.getId());

                }
            }
        }
        return members;
    }

    /**
     * Adds member ids of dimNumber from each dynamic partition into members, using the dimension's
     * global view and each member's own scope. The parameter named colPartition receives either
     * the row or the column partitions.
     */
    private static void getDynamicTemplateRowOrColMembers(String dimNumber, ITemplateModel templateModel,
                                                          Map<String, Map<String, String>> varValus, IModelCacheHelper modelCacheHelper,
                                                          Set<Long> members, List<RowColPartition> colPartition,
                                                          IEbSpreadManager ebSpreadManager) {
        for (RowColPartition rowColPartition : colPartition) {
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                IDimension dimension = rowColDimensionEntry.getDimension();
                if (!dimension.getNumber().equals(dimNumber)) {
                    continue;
                }
                // Only the global view key is read here; area-specific view keys play no part for
                // dynamic templates.
                Long viewId = ebSpreadManager.getDimemsionViews().get(dimNumber);
                for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                    String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValus);
                    // Each configured member is expanded by its scope, and every id returned is
                    // added.
                    List<Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, memNumber, member.getScope());
                    members.addAll(cacheMems.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                }
            }
            // For the Metric dimension, the partition's metric members are also added, looked up
            // by number without a view; numbers the cache cannot find are skipped.
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), metricDimMmeber.getNumber(), dimNumber, varValus);
                    Member member = modelCacheHelper.getMember(dimNumber,  memNumber);
                    if (member == null) {
                        continue;
                    }
                    members.add(member.getId());
                }

            }
        }
    }


}
