/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.threads;

import java.util.function.Supplier;
import java.util.List;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;

public class ThreadPool {

    public void execute(Runnable runnable) {
    }

    public void submit(Supplier supplier) {
    }

    public void submit(Object value) {
    }

    public Future<List<IEASUpgradeResult>> submit(Object value, RequestContext requestContext) {
        return null;
    }
}
