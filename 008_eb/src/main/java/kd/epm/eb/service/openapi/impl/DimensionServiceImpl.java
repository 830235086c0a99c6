/*
 * Lists the dimensions of a model picked by its shown number, as maps with number and name. After
 * a permission check on the model, EB models take every dimension from the model cache. Other
 * applications need a datasetNumber, which must belong to the same model, and take that dataset's
 * dimensions from the cache. For BG models the dataset number is forced to "default" by writing it
 * into the caller's params map. Each failure throws KDBizException.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.utils.ModelUtil;

public class DimensionServiceImpl {

    private static final Log log = LogFactory.getLog(DimensionServiceImpl.class);

    public List<Map<String, Object>> query(Map<String,Object> params){
        log.info("query:" + JSON.toJSONString(params));
        // Both a missing key and a null value are rejected. Any other non-String value fails on
        // the cast.
        if(null==params.get("modelNumber"))throw new KDBizException("param modelNumber is null");
        String modelNumber = (String)params.get("modelNumber");
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter[]{
                new QFilter("shownumber", "=", modelNumber)
        });
        if(null == model){
            throw new KDBizException("model is not exists");
        }
        long modelId = model.getLong("id");
        // The cache helper is fetched before the permission check and is used later for either
        // dimension lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        String reportType = model.getString("reportType");
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(reportType);
        String entityType = "epm_dimensionmanager";
        if (ApplicationTypeEnum.BG == app) {
            // Overwrites any datasetNumber the caller passed, and the change stays visible in the
            // caller's map after return.
            params.put("datasetNumber","default");
            entityType = "epm_dimensionmanager_nbg";
        }
        // The permission entity is epm_dimensionmanager unless the model is BG.
        Set<Long> modelIds = ModelUtil.getModelIdsWithPerm(entityType,app);
        if (!modelIds.contains(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限", "DataSetServiceImpl_0", "epm-eb-mservice"));
        }
        List<Dimension> dimensionList ;
        // EB reads model-wide dimensions. Every other type goes through a dataset.
        if(ApplicationTypeEnum.EB == app){
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            if(null==params.get("datasetNumber"))throw new KDBizException("param datasetNumber is null");
            String datasetNumber = (String) params.get("datasetNumber");

            // Matching on both model and number keeps a dataset with the same number from another
            // model from being picked.
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("number", "=", datasetNumber);
            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number", new QFilter[]{
                    qFilter, qFilter1});
            if (null == dataset) {
                throw new KDBizException("dataset is not exists");
            }
            // Looks up dimensions for that dataset's id only.
            dimensionList = modelCacheHelper.getDimensionList(dataset.getLong("id"));
        }

        List<Map<String, Object>> dimensions = new ArrayList<>(10);
        // A null list from the cache is treated as no dimensions, so the result is an empty list.
        if(null!=dimensionList){
            for(Dimension dimension : dimensionList){
                Map<String,Object> dimensionMap = new HashMap<>(16);
                dimensionMap.put("number", dimension.getNumber());
                dimensionMap.put("name", dimension.getName());
                dimensions.add(dimensionMap);
            }
        }
        return dimensions;
    }
}
