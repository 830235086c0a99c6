/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class AppMetadataCache {

    /** The application of that number; here its id is its number. */
    public static AppInfo getAppInfo(Object appnum) {
        return new AppInfo(appnum == null ? null : String.valueOf(appnum));
    }
}
