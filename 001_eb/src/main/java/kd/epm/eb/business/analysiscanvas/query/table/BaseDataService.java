/*
 * Builds the queries behind a table widget on an analysis canvas, reads their results back into
 * the widget, and writes edited cells into a canvas sandbox. buildQueryDim turns each item's row,
 * column and hidden dimension groups into display metadata and query member sets per view
 * combination, and merges them into shared QueryDto objects. processQueryResult collects those
 * dtos' results and fills the table data, computing function columns from two periods; it reads
 * the meta that buildQueryDim stored, so it must run after it. processChangeMember turns "#"-keyed
 * edited cells into leaf cells, saves them as deltas in the sandbox and runs the rule chain, while
 * getCoverData turns stored change members into cells grouped by dataset.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Table data service; every public step reads the TableModel from a CustomItem through ModelHelper
 * and writes it back with updateModel, so changes made here persist only through that write-back.
 */
class BaseDataService  extends AbstractDataService implements IVarService {

    /**
     * Tag passed to buildMetaAndQuery for the hidden (non-axis) dimensions; only TYPE_ROW changes
     * behaviour there.
     */
    protected static final String TYPE_HIDE = "hide";
    /**
     * Selects the narrowed member query scope in buildMetaAndQuery, so rows fetch only the root or
     * its direct children.
     */
    protected static final String TYPE_ROW = "row";
    /**
     * Column tag; columns keep each member model's scope unchanged.
     */
    protected static final String TYPE_COL = "col";

    /**
     * Both arguments go to AbstractDataService; canvasBox is later read for the canvas id and box
     * id when sandbox data is saved.
     */
    public BaseDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Adds one query request per row-group × column-group pair to dtoList, so one dto can serve
     * several items or pairs that share the same model, dataset and view map.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // Each item is handled on its own; an AnalysisCanvasException only fails that item and the
        // loop carries on with the next one.
        itemList.forEach(item -> {
            try {
                TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
                long modelId = IDUtils.toLong(tableModel.getModel());
                long datasetId = IDUtils.toLong(tableModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                // Members picked in selector widgets that target this item, keyed by dimension
                // number; dimensions that are not expanded take their single member from here.
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

                List<DimensionModel> tableOtherDims = tableModel.getDims();
                List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
                List<List<DimensionModel>> colDimList = tableModel.getColDim();
                // The table's other dims form a single hidden group, so hidden meta always has
                // exactly one entry.
                List<List<DimensionModel>> hideDimList = new ArrayList<>(1);
                hideDimList.add(tableModel.getDims());
                JSONArray metaRowArr = new JSONArray();
                JSONArray metaColArr = new JSONArray();
                JSONArray metaHideArr = new JSONArray();

                // The four lists are filled in parallel, one entry per group index, so index n in
                // the view list and the query list describe the same group.
                List<Map<String, Long>> rowViewList = new ArrayList<>(rowDimList.size());
                List<Map<String, Long>> colViewList = new ArrayList<>(colDimList.size());
                List<Map<String, Set<String>>> rowQueryDimList = new ArrayList<>(rowDimList.size());
                List<Map<String, Set<String>>> colQueryDimList = new ArrayList<>(colDimList.size());
                // Rows first, then columns; each call appends to its own lists and meta array and
                // does not touch the other axis.
                this.buildRowMetaAndQuery(item, tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, calcParam, filterDim);
                this.buildColMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim);

                // The hidden view and query lists are fresh throwaway lists, so this call only
                // adds meta; the hidden dims reach the query through setOtherDim instead.
                this.buildHideMetaAndQuery(item, tableModel, hideDimList, new ArrayList<>(1),
                        new ArrayList<>(1), metaHideArr, calcParam, filterDim);
                // With 2 row groups and 3 column groups this loop makes 6 combinations, each
                // merged into a dto chosen by its combined view map.
                for (int rowIndex = 0; rowIndex < rowQueryDimList.size(); rowIndex++) {
                    Map<String, Long> rowViewMap = rowViewList.get(rowIndex);
                    Map<String, Set<String>> rowQueryDim = rowQueryDimList.get(rowIndex);
                    // Adds the table's other dims and the selector members to the row's query map
                    // before it is merged into each column combination.
                    setOtherDim(tableOtherDims, filterDim, rowQueryDim);

                    for (int colIndex = 0; colIndex < colQueryDimList.size(); colIndex++) {
                        // The maps are copied but the member sets inside them are not, so the sets
                        // are shared with rowQueryDimList and colQueryDimList.
                        Map<String, Long> viewMap = new HashMap<>(colViewList.get(colIndex));
                        Map<String, Set<String>> queryDim = new HashMap<>(colQueryDimList.get(colIndex));
                        // Row entries go in last and overwrite column entries for a shared
                        // dimension; processQueryResult rebuilds its view maps in the same order
                        // when it reads results back.
                        viewMap.putAll(rowViewMap);
                        queryDim.putAll(rowQueryDim);
                        // Runs before fillActualMem and checkQueryDim so that any view changes
                        // made for the operation type and calcParam are in the map when the dto is
                        // chosen.
                        this.checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
                        // Function-column members in the period set must be swapped for real
                        // period numbers before the query is checked, because the OLAP layer does
                        // not know the combined numbers.
                        this.fillActualMem(queryDim);
                        this.checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                        // Finds the dto for this model, dataset and view map in dtoList (or gets
                        // one from the helper), then merges this combination's member sets into
                        // it.
                        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                    }
                }

                // Meta keeps one array per group for rows, cols and hides; buildRespData later
                // reads "rows" and "cols" to build the cell keys.
                JSONObject meta = new JSONObject();
                meta.fluentPut("rows", metaRowArr)
                        .fluentPut("cols", metaColArr)
                        .fluentPut("hides", metaHideArr);
                tableModel.setMeta(meta);
                // Runs after setMeta so that an overriding subclass can rely on the new meta; the
                // base version only adds REBUILD.
                this.setCommand(tableModel, calcParam);
                ModelHelper.updateModel(item, tableModel);
            } catch (AnalysisCanvasException e) {
                // An exception with no code is stored as 1, so a failed item always carries a code
                // and a message.
                item.setCode(e.getCode() != null ? e.getCode().intValue() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * Replaces each function-column period member with the two real periods it compares, and adds
     * the actual-data members when any of them needs actual data; the map must already hold sets
     * for BudgetPeriod, and for DataType, ChangeType and Version whenever an actual kind occurs.
     */
    private void fillActualMem(Map<String, Set<String>> queryDim) {
        // The set is edited in place, so every map sharing this set sees the change.
        Set<String> bpMemSet = queryDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> realMemSet = new HashSet<>(bpMemSet.size());
        Set<String> removeMemSet = new HashSet<>(bpMemSet.size());
        boolean needActual = false;
        // Only members containing "@" are treated as function columns; plain periods are left as
        // they are.
        for (String mem : bpMemSet) {
            if (mem.contains("@")) {
                // Left is the current period, middle is the compare period and right is the
                // function kind; a number that does not split yields null and is skipped, so it
                // stays in the set.
                Triple<String, String, FuncColEnum> funcColInfo = FuncColEnum.splitFuncColNumber(mem);
                if (funcColInfo == null) {
                    continue;
                }
                if (funcColInfo.getRight().isActual()) {
                    needActual = true;
                }
                // Both periods are added, because getCellValue later reads the current value and
                // the compare value from the same query result.
                realMemSet.add(funcColInfo.getLeft());
                realMemSet.add(funcColInfo.getMiddle());
                removeMemSet.add(mem);
            }
        }
        // Removal is done after the loop, because changing bpMemSet while iterating over it would
        // throw ConcurrentModificationException.
        if (CollectionUtils.isNotEmpty(realMemSet)) {
            bpMemSet.removeAll(removeMemSet);
            bpMemSet.addAll(realMemSet);
        }
        // The compare value of actual kinds is read from Actual/ACTUAL/EBChanges in getCellValue,
        // so those members must be in the query too.
        if (needActual) {
            queryDim.get(SysDimensionEnum.DataType.getNumber()).add("Actual");
            queryDim.get(SysDimensionEnum.ChangeType.getNumber()).add("EBChanges");
            queryDim.get(SysDimensionEnum.Version.getNumber()).add("ACTUAL");
        }
    }

    /**
     * Hook run at the end of buildQueryDim for each item; the base version asks the front end to
     * rebuild the table with an empty argument.
     */
    protected void setCommand(TableModel tableModel, JSONObject calcParam) {
        tableModel.addCommand(TableCommandEnum.REBUILD, "");
    }

    /**
     * Protected so subclasses can change how row groups are built; the base version only passes
     * the row tag on.
     */
    protected void buildRowMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> rowDimList,
                                        List<Map<String, Long>> rowViewList, List<Map<String, Set<String>>> rowQueryDimList,
                                        JSONArray metaRowArr, JSONObject calcParam, Map<String, String> filterDim) {
        this.buildMetaAndQuery(item, tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, calcParam, filterDim, TYPE_ROW);
    }

    protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> colDimList,
                                        List<Map<String, Long>> colViewList, List<Map<String, Set<String>>> colQueryDimList,
                                        JSONArray metaColArr, JSONObject calcParam, Map<String, String> filterDim) {
        this.buildMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim, TYPE_COL);
    }

    protected void buildHideMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> hideDimList,
                                         List<Map<String, Long>> hideViewList, List<Map<String, Set<String>>> hideQueryDimList,
                                         JSONArray metaHideArr, JSONObject calcParam, Map<String, String> filterDim) {
        this.buildMetaAndQuery(item, tableModel, hideDimList, hideViewList, hideQueryDimList, metaHideArr, calcParam, filterDim, TYPE_HIDE);
    }

    /**
     * For each group, builds a view map, a query map of dimension number to member numbers, and a
     * meta array of dims with their members, and appends each to the matching output list at the
     * same index.
     */
    protected void buildMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> dimList,
                                     List<Map<String, Long>> viewList, List<Map<String, Set<String>>> queryDimList,
                                     JSONArray metaArr, JSONObject calcParam, Map<String, String> filterDim, String type) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Views that include the base ones, used by isRealLeaf to decide whether a member is a
        // leaf in the dataset's own view.
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

        JSONObject dimensionViews = tableModel.getDimensionViews();
        List<DimensionModel> tableOtherDims = tableModel.getDims();
        // Index is the group position; getViewId reads a per-group view for each dimension with
        // it, so the same dimension may use a different view in different groups.
        for (int index = 0; index < dimList.size(); index++) {
            // Each group starts from a new map holding the other dims' views, so group entries
            // never leak into another group.
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
            viewList.add(viewMap);

            Map<String, Set<String>> queryDim = new HashMap<>(20);
            queryDimList.add(queryDim);

            JSONArray metaDimArr = new JSONArray();
            for (DimensionModel dimModel : dimList.get(index)) {
                String dimNumber = dimModel.getDim();
                // getDimension takes the item name, which is used when the dimension is not in the
                // dataset.
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, index);
                viewMap.put(dimNumber, viewId);
                Set<String> memberSet = new HashSet<>(16);
                TableMetaDim tableMetaDim = new TableMetaDim().number(dimNumber).name(dimension.getName());
                // An expanded dimension lists members from the member models; one that is not
                // expanded shows the single member taken from the selector filter.
                if (dimModel.getS()) {
                    for (MemberModel memberModel : dimModel.getMems()) {
                        // Example: a row member set to ALL_EXCLUDE is queried as
                        // DIRECTSUB_EXCLUDE, so only its direct children are fetched, while
                        // hasNext below still uses ALL_EXCLUDE and marks non-leaf children as
                        // expandable.
                        int queryScope = type.equals(TYPE_ROW) ? this.getMemberQueryScope(memberModel.getScope()) : memberModel.getScope();
                        // Returns the members in sorted order, so meta members keep that order and
                        // the cell keys built from them follow it too.
                        List<Member> memberList = modelCache.getMemberSort(dimNumber, viewId, memberModel.getNum(), queryScope);
                        memberSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        memberList.forEach(member -> {
                            // hasNext is computed from the member model's own scope, not from the
                            // narrowed query scope.
                            boolean hasNext = this.memberHasNext(member, memberModel.getScope());
                            // isLeaf in the meta comes from the base view check, not from
                            // member.isLeaf of the view in use.
                            boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member);
                            JSONObject metaMem = new TableMetaMem().number(member.getNumber()).name(member.getName())
                                    .isLeaf(realLeaf).hasNext(hasNext).rootScope(memberModel.getScope())
                                    .dataType(this.getDataType(dimNumber, member.getNumber(), modelCache)).getJsonObj();
                            tableMetaDim.addMem(metaMem);
                        });
                    }
                } else {
                    // Assumes the filter holds a member for this dimension; the member is looked
                    // up in the group's view with scope ONLY.
                    String memNumber = filterDim.get(dimNumber);
                    memberSet.add(memNumber);
                    int scope = RangeEnum.ONLY.getIndex();
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    boolean hasNext = this.memberHasNext(member, scope);
                    boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member);
                    JSONObject metaMem = new TableMetaMem().number(member.getNumber()).name(member.getName())
                            .isLeaf(realLeaf).hasNext(hasNext).rootScope(scope)
                            .dataType(this.getDataType(dimNumber, member.getNumber(), modelCache)).getJsonObj();
                    tableMetaDim.addMem(metaMem);
                }
                metaDimArr.add(tableMetaDim.getJsonObj());
                // A repeated dimension within one group replaces the earlier set in queryDim,
                // while meta keeps both entries.
                queryDim.put(dimNumber, memberSet);
            }
            // One inner array per group, in group order, matching the order of viewList and
            // queryDimList.
            metaArr.add(metaDimArr);
        }
    }

    /**
     * Only Metric members carry a data type; for every other dimension the meta gets null.
     */
    protected String getDataType(String dimNumber, String memNumber, IModelCacheHelper modelCache) {
        String dataType = null;
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            Member metricMember = modelCache.getMember(dimNumber, memNumber);
            dataType = metricMember.getDatatype();
        }
        return dataType;
    }

    /**
     * Keeps the six scopes that do not reach below direct children as they are; ALL_EXCLUDE
     * becomes DIRECTSUB_EXCLUDE, and every other scope becomes ONLY.
     */
    private int getMemberQueryScope(int scope) {
        int queryScope;
        if (RangeEnum.ONLY.getIndex() != scope &&
                RangeEnum.DIRECTSUB_EXCLUDE.getIndex() != scope &&
                RangeEnum.PEERS_EXCLUDE.getIndex() != scope &&
                RangeEnum.PEERS.getIndex() != scope &&
                RangeEnum.ALL_DETAIL.getIndex() != scope &&
                RangeEnum.ALL_NOTDETAIL.getIndex() != scope) {
            // Any other scope not in the list (one that reaches deeper, for example) falls to
            // ONLY, so the member itself is fetched and children come through expansion.
            if (RangeEnum.ALL_EXCLUDE.getIndex() == scope) {
                queryScope = RangeEnum.DIRECTSUB_EXCLUDE.getIndex();
            } else {
                queryScope = RangeEnum.ONLY.getIndex();
            }
        } else {
            queryScope = scope;
        }
        return queryScope;
    }

    /**
     * True only for a non-leaf member whose scope is outside the six fixed scopes, that is, a
     * member that the front end may expand further.
     */
    private boolean memberHasNext(Member member, int scope) {
        if (member.isLeaf()) {
            return false;
        }
        return RangeEnum.ONLY.getIndex() != scope &&
                RangeEnum.DIRECTSUB_EXCLUDE.getIndex() != scope &&
                RangeEnum.PEERS_EXCLUDE.getIndex() != scope &&
                RangeEnum.PEERS.getIndex() != scope &&
                RangeEnum.ALL_DETAIL.getIndex() != scope &&
                RangeEnum.ALL_NOTDETAIL.getIndex() != scope;
    }


    /**
     * Reads the results that the dtos from buildQueryDim now hold and writes the table data into
     * each successful item.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items marked failed are left untouched; they have no usable meta to build data from.
            if (!item.isSuccess()) {
                return;
            }
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            long modelId = IDUtils.toLong(tableModel.getModel());
            long datasetId = IDUtils.toLong(tableModel.getDataset());

            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            JSONObject dimensionViews = tableModel.getDimensionViews();
            List<DimensionModel> tableOtherDims = tableModel.getDims();
            List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
            List<List<DimensionModel>> colDimList = tableModel.getColDim();

            // All pairs' results go into one map keyed by MembersKey; a key found in several dtos
            // keeps the value put last.
            Map<MembersKey, BGCell> queryResult = new HashMap<>(256);
            for (int rowIndex = 0; rowIndex < rowDimList.size(); rowIndex++) {
                // As in the build step, each column starts from a fresh view map, and row views
                // are put last, so they win on a shared dimension.
                Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
                // Row group views are applied to the fresh map that holds the other dims' views.
                for (DimensionModel dimModel : rowDimList.get(rowIndex)) {
                    String dimNumber = dimModel.getDim();
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, rowIndex);
                    viewMap.put(dimNumber, viewId);
                }
                for (int colIndex = 0; colIndex < colDimList.size(); colIndex++) {
                    // Each column group also starts from the other dims' views, so the rebuilt map
                    // has the same content as the one built for the query.
                    Map<String, Long> colViewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
                    for (DimensionModel dimModel : colDimList.get(colIndex)) {
                        String dimNumber = dimModel.getDim();
                        long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, colIndex);
                        colViewMap.put(dimNumber, viewId);
                    }
                    // Row views overwrite column views here, matching the order in buildQueryDim,
                    // so getQueryDto picks the dto that holds this pair's results.
                    colViewMap.putAll(viewMap);
                    QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, colViewMap, dtoList);
                    // A dto with no result (for example one that was not run) adds nothing, and
                    // its cells later come out as null and are left out.
                    if (MapUtils.isNotEmpty(queryDto.getQueryResult())) {
                        queryResult.putAll(queryDto.getQueryResult());
                    }
                }
            }
            // Fixed members for the hidden dims; their values also form the tail of each data key.
            Map<String, String> fixMemberMap = genFixMemberMap(tableModel.getDims(), filterDim);
            this.buildRespData(tableModel, queryResult, fixMemberMap, optType, calcParam);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Walks every row tuple against every column tuple, reads each cell value, and stores non-null
     * values in the table data under a key of member numbers joined by "#".
     */
    private void buildRespData(TableModel tableModel, Map<MembersKey, BGCell> queryResult,
                               Map<String, String> fixMemberMap, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimension order is the order that MembersKey lookups in the query result
        // expect.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        JSONObject metaObj = tableModel.getMeta();
        JSONArray rowArr = metaObj.getJSONArray("rows");
        JSONArray colArr = metaObj.getJSONArray("cols");
        // Each entry is one full tuple of member numbers for a row or column, in the order of the
        // group's dims.
        List<List<String>> rowMemNumList = this.buildMetaMemberNumList(rowArr);
        List<List<String>> colMemNumList = this.buildMetaMemberNumList(colArr);

        // Tuple positions are mapped to dimension numbers using the first group's dims, so each
        // group's tuple is read with those positions.
        List<String> rowDimList = tableModel.getRowDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        List<String> colDimList = tableModel.getColDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        // Taken before setRelQueryFixMember runs, so the key tail holds the fixed members as they
        // were before any change for the operation type.
        Object[] hideNumKeys = fixMemberMap.values().toArray(new Object[0]);

        this.setRelQueryFixMember(optType, fixMemberMap, calcParam);
        JSONObject respDataMap = new JSONObject();
        rowMemNumList.forEach(rowMemList -> {
            // One map per row, reused across its columns; column dims are overwritten on each
            // column, and a copy goes to getCellValue because that call changes the map.
            Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
            for (int i = 0; i < rowDimList.size(); i++) {
                String rowDim = rowDimList.get(i);
                String rowMem = rowMemList.get(i);
                queryCellMap.put(rowDim, rowMem);
            }
            // Example: row tuple [E1], column tuple [A1] and hidden values [H1] give the key
            // "E1#A1#H1".
            Object[] rowNumKeys = rowMemList.toArray(new Object[0]);
            colMemNumList.forEach(colMemList -> {
                // Reset for each column; if more than one column member contains "@", the last one
                // found is used.
                Triple<String, String, FuncColEnum> funcColInfo = null;
                for (int i = 0; i < colDimList.size(); i++) {
                    String colDim = colDimList.get(i);
                    String colMem = colMemList.get(i);
                    if (colMem.contains("@")) {
                        funcColInfo = FuncColEnum.splitFuncColNumber(colMem);
                    }
                    queryCellMap.put(colDim, colMem);
                }

                // The period in the map is still the combined function number; getCellValue sets
                // the real periods before reading.
                Object cellValue = this.getCellValue(modelCache, new HashMap<>(queryCellMap), sortedDimList, queryResult, null, funcColInfo);
                if (cellValue != null) {
                    Object[] colNumKeys = colMemList.toArray(new Object[0]);
                    // The key is the row numbers, then the column numbers, then the hidden
                    // numbers; processItemChangeMember splits edited keys in the same order.
                    Object[] memNumKeys = new Object[rowNumKeys.length + colNumKeys.length + hideNumKeys.length];
                    System.arraycopy(rowNumKeys, 0, memNumKeys, 0, rowNumKeys.length);
                    System.arraycopy(colNumKeys, 0, memNumKeys, rowNumKeys.length, colNumKeys.length);
                    System.arraycopy(hideNumKeys, 0, memNumKeys, rowNumKeys.length + colNumKeys.length, hideNumKeys.length);
                    // Values are stored as strings; null cells are left out, so the front end gets
                    // only cells that have data.
                    respDataMap.put(Arrays.stream(memNumKeys).map(Object::toString).collect(Collectors.joining("#")), cellValue.toString());
                }
            });
        });
        // Replaces any earlier data, so cells missing from this run do not stay in the table.
        tableModel.setData(respDataMap);
    }

    /**
     * Plain cells go to the base lookup. Function columns read the current period (left) and the
     * compare period (middle). Actual kinds read the compare period from Actual/ACTUAL, and use
     * EBChanges unless the current change type is already under it. This mutates queryCellMap, so
     * the caller passes a copy for each cell.
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap,
                                  List<String> sortedDimList, Map<MembersKey, BGCell> queryResult,
                                  Object defaultValue, Triple<String, String, FuncColEnum> funcColInfo) {
        // Plain cells skip the two reads below and use the base lookup as is.
        if (funcColInfo == null) {
            return super.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult, defaultValue);
        }

        // The current value is read first, before the map is changed for the compare read.
        queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), funcColInfo.getLeft());
        Object cellValue = super.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult, defaultValue);
        FuncColEnum funcColEnum = funcColInfo.getRight();
        // Only the four actual kinds switch data type, version and change type before the compare
        // read; the plain kinds read the compare period with the same members.
        if (FuncColEnum.Y2Y_ACTUAL == funcColEnum || FuncColEnum.M2M_ACTUAL == funcColEnum ||
                FuncColEnum.Y2Y_ACTUAL_RATE == funcColEnum || FuncColEnum.M2M_ACTUAL_RATE == funcColEnum) {
            queryCellMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            queryCellMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
            // Members under EBChanges (with ALL scope) are already actual change types, so they
            // are kept; any other change type is replaced by EBChanges.
            String ctMemNum = queryCellMap.get(SysDimensionEnum.ChangeType.getNumber());
            List<Member> ctMemList = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), "EBChanges", RangeEnum.ALL.getIndex());
            Set<String> ctMemNumSet = ctMemList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (!ctMemNumSet.contains(ctMemNum)) {
                queryCellMap.put(SysDimensionEnum.ChangeType.getNumber(), "EBChanges");
            }
        }
        // The compare read uses the middle period with the same other members, or with the actual
        // members set above.
        queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), funcColInfo.getMiddle());
        Object lastCellValue = super.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult, defaultValue);
        BigDecimal cellVal = null;
        BigDecimal lastCellVal = null;
        // Values are rebuilt from their string form so that both numbers are BigDecimal, whatever
        // type the cells hold.
        if (cellValue != null) {
            cellVal = new BigDecimal(cellValue.toString());
        }
        if (lastCellValue != null) {
            lastCellVal = new BigDecimal(lastCellValue.toString());
        }
        BigDecimal funcColVal = null;
        // Example: current 120 and compare 100 give 20 for a difference kind and 0.2000 for a rate
        // kind, that is (120−100)/100 at scale 4 with HALF_UP.
        switch (funcColInfo.getRight()) {
            case Y2Y:
            case M2M:
            case Y2Y_ACTUAL:
            case M2M_ACTUAL:
                // A difference needs only the current value; a missing compare value counts as 0,
                // so 120 with no compare gives 120, and no current value gives null.
                if (cellVal != null) {
                    if (lastCellVal == null) {
                        lastCellVal = new BigDecimal(0);
                    }
                    funcColVal = cellVal.subtract(lastCellVal);
                }
                break;
            case Y2Y_RATE:
            case M2M_RATE:
            case Y2Y_ACTUAL_RATE:
            case M2M_ACTUAL_RATE:
                // A rate needs both values; a missing value gives null.
                if (cellVal != null && lastCellVal != null) {
                    BigDecimal zero = new BigDecimal(0);
                    // A compare value of zero gives null instead of dividing by zero, so the cell
                    // is left out of the data.
                    if (lastCellVal.compareTo(zero) != 0) {
                        funcColVal = cellVal.subtract(lastCellVal).divide(lastCellVal, 4, RoundingMode.HALF_UP);
                    }
                }
                break;
            default:
                break;
        }
        return funcColVal;
    }

    /**
     * Turns the "rows" or "cols" meta into tuples: for each group, the member "k" values of each
     * dim are crossed with Lists.cartesianProduct, and groups are appended in order.
     */
    private List<List<String>> buildMetaMemberNumList(JSONArray rowArr) {
        List<List<String>> rowDimMemNumList = new ArrayList<>(256);
        rowArr.forEach(metaDimArrObj -> {
            JSONArray metaDimArr = (JSONArray) metaDimArrObj;
            List<List<String>> dimMemNumList = new ArrayList<>(metaDimArr.size());
            metaDimArr.forEach(metaDimObj -> {
                JSONObject metaDim = (JSONObject) metaDimObj;
                JSONArray memArr = metaDim.getJSONArray("mems");
                List<String> memNumList = memArr.stream().map(memObj -> {
                    JSONObject memInfo = (JSONObject) memObj;
                    return memInfo.getString("k");
                }).collect(Collectors.toList());
                dimMemNumList.add(memNumList);
            });
            // Example: dims with members [a1, a2] and [b1] give [a1, b1] and [a2, b1]; a dim with
            // no members gives no tuples for that group.
            rowDimMemNumList.addAll(Lists.cartesianProduct(dimMemNumList));
        });
        return rowDimMemNumList;
    }

    /**
     * calcChangeMembers collects the changes across all items, so an item handled later can see
     * what earlier ones posted.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers) {
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            this.processItemChangeMember(item.getId(), tableModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Turns the table's edited cells into full leaf member maps, saves each as a delta against the
     * base data in the canvas sandbox, and runs the rule chain on the saved cells.
     */
    private void processItemChangeMember(String itemId, TableModel tableModel, List<CustomItem> filterItemList,
                                         Map<String, Object> totalChangeMembers) {
        // With no edited cells, nothing is saved, even if earlier change members exist.
        if (MapUtils.isEmpty(tableModel.getChangeCells())) {
            return;
        }

        Long modelId = IDUtils.toLong(tableModel.getModel());
        Long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        // Key positions follow the first row group's dims, then the first column group's dims,
        // then the other dims, matching the key built in buildRespData.
        List<String> rowColDimList = tableModel.getRowDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        rowColDimList.addAll(tableModel.getColDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        rowColDimList.addAll(tableModel.getDims().stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        Map<MembersKey, Object> currChangeMap = new HashMap<>(16);
        // Example: row [Entity], column [Account] and dims [Period] read the key "E1#A1#P1" as
        // Entity=E1, Account=A1, Period=P1.
        tableModel.getChangeCells().forEach((key, changeValue) -> {
            if (changeValue == null) {
                return;
            }
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());
            String[] memNumArr = key.split("#");
            // A key with a different number of parts than there are dims is skipped.
            if (memNumArr.length != rowColDimList.size()) {
                return;
            }
            for (int i = 0; i < rowColDimList.size(); i++) {
                memberMap.put(rowColDimList.get(i), memNumArr[i]);
            }
            //补全其他维度
            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                if (memberMap.containsKey(dimNumber)) {
                    continue;
                }
                Dimension dimension = modelCache.getDimension(dimNumber);
                // Dims that are not on the table are filled with the dimension's none member, so
                // the map covers every dataset dimension.
                memberMap.put(dimNumber, dimension.getNoneNumber());
            }

            // 是否被公式锁定
            boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, memberMap);
            if (hasRule) {
                return;
            }

            // Only numeric metrics are saved, because the values are later parsed as BigDecimal.
            String metricType = ModelHelper.getMetricType(memberMap, modelCache);
            if (!MetricDataTypeEnum.isNumber(metricType)) {
                return;
            }

            // Each member is checked in the dataset's base view; one unknown or non-leaf member
            // skips the whole cell, so only leaf cells are written.
            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Long viewId = baseViewMap.get(dimNumber);
                Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                if (realMember == null || !realMember.isLeaf()) {
                    return;
                }
            }

            // The query covers the cross of all members seen, so it may return more cells than
            // were edited; only keys in changeMap are used below.
            memberMap.forEach((dimNumber, memNumber) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, v -> new HashSet<>(8));
                queryMemSet.add(memNumber);
            });
            // Keys use the dataset's dimension order, so they match the keys of the base data map
            // built below.
            MembersKey membersKey = this.transToMembersKey(memberMap, sortedDimList, modelCache);
            currChangeMap.put(membersKey, changeValue);
        });

        // Keeps only the cells the user may write; the other edits are dropped here.
        Map<MembersKey, Object> changeMap = this.filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        if (MapUtils.isNotEmpty(changeMap)) {
            // Posts this item's changes to the shared map under their key string, so other items
            // skip re-adding the same cells.
            changeMap.forEach((key, value) -> totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value));
            List<Map<String, Object>> changeMembers = this.mergeChangeMembers(changeMap, sortedDimList,
                    tableModel.getChangeMembers(), modelCache);
            tableModel.setChangeMembers(changeMembers);
        }

        // Change members kept from earlier runs are written again, so the sandbox keeps them even
        // if they were not edited this time.
        if (CollectionUtils.isNotEmpty(tableModel.getChangeMembers())) {
            tableModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = this.transToMembersKey(memberMap, sortedDimList, modelCache);
                // Cells edited now already carry their new value; an old member whose key another
                // item posted is skipped so its newer value is not overwritten.
                if (!changeMap.containsKey(membersKey)) {
                    if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
                        return;
                    }
                    // The stored value sits under "_v", next to the dimension numbers in the same
                    // map.
                    changeMap.put(membersKey, memberMap.get("_v"));
                    for (Dimension dim : allDims) {
                        String dimNumber = dim.getNumber();
                        Object memNumber = memberMap.get(dimNumber);
                        if (memNumber == null) {
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            memNumber = dimension.getNoneNumber();
                        }
                        Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                        queryMemSet.add(memNumber.toString());
                    }
                }
            });
        }

        if (MapUtils.isEmpty(changeMap)) {
            return;
        }

        // Supplies the cube id and sequence number; the sequence names the sandbox member, the
        // short Sandbox number followed by the sequence.
        AnalysisCanvasDataset canvasDataset = this.getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        // Reads current leaf values for all queried members, so each edit can be turned into a
        // delta.
        List<BGCell> baseDataCells = this.queryLeafBaseData(modelId, datasetId, queryDim);
        Map<MembersKey, BGCell> baseDataMap = CellConvertUtils.convertToMap(baseDataCells, sortedDimList);
        // For cells that have base data, the saved value is the new value minus the base value,
        // and the base map is pointed at the sandbox member.
        List<BGCell> changeCells = baseDataMap.entrySet().stream().map(entry -> {
            MembersKey key = entry.getKey();
            BGCell baseData = entry.getValue();
            if (baseData == null) {
                return null;
            }

            // remove takes the matched edit out of changeMap, so what is left afterwards is the
            // edits with no base row.
            Object changeVal = changeMap.remove(key);
            if (changeVal == null) {
                return null;
            }
            // Example: base 80 and new 100 save 20 in the sandbox; with no base value the full 100
            // is saved.
            BigDecimal newData = new BigDecimal(changeVal.toString());
            if (baseData.getValue() != null) {
                BigDecimal baseVal = new BigDecimal(baseData.getValue().toString());
                newData = newData.subtract(baseVal);
            }

            // The base cell's own member map is changed before it is copied into the new cell.
            baseData.getMemberMap().put(SysDimensionEnum.Sandbox.getNumber(), SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq());
            BGCell newCell = new BGCell(baseData.getMemberMap());
            newCell.setValue(newData);
            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Edits with no base row are saved with their full value, since there is nothing to
        // subtract.
        if (MapUtils.isNotEmpty(changeMap)) {
            List<BGCell> remainChangeCells = changeMap.entrySet().stream().map(entry -> {
                MembersKey key = entry.getKey();
                Object changeVal = entry.getValue();
                if (changeVal == null) {
                    return null;
                }
                // Rebuilds a member map from the key in dataset dimension order before pointing it
                // at the sandbox member.
                Map<String, String> memberMap = this.transToMemberMap(key.getKeys(), sortedDimList);
                memberMap.put(SysDimensionEnum.Sandbox.getNumber(), SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq());
                BGCell newCell = new BGCell(memberMap);
                newCell.setValue(new BigDecimal(changeVal.toString()));
                return newCell;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(remainChangeCells)) {
                changeCells.addAll(remainChangeCells);
            }
        }

        if (CollectionUtils.isEmpty(changeCells)) {
            return;
        }

        // The analysis context must be set before the save and the rule run, which read it through
        // OlapContext.
        try {
            OlapContext.setAnalysisContext(new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(),
                    canvasBox.getId(), canvasDataset.getSeq()));
            String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq();
            FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
            // The fixed Sandbox member keeps the save inside this canvas's sandbox.
            SaveRequest request = new SaveRequest(modelId, datasetId, changeCells);
            request.setFixMemberList(Collections.singletonList(fixMember));
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            List<BGCell> saveCells = saveBizTemplate.doService(request);
            // run the rule chain in analysis mode
            Options options = new Options();
            options.setUseAnalysis(true);
            // Runs only on the cells the save returned, not on all change cells.
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
        } finally {
            // Cleared in finally so that a failed save or rule run does not leave the context on
            // the thread.
            OlapContext.clearAnalysisContext();
        }
    }

    /**
     * Returns dataset id → (model id, cells) holding each item's stored change members as full
     * cells; items on the same dataset add to one list.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        // <dataSetId, <modelId, <数据>>
        Map<Long, Pair<Long, List<BGCell>>> bizModelDataMap = new HashMap<>(4);
        // Items with no change members add nothing, not even an empty entry.
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            if (CollectionUtils.isEmpty(tableModel.getChangeMembers())) {
                return;
            }
            Long modelId = IDUtils.toLong(tableModel.getModel());
            Long datasetId = IDUtils.toLong(tableModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The model id comes from the first item seen for a dataset; later items on that
            // dataset only add cells.
            Pair<Long, List<BGCell>> pair = bizModelDataMap.computeIfAbsent(datasetId, k -> Pair.of(modelId, new ArrayList<>(16)));
            List<BGCell> bgCells = pair.getRight();
            List<BGCell> coverData = tableModel.getChangeMembers().stream().map(changeMap -> {
                // A change member with no "_v" value produces no cell.
                Object val = changeMap.get("_v");
                if (val == null) {
                    return null;
                }
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                // Copies every dimension entry except "_v", turning each member into its string
                // form.
                changeMap.forEach((k, v) -> {
                    if ("_v".equals(k)) {
                        return;
                    }
                    memberMap.put(k, v.toString());
                });
                // Fills the dims the map lacks, so each cell names every dimension in dataset
                // order.
                this.fillMissMember(memberMap, sortedDimList, modelCache);
                BGCell data = new BGCell(memberMap);
                BigDecimal newData = new BigDecimal(val.toString());
                data.setValue(newData);
                return data;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(coverData)) {
                bgCells.addAll(coverData);
            }
        });
        return bizModelDataMap;
    }

}
