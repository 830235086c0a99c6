/*
 * Shared helpers the OLAP services use to push model metadata into cubes and to ask cubes whether
 * they hold data. Models where isModelByEB is true have one cube for the whole model, handled by
 * EbShrekOlapServiceHelper. Other models have one cube per dataset, handled by
 * ShrekOlapServiceHelper. Each sync or data method checks useOlap first and then branches on that
 * kind, while getDatasets works out which datasets a call concerns.
 */
package kd.epm.eb.service.olap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 体系元数据（数据集、维度、成员）与多维库（cube）之间的同步和数据判断，供 olap 服务共用。
 * 费用预算体系一个体系一个cube，其他体系每个数据集一个cube。
 */
final class OlapCubeSupport {

    /**
     * Only static helpers; no instances are created.
     */
    private OlapCubeSupport() {
    }

    static IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 体系是否使用多维库（启用且配置了数据源）
     */
    static boolean useOlap(Model model) {
        // A null model, a store that is not started, or a model with no data source id all give
        // false.
        return model != null && ShrekOlapServiceHelper.isStartShrek() && IDUtils.isNotNull(model.getDataSourceId());
    }

    /**
     * 指定数据集，或体系下全部数据集
     */
    static List<Dataset> getDatasets(Long modelId, Long datasetId) {
        if (IDUtils.isNotNull(datasetId)) {
            // Only id, number and name are loaded. A dataset that no longer exists gives an empty
            // list, and callers then do nothing.
            DynamicObject dataset = DatasetServiceHelper.loadDatasets(datasetId, "id,number,name");
            return dataset == null ? Collections.emptyList() : Collections.singletonList(Dataset.of(dataset));
        }
        return DatasetServiceHelper.getAllDatasets(modelId);
    }

    /**
     * 关联了维度的数据集；有视图时取使用该视图的数据集
     */
    static List<Dataset> getDatasets(Long modelId, String dimNumber, Long viewId) {
        if (IDUtils.isNotNull(viewId)) {
            return DatasetServiceHelper.getDatasetsByViewId(modelId, viewId);
        }
        return DatasetServiceHelper.getAllDatasets(modelId, dimNumber);
    }

    /**
     * cube不存在时创建，存在时按体系元数据更新
     */
    static void syncCube(Model model, List<Dataset> datasets) {
        if (!useOlap(model)) {
            return;
        }
        // EB-built models ignore the dataset list, because their single cube covers the whole
        // model.
        if (model.isModelByEB()) {
            if (EbShrekOlapServiceHelper.existCube(model)) {
                EbShrekOlapServiceHelper.updateCube(model);
            } else {
                EbShrekOlapServiceHelper.createCube(model);
            }
            return;
        }
        // The model cache and the default store config are fetched once and reused for every
        // dataset in the loop.
        IModelCacheHelper modelCache = getModelCache(model.getId());
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        for (Dataset dataset : datasets) {
            if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                ShrekOlapServiceHelper.updateCube(model, dataset, modelCache, config);
            } else {
                ShrekOlapServiceHelper.createCube(model, dataset, modelCache, config);
            }
        }
    }

    /**
     * 维度在cube中不存在时添加，存在时按维度成员更新（新增、修改、删除成员）
     */
    static void syncDimension(Model model, List<Dataset> datasets, Long dimensionId, String dimNumber) {
        if (!useOlap(model)) {
            return;
        }
        if (model.isModelByEB()) {
            if (EbShrekOlapServiceHelper.existCubeDimension(model, dimNumber)) {
                EbShrekOlapServiceHelper.updateDimension(model, dimNumber);
            } else {
                // When the dimension is missing, the model's dimensions are added as a whole; the
                // dimension number is not passed.
                EbShrekOlapServiceHelper.addCubeDimensions(model);
            }
            return;
        }
        IModelCacheHelper modelCache = getModelCache(model.getId());
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        for (Dataset dataset : datasets) {
            if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                // A missing cube is created in full from the model's metadata, so the dimension
                // does not need a separate add.
                ShrekOlapServiceHelper.createCube(model, dataset, modelCache, config);
            } else if (ShrekOlapServiceHelper.existCubeDimension(model, dataset, dimNumber)) {
                ShrekOlapServiceHelper.updateDimension(model, Collections.singletonList(dataset), dimNumber, config);
            } else {
                // Adds only the given dimension, by id, to a cube that exists but lacks it.
                ShrekOlapServiceHelper.addCubeDimension(model, dataset, Collections.singletonList(dimensionId), modelCache, config);
            }
        }
    }

    /**
     * 数据集的cube中是否有数据（任一版本下有值即有数据）
     */
    static boolean hasData(Model model, List<Dataset> datasets) {
        // For non-EB models an empty list means there is no cube to query, so the answer is no
        // data.
        if (!useOlap(model) || (!model.isModelByEB() && datasets.isEmpty())) {
            return false;
        }
        String dimNumber = SysDimensionEnum.Version.getNumber();
        Set<String> versions = new HashSet<>(16);
        // Every version member is collected, so data under any single version counts. For example,
        // with versions V1 and V2 and data only in V2, getDataMembers returns {V2} and hasData is
        // true.
        for (Member member : getModelCache(model.getId()).getMembers(dimNumber)) {
            versions.add(member.getNumber());
        }
        return !getDataMembers(model, datasets, dimNumber, versions).isEmpty();
    }

    /**
     * 有数据的成员编码
     */
    static Set<String> getDataMembers(Model model, List<Dataset> datasets, String dimNumber, Set<String> memberNumbers) {
        // With no member numbers to test, the result is empty, so a model with no version members
        // is treated as having no data.
        if (!useOlap(model) || memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        if (model.isModelByEB()) {
            return EbShrekOlapServiceHelper.getExistDataMember(model, dimNumber, memberNumbers);
        }
        if (datasets.isEmpty()) {
            return Collections.emptySet();
        }
        return ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, memberNumbers);
    }
}
