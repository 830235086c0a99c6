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
     * 当前用户在业务模型下有读权限的组织
     */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long bizModel) {
        if (IDUtils.isEmptyLong(modelId)) {
            return new HashSet<>(0);
        }
        Set<Long> ids = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModel, true);
        return ids == null ? new HashSet<>(0) : ids;
    }
}
