/*
 * The two public methods are meant to be used in turn. getQueryRequest makes one QueryRequest per
 * DATA row, plus the lead and fixed-member maps keyed by the row's position in the request's data
 * rows. calcNew takes the cells those queries return and the same two maps. It rebuilds the same
 * member combination for each grid cell and column, then looks the value up through a string key
 * over a sorted set of dimensions. Both calls must see the same data row list, since positions tie
 * the maps to the rows.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Builds the queries of a difference-analysis drill and lays their cells out per row/column
 * member combination, one value per analysis column.
 * <p>
 * Each data column reads the row, column and page members, with the members the column fixes
 * (such as its metric or version) in place of the page ones and its period shifted by the column's
 * lead. A custom column is computed from the other columns by its expression, in which a column is
 * named "A" plus its id (its index).
 */
public class DiffAnalyzeUtils {

    private static final Log log = LogFactory.getLog(DiffAnalyzeUtils.class);

    /**
     * A dimension named in more than one of the page, row and column lists gets one merged member
     * set, because addMembers reuses the existing set.
     */
    public static DiffAnalyzeParam getQueryRequest(DrillQueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, Set<String>> baseMembers = new LinkedHashMap<>(16);
        addMembers(baseMembers, request.getCommDims());
        addMembers(baseMembers, request.getRowDims());
        addMembers(baseMembers, request.getColDims());

        List<QueryRequest> queryRequests = new ArrayList<>(4);
        Map<Integer, PeriodLeadUtils.PeriodLead> leads = new HashMap<>(4);
        Map<Integer, Map<String, String>> cacheMap = new HashMap<>(4);
        List<IDataRow> dataRows = request.getDataRows() == null ? new ArrayList<>(0) : request.getDataRows();
        // Fixed members are kept only for dimensions of the dataset and with a non-empty number,
        // so a column cannot add a filter the dataset has no dimension for.
        Set<String> datasetDims = new LinkedHashSet<>(Arrays.asList(modelCache.getDimensionNums(request.getDatasetId())));
        for (int i = 0; i < dataRows.size(); i++) {
            IDataRow dataRow = dataRows.get(i);
            // Non-DATA rows get no query and no map entries, but positions are not renumbered:
            // rows DATA, CUSTOM, DATA give keys 0 and 2.
            if (dataRow.getDataRowType() != DataRowEnum.DATA) {
                continue;
            }
            Map<String, String> metas = new HashMap<>(8);
            if (dataRow.getMetas() != null) {
                dataRow.getMetas().forEach((k, v) -> {
                    if (datasetDims.contains(k) && StringUtils.isNotEmpty(v)) {
                        metas.put(k, v);
                    }
                });
            }
            cacheMap.put(i, metas);
            PeriodLeadUtils.PeriodLead lead = PeriodLeadUtils.parse(dataRow.getLead());
            if (lead != null) {
                leads.put(i, lead);
            }

            // Each column gets fresh copies of the base sets, so its fixed members and shifted
            // periods do not leak into the base shared by later columns.
            Map<String, Set<String>> memberInfo = new LinkedHashMap<>(baseMembers.size());
            baseMembers.forEach((k, v) -> memberInfo.put(k, new LinkedHashSet<>(v)));
            // A fixed member replaces the whole base member set of its dimension with that single
            // member.
            metas.forEach((k, v) -> memberInfo.put(k, new LinkedHashSet<>(Arrays.asList(v))));
            Set<String> periods = memberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // Every budget period is shifted by the column's lead; shifted periods that coincide
            // collapse in the set.
            if (lead != null && periods != null) {
                Set<String> leadPeriods = new LinkedHashSet<>(periods.size());
                for (String period : periods) {
                    leadPeriods.add(PeriodLeadUtils.get(period, lead));
                }
                memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), leadPeriods);
            }
            QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo);
            queryRequest.setViewMap(request.getViewMap());
            // The query carries the row's index, the id that expressions use for the column.
            queryRequest.setNumber(dataRow.getIndex());
            queryRequests.add(queryRequest);
        }
        return new DiffAnalyzeParam(queryRequests, leads, cacheMap);
    }

    /**
     * The values per row/column member combination: the key holds the row members and then the
     * column members (from position 1), the value one entry per analysis column.
     */
    public static Map<MembersKey, Object[]> calcNew(DrillQueryRequest request, List<BGCell> bgCellList,
                                                    Map<Integer, PeriodLeadUtils.PeriodLead> leads,
                                                    Map<Integer, Map<String, String>> cacheMap) {
        // Cells are matched on the dimensions the drill names: page, row and column dimensions and
        // those the columns fix.
        Set<String> matchDims = new java.util.TreeSet<>();
        // A TreeSet orders the dimensions by name, so keys built from cells and keys built for
        // lookups list members in the same order.
        addNumbers(matchDims, request.getCommDims());
        addNumbers(matchDims, request.getRowDims());
        addNumbers(matchDims, request.getColDims());
        cacheMap.values().forEach(metas -> matchDims.addAll(metas.keySet()));
        Map<String, Object> cellValues = new HashMap<>(bgCellList.size());
        for (BGCell cell : bgCellList) {
            // Cells that agree on every matched dimension share a key, and the last one read wins.
            cellValues.put(toKey(cell.getMemberMap(), matchDims), cell.getValue());
        }
        Map<String, String> commMembers = new HashMap<>(8);
        if (request.getCommDims() != null) {
            for (Dimension dimension : request.getCommDims()) {
                if (dimension.getMembers() != null && !dimension.getMembers().isEmpty()) {
                    // Lookups use only the first member of each page dimension; a page dimension
                    // without members is absent and adds "null" to the key.
                    commMembers.put(dimension.getNumber(), dimension.getMembers().get(0).getNumber());
                }
            }
        }
        List<Dimension> keyDims = new ArrayList<>(4);
        if (request.getRowDims() != null) {
            keyDims.addAll(request.getRowDims());
        }
        if (request.getColDims() != null) {
            keyDims.addAll(request.getColDims());
        }
        List<IDataRow> dataRows = request.getDataRows() == null ? new ArrayList<>(0) : request.getDataRows();

        Map<MembersKey, Object[]> result = new HashMap<>(16);
        // Combinations follow keyDims, rows first, then columns. A key dimension with no members
        // yields no combinations and so an empty result; no key dimensions at all yield one empty
        // combination.
        for (String[] combination : combinations(keyDims)) {
            Map<String, String> memberMap = new HashMap<>(commMembers);
            for (int d = 0; d < keyDims.size(); d++) {
                memberMap.put(keyDims.get(d).getNumber(), combination[d]);
            }
            // Entries stay null for columns that are neither DATA nor a CUSTOM with an expression.
            Object[] values = new Object[dataRows.size()];
            Map<String, Object> variables = new HashMap<>(dataRows.size());
            boolean hasValue = false;
            for (int i = 0; i < dataRows.size(); i++) {
                IDataRow dataRow = dataRows.get(i);
                if (dataRow.getDataRowType() != DataRowEnum.DATA) {
                    continue;
                }
                // Each column starts from the shared combination map, so one column's fixed
                // members or lead do not carry into the next.
                Map<String, String> cellMembers = new HashMap<>(memberMap);
                Map<String, String> metas = cacheMap.get(i);
                if (metas != null) {
                    cellMembers.putAll(metas);
                }
                PeriodLeadUtils.PeriodLead lead = leads.get(i);
                String period = cellMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                // The period is shifted the same way getQueryRequest shifted the query, so the key
                // meets the cells that query returned.
                if (lead != null && period != null) {
                    cellMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), PeriodLeadUtils.get(period, lead));
                }
                values[i] = cellValues.get(toKey(cellMembers, matchDims));
                hasValue |= values[i] != null;
                // Only DATA columns become variables, and missing values are put in as null; a
                // custom expression cannot read another custom column.
                if (dataRow.getIndex() != null) {
                    variables.put(dataRow.getIndex(), values[i]);
                }
            }
            // Custom columns are computed in a second pass, after every data value is known, so an
            // expression may refer to a column on its right.
            for (int i = 0; i < dataRows.size(); i++) {
                IDataRow dataRow = dataRows.get(i);
                if (dataRow.getDataRowType() == DataRowEnum.CUSTOM && StringUtils.isNotEmpty(dataRow.getExpression())) {
                    values[i] = calcExpression(dataRow.getExpression(), variables);
                    hasValue |= values[i] != null;
                }
            }
            // Combinations where neither a data value nor a computed value exists are left out of
            // the result.
            if (hasValue) {
                // Slot 0 of the key stays null and the members start at slot 1: row member R1 with
                // column member C1 gives [null, R1, C1].
                Object[] keys = new Object[combination.length + 1];
                System.arraycopy(combination, 0, keys, 1, combination.length);
                result.put(new MembersKey(keys), values);
            }
        }
        return result;
    }

    private static Object calcExpression(String expression, Map<String, Object> variables) {
        try {
            // The expression is parsed anew for each grid cell; any parse or evaluation failure is
            // logged and yields null for that column.
            return FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(expression), variables);
        } catch (Exception e) {
            // A column whose expression cannot be computed for this cell stays empty.
            log.warn("diff-analyze-calc-error: " + expression, e);
            return null;
        }
    }

    private static void addMembers(Map<String, Set<String>> memberInfo, List<Dimension> dimensions) {
        if (dimensions == null) {
            return;
        }
        for (Dimension dimension : dimensions) {
            Set<String> members = memberInfo.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>());
            if (dimension.getMembers() != null) {
                for (Member member : dimension.getMembers()) {
                    members.add(member.getNumber());
                }
            }
        }
    }

    /**
     * Every combination of one member per dimension, in dimension order.
     */
    private static List<String[]> combinations(List<Dimension> dimensions) {
        // The list starts with one empty prefix, and each dimension extends every prefix by each
        // of its members: {a, b} then {x} gives [a, x], [b, x]. A dimension without members
        // empties the list.
        List<String[]> result = new ArrayList<>();
        result.add(new String[0]);
        for (Dimension dimension : dimensions) {
            List<String[]> next = new ArrayList<>();
            List<Member> members = dimension.getMembers() == null ? new ArrayList<>(0) : dimension.getMembers();
            for (String[] prefix : result) {
                for (Member member : members) {
                    String[] combination = Arrays.copyOf(prefix, prefix.length + 1);
                    combination[prefix.length] = member.getNumber();
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    private static void addNumbers(Set<String> numbers, List<Dimension> dimensions) {
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                numbers.add(dimension.getNumber());
            }
        }
    }

    /**
     * The members of the given dimensions, in the order of the dimensions.
     */
    private static String toKey(Map<String, String> memberMap, Set<String> dims) {
        // A dimension missing from the map appends "null": dims {Account, Period} with map
        // {Account: A1} give "A1;null;".
        StringBuilder sb = new StringBuilder();
        for (String dim : dims) {
            sb.append(memberMap.get(dim)).append(';');
        }
        return sb.toString();
    }
}
