/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq;

public interface MessageConsumer {

    default void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
    }
}
