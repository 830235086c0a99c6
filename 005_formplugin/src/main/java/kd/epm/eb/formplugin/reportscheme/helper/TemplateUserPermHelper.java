/*
 * Collects the ids of users or user groups in the model's permission entries whose type equals
 * userType. The ids are returned in query order with duplicates and zero ids dropped.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 模板用户权限的公共方法
 */
public class TemplateUserPermHelper {

    private TemplateUserPermHelper() {
    }

    /**
     * 体系管理员中给定类型的用户或用户组（管理员本就有全部模板权限，不需要再分配）
     *
     * @param userType 用户类型：bos_user（用户）或 bos_usergroup（用户组）
     */
    public static Collection<? extends Long> getAdminUserOrGroups(String userType, Long modelId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // A null or zero model id, or an empty type, returns an empty set without running the
        // query.
        if (modelId == null || modelId == 0L || StringUtils.isEmpty(userType)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm",
                "modelpermentry.eusers as user, modelpermentry.etype as usertype",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // The query filters only by model, so the type is matched here. Rows with a zero user
            // id are skipped.
            if (userType.equals(row.getString("usertype")) && row.getLong("user") != 0L) {
                ids.add(row.getLong("user"));
            }
        }
        return ids;
    }
}
