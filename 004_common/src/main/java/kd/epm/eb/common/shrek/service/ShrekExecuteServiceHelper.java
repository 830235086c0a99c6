/*
 * Static helpers that read, write and prune cube data over OLAP connections. Reads go through the
 * five-argument queryReader, which opens a connection, applies the Option null-exclusion flag and
 * wraps the result in a ShrekOlapReader. The list, single-cell and map variants consume that
 * reader in try-with-resources and rethrow any failure as a KDBizException with code EB040551.
 * Saves open a connection and hand it, still open, to the returned IShrekSave, with the FMONEY
 * measure, trace info and audit info set. analyzeRange narrows each dimension's member range to
 * members with non-null FMONEY, feeding each narrowed list into the next dimension's query.
 */
package kd.epm.eb.common.shrek.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class ShrekExecuteServiceHelper {

    private final static Log log = LogFactory.getLog(ShrekExecuteServiceHelper.class);

    /**
     * query the shrekResult
     *
     * @param model
     * @param query
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReader(@NotNull Model model,
                                              @NotNull SelectCommandInfo query,
                                              LogStats stats) {
        // Delegates with a null dataset, and through the four-argument overload with a default
        // Option, so null rows are excluded.
        return queryReader(model, null, query, stats);
    }

    /**
     *
     * @param model
     * @param dataset
     * @param query
     * @param stats
     * @param option 可控制的查询参数
     * @return
     */
    public static ShrekOlapReader queryReader(@NotNull Model model,
                                              Dataset dataset,
                                              @NotNull SelectCommandInfo query,
                                              LogStats stats,
                                              Option option) {
        // stats is optional; every use of it is null-guarded.
        if (stats != null) stats.addInfo("begin-queryReader.");
        log.info(query.toString());
        try {
            // On success the open connection is not closed here but travels inside the returned
            // ShrekOlapReader with the data reader.
            OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();
            // Overwrites any excludeNull value already set on the query. A null option throws
            // NullPointerException here, which the catch below turns into an EB040551 error.
            query.setExcludeNull(option.isExcludeNull());
            return new ShrekOlapReader(conn, new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE));
        } catch (Throwable ex) {
            log.error("shrek-queryReader-error:", ex);
            // For connection failures ControlException.connectOlapFail is called first; if it
            // returns, the same EB040551 error follows as for any other failure.
            if (ex instanceof ConnectException) {
                ControlException.connectOlapFail();
                throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
            }
            throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
        } finally {
            // Runs on both success and failure, so the stats always record the end of the call.
            if (stats != null) stats.addInfo("end-queryReader.");
        }
    }

    /**
     *
     * @param model
     * @param dataset
     * @param query
     * @param stats
     * @return
     */
    public static ShrekOlapReader queryReader(@NotNull Model model,
                                              Dataset dataset,
                                              @NotNull SelectCommandInfo query,
                                              LogStats stats) {
        return queryReader(model, dataset, query, stats, new Option());
    }

    /**
     * get data with DataSet
     *
     * @param model
     * @param query
     * @return
     */
    public static List<MembersKey> queryReader(@NotNull Model model, Dataset dataset, @NotNull SelectCommandInfo query) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-queryData.");
        List<MembersKey> cells = new LinkedList<>();
        // try-with-resources closes the reader, and with it whatever it holds, even when iteration
        // throws.
        try (ShrekOlapReader soReader = queryReader(model, dataset, query, stats)) {
            while (soReader.hasNext()) {
                // When querying the fact table, the metric cannot be empty
                Object[] value = soReader.next();
                // Column 0 holds the measure value, so rows without it are dropped and the list
                // only contains cells with data.
                if (value == null || value[0] == null) continue;
                cells.add(new MembersKey(value));
            }
        } catch (Throwable ex) {
            stats.addInfo("error-queryData. " + ex.getMessage());
            throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
        } finally {
            // Logged in the finally block, so a failed query still reports how many cells were
            // read before the error.
            stats.addInfo("end-queryData. size = " + cells.size());
            log.info(stats.toString());
        }
        return cells;
    }

    /**
     * find one data
     *
     * @param model
     * @param dataset
     * @param query
     * @return
     */
    public static MembersKey queryOne(@NotNull Model model, Dataset dataset, @NotNull SelectCommandInfo query) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin queryData.");
        MembersKey cell = null;
        try (ShrekOlapReader soReader = queryReader(model, dataset, query, stats)) {
            // Stops at the first row whose measure is non-null; the reader is then closed with any
            // remaining rows unread, and null is returned when no row qualifies.
            while (soReader.hasNext() && cell == null) {
                // When querying the fact table, the metric cannot be empty
                Object[] value = soReader.next();
                if (value == null || value[0] == null) continue;
                cell = new MembersKey(value);
            }
        } catch (Throwable ex) {
            stats.addInfo("error queryData. " + ex.getMessage());
            throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
        } finally {
            log.info(stats.toString());
        }
        return cell;
    }

    /**
     * query data and return a map keyed by the joined dimension members
     *
     * @param model
     * @param dataset
     * @param query
     * @return
     */
    public static Map<String, Object> queryDataToMap(@NotNull Model model, Dataset dataset, @NotNull SelectCommandInfo query) {
        Map<String, Object> cellMaps = new LinkedHashMap<>();
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin queryDataToMap.");
        // One builder is reused for every row and cleared after each put, so no key text carries
        // over between rows.
        StringBuilder key = new StringBuilder();
        try (ShrekOlapReader soReader = queryReader(model, dataset, query, stats)) {
            while (soReader.hasNext()) {
                Object[] value = soReader.next();
                if (value == null || value.length == 0 || value[0] == null) continue;
                // The key joins columns 1 to the end with "!!"; for the row [100, "A1", "P1"] the
                // key is "A1!!P1" and the stored value is 100. A null dimension value throws, and
                // the catch turns that into EB040551.
                for (int i = 1; i < value.length; i++) key.append(value[i].toString()).append("!!");
                // Removes the trailing "!!" left by the loop.
                key.setLength(key.length() - 2);
                // Rows with the same member combination overwrite earlier values, while the
                // LinkedHashMap keeps the position of the first insertion.
                cellMaps.put(key.toString(), value[0]);
                key.delete(0, key.length());
            }
        } catch (Throwable ex) {
            stats.addInfo("error queryDataToMap. " + ex.getMessage());
            throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
        } finally {
            stats.addInfo("end queryDataToMap. size = " + cellMaps.size());
            log.info(stats.toString());
        }
        return cellMaps;
    }

    /**
     * batch save shrek data
     *
     * @param model
     * @param dimensions
     * @param shrekProperties
     * @return
     */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        // false selects full, non-incremental save mode.
        return saveData(model, dataset, dimensions, false, shrekProperties);
    }

    /**
     * 批量增量保存shrek
     *
     * @param model
     * @param dimensions
     * @param shrekProperties
     * @return
     */
    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        // true selects incremental save mode on the same path.
        return saveData(model, dataset, dimensions, true, shrekProperties);
    }

    private static IShrekSave saveData(Model model, Dataset dataset, String[] dimensions, boolean isIncrement, @NotNull Map<String, String> shrekProperties) {
        OlapConnection conn = ShrekCubeServiceHelper.getConnection(model, dataset);
        // Fails before Open when no connection is available, logging the model's data source id.
        if (conn == null) {
            log.error("save-data-error.dataSourceId = " + model.getDataSourceId());
            throw new KDBizException("conn is null");
        }
        // The connection is not closed in this method; it is passed to ShrekOlapSave with the
        // writer.
        conn.Open();
        SaveCommandInfo saveCommand = new SaveCommandInfo();
        // set dimensions
        saveCommand.addDimensions(dimensions);
        // Only the FMONEY measure is written, next to the given dimensions.
        saveCommand.setMeasures(new String[]{"FMONEY"});
        //set save mode
        saveCommand.setIncrement(isIncrement);

        ShrekIdCodeUtils.setTraceInfo(saveCommand, shrekProperties);
        String cubeNumber;
        // Models built by EB take the cube number from the model, others from the dataset, and
        // that number is used for the audit enhancement.
        if (model.isModelByEB()) {
            cubeNumber = ShrekOlapUtils.getCubeNumber(model);
        } else {
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        }
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, saveCommand);
        return new ShrekOlapSave(dimensions, conn, new OlapCommand(conn, saveCommand).CreateWriter());
    }

    /**
     * 用计算命令来进行删除，预制的公式是：公式左边指定度量及指定成员的单元格null值，其他维按照范围条件
     * @param model
     * @param dimNumber
     * @param memNumber
     * @return
     */
    @Deprecated
    public static boolean deleteData(Model model, Dataset dataSet, Map<String, Set<String>> deleteRange, String dimNumber, String memNumber) {
        // The left side is "dimension@member"; dimension "Account" with member "A1" gives
        // "Account@A1".
        String left = dimNumber + "@" + memNumber;
        FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
        exp.setExpressLeft(left);
        // Assigning the expression "null" clears the targeted cells instead of computing a value.
        exp.setExpression("null");

        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters = new ArrayList<>(16);
        if (MapUtils.isNotEmpty(deleteRange)) {
            deleteRange.forEach((k, v) -> {
                // The target dimension is left out of the filters because the formula's left side
                // already fixes its member.
                if (!dimNumber.equals(k)) {
                    filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                }
            });
        }
        command.setFilter(filters);
        command.getExpressionItems().add(exp);
        command.setMainMeaName("FMONEY");
        // The computation runs against the Metric dimension and the FMONEY measure.
        command.setMainDimName(SysDimensionEnum.Metric.getNumber());

        // Uses the default trace id codes, since this method takes no trace properties.
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), ShrekOlapUtils.getCubeNumber(dataSet), command);

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataSet);
            OlapCommand cmd = new OlapCommand(conn, command);
            cmd.executeCompute();
        } finally {
            // Closes the connection even when executeCompute throws.
            if (conn != null) {
                conn.Close();
            }
        }
        // Always returns true; failures surface only as exceptions.
        return true;
    }

    /**
     * 分析范围内有数据（数据 null 的直接过滤掉）的维度成员，
     *
     * 任一维度没有有效成员时返回空 map
     *
     * @param model
     * @param dataSet
     * @param skipDim
     * @param anaRanges
     * @return
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataSet, Set<String> skipDim, Map<String, Set<String>> anaRanges) {
        OlapConnection conn = null;
        try {
            // Any empty range returns an empty map at once, before a connection is taken.
            for (Map.Entry<String, Set<String>> entry : anaRanges.entrySet()) {
                Set<String> value = entry.getValue();
                if (value.isEmpty()) return Collections.emptyMap();
            }
            // 按照维度成员数量从多到少进行排序
            conn = ShrekOlapServiceHelper.getConnection(model, dataSet);
            List<Pair<String, String[]>> ranges = Lists.newArrayListWithExpectedSize(anaRanges.size());
            anaRanges.forEach((dimNumber, leftR) -> ranges.add(new Pair<>(dimNumber, leftR.toArray(new String[0]))));
            // Sorts by member count, largest first; ranges of 50, 3 and 12 members are handled in
            // the order 50, 12, 3.
            ranges.sort((o1, o2) -> Integer.compare(o2.getValue().length, o1.getValue().length));

            // 先全量加载范围作为筛选维表条件进行查找，再把按照顺序进行逐步的范围处理
            List<DimensionFilterItem> filter = Lists.newArrayListWithExpectedSize(ranges.size());
            ranges.forEach(v -> {
                String dimNumber = v.getKey();
                String[] range = v.getValue();
                filter.add(new DimensionFilterItem(dimNumber, Lists.newArrayList(range)));
            });
            for (int i = 0; i < ranges.size(); i++) {
                Pair<String, String[]> pair = ranges.get(i);
                String checkDimNumber = pair.getKey();
                // 需要排除的维度直接跳过，不做分析
                if (skipDim == null || !skipDim.contains(checkDimNumber)) {
                    // Each query runs with the whole current filter, including lists narrowed
                    // earlier, so later dimensions are checked against an ever tighter range.
                    List<String> members = checkOnce(conn, checkDimNumber, filter);
                    // A dimension with no member holding data means the range has no data at all,
                    // so an empty map is returned.
                    if (members.isEmpty()) return Collections.emptyMap();
                    filter.set(i, new DimensionFilterItem(checkDimNumber, members));
                }
            }
            // Built from the filter list, so the result has one entry per input dimension, holding
            // either its narrowed members or, for skipped ones, the original range.
            Map<String, Set<String>> hasTrimMap = Maps.newHashMapWithExpectedSize(ranges.size());
            for (DimensionFilterItem dimensionFilterItem : filter) {
                String name = dimensionFilterItem.getName();
                List<String> values = dimensionFilterItem.getValues();
                hasTrimMap.put(name, Sets.newHashSet(values));
            }
            return hasTrimMap;
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    private static List<String> checkOnce(OlapConnection conn,
                                          String checkDimNumber,
                                          List<DimensionFilterItem> filter) {
        // A distinct select over the one dimension, filtered by all current ranges, yields each
        // member that has data once.
        DistinctSelectCommandInfo commandInfo = new DistinctSelectCommandInfo();
        commandInfo.addDims(new String[]{checkDimNumber});
        commandInfo.setFilter(filter);
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Excluding nulls keeps only members whose FMONEY is non-null within the filter.
        commandInfo.setExcludeNull(true);
        List<String> returnLists = new ArrayList<>(16);
        OlapDataReader reader = null;
        try {
            reader = new OlapCommand(conn, commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
            while (reader.next()) {
                Object[] values = new Object[reader.getFieldCount()];
                reader.getValues(values);
                // Column 0 is the single selected dimension, and its value is cast to String.
                returnLists.add((String) values[0]);
            }
        } finally {
            // Only the reader is closed here; the connection belongs to the caller.
            if (reader != null) {
                reader.close();
            }
        }
        return returnLists;
    }



    /**
     * Per-call query switches passed to queryReader.
     */
    public static class Option {
        /**
         * Defaults to true, matching the overloads that build a fresh Option.
         */
        private boolean excludeNull = true;

        public boolean isExcludeNull() {
            return excludeNull;
        }

        public void setExcludeNull(boolean excludeNull) {
            this.excludeNull = excludeNull;
        }
    }
}
