/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mq;

import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;

public class MessagePublisher {

    public void publishInDbTranscation(OlapDataBusinessEvent event) {
    }

    public void publish(OlapDataBusinessEvent event) {
    }

    public void close() {
    }
}
