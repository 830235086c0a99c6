package kd.epm.eb.formplugin.utils;

import kd.bos.form.IFormView;

public class EbBaseDataEditUtil {

    public static void clearBaseDataQfilterCache(IFormView view) {
        // GAP: body to write
    }
}
