/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;

public class PermissionServiceHelper {

    /** 1 when the user was granted the item of the entity in the app on the data object (perm_userperm), else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNumber, String permItemId) {
        for (DynamicObject perm : ORM.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId)}, null, -1)) {
            for (DynamicObject item : perm.getDynamicObjectCollection("entryentity")) {
                if (Objects.equals(appId, item.getString("bizapp")) && Objects.equals(entityNumber, item.getString("entitytype"))
                        && Objects.equals(permItemId, item.getString("permitem"))) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /** Grants the user, on the data object, the items of each entity of each app (app id -> entity -> items): rows of perm_userperm. */
    public static void userDirectAssignPerm(Long userId, String dimType, Long modelId, Map appEntityPermItemMap, boolean value2) {
        List<DynamicObject> old = ORM.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "=", modelId)}, null, 1);
        DynamicObject perm = old.isEmpty() ? new DynamicObject(new DynamicObjectType("perm_userperm")) : old.get(0);
        perm.set("user", userId);
        perm.set("org", modelId);
        perm.set("dimtype", dimType);
        DynamicObjectCollection items = perm.getDynamicObjectCollection("entryentity");
        for (Map.Entry<?, ?> app : ((Map<?, ?>) appEntityPermItemMap).entrySet()) {
            for (Map.Entry<?, ?> entity : ((Map<?, ?>) app.getValue()).entrySet()) {
                for (Object permItem : (Collection<?>) entity.getValue()) {
                    DynamicObject item = new DynamicObject(items.getDynamicObjectType());
                    item.set("bizapp", app.getKey());
                    item.set("entitytype", entity.getKey());
                    item.set("permitem", permItem);
                    items.add(item);
                }
            }
        }
        ORM.saveAll(new DynamicObject[] {perm});
    }

    /** The data objects of the dimension type on which the user was granted items (perm_userperm); no role grants all. */
    public static HasPermDimObjResult getUserHasPermDimObjs(Long userID, String perType) {
        List<Long> objs = new ArrayList<>();
        for (DynamicObject perm : ORM.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userID)}, null, -1)) {
            if (Objects.equals(perType, perm.getString("dimtype")) && !objs.contains(objectOf(perm))) {
                objs.add(objectOf(perm));
            }
        }
        return new HasPermDimObjResult(false, objs);
    }

    /** The data objects on which the user was granted the item of the entity in the app (perm_userperm); no role grants all. */
    public static HasPermDimObjResult getHasPermDimObjs(Long userID, Object id, String entityNum, String permItemId) {
        return new HasPermDimObjResult(false, grantedObjects(userID, String.valueOf(id), entityNum, permItemId));
    }

    /** The organisations on which the user was granted the item of the entity in the app (perm_userperm). */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return grantedObjects(userId, appId, entityNum, permItemId);
    }

    /** 1 when the user was granted the item of the entity in the app on the organisation, else 0. */
    public static int checkPermission(Long userId, Long orgId, String _appid, String entityKey, Object permissionItemId) {
        return checkPermission(userId, "DIM_ORG", orgId, _appid, entityKey, String.valueOf(permissionItemId));
    }

    private static List<Long> grantedObjects(Long userId, String appId, String entityNumber, String permItemId) {
        List<Long> objs = new ArrayList<>();
        for (DynamicObject perm : ORM.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId)}, null, -1)) {
            for (DynamicObject item : perm.getDynamicObjectCollection("entryentity")) {
                if (Objects.equals(appId, item.getString("bizapp")) && Objects.equals(entityNumber, item.getString("entitytype"))
                        && Objects.equals(permItemId, item.getString("permitem")) && !objs.contains(objectOf(perm))) {
                    objs.add(objectOf(perm));
                }
            }
        }
        return objs;
    }

    private static Long objectOf(DynamicObject perm) {
        Object org = perm.get("org");
        return org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : perm.getLong("org");
    }

    public static DataRule getOperationRule(String _appid, String entityKey, String operationKey) {
        return null;
    }

    public static QFilter getOperationRuleFilter(long userId, String _appid, String entityKey, String operationKey, StringBuilder sbNotMatchTips) {
        return null;
    }
}
