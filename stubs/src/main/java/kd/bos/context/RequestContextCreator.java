/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the current context, to carry into another thread. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }

    public static void restoreForThreadPool(RequestContext context) {
        if (context != null) {
            RequestContext.set(context);
        }
    }
}
