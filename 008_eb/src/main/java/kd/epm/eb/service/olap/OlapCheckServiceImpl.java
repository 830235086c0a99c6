/*
 * Hooks called around saves and deletes of models, datasets, dimensions, views and versions to
 * keep the cubes in step. Save hooks work out which datasets are affected and pass them to
 * OlapCubeSupport.syncCube or syncDimension. Delete-check hooks ask OlapCubeSupport.hasData and
 * throw KDBizException to block the delete when data exists under any version. Delete hooks drop
 * cubes. Everything works through the model cache for the given id, and the sync and data checks
 * do nothing for models that do not use the multidimensional store.
 */
package kd.epm.eb.service.olap;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 多维库校验服务：体系、数据集、维度、视图保存后同步cube；删除前判断cube中是否还有数据，有数据时拒绝删除；删除后清理cube。
 * cubeId 即体系ID。
 */
public class OlapCheckServiceImpl {

    private static final Log log = LogFactory.getLog(OlapCheckServiceImpl.class);

    /**
     * 体系（或其某个数据集）保存后同步cube
     */
    public void checkCube(Long cubeId, Long datasetId) {
        if (IDUtils.isNull(cubeId)) {
            return;
        }
        // A null datasetId makes getDatasets return every dataset of the model, so the whole model
        // is synced.
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        OlapCubeSupport.syncCube(model, OlapCubeSupport.getDatasets(cubeId, datasetId));
    }

    /**
     * 版本保存后同步cube的版本维
     */
    public void checkCube(Long cubeId, Long datasetId, Long[] versionIds) {
        if (IDUtils.isNull(cubeId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        Dimension version = OlapCubeSupport.getModelCache(cubeId).getDimension(SysDimensionEnum.Version.getNumber());
        // A model with no version dimension falls back to a full cube sync instead.
        if (version == null) {
            checkCube(cubeId, datasetId);
            return;
        }
        // A given dataset is synced alone; otherwise every dataset that includes the version
        // dimension is synced.
        List<Dataset> datasets = IDUtils.isNotNull(datasetId) ? OlapCubeSupport.getDatasets(cubeId, datasetId)
                : DatasetServiceHelper.getAllDatasets(cubeId, version.getNumber());
        OlapCubeSupport.syncDimension(model, datasets, version.getId(), version.getNumber());
    }

    public void checkDataset(Long cubeId, Long datasetId) {
        // Unlike checkCube, a null dataset id does nothing here, so a dataset hook never triggers
        // a sync of the whole model.
        if (IDUtils.isNull(datasetId)) {
            return;
        }
        checkCube(cubeId, datasetId);
    }

    /**
     * 业务模型分配的数据集同步cube
     */
    public void checkBusModel(Long cubeId, Long busModelId) {
        if (IDUtils.isNull(cubeId) || IDUtils.isNull(busModelId)) {
            return;
        }
        // Each dataset assigned to the business model is synced through its own checkCube call,
        // which reads the model from the cache again each time.
        for (Long datasetId : DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(busModelId))) {
            checkCube(cubeId, datasetId);
        }
    }

    /**
     * 维度新增、修改后同步到关联了该维度（或使用该视图）的数据集cube
     */
    public void checkDimension(Long modelId, Long dimensionId, Long viewId) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)) {
            return;
        }
        Dimension dimension = OlapCubeSupport.getModelCache(modelId).getDimension(dimensionId);
        // A dimension missing from the cache is only logged; no sync and no error follow.
        if (dimension == null) {
            log.info("budget-olap-log : checkDimension, dimension not found. " + dimensionId);
            return;
        }
        Model model = OlapCubeSupport.getModelCache(modelId).getModelobj();
        // With a viewId only the datasets that use that view are synced; without one, every
        // dataset that contains the dimension is synced.
        OlapCubeSupport.syncDimension(model, OlapCubeSupport.getDatasets(modelId, dimension.getNumber(), viewId), dimensionId, dimension.getNumber());
    }

    public void checkDimension(Long modelId, Long[] dimensionIds) {
        if (dimensionIds == null) {
            return;
        }
        // Each dimension is handled on its own, so one that is missing from the cache does not
        // stop the others.
        for (Long dimensionId : dimensionIds) {
            checkDimension(modelId, dimensionId, null);
        }
    }

    /**
     * 视图保存后同步使用该视图的数据集cube
     */
    public void checkView(Long cubeId, Long dimensionId, Long viewId) {
        // Same path as checkDimension, with the dataset list narrowed to the view's users.
        checkDimension(cubeId, dimensionId, viewId);
    }

    /**
     * 体系删除前校验：cube中有数据时不能删除
     */
    public void checkDeleteCube(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(modelId).getModelobj();
        // For EB-built models hasData checks the model's single cube whatever the dataset list
        // holds.
        if (OlapCubeSupport.hasData(model, DatasetServiceHelper.getAllDatasets(modelId))) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)已存在数据，不能删除。", "OlapCheckServiceImpl_0", "epm-eb-mservice", model.getNumber()));
        }
    }

    /**
     * 数据集删除前校验：数据集cube中有数据时不能删除
     */
    public void checkDeleteDataset(Long cubeId, Long datasetId) {
        if (IDUtils.isNull(cubeId) || IDUtils.isNull(datasetId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        List<Dataset> datasets = OlapCubeSupport.getDatasets(cubeId, datasetId);
        if (OlapCubeSupport.hasData(model, datasets)) {
            // The message shows the dataset number, or the raw id when the dataset could not be
            // loaded; that case can arise for EB-built models, which report data even with an
            // empty list.
            throw new KDBizException(ResManager.loadResFormat("数据集(%1)已存在数据，不能删除。", "OlapCheckServiceImpl_1", "epm-eb-mservice",
                    datasets.isEmpty() ? datasetId : datasets.get(0).getNumber()));
        }
    }

    /**
     * 维度删除（或从数据集移除）前校验：关联该维度的数据集cube中有数据时不能删除
     */
    public void checkDeleteDimension(Long modelId, Long datasetId, Long dimensionId) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)) {
            return;
        }
        Dimension dimension = OlapCubeSupport.getModelCache(modelId).getDimension(dimensionId);
        if (dimension == null) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(modelId).getModelobj();
        // With a datasetId the dimension is being removed from that one dataset, so only it is
        // checked; otherwise every dataset that contains the dimension is checked.
        List<Dataset> datasets = IDUtils.isNotNull(datasetId) ? OlapCubeSupport.getDatasets(modelId, datasetId)
                : DatasetServiceHelper.getAllDatasets(modelId, dimension.getNumber());
        if (OlapCubeSupport.hasData(model, datasets)) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)关联的数据集已存在数据，不能删除。", "OlapCheckServiceImpl_2", "epm-eb-mservice", dimension.getNumber()));
        }
    }

    /**
     * 视图删除前校验：使用该视图的数据集cube中有数据时不能删除
     */
    public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
        if (IDUtils.isNull(cubeId) || IDUtils.isNull(viewId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        // For EB-built models this check is skipped, so a view delete is never blocked there.
        if (!model.isModelByEB() && OlapCubeSupport.hasData(model, DatasetServiceHelper.getDatasetsByViewId(cubeId, viewId))) {
            throw new KDBizException(ResManager.loadKDString("使用该视图的数据集已存在数据，不能删除。", "OlapCheckServiceImpl_3", "epm-eb-mservice"));
        }
    }

    /**
     * 体系删除后删除其cube
     */
    public void deleteCube(Long cubeId) {
        if (IDUtils.isNull(cubeId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        // Without the multidimensional store there is no cube to drop.
        if (!OlapCubeSupport.useOlap(model)) {
            return;
        }
        // An EB-built model has one cube for the whole model; other models have one cube per
        // dataset, all passed to dropCube together.
        if (model.isModelByEB()) {
            EbShrekOlapServiceHelper.dropCube(model);
        } else {
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(cubeId);
            // No datasets means no dataset cubes to find, so dropCube is not called.
            if (!datasets.isEmpty()) {
                ShrekOlapServiceHelper.dropCube(model, datasets);
            }
        }
    }

    /**
     * 数据集删除后删除其cube
     */
    public void deleteDataset(Long cubeId, Long datasetId) {
        if (IDUtils.isNull(cubeId) || IDUtils.isNull(datasetId)) {
            return;
        }
        Model model = OlapCubeSupport.getModelCache(cubeId).getModelobj();
        List<Dataset> datasets = OlapCubeSupport.getDatasets(cubeId, datasetId);
        // The cube name is derived from the dataset number, so a dataset that can no longer be
        // loaded cannot be located and is only logged.
        if (datasets.isEmpty()) {
            // cube名由数据集编码构成，数据集已不存在时无法定位cube
            log.info("budget-olap-log : deleteDataset, dataset not found. " + datasetId);
            return;
        }
        // For EB-built models the cube belongs to the whole model, so deleting one dataset does
        // not drop it.
        if (OlapCubeSupport.useOlap(model) && !model.isModelByEB()) {
            ShrekOlapServiceHelper.dropCube(model, datasets);
        }
    }

    /**
     * 视图删除后，按维度当前成员重新同步关联数据集的cube
     */
    public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
        // Passes null as the view, so every dataset that contains the dimension is re-synced, not
        // only those that used the deleted view.
        checkDimension(cubeId, dimensionId, null);
    }
}
