/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.List;

public class DispatchServiceHelper {

    public static Object invokeBizService(String value, String value2, String value3, String value4, Object[] values) {
        return null;
    }

    public static void invokeBizService(String value, String value2, String value3, String value4, int type, List list) {
    }

    public static void invokeBizService(String value, String value2, String value3, String value4, Object quotes) {
    }

    public static Object invokeBOSService(String value, String value2, String method, Object[] paramsVal) {
        return null;
    }

    public static void invokeBizService(String value, String value2, String value3, String value4) {
    }
}
