/*
 * Returns the entity ids the current user may read under a business model, by delegating to the
 * dimension-member permission cache.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 组织维度的成员权限
 */
public class EntityDimPermHelper {

    /**
     * 当前用户在业务模型下有读权限的组织；null 为不受限（不校验组织权限，或用户是体系管理员）
     */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long bizModel) {
        // With no model it returns an empty set, which means no entity is readable, not that
        // access is unrestricted.
        if (IDUtils.isEmptyLong(modelId)) {
            return new HashSet<>(0);
        }
        return DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModel, true);
    }
}
