/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    public static Object getOrCreate() {
        return null;
    }

    public static RequestContext get() {
        return null;
    }

    public String getTraceId() {
        return null;
    }

    public String getLoginIP() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public Lang getLang() {
        return null;
    }

    public long getCurrUserId() {
        return 0L;
    }

    public Object getTenantId() {
        return null;
    }

    public String getQueryString() {
        return null;
    }

    public Object getOrgId() {
        return null;
    }

    public Object getClient() {
        return null;
    }

    public String getClientFullContextPath() {
        return null;
    }

    public Object getGlobalSessionId() {
        return null;
    }

    public Object getAccountId() {
        return null;
    }
}
