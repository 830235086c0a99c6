/*
 * Mutable state of one upgrade run. It holds the target model with its caches and defaults, the
 * EAS period, dimension and member mappings from old to new identifiers, period and scenario
 * lookups, organization and union id maps, a success counter, and the upgrade log with a list of
 * detail entries. Mappings must be registered with addDimMapping and addMemberMapping before the
 * lookup getters can resolve anything.
 */
package kd.epm.eb.business.easupgrade.face;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.easupgrade.impl.dao.EASPeriod;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeDetail;
import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.impl.dao.PeriodMember;
import kd.epm.eb.common.cache.IModelCacheHelper;

import org.jetbrains.annotations.NotNull;

public interface IRunData {
    
    void setModelId(@NotNull Long modelId);
    
    Long getModelId();
    
    IModelCacheHelper getModelCache();

    /**
     * Offers a rebuilt model cache as an alternative to getModelCache.
     */
    IModelCacheHelper getModelCacheByReBuilder();

    DynamicObject getModel();
    
    DynamicObject getDimension(@NotNull Long dimId);
    
    Long getUserId();
    
    Date getTime();
    
    DynamicObject getDefaultBusModel();
    
    DynamicObject getDefaultDataset();
    
    Long getDefaultCurrency();
    
    int getRandomVal();
    
    EASPeriod getEASPeriod();

    boolean hasCustomPeriodDim();

    void setHasCustomPeriodDim(boolean hasCustomPeriodDim);
    
    /**
     * Registers one source dimension against its target dimension; the old-to-new getters below
     * then resolve it in both directions.
     */
    void addDimMapping(@NotNull String sourceDimNumber, @NotNull String sourceDimName,
            @NotNull Long targetDimId, @NotNull String targetDimNumber);
    
    Map<String, String> getNewDimNumMap();

    Map<String, String> getDimNumMap();
    
    Long getNewDimId(String oldDimNumber);
    
    String getNewDimNumber(String oldDimNumber);
    
    String getOldDimId(Long newDimId);
    
    String getOldDimNumber(String newDimId);
    
    Map<String, Map<String, NewMember>> getIdMappingMap();
    
    Map<String, Map<String, NewMember>> getNumberMappingMap();

    /**
     * Stores the per-dimension member maps under the new dimension number, one keyed by id and one
     * by number, for getIdByMapping and getNumberByMapping.
     */
    void addMemberMapping(String newDimNumber, Map<String, NewMember> idMap,
            Map<String, NewMember> numberMap);
    
    Long getIdByMapping(String dimNumber, String memberNumer);
    
    String getNumberByMapping(String dimId, String memberNumer);

    Map<String, PeriodMember> getPeriodIdMemberMap();
    
    void setPeriodIdMemberMap(Map<String, PeriodMember> data);

    Map<String, String> getScenrioIdTypeMap();

    void setScenrioIdTypeMap(Map<String, String> data);

    Long getSuccessCount();

    /**
     * setSuccessCount replaces the total, while setSuccessCountIncr adds to it.
     */
    void setSuccessCount(Long success);

    void setSuccessCountIncr(Long successIncr);

    EasDataUpgradeLog getEasDataUpgradeLog();

    void setEasDataUpgradeLog(EasDataUpgradeLog easDataUpgradeLog);


    /**
     * Details build up across calls until clearEasDataUpgradeDetails empties the list, for example
     * after they are saved.
     */
    List<EasDataUpgradeDetail> getEasDataUpgradeDetails();
    void addEasDataUpgradeDetails(EasDataUpgradeDetail easDataUpgradeDetail);
    void clearEasDataUpgradeDetails();
    
    Map<String, String> getBgOrgUnits();

    Map<String, String> getBaseOrgUnits();

    Map<String, String> getUnionIds();
    Map<String, String> getBaseUnionIds();

    Map<String, Long> getUnionIdViewIdMap();

    void setUnionIdViewIdMap(Map<String, Long> data);


}
