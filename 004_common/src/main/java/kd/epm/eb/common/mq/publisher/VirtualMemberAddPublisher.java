/*
 * Broadcasts a VirtualMemberAddEvent whose target is VirtualMemberAddConsumer.onMessage, with the
 * sending node included.
 */
package kd.epm.eb.common.mq.publisher;

import kd.bos.mq.broadcast.BroadcastService;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;

public class VirtualMemberAddPublisher {

    public static void publishMessage(VirtualMemberAddEvent event){

        // Class and method are named by strings, so renaming VirtualMemberAddConsumer or its
        // static onMessage breaks delivery without a compile error.
        BroadcastService.broadcastMessageContainSelf("kd.epm.eb.common.mq.consumer.VirtualMemberAddConsumer", "onMessage", new Object[]{event});
    }

}
