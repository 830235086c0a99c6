package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Collection;

public class TemplateUserPermHelper {

    public static Collection<? extends Long> getAdminUserOrGroups(String userType, Long modelId) {
        // GAP: body to write
        return null;
    }
}
