/*
 * Decides whether OLAP storage is active and builds default ShrekConfig objects, choosing the
 * members' default storage type by model kind: EB models get Stored, all others DynamicCalc.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

public class ShrekConfigServiceHelper {

    /**
     * Read once when the class loads; Boolean.parseBoolean is true only for "true" in any letter
     * case, so an unset property enables the feature and any other value disables it.
     */
    private final static boolean isStartShrek = Boolean.parseBoolean(System.getProperty("OLAP_STORAGE_SHREK", "true"));

    public static boolean isStartShrek() { return isStartShrek; }

    /**
     * True only when the feature flag is on, the model object is non-null and its datasource field
     * is set.
     */
    public static boolean needDMLOlap(DynamicObject modelObj) {
        return isStartShrek() && modelObj != null && modelObj.get("datasource") != null;
    }

    /**
     * A null model, or one that is not EB, gets the DynamicCalc configuration; the Model overload
     * below applies the same rule.
     */
    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        if (model != null && BizModel.isEBByModel(model)) {
            return getEBConfig();
        }
        return getBgMDConfig();
    }

    public static ShrekConfig getDefaultConfig(Model model) {
        if (model != null && model.isModelByEB()) {
            return getEBConfig();
        }
        return getBgMDConfig();
    }

    /**
     * Each factory returns a new instance with only the storage type set, leaving stats and cube
     * parameters null.
     */
    public static ShrekConfig getEBConfig() {
        ShrekConfig config = new ShrekConfig();
        config.setDefaultStorageType(MemberStorageTypes.Stored);
        return config;
    }

    /**
     * 成员均为存储类型
     * @return 配置
     */
    public static ShrekConfig getStoredConfig() {
        ShrekConfig config = new ShrekConfig();
        config.setDefaultStorageType(MemberStorageTypes.Stored);
        return config;
    }

    public static ShrekConfig getBgMDConfig() {
        ShrekConfig config = new ShrekConfig();
        config.setDefaultStorageType(MemberStorageTypes.DynamicCalc);
        return config;
    }
}
