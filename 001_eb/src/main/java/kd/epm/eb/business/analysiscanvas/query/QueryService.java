/*
 * Runs a batch of OLAP queries for analysis canvas boxes in parallel and stores each result on its
 * query object. calc submits one task per QueryDto to a shared pool. Each task fills in the
 * dataset dimensions the query left out, builds a calc request, filters it by read permission,
 * attaches the business rules whose scope matches, and runs a report query. When isCalcQuery
 * accepts the calc type, the task first resolves the box's analysis cube and sets it as the
 * thread's analysis context, and a finally block clears it. The caller waits on every future and
 * turns failures into business exceptions.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QueryService {

    private static final Log log = LogFactory.getLog(QueryService.class);

    /**
     * Holder-class idiom: the JVM creates the single instance lazily and once, when getInstance
     * first touches this class.
     */
    private static class SingletonHolder {
        private final static QueryService instance = new QueryService();
    }

    public static QueryService getInstance() {
        return SingletonHolder.instance;
    }

    private QueryService() {
    }

    /**
     * 基础数据查询(包含未开启沙盘)
     *
     * @param queryList 查询参数列表
     */
    public void queryBaseData(List<QueryDto> queryList, JSONObject calcParam) {

        // canvasBox is passed as null here, so this path relies on doCalc not taking its
        // analysis-cube branch for BASE; that branch dereferences the box.
        AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.BASE;
        AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.CALC;
        calc(null, calcType, optType, queryList, calcParam);
    }

    /**
     * 开启沙盘数据查询
     *
     * @param canvasBox 画布图形
     * @param queryList 查询参数列表
     */
    public void querySandboxData(AnalysisCanvasBox canvasBox, List<QueryDto> queryList, JSONObject calcParam) {

        AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.SAND;
        AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.CALC;
        calc(canvasBox, calcType, optType, queryList, calcParam);
    }

    public void calc(AnalysisCanvasBox canvasBox, AnalysisCanvasConstants.CalcType calcType,
                     AnalysisCanvasConstants.OptType optType, List<QueryDto> queryList, JSONObject calcParam) {
        // If calcParam is present but has no "traceId" key, the prefix carries null rather than
        // falling back to the request context.
        String traceId = calcParam == null ? RequestContext.get().getTraceId() : calcParam.getString("traceId");
        String logPrefix = "AnalysisCanvas calc traceId:" + traceId;

        // An empty list submits nothing and returns at once; a null list fails here.
        int querySize = queryList.size();
        List<Future<Void>> futureList = new ArrayList<>(querySize);
        for (QueryDto queryDto : queryList) {
            // The caller's RequestContext is handed to submit with the task, so the pooled thread
            // can query under the same request.
            Future<Void> future = AnalysisPools.QUERY_POOL.submit(() -> {
                Long modelId = queryDto.getModelId();
                Long datasetId = queryDto.getDatasetId();
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
                Map<String, Long> viewMap = queryDto.getViewMap();
                Map<String, Set<String>> queryDim = queryDto.getQueryDim();
                // Mutates the DTO's own queryDim map in place; setRelQueryDim later writes to the
                // same map, so the DTO reflects the final query scope.
                fillQueryDim(modelCache, datasetId, queryDim);
                List<BGCell> bgCells =
                        doCalc(canvasBox, calcType, optType, modelId, bizModelId, datasetId, queryDim, viewMap, calcParam, logPrefix);
                // Results are published only through the DTO, so callers must read them after calc
                // returns without throwing.
                queryDto.setQueryResult(bgCells);
                return null;
            }, RequestContext.getOrCreate());

            futureList.add(future);
        }

        // Futures are awaited in submission order, each with its own 60-second limit, so the total
        // wait can exceed 60 seconds. The first failure throws, and the remaining futures are
        // neither cancelled nor awaited.
        for (Future<Void> future : futureList) {
            try {
                future.get(60, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error(e.getMessage(), e);
                // A pool rejection wrapped as the cause maps to a "busy, please retry" message.
                // Every other failure is rethrown with the raw exception message.
                if (e.getCause() instanceof RejectedExecutionException) {
                    throw new AnalysisCanvasException(e,
                            new ErrorCode("Analysis.QueryService", ResManager.loadResFormat("Olap查询繁忙，请重试。", "AnalysisService_22", "epm-eb-business"))
                            , e.getMessage());
                }
                throw new KDBizException(e,
                        new ErrorCode("Analysis.QueryService", e.getMessage()), e.getMessage());
            }
        }
    }

    /**
     * Dataset dimensions missing from the query default to their none member.
     */
    private void fillQueryDim(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> queryDim) {
        // Example: dataset dimensions {Entity, Account, Period} and a query holding only Entity
        // and Account gives Period the set {Period's none number}. A key that is already present
        // keeps its set, even if that set is empty.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Set<String> datasetDims = dimensionList.stream().map(Dimension::getNumber).collect(Collectors.toSet());
        datasetDims.forEach(dimNumber -> {
            if (!queryDim.containsKey(dimNumber)) {
                // The dimension is looked up by number on the model cache, not through the dataset
                // list above.
                Dimension dimension = modelCache.getDimension(dimNumber);
                queryDim.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
            }
        });
    }

    private List<BGCell> doCalc(AnalysisCanvasBox canvasBox, AnalysisCanvasConstants.CalcType calcType,
                                AnalysisCanvasConstants.OptType optType, long modelId, long bizModelId, long datasetId,
                                Map<String, Set<String>> queryDim, Map<String, Long> viewMap,
                                JSONObject calcParam, String logPrefix) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        AnalysisContext analysisContext = null;
        // On this branch canvasBox must be non-null. The cube id and seq come from the dataset
        // record bound to this canvas, box and dataset.
        if (ModelHelper.isCalcQuery(calcType)) {
            AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
            analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(),
                    canvasBox.getId(), canvasDataset.getSeq());
        }
        AlgoCalcRequest request =
                buildAlgoCalcRequest(analysisContext, optType, modelId, bizModelId, datasetId, queryDim, viewMap, calcParam);
        // A null request means the permission filter in buildAlgoCalcRequest left nothing
        // readable, so the box gets an empty result instead of an error.
        if (request == null) {
            log.info("{} noPermRead query modelId:{} bizModelId:{} datasetId:{}", logPrefix, modelId, bizModelId, datasetId);
            return Collections.emptyList();
        }

        List<BGCell> analysisBgCells;
        try {
            // The analysis context is thread-bound. The finally block clears it every time,
            // including when none was set, so a pooled thread does not carry one box's cube into
            // the next task.
            if (analysisContext != null) {
                OlapContext.setAnalysisContext(analysisContext);
            }
            // getRules is non-null here because buildAlgoCalcRequest sets it whenever it returns a
            // request. Rules travel to the report query only as ids, since QueryRequest does not
            // carry them.
            Set<Long> ruleIds = request.getRules().stream().map(RuleDto::getId).collect(Collectors.toSet());
            QueryRequest queryRequest = buildQueryRequest(request);
            analysisBgCells =
                    OlapReportService.getInstance().reportQuery(ruleIds, Collections.singletonList(queryRequest));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Cells are filtered by read permission a second time, after the query, on the result
            // side.
            analysisBgCells = AlgoCalcUtils.filterPermRead(analysisBgCells, datasetId, modelCache);
        } finally {
            OlapContext.clearAnalysisContext();
        }
        log.info("{} query modelId:{} bizModelId:{} datasetId:{} cost:{}ms", logPrefix, modelId, bizModelId, datasetId,
                totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return analysisBgCells;
    }

    /**
     * Order matters: the related-query override goes in first, so both the permission filter and
     * the rule-scope match see the overridden member. Rules are then scoped on the
     * permission-filtered member info, not the raw query.
     */
    public AlgoCalcRequest buildAlgoCalcRequest(AnalysisContext analysisContext,
                                                AnalysisCanvasConstants.OptType optType, long modelId, long bizModelId, long datasetId,
                                                Map<String, Set<String>> queryDim, Map<String, Long> viewMap,
                                                JSONObject calcParam) {
        setRelQueryDim(optType, queryDim, calcParam);

        AlgoCalcRequest request = buildCalcRequest(analysisContext, modelId, datasetId, viewMap, queryDim);
        request = AlgoCalcUtils.filterPermRead(request, ModelCacheContext.getOrCreate(modelId));

        if (request != null) {
            Set<RuleDto> requestRules = getRule(bizModelId, request.getMemberInfo());
            request.setRules(new ArrayList<>(requestRules));
        }
        return request;
    }

    /**
     * Copies only model, dataset, views, members and options; rules are left out and passed
     * separately as ids.
     */
    public QueryRequest buildQueryRequest(AlgoCalcRequest request) {
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.setModelId(request.getModelId());
        queryRequest.setDatasetId(request.getDatasetId());
        queryRequest.setViewMap(request.getViewMap());
        queryRequest.setMemberInfo(request.getMemberInfo());
        queryRequest.setOptions(request.getOptions());
        return queryRequest;
    }

    private void setRelQueryDim(AnalysisCanvasConstants.OptType optType, Map<String, Set<String>> queryDim,
                                JSONObject calcParam) {
        // For REL_QUERY calcParam must be non-null. Example: dim "Entity" with mem "E01" replaces
        // whatever Entity held with {"E01"}. If either value is blank, the map is left unchanged.
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY) {
            return;
        }
        String dimNumber = calcParam.getString("dim");
        String memNumber = calcParam.getString("mem");
        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
            return;
        }
        queryDim.put(dimNumber, Sets.newHashSet(memNumber));
    }

    /**
     * Reads rules from the local rule cache of the business model. If there are none it returns an
     * empty set, otherwise the rules whose scope matches the given members, without duplicates.
     */
    private Set<RuleDto> getRule(long bizModelId, Map<String, Set<String>> queryDim) {
        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        if (CollectionUtils.isEmpty(allRules)) {
            return Collections.emptySet();
        }
        return new HashSet<>(AlgoCalcUtils.filterRuleByScope(queryDim, allRules, null));
    }

    private AlgoCalcRequest buildCalcRequest(AnalysisContext analysisContext, long modelId, long datasetId,
                                             Map<String, Long> viewMap, Map<String,
            Set<String>> queryDim) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        // Options are set only for analysis-context queries, which turn on analysis and turn off
        // algorithm aggregation; otherwise this method sets no Options.
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }

    /**
     * Returns the whole dataset record, not only an id, because doCalc also needs its seq.
     */
    private AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

}
