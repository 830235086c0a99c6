/*
 * Checks whether a member chosen on the dimension manager page already has cube data, using the
 * state held in a DimManagerInfo. Both public checks first need a model, dimension and member, and
 * return false otherwise. They collect member numbers, either the member alone or the member plus
 * all its detail descendants from the model cache. existData then resolves the datasets of the
 * model and dimension and asks the OLAP service whether any of those numbers has data.
 */
package kd.epm.eb.cube.dimension.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 成员引用检查：成员在多维库中是否已存在数据.
 */
public class QuoteAction {

    private final DimManagerInfo info;

    private QuoteAction(DimManagerInfo info) {
        this.info = info;
    }

    /**
     * Each call creates a new instance that holds only the given info.
     */
    public static QuoteAction getInstance(DimManagerInfo info) {
        return new QuoteAction(info);
    }

    /**
     * EB 体系：仅检查当前成员本身（明细）是否存在数据.
     */
    public boolean checkLeafDataForEb() {
        if (!isValid()) {
            return false;
        }
        Set<String> numbers = new HashSet<>(1);
        numbers.add(info.getMember().getNumber());
        return existData(numbers);
    }

    /**
     * 检查当前成员及其所有明细下级是否存在数据.
     */
    public boolean checkData() {
        if (!isValid()) {
            return false;
        }
        String dimNumber = info.getDimension().getNumber();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(info.getModelId());
        Set<String> numbers = new HashSet<>(16);
        numbers.add(info.getMember().getNumber());
        Member member = modelCache.getMember(dimNumber, info.getMember().getNumber());
        // A leaf, or a member missing from the cache, checks only its own number. A parent with
        // detail members M1 and M2 checks {parent, M1, M2}.
        if (member != null && !member.isLeaf()) {
            List<Member> details = modelCache.getMember(dimNumber, member.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            if (details != null) {
                details.forEach(m -> numbers.add(m.getNumber()));
            }
        }
        return existData(numbers);
    }

    private boolean isValid() {
        return info != null && info.getModel() != null && info.getDimension() != null && info.getMember() != null;
    }

    private boolean existData(Set<String> numbers) {
        // If no datasets are found for the model and dimension, or none load, the result is false
        // without querying the cube.
        List<Long> datasetIds = DatasetServiceHelper.queryDatasetIds(info.getModelId(), info.getDimensionId());
        if (datasetIds == null || datasetIds.isEmpty()) {
            return false;
        }
        DynamicObjectCollection datasetObjs = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
        List<Dataset> datasets = new ArrayList<>(datasetIds.size());
        if (datasetObjs != null) {
            datasetObjs.forEach(d -> datasets.add(Dataset.of(d)));
        }
        if (datasets.isEmpty()) {
            return false;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(info.getModelId());
        // Passes the cached model object, every loaded dataset, the dimension number and the
        // collected numbers.
        return ShrekOlapServiceHelper.existCubeData(modelCache.getModelobj(), datasets, info.getDimension().getNumber(), numbers);
    }
}
