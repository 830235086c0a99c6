package kd.epm.eb.business.applybill.util;

import java.util.Set;

public class ApplyBillAttachmentHelper {

    public static void removeApproveBillAttachments(Set spNumbers, long modelId) {
        // GAP: body to write
    }
}
