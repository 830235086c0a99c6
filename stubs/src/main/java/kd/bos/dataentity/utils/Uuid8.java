/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

public class Uuid8 {

    public static String generateShortUuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
