package kd.epm.eb.business.dataintegration.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据集成成员映射服务
 */
public class DataIntegrationMapService {

    private static final DataIntegrationMapService INSTANCE = new DataIntegrationMapService();

    /**
     * 引用成员映射的方案：数据采集方案、数据输出方案
     */
    private static final String[] SCHEME_ENTITIES = {"eb_integration", "eb_integration_out"};

    public static DataIntegrationMapService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询成员映射被哪些数据采集、输出方案引用
     * @param mapIds 成员映射ID
     * @return 成员映射ID -> (方案ID -> [方案编码, 方案名称])，未被引用的映射不在结果中
     */
    public Map<Long, Map<Long, String[]>> getMapRefId(Set<Long> mapIds) {
        Map<Long, Map<Long, String[]>> result = new HashMap<>(16);
        if (mapIds == null || mapIds.isEmpty()) {
            return result;
        }
        for (String entity : SCHEME_ENTITIES) {
            QFilter filter = new QFilter("dimmapentity.dimmembmap", "in", mapIds);
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,dimmapentity.dimmembmap as mapid", filter.toArray())) {
                Long mapId = row.getLong("mapid");
                if (mapId == null || !mapIds.contains(mapId)) {
                    continue;
                }
                result.computeIfAbsent(mapId, k -> new LinkedHashMap<>(4))
                        .put(row.getLong("id"), new String[]{row.getString("number"), row.getString("name")});
            }
        }
        return result;
    }
}
