/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;

public class PermissionServiceHelper {

    public static int checkPermission(long userId, String value, long value2, String appId, String entityNumber, String permItemId) {
        return 0;
    }

    public static void userDirectAssignPerm(Long userId, String value, Long modelId, Map appEntityPermItemMap, boolean value2) {
    }

    /** No role grants the user any object here (an empty result, not all objects). */
    public static HasPermDimObjResult getUserHasPermDimObjs(Long userID, String perType) {
        return new HasPermDimObjResult();
    }

    public static HasPermDimObjResult getHasPermDimObjs(Long userID, Object id, String entityNum, String permItemId) {
        return new HasPermDimObjResult();
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return null;
    }

    public static int checkPermission(Long value, Long orgId, String _appid, String entityKey, Object permissionItemId) {
        return 0;
    }

    public static DataRule getOperationRule(String _appid, String entityKey, String value) {
        return null;
    }

    public static QFilter getOperationRuleFilter(long value, String _appid, String entityKey, String value2, StringBuilder sbNotMatchTips) {
        return null;
    }
}
