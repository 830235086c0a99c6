/*
 * Wraps one warning-scheme row map, keyed by column names such as fid and fmodel, and converts and
 * caches the ids and message on first use. Callers fill in the organisation ranges, dimension
 * entries and receivers; the rule is created empty with the scheme. buildOrgIds must run after all
 * addOrgRange calls. It expands each included or excluded organisation by its range, removes the
 * excluded ids, and leaves orgMap holding only the remaining ids at the ONLY range.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;

public class ControlWarningScheme {
    private Map<String, Object> schemeData = null;

    public ControlWarningScheme(Map<String, Object> ms) {
        this.schemeData = ms;
    }

    private Long id = null;

    /**
     * The converted id is cached after the first call; a null result is not cached, so the map is
     * read again on the next call.
     */
    public Long getId() {
        if (id == null) {
            id = IDUtils.toLong(schemeData.get("fid"));
        }
        return id;
    }

    public String getNumber() {
        return String.valueOf(schemeData.get("fnumber"));
    }

    private Long modelId = null;

    public Long getModelId() {
        if (modelId == null) {
            modelId = IDUtils.toLong(schemeData.get("fmodel"));
        }
        return modelId;
    }

    private Long bussModelId = null;

    public Long getBussModelId() {
        if (bussModelId == null) {
            bussModelId = IDUtils.toLong(schemeData.get("fbusinessmodel"));
        }
        return bussModelId;
    }

    private Long warnningRuleId = null;

    public Long getWarnningRuleId() {
        if (warnningRuleId == null) {
            warnningRuleId = IDUtils.toLong(schemeData.get("fwarnningrule"));
        }
        return warnningRuleId;
    }

    /**
     * Combines the model id and business-model id into the key used to look up the business model.
     */
    public Long getModelKey() {
        return BizModel.getKey(getModelId(), getBussModelId());
    }


    private Set<Long> dimensionIds = Sets.newHashSet();

    public Set<Long> getDimensionIds() {
        return dimensionIds;
    }

    private Map<Long, Integer> orgMap = Maps.newHashMap();
    private Map<Long, Integer> excludeOrgMap = Maps.newHashMap();

    /**
     * Returns a new list of the organisation keys, so changing it does not affect the scheme.
     */
    public List<Long> getOrgIds() {
        if (orgMap.isEmpty()) {
            return Lists.newArrayList();
        }
        return new ArrayList<>(this.orgMap.keySet());
    }

    /**
     * Adding an organisation again replaces its earlier range in the same map.
     */
    public void addOrgRange(Long org, Integer range, boolean isexclude) {
        if (isexclude) {
            this.excludeOrgMap.put(org, range);
        } else {
            this.orgMap.put(org, range);
        }
    }


    /**
     * Returns without change if the model has no cache. Organisations missing from the entity
     * dimension are dropped. Because of the replacement at the end, calling it twice only
     * re-expands ids that are already at the ONLY range.
     */
    public void buildOrgIds() {
        IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(getModelId());
        if (cachehelper == null) {
            return;
        }
        Dimension orgDim = cachehelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Long viewId = null;
        // Without a business model the default view 0 is used; a business model with no view for
        // the entity dimension also falls back to 0.
        if (IDUtils.isNull(getBussModelId())) {
            viewId = 0L;
        } else {
            // 取业务模型下维度方案
            viewId = cachehelper.getViewByBusModelAndDimNumber(getBussModelId(), SysDimensionEnum.Entity.getNumber());
        }
        if (viewId == null) {
            viewId = 0L;
        }
        Set<Long> orgIds = new LinkedHashSet<>(16);
        queryOrgIds(cachehelper, orgDim, orgMap, orgIds, viewId);

        Set<Long> excludeOrgIds = new HashSet<>(16);
        queryOrgIds(cachehelper, orgDim, excludeOrgMap, excludeOrgIds, viewId);

        orgMap.clear();
        excludeOrgMap.clear();
        // Included ids keep the order in which they were expanded, because orgIds is a
        // LinkedHashSet.
        for (Long orgId : orgIds) {
            if (!excludeOrgIds.contains(orgId)) {
                this.addOrgRange(orgId, RangeEnum.ONLY.getIndex(), false);
            }
        }
    }

    /**
     * For each organisation in the given map, fetches the members its range covers in the given
     * view and adds their ids to orgIds. Organisations that are not found in the dimension are
     * skipped.
     */
    public void queryOrgIds(IModelCacheHelper cachehelper, Dimension orgDim, Map<Long, Integer> orgMap, Set<Long> orgIds, Long viewId) {
        Member m = null;
        List<Member> members = null;
        for (Map.Entry<Long, Integer> entry : orgMap.entrySet()) {
            m = orgDim.getMember(entry.getKey());
            if (m != null) {
                members = ModelCacheServiceHelper.getMember(cachehelper.getModelobj(), SysDimensionEnum.Entity.getNumber(), viewId, m.getNumber(), entry.getValue());
                if (members != null) {
                    members.forEach(f -> {
                        orgIds.add(f.getId());
                    });
                }
            }
        }
    }


    private Map<Long, ControlWarningSchemeEntry> entrys = Maps.newHashMap();

    public Map<Long, ControlWarningSchemeEntry> getEntrys() {
        return entrys;
    }

    /**
     * Groups member ids first by entity id, then by dimension id. range is not stored, and a
     * member id added twice appears twice in the list.
     */
    public void addMember(Long entityId, Long dimensionid, Long memberid, Integer range) {
        ControlWarningSchemeEntry entry = this.getEntrys().computeIfAbsent(entityId, f ->
            new ControlWarningSchemeEntry()
        );
        entry.getMemberMap().computeIfAbsent(dimensionid, f ->
            Lists.newArrayList()
        ).add(memberid);
    }

    private String messageRule = null;

    public String getMessageRule() {
        if (messageRule == null) {
            messageRule = (String) schemeData.get("fwarnningmsg");
        }
        return messageRule;
    }


    private ControlWarningRule rule = new ControlWarningRule();

    public ControlWarningRule getRule() {
        return rule;
    }

    private Map<String, List<ControlWarningReceiver>> receivers = Maps.newHashMap();

    public Map<String, List<ControlWarningReceiver>> getReceivers() {
        return receivers;
    }

}
