/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq;

public class MessageAcker {

    public void ack(String messageId) {
    }

    public void discard(String messageId) {
    }
}
