package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;
import kd.epm.eb.olap.impl.metadata.DataRow;

/**
 * Holds no per-query fields: every counter, member list and result map lives in the
 * AnalyseQueryParameter or in maps passed between methods, so one shared instance serves all
 * callers.
 */
public class AnalyseBudgetQueryService {
    /**
     * Single shared instance handed out by getInstance.
     */
    private static final AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();
    private static final Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * Entry point for one page of results. Split ranges are prepared first, then cells are loaded
     * (all at once, or chunk by chunk during the walk), rows are built by addDimMember, and
     * finally balances are queried and written. The returned list holds one Object[] per kept row,
     * laid out in colKeyList order.
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        List<Object[]> analyseDatas = new ArrayList<>(16);
        // A maxQueryData of zero means no row limit, so no chunking is prepared even when
        // splitting is requested.
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            queryParameter.setSplitDimRanges(getSplitRanges(queryParameter));
        }
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        List<Set<String>> dataKeyList = new ArrayList<>(16);
        // In split mode nothing is loaded here: dataMap and dataKeyList start empty, existOlapData
        // finds no key for the first member, and isNotNextSplitExistData triggers the first chunk
        // load. In single mode reQueryOlap loads only if curQueryDataCount is still -1.
        if (!queryParameter.isNeedSplit()) {
            reQueryOlap(queryParameter, null, dataMap, dataKeyList);
        }
        // Keeps shown columns plus hidden preset columns other than the budget-actual rate and
        // balance columns (&& binds tighter than ||). Hidden preset columns stay in colSettingMap
        // so formula references to them can be resolved by getFormulaValue, getAllVariables and
        // relDataColNotHasPerm.
        List<SchemeColSetting> schemeCol_afterFilter = queryParameter.getColSettings().stream().filter(e -> e.getShow() || SchemeColType.PRESET == e.getColType() && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber()) && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber())).collect(Collectors.toList());
        // Keyed by column setting id; when two settings share an id the later one wins.
        Map<Long, SchemeColSetting> colSettingMap = schemeCol_afterFilter.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));
        List<IDataRow> dataRows = convertToDataRows(schemeCol_afterFilter, queryParameter);
        // Must run before addDimMember because it moves curRangeCount and curQueryDataCount to the
        // resumed page's start row, which reQueryOlap uses to choose the chunk.
        this.updateCountByNextPageStartRowMembers(queryParameter);
        addDimMember(queryParameter, analyseDatas, null, dataMap, dataKeyList, colSettingMap, dataRows, 0);
        // Control dimensions have to be known before getAllBalances and dealBalanceCols build
        // their lookup keys with getCtlKey.
        this.getControlDimensions(queryParameter);
        Map<String, BigDecimal> balanceMap = getAllBalances(queryParameter);
        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance: ", balanceMap.toString());
        // Balance members were collected by fillOtherData in the same order rows were added, so
        // index i of the balance member list belongs to row i of analyseDatas.
        dealBalanceCols(queryParameter, analyseDatas, balanceMap);
        return analyseDatas;
    }


    /**
     * When a page resumes at a given row, advances curRangeCount by the number of combinations
     * that come before that row. Each row dimension contributes its member index times the product
     * of the sizes of all later dimensions. Example with two row dimensions of 3 and 4 members and
     * a start row at indexes 1 and 2: 1*4 + 2*1 = 6. It divides by maxQueryData, so a start row is
     * only expected together with a non-zero limit.
     */
    private void updateCountByNextPageStartRowMembers(AnalyseQueryParameter queryParameter) {
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        if (nextPageStartRowMembers == null) {
            return;
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        final Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            // The member's position in its dimension's ordered list; updateRangeCount scales it by
            // the sizes of the dimensions after it.
            int index = queryParam.get(rowDimKeys.get(i)).indexOf(nextPageStartRowMembers[i]);
            updateRangeCount(index, queryParameter, i);
        }
        // Sets the chunk counter one below the chunk that contains the start position, because
        // reQueryOlap increments it before loading. Example: position 6 and limit 5 gives 6/5-1 =
        // 0; chunk 0 covers 5 combinations, so the next reload moves to chunk 1, which holds
        // position 6.
        queryParameter.setCurQueryDataCount(queryParameter.getCurRangeCount() / queryParameter.getMaxQueryData() - 1);
    }

    /**
     * Writes the balance columns of every kept row. For each balance column the budget period is
     * chosen the same way as in getAllBalances and then mapped through maxMonthMap, so the control
     * key built here matches a key in balanceMap. Rows or columns with no matching balance get
     * null.
     */
    private void dealBalanceCols(AnalyseQueryParameter queryParameter, List<Object[]> analyseDatas, Map<String, BigDecimal> balanceMap) {
        List<String> balanceCols = queryParameter.getAnalyseColTypeGroup().getBalanceCols();
        final Map<String, String> colKeys = queryParameter.getColKeys();
        final List<String> colKeyList = queryParameter.getColKeyList();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Object[] analyseData = analyseDatas.get(i);
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);
            for (String balanceCol : balanceCols) {
                // Only column keys whose number is a preset column type are handled; others are
                // skipped and keep their current value.
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                // No column member means an amount-range column (addToColMemberMap never records
                // "amountrange"), so the period comes from the "amountRange" entry of maxMonthMap.
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // When the column dimension is not the budget period, the row keeps its own
                    // period and the column's member is written into the row's map in place;
                    // getAllBalances already made the same write, so the key parts agree.
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                // Copies the map so replacing the budget period for this column does not change
                // the row's map used by the next balance column.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                        queryParameter.getMaxMonthMap().get(bPeriod));
                // A balance missing from the query result leaves null in this cell.
                analyseData[colKeyList.indexOf(balanceCol)] = balanceMap.get(getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
            }
        }
    }

    /**
     * Cuts the cartesian product of row-dimension members into consecutive chunks of maxQueryData
     * combinations, the first row dimension being most significant. Each chunk stores, per
     * dimension, a start index (the previous chunk's end), an end index and a contains-all flag;
     * the end indexes read as mixed-radix digits of the chunk's cumulative end position. Example
     * with sizes 2 and 3 and a limit of 4: the first chunk gets ends 1 and 1, i.e. 1*3 + 1 = 4
     * combinations, with the second dimension marked contains-all.
     */
    private List<SplitDimRange> getSplitRanges(AnalyseQueryParameter queryParameter) {
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        final Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        int maxQueryData = queryParameter.getMaxQueryData();
        int maxSize = 1;
        int curSize = 0;
        for (String rowDimKey : rowDimKeys) {
            // Total number of combinations; chunking stops once the chunks cover it.
            maxSize = maxSize * queryParam.get(rowDimKey).size();
        }
        SplitDimRange preRange = null;
        Stack<SplitMemberRange> stack = new Stack<>();
        while (curSize < maxSize) {
            // The chunk size is consumed like adding a number digit by digit, starting at the last
            // (least significant) row dimension.
            int retainSize = maxQueryData;
            for (int i = rowDimKeys.size() - 1; i >= 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                // The remainder is how far this dimension's index moves; the quotient carries into
                // the more significant dimension.
                int curDimRetainSize = retainSize % memberListSize;
                retainSize = retainSize / memberListSize;
                int preSize = 0;
                if (preRange != null) {
                    preSize = preRange.getMemberRange(i).getEnd();
                }
                // Moves forward from where the previous chunk ended in this dimension.
                curDimRetainSize = curDimRetainSize + preSize;
                // Passing the end of the member list wraps the index and carries one more step
                // into the next dimension.
                if (curDimRetainSize >= memberListSize) {
                    ++retainSize;
                    curDimRetainSize = curDimRetainSize - memberListSize;
                }
                if (curDimRetainSize >= memberListSize) {
                    curDimRetainSize = memberListSize - 1;
                }
                // The contains-all flag depends on the carry left after this dimension, see
                // checkIsContainsAll.
                boolean isContainsAll = checkIsContainsAll(retainSize, preSize, curDimRetainSize);
                stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                // Once nothing carries any further, the more significant dimensions keep their
                // previous ranges and are not pushed.
                if (retainSize == 0) {
                    break;
                }
            }
            SplitDimRange range = new SplitDimRange();
            for (int i = rowDimKeys.size(); i > 0; i--) {
                // Dimensions not pushed in this round reuse the previous chunk's range; the first
                // chunk uses index 0 only for them.
                if (i > stack.size()) {
                    if (preRange == null) {
                        range.addMemberRange(new SplitMemberRange(0, 0, false));
                    } else {
                        range.addMemberRange(preRange.getMemberRange(rowDimKeys.size() - i));
                    }
                } else {
                    // The stack top holds the lowest-index dimension pushed, so popping yields
                    // ranges in row-dimension order.
                    range.addMemberRange(stack.pop());
                }
            }
            splitDimRanges.add(range);
            // Counted as chunks times chunk size, so the final chunk may cover fewer real
            // combinations than maxQueryData.
            curSize = splitDimRanges.size() * maxQueryData;
            preRange = range;
        }
        return splitDimRanges;
    }

    /**
     * Decides whether a dimension's range spans every member given the carry into higher
     * dimensions. No carry means only start..end is used; a carry of two or more means the walk
     * went around at least once fully; a carry of one is a full lap only when the end has come
     * back to or past the start. Example: size 3, start 0, end 1 with one carry covers all three
     * members; start 2, end 1 with one carry returns false and getSplitDimRange takes the wrapped
     * indexes instead.
     */
    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        if (retainSize == 0) {
            return false;
        } else if (retainSize == 1) {
            return preSize <= curDimRetainSize;
        } else {
            return true;
        }
    }

    /**
     * The steps run in this order because the later ones need keys the earlier ones create:
     * fillCustomMembers adds a default set for every dataset dimension missing from the map, and
     * addSpecialMembers, addAmountPeriodRange and addRefPeriods then read the change type, audit
     * trail, data type, version and budget period sets, which they expect to be present.
     */
    public void dealQueryParam(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // 需要 自定义维度 有初始成员
        fillCustomMembers(queryParam, queryParameter);
        // 需要 预算期间 预算期间不管有没有查询条件 都需要默认加期间的数据
        addAmountPeriodRange(queryParam, queryParameter);
        // 页面维度只取第一个成员记入维度成员
        addPageDims(queryParam, queryParameter);
        // 特殊维度不一定能筛选出来, 也都需要补上 如：多版本 多数据类型 多审批流
        addSpecialMembers(queryParam, queryParameter);
        // 如果有别的期间字段需要引用， 则需要查询此期间字段
        addRefPeriods(queryParam, queryParameter);
    }

    /**
     * Adds formula lead periods into the budget period set already present in the map; null means
     * no formula needs extra periods.
     */
    private void addRefPeriods(final Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<String> refPeriods = queryParameter.getRefPeriods();
        if (refPeriods != null) {
            queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(refPeriods);
        }
    }

    /**
     * Queries control balances for every pair of kept row and balance column. The per-pair member
     * maps are built exactly as in dealBalanceCols, sent in one call to BgControlCallerImpl for
     * the MONTH control type, and the result is keyed by getCtlKey over the control dimensions so
     * dealBalanceCols can look each cell up.
     */
    public Map<String, BigDecimal> getAllBalances(AnalyseQueryParameter queryParameter) {
        List<String> controlDimensions = queryParameter.getControlDimensions();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        final List<String> balanceCols = analyseColTypeGroup.getBalanceCols();
        final Map<String, String> colKeys = queryParameter.getColKeys();
        List<Map<String, String>> balanceMemberList_new = new ArrayList<>(16);
        for (Map<String, String> balanceMemberMap : balanceMemberList) {
            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Writes the column member into the row's own map; with several balance
                    // columns each write replaces the previous one, and each copy made below keeps
                    // the value current at that moment.
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                // The copy gets the period from maxMonthMap, so the row's map keeps its own period
                // for the next balance column.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                        queryParameter.getMaxMonthMap().get(bPeriod));
                balanceMemberList_new.add(balanceMemberMap_new);
            }
        }
        List<String> types = new ArrayList<>(16);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance(members): ", balanceMemberList_new.toString());
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(queryParameter.getModelId(),
                balanceMemberList_new, types, true, true,
                queryParameter.getBizModelId());
        // key: dim_member!dim_member! value: balance
        return balances.stream().collect(Collectors.toMap(e -> getCtlKey(e, controlDimensions), IBudgetBalance::getBalance, (n1, n2) -> n2));
    }

    /**
     * Sorts every non-dimension column key into groups: formula columns (numbers "formula" plus an
     * id), other columns, preset formula columns (actual and budget-actual rate), balance columns
     * and plain data columns. Preset formula columns and formula references pull in their source
     * data columns as extra keys. New keys are gathered in toAddKeyMap and merged after the loop,
     * because adding to colKeys while iterating its entry set would throw
     * ConcurrentModificationException.
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        AnalyseColTypeGroup analyseColTypeGroup = new AnalyseColTypeGroup();
        Map<String, String> colKeys = queryParameter.getColKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> toAddKeyMap = new HashMap<>(16);
        for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
            String key = colKey.getKey();
            String value = colKey.getValue();
            // Dimension columns hold the row members themselves and need no classification.
            if (isDimensionCol(value, modelCacheHelper)) {
                continue;
            }
            addToColMemberMap(analyseColTypeGroup, key, value);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            // 公式或其他列
            if (preColType == null) {
                if (value.startsWith("formula")) {
                    analyseColTypeGroup.addFormulaCol(key);
                    // Example: value "formula123" marks a formula column whose setting id is 123.
                    analyseColTypeGroup.addFormulaInfo(key, Long.parseLong(value.replace("formula", "")));
                } else {
                    analyseColTypeGroup.addOtherCol(key);
                }
                continue;
            }
            // 预置列按类型分组
            switch (preColType) {
                case BUD_ACT_RATE:
                case ACTUAL:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    // The rate case falls through to the actual case, so both pull in the occupy,
                    // execute and initial-actual columns their sums are built from; only the rate
                    // also needs the budget column.
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.OCCUPY, null, key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.EXECUTE, null, key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.INIT_ACTUAL, null, key);
                    if (AnalysePreColType.BUD_ACT_RATE == preColType) {
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.BUDGET, null, key);
                    }
                    break;
                case BALANCE:
                    analyseColTypeGroup.addBalanceCol(key);
                    break;
                default:
                    analyseColTypeGroup.addDataCol(key);
                    break;
            }
        }
        // Runs after the loop so formula columns are already registered in the formula map it
        // reads.
        addFormulaRelDataCols(analyseColTypeGroup, queryParameter, colKeys, toAddKeyMap);
        colKeys.putAll(toAddKeyMap);
        return analyseColTypeGroup;
    }

    /**
     * Finds the data columns each formula references and registers them as hidden data columns.
     * Formula definitions are read from eb_execcolentity; their JSON holds the expression under
     * "expr". Recognised analysis expressions give their references as params and their lead
     * periods through addPeriod; anything else is parsed as an Excel formula whose identifier
     * operands are collected. The formula id to referenced column ids map is stored on the
     * parameter for the permission check in relDataColNotHasPerm.
     */
    private void addFormulaRelDataCols(AnalyseColTypeGroup analyseColTypeGroup, AnalyseQueryParameter queryParameter, Map<String, String> colKeys, Map<String, String> toAddKeyMap) {
        Map<String, Long> formulaMap = analyseColTypeGroup.getFormulaMap();
        // No formula columns: nothing to add, and refPeriods and formulaRelDataMap stay unset.
        if (formulaMap.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", formulaMap.values());
        DynamicObjectCollection cols = QueryServiceHelper.query("eb_execcolentity", "id, formula", new QFilter[]{qFilter});
        if (cols.size() == 0) {
            return;
        }
        List<String> toAddPeriods = new ArrayList<>(16);
        // 公式列控制key 对 公式中引用期间 的映射
        Map<String, Set<String>> formulaRelPeriodMap = new HashMap<>(16);
        List<Long> relDataIds = new ArrayList<>(16);
        // 公式字段id 对 引用字段id的映射
        Map<Long, List<Long>> formulaRelDataMap = new HashMap<>(16);
        for (DynamicObject col : cols) {
            long id = col.getLong("id");
            String formulaString = col.getString("formula");
            // The same JSON is read again in getFormulaValue, which also uses its "fm" entry for
            // number formatting.
            Map<String, String > formulaInfoMap = (Map<String, String>) SerializationUtils.fromJsonString(formulaString, Map.class);
            String expr = formulaInfoMap.get("expr");
            List<Long> relDataList = new ArrayList<>(16);
            DataRow dataRow = new DataRow();
            dataRow.setExpression(expr);
            IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), null, null);
            // EmptyExpr is what the parser gives for an expression it does not treat as an
            // analysis function; such formulas are read with the general formula engine instead.
            if (analyseExpr instanceof EmptyExpr) {
                // 使用老的方式获取
                Expr expression = FormulaEngine.parseFormula(expr);
                if (expression instanceof BinaryExpr) {
                    addRelDataId((BinaryExpr) expression, relDataList);
                }
            } else {
                List<String> params = analyseExpr.getParams();
                Map<String, IDataRow> dataRowMap = new HashMap<>(16);
                params.forEach(e -> {
                    // Params have the form "A" plus a column id, matching the indexes set in
                    // convertToDataRows; dropping the first character gives the id.
                    relDataList.add(Long.parseLong(e.substring(1)));
                    DataRow row = new DataRow();
                    row.setIndex(e);
                    // Placeholder rows with empty metas let addPeriod re-parse the expression with
                    // a budget period filled in.
                    row.setMetas(new HashMap<>(16));
                    dataRowMap.put(e, row);
                });
                analyseExpr.setDataRowMap(dataRowMap);
                addPeriod(analyseExpr, queryParameter, dataRow, formulaMap, colKeys, toAddPeriods, formulaRelPeriodMap, id);
            }
            formulaRelDataMap.put(id, relDataList);
            relDataIds.addAll(relDataList);
        }
        // These periods are later merged into every OLAP query's budget period set by
        // addRefPeriods, so lead-period cells are loaded too.
        queryParameter.setRefPeriods(toAddPeriods);
        QFilter qf = new QFilter("id", "in", relDataIds);
        DynamicObjectCollection execCols = QueryServiceHelper.query("eb_execcolentity", "id, number", new QFilter[]{qf});
        // When none of the referenced ids are found, formulaRelDataMap is not stored and
        // relDataColNotHasPerm treats every formula as permitted.
        if (execCols.size() == 0) {
            return;
        }
        Map<Long, String> colInfo = execCols.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));
        for (Map.Entry<Long, List<Long>> entry : formulaRelDataMap.entrySet()) {
            Long formulaId = entry.getKey();
            List<Long> colIds = entry.getValue();
            for (Long colId : colIds) {
                String colKey = colInfo.get(colId);
                AnalysePreColType analysePreColType = AnalysePreColType.getColByNumber(colKey);
                // One formula can be bound to several column keys (one per column member), and
                // each of them gets its own source columns.
                List<String> formulaKeys = getKeysByValue(formulaMap, formulaId);
                formulaKeys.forEach(e -> {
                    // Without recorded lead periods the source column uses the formula column's
                    // own member; with them, one source column per lead period is added and the
                    // period is recorded as a referenced amount period.
                    Set<String> refPeriods = formulaRelPeriodMap.get(e);
                    if (refPeriods == null) {
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType, null, e);
                        queryParameter.addRefColTypes(analysePreColType);
                    } else {
                        for (String refPeriod : refPeriods) {
                            addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType, refPeriod, e);
                            queryParameter.addRefColTypes(analysePreColType);
                            queryParameter.addReferAmountPeriods(refPeriod);
                        }
                    }
                });
            }
        }
        queryParameter.setFormulaRelDataMap(formulaRelDataMap);
    }

    /**
     * Works out which budget periods an analysis formula needs. When the column dimension is the
     * budget period, each column key bound to the formula is reduced to its column member:
     * "amountrange" uses all amount periods, other members use their period if it is in the query.
     * The expression is re-parsed with that period, and the budget periods in its metas become
     * lead periods, stored per column key and added to toAddPeriods when missing from the query;
     * for amount ranges they are added even when present. Otherwise each queried period is tried
     * through leadPeriod.
     */
    private void addPeriod(IAnalyseExpr analyseExpr, AnalyseQueryParameter queryParameter, DataRow dataRow, Map<String, Long> formulaMap, Map<String, String> colKeys, List<String> toAddPeriods, Map<String, Set<String>> formulaRelPeriodMap, long id) {
        String colDimKey = queryParameter.getColDimKey();
        List<String> controlKeys = null;
        List<String> curPeriods = new ArrayList<>(16);
        List<String> periodNumbers = queryParameter.getQueryParam().get(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String, String> commonMap = new HashMap<>(16);
        analyseExpr.setCommMemberMap(commonMap);
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimKey)) {
            controlKeys = getKeysByValue(formulaMap, id);
            for (String controlKey : controlKeys) {
                boolean checkContain = true;
                // Example: key "entryentity_p01_formula55" for formula id 55 reduces to "p01",
                // which colKeys then maps to the period member number.
                String replace = controlKey.replace("_formula" + id, "");
                replace = replace.replace("entryentity_", "");
                Set<String> periods = new HashSet<>(16);
                // 金额期间范围
                if ("amountrange".equals(replace)) {
                    periods.addAll(queryParameter.getAmountPeriods());
                    checkContain = false;
                } else {
                    String colDimNumber = colKeys.get(replace);
                    if (periodNumbers.contains(colDimNumber)) {
                        periods.add(colDimNumber);
                    }
                }
                // Collects leads across all periods of this column key, including ones already
                // queried, so formulaRelPeriodMap lists every period the column reads.
                Set<String> allLeadPeriods = new HashSet<>(16);
                for (String period : periods) {
                    commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, analyseExpr.getModelCacheHelper(), analyseExpr.getDataRowMap(), commonMap);
                    Map<String, Set<String>> metas = analyseExpr_new.getMetas();
                    if (metas == null) {
                        continue;
                    }
                    Set<String> leadPeriods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (leadPeriods == null) {
                        continue;
                    }
                    allLeadPeriods.addAll(leadPeriods);
                    for (String leadPeriod : leadPeriods) {
                        if (checkContain && periodNumbers.contains(leadPeriod)) {
                            continue;
                        }
                        toAddPeriods.add(leadPeriod);
                    }
                }
                formulaRelPeriodMap.put(controlKey, allLeadPeriods);
            }
            return;
        } else {
            curPeriods.addAll(periodNumbers);
        }
        // Each queried period gets a fresh instance of the same expression class fed with the
        // original params, data rows, cache and common member map, and the period is put into the
        // common map before leadPeriod reads the metas.
        for (String curPeriod : curPeriods) {
            Class<? extends IAnalyseExpr> aClass = analyseExpr.getClass();
            IAnalyseExpr tmp = (IAnalyseExpr) TypesContainer.createInstance(aClass);
            tmp.setParams(analyseExpr.getParams());
            tmp.setCommMemberMap(analyseExpr.getCommMemberMap());
            tmp.setDataRowMap(analyseExpr.getDataRowMap());
            tmp.setModelCacheHelper(analyseExpr.getModelCacheHelper());
            commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), curPeriod);
            leadPeriod(tmp, toAddPeriods, periodNumbers);
        }
    }

    /**
     * Reverse lookup by linear scan; returns every key mapped to the id, and an empty list when
     * none match.
     */
    private List<String> getKeysByValue(Map<String, Long> map, Long entryKey) {
        List<String> keyList = new ArrayList<>(16);
        if (map.size() == 0) {
            return keyList;
        }
        map.forEach((key, value) -> {
            if (value.equals(entryKey)) {
                keyList.add(key);
            }
        });
        return keyList;
    }

    /**
     * Walks the binary expression tree recursively and collects each identifier operand, "A" plus
     * a column id, as that id. Only BinaryExpr and CompoundId nodes are visited; other operand
     * types add nothing.
     */
    private void addRelDataId(BinaryExpr binaryExpr, List<Long> relDataList) {
        Expr left = binaryExpr.getLeft();
        if (left instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) left, relDataList);
        } else if (left instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) left;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }

        Expr right = binaryExpr.getRight();
        if (right instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) right, relDataList);
        } else if (right instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) right;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
    }

    /**
     * Adds the budget periods named in the expression's metas that are not in the query list. The
     * list may get the same period more than once; addRefPeriods merges it into a set.
     */
    private void leadPeriod(IAnalyseExpr analyseExpr, List<String> toAddPeriods, List<String> periodNumbers) {
        Map<String, Set<String>> metas = analyseExpr.getMetas();
        if (metas == null) {
            return;
        }
        Set<String> periods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (periods == null) {
            return;
        }
        for (String period : periods) {
            if (!periodNumbers.contains(period)) {
                toAddPeriods.add(period);
            }
        }
    }

    /**
     * Derives the column member part of a column key by removing the "entryentity_" prefix and "_"
     * plus the column number. Example: "entryentity_p01_budget" with number "budget" gives "p01".
     * Amount-range keys are not recorded, which is why a null lookup elsewhere means an
     * amount-range column.
     */
    private void addToColMemberMap(AnalyseColTypeGroup analyseColTypeGroup, String key, String colNumber) {
        String controlKey = key.replace("entryentity_", "");
        controlKey = controlKey.replace("_" + colNumber, "");
        if(!"amountrange".equals(controlKey)) {
            analyseColTypeGroup.addColMember(key, controlKey);
        }
    }

    /**
     * Adds a hidden source column for a derived or formula column, once per key. With a period the
     * key is built from the period number with dots turned to underscores and lower-cased, e.g.
     * "X.Y" gives "entryentity_x_y_" plus the type number; without one it comes from getPreColKey.
     * Adding to colKeyList widens every row array by one slot, and the key is also recorded as a
     * data column so dealDataCols fills it.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup, Map<String, String> toAddKeyMap, AnalyseQueryParameter queryParameter, AnalysePreColType colType, String period, String colKey) {
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        String preColKey;
        if (period == null) {
            preColKey = getPreColKey(colMemberMap, colKey, colType);
        } else {
            preColKey = "entryentity_" + period.replaceAll("\\.", "_").toLowerCase() + "_" + colType.getNumber();
        }
        List<String> colKeyList = queryParameter.getColKeyList();
        if (!colKeyList.contains(preColKey)) {
            colKeyList.add(preColKey);
            addToColMemberMap(analyseColTypeGroup, preColKey, colType.getNumber());
            analyseColTypeGroup.addDataCol(preColKey);
            toAddKeyMap.put(preColKey, colType.getNumber());
        }
    }

    /**
     * Makes sure the fixed members needed by the occupy, execute, initial-actual and
     * budget-occupation columns are part of the query. The four sets are copied so the caller's
     * sets are not changed. With permission checks, page-level denials ("#") decide: a denied
     * budget empties the audit trail set, and a denied budget-occupation on top also empties the
     * other three, before each allowed type adds its members back. If all five types are denied
     * the sets stay empty and reQueryOlap skips the OLAP call.
     */
    private void addSpecialMembers(final Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);

        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (!queryParameter.isCheckDimPerm() || notHasPermColTypes == null) {
            changeTypeMembers.add("Occupation");
            changeTypeMembers.add("Execute");
            changeTypeMembers.add("ActualChanges");
            auditTrails.add("EntityInput");
            auditTrails.add("BudgetOccupation");
            dataTypes.add("Actual");
            versions.add("ACTUAL");
        } else {
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.getOrDefault("#", new ArrayList<>(0));
            if (analysePreColTypes.contains(AnalysePreColType.BUDGET)) {
                auditTrails.clear();
                if (analysePreColTypes.contains(AnalysePreColType.BUD_OCCUPY)) {
                    changeTypeMembers.clear();
                    dataTypes.clear();
                    versions.clear();
                }
            }
            if (!analysePreColTypes.contains(AnalysePreColType.OCCUPY)) {
                changeTypeMembers.add("Occupation");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.EXECUTE)) {
                changeTypeMembers.add("Execute");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                changeTypeMembers.add("ActualChanges");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.BUD_OCCUPY)) {
                auditTrails.add("BudgetOccupation");
            }
        }
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeMembers);
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        queryInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        queryInfo.put(SysDimensionEnum.Version.getNumber(), versions);
    }

    /**
     * Unions the amount periods with the queried budget periods into a new set, so total columns
     * always have their period cells loaded.
     */
    private void addAmountPeriodRange(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Set<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriods);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
    }

    /**
     * For every dataset dimension missing from the query, adds one default member: the dimension's
     * own number, or the none member for the internal company dimension. The default is also
     * recorded in dimMembers, so every row's member map carries it.
     */
    public void fillCustomMembers(final Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<Dimension> dimensionList = queryParameter.getModelCacheHelper().getDimensionList(queryParameter.getDatasetId());
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!queryParam.containsKey(number)) {
                Set<String> customMembers = new HashSet<>(16);
                String defaultMember;
                if ((SysDimensionEnum.InternalCompany.getNumber().equals(number))) {
                    defaultMember = e.getNoneNumber();
                } else {
                    defaultMember = number;
                }
                customMembers.add(defaultMember);
                queryParam.put(number, customMembers);
                dimMembers.put(number, defaultMember);
            }
        });
    }

    /**
     * Completes one row once every row dimension has a member. The member map is the fixed
     * dimension members plus this row's members. Data columns are filled first because preset
     * formula and formula columns read their values from the same array. A row is kept only if
     * some value column is non-zero, and its member map is recorded at the same time so balances
     * can be paired with rows by position.
     */
    public void fillOtherData(AnalyseQueryParameter queryParameter, final List<Object[]> retData,
                              final Object[] analyseData, final Map<MembersKey, IKDCell> dataMap,
                              final Map<Long, SchemeColSetting> colSettingMap, final List<IDataRow> dataRows) {
        Map<String, String> dimMembers_new = new HashMap<>(queryParameter.getDimMembers());
        final Map<String, String> colKeys = queryParameter.getColKeys();
        // 把行维度成员加到维度成员中
        queryParameter.getRowDimControlKeys().forEach(e -> dimMembers_new.put(colKeys.get(e), getDimMemberFromObjectArray(analyseData, e, queryParameter.getColKeyList())));
        dealDataCols(queryParameter, analyseData, dataMap, dimMembers_new);
        dealPreFormulaCols(queryParameter, analyseData);
        dealFormulaCols(queryParameter, analyseData, colSettingMap, dataRows, dimMembers_new, dataMap);
        dealOtherCols(queryParameter, analyseData);
        // 判断是否全为空
        if (!isAllColEmpty(analyseData, colKeys, queryParameter.getColKeyList(), queryParameter.getModelCacheHelper())) {
            // The caller reuses its array for the next combination, so a copy is stored.
            Object[] tmp = new Object[analyseData.length];
            System.arraycopy(analyseData, 0, tmp, 0, analyseData.length);
            retData.add(tmp);
            queryParameter.addBalanceMember(dimMembers_new);
        }
    }

    /**
     * Turns column settings into OLAP data rows indexed "A" plus the setting id, the same form
     * formula params use. Shown non-formula columns are included, and so are columns whose preset
     * type is referenced by some formula.
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings,
                                            AnalyseQueryParameter queryParameter) {
        List<IDataRow> dataRows = new ArrayList<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if ((schemeColSetting.getShow() && schemeColSetting.getColType() != SchemeColType.FORMULA) ||
                    isRefCol(schemeColSetting.getNumber(), queryParameter)) {
                DataRow dataRow = new DataRow();
                dataRow.setIndex("A" + schemeColSetting.getId());
                dataRow.setDataRowType(DataRowEnum.DATA);
                dataRow.setLead("0");
                dataRows.add(dataRow);
            }
        }
        return dataRows;
    }


    /**
     * False when no formula references any preset type.
     */
    private boolean isRefCol(String number, AnalyseQueryParameter queryParameter) {
        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        if (refColTypes == null) {
            return false;
        }
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(number);
        return refColTypes.contains(preColType);
    }

    /**
     * True when no value column holds a non-zero number; a null array counts as empty and
     * dimension columns are ignored. Comparing double values means 0 and 0.00 both count as zero,
     * which BigDecimal.equals would not.
     */
    public boolean isAllColEmpty(Object[] analyseData, Map<String, String> colKeys, List<String> colKeyList, IModelCacheHelper modelCacheHelper) {
        if (analyseData == null) {
            return true;
        }
        for (int i = 0; i < analyseData.length; i++) {
            String colKey = colKeyList.get(i);
            // 判断 非维度类型
            if (!isDimensionCol(colKeys.get(colKey), modelCacheHelper)) {
                Object value = analyseData[i];
                if (value != null && ConvertUtils.toDecimal(value) != null
                        && BigDecimal.ZERO.doubleValue() != ConvertUtils.toDecimal(value).doubleValue()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Fills the data columns of one row from the loaded cells. Each column's members are the row's
     * members plus the column member, with the change type, audit trail, data type and version
     * fixed by the column's type. A column with a member reads one cell; an amount-range column
     * sums the cells over all permitted amount periods. Budget occupation values are negated, e.g.
     * period cells 10 and 5 give -15. With no cell found the column stays null.
     */
    private void dealDataCols(AnalyseQueryParameter queryParameter,
                              final Object[] analyseDataMap, final Map<MembersKey, IKDCell> dataMap,
                              final Map<String, String> dimMembers) {
        List<String> dataCols = queryParameter.getAnalyseColTypeGroup().getDataCols();
        if (dataCols == null) {
            return;
        }
        final Map<String, String> colKeys = queryParameter.getColKeys();
        String colDimKey = queryParameter.getColDimKey();
        String[] dimensionList = queryParameter.getDimensionList();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        // A null checker means no per-cell permission check is needed for this query.
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        Map<String, Integer> metricDisplay = queryParameter.getMetricDisplay();
        for (String dataCol : dataCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(dataCol));
            // Types denied at page level ("#") are skipped for every column member.
            if (preColType == null || checkCurColTypeNotHasPerm(queryParameter, notHasPermColTypes, preColType, "#")) {
                continue;
            }
            // 拼装维度
            Map<String, String> memberMap = addColDimMember(queryParameter, dataCol, dimMembers, colDimKey);
            // 按值类型补全筛选条件
            replaceDimRangeByPreColType(memberMap, preColType);
            String colMember = memberMap.get(colDimKey);
            Object result = null;
            String metricNumber = memberMap.get("Metric");
            if (colMember != null) {
                if (checkCurColTypeNotHasPerm(queryParameter, notHasPermColTypes, preColType, colMember)
                        || checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                    continue;
                }
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                    // 预算占用是负数
                    if (AnalysePreColType.BUD_OCCUPY == preColType) {
                        result = BigDecimal.valueOf(-ConvertUtils.toDecimal(cell.getValue().getValue()).doubleValue());
                    }
                }
            } else {
                // "amountRange" holds types denied for every amount period, as recorded by
                // filterColDimPerm.
                if (checkCurColTypeNotHasPerm(queryParameter, notHasPermColTypes, preColType, "amountRange")) {
                    continue;
                }
                for (String amountPeriod : amountPeriods) {
                    if (checkCurColTypeNotHasPerm(queryParameter, notHasPermColTypes, preColType, amountPeriod)) {
                        continue;
                    }
                    memberMap.put(colDimKey, amountPeriod);
                    if (checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                        continue;
                    }
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        if (result == null) {
                            result = BigDecimal.ZERO;
                        }
                        if (AnalysePreColType.BUD_OCCUPY == preColType) {
                            result = ((BigDecimal) result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        } else {
                            result = ((BigDecimal) result).add(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        }
                    }
                }
            }

            // Rounds half-up to the scale configured for the row's metric, e.g. scale 2 turns
            // 1.005 into 1.01; metrics without a configured scale keep the raw value.
            if (result instanceof BigDecimal && metricDisplay.get(metricNumber) != null) {
                result = ((BigDecimal) result).setScale(metricDisplay.get(metricNumber), BigDecimal.ROUND_HALF_UP);
            }
            setValue(analyseDataMap, result, queryParameter.getColKeyList().indexOf(dataCol));
        }
    }

    /**
     * Builds a read checker for individual cells, or returns null when no such check is needed:
     * permission checking is off, no permission groups were loaded, no group lies fully inside the
     * dataset's dimensions, or the matched dimensions are exactly those already checked by
     * filterPageDimPerm or filterColDimPerm.
     */
    private DimMemberPermChecker getDimPermChecker(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return null;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null) {
            return null;
        }
        List<String> dimNums = Arrays.asList(queryParameter.getDimensionList());
        Set<String> matchedDims = matchNeedCheckPermDims(permDimGroups, dimNums);
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        if(matchedDims.size() == 0) {
            return null;
        }
        if (hasCheckedPermDims != null
                && matchedDims.containsAll(hasCheckedPermDims)
                && hasCheckedPermDims.containsAll(matchedDims)) {
            return null;
        }
        return DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(),
                dimNums,
                UserUtils.getUserId(),
                DimMembPermType.READ);
    }

    /**
     * True when the cell's members fail the read check. Each member number is turned into its id
     * through the model cache, so every member in the map must exist there.
     */
    private boolean checkCellDimNotHasPerm(AnalyseQueryParameter queryParameter,
                                           Map<String, String> memberMap,
                                           DimMemberPermChecker checker) {
        if (checker == null) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, MemberItem> memberItemMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            String dimKey = entry.getKey();
            String member = entry.getValue();
            Member mem = modelCacheHelper.getMember(dimKey, member);
            memberItemMap.put(dimKey, new MemberItem(true, mem.getId()));
        }
        return !checker.check(memberItemMap);
    }

    /**
     * True when the column type is listed as denied under the given key (a column member, an
     * amount period, "amountRange" or "#"); the local flag holds that denied result. Always false
     * when permission checking is off.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, List<AnalysePreColType>> notHasPermColTypes,
                                              AnalysePreColType preColType, String permKey) {
        boolean hasPerm = false;
        if (queryParameter.isCheckDimPerm() && notHasPermColTypes != null) {
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get(permKey);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                hasPerm = true;
            }
        }
        return hasPerm;
    }

    /**
     * Writes only numeric values or strings ending in "%", so a null or non-numeric result never
     * overwrites the cell.
     */
    private void setValue(Object[] analyseDataMap, Object result, int index) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(result);
        if (bigDecimal != null || (result != null && result.toString().endsWith("%"))) {
            analyseDataMap[index] = result;
        }
    }

    /**
     * Computes the actual and budget-actual rate columns from source columns already filled.
     * Actual is the sum of occupy, execute and initial actual; the rate is actual times 100 over
     * budget with two decimals plus "%". Example: actual 25 and budget 200 give "12.50%". If
     * either value is zero the rate is "0.00%", and if either is missing the cell is left as it
     * is.
     */
    public void dealPreFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap) {
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> preFormulaCols = analyseColTypeGroup.getPreFormulaCols();
        final Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        for (String preFormulaCol : preFormulaCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(preFormulaCol));
            if (preColType == null) {
                continue;
            }
            List<String> colKeyList = queryParameter.getColKeyList();
            int colIndex = colKeyList.indexOf(preFormulaCol);
            BigDecimal actualData;
            switch (preColType) {
                case BUD_ACT_RATE:
                    actualData = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    BigDecimal budgetValue = getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.BUDGET), colKeyList);
                    if (actualData != null && budgetValue != null) {
                        if(budgetValue.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                            analyseDataMap[colIndex] = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
                        } else {
                            analyseDataMap[colIndex] = actualData.multiply(BigDecimal.TEN.pow(2))
                                    .divide(budgetValue, 2, BigDecimal.ROUND_HALF_UP) + "%";
                        }

                    }
                    break;
                case ACTUAL:
                    actualData = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    setValue(analyseDataMap, actualData, colIndex);
                    break;
                default:
            }
        }
    }

    /**
     * Adds the three actual parts of the same column member; see addAllValues for how missing
     * parts count.
     */
    private BigDecimal getActualData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseDataMap, List<String> colKeyList) {
        return addAllValues(
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.OCCUPY), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.EXECUTE), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.INIT_ACTUAL), colKeyList)
        );
    }

    /**
     * Skips nulls and returns null only when every value is null, so missing parts do not force a
     * zero. Example: null, 5 and 3 give 8.
     */
    private BigDecimal addAllValues(BigDecimal... values) {
        BigDecimal retValue = null;
        for (BigDecimal value : values) {
            if (value != null) {
                if (retValue == null) {
                    retValue = BigDecimal.ZERO;
                }
                retValue = retValue.add(value);
            }
        }
        return retValue;
    }

    /**
     * The key is in colKeyList because classifyAnalyseColType added it through addRelateDataCol
     * with the same getPreColKey rule.
     */
    private BigDecimal getAnalyseValue(Object[] analyseDataMap, String preColKey, List<String> colKeyList) {
        Object value = analyseDataMap[colKeyList.indexOf(preColKey)];
        return ConvertUtils.toDecimal(value);
    }

    /**
     * Builds the key of the sibling column of a given type for the same column member, e.g. member
     * "p01" gives "entryentity_p01_" plus the type number; amount-range columns use "amountrange".
     */
    private String getPreColKey(Map<String, String> colMemberMap, String key, AnalysePreColType preColType) {
        String colMember = colMemberMap.get(key);
        if (colMember == null) {
            colMember = "amountrange";
        }
        return "entryentity_" + colMember + "_" + preColType.getNumber();
    }

    /**
     * Groups formula column keys by formula id, since one formula is shown under several column
     * members, and writes each computed value into its own cell.
     */
    public void dealFormulaCols(AnalyseQueryParameter queryParameter, final Object[] analyseData,
                                final Map<Long, SchemeColSetting> colSettingMap, final List<IDataRow> dataRows,
                                final Map<String, String> memberMap, final Map<MembersKey, IKDCell> dataMap) {
        List<String> formulaCols = queryParameter.getAnalyseColTypeGroup().getFormulaCols();
        if (formulaCols == null) {
            return;
        }
        Map<Long, Set<String>> formulaMap = new HashMap<>(16);
        for (String formulaCol : formulaCols) {
            Long colId = queryParameter.getAnalyseColTypeGroup().getFormulaMap().get(formulaCol);
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }
        List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = getFormulaValue(queryParameter, analyseData, colSettingMap, formulaEntry.getKey(), controlKey, dataRows, memberMap, dataMap);
                setValue(analyseData, formulaValue, colKeyList.indexOf(controlKey));
            }
        }
    }

    /**
     * Computes one formula cell. Formulas whose referenced columns are denied return null. General
     * formulas run through the Excel engine with the row's values as variables. Analysis
     * expressions read cells from dataMap. For amount-range columns the result is (current total
     * minus lead total) divided by lead total over all amount periods. Other columns use the
     * expression's own calc on the cell's member key. Decimal results are then formatted by the
     * "fm" entry: percentages are multiplied by 100, rounded to the format's scale and suffixed
     * with "%", and a zero percentage becomes null.
     */
    private Object getFormulaValue(AnalyseQueryParameter queryParameter, final Object[] analyseData,
                                   final Map<Long, SchemeColSetting> colSettingMap, Long colId,
                                   String controlKey, final List<IDataRow> dataRows,
                                   final Map<String, String> memberMap, final Map<MembersKey, IKDCell> dataMap) {
        // Lets the parser resolve each "A" plus id reference to its data row.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        Map<String, String > formulaMap = (Map<String, String>) SerializationUtils.fromJsonString(formula, Map.class);
        String expr = formulaMap.get("expr");
        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        // The member map includes the column member, so the expression is evaluated for this
        // column's slice.
        Map<String, String> dimMembers = addColDimMember(queryParameter, controlKey, memberMap, queryParameter.getColDimKey());
        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), dataRowMap, dimMembers);
        // Permission is checked after parsing, and a denied reference leaves the cell empty.
        if (relDataColNotHasPerm(queryParameter, dimMembers, colSettingMap, colId)) {
            return null;
        }
        Object value = null;
        if (analyseExpr instanceof EmptyExpr) {
            Expr expression = FormulaEngine.parseFormula(expr);
            Map<String, Object> variableMap = getAllVariables(analyseData, controlKey, queryParameter, colSettingMap);
            try {
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            } catch (Throwable ex) {
                log.error("analyse-calc-error:", ex);
                log.error("analyse-calc-exp: " + expr);
                // Arithmetic and formula errors (for example division by zero) are only logged and
                // leave the value null; any other failure stops the query with a business
                // exception carrying the original message.
                if (!(ex instanceof ArithmeticException) && !(ex instanceof FormulaException)) {
                    throw new KDBizException(ex.getMessage());
                }
            }
        } else {
            String[] dimensionList = queryParameter.getDimensionList();
            // Position of each dimension in the dataset's dimension order, used to find the period
            // slot in member keys.
            Map<String, Integer> dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < dimensionList.length; i++) {
                dimIndexMap.put(dimensionList[i], i);
            }
            final List<String> params = analyseExpr.getParams();
            if (params == null || params.size() == 0) {
                return null;
            }
            // Only the first referenced column's preset type sets the change type, audit trail,
            // data type and version members used for the lookup.
            Long refColId = Long.parseLong(params.get(0).substring(1));
            SchemeColSetting colSetting = colSettingMap.get(refColId);
            if (colSetting == null) {
                return null;
            }
            AnalysePreColType refPreColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
            if (refPreColType != null) {
                replaceDimRangeByPreColType(dimMembers, refPreColType);
            }
            if (controlKey.contains("amountrange")) {
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal divider = BigDecimal.ZERO;
                Map<String, String> dimMember_new = new HashMap<>(dimMembers);
                Set<String> amountPeriods = queryParameter.getAmountPeriods();
                // Each amount period is read for both the current key and its lead-period key from
                // the re-parsed expression.
                for (String amountPeriod : amountPeriods) {
                    dimMember_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), amountPeriod);
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), dataRowMap, dimMember_new);
                    analyseExpr_new.getMetas();
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMember_new, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    // Missing cells count as zero on both sides of the ratio.
                    sum = sum.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal(cell.getValue().getValue()));
                    MembersKey leadKey = leadPeriod(membersKey, dimIndexMap, getLeadByAnalyseExpr(analyseExpr_new));
                    cell = dataMap.get(leadKey);
                    divider = divider.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal(cell.getValue().getValue()));
                }
                // A zero lead total leaves the value null. Example: current total 120 and lead
                // total 100 give (120-100)/100 = 0.2, kept to 15 decimals before formatting.
                if (sum != null && divider != null && divider.compareTo(BigDecimal.ZERO) != 0) {
                    value = sum.subtract(divider).divide(divider, 15, BigDecimal.ROUND_HALF_UP);
                }
            } else {
                analyseExpr.getMetas();
                value = analyseExpr.calc(BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList), dataMap, dimIndexMap);
            }
        }
        // A decimal result needs an "fm" entry, since its ending decides percentage formatting.
        String fm = formulaMap.get("fm");
        if (value instanceof BigDecimal) {
            boolean isRate = false;
            if (fm.endsWith("%")) {
                value = ((BigDecimal) value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }
            // Example: 0.2 with a percentage format becomes 20, and with a scale of 2 from
            // getScaleByFm the cell shows "20.00%".
            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            value = ((BigDecimal) value).setScale(scale, BigDecimal.ROUND_HALF_UP);
            if (isRate) {
                if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    value = null;
                } else {
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * True when any preset column this formula references is denied, either at page level ("#") or
     * for this column's member; an amount-range column (no member) is checked under "amountRange".
     * False when permission checking is off or no reference or denial data is stored.
     */
    private boolean relDataColNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> dimMembers, Map<Long, SchemeColSetting> colSettingMap, Long colId) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Map<Long, List<Long>> formulaRelDataMap = queryParameter.getFormulaRelDataMap();
        if (formulaRelDataMap == null || formulaRelDataMap.size() == 0) {
            return false;
        }
        List<Long> refDataColIds = formulaRelDataMap.get(colId);
        if (refDataColIds == null || refDataColIds.size() == 0) {
            return false;
        }
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypes == null) {
            return false;
        }
        String colMember = dimMembers.get(queryParameter.getColDimKey());
        for (Long refDataColId : refDataColIds) {
            SchemeColSetting schemeColSetting = colSettingMap.get(refDataColId);
            if (schemeColSetting == null) {
                continue;
            }
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(schemeColSetting.getNumber());
            if (preColType == null) {
                continue;
            }
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get("#");
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
            if (colMember == null) {
                colMember = "amountRange";
            }
            analysePreColTypes = notHasPermColTypes.get(colMember);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only year-on-year and month-on-month expressions expose a map from each period to its lead
     * period; other types give an empty map, so leadPeriod returns null and the lead lookup in
     * dataMap finds no cell.
     */
    private Map<String, String> getLeadByAnalyseExpr(IAnalyseExpr analyseExpr) {
        Map<String, String> leads = new HashMap<>(16);
        if (analyseExpr instanceof YearOnYear) {
            leads = ((YearOnYear) analyseExpr).getLeads();
        } else if (analyseExpr instanceof MonthOnMonth) {
            leads = ((MonthOnMonth) analyseExpr).getLeads();
        }
        return leads;
    }

    /**
     * Returns a copy of the member key with the budget period replaced by its lead period, or null
     * when the key, index map, period slot or lead is missing. The period is read at its dimension
     * index plus one in the key array; the key is copied so the caller's key is not changed.
     */
    private MembersKey leadPeriod(MembersKey currKey, Map<String, Integer> dimIndexMap, Map<String, String> leads) {
        if (currKey == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        int periodIndex = index.intValue() + 1;
        Object[] metas = currKey.getKeys();
        if (metas == null || metas.length <= periodIndex) {
            return null;
        }
        Object[] clone = new Object[metas.length];
        System.arraycopy(metas, 0, clone, 0, metas.length);

        String leadPeriod = leads.get(metas[periodIndex]);
        if (leadPeriod == null) {
            return null;
        }
        clone[periodIndex] = leadPeriod;
        return new MembersKey(clone);
    }

    /**
     * Binds variables for an Excel-style formula from the current row. For each column setting,
     * the formula column's number in its key is replaced by the setting's number to find the
     * sibling column of the same column member. Example: "entryentity_p01_formula55" with setting
     * number "n1" becomes "entryentity_p01_n1", and its value is bound as "A" plus the setting id.
     * Keys not in the row and null values are left unbound.
     */
    private Map<String, Object> getAllVariables(Object[] analyseData, String controlKey, AnalyseQueryParameter queryParameter, Map<Long, SchemeColSetting> colSettingMap) {
        Map<String, Object> variableMap = new HashMap<>(16);
        final Map<String, String> colKeys = queryParameter.getColKeys();
        final List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, SchemeColSetting> entry : colSettingMap.entrySet()) {
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            String replaceKey = controlKey.replace(colKeys.get(controlKey), number);
            int index = colKeyList.indexOf(replaceKey);
            if (index == -1) {
                continue;
            }
            Object value = analyseData[index];
            if (value != null) {
                variableMap.put("A" + pkId, value);
            }
        }
        return variableMap;
    }

    /**
     * Leaves columns of the other group untouched, so they stay null in the row.
     */
    public void dealOtherCols(AnalyseQueryParameter queryParameter, Object[] analyseData) {

    }

    /**
     * Fixes the special dimension members for a column type on a member-number map: occupy,
     * execute and initial actual each set all four members, budget occupation only sets the audit
     * trail, and every other type keeps the row's members. The members set here are the ones
     * addSpecialMembers adds to the OLAP query, so the looked-up cells are loaded.
     */
    private void replaceDimRangeByPreColType(Map<String, String> memberMap, AnalysePreColType preColType) {
        switch (preColType) {
            case OCCUPY:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            default:
        }
    }

    /**
     * Same mapping as the member-number variant, but stores member ids for permission checks.
     */
    public void replaceDimRangeByPreColType(Map<String, MemberItem> memberMap, AnalysePreColType preColType, IModelCacheHelper modelCacheHelper) {
        switch (preColType) {
            case OCCUPY:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Occupation", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper);
                break;
            case EXECUTE:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Execute", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper);
                break;
            case INIT_ACTUAL:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper);
                break;
            case BUD_OCCUPY:
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation", memberMap, modelCacheHelper);
                break;
            default:
        }
    }

    /**
     * Resolves the member number through the model cache; the member must exist there.
     */
    private void addMember(String dimKey, String member, Map<String, MemberItem> memberMap, IModelCacheHelper modelCacheHelper) {
        Member mem = modelCacheHelper.getMember(dimKey, member);
        memberMap.put(dimKey, new MemberItem(true, mem.getId()));
    }

    /**
     * Copies the row's member map and sets the column dimension to this column's member number.
     * For an amount-range column the member lookup is null, and dealDataCols treats a null column
     * member as the amount-range case.
     */
    private Map<String, String> addColDimMember(AnalyseQueryParameter queryParameter, String controlKey, Map<String, String> dimMembers, String colDimKey) {
        Map<String, String> memberMap = new HashMap<>(dimMembers);
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        String colMember = analyseColTypeGroup.getColMemberMap().get(controlKey);
        memberMap.put(colDimKey, queryParameter.getColKeys().get(colMember));
        return memberMap;
    }

    /**
     * Empty keys are not dimensions; system dimension numbers always are; any other key counts
     * only if the model cache knows a dimension by that number.
     */
    public boolean isDimensionCol(String dimKey, IModelCacheHelper modelCacheHelper) {
        if (StringUtils.isEmpty(dimKey)) {
            return false;
        }
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        if (dimensionEnum == null) {
            return modelCacheHelper.getDimension(dimKey) != null;
        }
        return true;
    }

    /**
     * 页面维度取第一个成员记入维度成员
     */
    public void addPageDims(final Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        // The member sets come from HashSet copies, so the first member is whatever the set's
        // iterator yields first.
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            // An empty set leaves the dimension's existing member in dimMembers.
            if (members.size() != 0) {
                dimMembers.put(pageDimKey, members.iterator().next());
            }
        }
    }

    /**
     * Walks row-dimension members depth first; dimSize is the current depth and curData holds the
     * members chosen at shallower depths. Prefixes without OLAP data are pruned, loading later
     * chunks first in split mode. At the last dimension each combination is counted and passed to
     * fillOtherData. The walk stops as soon as the page is full.
     */
    private void addDimMember(AnalyseQueryParameter queryParameter, List<Object[]> analyseDatas, Object[] curData,
                              final Map<MembersKey, IKDCell> dataMap, final List<Set<String>> dataKeyList,
                              final Map<Long, SchemeColSetting> colSettingMap, final List<IDataRow> dataRows, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyList.indexOf(controlKey);
        StringBuilder memberKey = new StringBuilder();
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        boolean isMatch = false;
        // One working array per call, reused for every member of this dimension; children get
        // their own.
        Object[] tmp = new Object[colKeyList.size()];
        for (String memberNumber : memberList) {
            // While resuming a page and the earlier members equal the start row's, members before
            // the start member are skipped; after the first accepted member this level skips
            // nothing more.
            if (nextPageStartRowMembers != null && !isMatch && isPreMemberSame(curData, nextPageStartRowMembers, rowDimControlKeys, colKeyList, dimSize) && !nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                continue;
            }
            isMatch = true;
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            // Builds the prefix key of the members so far (joined with "!") into memberKey, which
            // isNotNextSplitExistData reuses without rebuilding.
            if (!existOlapData(tmp, rowDimControlKeys, colKeyList, dataKeyList, memberKey, true, dimSize)) {
                // In single-query mode this always returns true, so prefixes without data are
                // skipped; in split mode later chunks are tried first.
                if (isNotNextSplitExistData(queryParameter, null, dataMap, dataKeyList, tmp, memberKey, dimSize)) {
                    continue;
                }
            }
            if (dimSize < size) {
                addDimMember(queryParameter, analyseDatas, tmp, dataMap, dataKeyList, colSettingMap, dataRows, dimSize + 1);
                // A filled page ends the walk at every level on the way back up.
                if (isQueryFinish(queryParameter, analyseDatas.size())) {
                    return;
                }
            } else if (dimSize == size) {
                // Counts every complete combination reached, including ones later dropped as
                // empty; isQueryFinish and chunk changes rely on this count.
                queryParameter.increaseRangeCount();
                fillOtherData(queryParameter, analyseDatas, tmp, dataMap, colSettingMap, dataRows);
                if (isQueryFinish(queryParameter, analyseDatas.size())) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the prefix should be skipped. In split mode it first advances
     * curRangeCount past this prefix's whole subtree, so reQueryOlap moves to later chunks only
     * when the count passes the current chunk's end. Each loaded chunk is searched for the prefix;
     * on a hit the saved count is restored and false is returned, so the subtree is walked.
     * Without splitting there is nothing more to load and the prefix is skipped.
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter,
                                           AnalyseExportParameter exportParameter,
                                           Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList,
                                           Object[] analyseData, StringBuilder memberKey, int dimSize) {
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            updateRangeCount(1, queryParameter, dimSize);
            while (reQueryOlap(queryParameter, exportParameter, dataMap, dataKeyList)) {
                if (existOlapData(analyseData, queryParameter.getRowDimControlKeys(), queryParameter.getColKeyList(), dataKeyList, memberKey, false, dimSize)) {
                    queryParameter.setCurRangeCount(curRangeCount);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Adds increaseSize times the product of the sizes of every row dimension after dimSize.
     * Example: sizes 2, 3 and 4 at dimSize 0 with an increase of 1 add 12.
     */
    private void updateRangeCount(int increaseSize, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        if (dimSize != size) {
            final Map<String, List<String>> queryParam = queryParameter.getQueryParam();
            for (int i = dimSize + 1; i <= size; i++) {
                increaseSize = increaseSize * queryParam.get(rowDimKeys.get(i)).size();
            }
        }
        queryParameter.setCurRangeCount(queryParameter.getCurRangeCount() + increaseSize);
    }

    /**
     * Looks up the prefix key of the first dimSize+1 row members in the key set for that depth.
     * With buildKey false the key already in memberKey is reused.
     */
    public boolean existOlapData(Object[] analyseData, List<String> rowDimControlKeys, List<String> colKeyList,
                                 List<Set<String>> dataKeyList, StringBuilder memberKey, boolean buildKey, int dimSize) {
        if (buildKey) {
            memberKey.setLength(0);
            for (int i = 0; i <= dimSize; i++) {
                String rowDimControlKey = rowDimControlKeys.get(i);
                if (memberKey.length() != 0) {
                    memberKey.append("!");
                }
                memberKey.append(getDimMemberFromObjectArray(analyseData, rowDimControlKey, colKeyList));
            }
        }
        String memberKeyString = memberKey.toString();
        // No key set for this depth, e.g. nothing loaded yet or an empty query, means no data.
        if (dataKeyList.size() <= dimSize) {
            return false;
        }
        Set<String> dataKeys = dataKeyList.get(dimSize);
        return dataKeys.contains(memberKeyString);
    }

    /**
     * At depth 0 there are no earlier members, so it is always true.
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check, but reads the earlier members from the row array through their control keys.
     */
    public boolean isPreMemberSame(Object[] analyseMap, String[] nextPageStartRowMembers, List<String> controlKeys, List<String> colKeyList, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!nextPageStartRowMembers[i].equals(getDimMemberFromObjectArray(analyseMap, controlKeys.get(i), colKeyList))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each row dimension to the column key that holds its member in the row array.
     */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
    }

    // control_key -> rowKey
    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeys) {
        // When two row dimensions map to the same control key, the first one is kept.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().collect(Collectors.toMap(e -> instance.getControlKey(e, colKeys), e -> e, (n1, n2) -> n1));
    }

    /**
     * With empty rows shown, the page is full when the combination count reaches maxQueryData
     * times the page index, e.g. 50 and page 3 give 150. Otherwise it is full when the kept rows
     * equal maxQueryData. A zero limit never ends the walk early.
     */
    private boolean isQueryFinish(AnalyseQueryParameter queryParameter, int analyseDataSize) {
        int maxQueryData = queryParameter.getMaxQueryData();
        if (queryParameter.isShowEmpty()) {
            if (maxQueryData != 0 && queryParameter.getCurRangeCount() >= maxQueryData * queryParameter.getPageIndex()) {
                return true;
            }
        }
        return maxQueryData != 0 && analyseDataSize == maxQueryData;
    }

    /**
     * Loads OLAP cells for the next chunk and returns true when a load step was taken. In split
     * mode it returns false while curRangeCount is still inside the current chunk or when no chunk
     * is left; otherwise it moves on one chunk, clears the previous cells so only one chunk is
     * held, and queries row dimensions restricted to that chunk's ranges. Without splitting it
     * loads once, when the counter is still -1. Exports replace or extend the main dimension's
     * members.
     */
    public boolean reQueryOlap(AnalyseQueryParameter queryParameter,
                               AnalyseExportParameter exportParameter,
                               Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList) {
        Map<String, Set<String>> queryParam = new HashMap<>(16);
        int curQueryDataCount = queryParameter.getCurQueryDataCount();
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
            // The initial counter -1 skips this check. Example: a chunk whose cumulative size is 4
            // and a count of 3 keeps the current chunk.
            if (curQueryDataCount >= 0 && curRangeCount < getRangeSize(queryParameter, splitDimRanges.get(curQueryDataCount), 0)) {
                return false;
            }
            curQueryDataCount++;
            // Cleared before the bounds check, so running past the last chunk also leaves the maps
            // empty.
            dataMap.clear();
            dataKeyList.clear();
            if (curQueryDataCount >= splitDimRanges.size()) {
                return false;
            }
            SplitDimRange splitDimRange = splitDimRanges.get(curQueryDataCount);
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            final Map<String, List<String>> queryParam_total = queryParameter.getQueryParam();
            queryParam_total.forEach((key, value) -> {
                int index = rowDimKeys.indexOf(key);
                if (index == -1) {
                    queryParam.put(key, new HashSet<>(value));
                } else {
                    Set<String> rangeMembers = getSplitDimRange(value, splitDimRange.getMemberRange(index));
                    if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                        Map<String, List<String>> firstRowMemberMap = exportParameter.getFirstRowMemberMap();
                        Set<String> tmp = new HashSet<>(rangeMembers);
                        tmp.forEach(e -> {
                            // For the export's main dimension each chunk member is extended with
                            // its first-row members, and every chunk member needs an entry in that
                            // map.
                            rangeMembers.addAll(firstRowMemberMap.get(e));
                        });
                    }
                    queryParam.put(key, rangeMembers);
                }
            });
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else {
            if (curQueryDataCount != -1) {
                return false;
            }
            queryParameter.getQueryParam().forEach((key, value) -> {
                if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                    List<String> toReplaceQueryMembers = exportParameter.getToReplaceQueryMembers();
                    queryParam.put(key, new HashSet<>(toReplaceQueryMembers));
                } else {
                    queryParam.put(key, new HashSet<>(value));
                }
            });
            curQueryDataCount++;
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        }
        dealQueryParam(queryParam, queryParameter);
        // Any dimension with no member skips the query; dataMap stays empty, yet the method still
        // returns true.
        if (isAllDimExistMember(queryParam)) {
            dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(queryParameter.getModelCacheHelper(), queryParameter.getModelId(),
                    queryParameter.getDatasetId(), queryParam, dataKeyList, queryParameter.getRowDimKeys()));
        }
        log.info("AnalyseBudgetQueryService --- queryOlapData(" + curQueryDataCount + "): " + dataMap.size());
        return true;
    }

    /**
     * Turns a member range into member numbers: contains-all takes every member, start at or
     * before end takes start..end inclusive, and start after end wraps around. Example: five
     * members with start 3 and end 1 give indexes 0, 1, 3 and 4. A negative start is logged and
     * clamped to 0.
     */
    private Set<String> getSplitDimRange(List<String> members, SplitMemberRange memberRange) {
        Set<String> members_new = new HashSet<>(16);
        if (memberRange.isContainAll()) {
            members_new.addAll(members);
        } else {
            int start = memberRange.getStart();
            int end = memberRange.getEnd();
            if (start <= end) {
                if (start < 0) {
                    log.info("AnalyseBudgetQueryService_errorMemberRange: " + memberRange.getStart() + ";" + memberRange.getEnd() + ";" + memberRange.isContainAll());
                    start = 0;
                }
                for (int i = start; i <= end; i++) {
                    members_new.add(members.get(i));
                }
            } else {
                for (int i = 0; i < members.size(); i++) {
                    if (i <= end || i >= start) {
                        members_new.add(members.get(i));
                    }
                }
            }
        }
        return members_new;
    }

    /**
     * Null when the key is not in the column key list or lies beyond the array; the cell itself
     * must be non-null.
     */
    private String getDimMemberFromObjectArray(Object[] array, String controlKey, List<String> colKeyList) {
        int index = colKeyList.indexOf(controlKey);
        if (index == -1 || index >= array.length) {
            return null;
        }
        return array[index].toString();
    }

    // 把结果集转成map<rowKey, result>
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        if (analyseData.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Object[]> analyseDataMap = new HashMap<>(16);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        analyseData.forEach(e -> {
            List<String> collect = rowDimControlKeys.stream().map(k -> getDimMemberFromObjectArray(e, k, queryParameter.getColKeyList())).collect(Collectors.toList());
            analyseDataMap.put(String.join("!", collect), e);
        });
        return analyseDataMap;
    }

    /**
     * A dimension absent from the map uses its own number as the member, matching the default
     * added by fillCustomMembers. Example: Entity E01 and a missing Account give
     * "Entity_E01!Account_Account!".
     */
    public String getCtlKey(Map<String, String> memberMap, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = memberMap.get(controlDimension);
            if (member == null) {
                member = controlDimension;
            }
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Same format built from the balance's own members, so these keys match the map-based ones.
     */
    public String getCtlKey(IBudgetBalance balance, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = balance.getMember(true, controlDimension).getNumber();
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Keeps the dataset dimensions, in dataset order, whose ids are configured as control
     * dimensions for the model and business model; when none are configured every dataset
     * dimension is used. The result is stored on the parameter for balance keys.
     */
    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
        String[] dimensionList = queryParameter.getDimensionList();
        List<String> controlDimensions = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", queryParameter.getModelId()));
        builder.add(new QFilter("businessmodel", "=", queryParameter.getBizModelId()));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        queryParameter.setControlDimensions(controlDimensions);
    }

    /**
     * Same selection for a model and dataset pair, with the business model taken from the dataset,
     * returned instead of stored.
     */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionList = modelCacheHelper.getDimensionNums(datasetId);
        List<String> controlDimensions = new ArrayList<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", modelCacheHelper.getBusModelByDataSet(datasetId)));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        return controlDimensions;
    }

    /**
     * Cumulative number of combinations up to the end of the given range, counted from the first
     * row dimension.
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index) {
        return getRangeSize(queryParameter, range, index, null, null);
    }

    /**
     * Reads the range's end indexes as mixed-radix digits: each end times the product of the later
     * dimensions' sizes, summed by recursion. Example: sizes 2 and 3 with ends 1 and 1 give 1*3 +
     * 1 = 4. Only the first dimension honours contains-all, using its full size, and when
     * per-member counts are given it sums the counts of its first members instead of counting
     * them.
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range,
                            int index, Map<String, Integer> memberSumMap, List<String> firstDimMemberList) {
        if (range == null) {
            return 0;
        }
        List<SplitMemberRange> memberRanges = range.getMemberRanges();
        if (index >= memberRanges.size()) {
            return 0;
        }
        SplitMemberRange splitMemberRange = memberRanges.get(index);
        int subtract = splitMemberRange.getEnd();
        if (index == 0) {
            // 传入首维成员的数据量时，按各成员的数据量累加
            if (splitMemberRange.isContainAll()) {
                subtract = queryParameter.getQueryParam().get(queryParameter.getRowDimKeys().get(0)).size();
            }
            if (memberSumMap != null && firstDimMemberList != null) {
                int sumCount = splitMemberRange.getEnd();
                if (splitMemberRange.isContainAll()) {
                    sumCount = firstDimMemberList.size();
                }
                subtract = 0;
                for (int i = 0; i < sumCount; i++) {
                    subtract += memberSumMap.getOrDefault(firstDimMemberList.get(i), 0);
                }
            }
        }
        int loopSize = 0;
        if (subtract != 0) {
            loopSize = subtract * getNextAllDimMemberSize(queryParameter, index + 1);
        }
        loopSize += getRangeSize(queryParameter, range, index + 1);
        return loopSize;
    }

    /**
     * Product of the member counts of the row dimensions from index onward, 1 past the last one.
     * Example: sizes 2, 3 and 4 from index 1 give 12.
     */
    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int index) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        if (index >= rowDimKeys.size()) {
            return 1;
        }
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        return queryParam.get(rowDimKeys.get(index)).size() * getNextAllDimMemberSize(queryParameter, index + 1);
    }

    /**
     * False as soon as any dimension has an empty member set; an empty map counts as complete.
     */
    public boolean isAllDimExistMember(Map<String, Set<String>> queryParam) {
        for (Map.Entry<String, Set<String>> entry : queryParam.entrySet()) {
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when any dimension outside the fixed page list has no member, or when the user cannot
     * read the default member of a dataset dimension missing from the query (its own number, or
     * the none member for the internal company dimension).
     */
    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            String dimKey = entry.getKey();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(dimKey)) {
                continue;
            }
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        DimMemberPermChecker checker = DimMembPermHelper.getReadPermChecker(queryParameter.getModelId(),
                queryParameter.getDatasetId());
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                String member = dimension;
                Dimension dim = modelCacheHelper.getDimension(dimension);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                    member = dim.getNoneNumber();
                }
                Map<String, MemberItem> memberMap = new HashMap<>(16);
                memberMap.put(dimension, new MemberItem(true, dim.getMember(member).getId()));
                boolean hasPerm = checker.check(memberMap);
                if (!hasPerm) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Unions every permission group sharing a dimension with dimKeys. If the union reaches a
     * dimension outside dimKeys, the result is emptied, so checks happen only when every dimension
     * of the touching groups can be filled. Example: groups {A,B} and {C} with keys {A,B} give
     * {A,B}; with keys {A} the union {A,B} contains B, so the result is empty.
     */
    public Set<String> matchNeedCheckPermDims(List<PermDimGroup> permControlDimGroup, Collection<String> dimKeys) {
        Set<String> matchedDims = new HashSet<>(16);
        for (PermDimGroup permDimGroup : permControlDimGroup) {
            List<String> dimNums = permDimGroup.getDimNums();
            if (CollectionUtils.containsAny(dimNums, dimKeys)) {
                matchedDims.addAll(dimNums);
            }
        }
        Set<String> tmp = new HashSet<>(matchedDims);
        tmp.removeAll(dimKeys);
        if (tmp.size() != 0) {
            matchedDims.clear();
        }
        return matchedDims;
    }

    /**
     * True when every shown non-formula preset column is denied for this column member. The rate
     * and balance columns count as denied if any of budget, occupy, execute or initial actual is
     * denied, actual if any of its three parts is, and other types only if their own type is.
     * Types referenced by formulas must all be denied as well. With no denial data it is false.
     */
    public boolean isAllColNotHasPerm(String colMember, AnalyseQueryParameter queryParameter) {
        Map<String, List<AnalysePreColType>> notHasPermColTypeMap = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypeMap == null || notHasPermColTypeMap.size() == 0) {
            return false;
        }
        List<AnalysePreColType> notHasPermColTypes = notHasPermColTypeMap.get(colMember);
        if (notHasPermColTypes == null || notHasPermColTypes.size() == 0) {
            return false;
        }

        List<SchemeColSetting> colSettings = queryParameter.getColSettings();
        for (SchemeColSetting colSetting : colSettings) {
            if (!colSetting.getShow() || SchemeColType.FORMULA == colSetting.getColType()) {
                continue;
            }
            String settingNumber = colSetting.getNumber();
            AnalysePreColType colType = AnalysePreColType.getColByNumber(settingNumber);
            if (colType == null) {
                continue;
            }
            switch (colType) {
                case BUD_ACT_RATE:
                case BALANCE:
                    if (!notHasPermColTypes.contains(AnalysePreColType.BUDGET) &&
                            !notHasPermColTypes.contains(AnalysePreColType.OCCUPY) &&
                            !notHasPermColTypes.contains(AnalysePreColType.EXECUTE) &&
                            !notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                case ACTUAL:
                    if (!notHasPermColTypes.contains(AnalysePreColType.OCCUPY) &&
                            !notHasPermColTypes.contains(AnalysePreColType.EXECUTE) &&
                            !notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                default:
                    if (!notHasPermColTypes.contains(colType)) {
                        return false;
                    }
                    break;
            }
        }
        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        return refColTypes == null || containsAllPreTypes(notHasPermColTypes, refColTypes);
    }

    /**
     * A referenced actual type counts as denied when actual itself is listed or when all three of
     * its parts are.
     */
    private boolean containsAllPreTypes(List<AnalysePreColType> notHasPermColTypes, Set<AnalysePreColType> refColTypes) {
        for (AnalysePreColType refColType : refColTypes) {
            if (notHasPermColTypes.contains(refColType)) {
                continue;
            }
            if (AnalysePreColType.ACTUAL == refColType &&
                    notHasPermColTypes.contains(AnalysePreColType.OCCUPY) &&
                    notHasPermColTypes.contains(AnalysePreColType.EXECUTE) &&
                    notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks, for the page members, which column types the user may read, and records denied ones
     * under "#". Page dimensions use their first queried member and dimensions missing from the
     * query use their default member. Returns false when checking is off or no permission group
     * fits the dimensions, and true when there are no groups at all or after the check. The groups
     * and matched dimensions are stored for getDimPermChecker and filterColDimPerm.
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(queryParameter.getModelId(),
                queryParameter.getBizModelId());
        if (permControlDimGroup.size() == 0) {
            return true;
        }
        queryParameter.setPermDimGroups(permControlDimGroup);
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> pageDimKeys = new ArrayList<>(queryParameter.getPageDimKeys());
        addCustomDims(pageDimKeys, queryParameter, queryParam);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permControlDimGroup, pageDimKeys);
        queryParameter.setHasCheckedPermDims(matchedDims);
        if (matchedDims.size() == 0) {
            return false;
        }

        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        queryParameter.getPageDimKeys().forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            // Each page dimension needs at least one queried member known to its dimension.
            pageDimMembers.put(e, new MemberItem(true, dimension.getMember(queryParam.get(e).get(0)).getId()));
        });
        pageDimKeys.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                pageDimMembers.put(e, new MemberItem(true, dimension.getMember(memberNumber).getId()));
            }
        });
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(), new ArrayList<>(matchedDims), UserUtils.getUserId(),
                DimMembPermType.READ);
        // The skipped types have no special members of their own; their denial is derived from
        // their parts in isAllColNotHasPerm.
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (AnalysePreColType.AMOUNT_RANGE == preColType
                    || AnalysePreColType.BUD_ACT_RATE == preColType
                    || AnalysePreColType.BALANCE == preColType
                    || AnalysePreColType.ACTUAL == preColType) {
                continue;
            }
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(tmp, preColType, modelCacheHelper);
            boolean check = checker.check(tmp);
            if (!check) {
                queryParameter.addNotHasPermColType("#", preColType);
            }
        }
        return true;
    }

    /**
     * Extends the page check with the column dimension. Denied types are recorded per column
     * member, and members where every column would be denied are removed from the query. With
     * totals shown, each amount period is checked the same way, types denied for every period are
     * recorded under "amountRange", and periods where everything is denied are removed from the
     * amount periods.
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter, boolean needShowTotal) {
        if (!queryParameter.isCheckDimPerm()) {
            return;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null || permDimGroups.size() == 0) {
            return;
        }
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        List<String> toCheckDims = new ArrayList<>(pageDimKeys);
        String colDimKey = queryParameter.getColDimKey();
        toCheckDims.add(colDimKey);
        addCustomDims(toCheckDims, queryParameter, queryParameter.getQueryParam());
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permDimGroups, toCheckDims);
        if (matchedDims.size() == 0) {
            return;
        }
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        // When the matched dimensions equal those already checked at page level, the page result
        // covers the column members too.
        if (hasCheckedPermDims != null
                && matchedDims.containsAll(hasCheckedPermDims)
                && hasCheckedPermDims.containsAll(matchedDims)) {
            return;
        }
        queryParameter.setHasCheckedPermDims(matchedDims);
        final Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        pageDimKeys.forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            pageDimMembers.put(e, new MemberItem(true, dimension.getMember(queryParam.get(e).get(0)).getId()));
        });
        toCheckDims.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                pageDimMembers.put(e, new MemberItem(true, dimension.getMember(memberNumber).getId()));
            }
        });
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(), new ArrayList<>(matchedDims), UserUtils.getUserId(),
                DimMembPermType.READ);
        List<String> toRemoveColMembers = new ArrayList<>(16);
        List<String> colMembers = queryParam.get(colDimKey);
        for (String colMember : colMembers) {
            Map<String, MemberItem> colDimMembers = new HashMap<>(pageDimMembers);
            colDimMembers.put(colDimKey, new MemberItem(true, modelCacheHelper.getMember(colDimKey, colMember).getId()));
            for (AnalysePreColType preColType : AnalysePreColType.values()) {
                if (AnalysePreColType.AMOUNT_RANGE == preColType
                        || AnalysePreColType.BUD_ACT_RATE == preColType
                        || AnalysePreColType.BALANCE == preColType
                        || AnalysePreColType.ACTUAL == preColType) {
                    continue;
                }
                Map<String, MemberItem> tmp = new HashMap<>(colDimMembers);
                instance.replaceDimRangeByPreColType(tmp, preColType, modelCacheHelper);
                boolean check = checker.check(tmp);
                if (!check) {
                    queryParameter.addNotHasPermColType(colMember, preColType);
                }
            }
            if (instance.isAllColNotHasPerm(colMember, queryParameter)) {
                toRemoveColMembers.add(colMember);
            }
        }
        // Removes members from the query's own column member list, so later OLAP queries and row
        // walks no longer see them.
        colMembers.removeAll(toRemoveColMembers);
        if (!needShowTotal) {
            return;
        }
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (AnalysePreColType.AMOUNT_RANGE == preColType
                    || AnalysePreColType.BUD_ACT_RATE == preColType
                    || AnalysePreColType.BALANCE == preColType
                    || AnalysePreColType.ACTUAL == preColType) {
                continue;
            }
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(tmp, preColType, modelCacheHelper);
            Set<String> notHasPermPeriods = new HashSet<>(16);
            for (String amountPeriod : amountPeriods) {
                tmp.put(colDimKey, new MemberItem(true, modelCacheHelper.getMember(colDimKey, amountPeriod).getId()));
                boolean checkPass = checker.check(tmp);
                if (!checkPass) {
                    notHasPermPeriods.add(amountPeriod);
                    queryParameter.addNotHasPermColType(amountPeriod, preColType);
                }
            }
            // With no amount periods left this containsAll is true, so every checked type is
            // recorded under "amountRange".
            if (notHasPermPeriods.containsAll(amountPeriods)) {
                queryParameter.addNotHasPermColType("amountRange", preColType);
            }
        }
        Set<String> toRemoveAmounts = new HashSet<>(16);
        for (String amountPeriod : amountPeriods) {
            if (instance.isAllColNotHasPerm(amountPeriod, queryParameter)) {
                toRemoveAmounts.add(amountPeriod);
            }
        }
        amountPeriods.removeAll(toRemoveAmounts);
    }

    /**
     * Adds every dataset dimension missing from the query, so its default member joins the
     * permission check.
     */
    private void addCustomDims(List<String> pageDimKeys, AnalyseQueryParameter queryParameter,
                               Map<String, List<String>> queryParam) {
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                pageDimKeys.add(dimension);
            }
        }
    }

    /**
     * Returns the smallest or largest detail period under a budget period, or the period itself
     * when it is a leaf. It accepts a DynamicObject with "isleaf" and "number", a member number
     * string, or a Member; null input throws a business exception, and any other type returns
     * null. Detail members are compared by number as strings, e.g. "M01", "M02" and "M10" give
     * "M01" as minimum and "M10" as maximum, while "M9" would sort after "M10". With no detail
     * members the result is null.
     */
    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("累计数范围不能设置为空，请重新选择", "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        String memberNumber;
        if (period instanceof DynamicObject) {
            DynamicObject periodDynamic = (DynamicObject) period;
            boolean isLeaf = periodDynamic.getBoolean("isleaf");
            if (isLeaf) {
                return periodDynamic.getString("number");
            } else {
                memberNumber = periodDynamic.getString("number");
            }
        } else if (period instanceof String) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), period.toString());
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else if (period instanceof Member) {
            Member member = (Member) period;
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else {
            return null;
        }
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                periodNumber = number;
                continue;
            }
            if (isMin) {
                if (periodNumber.compareTo(number) > 0) {
                    periodNumber = number;
                }
            } else {
                if (periodNumber.compareTo(number) < 0) {
                    periodNumber = number;
                }
            }
        }
        return periodNumber;
    }

}
