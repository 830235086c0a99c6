package kd.epm.eb.business.applytemplate.config.service;

public class ApplyTemplateCfgService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
