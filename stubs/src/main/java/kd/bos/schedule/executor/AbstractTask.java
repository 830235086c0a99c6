/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }
}
