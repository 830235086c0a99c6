/*
 * Completes the default business model and the default dataset with entries for the model's
 * non-system dimensions, then brings the cube in line with them. The model's dimensions are read
 * once, ordered by dseq. Any dimension that is not a system dimension and is not already linked
 * gets a new entry in the business model's viewentry collection, and that object is saved. The
 * same pass then runs over the dataset's entryentity, and that object is saved too. Once both are
 * saved, the cube version is raised, the model cache is rebuilt, and the cube is updated or
 * created from the reloaded data.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 主要用于维度关联信息的补全
 */
public class EASAfterMemberUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASAfterMemberUpgrade(param, context);
    }

    protected EASAfterMemberUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    protected @Override String getUpgradeInfo() {
        return "upgrade-close";
    }

    @Override
    protected void $upgrade() {
        IModelCacheHelper modelCacheHelper = getContext().getRunData().getModelCache();
        Long modelId = modelCacheHelper.getModelobj().getId();
        // 所有维度
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number", builder.toArray(), "dseq");
        // 当前模型
        DynamicObject busModelObj = getContext().getRunData().getDefaultBusModel();
        DynamicObjectCollection entries = busModelObj.getDynamicObjectCollection("viewentry");
        // These are the ids of dimensions already linked to the business model. Skipping them
        // keeps a repeated run from adding duplicate entries.
        Set<Long> dimsIds = entries.stream().map(entry -> entry.getLong("dimension_id")).collect(Collectors.toSet());
        // 顺序遍历放到最后
        for (DynamicObject dim : dims) {
            Long dimId = dim.getLong("id");
            String dimNumber = dim.getString("number");
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
            // A number that resolves to a SysDimensionEnum marks a system dimension, and those are
            // never appended here. Only custom dimensions not yet linked go on.
            if (dimensionEnum != null || dimsIds.contains(dimId)) continue;
            DynamicObject object = entries.addNew();
            // Each new entry gets a fresh global id and points at the base view that the model
            // cache holds for that dimension.
            object.set("id", DBServiceHelper.genGlobalLongId());
            object.set("dimension", dimId);
            object.set("view", modelCacheHelper.getBaseViewIdOnDim(dimNumber));
        }
        SaveServiceHelper.save(new DynamicObject[] { busModelObj });
        // 当前数据集
        DynamicObject datasetObj = getContext().getRunData().getDefaultDataset();
        entries = datasetObj.getDynamicObjectCollection("entryentity");
        // The link set is rebuilt from the dataset's own entries, which use the field
        // datasetdim_id. Without this, the business model's set would wrongly decide which
        // dimensions to skip.
        dimsIds = entries.stream().map(entry -> entry.getLong("datasetdim_id")).collect(Collectors.toSet());
        // 顺序遍历放到最后
        for (DynamicObject dim : dims) {
            Long dimId = dim.getLong("id");
            String dimNumber = dim.getString("number");
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
            if (dimensionEnum != null || dimsIds.contains(dimId)) continue;
            DynamicObject object = entries.addNew();
            object.set("id", DBServiceHelper.genGlobalLongId());
            object.set("datasetdim", dimId);
        }
        SaveServiceHelper.save(new DynamicObject[] { datasetObj });
        // 更新版本
        CubeUtils.updateCubeVersion(modelId);
        // 维度补充完毕后再更新cube
        modelCacheHelper = getContext().getRunData().getModelCacheByReBuilder();
        // The default dataset is loaded again by model id after the save. The cube is built from
        // the stored entries rather than from the in-memory object.
        Dataset dataset = Dataset.of(DataSetServiceHelper.loadDefault(modelId));
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
        // If the model already has a cube for this dataset it is updated, otherwise a new one is
        // created. Both paths use the rebuilt cache and the default config.
        if (ShrekCubeServiceHelper.existCube(modelCacheHelper.getModelobj(), dataset)) {
            ShrekCubeServiceHelper.updateCube(modelCacheHelper.getModelobj(), dataset, modelCacheHelper, config);
        } else {
            ShrekCubeServiceHelper.createCube(modelCacheHelper.getModelobj(), dataset, modelCacheHelper, config);
        }
    }
}
