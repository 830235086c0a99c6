/*
 * Wraps a stored business-model record (a DynamicObject) and adds state that exists only at
 * runtime. Plain getters read fields straight from the wrapped record. setDimension stores the
 * dimension list through the inherited set() and builds number and id lookup maps, so the
 * dimension lookups depend on it having been called first. The control bus model id and the
 * control dimension set decide the key, the dimension filtering and the control record table name.
 * The cache helper and the period utilities are created lazily from the model id and are not
 * serialized.
 */
package kd.epm.eb.common.model;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 业务模型(体系)
 *
 */
public class BizModel extends BgDynamicObject {

    private static final long serialVersionUID = -2706829615722843962L;

    /**
     * super(model) runs before the null check, so a null record reaches the superclass first; the
     * KDBizException is raised only if the superclass accepts null.
     */
    public BizModel(DynamicObject model) {
        super(model);
        modelCacheHelper = null;
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("不存在相应体系", "BizModel_0", "epm-eb-common"));
        }
    }

    @Override
    public Long getId() {
        return getObject().getLong("id");
    }

    /**
     * Picks the control bus model id when one is set, otherwise the model's own id.
     */
    public Long getKey() {
        return getKey(getId(), getControlBusModelId());
    }
    
    /**
     * A non-null, non-zero bus model id wins: (10, 55) gives 55, while (10, 0) and (10, null) give
     * 10.
     */
    public static Long getKey(Long modelId, Long bussModelId) {
        if (bussModelId != null && bussModelId != 0) {
            return bussModelId;
        }
        return modelId;
    }

    /**
     * The display number comes from "shownumber"; the "number" field is exposed separately as the
     * cube number.
     */
    public String getNumber() {
        return getObject().getString("shownumber");
    }

    public String getName() {
        return getObject().getString("name");
    }

    public String getCubeNumber() {
        return getObject().getString("number");
    }

    public String getCreator() {
        // Reads the creator's name through the referenced creator object rather than returning the
        // reference itself.
        return getObject().getString("creator.name");
    }

    public Long getDataSourceId() {
        return getObject().getLong("datasource.id");
    }

    // 以下为非元数据定义的字段

    /**
     * 包含的所有维度
     */
    private static final String DIMENSION_NUM_MAP = "dimensionMap";
    /**
     * Keys under which addDimensions stores the number-keyed and id-keyed lookup maps in the
     * inherited property store.
     */
    private static final String DIMENSION_ID_MAP = "dimensionIdMap";

    /**
     * The list is always stored, but addDimensions rebuilds the lookup maps only for a non-empty
     * list, so a null or empty list leaves any earlier maps in place.
     */
    public void setDimension(List<Dimension> dimensions) {
        set("dimensions", dimensions);
        addDimensions(dimensions);
    }

    public List<Dimension> getDimensions() {
        return (List<Dimension>) get("dimensions");
    }

    /**
     * 获取维度Dim形式数据
     *
     * @return
     */
    public String[] getDimensionArrays() {
        // Copies dimension numbers in list order, so index i of the array matches index i of
        // getDimensions().
        List<Dimension> dimensions = getDimensions();
        String[] dims = new String[dimensions.size()];
        int in = dimensions.size();
        for (int i = 0; i < in; i++) {
            dims[i] = dimensions.get(i).getNumber();
        }
        return dims;
    }

    /**
     * 获取用户自定义维度
     *
     * @return
     */
    public Collection<Dimension> getUserDefinedDimensions() {
        List<Dimension> userDefine = new ArrayList<Dimension>();
        List<Dimension> all = (List<Dimension>) get("dimensions");
        if (all != null) {
            for (Dimension dim : all) {
                // The comparison ignores case and accepts either of the two user-defined member
                // tree models; every other member model is excluded.
                if (dim.getMemberModel().equalsIgnoreCase("epm_userdefinedmembertree")
                    || dim.getMemberModel().equalsIgnoreCase("bcm_userdefinedmembertree")) {
                    userDefine.add(dim);
                }
            }
        }
        return userDefine;
    }

    /**
     * When two dimensions share a number or an id, the later one in iteration order overwrites the
     * earlier one in that map.
     */
    protected void addDimensions(Collection<Dimension> dimensions) {
        if (dimensions != null && !dimensions.isEmpty()) {
            Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            Map<Long, Dimension> dimensionIdMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            for (Dimension dimension : dimensions) {
                dimensionMap.put(dimension.getNumber(), dimension);
                dimensionIdMap.put(dimension.getId(), dimension);
            }
            set(DIMENSION_NUM_MAP, dimensionMap);
            set(DIMENSION_ID_MAP, dimensionIdMap);
        }
    }

    public Map<String, Dimension> getDimensionMap() {
        // Returns a read-only view; if the number map was never built, Collections.unmodifiableMap
        // receives null and throws NullPointerException.
        return Collections.unmodifiableMap((Map<String, Dimension>) get(DIMENSION_NUM_MAP));
    }

    /**
     * 通过缓存获取维度信息
     *
     * @param modelCacheHelper
     * @return
     */
    public Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(
        IModelCacheHelper modelCacheHelper) {
        // Without a cache helper the method returns null, not an empty map.
        if (modelCacheHelper == null) {
            return null;
        }
        List<Dimension> dimensions = getDimensions();
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = Maps
            .newHashMapWithExpectedSize(dimensions.size());

        // Each dimension is resolved through the cache by number and keyed by the cached
        // dimension's number; numbers the cache does not know are skipped.
        for (Dimension dimension : dimensions) {
            kd.epm.eb.common.cache.impl.Dimension _dimension = modelCacheHelper
                .getDimension(dimension.getNumber());
            if (_dimension != null) {
                dimensionMap.put(_dimension.getNumber(), _dimension);
            }
        }
        return dimensionMap;
    }

    public Dimension getDimension(String dimensionNumber) {
        if (dimensionNumber == null) {
            return null;
        }
        // The instanceof check makes this return null when setDimension has not populated the map,
        // unlike getDimensionMap().
        Object dimensions = get(DIMENSION_NUM_MAP);
        if (dimensions instanceof Map) {
            return ((Map<String, Dimension>) dimensions).get(dimensionNumber);
        }
        return null;
    }

    public Dimension getDimension(Long dimensionId) {
        // An id of 0 is treated the same as a missing id.
        if (dimensionId == null || dimensionId == 0) {
            return null;
        }
        Object dimensions = get(DIMENSION_ID_MAP);
        if (dimensions instanceof Map) {
            return ((Map<Long, Dimension>) dimensions).get(dimensionId);
        }
        return null;
    }

    private DynamicObject startVersion = null;

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    public DynamicObject getStartVersion() {
        return this.startVersion;
    }

    /**
     * Defaults to 0L rather than null.
     */
    private Long controlManagerId = 0L;

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    public Long getControlManagerId() {
        return controlManagerId;
    }

    /**
     * Defaults to null, so getKey falls back to the model id until a bus model is set.
     */
    private Long busModelId = null;

    public void setControlBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getControlBusModelId() {
        return this.busModelId;
    }

    private Set<Long> controlDims = null;

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;
    }

    public Set<Long> getControlDims() {
        return this.controlDims;
    }

    private Map<String, Long> view = null;

    public void setView(Map<String, Long> view) {
        this.view = view;
    }

    public Map<String, Long> getView() {
        return this.view;
    }

    /**
     * The input is returned unchanged when there is no control bus model (null or 0), no control
     * dimension set, or no list. Otherwise only dimensions whose ids are in the set are kept, in
     * their original order. An empty set yields an empty list.
     */
    public List<Dimension> filterControlDims(List<Dimension> dimensions) {
        if (getControlBusModelId() == null || getControlBusModelId() == 0 || getControlDims() == null
            || dimensions == null) {
            return dimensions;
        }
        List<Dimension> filterDims = new ArrayList<Dimension>(dimensions.size());
        for (Dimension dimension : dimensions) {
            if (getControlDims().contains(dimension.getId())) {
                filterDims.add(dimension);
            }
        }
        return filterDims;
    }

    public boolean isEBByModel() {
        // A missing report type defaults to EB, so a model without one counts as EB here.
        String reportType = (String) get("reporttype"); // ApplicationTypeEnum
        if (reportType == null) {
            reportType = ApplicationTypeEnum.EB.getIndex();
        }
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(reportType));
    }

    /**
     * Uses the same defaulting and the same EB test as isEBByModel().
     */
    public boolean isNewEBByModel() {
        String reportType = (String) get("reporttype"); // ApplicationTypeEnum
        if (reportType == null) {
            reportType = ApplicationTypeEnum.EB.getIndex();
        }
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(reportType));
    }

    /**
     * Unlike the instance method, there is no default: a missing record or report type throws, and
     * a match requires exact equality with the EB index.
     */
    public static boolean isEBByModel(DynamicObject model) {
        if (model != null && model.getString("reporttype") != null) {
            return ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
        } else {
            throw new NullPointerException("model or reportType is null.");
        }
    }

    /**
     * True only when the report type equals the BG index exactly; it throws on a missing record or
     * report type.
     */
    public static boolean isNewEBByModel(DynamicObject model) {
        if (model != null && model.getString("reporttype") != null) {
            return ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"));
        } else {
            throw new NullPointerException("model or reportType is null.");
        }
    }

    public static boolean isBgmdModel(DynamicObject model) {
        if (model != null && model.getString("reporttype") != null) {
            return ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype"));
        } else {
            throw new NullPointerException("model or reportType is null.");
        }
    }

    public String getReportType() {
        return getString("reporttype"); // ApplicationTypeEnum
    }

    /**
     * 当前模型的控制记录table
     *
     * @return
     */
    public String getBgControlRecordTable() {
        // EB models share one fixed table; other models use a table named after the control bus
        // model, for example bus model 123 gives "t_eb_cr123".
        if (isEBByModel()) {
            return "t_eb_bgcontrolrecord";
        } else {
            return getBgControlRecordTable(getControlBusModelId());
        }
    }

    public static String getBgControlRecordTable(Long controlBusModelId) {
        return "t_eb_cr" + controlBusModelId;
    }

    /**
     * Transient, so after deserialization it is null again and getModelCache() looks it up anew;
     * the lookup uses getId(), not getKey().
     */
    private transient IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCache() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getId());
        }
        return modelCacheHelper;
    }

    private transient BgPeriodUserDefinedUtils periodUtils = null;

    public BgPeriodUserDefinedUtils getPeriodUtils() {
        // Created on first use and then reused for the life of this instance.
        if (periodUtils == null) {
            periodUtils = new BgPeriodUserDefinedUtils(getId());
        }
        return periodUtils;
    }


}
