/*
 * Provides script-callable helpers that read, compute and convert budget data through the OLAP
 * connection and model outline given to the constructor, which are the only state an instance
 * holds. The compute methods turn expressions into lambda expression items on a
 * ComputingCommandInfo, which is filtered by a scope and measured on FMONEY, and execute it; agg
 * hands the work to ScriptAgg. The read methods build a SelectCommandInfo. evalOld starts from a
 * comma-separated dimension/member expression. eval starts from a scope completed with the runtime
 * fix scope. getCellSet returns a ScriptCellSet over the dimensions that are not fixed. runConvert
 * resolves model, currency and member ids through cached business-data lookups, then calls a
 * remote convert service with the resulting parameter.
 */
package kd.epm.eb.common.ebComputing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.olap.dataSources.LambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.ScriptAgg;
import kd.epm.eb.common.ebComputing.member.ScriptCellSet;
import kd.epm.eb.common.ebComputing.util.OlapQueryHelper;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.msservice.param.ConvertParam;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 脚本工具类
 *
 */
public class ScriptBuiltin {
    /**
     * Tracing and audit names; the deprecated compute passes the same literal values directly
     * instead of referring to these constants.
     */
    public static final String tracer_type = "olap";
    public static final String audit_name = "olap_cost";
    public static final String tracer_dbroutekey = "route";
    public static final String tracer_sql = "sql";
    /**
     * Upper bound on the number of cells getCellSet will accept; a larger result throws instead of
     * being wrapped.
     */
    public static final int cellSet_max_count = 100000;
    private final OlapConnection olapConnection;
    private final Map<String, Object> args;
    private final IOutline outline;
    /**
     * Dimensions that runConvert adds as fixed scope with a resolved member id; for these, only
     * the first filter value is used.
     */
    private static List<String> dims = Arrays.asList(new String[]{PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM});

    /**
     * Stores the given references as they are, without any null checks; every query and compute
     * method uses olapConnection, and most also use outline.
     */
    public ScriptBuiltin(OlapConnection olapConnection, Map<String, Object> args, IOutline outline) {
        this.olapConnection = olapConnection;
        this.args = args;
        this.outline = outline;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public IOutline getOutline() {
        return this.outline;
    }

    /**
     * 分割字符串
     */
    public String[] split(String domain, String regex) {
        // Uses String.split semantics: regex is a pattern, and trailing empty strings are dropped.
        // For example, split("a,b,,", ",") gives ["a","b"].
        return domain.split(regex);
    }

    /**
     * 计算
     *
     * @param scopeInfo    取数作用域
     * @param express      计算表达式
     * @param memberNumber 需计算的对应生成x的成员
     */
    @Deprecated
    @KSMethod
    public void compute(String engineType, String mainDimension, ScopeInfo scopeInfo, String express, String... memberNumber) {
        // A null or empty engine type falls back to "fel"; only "fel" and "js" are accepted below,
        // and any other value throws a localized error.
        engineType = StringUtils.isEmpty(engineType) ? "fel" : engineType;
        ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();
        computingCommandInfo.setFilter((List) scopeInfo.getFilters());
        IExpressionItem expressionItem = null;
        if ("fel".equals(engineType)) {
            expressionItem = new FelLambdaExpressionItem();
        } else if ("js".equals(engineType)) {
            expressionItem = new LambdaExpressionItem();
        } else {
            throw new RuntimeException(ResManager.loadResFormat("找不到对应的引擎类型：%1", "ScriptBuiltin_0", "epm-eb-common", new Object[]{engineType}));
        }
        if ("fel".equals(engineType)) {
            // For fel, the expression string itself carries both sides and is parsed into left and
            // right; memberNumber values are only appended as extra right-side factors, and nulls
            // are skipped.
            Pair<String, String> stringPair = LambdaParser.parseExpression(express);
            ((AbstractLambdaExpressionItem) expressionItem).setExpressLeft(stringPair.getLeft());
            ((AbstractLambdaExpressionItem) expressionItem).setExpression(stringPair.getRight());
            for (int i = 0; i < memberNumber.length; i++) {
                String mn = memberNumber[i];
                if (mn != null) {
                    ((AbstractLambdaExpressionItem) expressionItem).addExpressRight(mn);
                }
            }
        } else if ("js".equals(engineType)) {
            ((AbstractLambdaExpressionItem) expressionItem).setExpression(express);
            // For js, the expression is passed unparsed, so memberNumber must supply the sides:
            // index 0 is the required left side and the rest are right-side factors. An empty
            // array, or a null or empty first entry, throws.
            if (memberNumber.length <= 0) {
                throw new RuntimeException(ResManager.loadKDString("没有传入表达式左侧及右侧的计算因子", "ScriptBuiltin_1", "epm-eb-common", new Object[0]));
            }
            String left = memberNumber[0];
            if (left == null || left.isEmpty()) {
                throw new RuntimeException(ResManager.loadKDString("缺失表达式左侧", "ScriptBuiltin_2", "epm-eb-common", new Object[0]));
            }
            ((AbstractLambdaExpressionItem) expressionItem).setExpressLeft(left);
            for (int i = 1; i < memberNumber.length; i++) {
                String mn = memberNumber[i];
                if (mn != null) {
                    ((AbstractLambdaExpressionItem) expressionItem).addExpressRight(mn);
                }
            }
        }
        List<IExpressionItem> expressList = new ArrayList();
        expressList.add(expressionItem);
        computingCommandInfo.getExpressionItems().addAll(expressList);
        computingCommandInfo.setMainDimName(mainDimension);
        // The computed measure is always FMONEY, regardless of the scope.
        computingCommandInfo.setMainMeaName("FMONEY");
        // Attaches default id-code trace info to the command before it is built; both
        // non-deprecated compute paths do the same.
        ShrekIdCodeUtils.setTraceInfo(computingCommandInfo, ShrekIdCodeUtils.getDefaultIdCodes(null));
        OlapCommand command = new OlapCommand(this.olapConnection, computingCommandInfo);
        // Three resources are opened in order (memory span, trace span, audit) and closed in
        // reverse. If executeCompute throws, any close failure is added as suppressed so the
        // original exception propagates; on success, a close failure propagates itself.
        MemSpanTrace memSpanTrace = MemSpanTrace.create("olap", "compute");
        Throwable spanError = null;

        try {
            TraceSpan tracerSpan = Tracer.create("olap", "compute");
            Throwable traceError = null;

            try {
                Auditable audit = Audit.audit("olap_cost", new Object[]{"compute", computingCommandInfo});
                Throwable auditError = null;

                try {
                    // The command text is attached as the "sql" tag only when a trace is active
                    // and the olap trace type is enabled.
                    if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                        tracerSpan.addTag("sql", computingCommandInfo.toString());
                    }

                    command.executeCompute();
                } catch (Throwable ex) {
                    auditError = ex;
                    throw ex;
                } finally {
                    if (audit != null) {
                        if (auditError != null) {
                            try {
                                audit.close();
                            } catch (Throwable closeEx) {
                                auditError.addSuppressed(closeEx);
                            }
                        } else {
                            audit.close();
                        }
                    }

                }
            } catch (Throwable ex) {
                traceError = ex;
                throw ex;
            } finally {
                if (tracerSpan != null) {
                    if (traceError != null) {
                        try {
                            tracerSpan.close();
                        } catch (Throwable closeEx) {
                            traceError.addSuppressed(closeEx);
                        }
                    } else {
                        tracerSpan.close();
                    }
                }

            }
        } catch (Throwable ex) {
            spanError = ex;
            throw ex;
        } finally {
            if (memSpanTrace != null) {
                if (spanError != null) {
                    try {
                        memSpanTrace.close();
                    } catch (Throwable closeEx) {
                        spanError.addSuppressed(closeEx);
                    }
                } else {
                    memSpanTrace.close();
                }
            }

        }
    }

    /**
     * Builds one FelLambdaExpressionItem per expression and sends them all in a single command
     * executed once, unlike computeSerial, which executes one command per expression.
     */
    @KSMethod
    public void compute(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expresses) {
        engineType = StringUtils.isEmpty(engineType) ? "fel" : engineType;
        ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();
        computingCommandInfo.setFilter((List) scopeInfo.getFilters());
        List<IExpressionItem> expressList = new ArrayList(expresses.length);
        String[] expressArray = expresses;
        int count = expresses.length;

        for (int i = 0; i < count; ++i) {
            String express = expressArray[i];
            // The engine check sits inside the loop, so with zero expressions it is never reached
            // and the command runs with no expression items.
            if (!"fel".equals(engineType)) {
                throw new RuntimeException(ResManager.loadResFormat("找不到对应的引擎类型：%1", "ScriptBuiltin_0", "epm-eb-common", new Object[]{engineType}));
            }

            AbstractLambdaExpressionItem expressionItem = new FelLambdaExpressionItem();
            if ("fel".equals(engineType)) {
                // Each expression is split by LambdaParser into its left side and its right-hand
                // expression; there are no separate member factors in this overload.
                Pair<String, String> stringPair = LambdaParser.parseExpression(express);
                expressionItem.setExpressLeft(stringPair.getLeft());
                expressionItem.setExpression(stringPair.getRight());
            }

            expressList.add(expressionItem);
        }

        computingCommandInfo.getExpressionItems().addAll(expressList);
        computingCommandInfo.setMainDimName(mainDimension);
        computingCommandInfo.setMainMeaName("FMONEY");
        ShrekIdCodeUtils.setTraceInfo(computingCommandInfo, ShrekIdCodeUtils.getDefaultIdCodes(null));
        OlapCommand command = new OlapCommand(this.olapConnection, computingCommandInfo);
        command.executeCompute();
    }

    /**
     * Runs the expressions one at a time in array order, each as its own executeCompute call. All
     * of them share one command info with the same filter, main dimension and measure.
     */
    @KSMethod
    public void computeSerial(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expresses) {
        engineType = StringUtils.isEmpty(engineType) ? "fel" : engineType;
        ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();
        computingCommandInfo.setFilter((List) scopeInfo.getFilters());
        computingCommandInfo.setMainDimName(mainDimension);
        computingCommandInfo.setMainMeaName("FMONEY");
        ShrekIdCodeUtils.setTraceInfo(computingCommandInfo, ShrekIdCodeUtils.getDefaultIdCodes(null));
        String[] expressArray = expresses;
        int count = expresses.length;

        for (int i = 0; i < count; ++i) {
            String express = expressArray[i];
            AbstractLambdaExpressionItem expressionItem = new FelLambdaExpressionItem();
            Pair<String, String> stringPair = LambdaParser.parseExpression(express);
            expressionItem.setExpressLeft(stringPair.getLeft());
            expressionItem.setExpression(stringPair.getRight());
            // The shared command info is reused, so its item list is cleared first; without this,
            // each later command would also re-run every earlier expression.
            computingCommandInfo.getExpressionItems().clear();
            computingCommandInfo.getExpressionItems().add(expressionItem);
            OlapCommand command = new OlapCommand(this.olapConnection, computingCommandInfo);
            command.executeCompute();
        }

    }

    /**
     * 聚合计算
     *
     * @param scopeInfo    算法作用域
     * @param memberNumber 需要聚合的成员
     */
    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNumber) {
        // A new ScriptAgg is created on every call from the same connection and outline; no
        // aggregation state is kept on this object.
        ScriptAgg scriptAgg = new ScriptAgg(this.olapConnection, this.outline);
        scriptAgg.agg(scopeInfo, memberNumber);
    }

    @KSMethod
    public ScopeInfo create(Object... objects) {
        // Script-facing shortcut to ScopeInfo.create, passing the varargs through unchanged.
        return ScopeInfo.create(objects);
    }

    /**
     * Returns a new scope holding all of scope's filters plus selected page filters, and leaves
     * both inputs unmodified. A page filter is copied only if express does not mention its
     * dimension as "dim." or "dim@" and scope has no filter with that name. With a null
     * pageIncomeScope, the result is just a copy of scope's filter list.
     */
    @KSMethod
    public ScopeInfo mergeScope(ScopeInfo scope, ScopeInfo pageIncomeScope, String express) {
        ScopeInfo newScope = new ScopeInfo();
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope == null) {
            return newScope;
        } else {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            Iterator filterIterator = filters.iterator();

            // The outer while(true) runs once: the inner loop drains the iterator, then the method
            // returns.
            while (true) {
                while (filterIterator.hasNext()) {
                    DimensionFilterItem filterItem = (DimensionFilterItem) filterIterator.next();
                    String dimNumber = filterItem.getName();
                    // Example: express "Account.A1", page filters Account and Entity, scope
                    // filters Period. Account is skipped because the expression names it, and
                    // Entity is added because scope lacks it.
                    if (!express.contains(dimNumber + ".") && !express.contains(dimNumber + "@")) {
                        boolean match = scope.getFilters().stream().map(DimensionFilterItem::getName).anyMatch((name) -> {
                            return name.equals(dimNumber);
                        });
                        if (!match) {
                            // The copied filter gets its own values list, so later edits to
                            // newScope do not touch pageIncomeScope's filter.
                            DimensionFilterItem item = new DimensionFilterItem();
                            item.setName(dimNumber);
                            item.getValues().addAll(filterItem.getValues());
                            newScope.getFilters().add(item);
                        }
                    }
                }

                return newScope;
            }
        }
    }

    /**
     * 取数计算
     */
    @KSMethod
    public BigDecimal evalOld(ScopeInfo scopeInfo, String expression) {
        // Maps dimension short numbers to full numbers; a name not in the map is used as it is.
        Map<String, String> short2NumMap = MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum());
        // Expects tokens such as "Account.A1,Entity@E01", giving Account -> [A1] and Entity ->
        // [E01]. "@" takes precedence when present. Any token that does not split into exactly two
        // parts throws, including a member number that contains a dot under the "." form.
        String[] dimMembers = expression.split(",");
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        Map<String, List<String>> map = new HashMap(dimMembers.length + filters.size());
        filters.forEach((filter) -> {
            String dimNum = short2NumMap.getOrDefault(filter.getName(), filter.getName());
            map.put(dimNum, filter.getValues());
        });
        String[] memberArray = dimMembers;
        int count = dimMembers.length;

        for (int i = 0; i < count; ++i) {
            String dimMenber = memberArray[i];
            String[] dimMenberSplit;
            if (dimMenber.contains("@")) {
                dimMenberSplit = dimMenber.split("@");
            } else {
                dimMenberSplit = dimMenber.split("\\.");
            }

            if (dimMenberSplit.length != 2) {
                throw new IllegalArgumentException(ResManager.loadKDString("表达式格式有误", "ScriptBuiltin_3", "epm-eb-common", new Object[0]));
            }

            String key = dimMenberSplit[0];
            List<String> list = new ArrayList(1);
            list.add(dimMenberSplit[1]);
            String dimNum = short2NumMap.getOrDefault(key, key);
            // Expression entries are put after the scope filters, so they replace the scope's
            // values for the same dimension.
            map.put(dimNum, list);
        }

        SelectCommandInfo commandInfo = new SelectCommandInfo();
        // Every mapped dimension becomes both a selected dimension and a filter, so each returned
        // row corresponds to one member combination.
        map.forEach((k, v) -> {
            String dimNum = short2NumMap.containsKey(k) ? short2NumMap.get(k) : k;
            commandInfo.addDims(new String[]{dimNum});
            commandInfo.addFilter(dimNum, v.toArray(new String[0]));
        });
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Fetching two rows is enough to tell a unique result from an ambiguous one without
        // reading the whole result.
        commandInfo.setTop(2);
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(commandInfo, this.olapConnection);
        // One row returns its money value, with a Long converted and any other type cast to
        // BigDecimal. More than one row throws. No rows, or a null row, returns zero.
        if (resultList.size() == 1) {
            Map<String, Object> result = (Map) resultList.get(0);
            if (result != null) {
                Object o = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                return o instanceof Long ? BigDecimal.valueOf((Long) o) : (BigDecimal) o;
            }
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadResFormat("%1，取数结果不唯一，请检查scope: %2", "ScriptBuiltin_4", "epm-eb-common", new Object[]{expression, scopeInfo}));
        }

        return BigDecimal.ZERO;
    }

    /**
     * Reads one cell: the scope is completed by getTargetScope and must then have exactly one
     * member per dimension. Number results and Number defaults are returned as BigDecimal built
     * from toString, so a default of 5 becomes 5 and a Double 0.1 becomes 0.1.
     */
    public Object eval(ScopeInfo scopeInfo, Object defaultValue) {
        ScopeInfo target = this.getTargetScope(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = target.getFilters();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        targetFilters.forEach((f) -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // Both more than one value and no value reject the dimension with the same message;
            // only single-member filters reach the query.
            if (values.size() > 1) {
                throw new IllegalArgumentException(ResManager.loadResFormat("v函数中维度[%1]取数结果不唯一，请检查scope: %2", "ScriptBuiltin_5", "epm-eb-common", new Object[]{key, target}));
            } else if (values.size() == 0) {
                throw new IllegalArgumentException(ResManager.loadResFormat("v函数中维度[%1]取数结果不唯一，请检查scope: %2", "ScriptBuiltin_5", "epm-eb-common", new Object[]{key, target}));
            } else {
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
            }
        });
        // Only filters and the money measure are set, with no selected dimensions.
        selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(selectCommandInfo, this.olapConnection);
        if (resultList.size() == 1) {
            Map<String, Object> result = (Map) resultList.get(0);
            if (result != null) {
                Object measure = result.get((Object) FacTabFieldDefEnum.FIELD_MONEY.getField());
                // A row whose measure is null is treated like a missing cell and yields the
                // default value.
                if (measure == null) {
                    return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
                }

                if (measure instanceof BigDecimal) {
                    return measure;
                }

                if (measure instanceof Number) {
                    return new BigDecimal(measure.toString());
                }

                return measure;
            }
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadResFormat("v函数取数结果不唯一，请检查scope: %1", "ScriptBuiltin_6", "epm-eb-common", new Object[]{scopeInfo}));
        }

        // No rows returns the default: null stays null, and a Number is converted as above.
        if (defaultValue == null) {
            return null;
        } else {
            return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
        }
    }

    /**
     * Combines the script scope with the runtime fix scope through ScopeInfo.mergeReduce. The
     * script scope may not name any dimension the fix scope already sets, and the merged scope
     * must name every dimension of the model, otherwise it throws.
     */
    private ScopeInfo getTargetScope(ScopeInfo scopeInfo) {
        // Full dimension numbers of the model, used below as the list of dimensions the merged
        // scope must cover.
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum()).values();
        ScopeInfo fixScope = this.outline.getComputingContext().getRuntimeScope((ScopeInfo) null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = (List) fixFilters.stream().map((map) -> {
            return map.getName();
        }).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        filters.forEach((f) -> {
            String key = f.getName();
            if (fixNames.contains(key)) {
                throw new IllegalArgumentException(ResManager.loadResFormat("FixScope已指定维度: %1，请检查scope: %2", "ScriptBuiltin_7", "epm-eb-common", new Object[]{key, scopeInfo}));
            }
        });
        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        Collection<DimensionFilterItem> targetFilters = targetScope.getFilters();
        // The per-dimension check runs only when the counts differ; when they match, the merged
        // scope is returned without comparing names.
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = (List) targetFilters.stream().map((p) -> {
                return p.getName();
            }).collect(Collectors.toList());
            dimNumbers.forEach((dimNumber) -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new IllegalArgumentException(ResManager.loadResFormat("维度指定不全，请设置维度: %1，scope: %2", "ScriptBuiltin_8", "epm-eb-common", new Object[]{dimNumber, targetScope}));
                }
            });
        }

        return targetScope;
    }

    /**
     * Starts with every model dimension as a selected dimension. Single-valued filters become
     * fixed dimensions and are removed from the selection. Multi-valued filters are recorded in
     * memberMap and stay selected. Filters with no values are ignored, and unfiltered dimensions
     * stay selected without a filter.
     */
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo) {
        ArrayList<String> selectDims = new ArrayList(MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum()).values());
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<DimensionFilterItem> fixDims = new ArrayList();
        HashMap<String, Set<String>> memberMap = new HashMap();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        Iterator filterIterator = targetFilters.iterator();

        while (filterIterator.hasNext()) {
            DimensionFilterItem f = (DimensionFilterItem) filterIterator.next();
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            // Example: dimensions Entity, Account, Period with filters Entity[E1] and
            // Account[A1,A2]. This gives selected Account and Period, fixed Entity, and memberMap
            // Account -> {A1,A2}.
            if (size > 1) {
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
                memberMap.put(key, new HashSet(values));
            } else if (size == 1) {
                fixDims.add(new DimensionFilterItem(key, values));
                selectDims.remove(key);
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
            }
        }

        // If every dimension is fixed there is nothing to select, so this throws before any query
        // runs.
        if (selectDims.size() == 0) {
            throw new IllegalArgumentException(String.format("getCellSet method select Dimension length must more than 1,but it is %d", selectDims.size()));
        } else {
            selectCommandInfo.addDims(selectDims.toArray(new String[0]));
            selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            OlapCommand olapCommand = new OlapCommand(this.olapConnection, selectCommandInfo);
            CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
            // The size is checked after the query has run, so the cells are loaded before an
            // oversized result is rejected.
            if (cellSet.getCount() > cellSet_max_count) {
                throw new IllegalArgumentException(String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
            } else {
                return new ScriptCellSet(this.olapConnection, cellSet, fixDims, selectDims, memberMap);
            }
        }
    }

    public void save(ScopeInfo scopeInfo, Object value) {
    }


    public void runConvert(ScopeInfo scopeInfo, String srcCurrency, String targetCurrency) {
        // Same source and target currency returns at once; the string comparison also means a null
        // srcCurrency throws here.
        if(srcCurrency.equals(targetCurrency)){
            return;
        }
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id",
                new QFilter("number", "=", modelNum).toArray());
        // A model number with no epm_model record ends the conversion silently, without any call
        // to the service.
        if(doj == null){
            return;
        }
        kd.epm.eb.common.ebcommon.common.Pair<Long, String> model = kd.epm.eb.common.ebcommon.common.Pair.onePair(doj.getLong("id"),modelNum);
        // This model-id filter is combined with each number filter below, so currency and
        // dimension members are looked up only within this model.
        QFilter filter = new QFilter("model", "=", doj.getLong("id"));
        QFilter targetFilter = new QFilter("number", "=", targetCurrency);
        DynamicObject targetCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree", "id", new QFilter[]{filter, targetFilter});

        QFilter srcFilter = new QFilter("number", "=",srcCurrency);
        DynamicObject srcCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree", "id", new QFilter[]{filter, srcFilter});

        kd.epm.eb.common.ebcommon.common.Pair<Long, String> cvtCurrency =  kd.epm.eb.common.ebcommon.common.Pair.onePair(targetCurrencyObj.getLong("id"),targetCurrency);
        // The parameter carries the target currency as an (id, number) pair and the model as an
        // (id, number) pair; its first argument is left null.
        ConvertParam param = new ConvertParam(null, cvtCurrency, model);
        //固定纬度作用域
        for (DimensionFilterItem item : scopeInfo.getFilters()) {
            String dimNumber = item.getName();
            // For entity, year, period and scenario, the first value is resolved to a member id in
            // that dimension's member-tree entity and added as fixed scope. Every other dimension
            // is passed as plain scope with all its values.
            if (dims.contains(dimNumber)) {
                QFilter filter1 = new QFilter("number", "=", item.getValues().get(0));
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel(), "id", new QFilter[]{filter, filter1});
                param.addFixScope(dimNumber, item.getValues().get(0), obj.getLong("id"));
            } else {
                param.addScope(item.getName(), item.getValues().toArray(new String[0]));
            }
        }

        // The source currency is added last as the fixed value of the currency dimension, together
        // with its member id.
        param.addFixScope(PresetConstant.CURRENCY_DIM,srcCurrency, srcCurrencyObj.getLong("id"));
        try {
            // The parameter is sent in its toString form to ConvertService.convert under the
            // "fi"/"bcm" service path, and any exception is rethrown wrapped in a
            // RuntimeException.
            DispatchServiceHelper.invokeBizService("fi","bcm","ConvertService", "convert",
                    new Object[]{param.toString()});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
