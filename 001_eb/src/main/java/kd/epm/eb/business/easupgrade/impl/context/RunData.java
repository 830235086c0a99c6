/*
 * Caches data an upgrade run needs repeatedly and records the mapping between EAS identifiers and
 * the new ones. Most getters load lazily on first call and keep the value (model cache, model,
 * user, time, currency, business model, dataset). Several of them depend on modelId, so setModelId
 * must be called before those. Dimension and member mappings are filled by addDimMapping and
 * addMemberMapping and read back by lookups that return null when nothing matches. The class also
 * tracks a success count, a migration log entity and its detail rows.
 */
package kd.epm.eb.business.easupgrade.impl.context;

import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.impl.dao.EASPeriod;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.impl.dao.PeriodMember;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
* 运行数据实现类
* 一般为基础数据供运行时使用
*/
public class RunData implements IRunData {
    // 模型ID
    private Long modelId = null;

    /**
     * 设置模型ID
     * @param modelId 模型ID
     */
    @Override
    public void setModelId(@NotNull Long modelId) {
        // Changing modelId later does not clear a model cache or model already loaded.
        this.modelId = modelId;
    }

    /**
     * 获取模型ID
     * @return 模型ID
     */
    @Override
    public Long getModelId() {
        return this.modelId;
    }

    // 模型缓存
    private IModelCacheHelper modelCache = null;

    /**
     * 获取模型缓存
     * @return 模型缓存
     */
    @Override
    public IModelCacheHelper getModelCache() {
        // Stays null until modelId is set; getModel, getDefaultCurrency and the loaders built on
        // getModel dereference it, so they need modelId first.
        if (this.modelCache == null && this.modelId != null) {
            this.modelCache = ModelCacheContext.getOrCreate(this.modelId);
        }

        return this.modelCache;
    }

    /**
     * 重新构建模型缓存
     * @return 模型缓存
     */
    @Override
    public IModelCacheHelper getModelCacheByReBuilder() {
        // The true flag asks for a rebuilt cache, which replaces the held one; the cached model
        // object is left as it was.
        this.modelCache = ModelCacheContext.getOrCreate(this.modelId, true);
        return this.modelCache;
    }

    // 模型对象
    private DynamicObject model = null;

    /**
     * 获取模型对象
     * @return 模型对象
     */
    @Override
    public DynamicObject getModel() {
        // The model id is read from the cache's model object, not from the modelId field.
        if (this.model == null)
            this.model = BusinessDataServiceHelper.loadSingleFromCache(this.getModelCache().getModelobj().getId(), "epm_model");

        return this.model;
    }

    // 维度Map
    private final Map<Long, DynamicObject> dimensionsMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * 获取维度对象
     * @param dimensionId 维度ID
     * @return 维度对象
     */
    @Override
    public DynamicObject getDimension(@NotNull Long dimensionId) {
        // Each dimension is loaded once per RunData; if the load returns null, computeIfAbsent
        // stores nothing, so the next call tries again.
        return this.dimensionsMap.computeIfAbsent(dimensionId, f ->BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension"));
    }

    // 用户ID
    private Long userId = null;

    /**
     * 获取用户ID
     * @return 用户ID
     */
    @Override
    public Long getUserId() {
        // Fetched once, so every later call gets the same user even if the current user changes.
        if (this.userId == null)
            this.userId = UserUtils.getUserId();

        return this.userId;
    }

    // 当前时间
    private Date time = null;

    /**
     * 获取当前时间
     * @return 当前时间
     */
    @Override
    public Date getTime() {
        // Fixed at the first call, so all callers in the run share one timestamp.
        if (this.time == null)
            this.time = new Date();
        return time;
    }

    // 默认币别ID
    private Long currencyId = null;

    /**
     * 获取默认币别ID
     * @return 默认币别ID
     */
    @Override
    public Long getDefaultCurrency() {
        // Example: if the currency dimension has a CNY member with id 123, 123 is cached. If the
        // dimension or member is missing, 0L is cached instead, so the lookup is not repeated.
        if (this.currencyId == null) {
            // 获取币别维度
            Dimension dimension = this.getModelCache().getDimension(SysDimensionEnum.Currency.getNumber());

            if (dimension != null) {
                // 获取人民币成员
                Member member = dimension.getMember("CNY");
                if (member != null)
                    this.currencyId = member.getId();
            }

            if (this.currencyId == null)
                this.currencyId = 0L;
        }

        return this.currencyId;
    }

    // 随机数Random
    private SecureRandom random = new SecureRandom();

    /**
     * 获取随机数值
     * @return 随机数值
     */
    @Override
    public int getRandomVal() {
        // Bound 99999 is exclusive, so values range from 0 to 99998.
        return this.random.nextInt(99999);
    }

    // 默认业务模型
    private DynamicObject busModel = null;

    /**
     * 获取默认业务模型
     * @return 默认业务模型
     */
    @Override
    public DynamicObject getDefaultBusModel() {
        // A null result is not remembered, so the lookup repeats on the next call until it returns
        // an object.
        if (this.busModel == null)
            this.busModel = BusinessModelServiceHelper.getInstance().getDefaultBusModel(this.getModel().getLong("id"), null);
        return this.busModel;
    }

    // 默认数据集
    private DynamicObject dataset = null;
    /**
     * 获取默认数据集
     * @return 默认数据集
     */
    @Override
    public DynamicObject getDefaultDataset() {
        if (this.dataset == null) {
            // Like the business model, a null result leaves the field null and is reloaded next
            // time.
            this.dataset = DataSetServiceHelper.loadDefault(this.getModel().getLong("id"));
        }
        return this.dataset;
    }

    // EAS期间
    private EASPeriod easPeriod = null;

    /**
     * 获取EAS期间
     * @return EAS期间
     */
    @Override
    public EASPeriod getEASPeriod() {
        // An empty EASPeriod is created on first use and the same instance is then shared by every
        // caller.
        if (this.easPeriod == null)
            this.easPeriod = new EASPeriod();

        return this.easPeriod;
    }

    // 是否存在自定义报表期间维度
    private boolean hasCustomPeriodDim = false;

    /**
     * 设置是否拥有自定义报表期间维度
     * @param hasCustomPeriodDim 自定义报表期间维度
     */
    @Override
    public void setHasCustomPeriodDim(boolean hasCustomPeriodDim) {
        this.hasCustomPeriodDim = hasCustomPeriodDim;
    }

    /**
     * 获取是否拥有自定义报表期间维度
     * @return 是否拥有自定义报表期间维度
     */
    @Override
    public boolean hasCustomPeriodDim() {
        return this.hasCustomPeriodDim;
    }

    // 维度ID记录：[EAS ID  PC的ID]
    private final Map<String, Long> dimIdMap = new ConcurrentHashMap<>();

    // 维度编码记录：[EAS编码  PC编码]
    private final Map<String, String> dimNumMap = new ConcurrentHashMap<>();

    // 反向维度ID记录：[PC的ID  EAS ID]
    private final Map<Long, String> newDimIdMap = new ConcurrentHashMap<>();

    // 反向维度编码记录：[PC编码  EAS编码]
    private final Map<String, String> newDimNumMap = new ConcurrentHashMap<>();

    /**
     * 获取维度编码Map
     * @return 维度编码Map
     */
    @Override
    public Map<String, String> getDimNumMap() {
        return this.dimNumMap;
    }

    /**
     * 获取新维度编码Map
     * @return 新维度编码Map
     */
    @Override
    public Map<String, String> getNewDimNumMap() {
        return this.newDimNumMap;
    }

    /**
     * 添加旧版维度与新版维度ID映射关系
     * @param oldDimId 旧版维度ID（EAS长ID）
     * @param oldDimNumber 旧版维度标识（编码）
     * @param newDimId 新版维度ID
     * @param newDimNumber 新版维度编码
     */
    @Override
    public void addDimMapping(@NotNull String oldDimId, @NotNull String oldDimNumber, @NotNull Long newDimId, @NotNull String newDimNumber) {
        // All four maps are written together so forward and reverse lookups agree. Re-adding old
        // id "a" with new id 2 after 1 moves a->2 forward, but the reverse entry 1->a stays.
        // ConcurrentHashMap rejects null keys and values with NullPointerException.
        this.dimIdMap.put(oldDimId, newDimId);
        this.newDimIdMap.put(newDimId, oldDimId);

        this.dimNumMap.put(oldDimNumber, newDimNumber);
        this.newDimNumMap.put(newDimNumber, oldDimNumber);
    }

    /**
     * 获取旧版维度ID
     * @param newDimId 新版维度ID
     * @return 旧版维度ID
     */
    @Override
    public String getOldDimId(Long newDimId) {
        // Null when this new id was never mapped.
        return this.newDimIdMap.get(newDimId);
    }

    /**
     * 获取旧版维度编码
     * @param newDimNumber 新版维度编码
     * @return 旧版维度编码
     */
    @Override
    public String getOldDimNumber(String newDimNumber) {
        return this.newDimNumMap.get(newDimNumber);
    }

    /**
     * 获取新版维度ID
     * @param oldDimId 旧版维度ID（EAS长ID）
     * @return 新版维度ID
     */
    @Override
    public Long getNewDimId(String oldDimId) {
        return this.dimIdMap.get(oldDimId);
    }

    /**
     * 获取新版维度编码
     * @param oldDimNumber 旧版维度编码
     * @return 新版维度编码
     */
    @Override
    public String getNewDimNumber(String oldDimNumber) {
        return this.dimNumMap.get(oldDimNumber);
    }

    // 维度对应的成员ID记录：[维度编码  新-原]
    private final Map<String, Map<String, NewMember>> idMappingMap = new ConcurrentHashMap<>();

    /**
     * 获取EAS成员ID与导入成员ID映射关系
     * @return map key 维度number
     */
    @Override
    public Map<String, Map<String, NewMember>> getIdMappingMap() {
        return idMappingMap;
    }

    // 维度对应的成员编码记录：[维度编码  新-原]
    private final Map<String, Map<String, NewMember>> numberMappingMap = new ConcurrentHashMap<>();

    // 期间ID映射
    private Map<String, PeriodMember> periodIdMemberMap;
    // 场景ID与场景类型映射
    private Map<String, String> scenrioIdTypeMap;

    /**
     * 获取EAS成员Number与导入成员Number映射关系
     * @return map key 维度number
     */
    @Override
    public Map<String, Map<String, NewMember>> getNumberMappingMap() {
        return this.numberMappingMap;
    }

    /**
     * 添加成员映射关系，任一映射为空时不添加
     * @param dimNumber 维度标识（编码）
     * @param memberIdMapping 成员ID记录：新-原
     * @param memberNumMapping 成员编码记录：新-原
     */
    @Override
    public void addMemberMapping(@NotNull String dimNumber,
                                 @NotNull Map<String, NewMember> memberIdMapping,
                                 @NotNull Map<String, NewMember> memberNumMapping){

        // Both maps are added together or not at all, so a dimension never gets an id mapping
        // without a number mapping.
        if (memberIdMapping.isEmpty() || memberNumMapping.isEmpty())
            return ;

        // 维度对应的成员ID记录
        Map<String, NewMember> idsMap = this.getIdMappingMap().computeIfAbsent(dimNumber, f -> Maps.newLinkedHashMap());
        idsMap.putAll(memberIdMapping);

        // 维度编码对应的成员编码记录
        Map<String, NewMember> numsMap = this.getNumberMappingMap().computeIfAbsent(dimNumber, f -> Maps.newLinkedHashMap());
        numsMap.putAll(memberNumMapping);
    }

    @Override
    public Long getIdByMapping(String dimNumber, String idOrNumber) {
        // The argument may be an EAS id or number: the id map is tried first, then the number map.
        // Example: "P01" absent from the id map but present in the number map yields that member's
        // id.
        Long newId = null;

        NewMember newMember = this.getMappingValue(dimNumber, idOrNumber, this.getIdMappingMap());
        if (newMember != null)
            newId = newMember.getId();

        // 如果没找到，再从编码中找
        if (newId == null) {
            newMember = this.getMappingValue(dimNumber, idOrNumber, this.getNumberMappingMap());
            if (newMember != null)
                newId = newMember.getId();
        }

        return newId;
    }

    @Override
    public String getNumberByMapping(String dimNumber, String idOrNumber) {
        String newNumber = null;

        // Same two-stage lookup as getIdByMapping, returning the member number instead.
        NewMember newMember = this.getMappingValue(dimNumber, idOrNumber, this.getIdMappingMap());
        if (newMember != null)
            newNumber = newMember.getNumber();

        // 如果没找到，再从编码中找
        if (newNumber == null) {
            newMember = this.getMappingValue(dimNumber, idOrNumber, this.getNumberMappingMap());
            if (newMember != null)
                newNumber = newMember.getNumber();
        }

        return newNumber;
    }

    /**
     * 获取新-原值
     * @param dimNumber 维度标识（编码）
     * @param memberIdOrNumber 成员ID或编码
     * @param mappingMap 映射关系
     * @return 新-原值
     */
    private NewMember getMappingValue(String dimNumber, String memberIdOrNumber, Map<String, Map<String, NewMember>> mappingMap){
        // Both mapping maps are ConcurrentHashMaps, so a null dimNumber throws
        // NullPointerException here instead of returning null.
        Map<String, NewMember> idsMap = mappingMap.get(dimNumber);
        if (idsMap != null) {
            return idsMap.get(memberIdOrNumber);
        }
        return null;
    }

    /**
     * 获取期间ID与期间映射关系
     * @return Map<String, PeriodMember>
     */
    @Override
    public Map<String, PeriodMember> getPeriodIdMemberMap() {
        // Null until setPeriodIdMemberMap is called; the map set is stored as given, not copied.
        return this.periodIdMemberMap;
    }

    /**
     * 设置期间ID与期间映射关系
     * @param periodIdMemberMap 期间ID与期间映射
     */
    @Override
    public void setPeriodIdMemberMap(Map<String, PeriodMember> periodIdMemberMap) {
        this.periodIdMemberMap = periodIdMemberMap;
    }

    /**
     * 获取业务场景ID与场景类型映射关系
     * @return Map<String, String>
     */
    @Override
    public Map<String, String> getScenrioIdTypeMap() {
        return this.scenrioIdTypeMap;
    }

    /**
     * 设置业务场景ID与场景类型映射关系
     * @param scenrioIdTypeMap 业务场景ID与场景类型映射关系
     */
    @Override
    public void setScenrioIdTypeMap(Map<String, String> scenrioIdTypeMap) {
        // Stores the caller's map as is; later changes by the caller are visible here.
        this.scenrioIdTypeMap = scenrioIdTypeMap;
    }

    // 成功数量
    private Long successCount = 0L;

    // 保存一个日志
    private EasDataUpgradeLog easDataUpgradeLog;

    // 暂存详情行
    private List<EasDataUpgradeDetail> easDataUpgradeDetails;

    /**
     * 获取成功数量
     * @return 成功数量
     */
    @Override
    public Long getSuccessCount() {
        return successCount;
    }

    /**
     * 设置成功数量
     * @param successCount 成功数量
     */
    @Override
    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }
    /**
     * 增加成功数量
     * @param successCount 增加的数量
     */
    @Override
    public void setSuccessCountIncr(Long successCount) {
        // Adds to the running total; a null argument fails on unboxing.
        this.successCount += successCount;
    }

    /**
     * 获取EAS数据迁移日志实体
     * @return EAS数据迁移日志实体
     */
    @Override
    public EasDataUpgradeLog getEasDataUpgradeLog() {
        // Created on first use with the current user, the current time and the modelId at that
        // moment. If modelId is set only afterwards, the log keeps a null model id.
        if (this.easDataUpgradeLog == null) {
            this.easDataUpgradeLog = new EasDataUpgradeLog();
            this.easDataUpgradeLog.setCreater(this.getUserId());
            this.easDataUpgradeLog.setCreatedate(TimeServiceHelper.now());
            this.easDataUpgradeLog.setModelId(this.getModelId());
        }
        return easDataUpgradeLog;
    }

    /**
     * 设置EAS数据迁移日志实体
     * @param easDataUpgradeLog EAS数据迁移日志实体
     */
    @Override
    public void setEasDataUpgradeLog(EasDataUpgradeLog easDataUpgradeLog) {
        // Setting null makes the next getEasDataUpgradeLog call build a fresh log.
        this.easDataUpgradeLog = easDataUpgradeLog;
    }

    /**
     * 获取EAS数据迁移日志详情集合
     * @return EAS数据迁移日志详情集合
     */
    @Override
    public List<EasDataUpgradeDetail> getEasDataUpgradeDetails() {
        // Both this getter and the add method create the list lazily, so callers never receive
        // null.
        if (this.easDataUpgradeDetails == null)
            this.easDataUpgradeDetails = new ArrayList<>(10);
        return easDataUpgradeDetails;
    }

    /**
     * 新增EAS数据迁移日志详情数据
     * @param easDataUpgradeDetail EAS迁移日志详情数据
     */
    @Override
    public void addEasDataUpgradeDetails(EasDataUpgradeDetail easDataUpgradeDetail) {
        if (this.easDataUpgradeDetails == null)
            this.easDataUpgradeDetails = new ArrayList<>(10);
        this.easDataUpgradeDetails.add(easDataUpgradeDetail);
    }

    @Override
    public void clearEasDataUpgradeDetails() {
        // Clears in place, so callers holding the list see it emptied and can keep using it.
        if (this.easDataUpgradeDetails != null)
            this.easDataUpgradeDetails.clear();
    }

    // 业务组织EAS ID 对应 导入使用主键id
    private Map<String, String> bgOrgUnits = new ConcurrentHashMap<>();

    /**
     * 业务组织EAS ID 对应 导入使用主键id
     * @return 业务组织EAS ID 对应 导入使用主键id
     */
    @Override
    public Map<String, String> getBgOrgUnits() {
        // These getters hand out the live maps, so callers fill them directly.
        return bgOrgUnits;
    }

    // 基础数据EAS ID 对应 导入使用number
    private Map<String, String> baseOrgUnits = new ConcurrentHashMap<>();

    /**
     * 基础数据EAS ID 对应 导入使用number
     * @return 基础数据EAS ID 对应 导入使用number
     */
    @Override
    public Map<String, String> getBaseOrgUnits() {
        return baseOrgUnits;
    }

    // 管控组织长ID 对应 导入使用主键id
    private Map<String, String> unionIds = new ConcurrentHashMap<>();

    /**
     * 管控组织长ID 对应 导入使用主键id
     * @return 管控组织长ID 对应 导入使用主键id
     */
    @Override
    public Map<String, String> getUnionIds() {
        return unionIds;
    }

    // 管控组织长ID 对应 导入使用编码
    private Map<String, String> baseUnionIds = new ConcurrentHashMap<>();

    /**
     * 管控组织长ID 对应 导入使用编码
     * @return 管控组织长ID 对应 导入使用编码
     */
    @Override
    public Map<String, String> getBaseUnionIds() {
        return baseUnionIds;
    }

    // 管控组织长ID 对应 组织ID
    private Map<String, Long> unionIdViewIdMap = new HashMap<>(16);

    /**
     * 管控组织长ID 对应 组织ID
     * @return 管控组织长ID 对应 组织ID
     */
    @Override
    public Map<String, Long> getUnionIdViewIdMap() {
        return unionIdViewIdMap;
    }

    @Override
    public void setUnionIdViewIdMap(Map<String, Long> unionIdViewIdMap) {
        // Replaces the map object; holders of the previous map no longer see updates.
        this.unionIdViewIdMap = unionIdViewIdMap;
    }

}
