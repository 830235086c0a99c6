package kd.epm.eb.business.applytemplate.config.service;

public class ApplyTemplateDimCfgService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
