/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace;

public class TraceConfig {

    public static boolean isTypeEnable(String key) {
        return false;
    }
}
