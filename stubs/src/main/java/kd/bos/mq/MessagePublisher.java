/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

/** Publishes messages to a queue; here they are kept in a list. */
public class MessagePublisher {

    public static final List<Object> PUBLISHED = new ArrayList<>();

    public void publishInDbTranscation(Object message) {
        PUBLISHED.add(message);
    }

    public void publish(Object message) {
        PUBLISHED.add(message);
    }

    public void close() {
    }
}
