/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class AppInfo {

    public String getId() {
        return null;
    }

    public String getAppId() {
        return null;
    }
}
