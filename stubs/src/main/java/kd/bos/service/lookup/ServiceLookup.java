/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service.lookup;

public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return null;
    }

    public static <T> T lookup(Class<T> serviceClass, String appId) {
        return null;
    }
}
