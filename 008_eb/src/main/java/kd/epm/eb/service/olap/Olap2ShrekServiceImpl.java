/*
 * Binds a model to a multidimensional data source and then syncs its cubes. updateData loads the
 * model and saves a new datasource only when a different, non-empty id is given, removing the
 * cached model in that case. It then rebuilds the model from the cache and creates or updates the
 * cubes for one dataset, or for all of them, through OlapCubeSupport.
 */
package kd.epm.eb.service.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 关系库体系同步到粮仓多维库：体系绑定指定的多维数据源，并按体系元数据建立（或更新）其数据集cube
 */
public class Olap2ShrekServiceImpl {

    /**
     * @param modelId 体系ID
     * @param datasetId 数据集ID，为空时同步体系下全部数据集
     * @param dataSourceId 多维数据源ID
     */
    public void updateData(Long modelId, Long datasetId, Long dataSourceId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model", "id,number,datasource");
        if (modelObj == null) {
            // An unknown model id raises an error, unlike a null id, which returns without doing
            // anything.
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "Olap2ShrekServiceImpl_0", "epm-eb-mservice", modelId));
        }
        DynamicObject dataSource = modelObj.getDynamicObject("datasource");
        Long oldDataSourceId = dataSource == null ? null : dataSource.getLong("id");
        // A null dataSourceId keeps the current binding; the save and the cache removal happen
        // only when the id actually changes.
        if (IDUtils.isNotNull(dataSourceId) && !dataSourceId.equals(oldDataSourceId)) {
            modelObj.set("datasource", dataSourceId);
            SaveServiceHelper.update(new DynamicObject[]{modelObj});
            // The cached model is dropped after the save so that the reload below sees the new
            // data source, which useOlap checks before any sync.
            ModelCacheContext.removeModel(modelId);
        }
        Model model = ModelCacheContext.getOrCreate(modelId, true).getModelobj();
        OlapCubeSupport.syncCube(model, OlapCubeSupport.getDatasets(modelId, datasetId));
    }
}
