package kd.epm.eb.business.dataGather.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DataCollectionService {

    public static List<String> getEntityRang(String key, Long modelId) {
        // GAP: body to write
        return null;
    }

    public static List<Long> getExecuteProjectByEntity(Long modelId, Long value) {
        // GAP: body to write
        return null;
    }

    public static DynamicObject[] getQueryExecuteProject(List objects) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> timeTransformDate(Integer value) {
        // GAP: body to write
        return null;
    }
}
