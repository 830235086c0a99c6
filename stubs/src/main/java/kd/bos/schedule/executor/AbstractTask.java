/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    public MessageHandler getMessageHandle() {
        return null;
    }

    /** The data the task fed back last (its result, which its job's progress form returns when it closes). */
    public Map customData;

    public void feedbackCustomdata(Map returnDataMap) {
        this.customData = returnDataMap;
    }

    public void feedbackProgress(int process, String message, Map customData) {
    }

    public void feedbackProgress(int process) {
    }

    public Object taskId;

    private volatile boolean stop;

    /** Whether stop() was asked of the task. */
    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }

    public void appendDetailLog(Object value) {
    }
}
