package kd.epm.eb.formplugin.applybill.util;

public class BgUserTemplateFormatService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
