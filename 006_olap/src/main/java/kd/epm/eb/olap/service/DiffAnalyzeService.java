/*
 * Runs a difference-analysis drill. It turns the drill request into several query requests and
 * filters each by read permission, both before querying OLAP and again on the returned cells. It
 * then passes all collected cells to a calculation together with the leads and cache map prepared
 * by the same parameter step.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.jetbrains.annotations.NotNull;

public class DiffAnalyzeService {
    private static final Log log = LogFactory.getLog(DiffAnalyzeService.class);

    /**
     * The holder class creates the single instance the first time getInstance is called, relying
     * on JVM class initialisation.
     */
    private static class InnerClass {
        private static DiffAnalyzeService instance = new DiffAnalyzeService();
    }

    public static DiffAnalyzeService getInstance() {
        return InnerClass.instance;
    }

    public Map<MembersKey, Object[]> drill(@NotNull DrillQueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        DiffAnalyzeParam param = DiffAnalyzeUtils.getQueryRequest(request);
        List<BGCell> bgCellList = new ArrayList<>(16);
        for (QueryRequest queryRequest : param.getQueryRequestList()) {
            queryRequest = AlgoCalcUtils.filterPermRead(queryRequest, modelCache);
            // A null result means nothing in that request is readable, so no query is sent.
            if (queryRequest == null) continue;
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            if (bgCells == null || bgCells.isEmpty())
                continue;
            // Returned cells are filtered again against the request's dataset before being merged.
            bgCells = AlgoCalcUtils.filterPermRead(bgCells, request.getDatasetId(), modelCache);
            bgCellList.addAll(bgCells);
        }
        // All cells from every query are combined into one list for the calculation.
        return DiffAnalyzeUtils.calcNew(request, bgCellList, param.getLeads(), param.getCacheMap());
    }
}
