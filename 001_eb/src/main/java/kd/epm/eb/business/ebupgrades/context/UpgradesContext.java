/*
 * Holds the global state of one upgrade run: the ids of the models to upgrade and one ModelContext
 * per id. The contexts are created in the constructor, in list order.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 升级全局上下文：要升级的模型及各模型的上下文
 */
public class UpgradesContext {

    private final List<Long> toUpModelIds;

    private final Map<Long, ModelContext> modelInfos;

    public UpgradesContext(List<Long> toUpModelIds) {
        // A null list becomes an empty one; a given list is kept as is, not copied.
        this.toUpModelIds = toUpModelIds == null ? new ArrayList<>(0) : toUpModelIds;
        // LinkedHashMap keeps the model order. A duplicate id leaves one context, which stays at
        // the id's first position.
        this.modelInfos = new LinkedHashMap<>(this.toUpModelIds.size());
        for (Long modelId : this.toUpModelIds) {
            modelInfos.put(modelId, new ModelContext(modelId));
        }
    }

    public List<Long> getToUpModelIds() {
        return toUpModelIds;
    }

    /**
     * Null for a model that is not being upgraded.
     */
    public ModelContext getModelInfo(Long modelId) {
        return modelInfos.get(modelId);
    }
}
