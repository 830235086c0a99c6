/*
 * Collects the "receiver" user id from each given warning record. Records whose id IDUtils reports
 * as null are skipped, and a null array yields an empty list. Duplicate ids are kept.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.IDUtils;

public class ControlWarningCustomReceiverHelper {

    public List<Long> getReceiverIds(Long earlyWarnId, DynamicObject[] controlWarnings) {
        List<Long> userids = Lists.newArrayList();
        if (controlWarnings == null) {
            return userids;
        }
        for (DynamicObject obj : controlWarnings) {
            if(IDUtils.isNotNull(obj.getLong("receiver")))
            userids.add(obj.getLong("receiver"));
        }
        return userids;
    }

}
