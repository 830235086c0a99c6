/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String tempUrl) {
        return null;
    }
}
