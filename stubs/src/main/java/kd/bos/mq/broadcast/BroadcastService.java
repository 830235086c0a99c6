/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq.broadcast;

public class BroadcastService {

    public static void broadcastMessageContainSelf(String value, String value2, Object[] values) {
    }
}
