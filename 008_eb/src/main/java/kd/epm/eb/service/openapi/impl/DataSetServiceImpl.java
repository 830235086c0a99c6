/*
 * Lists the datasets of a model picked by its shown number, returning one map with number and name
 * per dataset. It needs a modelNumber parameter and looks the model up in epm_model. It rejects EB
 * applications, then checks that the current user's permitted models include this one. The
 * permission entity used for that check depends on the application type. Each failure along the
 * way throws KDBizException.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 数据集
 */
public class DataSetServiceImpl {

    private static final Log log = LogFactory.getLog(DataSetServiceImpl.class);

    public List<Map<String, Object>> query(Map<String,Object> params){
        // The whole parameter map is logged as JSON before any checks run.
        log.info("DataSetServiceImpl_query:" + JSON.toJSONString(params));
        // A missing key and a null value both end here. A non-String value fails on the cast below
        // with ClassCastException.
        if(null==params.get("modelNumber"))throw new KDBizException("param modelNumber is null");
        String modelNumber = (String)params.get("modelNumber");
        // The model is matched on shownumber, not number.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter[]{
                new QFilter("shownumber", "=", modelNumber)
        });
        if(null == model){
            throw new KDBizException("model is not exists");
        }
        long modelId = model.getLong("id");
        String reportType = model.getString("reporttype");
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(reportType);

        // EB models have no datasets, so the call stops with a localized message.
        if(ApplicationTypeEnum.EB == app){
            throw new KDBizException(ResManager.loadKDString("费用预算无数据集", "DataSetServiceImpl_1", "epm-eb-mservice"));
        }

        // eb_datasetlist is used for the permission check by default. BG models use
        // epm_dimensionmanager_nbg instead.
        String entityType = "eb_datasetlist";
        if (ApplicationTypeEnum.BG == app) {
            entityType = "epm_dimensionmanager_nbg";
        }
        Set<Long> modelIds = ModelUtil.getModelIdsWithPerm(entityType,app);
        // The model must be among those the permission lookup returns for this entity and
        // application.
        if (!modelIds.contains(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限", "DataSetServiceImpl_0", "epm-eb-mservice"));
        }

        // Datasets are filtered only by model id. The id is queried but is not put into the
        // result.
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id,number,name", new QFilter[]{
                new QFilter("model","=",modelId)
        });

        // Sized to the result count. An empty collection gives an empty list, not an error.
        List<Map<String, Object>> datasetList = new ArrayList<>(datasets.size());
        for(DynamicObject datasetDy : datasets){
            // Each map holds exactly two keys: number and name.
            Map<String, Object> dataset = new HashMap<>(16);
            dataset.put("number", datasetDy.getString("number"));
            dataset.put("name", datasetDy.getString("name"));
            datasetList.add(dataset);
        }

        return datasetList;
    }
}
