/*
 * Receives a broadcast VirtualMemberAddEvent and hands it to the update method of the epm/eb
 * RuleCacheService through the dispatch service.
 */
package kd.epm.eb.common.mq.consumer;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;

public class VirtualMemberAddConsumer {

    public static void onMessage(VirtualMemberAddEvent event ) {
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "RuleCacheService", "update", new Object[]{event});
    }
}
