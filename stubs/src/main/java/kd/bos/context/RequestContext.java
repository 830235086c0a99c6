/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request: user, org, tenant, account. One context per thread, created on
 * first use with the defaults below; a start or a test may change them (setters, or set(...)).
 */
public class RequestContext implements Cloneable {

    /**
     * Fixed defaults in this stub; in the host platform the user, org, tenant and account come
     * from the logged-in session, so code should not count on these numbers.
     */
    public static final long DEFAULT_USER_ID = 10001L;
    public static final long DEFAULT_ORG_ID = 100000L;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = DEFAULT_USER_ID;
    private String userName = "administrator";
    private long orgId = DEFAULT_ORG_ID;
    private String tenantId = "eb_tenant";
    private String accountId = "eb_account";
    private String traceId = "1";
    private String loginIP = "127.0.0.1";
    private String client = "web";
    private String globalSessionId = "session-1";
    private String queryString = "";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(String userId) {
        this.currUserId = Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * A fixed local address in this stub, whereas the host platform gives the deployed client path
     * of the current request.
     */
    public String getClientFullContextPath() {
        return "http://localhost:8080/ierp/";
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
