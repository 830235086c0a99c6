/*
 * Decides whether a member skips member checks, based on the dataset ids linked to a business
 * control range. getInstance loads those ids once, and ignore only reads the stored set.
 */
package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class IgnoreMembCheck4Account implements IIgnoreMembCheck {

    private Set<Long> refBusModelIds;

    public static IgnoreMembCheck4Account getInstance(Long bizCtrlRangeId){
        // 科目：按业务模型勾选来判断是否忽略名维度成员校验
        Set<Long> refBusModelIds = null;
        // A null or 0 range leaves the set null, so ignore returns false for every member.
        if (bizCtrlRangeId != null && !bizCtrlRangeId.equals(0L)) {
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
            refBusModelIds = new HashSet<>(dataSetIds);
        }
        return new IgnoreMembCheck4Account(refBusModelIds);
    }

    private IgnoreMembCheck4Account(Set<Long> refBusModelIds) {
        this.refBusModelIds = refBusModelIds;
    }

    /**
     * True only for a non-root member (parent id not 0) whose dataset id is outside the set; e.g.
     * set {5}, parent 3, dataset 7 gives true.
     */
    @Override
    public boolean ignore(Member dimMember) {
        // 科目：按业务模型勾选来判断是否忽略名维度成员校验
        return refBusModelIds != null
                && !dimMember.getParentId().equals(0L)
                && !refBusModelIds.contains(dimMember.getDatasetId());
    }
}
