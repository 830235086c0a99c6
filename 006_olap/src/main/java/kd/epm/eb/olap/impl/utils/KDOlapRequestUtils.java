package kd.epm.eb.olap.impl.utils;

import java.util.List;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;

public class KDOlapRequestUtils {

    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Long modelId, Long busModelid, long datasetId, Object value, OlapCommandInfo[] olapCommandInfos, Object value2, boolean value3) {
        // GAP: body to write
        return null;
    }

    public static IKDOlapRequest of(long moelId, IOlapData olapData) {
        // GAP: body to write
        return null;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, Object value, Long value2, Object value3, SelectCommandInfo queryInfo, Object value4) {
        // GAP: body to write
        return null;
    }

    public static IKDOlapRequest of(Long id, Long controlBusModelId, Object value, List cells) {
        // GAP: body to write
        return null;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCacheHelper, long modelId, long bizModelId, Long datasetId, Object value, SelectCommandInfo selectCommandInfo, Object value2) {
        // GAP: body to write
        return null;
    }

    public static Object of(Long modifierId, Long modelId, Object value, Object value2, List cells) {
        // GAP: body to write
        return null;
    }
}
