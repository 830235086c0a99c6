/*
 * Maps between a model's dimensions and the member fields of an analysis report form. The model id
 * in the page cache selects the model cache. From that model, getUserDimNumKeyMapping assigns the
 * user fields to non-system dimensions, while getDimKey gives a system dimension its lower-cased
 * number when that number is listed. Through this mapping, the cached showdim list decides which
 * fields are shown, read into JSON and checked for a value; loadDimValues goes the other way,
 * writing member ids for the given member numbers. Picked view ids are cached per field under a
 * prefixed key.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The dimension member fields of the report form: a system dimension has a field named after its
 * number in lower case, the other dimensions of the model use the fields userdim1 to userdim6 in
 * model order. The page cache holds the model ("modelid") and the dimensions to show ("showdim").
 */
public class AnalyseDimShowForDimBaseCtrl {

    /**
     * A system dimension whose lower-cased number is not in this list gets no field and is skipped
     * everywhere.
     */
    private static final List<String> SYS_DIM_KEYS = Collections.unmodifiableList(Arrays.asList(
            "entity", "account", "budgetperiod", "version", "currency", "datatype", "changetype",
            "audittrail", "metric", "internalcompany"));

    /**
     * Only six user fields exist, so the seventh and later user dimensions of a model get no
     * field.
     */
    private static final List<String> USER_DIM_KEYS = Collections.unmodifiableList(Arrays.asList(
            "userdim1", "userdim2", "userdim3", "userdim4", "userdim5", "userdim6"));

    /**
     * Every dimension field of the form.
     */
    public static final List<String> ALL_DIM_KEYS;

    static {
        // System fields come first, then user fields; setDimCtrlVisible walks this whole list.
        List<String> keys = new ArrayList<>(SYS_DIM_KEYS);
        keys.addAll(USER_DIM_KEYS);
        ALL_DIM_KEYS = Collections.unmodifiableList(keys);
    }

    private static final String CACHE_MODEL_ID = "modelid";

    private static final String CACHE_SHOW_DIM = "showdim";

    /**
     * The cache key is this prefix followed by the field key, for example "dimviewid_entity".
     */
    private static final String CACHE_VIEW_PREFIX = "dimviewid_";

    /**
     * The chosen member of each shown dimension as JSON, {dimension number: member number}.
     */
    public String getDimJson(AbstractFormPlugin plugin, IDataModel model) {
        Map<String, String> dimValues = new LinkedHashMap<>(16);
        Map<String, String> dimKeys = getShowDimKeys(plugin);
        // Follows the cached order; a dimension whose field holds no member is left out rather
        // than written as null.
        dimKeys.forEach((dimNumber, key) -> {
            String memberNumber = getMemberNumber(model, key);
            if (memberNumber != null) {
                dimValues.put(dimNumber, memberNumber);
            }
        });
        return SerializationUtils.toJsonString(dimValues);
    }

    /**
     * True when every shown dimension has a member.
     */
    public boolean checkDimHasValue(IDataModel model, AbstractFormPlugin plugin) {
        // With no dimension to show, this returns true.
        for (String key : getShowDimKeys(plugin).values()) {
            if (getMemberNumber(model, key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the given members ({dimension number: member number}) into the dimension fields.
     */
    public void loadDimValues(AbstractFormPlugin plugin, IDataModel model, Map<String, String> dimValues) {
        if (dimValues == null || dimValues.isEmpty()) {
            return;
        }
        // Without a model id in the page cache, nothing is loaded.
        IModelCacheHelper modelCache = getModelCache(plugin);
        if (modelCache == null) {
            return;
        }
        Map<String, String> userDimKeys = getUserDimNumKeyMapping(plugin);
        dimValues.forEach((dimNumber, memberNumber) -> {
            // Dimensions without a field and empty member numbers are skipped, and a member not
            // found in the model leaves its field unchanged.
            String key = getDimKey(dimNumber, userDimKeys);
            if (key == null || StringUtils.isEmpty(memberNumber)) {
                return;
            }
            Member member = modelCache.getMember(dimNumber, memberNumber);
            if (member != null) {
                // The field is set by member id, while getMemberNumber reads it back as a
                // DynamicObject's number.
                model.setValue(key, member.getId());
            }
        });
    }

    /**
     * Shows the fields of the dimensions to show and hides the others.
     */
    public void setDimCtrlVisible(AbstractFormPlugin plugin) {
        // Every one of the sixteen fields is set explicitly, so a field shown earlier is hidden
        // once its dimension leaves the showdim list.
        Set<String> shownKeys = new HashSet<>(getShowDimKeys(plugin).values());
        for (String key : ALL_DIM_KEYS) {
            plugin.getView().setVisible(shownKeys.contains(key), key);
        }
    }

    /**
     * The view the member of the dimension was last picked from, or null.
     */
    public Long getDimViewId(AbstractFormPlugin plugin, String dimKey) {
        // An absent, empty or non-numeric cached value gives null.
        String viewId = plugin.getPageCache().get(CACHE_VIEW_PREFIX + dimKey);
        if (StringUtils.isEmpty(viewId)) {
            return null;
        }
        try {
            return Long.valueOf(viewId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void cacheDimViewId(AbstractFormPlugin plugin, String dimKey, Long viewId) {
        IPageCache pageCache = plugin.getPageCache();
        // A null view id removes the entry, so the next getDimViewId returns null.
        if (viewId == null) {
            pageCache.remove(CACHE_VIEW_PREFIX + dimKey);
        } else {
            pageCache.put(CACHE_VIEW_PREFIX + dimKey, viewId.toString());
        }
    }

    /**
     * The dimension number of a dimension field, or null when the field is none.
     */
    public String getCurrentDimNumber(AbstractFormPlugin plugin, String controlKey) {
        if (controlKey == null) {
            return null;
        }
        // Keys are compared in lower case; a system field returns the enum's number in its own
        // case, and a listed key with no matching enum gives null.
        String key = controlKey.toLowerCase();
        if (SYS_DIM_KEYS.contains(key)) {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (dimensionEnum.getNumber().toLowerCase().equals(key)) {
                    return dimensionEnum.getNumber();
                }
            }
            return null;
        }
        // Any other key is looked up among the user fields of the current model; a user field
        // beyond the model's user dimensions gives null.
        for (Map.Entry<String, String> entry : getUserDimNumKeyMapping(plugin).entrySet()) {
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The field of each user dimension of the model, {dimension number: field key}.
     */
    public Map<String, String> getUserDimNumKeyMapping(AbstractFormPlugin plugin) {
        Map<String, String> mapping = new LinkedHashMap<>(USER_DIM_KEYS.size());
        IModelCacheHelper modelCache = getModelCache(plugin);
        if (modelCache == null) {
            return mapping;
        }
        int index = 0;
        for (Dimension dimension : modelCache.getDimensionList()) {
            // System dimensions are skipped without advancing the index. For example, with a
            // system dimension followed by user dimensions X1 and X2, X1 gets userdim1 and X2 gets
            // userdim2.
            if (SysDimensionEnum.getEnumByNumber(dimension.getNumber()) != null) {
                continue;
            }
            // Stops at six fields; later user dimensions stay unmapped.
            if (index >= USER_DIM_KEYS.size()) {
                break;
            }
            mapping.put(dimension.getNumber(), USER_DIM_KEYS.get(index++));
        }
        return mapping;
    }

    /**
     * The shown dimensions with their field keys, in the order they were cached.
     */
    private Map<String, String> getShowDimKeys(AbstractFormPlugin plugin) {
        Map<String, String> dimKeys = new LinkedHashMap<>(16);
        String showDimJson = plugin.getPageCache().get(CACHE_SHOW_DIM);
        if (StringUtils.isEmpty(showDimJson)) {
            return dimKeys;
        }
        // Each cached entry is turned into a string, and entries without a field are dropped. The
        // LinkedHashMap keeps the cached order, and a repeated dimension keeps its first position.
        List<?> showDims = SerializationUtils.fromJsonString(showDimJson, List.class);
        if (showDims == null) {
            return dimKeys;
        }
        Map<String, String> userDimKeys = getUserDimNumKeyMapping(plugin);
        for (Object showDim : showDims) {
            String dimNumber = String.valueOf(showDim);
            String key = getDimKey(dimNumber, userDimKeys);
            if (key != null) {
                dimKeys.put(dimNumber, key);
            }
        }
        return dimKeys;
    }

    private String getDimKey(String dimNumber, Map<String, String> userDimKeys) {
        if (SysDimensionEnum.getEnumByNumber(dimNumber) != null) {
            String key = dimNumber.toLowerCase();
            // A system dimension's field is its lower-cased number, but only when that key is
            // listed.
            return SYS_DIM_KEYS.contains(key) ? key : null;
        }
        return userDimKeys.get(dimNumber);
    }

    private String getMemberNumber(IDataModel model, String key) {
        Object value = model.getValue(key);
        // Any value that is not a DynamicObject, including null, counts as no member.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return null;
    }

    private IModelCacheHelper getModelCache(AbstractFormPlugin plugin) {
        String modelId = plugin.getPageCache().get(CACHE_MODEL_ID);
        if (StringUtils.isEmpty(modelId)) {
            return null;
        }
        return ModelCacheContext.getOrCreate(Long.valueOf(modelId));
    }
}
