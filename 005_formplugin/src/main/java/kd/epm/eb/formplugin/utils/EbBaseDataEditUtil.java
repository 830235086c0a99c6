package kd.epm.eb.formplugin.utils;

import kd.bos.form.IFormView;

public class EbBaseDataEditUtil {

    /** Page cache key of the extra filters of the dimension base data fields. */
    private static final String EXTRA_QFILTER_KEY = "extraQfilter";

    /**
     * Drops the filters the dimension fields of a report were last looked up with, so they are
     * built again for the report now shown.
     */
    public static void clearBaseDataQfilterCache(IFormView view) {
        if (view == null) {
            return;
        }
        view.getPageCache().remove(EXTRA_QFILTER_KEY);
    }
}
