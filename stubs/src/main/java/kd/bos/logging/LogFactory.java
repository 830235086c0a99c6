/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Object value) {
        return null;
    }
}
