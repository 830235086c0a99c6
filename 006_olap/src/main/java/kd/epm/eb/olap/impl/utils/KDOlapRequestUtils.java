package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.query.KDQuery;
import kd.epm.eb.olap.impl.query.OlapQuery;

/**
 * Builds OLAP requests: read requests from select commands, save requests from cells.
 */
public class KDOlapRequestUtils {

    /** Name given to a query whose command has none: this prefix and its position. */
    private static final String QUERY_NAME_PREFIX = "query";

    /**
     * Read request over several named commands. The result cells follow the dataset's dimension
     * order unless the query is given another one.
     *
     * @param userId      user the read runs for, null for the current user
     * @param viewMap     views per dimension, null for the dataset's views
     * @param excludeNull whether cells without a value are left out
     */
    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId, Long datasetId,
                                    Long userId, OlapCommandInfo[] olapCommandInfos, Map<String, Long> viewMap,
                                    boolean excludeNull) {
        KDOlapRequest request = new KDOlapRequest();
        request.setCubeId(modelId);
        request.setBizModelId(bizModelId);
        request.setDatasetId(datasetId);
        request.setUserId(userId);
        request.setViewMap(viewMap);
        OlapQuery olapQuery = new OlapQuery();
        if (olapCommandInfos != null) {
            for (int i = 0; i < olapCommandInfos.length; i++) {
                OlapCommandInfo info = olapCommandInfos[i];
                if (info == null || info.getCommandInfo() == null) {
                    continue;
                }
                SelectCommandInfo commandInfo = info.getCommandInfo();
                commandInfo.setExcludeNull(excludeNull);
                String name = info.getName() != null ? info.getName() : QUERY_NAME_PREFIX + i;
                olapQuery.addQuery(KDQuery.of(name, commandInfo, modelCacheHelper, viewMap));
            }
        }
        if (datasetId != null && modelCacheHelper != null) {
            olapQuery.setUseDimension(modelCacheHelper.getDimensionNums(datasetId));
        }
        request.setOlapQuery(olapQuery);
        return request;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId, Long datasetId,
                                    Long userId, SelectCommandInfo selectCommandInfo, Map<String, Long> viewMap) {
        return of(modelCacheHelper, modelId, bizModelId, datasetId, userId,
                new OlapCommandInfo[]{OlapCommandInfo.of(null, selectCommandInfo)}, viewMap, true);
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId, Long datasetId,
                                    SelectCommandInfo selectCommandInfo, Map<String, Long> viewMap) {
        return of(modelCacheHelper, modelId, bizModelId, datasetId, null, selectCommandInfo, viewMap);
    }

    /**
     * Save request over the given data.
     */
    public static IKDOlapRequest of(long modelId, IOlapData olapData) {
        KDOlapRequest request = new KDOlapRequest();
        request.setCubeId(modelId);
        request.setBizModelId(olapData.getBusModelId());
        request.setUserId(olapData.getUserId());
        request.setOlapData(olapData);
        return request;
    }

    /**
     * Save request for the current user.
     */
    public static IKDOlapRequest of(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        return of(UserUtils.getUserId(), modelId, bizModelId, datasetId, cells);
    }

    public static IKDOlapRequest of(Long userId, Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        return of(modelId, OlapData.of(userId, bizModelId, datasetId, cells));
    }
}
