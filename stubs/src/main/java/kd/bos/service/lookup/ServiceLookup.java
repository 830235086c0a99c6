/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service.lookup;

public class ServiceLookup {

    /** The app that serves the app's services: every app runs in this one process, so the app itself. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    /** The dispatch service of the app (the one service looked up here); none other. */
    public static <T> T lookup(Class<T> serviceClass, String appId) {
        return serviceClass == kd.bos.service.DispatchService.class ? serviceClass.cast(new kd.bos.service.DispatchService()) : null;
    }
}
