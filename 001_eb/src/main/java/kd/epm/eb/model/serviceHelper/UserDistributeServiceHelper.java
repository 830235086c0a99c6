package kd.epm.eb.model.serviceHelper;

import java.util.Set;

public class UserDistributeServiceHelper {

    public static Set<Long> queryAllGroupByUserId(Long userId) {
        // GAP: body to write
        return null;
    }
}
