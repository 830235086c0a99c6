/*
 * Groups five strings as a mutable Serializable bean: cloud id, app id, service, method and class
 * path. Nothing here checks them, loads the class or makes the call.
 */
package kd.epm.eb.ebBusiness.formula.register;

import java.io.Serializable;

/**
 * The microservice that evaluates a registered service's external formulas.
 */
public class ExternalFormulaServiceConfig implements Serializable {
    /**
     * Fixed at 1L. Changing it makes configs serialized earlier fail to deserialize, while adding
     * fields keeps them readable.
     */
    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String service;
    private String method;
    private String clazzPath;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getClazzPath() {
        return clazzPath;
    }

    public void setClazzPath(String clazzPath) {
        this.clazzPath = clazzPath;
    }
}
