/*
 * Holds one model's state for an upgrade run; UpgradesContext creates one per model. The model
 * cache is fetched anew on every call. The default business model is loaded on first use and kept,
 * while the default dataset is only what a caller sets. Old member data is loaded on the first
 * request for each member entity and kept, so later tasks of the run reuse the same rows.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

/**
 * 一个升级模型的上下文：模型缓存、默认业务模型、默认主数据集、升级前的维度成员
 */
public class ModelContext {

    private final Long modelId;

    /**
     * Stays null until the first getDefaultBusModel call finds one, or until a caller sets it.
     */
    private BasedataPojo defaultBusModel;

    /**
     * Has no lazy load; it stays null unless setDefaultDataset is called.
     */
    private BasedataPojo defaultDataset;

    /**
     * 成员实体 -> 升级前的成员
     */
    private final Map<String, OldDataContext> oldDataContexts = new HashMap<>(8);

    public ModelContext(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * The cached model object: its dimensions and their members.
     */
    public Model getModelCache() {
        // Nothing is stored here; each call goes through ModelCacheContext.
        return ModelCacheContext.getOrCreate(modelId).getModelobj();
    }

    /**
     * Read once from the model's default business model.
     */
    public BasedataPojo getDefaultBusModel() {
        // If the model has no default business model the field stays null, and the query runs
        // again on the next call.
        if (defaultBusModel == null) {
            DynamicObject busModel = BusinessModelServiceHelper.getInstance().getDefaultBusModel(modelId, "id,number,name");
            if (busModel != null) {
                defaultBusModel = new BasedataPojo(busModel.getLong("id"), busModel.getString("name"), busModel.getString("number"));
            }
        }
        return defaultBusModel;
    }

    /**
     * A set value replaces any loaded one, and setting null makes the next getter query again.
     */
    public void setDefaultBusModel(BasedataPojo defaultBusModel) {
        this.defaultBusModel = defaultBusModel;
    }

    public BasedataPojo getDefaultDataset() {
        return defaultDataset;
    }

    public void setDefaultDataset(BasedataPojo defaultDataset) {
        this.defaultDataset = defaultDataset;
    }

    /**
     * 升级前的成员（成员实体，如 epm_periodmembertree）。
     * <p>
     * Loaded once per member entity, with the members of this model and those shared by all
     * models (model 0).
     */
    public OldDataContext getOldDataContext(String key) {
        // Keyed by the member entity name. Later calls with the same key return the same context
        // and rows, even if the table has changed since.
        return oldDataContexts.computeIfAbsent(key, k -> {
            OldDataContext context = new OldDataContext();
            context.setTable(k);
            // Wrapped in an ArrayList so the field list can be changed later through
            // getSelectFields.
            context.setSelectFields(new ArrayList<>(Arrays.asList("id", "number", "name")));
            // For model 100 this loads the members of model 100 and of model 0.
            QFilter filter = new QFilter("model", "in", Arrays.asList(modelId, 0L));
            // The query result is grouped by model.id, so the members of the two models come back
            // in separate lists.
            Map<Long, List<DynamicObject>> data = UpgradesTaskUtil.getInstance().queryAndFillDataContextByOrm(context, filter, "model.id");
            List<DynamicObject> oldData = new ArrayList<>(16);
            // The groups are merged into one list, in the map's iteration order.
            data.values().forEach(oldData::addAll);
            context.setOldData(oldData);
            return context;
        });
    }
}
