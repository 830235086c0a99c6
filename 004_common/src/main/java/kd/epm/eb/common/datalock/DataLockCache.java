/*
 * Gives one model its own copy of the data lock table and answers whether a cell is locked. Build
 * instances with init, since it sets the model id, the member cache helper that checkLock needs,
 * and a JSON-copied version of the table that DataLockCacheHelper returns. The table is keyed by
 * year_currency_version, then by entity number, and holds the set of locked period numbers.
 */
package kd.epm.eb.common.datalock;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class DataLockCache {

    private Map<String/*year_currency_version*/, Map<String/*entity*/, Set<String>>> dataLockMap;
    private Long modelId;
    private IModelCacheHelper modelCacheHelper;

    public Map<String, Map<String, Set<String>>> getDataLockMap() {
        return dataLockMap;
    }

    public void setDataLockMap(Map<String, Map<String, Set<String>>> dataLockMap) {
        this.dataLockMap = dataLockMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public static DataLockCache init(Long modelId){
        DataLockCache dataLockCache = new DataLockCache();
        dataLockCache.setModelId(modelId);
        dataLockCache.setModelCacheHelper(ModelCacheContext.getOrCreate(modelId));

        Map<String, Map<String, Set<String>>> dataLock = DataLockCacheHelper.getDataLock(modelId);
        // A null table stays null, and checkLock treats it as having no locks.
        if (dataLock != null){
            // deep copy so the shared cache is not modified
            String jsonString = JsonUtils.getJsonString(dataLock);
            dataLock = JsonUtils.readValue(jsonString, new TypeReference<Map<String, Map<String, Set<String>>>>(){});
        }
        dataLockCache.setDataLockMap(dataLock);
        return dataLockCache;
    }

    /**
     * memberMap must not be null; it maps dimension numbers to member numbers, and a missing or
     * empty year, currency, version, entity or period value means the cell is not locked.
     */
    public boolean checkLock(Map<String, String> memberMap){
        if (MapUtils.isEmpty(dataLockMap)) return false;
        String yearNumber = memberMap.get(SysDimensionEnum.Year.getNumber());
        String currencyNumber = memberMap.get(SysDimensionEnum.Currency.getNumber());
        String versionNumber = memberMap.get(SysDimensionEnum.Version.getNumber());
        String entityNumber = memberMap.get(SysDimensionEnum.Entity.getNumber());
        String periodNumber = memberMap.get(SysDimensionEnum.Period.getNumber());

        if (StringUtils.isEmpty(yearNumber) || StringUtils.isEmpty(currencyNumber) || StringUtils.isEmpty(versionNumber) || StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(periodNumber)) return false;
        String firstKey = yearNumber + "_" + currencyNumber + "_" + versionNumber;

        Map<String, Set<String>> secondMap = dataLockMap.get(firstKey);
        // This lookup runs before the emptiness check, so modelCacheHelper must be set even when
        // no lock exists for this key.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        if (MapUtils.isNotEmpty(secondMap)){
            // walk up the entity tree; a lock on any ancestor applies
            while (member != null){
                // Example: with {"FY24_CNY_V1": {"E01": {"P03"}}}, entity E0101 whose parent is
                // E01 and period P03, E0101 has no entry, the loop moves up to E01, finds P03
                // there and returns true; the loop ends when getMember returns null for a parent
                // id.
                Set<String> thirdMap = secondMap.get(member.getNumber());
                if (CollectionUtils.isNotEmpty(thirdMap) && thirdMap.contains(periodNumber)){
                    return true;
                }
                member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), member.getParentId());
            }
        }
        return false;
    }
}
