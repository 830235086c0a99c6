/*
 * Holds the inputs of one business-data query (model, dataset, dimension members, views) and its
 * result cells, keyed by member combination. setQueryResult turns a flat cell list into a map
 * using the dataset's dimension order from the model cache, so modelId and datasetId must be set
 * before it is called. clone uses Object.clone, so a copy shares the same map instances with the
 * original.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务数据查询 结果对象
 */
public class QueryDto implements Cloneable {

    /**
     * 模型id
     */
    private Long modelId;

    /**
     * 数据集id
     */
    private Long datasetId;

    /**
     * 查询维度和成员信息
     */
    private Map<String, Set<String>> queryDim;

    /**
     * 视图map
     */
    private Map<String, Long> viewMap;

    /**
     * 查询结果
     */
    private Map<MembersKey, BGCell> queryResult;

    public QueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getQueryDim() {
        return queryDim;
    }

    public void setQueryDim(Map<String, Set<String>> queryDim) {
        this.queryDim = queryDim;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<MembersKey, BGCell> getQueryResult() {
        return queryResult;
    }

    /**
     * A null or empty list stores an immutable empty map and skips the model cache lookup
     * entirely, so later getQueryResult calls never see null after this runs.
     */
    public void setQueryResult(List<BGCell> bgCellList) {
        if (CollectionUtils.isEmpty(bgCellList)) {
            this.queryResult = Collections.emptyMap();
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Dimension numbers are taken in the order the model cache lists them for the dataset;
        // convertToMap builds each MembersKey in that order, so lookups must use keys built with
        // the same order.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        this.queryResult = CellConvertUtils.convertToMap(bgCellList, sortedDimList);
    }

    @Override
    public QueryDto clone() {
        try {
            // Shallow copy: queryDim, viewMap and queryResult are shared with the original, so
            // changing a map through the clone changes it for both.
            QueryDto clone = (QueryDto) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Unreachable because the class implements Cloneable, so super.clone cannot throw
            // here.
            throw new AssertionError();
        }
    }
}
