/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo() {
        this(null);
    }

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return id;
    }
}
