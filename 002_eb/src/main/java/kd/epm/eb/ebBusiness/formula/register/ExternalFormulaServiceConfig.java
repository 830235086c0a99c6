package kd.epm.eb.ebBusiness.formula.register;

public class ExternalFormulaServiceConfig {

    public void setCloudId(String cloudId) {
        // GAP: body to write
    }

    public void setAppId(String appId) {
        // GAP: body to write
    }

    public void setService(String service) {
        // GAP: body to write
    }

    public void setMethod(String method) {
        // GAP: body to write
    }

    public void setClazzPath(String clazzPath) {
        // GAP: body to write
    }
}
