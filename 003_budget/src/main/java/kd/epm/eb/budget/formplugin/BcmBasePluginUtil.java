/*
 * Static helpers shared by budget form plugins: clearing the period when the scenario changes,
 * checking a user's permission with a fallback for the report adjustment list, and building
 * lowercase F7 control keys. They keep no state; checkPermission is the only caller of
 * updataAdjustPerm.
 */
package kd.epm.eb.budget.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BcmBasePluginUtil {

    /**
     * Reacts only to a change of the scenario field. The model value is cleared first, and then
     * updateView redraws the period control so that the screen shows the empty value.
     */
    public static void propertyChanged(AbstractFormPlugin abstractFormPlugin, PropertyChangedArgs propertyChangedArgs){
        String name = propertyChangedArgs.getProperty().getName();
        // Skipped when the form also has a periodmul control, so forms with a multi-select period
        // keep their value.
        if ("scenario".equals(name) && abstractFormPlugin.getControl("period") != null && abstractFormPlugin.getControl("periodmul") == null) {
            abstractFormPlugin.getView().getModel().getDataEntity().set("period", null);
            abstractFormPlugin.getView().updateView("period");
        }
    }

    /**
     * 是系统分组接口权限和模型权限联动判断
     */
    public static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId) {
        // This JVM property decides which permission object is checked. A missing property counts
        // as false.
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        int is = 0;
        // In this mode the org object bos_org is checked with id 0, and the given dimObjId is
        // ignored.
        if (null != isGalaxySystem && isGalaxySystem.equalsIgnoreCase("true")) {
            //若是系统分组模型，校验操作组织
            is = PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
        } else {
            //判断菜单权限和模型权限
            is = PermissionServiceHelper.checkPermission(userId, "epm_model", dimObjId, appId, entityNum, permItemId);
        }
        // A result of 0 gets a second check through the adjustment-list fallback. Any other result
        // is returned as it is.
        if (0 == is) {
            //组合调整单据列表支持权限配置优化联动
            is = updataAdjustPerm(userId, dimObjId, appId, entityNum, permItemId, is);
        }
        return is;
    }

    /**
     * 组合调整单据列表支持权限配置优化联动
     */
    private static int updataAdjustPerm(long userId, long dimObjId, String appId, String entityNum, String permItemId, int is) {
        // Returns at once when the permission is already 1.
        if (is == 1) {
            //直接返回
            return is;
        } else {
            if ("bcm_rptadjust_list".equals(entityNum)) {
                //组合调整单据列表
                Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
                Map<String, List<String>> map = new HashMap<>();
                List<String> list = new ArrayList<String>();
                list.add(permItemId);
                map.put("bcm_rptadjust_list", list);
                appEntityPermItemMap.put(appId, map);
                // Tries the detail, merge and offset entry forms in that order. The first form
                // where the user holds this item grants the item directly on the list and yields
                // 1. For example, a user who holds it only on the offset form passes after two
                // failed checks.
                if (PermissionServiceHelper.checkPermission(userId, "bcm_model", dimObjId, appId, "bcm_rptadjustentry_djust", permItemId) == 1) {
                    //当前用户拥有 明细调整表权限并具备该权限的
                    PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", dimObjId, appEntityPermItemMap, true);
                    is = 1;
                    return is;
                } else if (PermissionServiceHelper.checkPermission(userId, "bcm_model", dimObjId, appId, "bcm_rptadjustentry_merge", permItemId) == 1) {
                    //当前用户拥有 合并调整表权限并具备该权限的
                    PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", dimObjId, appEntityPermItemMap, true);
                    is = 1;
                    return is;
                } else if (PermissionServiceHelper.checkPermission(userId, "bcm_model", dimObjId, appId, "bcm_rptadjustentry_offset", permItemId) == 1) {
                    //当前用户拥有 抵消调整表权限并具备该权限的
                    PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", dimObjId, appEntityPermItemMap, true);
                    is = 1;
                    return is;
                }
            } else {
                return is;
            }
        }
        // Reached when none of the three forms grants the item, so the incoming 0 comes back.
        return is;

    }

    /**
     * 影响 SUGAR 实体基础数据相关属性设置的F7控件，其key值的统一编写地址，
     * 返回F7控件的key必须返回小写值，这个是BOS框架定义
     *
     * @param memberEntityNumber 维度成员真实的表实体标识
     * @param dimNumber          维度标识
     * @return F7控件的key（小写）
     */
    public static String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Custom dimensions get the dimension number appended, so each dimension has its own key.
        // For example, ("epm_userdefinedmembertree", "Dim1") gives
        // "epm_userdefinedmembertree_dim1", while ("Epm_X", "Dim1") gives "epm_x".
        return (isUserDefineDimension(memberEntityNumber) ? memberEntityNumber + "_" + dimNumber : memberEntityNumber).toLowerCase();
    }

    public static boolean isUserDefineDimension(String memberEntityNumber) {
        // Uses a prefix match, so any entity number starting with this text counts as a custom
        // dimension.
        return memberEntityNumber.startsWith("epm_userdefinedmembertree");
    }
}
