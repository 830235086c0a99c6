/*
 * Captures cell values before a change, then compares them with a fresh read to return only the
 * cells that changed. queryBefore must be called first with the query, and getChangeData then
 * reruns that same query and compares it with the saved old cells. When the flag is false, neither
 * call queries anything and the result is empty.
 */
package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;

    private QueryRequest queryRequest;
    /**
     * 旧值
     */
    private List<BGCell> oldCells = null;

    public ReturnChangeDataStrategy(boolean returnChangeData) {

        this.returnChangeData = returnChangeData;
    }

    public void queryBefore(QueryRequest queryRequest) {
        if (returnChangeData) {
            // Both the query and its result are kept, so getChangeData can repeat exactly the same
            // read.
            this.queryRequest = queryRequest;
            oldCells = OlapManager.getInstance().queryList(queryRequest);
        }
    }

    /**
     * 获取变化的数值
     */
    public List<BGCell> getChangeData() {
        if (returnChangeData && queryRequest != null) {
            List<BGCell> newCells = OlapManager.getInstance().queryList(queryRequest);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(queryRequest.getModelId());
            List<Dimension> dimensionList = modelCache.getDimensionList(queryRequest.getDatasetId());
            return AlgoCalcUtils.getChangeCell(this.oldCells, newCells, dimensionList);
        }
        return Collections.emptyList();
    }
}
