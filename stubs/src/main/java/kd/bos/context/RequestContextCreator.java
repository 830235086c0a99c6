/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return null;
    }

    public static void restoreForThreadPool(RequestContext context) {
    }
}
