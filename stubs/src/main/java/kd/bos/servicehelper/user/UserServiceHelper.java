/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

public class UserServiceHelper {

    public static List<Map<String, Object>> getUserInfoByID(List list) {
        return null;
    }

    public static Map<Long, String> getUserMainJob(List userIds) {
        // no user holds a job (position) in the stand-in
        return new java.util.HashMap<>();
    }

    public static long getUserMainOrgId(Long usrId) {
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
