package kd.epm.eb.model.serviceHelper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class UserDistributeServiceHelper {

    public static Set<Long> queryAllGroupByUserId(Long userId) {
        // GAP: body to write
        return null;
    }

    public static DynamicObjectCollection queryAllUsersByGroupId(Long usid) {
        // GAP: body to write
        return null;
    }
}
