/*
 * Carries one member reference: the model, dataset and dimension, the member ids and member type,
 * and the resource and resource id that refer to them. It also holds range sets for each member, a
 * Long-to-Long view map and extra text for each member. Every constructor first runs the
 * five-argument one, which rejects a null model, dataset, dimension, resource or resource id; the
 * other constructors only add member ids, a member type or range sets. mergeExtInfo folds extra
 * info into the stored map, and getQuoteKey builds a cached string key from the identifying
 * fields.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class MemberQuoteDao implements Serializable {

    private static final long serialVersionUID = -6806226553016918208L;

    private Long modelId;

    private Long datasetId;

    private Long dimensionId;

    private Set<Long> memberIds;

    private Map<Long, Set<Integer>> memberRangeMap = new LinkedHashMap<>(16);

    private Map<Long, Long> memberViewMap = new LinkedHashMap<>(16);

    private Map<Long, Map<String, String>> extInfo = null;

    private MemberTypeEnum memberType;

    private MemberQuoteResourceEnum resource;

    private Long resourceId;

    public static final String EXT_TYPE_OFFSET = "offset";

    {
        memberType = MemberTypeEnum.MEMBER;
        // Runs before any constructor body, so every instance starts with member type MEMBER and
        // an empty insertion-ordered member set that constructors then add to.
        memberIds = new LinkedHashSet<>();
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, @NotNull MemberQuoteResourceEnum resource, @NotNull Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        this.resource = resource;
        this.resourceId = resourceId;
        // The fields are assigned before these checks, but a null value still aborts construction
        // with an exception.
        if (modelId == null) {
            throw new KDBizException("modelId is null.");
        }
        if (datasetId == null) {
            throw new KDBizException("datasetId is null.");
        }
        if (dimensionId == null) {
            throw new KDBizException("dimensionId is null.");
        }
        if (resource == null) {
            throw new KDBizException("resource is null.");
        }
        if (resourceId == null) {
            throw new KDBizException("resourceId is null.");
        }
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, @NotNull MemberQuoteResourceEnum resource, @NotNull Long resourceId, @NotNull Map<Long, Set<Integer>> memberRangeMap) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // Replaces the default empty map with the caller's map object itself, so later changes
        // made through either reference are shared.
        this.memberRangeMap = memberRangeMap;
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, @NotNull Long memberId, @NotNull MemberQuoteResourceEnum resource, @NotNull Long sourceId) {
        this(modelId, datasetId, dimensionId, resource, sourceId);
        // The id is added only when IDUtils.isNotNull accepts it; otherwise the set stays empty.
        if (IDUtils.isNotNull(memberId)) {
            memberIds.add(memberId);
        }
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, @NotNull Long memberId, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource, @NotNull Long sourceId) {
        this(modelId, datasetId, dimensionId, resource, sourceId);
        if (IDUtils.isNotNull(memberId)) {
            memberIds.add(memberId);
        }
        this.memberType = memberType;
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, Collection<Long> memberIds, @NotNull MemberQuoteResourceEnum resource, @NotNull Long sourceId) {
        this(modelId, datasetId, dimensionId, resource, sourceId);
        if (memberIds != null && !memberIds.isEmpty()) {
            this.memberIds.addAll(memberIds);
        }
    }

    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, Collection<Long> memberIds, @NotNull MemberQuoteResourceEnum resource, @NotNull Long sourceId, @NotNull Map<Long, Set<Integer>> memberRangeMap) {
        this(modelId, datasetId, dimensionId, resource, sourceId);
        if (memberIds != null && !memberIds.isEmpty()) {
            this.memberIds.addAll(memberIds);
        }
        if (this.memberRangeMap != null) {
            for (Map.Entry<Long, Set<Integer>> entry : memberRangeMap.entrySet()) {
                // For a new key, computeIfAbsent stores the caller's own set; addAll then merges
                // the same values into whichever set is stored.
                Set<Integer> integers = this.memberRangeMap.computeIfAbsent(entry.getKey(), t -> entry.getValue());
                integers.addAll(entry.getValue());
            }
        }
    }


    public MemberQuoteDao(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Long dimensionId, Collection<Long> memberIds, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resource, @NotNull Long sourceId) {
        this(modelId, datasetId, dimensionId, resource, sourceId);
        this.memberType = memberType;
        if (memberIds != null && !memberIds.isEmpty()) {
            this.memberIds.addAll(memberIds);
        }
    }

    public Map<Long, Set<Integer>> getMemberRangeMap() {
        return memberRangeMap;
    }

    public void setMemberRangeMap(Map<Long, Set<Integer>> memberRangeMap) {
        this.memberRangeMap = memberRangeMap;
    }

    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }

    public void setMemberViewMap(Map<Long, Long> memberViewMap) {
        this.memberViewMap = memberViewMap;
    }

    public void setModelId(@NotNull Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setDatasetId(@NotNull Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDimensionId(@NotNull Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    /**
     * Replaces the set reference. getMemberIds returns the stored set itself, so callers can add
     * to it directly.
     */
    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberType(@NotNull MemberTypeEnum quoteType) {
        this.memberType = quoteType;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setResource(@NotNull MemberQuoteResourceEnum resource) {
        this.resource = resource;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public void setResourceId(@NotNull Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setExtInfo(Map<Long, Map<String, String>> extInfo) {
        this.extInfo = extInfo;
    }

    public Map<Long, Map<String, String>> getExtInfo() {
        return extInfo;
    }

    /**
     * Null or empty input does nothing. An id with no stored entry takes the incoming inner map as
     * is. For a known id, each key is added, and an existing value is joined with ';', so {offset:
     * 1} merged with {offset: 2} becomes {offset: 1;2}.
     */
    public void mergeExtInfo(Map<Long, Map<String, String>> extInfo) {
        if (extInfo == null || extInfo.isEmpty()) {
            return;
        }
        if (getExtInfo() == null) {
            setExtInfo(new HashMap<>());
        }
        for (Map.Entry<Long, Map<String, String>> entry : extInfo.entrySet()) {
            // Entries whose id IDUtils.isNull flags, or whose inner map is null or empty, are
            // skipped.
            if (IDUtils.isNull(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Map<String, String> _extMap = getExtInfo().get(entry.getKey());
            if (_extMap == null) {
                getExtInfo().put(entry.getKey(), entry.getValue());
            } else {
                for (Map.Entry<String, String> memExt : entry.getValue().entrySet()) {
                    // Empty keys or values are dropped only while merging into an existing map; a
                    // newly stored inner map is kept unfiltered.
                    if (StringUtils.isEmpty(memExt.getKey()) || StringUtils.isEmpty(memExt.getValue())) {
                        continue;
                    }
                    String _extValue = _extMap.get(memExt.getKey());
                    if (_extValue == null) {
                        _extMap.put(memExt.getKey(), memExt.getValue());
                    } else {
                        _extMap.put(memExt.getKey(), _extValue + ';' + memExt.getValue());
                    }
                }
            }
        }
    }

    /**
     * Cache for getQuoteKey. It is transient, so it is not serialized and is rebuilt on first use
     * after deserialization.
     */
    private transient String quoteKey = null;

    /**
     * Joins model, dataset, dimension, member-type code, resource-type code and resource id with
     * '@', for example 1@2@3@T@R@4. Member ids, ranges and ext info are not part of the key, and
     * once built the key is not refreshed when a setter later changes one of these fields.
     */
    public String getQuoteKey() {
        if (quoteKey == null) {
            StringBuilder str = new StringBuilder();
            str.append(this.getModelId()).append('@').append(this.getDatasetId()).append('@');
            str.append(this.getDimensionId()).append('@').append(this.getMemberType().getType()).append('@');
            str.append(this.getResource().getType()).append('@').append(this.getResourceId());
            quoteKey = str.toString();
        }
        return quoteKey;
    }
}
