/*
 * Carries one report-process query scope: a model, an entity view, a period, data type and
 * version, and a list of template-entity pairs. Its methods reshape that list by expanding each
 * range other than VALUE_10 into entity members through MemberHelper against the entity view,
 * giving a flat entity id set, a map per pair, a map per template and an entity-to-range map.
 * getQuerySql joins the period, data type and version filters with the template ids and expanded
 * entity ids into one ReportProcess select.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class BaseRptProcessRequest {

    private Long modelId;

    /**
     * 组织机构视图id
     */
    private Long entityViewId;

    private Long periodId;
    private Long dataTypeId;
    private Long versionId;

    private IModelCacheHelper modelCacheHelper;
    /**
     * Resolves the helper from modelId on the first call and keeps it; the getter and setter are
     * both synchronized, so they never interleave. The expansion methods below call
     * ModelCacheContext.getOrCreate themselves, so a helper injected through the setter does not
     * reach them.
     */
    public synchronized IModelCacheHelper getModelCacheHelper(){
        if( modelCacheHelper == null ){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId );
        }
        return modelCacheHelper;
    }

    public synchronized void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }


    /**
     * Only stored and exposed here; no method of this class reads it.
     */
    private boolean hasDisableEntity = false;

    public boolean isHasDisableEntity() {
        return hasDisableEntity;
    }

    public void setHasDisableEntity(boolean hasDisableEntity) {
        this.hasDisableEntity = hasDisableEntity;
    }

    private List<TemplateEntityDto> templateEntityDtoList;

    /**
     * The list is kept by reference, not copied. getTemplateIdSet, getEntityIdSet,
     * getEntityRangeMap and getQuerySql iterate it without a null check, while the two map
     * builders return an empty map for a null or empty list.
     */
    public BaseRptProcessRequest(Long modelId, Long entityViewId, Long periodId, Long dataTypeId, Long versionId, @NotNull List<TemplateEntityDto> templateEntityDtoList) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtoList = templateEntityDtoList;
    }


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public List<TemplateEntityDto> getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public void setTemplateEntityDtoList(List<TemplateEntityDto> templateEntityDtoList) {
        this.templateEntityDtoList = templateEntityDtoList;
    }

    /**
     * Returns a new mutable list whose only element is this same request, not a copy of it.
     */
    public List<BaseRptProcessRequest> toList(){
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        result.add( this );
        return result;
    }

    /**
     * Joins the three ids with '#': period 1, data type 2 and version 3 give "1#2#3", and a null
     * id appears as the text null.
     */
    public String getPdvStr(){
        return periodId + "#" + dataTypeId + "#" + versionId;
    }

    public Set<Long> getTemplateIdSet() {
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : this.templateEntityDtoList) {
            result.add(templateEntityDto.getTemplateId());
        }
        return result;
    }

    /**
     * A pair whose range equals RangeEnum.VALUE_10 contributes only its own entity id; any other
     * range contributes the members returned for that entity and range in the view. All pairs
     * merge into one set, so duplicate ids collapse.
     */
    public Set<Long> getEntityIdSet() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : this.templateEntityDtoList) {
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                result.add(templateEntityDto.getEntityId());
            } else {
                List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Member member : entityMemberByView) {
                    result.add(member.getId());
                }
            }
        }
        return result;
    }

    /**
     * Each distinct pair, by TemplateEntityDto equals, maps to one set, and equal pairs in the
     * list share it. Member lookups are memoised per call in entityRangeCache, and addAll copies
     * the cached ids, so later changes to a result set do not touch the cache or the other sets.
     */
    public Map<TemplateEntityDto, Set<Long>> getTemplateDtoEntityMap() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Map<TemplateEntityDto, Set<Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            return result;
        }
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        String entityViewIdStr = String.valueOf(this.entityViewId);
        for (TemplateEntityDto templateEntityDto : this.templateEntityDtoList) {
            Set<Long> entityIds = result.computeIfAbsent(templateEntityDto, t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                // The key is the plain concatenation of view id, entity id and range: view 10,
                // entity 5 and range 20 give "10520".
                String entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange();
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds == null) {
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId,
                            templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    cacheEntityIds = entityMemberByView.stream().map(e -> e.getId()).collect(Collectors.toSet());
                    entityRangeCache.put(entityRangeCacheKey, cacheEntityIds);
                }
                entityIds.addAll(cacheEntityIds);
            }
        }
        return result;
    }

    /**
     * Same expansion as getTemplateDtoEntityMap, but keyed by template id, so every pair of one
     * template unions into one set. Expanded members whose number ends with "offsetentry" are
     * dropped; a VALUE_10 entity is added as is, without that filter.
     */
    public Map<Long, Set<Long>> getTemplateEntityMap() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            return result;
        }
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        String entityViewIdStr = String.valueOf(this.entityViewId);
        for (TemplateEntityDto templateEntityDto : this.templateEntityDtoList) {
            Set<Long> entityIds = result.computeIfAbsent(templateEntityDto.getTemplateId(), t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                String entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange();
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds == null) {
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId,
                            templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    cacheEntityIds = entityMemberByView.stream().filter(e-> !e.getNumber().endsWith("offsetentry")).map(e -> e.getId()).collect(Collectors.toSet());
                    entityRangeCache.put(entityRangeCacheKey, cacheEntityIds);
                }
                entityIds.addAll(cacheEntityIds);
            }
        }
        return result;
    }


    /**
     * Keyed by entity id alone, so when two pairs share an entity with different ranges, the later
     * one in the list wins.
     */
    public Map<Long, Integer> getEntityRangeMap() {
        Map<Long, Integer> result = new HashMap<>(16);
        for (TemplateEntityDto templateEntityDto : this.templateEntityDtoList) {
            result.put(templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
        }
        return result;
    }

    /**
     * Period, data type and version are bound as parameters. The template and entity IN filters
     * are appended only when their sets are non-empty, so an empty set widens the query instead of
     * matching nothing. Entity ids come from getEntityIdSet, already expanded to members, and rows
     * come back newest creation date first.
     */
    public SqlBuilder getQuerySql() {
        SqlBuilder sqlBuilder = ReportProcess.getSelectAllFieldSql();
        sqlBuilder.append(" where fperiod = ? ", periodId);
        sqlBuilder.append(" and fdatatype = ? ", dataTypeId);
        sqlBuilder.append(" and fversion = ? ", versionId);

        Set<Long> templateIdSet = this.getTemplateIdSet();
        Set<Long> entityIdSet = this.getEntityIdSet();
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("ftemplate", templateIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            sqlBuilder.append(" and");
            sqlBuilder.appendIn("fentity", entityIdSet.toArray());
        }

        // 降序排列
        sqlBuilder.append(" order by fcreatedate desc");

        return sqlBuilder;
    }

}
