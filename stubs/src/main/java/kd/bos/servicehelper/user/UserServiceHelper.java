/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    /** The id, number and name of each saved user (bos_user) of the ids. */
    public static List<Map<String, Object>> getUserInfoByID(List list) {
        List<Map<String, Object>> infos = new java.util.ArrayList<>();
        for (DynamicObject user : ORM.find("bos_user", new QFilter[] {new QFilter("id", "in", list)}, null, -1)) {
            Map<String, Object> info = new java.util.HashMap<>();
            info.put("id", user.getPkValue());
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
            infos.add(info);
        }
        return infos;
    }

    public static Map<Long, String> getUserMainJob(List userIds) {
        // no user holds a job (position) in the stand-in
        return new java.util.HashMap<>();
    }

    /** The department of the user's main (not part-time) position in the saved user (bos_user); 0 if none. */
    public static long getUserMainOrgId(Long usrId) {
        DynamicObject user = usrId == null ? null : ORM.findById("bos_user", usrId);
        if (user != null) {
            for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
                if (!position.getBoolean("ispartjob") && position.getDynamicObject("dpt") != null) {
                    return position.getDynamicObject("dpt").getLong("id");
                }
            }
        }
        return 0L;
    }

    public static Map<Long, String> getUserAvatarPath(List userIds, boolean value) {
        // no user has an avatar picture in the stand-in
        return new java.util.HashMap<>();
    }

    public static String getUserMainJob(Object submitUser) {
        return null;
    }
}
