/*
 * Gives budget control the org-unit view type as an Integer, parsed from the view-type string of
 * OrgViewTypeEnum.IS_ORGUNIT, or null when that string is empty.
 */
package kd.epm.eb.control.utils;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算控制组织工具类
 */
public class BgControlOrgUtils {

    /**
     * 预算控制使用的组织视图：业务单元视图
     */
    public static Integer getOrgUnitType() {
        String viewType = OrgViewTypeEnum.IS_ORGUNIT.getViewType();
        if (StringUtils.isEmpty(viewType)) {
            return null;
        }
        return Integer.valueOf(viewType);
    }
}
