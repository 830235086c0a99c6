/*
 * Rechecks member calculation factors in the cubes of one model. It loads the model cache and
 * takes the model's default Shrek config. It then walks each dataset, which for EB models is a
 * single dataset built from the model itself, and each dimension of that dataset.
 * verifyMemberFactors is called one dataset and one dimension at a time. Non-empty results are
 * only logged, and nothing is returned.
 */
package kd.epm.eb.service.rule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 跨Cube计算升级：按体系当前的维度成员，校验并更新体系各数据集cube中成员的计算因子
 */
public class KuaCubeUpgradeServiceImpl {

    private static final Log log = LogFactory.getLog(KuaCubeUpgradeServiceImpl.class);

    public void updateByModel(Model model) {
        // A null model or a null id ends the call before anything is loaded.
        if (model == null || IDUtils.isNull(model.getId())) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId(), true);
        Model modelObj = modelCache.getModelobj();
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        // For EB models one Dataset is built from the model's id and number; other models use all
        // datasets stored for the model.
        List<Dataset> datasets = modelObj.isModelByEB()
                ? Collections.singletonList(new Dataset(modelObj.getId(), modelObj.getNumber()))
                : DatasetServiceHelper.getAllDatasets(modelObj.getId());
        for (Dataset dataset : datasets) {
            // Dimension numbers come from the whole model for EB models and from the dataset
            // otherwise.
            String[] dimNumbers = modelObj.isModelByEB() ? modelCache.getDimensionNums() : modelCache.getDimensionNums(dataset.getId());
            for (String dimNumber : dimNumbers) {
                Map<String, Set<String>> errors = ShrekServiceFactory.SHREK_MEMBER.verifyMemberFactors(modelCache,
                        Collections.singletonList(dataset), dimNumber, null, true, config);
                // Only a non-empty result is logged, together with the dataset, the dimension and
                // the returned map.
                if (errors != null && !errors.isEmpty()) {
                    log.info("kuacube-upgrade : dataset = " + dataset.getNumber() + ", dimension = " + dimNumber + ", updated = " + errors);
                }
            }
        }
    }
}
