/*
 * Singleton helper that collects the managers of each given model by calling ModelServiceHelper
 * once per model.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 权限升级工具类
 */
public class PermUpgradesUtil {

    private static final PermUpgradesUtil INSTANCE = new PermUpgradesUtil();

    public static PermUpgradesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 模型管理员：模型id -> 用户id（用户组展开为用户）
     */
    public Map<Long, List<Long>> getModelManagers(List<Long> modelIds) {
        // The map is sized to the list; a null list gives an empty map.
        Map<Long, List<Long>> managers = new HashMap<>(modelIds == null ? 0 : modelIds.size());
        if (modelIds == null) {
            return managers;
        }
        for (Long modelId : modelIds) {
            // Each result goes into a new ArrayList, so callers can edit it. A repeated model id
            // queries again and replaces the earlier entry.
            managers.put(modelId, new ArrayList<>(ModelServiceHelper.getManagersByModel(modelId)));
        }
        return managers;
    }
}
